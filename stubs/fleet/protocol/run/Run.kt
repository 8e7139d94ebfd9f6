// Stand-in for the host's run protocol (not the real one).
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.json.JsonElement

data class TaskType(val id: String)

data class RunAnythingProviderId(val id: String)

/** A run of a task type in a folder; task holds what the task type's launcher reads. */
data class RunTask(
  val name: String,
  val type: TaskType,
  val directory: FileAddress,
  val task: JsonElement,
  val meta: Map<String, String> = emptyMap(),
)
