/*
 * Registers Gradle support when the plugin loads: it adds a run-anything provider and a singleton,
 * then a launcher, debug preprocessor, debug support, test preprocessor and test output processor,
 * each bound to the Gradle run task type. It also sets up a project-root settings worker for the
 * Gradle configurator and a test node replacer for Gradle runs.
 */
package fleet.gradle.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.test.TestNodeEntity
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.gradle.common.test.GradleTestEventPayload
import fleet.gradle.protocol.GradleRunTask
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker
import fleet.workspace.run.api.test.IdentifierBasedTestNodeReplacer
import fleet.workspace.run.api.test.testNodeReplacer

class GradleWorkspacePlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = GradleWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    createGradleWorkspaceRunAnythingProvider()
    createSingleton()

    new(GradleLauncher::class) { type = GradleRunTask.TYPE }
    new(AddDebugParametersPreprocessor::class) { type = GradleRunTask.TYPE }
    new(DebugSupportEntity::class) { type = GradleRunTask.TYPE }
    new(GradleTestPreprocessor::class) { type = GradleRunTask.TYPE }
    new(GradleTestOutputProcessor::class) {
      type = GradleRunTask.TYPE
      // only test runs carry the IS_TEST meta entry
      shouldProcess = {it.meta.containsKey("IS_TEST")}
    }

    createProjectRootSettingsWorker(
      subfolder = "intellij",
      properties = setOf("gradle.user.home"),
      forConfigurator = GRADLE_CONFIGURATOR_ID,
    )

    testNodeReplacer(scope = this, type = GradleRunTask.TYPE, provider = {
      // rerun nodes are matched by their Gradle test event payload
      object: IdentifierBasedTestNodeReplacer {
        override fun getRunIndependentIdentifier(it: TestNodeEntity): GradleTestEventPayload? {
          // Nodes that are not Gradle test payloads return null, so they get no run-independent
          // identifier.
          return if (it is GradleTestEventPayload) {
            it
          }
          else {
            null
          }
        }
      }
    })
  }

  /**
   * The companion object is the plugin's key, which is why key above can name the class itself.
   */
  companion object : Plugin.Key<Unit>
}
