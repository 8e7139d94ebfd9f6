package fleet.gradle.workspace

import fleet.common.run.api.DEBUG_PORT_META
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.gradle.protocol.GradleRunTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.intellij.lang.annotations.Language

/**
 * For a debug run, starts the JVM debug agent on the debugger's port in the JVMs that Gradle forks
 * for tests and applications. Other runs pass untouched.
 */
interface AddDebugParametersPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val port = runTask.meta[DEBUG_PORT_META] ?: return runTask
    val gRunTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<GradleRunTask>(runTask.task)
    val initScripts = gRunTask.initScripts + ("debugAgent" to debugInitScript(port))
    return runTask.copy(task = Json.encodeToJsonElement(GradleRunTask.serializer(), gRunTask.copy(initScripts = initScripts)))
  }
}

@Language("groovy")
private fun debugInitScript(port: String) = """
allprojects {
  tasks.withType(org.gradle.process.JavaForkOptions) {
    jvmArgs '-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=$port'
  }
}
"""
