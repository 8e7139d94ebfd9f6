// Stand-in for the host's project configuration API (not the real one).
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.ContributionScope
import java.util.concurrent.CopyOnWriteArrayList

/** Finds the project roots of its build system in a workspace and serves them. */
interface ProjectConfiguratorEntity : LegacyEntity {
  val projectFilePatterns: List<Pattern>
  val label: String
  val id: ConfiguratorId
  var sharedConfiguration: SharedConfiguratorEntity?
  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>
  fun filterMatches(matches: Set<FileAddress>): Collection<FileAddress>
  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)
}

data class ProjectRootSettingsWorker(val subfolder: String, val properties: Set<String>, val forConfigurator: ConfiguratorId)

/** The host's worker that keeps these settings of each project root (not rebuilt): it is only recorded. */
val projectRootSettingsWorkers: MutableList<ProjectRootSettingsWorker> = CopyOnWriteArrayList()

fun ContributionScope.createProjectRootSettingsWorker(subfolder: String, properties: Set<String>, forConfigurator: ConfiguratorId) {
  projectRootSettingsWorkers += ProjectRootSettingsWorker(subfolder, properties, forConfigurator)
}
