package fleet.gradle.workspace

/**
 * A suite or test as the testListener init script describes it; parentId is empty for the root.
 */
data class GradleTestDescriptor(val id: String, val parentId: String, val name: String, val className: String)

/**
 * Being sealed, its subclasses must live in this package and module.
 */
sealed class GradleTestEvent {
  /** beforeSuite and beforeTest */
  data class Started(val test: GradleTestDescriptor, val isSuite: Boolean) : GradleTestEvent()

  /** afterSuite and afterTest; resultType is Gradle's SUCCESS, FAILURE or SKIPPED */
  data class Finished(
    val test: GradleTestDescriptor,
    val isSuite: Boolean,
    val resultType: String,
    val errorMessage: String?,
    val stackTrace: String?,
  ) : GradleTestEvent()

  /** onOutput; destination is StdOut or StdErr */
  data class Output(val test: GradleTestDescriptor, val destination: String, val text: String) : GradleTestEvent()

  data class ReportLocation(val testReport: String) : GradleTestEvent()

  data class ConfigurationError(val title: String, val message: String) : GradleTestEvent()
}
