/*
 * Processes Gradle test output. Each run starts with a fresh log parser and an empty id map. Each
 * blob is decoded and split by the parser into test events, which go to the test tree, and
 * remaining text.
 */
package fleet.gradle.workspace

import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestTreeEntity
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import kotlinx.coroutines.channels.Channel

interface GradleTestOutputProcessor : AbstractTestOutputProcessor<Pair<GradleLogParser, HashMap<LocalTestId, LocalTestId>>> {
  override suspend fun prepareState(runTask: RunTask, tree: TestTreeEntity, outputChannel: Channel<Blob>): Pair<GradleLogParser, HashMap<LocalTestId, LocalTestId>> {
    return GradleLogParser() to HashMap()
  }

  override suspend fun handleBlob(blob: Blob, state: Pair<GradleLogParser, HashMap<LocalTestId, LocalTestId>>, tree: TestTreeEntity, outputChannel: Channel<Blob>) {
    val (logParser, skippedNodesToParents) = state
    val text = blob.bytes.decodeToString()
    val (grTestEvents, normalOutput) = logParser.processChunk(text)
    processGradleTestEvents(tree, grTestEvents, skippedNodesToParents)

    // The original blob is sent as is when the parser removed nothing. Otherwise the leftover text
    // is re-encoded, and a chunk made only of events sends nothing.
    if (text == normalOutput) {
      outputChannel.send(blob)
    }
    else if (normalOutput.isNotEmpty()) {
      outputChannel.send(Blob(normalOutput.encodeToByteArray()))
    }
  }
}
