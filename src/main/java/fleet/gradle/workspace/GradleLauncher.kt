/*
 * Launches Gradle for run tasks of the gradle type. It decodes the GradleRunTask from the task's
 * JSON and writes each init script to a temporary file. It then starts `gradle` in the task's
 * directory with the init-script options first, then the tasks, then the arguments.
 */
package fleet.gradle.workspace

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.gradle.protocol.GradleRunTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.launchProcess
import java.io.File
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Runs `gradle` from the PATH in the run task's folder; each init script is handed over from a
 * temporary file.
 */
interface GradleLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput? {
    // Tasks of any other type give null without being decoded.
    if (runTask.type != GradleRunTask.TYPE) return null
    val gRunTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<GradleRunTask>(runTask.task)
    val initScriptArgs = gRunTask.initScripts.flatMap { (name, content) ->
      val script = File.createTempFile("$name-", ".gradle").apply {
        deleteOnExit()
        writeText(content)
      }
      // Each script adds two arguments, for example "--init-script /tmp/debugAgent-123.gradle".
      listOf("--init-script", script.path)
    }
    return launchProcess(listOf("gradle") + initScriptArgs + gRunTask.tasks + gRunTask.args, File(runTask.directory.path))
  }
}
