// Stand-in for the host's Java runtime detection (not rebuilt): it only says what it was asked.
package fleet.java.workspace

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity

suspend fun updateJavaRuntimesFromSettings(projectRootEntity: SharedProjectRootEntity) {
  println("java runtimes from settings: ${projectRootEntity.fileAddress}")
}

suspend fun detectJavaRuntimes(projectRootEntity: SharedProjectRootEntity, configuratorId: ConfiguratorId) {
  println("java runtimes detected: ${projectRootEntity.fileAddress} (${configuratorId.id})")
}
