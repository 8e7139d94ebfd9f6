/*
 * End-to-end tests that open a temporary Java project in a Host and run real Gradle command lines
 * through it. They check console text, run status, task-name completion with its cache, and the
 * test tree a test run builds. JUnit creates a new instance per test method, so each test gets its
 * own project folder and Host, opened in the constructor, while the plugin is loaded once per
 * class. The build script takes JUnit and Hamcrest from fixed /usr/share/java paths, so test runs
 * need those jars there.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Store
import fleet.common.AutoImportApiService
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.test.TestResult
import fleet.host.Host
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs the real Gradle on a small project, through the host's start as a user would. */
class GradleRunTest {
  private val project = Files.createTempDirectory("project").toFile().apply {
    File(this, "build.gradle").writeText(
      """
      apply plugin: 'java'
      dependencies { testCompile files('/usr/share/java/junit4.jar', '/usr/share/java/hamcrest-core.jar') }
      task hello { doLast { println 'hello from gradle' } }
      """.trimIndent()
    )
  }
  private val host = Host()

  /**
   * Loaded when the class is initialised, before any instance opens its project.
   */
  companion object {
    init {
      loadPlugin(GradleWorkspacePlugin())
    }
  }

  init {
    // Blocks in the constructor so the project is open before any test body runs.
    runBlocking { host.open(project) }
  }

  private fun writeTest(second: String) = File(project, "src/test/java/demo/ATest.java").apply { parentFile.mkdirs() }.writeText(
    """
    package demo;
    import org.junit.*;
    public class ATest {
      @Test public void first() { System.out.println("first runs"); }
      @Test public void second() { $second }
      @Ignore @Test public void third() { }
    }
    """.trimIndent()
  )

  @Test
  fun `a Gradle run streams its output and ends by Gradle's exit code`() = runBlocking {
    // The returned run already carries its final status and its console text.
    val hello = host.run("gradle hello")
    assertTrue("hello from gradle" in hello.console)
    assertEquals(RunNodeStatus.SUCCEED, hello.status)
    // An unknown task makes Gradle exit non-zero, which must show as FAILED along with Gradle's
    // message.
    val failed = host.run("gradle nosuchtask")
    assertTrue("Task 'nosuchtask' not found" in failed.console)
    assertEquals(RunNodeStatus.FAILED, failed.status)
  }

  @Test
  fun `task names come from Gradle once, then from the cache until a build script changes`() = runBlocking {
    // The empty prefix lists every task, including :build and :test from the java plugin, while
    // "he" keeps only :hello.
    assertTrue(host.tasks("").containsAll(listOf(":hello", ":build", ":test")))
    assertEquals(listOf(":hello"), host.tasks("he"))
    // The first query filled exactly one GradleTasksCache, and overwriting its tasks proves the
    // next query reads the cache, not Gradle.
    val cache = Store.all().filterIsInstance<GradleTasksCache>().single()
    change { cache.tasks = listOf(":cached") }
    assertEquals(listOf(":cached"), host.tasks(""))

    // An AutoImportApiService entity is created before the build script is edited, and the test
    // then expects the cache to be dropped.
    change { new(AutoImportApiService::class) }
    Thread.sleep(500)
    File(project, "build.gradle").appendText("\ntask bye\n")
    // Waits up to ten seconds for the cache entity to be deleted; withTimeout throws if it stays.
    withTimeout(10_000) { waitFor { Store.all().none { it is GradleTasksCache } } }
    // With the cache gone, the query asks Gradle again and sees the new task.
    assertTrue(":bye" in host.tasks(""))
  }

  @Test
  fun `a test run becomes a tree, and a rerun replaces its nodes`() = runBlocking {
    // 1 against 2 makes second fail, so the whole run is FAILED.
    writeTest("Assert.assertEquals(1, 2);")
    val run = host.run("gradle test")
    assertEquals(RunNodeStatus.FAILED, run.status)
    // The <ijLog> blocks are removed from the console, while Gradle's own lines such as :test
    // stay.
    assertTrue("<ijLog>" !in run.console && ":test" in run.console)
    val tree = run.tree!!
    // The keys are the class suite and its three tests, with no wrapper suites among them.
    val nodes = tree.nodes.values.associateBy { it.entity.name }
    assertEquals(setOf("demo.ATest", "first", "second", "third"), nodes.keys)
    assertTrue("first runs" in nodes.getValue("first").output)
    assertEquals(TestResult.PASSED, nodes.getValue("first").result)
    assertEquals("expected:<1> but was:<2>", nodes.getValue("second").message)
    assertEquals(TestResult.SKIPPED, nodes.getValue("third").result)
    // A build run gets no test tree.
    assertEquals(null, host.run("gradle build").tree)

    writeTest("Assert.assertEquals(1, 1);")
    val rerun = host.run("gradle test")
    // The rerun reuses the same tree object and replaces its nodes instead of adding new ones, so
    // there are still four and second now passes.
    assertTrue(rerun.tree === tree)
    assertEquals(4, tree.nodes.size)
    assertEquals(TestResult.PASSED, tree.nodes.values.single { it.entity.name == "second" }.result)
  }
}
