/*
 * Turns a Gradle run task into a test run when it asks for tests. It decodes the task's JSON into
 * a GradleRunTask and works out which cleanTest tasks should run first. If the run counts as a
 * test run, it re-encodes the task with those tasks prepended, an IS_TEST meta flag and a Groovy
 * init script attached. The init script hooks every Test task in the build and prints each test
 * event to standard output as an XML record inside <ijLog> tags. Runs that aren't test runs pass
 * through unchanged.
 */
package fleet.gradle.workspace

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.gradle.protocol.GradleRunTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.intellij.lang.annotations.Language

interface GradleTestPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    // Decoding with this instance lets the task JSON carry keys that GradleRunTask doesn't
    // declare.
    val json = jsonIgnoreUnknownKeys.value

    // A task element that doesn't fit GradleRunTask makes this throw, and the error leaves
    // preprocess.
    val gRunTask = json.decodeFromJsonElement<GradleRunTask>(runTask.task)
    // Only an exact match counts, so a qualified path such as ":app:test" isn't caught here but by
    // mapCleanTasks below.
    val testTasksInArguments = gRunTask.args.any { it == "test" }
    val testTasksInTaskList = gRunTask.tasks.any { it == "test" }
    // Used as a suffix, so it matches the test task of the root project or of any subproject.
    val testPath = ":test"

    // cleanTest tasks that are put in front of the requested tasks
    val cleanTest = if (testTasksInTaskList) {
      // A bare "test" gets a bare "cleanTest", so the clean and test tasks are both selected by
      // name in the same way.
      listOf("cleanTest")
    }
    else if (testTasksInArguments) {
      listOf("cleanTest")
    }
    else {
      // Only reached when no bare "test" is present, and both lists are scanned: tasks [":a:test"]
      // with args [":b:test"] give [":a:cleanTest", ":b:cleanTest"].
      mapCleanTasks(gRunTask.tasks, testPath) + mapCleanTasks(gRunTask.args, testPath)
    }

    // Any one signal is enough: a cleanTest to run, a meta "test" value that parses as true (case
    // ignored), or "--tests" among the tasks.
    val isTestRun = cleanTest.isNotEmpty() || runTask.meta["test"]?.toBoolean() == true || gRunTask.tasks.contains("--tests")
    if (!isTestRun) {
      // Returning the same object means non-test runs get neither the init script nor the IS_TEST
      // flag.
      return runTask
    }

    // Adding to the map replaces any IS_TEST entry the task already had.
    val meta = runTask.meta + mapOf("IS_TEST" to "true")

    // Putting cleanTest ahead of the requested tasks keeps Gradle from skipping the test task as
    // up to date, so the tests run again and emit events. The script is added under the name
    // testListener next to the task's existing init scripts.
    return runTask.copy(task = Json.encodeToJsonElement(GradleRunTask.serializer(), gRunTask.copy(tasks = cleanTest + gRunTask.tasks, initScripts = gRunTask.initScripts + ("testListener" to initScriptContent))), meta = meta)
  }

  // Maps every task path ending with the prefix to the cleanTest task of its project
  private fun mapCleanTasks(list: List<String>, prefix: String): List<String> =
    list.filter {
      // Only the test task itself matches, so ":app:testClasses" or ":testFoo" don't. For example,
      // ":app:test" maps to ":app:cleanTest".
      it.endsWith(prefix)
    }.map {
      // For ":test" the last colon is at index 0, so the project path is empty and the result is
      // ":cleanTest". For ":app:test" the project path is ":app".
      val lastIndex = it.lastIndexOf(':')
      val projectPath = it.substring(startIndex = 0, endIndex = lastIndex)
      "$projectPath:cleanTest"
    }
}

/**
 * Groovy code run as a Gradle init script. When the task graph is ready, each Test task has its
 * HTML report location logged, gets listeners for suite, test and output events, and has its own
 * standard-stream logging turned off. Every event becomes one XML line on stdout inside <ijLog>,
 * with line breaks turned into <ijLogEol/> and with messages, stack traces and expected and actual
 * values Base64-encoded in CDATA. Failed results are sorted into the comparison, assertionFailed
 * or error failure types. An exception while hooking a task is logged, and that task is left as
 * is.
 */
