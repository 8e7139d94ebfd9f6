// Stand-in for the host's run API (not the real one): what plugins register for a task type, and
// the output of a run.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.ProjectRootId
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.change
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

interface RunTaskLauncher : LegacyEntity {
  var type: TaskType
  /** Null when this launcher does not run the task. */
  suspend fun launch(runTask: RunTask): RunOutput?
}

interface RunTaskPreprocessor : LegacyEntity {
  var order: Int?
  var type: TaskType
  suspend fun preprocess(runTask: RunTask): RunTask
}

interface RunTaskOutputProcessor : LegacyEntity {
  var order: Int?
  var type: TaskType
}

/** Run Anything: completes what the user types after the provider's id, and makes its run task. */
interface RunAnythingProvider : LegacyEntity {
  var id: RunAnythingProviderId
  suspend fun complete(projectRootId: ProjectRootId, typed: String): List<String>
  suspend fun createRunTask(projectRootId: ProjectRootId, commandLine: String): RunTask?
}

class RunOutput(val runNodeEntity: RunNodeEntity) {
  private val blobs = listOf(ArrayList<Blob>(), ArrayList<Blob>())
  private val observers = ArrayList<Pair<Int, Channel<Blob>>>()
  private val jobs = ArrayList<Job>()
  private var finished = false

  internal fun observe(stream: Int, scope: CoroutineScope, body: suspend (Blob) -> Unit): RunOutput = synchronized(this) {
    val channel = Channel<Blob>(Channel.UNLIMITED)
    blobs[stream].forEach { channel.trySend(it) }
    if (finished) channel.close() else observers += stream to channel
    jobs += scope.launch { for (blob in channel) body(blob) }
    this
  }

  internal fun emit(stream: Int, blob: Blob) = synchronized(this) {
    blobs[stream] += blob
    observers.filter { it.first == stream }.forEach { it.second.trySend(blob) }
  }

  /** The status turns terminal once every observer has had every blob. */
  internal suspend fun finish(status: RunNodeStatus) {
    val pending = synchronized(this) {
      finished = true
      observers.forEach { it.second.close() }
      jobs.toList()
    }
    pending.joinAll()
    change { runNodeEntity.status = status }
  }
}

fun RunOutput.withStdoutObserver(scope: CoroutineScope, body: suspend (Blob) -> Unit): RunOutput = observe(0, scope, body)

fun RunOutput.withStderrObserver(scope: CoroutineScope, body: suspend (Blob) -> Unit): RunOutput = observe(1, scope, body)

private val processScope = CoroutineScope(Dispatchers.IO)

/** Starts a process whose output streams into the RunOutput; the run ends SUCCEED when it exits with 0. */
suspend fun launchProcess(commandLine: List<String>, directory: File): RunOutput {
  val output = RunOutput(change { new(RunNodeEntity::class) { status = RunNodeStatus.RUNNING } })
  val process = ProcessBuilder(commandLine).directory(directory).start()
  fun pump(stream: Int, input: InputStream) = processScope.launch {
    val buffer = ByteArray(8192)
    while (true) {
      val n = runInterruptible { input.read(buffer) }
      if (n < 0) break
      output.emit(stream, Blob(buffer.copyOf(n)))
    }
  }
  val pumps = listOf(pump(0, process.inputStream), pump(1, process.errorStream))
  processScope.launch {
    pumps.joinAll()
    val exitCode = runInterruptible { process.waitFor() }
    output.finish(if (exitCode == 0) RunNodeStatus.SUCCEED else RunNodeStatus.FAILED)
  }
  return output
}
