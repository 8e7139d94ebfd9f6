// Stand-in for the host's plugin loader (not the real one): the scopes that a plugin loads into.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Store
import fleet.kernel.ChangeScope
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.workspace.run.api.RunAnythingProvider
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

interface Plugin<API> {
  val key: Key<API>
  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<API>
}

class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope

class ContributionScope(val pluginScope: PluginScope) : ChangeScope()

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  pluginScope.launch(CoroutineName(name)) { body() }
}

private val pluginScopes = ConcurrentHashMap<Plugin.Key<*>, PluginScope>()

fun Plugin.Key<*>.findPluginScope(): PluginScope = pluginScopes[this] ?: error("$this is not loaded")

/** The host's attributes, declared before any plugin's registrar looks them up. */
private val hostAttributes = listOf(
  ProjectConfiguratorEntity::sharedConfiguration,
  RunTaskLauncher::type, RunAnythingProvider::id,
  RunTaskPreprocessor::order, RunTaskPreprocessor::type,
  RunTaskOutputProcessor::order, RunTaskOutputProcessor::type, AbstractTestOutputProcessor<*>::shouldProcess,
)

fun <API> loadPlugin(plugin: Plugin<API>): PluginScope {
  hostAttributes.forEach { Store.declare(it) }
  val scope = pluginScopes.getOrPut(plugin.key) { PluginScope(SupervisorJob() + Dispatchers.Default) }
  with(plugin) { ContributionScope(scope).load(scope) }
  return scope
}
