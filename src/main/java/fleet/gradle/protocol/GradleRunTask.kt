package fleet.gradle.protocol

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

/**
 * A Gradle run: its tasks and arguments, and init scripts by name.
 */
@Serializable
data class GradleRunTask(
  val tasks: List<String>,
  val args: List<String> = emptyList(),
  val initScripts: Map<String, String> = emptyMap(),
) {
  companion object {
    val TYPE = TaskType("gradle")
  }
}
