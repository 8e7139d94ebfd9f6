// Stand-in for the host's test-run API (not the real one).
package fleet.workspace.run.api.test

import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunTaskOutputProcessor
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel

/** Turns the stdout of the runs it should process into a test tree; what it sends to outputChannel reaches the console. */
interface AbstractTestOutputProcessor<S> : RunTaskOutputProcessor {
  var shouldProcess: suspend (RunTask) -> Boolean
  suspend fun prepareState(runTask: RunTask, tree: TestTreeEntity, outputChannel: Channel<Blob>): S
  suspend fun handleBlob(blob: Blob, state: S, tree: TestTreeEntity, outputChannel: Channel<Blob>)
}

/** Matches the nodes of a rerun to the earlier tree's by an identifier that stays the same across runs. */
interface IdentifierBasedTestNodeReplacer {
  fun getRunIndependentIdentifier(it: TestNodeEntity): Any?
}

val testNodeReplacers: MutableMap<TaskType, () -> IdentifierBasedTestNodeReplacer> = ConcurrentHashMap()

fun testNodeReplacer(scope: ContributionScope, type: TaskType, provider: () -> IdentifierBasedTestNodeReplacer) {
  testNodeReplacers[type] = provider
}