@Language("groovy")
private const val initScriptContent = """

import groovy.xml.MarkupBuilder
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestListener
import org.gradle.api.tasks.testing.TestOutputEvent
import org.gradle.api.tasks.testing.TestOutputListener
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.Task
import org.gradle.api.tasks.testing.Test


class IJTestEventLogger {
  static def configureTestEventLogging(def task) {
    task.addTestListener(
      new TestListener() {
        @Override
        void beforeSuite(TestDescriptor descriptor) {
          logTestEvent("beforeSuite", descriptor, null, null)
        }

        @Override
        void afterSuite(TestDescriptor descriptor, TestResult result) {
          logTestEvent("afterSuite", descriptor, null, result)
        }

        @Override
        void beforeTest(TestDescriptor descriptor) {
          logTestEvent("beforeTest", descriptor, null, null)
        }

        @Override
        void afterTest(TestDescriptor descriptor, TestResult result) {
          logTestEvent("afterTest", descriptor, null, result)
        }
      }
    )

    task.addTestOutputListener(new TestOutputListener() {
      @Override
      void onOutput(TestDescriptor descriptor, TestOutputEvent event) {
        logTestEvent("onOutput", descriptor, event, null)
      }
    })
  }

  static def logTestEvent(testEventType, TestDescriptor testDescriptor, testEvent, testResult) {
    def writer = new StringWriter()
    def xml = new MarkupBuilder(writer)
    xml.event(type: testEventType) {
      test(id: testDescriptor.id, parentId: testDescriptor.parent?.id ?: '') {
        if (testDescriptor) {
          descriptor(name: getName(testDescriptor) ?: '', className: testDescriptor.className ?: '')
        }
        if (testEvent) {
          def message = escapeCdata(testEvent.message)
          event(destination: testEvent.destination) {
            xml.mkp.yieldUnescaped("${'$'}message")
          }
        }
        if (testResult) {
          def errorMsg = escapeCdata(testResult.exception?.message ?: '')
          def stackTrace = escapeCdata(getStackTrace(testResult.exception))
          result(resultType: testResult.resultType ?: '', startTime: testResult.startTime, endTime: testResult.endTime) {
            def exception = testResult.exception
            if (exception?.message?.trim()) xml.mkp.yieldUnescaped("<errorMsg>${'$'}errorMsg</errorMsg>")
            if (exception) xml.mkp.yieldUnescaped("<stackTrace>${'$'}stackTrace</stackTrace>")

            if ('junit.framework.ComparisonFailure'.equals(exception?.class?.name) ||
                'org.junit.ComparisonFailure'.equals(exception?.class?.name)) {
              def expected = escapeCdata(exception.fExpected)
              def actual = escapeCdata(exception.fActual)
              failureType('comparison')
              xml.mkp.yieldUnescaped("<expected>${'$'}expected</expected>")
              xml.mkp.yieldUnescaped("<actual>${'$'}actual</actual>")
              return
            }
            try {
              def fileComparisonFailure
              if ('com.intellij.rt.execution.junit.FileComparisonFailure'.equals(exception?.class?.name)) {
                fileComparisonFailure = exception
              }
              else if ('com.intellij.rt.execution.junit.FileComparisonFailure'.equals(exception?.cause?.class?.name)) {
                fileComparisonFailure = exception.cause
              }

              if (fileComparisonFailure) {
                def expected = escapeCdata(fileComparisonFailure.expected)
                def actual = escapeCdata(fileComparisonFailure.actual)
                def filePath = escapeCdata(fileComparisonFailure.filePath)
                def actualFilePath
                if (fileComparisonFailure.hasProperty('actualFilePath')) {
                  actualFilePath = escapeCdata(fileComparisonFailure.actualFilePath)
                }
                failureType('comparison')
                xml.mkp.yieldUnescaped("<expected>${'$'}expected</expected>")
                xml.mkp.yieldUnescaped("<actual>${'$'}actual</actual>")
                xml.mkp.yieldUnescaped("<filePath>${'$'}filePath</filePath>")
                if (actualFilePath) xml.mkp.yieldUnescaped("<actualFilePath>${'$'}actualFilePath</actualFilePath>")
                return
              }
            }
            catch (ignore) {
            }
            if ('junit.framework.AssertionFailedError'.equals(exception?.class?.name) || exception instanceof AssertionError) {
              failureType('assertionFailed')
              return
            }
            failureType('error')
          }
        }
      }
    }

    writeLog(writer.toString())
  }

  static String escapeCdata(String s) {
    return "<![CDATA[" + s?.getBytes("UTF-8")?.encodeBase64()?.toString() + "]]>";
  }

  static def wrap(String s) {
    if(!s) return s;
    s.replaceAll("\r\n|\n\r|\n|\r","<ijLogEol/>")
  }

  static def writeLog(s) {
    println String.format("<ijLog>%s</ijLog>", wrap(s))
  }

  static def logTestReportLocation(def report) {
    if(!report) return
    def writer = new StringWriter()
    def xml = new MarkupBuilder(writer)
    xml.event(type: 'reportLocation', testReport: report)
    writeLog(writer.toString());
  }

  static def logConfigurationError(aTitle, aMessage, boolean openSettings) {
    def writer = new StringWriter()
    def xml = new MarkupBuilder(writer)
    xml.event(type: 'configurationError', openSettings: openSettings) {
      title(aTitle)
      message(aMessage)
    }
    writeLog(writer.toString());
  }

  static def getStackTrace(Throwable t) {
    if(!t) return ''
    StringWriter sw = new StringWriter()
    t.printStackTrace(new PrintWriter(sw))
    sw.toString()
  }

  static def getName(TestDescriptor descriptor) {
    try {
      return descriptor.getDisplayName()
    } catch (Throwable ignore) {
      return descriptor.getName()
    }
  }
}

gradle.taskGraph.whenReady { taskGraph ->
  taskGraph.allTasks.each { Task task ->
    if (task instanceof Test) {
      try {
        //try {
        //  def urls = task.classpath.files.findAll {
        //    it.name == 'idea_rt.jar' || it.name.startsWith('junit')
        //  }.collect { it.toURI().toURL() }
        //  def classLoader = Class.forName("org.gradle.launcher.daemon.bootstrap.DaemonMain").getClassLoader()
        //  if (classLoader instanceof URLClassLoader) {
        //    for (URL url : urls) {
        //      classLoader.addURL(url)
        //    }
        //  }
        //  else {
        //    logger.error("unable to enhance gradle daemon classloader with idea_rt.jar")
        //  }
        //}
        //catch (all) {
        //  logger.error("unable to enhance gradle daemon classloader with idea_rt.jar", all)
        //}

        IJTestEventLogger.logTestReportLocation(task.reports?.html?.entryPoint?.path)
        IJTestEventLogger.configureTestEventLogging(task)
        task.testLogging.showStandardStreams = false
      }
      catch (all) {
        logger.error("", all)
      }
    }
  }
}
"""
