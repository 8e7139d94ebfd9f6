// Stand-in for the host's run entities (not the real ones).
package fleet.common.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.protocol.run.TaskType
import kotlinx.serialization.json.Json

val jsonIgnoreUnknownKeys = lazy { Json { ignoreUnknownKeys = true } }

/** The meta entry by which the host marks a debug run; its value is the port of the host's debugger. */
const val DEBUG_PORT_META = "DEBUG_PORT"

enum class RunNodeStatus(val terminal: Boolean) { RUNNING(false), SUCCEED(true), FAILED(true) }

interface RunNodeEntity : LegacyEntity {
  var status: RunNodeStatus
}

/** Debug runs are offered for the task types that have one. */
interface DebugSupportEntity : LegacyEntity {
  var type: TaskType
}
