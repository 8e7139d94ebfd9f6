/*
 * Checks what loading GradleWorkspacePlugin puts in the Store and how opening a workspace finds
 * Gradle project roots. The first test loads the plugin twice and expects a single configurator
 * and a single prompt. It then looks up, by the gradle task type, the launcher, preprocessors,
 * debug support, output processor, run-anything provider and test node replacer. The second test
 * builds a folder tree of empty build files and opens it with a Host.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Store
import com.jetbrains.rhizomedb.lookup
import fleet.common.run.api.DebugSupportEntity
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.gradle.protocol.GradleRunTask
import fleet.host.Host
import fleet.kernel.plugins.loadPlugin
import fleet.plugins.smartMode.common.PromptOpeningProjectEntity
import fleet.plugins.smartMode.workspace.projectRootSettingsWorkers
import fleet.protocol.run.RunAnythingProviderId
import fleet.workspace.run.api.RunAnythingProvider
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.test.testNodeReplacers
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GradleWorkspacePluginTest {
  @Test
  fun `loading twice keeps one configurator and one prompt, and registers everything for the Gradle type`() {
    loadPlugin(GradleWorkspacePlugin())
    loadPlugin(GradleWorkspacePlugin())
    val entities = Store.all()
    // A second load must not add a second configurator or prompt.
    assertEquals(1, entities.filterIsInstance<GradleProjectConfigurator>().size)
    assertEquals(1, lookup(PromptOpeningProjectEntity::configuratorId, GRADLE_CONFIGURATOR_ID).size)
    val type = GradleRunTask.TYPE
    // Each lookup compares the property's value on every entity of that type with the given value.
    assertTrue(lookup(RunTaskLauncher::type, type).any { it is GradleLauncher })
    val preprocessors = lookup(RunTaskPreprocessor::type, type)
    assertTrue(preprocessors.any { it is GradleTestPreprocessor } && preprocessors.any { it is AddDebugParametersPreprocessor })
    assertTrue(lookup(DebugSupportEntity::type, type).isNotEmpty())
    assertTrue(lookup(RunTaskOutputProcessor::type, type).any { it is GradleTestOutputProcessor })
    assertTrue(lookup(RunAnythingProvider::id, RunAnythingProviderId("gradle")).any { it is GradleWorkspaceRunAnythingProvider })
    // The first project-root settings worker reports exactly the property gradle.user.home.
    assertEquals(setOf("gradle.user.home"), projectRootSettingsWorkers.first().properties)
    assertTrue(type in testNodeReplacers)
  }

  @Test
  fun `opening a workspace finds one root per folder, nested folders and the cache folder left out`() = runBlocking {
    loadPlugin(GradleWorkspacePlugin())
    val dir = Files.createTempDirectory("workspace").toFile()
    // a has build.gradle, settings.gradle.kts, a nested sub project and a .gradle folder, b has
    // only build.gradle.kts, and c has only a .gradle folder.
    listOf("a/build.gradle", "a/settings.gradle.kts", "a/sub/build.gradle", "a/.gradle/x", "b/build.gradle.kts", "c/.gradle/x")
      .forEach { File(dir, it).apply { parentFile.mkdirs() }.writeText("") }
    val roots = Host().open(dir).map { File(it.fileAddress.path).name }
    // a/sub lies inside a and is left out, and c is not a root, because a .gradle folder alone
    // does not count.
    assertEquals(listOf("a", "b"), roots)
  }
}
