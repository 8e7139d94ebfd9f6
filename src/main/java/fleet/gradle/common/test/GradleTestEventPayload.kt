package fleet.gradle.common.test

import fleet.common.run.api.test.TestNodeEntity

/**
 * A suite or test of a Gradle test run. Gradle's ids change from run to run, so they are left out:
 * the same test is equal across runs, and two tests of a class differ by name.
 */
data class GradleTestEventPayload(override val name: String, val className: String) : TestNodeEntity
