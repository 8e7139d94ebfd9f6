/*
 * Gives Gradle a Run Anything entry: task names for completion come from a per-project-root cache
 * entity, filled on first request by a Gradle run that injects a script printing every task path,
 * and dropped by a worker whenever auto-import reports a visible Gradle change for that root.
 * fetchTasks checks the cache first, otherwise launches the run, gathers its output, waits for it
 * to end and stores the task paths. createRunTask turns a typed command line into a Gradle run
 * task for the same root.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.ProjectRootId
import fleet.common.AutoImportApiService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeStatus
import fleet.gradle.protocol.GradleRunTask
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.waitFor
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.worker
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.rpc.client.durable
import fleet.util.lowercaseLocaleAgnostic
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.withoutCausality
import fleet.workspace.run.api.RunAnythingProvider
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.withStderrObserver
import fleet.workspace.run.api.withStdoutObserver

import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.Json

private val logger: KLogger by lazy { KLoggers.logger { } }
private const val GRADLE_ALIAS = "gradle"
/**
 * Fallback names returned when the root is unknown or the fetch run fails; they are never written
 * to the cache.
 */
private val BASE_PLUGIN_TASKS = listOf("clean", "check", "assemble", "build")

internal suspend fun fetchTasks(projectId: ProjectRootId): List<String> {
  // An unknown root id returns the fallback without launching anything.
  val projectRootEntity = entity(SharedProjectRootEntity.idAttr, projectId) ?: return BASE_PLUGIN_TASKS
  lookupOne(GradleTasksCache::sharedProjectRootEntity, projectRootEntity)?.let { return it.tasks }

  // Launchers of the Gradle type are tried in order and the first non-null launch result is used;
  // if there is none, an exception is raised.
  val runOutput = lookup(RunTaskLauncher::type, GradleRunTask.TYPE).firstNotNullOfOrNull { launcher ->
    val gradleRunTask = GradleRunTask(
      listOf("fetchTasks"),
      listOf("--quiet", "--console=plain"),
      mutableMapOf(
        // prints the path of every task of every project
        "tasksCollector" to """
          allprojects {
            afterEvaluate { project ->
              if (project.path == ':') {
                def overwrite = project.tasks.findByName('fetchTasks') != null
                project.tasks.create(name: 'fetchTasks', overwrite: overwrite) {
                  doLast {
                    // Gradle 4 makes build and clean by model rules: they exist once asked for by name
                    project.allprojects { p -> ['build', 'clean'].each { p.tasks.findByName(it) } }
                    def tasksMap  = project.getAllTasks(true)
                    tasksMap.each { it.value.each { println it.path } }
                  }
                }
              }
            }
          }
        """.trimIndent()
      )
    )
    // The run uses the root's file address, and the task list, arguments and injected script
    // travel as the serialized GradleRunTask payload.
    val fetchTasksTask = RunTask(
      "Fetch Gradle Tasks",
      GradleRunTask.TYPE,
      projectRootEntity.fileAddress,
      Json.encodeToJsonElement(GradleRunTask.serializer(), gradleRunTask)
    )
    if (logger.isDebugEnabled) logger.debug("$launcher launches $fetchTasksTask")
    launcher.launch(fetchTasksTask)
  } ?: error("Cannot find launcher for ${GradleRunTask.TYPE}")
  val output = StringBuilder()

  // Both streams append to one builder, so on failure the warning carries stdout and stderr mixed
  // together.
  runOutput.withStdoutObserver(GradleWorkspacePlugin.findPluginScope()) {
    output.append(it.bytes.decodeToString())
  }.withStderrObserver(GradleWorkspacePlugin.findPluginScope()) {
    output.append(it.bytes.decodeToString())
  }
  // Suspends until the run node's status is terminal, so the output is complete before it is
  // parsed.
  waitFor { runOutput.runNodeEntity.status.terminal }
  val tasks = when (runOutput.runNodeEntity.status) {
    RunNodeStatus.SUCCEED -> {
      // Only task paths survive, e.g. ":app:build" is kept and "BUILD SUCCESSFUL" dropped;
      // distinct removes paths printed twice.
      output.lines().filter { it.isNotBlank() && it.startsWith(":") }.distinct()
    }
    else -> {
      if (logger.isWarnEnabled) logger.warn("Cannot collect Gradle tasks: $output")
      // Nothing is cached on failure, so the next call launches the fetch again.
      return BASE_PLUGIN_TASKS
    }
  }
  // A concurrent fetch may have stored a cache while this run was going; the check avoids adding a
  // second one, yet this call still returns its own list.
  change {
    // check if the cache wasn't filled in the meantime
    if (lookupOne(GradleTasksCache::sharedProjectRootEntity, projectRootEntity) == null) {
      new(GradleTasksCache::class) {
        sharedProjectRootEntity = projectRootEntity
        this.tasks = tasks
      }
    }
  }
  return tasks
}

/**
 * Registers the provider under the id "gradle" and starts the worker that clears cached task
 * lists.
 */
fun ContributionScope.createGradleWorkspaceRunAnythingProvider() {
  new(GradleWorkspaceRunAnythingProvider::class) {
    id = RunAnythingProviderId(GRADLE_ALIAS)
  }

  worker("invalidate tasks cache on gradle script change") {
    launchOnEachEntity<AutoImportApiService> { autoImportApiService ->
      durable {
        withoutCausality {
          autoImportApiService.subscribeForImportNotifications()
        }.collectLatest { value ->
          value ?: return@collectLatest
          if (!value.visible) return@collectLatest
          // The build system id is compared in lower case, so "Gradle" and "GRADLE" both match.
          if (value.buildSystemId?.lowercaseLocaleAgnostic() != GRADLE_ALIAS) return@collectLatest
          val projectRootEntities =
            entities(SharedProjectRootEntity.fileAddressAttr, value.projectRootFileAddress)
          if (projectRootEntities.isEmpty()) return@collectLatest
          for (projectRootEntity in projectRootEntities) {
            withEntities(projectRootEntity) {
              change {
                for (tasksCache in lookup(GradleTasksCache::sharedProjectRootEntity, projectRootEntity)) {
                  delete(tasksCache)
                }
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Run Anything "gradle": completes the task names of a project root and runs a typed command line
 * there, every word of it handed to Gradle.
 */
interface GradleWorkspaceRunAnythingProvider : RunAnythingProvider {
  /**
   * Matches on the full path or its last segment: typing "bui" matches ":app:build" through
   * "build"; fallback names have no colon, so the whole name is tested.
   */
  override suspend fun complete(projectRootId: ProjectRootId, typed: String): List<String> =
    fetchTasks(projectRootId).filter { it.startsWith(typed) || it.substringAfterLast(':').startsWith(typed) }

  override suspend fun createRunTask(projectRootId: ProjectRootId, commandLine: String): RunTask? {
    // Returns null when the project root id is unknown.
    val projectRootEntity = entity(SharedProjectRootEntity.idAttr, projectRootId) ?: return null
    // Splits on single spaces and drops empty words, e.g. "clean  build" gives ["clean", "build"];
    // quotes are not treated specially.
    val gradleRunTask = GradleRunTask(commandLine.split(' ').filter { it.isNotBlank() })
    return RunTask(
      "$GRADLE_ALIAS $commandLine",
      GradleRunTask.TYPE,
      projectRootEntity.fileAddress,
      Json.encodeToJsonElement(GradleRunTask.serializer(), gradleRunTask)
    )
  }
}
