// Stand-in for the host's test tree (not the real one): nodes with results, messages and output.
package fleet.common.run.api.test

data class LocalTestId(val id: String)

enum class TestResult { PASSED, FAILED, SKIPPED }

/** What a plugin puts into a node of the tree. */
interface TestNodeEntity {
  val name: String
}

class TestTreeEntity {
  class Node(val entity: TestNodeEntity, val parentId: LocalTestId?) {
    var result: TestResult? = null
    var message: String? = null
    var stackTrace: String? = null
    val output = StringBuilder()
  }

  val nodes = LinkedHashMap<LocalTestId, Node>()

  fun addNode(id: LocalTestId, parentId: LocalTestId?, entity: TestNodeEntity) {
    nodes[id] = Node(entity, parentId)
  }

  fun finishNode(id: LocalTestId, result: TestResult, message: String?, stackTrace: String?) {
    nodes[id]?.apply { this.result = result; this.message = message; this.stackTrace = stackTrace }
  }

  fun addOutput(id: LocalTestId, text: String) {
    nodes[id]?.output?.append(text)
  }

  /** Puts the nodes of a rerun in place of the nodes here that have the same identifier. */
  fun replaceNodes(rerun: TestTreeEntity, identifier: (TestNodeEntity) -> Any?) {
    val newIds = HashMap<LocalTestId, LocalTestId>()
    for ((id, node) in rerun.nodes) {
      val key = identifier(node.entity)
      val old = nodes.entries.firstOrNull { key != null && identifier(it.value.entity) == key }?.key
      newIds[id] = old ?: id
      nodes[old ?: id] = Node(node.entity, if (old != null) nodes[old]!!.parentId else node.parentId?.let { newIds[it] ?: it }).also {
        it.result = node.result; it.message = node.message; it.stackTrace = node.stackTrace; it.output.append(node.output)
      }
    }
  }

  fun render(): String = buildString {
    fun print(parentId: LocalTestId?, indent: String) {
      for ((id, node) in nodes) if (node.parentId == parentId) {
        append("$indent${node.entity.name}: ${node.result ?: "RUNNING"}\n")
        node.message?.let { append("$indent  message: $it\n") }
        node.stackTrace?.lines()?.firstOrNull { it.trim().startsWith("at ") }?.let { append("$indent  stack trace: ${it.trim()} ...\n") }
        node.output.lines().filter { it.isNotBlank() }.forEach { append("$indent  output: $it\n") }
        print(id, "$indent  ")
      }
    }
    print(null, "")
  }
}
