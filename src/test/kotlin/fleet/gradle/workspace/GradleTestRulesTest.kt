/*
 * Unit tests of the Gradle run rules that never start Gradle. They call the test and debug
 * preprocessors found in the Store, feed hand-built `<ijLog>` text to GradleLogParser and build
 * test trees with processGradleTestEvents. They also check the node replacer's run-independent
 * identifiers. The helpers wrap a GradleRunTask in a RunTask and write event lines shaped like the
 * testListener init script's output, with texts as Base64 CDATA.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Store
import fleet.api.FileAddress
import fleet.common.run.api.DEBUG_PORT_META
import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestResult
import fleet.common.run.api.test.TestTreeEntity
import fleet.gradle.protocol.GradleRunTask
import fleet.kernel.plugins.loadPlugin
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.test.testNodeReplacers
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GradleTestRulesTest {
  /**
   * Loading the plugin once per class registers the entities that preprocess<P> finds.
   */
  companion object {
    init {
      loadPlugin(GradleWorkspacePlugin())
    }
  }

  /**
   * A run task of the Gradle type in /tmp whose JSON holds only the given tasks; meta defaults to
   * empty, so no debug port is set.
   */
  private fun runTask(vararg tasks: String, meta: Map<String, String> = emptyMap()) =
    RunTask("run", GradleRunTask.TYPE, FileAddress("/tmp"), Json.encodeToJsonElement(GradleRunTask.serializer(), GradleRunTask(tasks.toList())), meta)

  /**
   * single() throws unless the Store holds exactly one entity of type P.
   */
  private inline fun <reified P : RunTaskPreprocessor> preprocess(runTask: RunTask) =
    runBlocking { Store.all().filterIsInstance<P>().single().preprocess(runTask) }

  private fun RunTask.gradle() = Json.decodeFromJsonElement(GradleRunTask.serializer(), task)

  /** An event as the testListener init script prints it. */
  private fun log(type: String, id: String, parentId: String, name: String, body: String = "") =
    "<ijLog><event type='$type'><ijLogEol/>  <test id='$id' parentId='$parentId'><ijLogEol/>" +
    "    <descriptor name='$name' className='demo.ATest' />$body</test><ijLogEol/></event></ijLog>\n"

  /**
   * Base64 of the text's UTF-8 bytes, which is what GradleLogParser decodes.
   */
  private fun cdata(text: String) = "<![CDATA[" + Base64.getEncoder().encodeToString(text.toByteArray()) + "]]>"

  @Test
  fun `the test preprocessor cleans the test tasks of test runs and leaves other runs untouched`() {
    // A bare test task becomes cleanTest followed by test, the run is marked IS_TEST, and a
    // testListener init script is added.
    val bare = preprocess<GradleTestPreprocessor>(runTask("test"))
    assertEquals(listOf("cleanTest", "test"), bare.gradle().tasks)
    assertEquals("true", bare.meta["IS_TEST"])
    assertTrue("testListener" in bare.gradle().initScripts)
    // A qualified path keeps its project prefix, so :app:test gets :app:cleanTest.
    assertEquals(listOf(":app:cleanTest", ":app:test"), preprocess<GradleTestPreprocessor>(runTask(":app:test")).gradle().tasks)
    val build = runTask("build")
    // build is not a test task, so an equal task comes back (data class equality).
    assertEquals(build, preprocess<GradleTestPreprocessor>(build))
  }

  @Test
  fun `a debug run gets the agent on the debugger's port, a plain run is untouched`() {
    // The port 5005 from DEBUG_PORT_META lands in the jdwp address of the only init script.
    val debug = preprocess<AddDebugParametersPreprocessor>(runTask("test", meta = mapOf(DEBUG_PORT_META to "5005")))
    assertTrue("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=5005" in debug.gradle().initScripts.values.single())
    val plain = runTask("test")
    // Without the meta entry the preprocessor returns its input unchanged.
    assertEquals(plain, preprocess<AddDebugParametersPreprocessor>(plain))
  }

  @Test
  fun `the parser takes an event split across chunks out of the output`() {
    val parser = GradleLogParser()
    // A beforeTest line for test 4 under suite 3.
    val line = log("beforeTest", "4", "3", "first")
    // The chunk ends in "<ij", the first three characters of the start tag, so "build\n" is output
    // and "<ij" waits.
    assertEquals(emptyList<GradleTestEvent>() to "build\n", parser.processChunk("build\n" + line.take(3)))
    // Characters 3 to 39 finish the start tag but not the block, so nothing is output or parsed.
    assertEquals(emptyList<GradleTestEvent>() to "", parser.processChunk(line.substring(3, 40)))
    // The rest closes the block, whose trailing newline is dropped, leaving "done\n".
    val (events, output) = parser.processChunk(line.substring(40) + "done\n")
    // isSuite is false for beforeTest, and the ids and names come from the test and descriptor
    // attributes.
    assertEquals(listOf(GradleTestEvent.Started(GradleTestDescriptor("4", "3", "first", "demo.ATest"), false)), events)
    assertEquals("done\n", output)
  }

  @Test
  fun `the tree leaves Gradle's wrapper suites out and hangs their children on the nearest kept ancestor`() {
    // Suite 1 (the run) and suite 2 (the executor) wrap class suite 3, which holds test 4 with its
    // output and a failure.
    val text = log("beforeSuite", "1", "", "Gradle Test Run :test") + log("beforeSuite", "2", "1", "Gradle Test Executor 1") +
      log("beforeSuite", "3", "2", "demo.ATest") + log("beforeTest", "4", "3", "second") +
      log("onOutput", "4", "3", "second", "<event destination='StdOut'>${cdata("printed")}</event>") +
      log("afterTest", "4", "3", "second", "<result resultType='FAILURE' startTime='0' endTime='1'><errorMsg>${cdata("expected")}</errorMsg>" +
                                           "<stackTrace>${cdata("java.lang.AssertionError")}</stackTrace><failureType>assertionFailed</failureType></result>")
    val tree = TestTreeEntity()
    val skipped = HashMap<LocalTestId, LocalTestId>()
    processGradleTestEvents(tree, GradleLogParser().processChunk(text).first, skipped)
    // Only suite 3 and test 4 are kept, in that order.
    assertEquals(listOf("demo.ATest", "second"), tree.nodes.values.map { it.entity.name })
    // Suite 3's parent 2 was left out and has no kept ancestor, so suite 3 becomes a root.
    assertEquals(null, tree.nodes.getValue(LocalTestId("3")).parentId)
    val test = tree.nodes.getValue(LocalTestId("4"))
    assertEquals(LocalTestId("3"), test.parentId)
    // resultType FAILURE maps to TestResult.FAILED, and the message, stack trace and output come
    // from the decoded CDATA.
    assertEquals(TestResult.FAILED, test.result)
    assertEquals("expected", test.message)
    assertEquals("java.lang.AssertionError", test.stackTrace)
    assertEquals("printed", test.output.toString())
  }

  @Test
  fun `the replacer matches the same test across runs and tells tests apart`() {
    // Builds a class suite with id firstId and tests firstId+1 and firstId+2 (for example 3, 4, 5
    // or 17, 18, 19), then maps each node to the replacer's run-independent identifier.
    fun payloads(firstId: Int): List<Any?> {
      val text = log("beforeSuite", "$firstId", "", "demo.ATest") + log("beforeTest", "${firstId + 1}", "$firstId", "first") +
        log("beforeTest", "${firstId + 2}", "$firstId", "second")
      val tree = TestTreeEntity()
      processGradleTestEvents(tree, GradleLogParser().processChunk(text).first, HashMap())
      // testNodeReplacers maps the task type to a factory, and invoking it gives a replacer.
      val replacer = testNodeReplacers.getValue(GradleRunTask.TYPE)()
      return tree.nodes.values.map { replacer.getRunIndependentIdentifier(it.entity) }
    }
    val earlier = payloads(3)
    // The identifiers stay the same however Gradle numbers the run, so 3 and 17 give equal lists.
    assertEquals(earlier, payloads(17))
    // Three distinct identifiers, so the suite and two tests of one class are told apart.
    assertEquals(3, earlier.toSet().size)
    // The first node's identifier is not null.
    assertNotEquals(null, earlier.first())
  }
}
