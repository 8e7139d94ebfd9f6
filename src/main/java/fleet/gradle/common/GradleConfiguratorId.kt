/*
 * Declares the ConfiguratorId "gradle", by which opening-project prompts are looked up.
 */
package fleet.gradle.common

import fleet.common.fs.ConfiguratorId

val GRADLE_CONFIGURATOR_ID = ConfiguratorId("gradle")
