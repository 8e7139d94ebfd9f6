package fleet.gradle.workspace

import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestResult
import fleet.common.run.api.test.TestTreeEntity
import fleet.gradle.common.test.GradleTestEventPayload
import fleet.util.logging.KLoggers

/**
 * Built on first access only, not when the file loads.
 */
private val logger by lazy { KLoggers.logger {} }

// Gradle's own suites around the test classes, left out of the tree
private val WRAPPER_SUITES = listOf("Gradle Test Run ", "Gradle Test Executor ")

/**
 * Puts the events of a run into its test tree. The children of a left-out wrapper suite hang on
 * its nearest kept ancestor, kept in skippedNodesToParents; the empty id stands for the tree's root.
 */
internal fun processGradleTestEvents(tree: TestTreeEntity, events: List<GradleTestEvent>, skippedNodesToParents: HashMap<LocalTestId, LocalTestId>) {
  for (event in events) {
    when (event) {
      is GradleTestEvent.Started -> {
        val id = LocalTestId(event.test.id)
        val parentId = LocalTestId(event.test.parentId).let { skippedNodesToParents[it] ?: it }
        if (event.isSuite && WRAPPER_SUITES.any { event.test.name.startsWith(it) }) {
          skippedNodesToParents[id] = parentId
        }
        else {
          tree.addNode(id, parentId.takeIf { it.id.isNotEmpty() }, GradleTestEventPayload(event.test.name, event.test.className))
        }
      }
      is GradleTestEvent.Finished -> {
        val id = LocalTestId(event.test.id)
        val result = when (event.resultType) {
          "SUCCESS" -> TestResult.PASSED
          "FAILURE" -> TestResult.FAILED
          "SKIPPED" -> TestResult.SKIPPED
          else -> null
        }
        if (id in skippedNodesToParents) continue
        if (id !in tree.nodes || result == null) logger.warn("No place in the test tree for $event")
        else tree.finishNode(id, result, event.errorMessage, event.stackTrace)
      }
      is GradleTestEvent.Output -> {
        val id = LocalTestId(event.test.id).let { skippedNodesToParents[it] ?: it }
        if (id in tree.nodes) tree.addOutput(id, event.text)
        else logger.warn("No place in the test tree for $event")
      }
      else -> logger.warn("No place in the test tree for $event")
    }
  }
}
