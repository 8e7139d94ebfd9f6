// The host's start, a stand-in for the real host (not rebuilt): it loads GradleWorkspacePlugin and
// reads commands from standard input, one a line.
package fleet.host

import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.AutoImportApiService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.run.api.DEBUG_PORT_META
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.test.TestTreeEntity
import fleet.gradle.workspace.GradleWorkspacePlugin
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.protocol.run.RunAnythingProviderId
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunAnythingProvider
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import fleet.workspace.run.api.test.testNodeReplacers
import fleet.workspace.run.api.withStderrObserver
import fleet.workspace.run.api.withStdoutObserver
import java.io.File
import java.net.ServerSocket
import java.nio.file.FileSystems
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class RunResult(val console: String, val tree: TestTreeEntity?, val status: RunNodeStatus)

class Host {
  /** The project root that `tasks` and the runs use: the first one found. */
  var projectRoot: SharedProjectRootEntity? = null
  private val earlierTrees = HashMap<String, TestTreeEntity>()

  /** Finds the project roots under dir with each configurator and serves them. */
  suspend fun open(dir: File): List<SharedProjectRootEntity> {
    val workspace = change { new(SharedWorkspaceRootEntity::class) { fileAddress = FileAddress(dir.canonicalPath) } }
    val roots = ArrayList<SharedProjectRootEntity>()
    for (configurator in Store.all().filterIsInstance<ProjectConfiguratorEntity>()) {
      val matchers = configurator.projectFilePatterns.map { FileSystems.getDefault().getPathMatcher("glob:${it.glob}") }
      val matches = dir.canonicalFile.walk().filter { file -> matchers.any { it.matches(file.toPath().fileName) } }
        .map { FileAddress(it.path) }.toSet()
      for (folder in configurator.discoverProjectDirectories(matches, workspace)) {
        val root = change {
          new(SharedProjectRootEntity::class) {
            id = ProjectRootId(folder.path)
            fileAddress = folder
            configuratorId = configurator.id
          }
        }
        configurator.serveProjectRoot(root)
        roots += root
      }
    }
    projectRoot = roots.firstOrNull()
    return roots
  }

  private fun provider(alias: String) =
    lookupOne(RunAnythingProvider::id, RunAnythingProviderId(alias)) ?: error("no Run Anything provider \"$alias\"")

  private fun rootId() = (projectRoot ?: error("no project is open")).id

  suspend fun tasks(prefix: String): List<String> = provider("gradle").complete(rootId(), prefix)

  /** Run Anything: the provider named by the first word makes the run task from the rest. */
  suspend fun run(commandLine: String, debug: Boolean = false): RunResult {
    val words = commandLine.trim().split(Regex("\\s+"), limit = 2)
    var runTask = provider(words[0]).createRunTask(rootId(), words.getOrElse(1) { "" }) ?: error("nothing to run")
    if (debug) {
      lookupOne(DebugSupportEntity::type, runTask.type) ?: error("no debug support for ${runTask.type.id}")
      // the debugger stand-in leaves the agent listening on a free port
      val port = ServerSocket(0).use { it.localPort }
      runTask = runTask.copy(meta = runTask.meta + (DEBUG_PORT_META to port.toString()))
    }
    for (preprocessor in lookup(RunTaskPreprocessor::type, runTask.type).sortedBy { it.order ?: 0 }) {
      runTask = preprocessor.preprocess(runTask)
    }
    val runOutput = lookup(RunTaskLauncher::type, runTask.type).firstNotNullOfOrNull { it.launch(runTask) }
      ?: error("no launcher for ${runTask.type.id}")
    @Suppress("UNCHECKED_CAST")
    val processor = lookup(RunTaskOutputProcessor::type, runTask.type).filterIsInstance<AbstractTestOutputProcessor<Any?>>()
      .firstOrNull { it.shouldProcess(runTask) }
    val console = Channel<Blob>(Channel.UNLIMITED)
    val tree = processor?.let { TestTreeEntity() }
    coroutineScope {
      if (processor != null) {
        val state = processor.prepareState(runTask, tree!!, console)
        runOutput.withStdoutObserver(this) { processor.handleBlob(it, state, tree, console) }
      }
      else {
        runOutput.withStdoutObserver(this) { console.send(it) }
      }
      runOutput.withStderrObserver(this) { console.send(it) }
      waitFor { runOutput.runNodeEntity.status.terminal }
    }
    console.close()
    val text = buildString { for (blob in console) append(blob.bytes.decodeToString()) }
    val earlier = earlierTrees[commandLine]
    val replacer = testNodeReplacers[runTask.type]?.invoke()
    val shownTree = if (tree != null && earlier != null && replacer != null) {
      earlier.also { it.replaceNodes(tree, replacer::getRunIndependentIdentifier) }
    }
    else tree?.also { earlierTrees[commandLine] = it }
    return RunResult(text, shownTree, runOutput.runNodeEntity.status)
  }
}

fun main(): Unit = runBlocking {
  loadPlugin(GradleWorkspacePlugin())
  change { new(AutoImportApiService::class) }
  val host = Host()
  while (true) {
    val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
    val words = line.trim().split(Regex("\\s+"), limit = 2)
    try {
      when (words[0]) {
        "" -> continue
        "open" -> host.open(File(words.getOrElse(1) { "." })).forEach { println("project root: ${it.fileAddress}") }
        "tasks" -> host.tasks(words.getOrElse(1) { "" }).forEach(::println)
        "gradle", "debug" -> {
          val debug = words[0] == "debug"
          val result = host.run(if (debug) words.getOrElse(1) { "" } else line, debug)
          print(result.console)
          result.tree?.let { print("== test tree ==\n" + it.render()) }
          println("== ${result.status} ==")
        }
        else -> println("commands: open DIR, tasks [PREFIX], gradle ARGS..., debug gradle ARGS...")
      }
    }
    catch (e: Exception) {
      println("error: ${e.message}")
    }
  }
  exitProcess(0)
}
