// Stand-in for the host's workspace file-system entities (not the real ones).
package fleet.common.fs

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.api.ProjectRootId

data class ConfiguratorId(val id: String)

/** A glob on a file's name, such as "*.gradle". */
data class Pattern(val glob: String)

interface SharedWorkspaceRootEntity : LegacyEntity {
  var fileAddress: FileAddress
}

interface SharedProjectRootEntity : LegacyEntity {
  var id: ProjectRootId
  var fileAddress: FileAddress
  var configuratorId: ConfiguratorId

  companion object {
    val idAttr = SharedProjectRootEntity::id
    val fileAddressAttr = SharedProjectRootEntity::fileAddress
  }
}

interface SharedConfiguratorEntity : LegacyEntity
