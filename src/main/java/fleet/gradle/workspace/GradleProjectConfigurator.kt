/*
 * Defines the Gradle project configurator as a shared database entity that recognises build
 * scripts through the two filename patterns, turns matching files into project directories, and
 * serves each project root by refreshing its Java runtimes. Directory discovery runs every match
 * through filterMatches before it looks for parents, so the exclusion rule applies in one place.
 * createSingleton is meant to be run repeatedly: it looks up the prompt entity and the
 * configurator first and creates each one only when it is missing.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.lookupOne
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.api.FileAddress
import fleet.api.name
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.java.workspace.detectJavaRuntimes
import fleet.java.workspace.updateJavaRuntimesFromSettings
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.common.PromptOpeningProjectEntity
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

public interface GradleProjectConfigurator : ProjectConfiguratorEntity {
  override val projectFilePatterns: List<Pattern>
    get() = listOfNotNull(
      Pattern("*.gradle"),
      Pattern("*.gradle.kts")
    )

  override val label: String
    get() = "intellij"

  override val id: ConfiguratorId
    get() = GRADLE_CONFIGURATOR_ID

  override suspend fun discoverProjectDirectories(
    matches: Set<FileAddress>,
    root: SharedWorkspaceRootEntity,
  ): List<FileAddress> {
    // Each kept file maps to its parent directory, and files without a parent are dropped. For
    // example, a/build.gradle and a/settings.gradle.kts both give a, which toSet keeps once before
    // rootDirectories reduces the set.
    return filterMatches(matches)
      .mapNotNull { it.parent() }
      .toSet()
      .rootDirectories()
  }

  // Skips the ".gradle" cache directory itself
  override fun filterMatches(matches: Set<FileAddress>): Collection<FileAddress> {
    return matches.filter { it.name != ".gradle" }
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {
    // The runtime update and the detection run at the same time, and coroutineScope returns only
    // after both finish. If either job fails, the other is cancelled and the error is passed to
    // the caller.
    coroutineScope {
      launch {
        updateJavaRuntimesFromSettings(projectRootEntity)
      }
      launch {
        detectJavaRuntimes(projectRootEntity, id)
      }
    }
  }
}

fun ContributionScope.createSingleton() {
    // The lookup by configurator ID means repeated calls create at most one prompt entity for
    // Gradle.
    lookupOne(PromptOpeningProjectEntity::configuratorId, GRADLE_CONFIGURATOR_ID) ?: newShared(PromptOpeningProjectEntity::class) {
        configuratorId = GRADLE_CONFIGURATOR_ID
    }
    // An existing configurator is reused, and a new one is created only when none exists.
    singletonOrNull(GradleProjectConfigurator::class) ?: new(GradleProjectConfigurator::class)
}
