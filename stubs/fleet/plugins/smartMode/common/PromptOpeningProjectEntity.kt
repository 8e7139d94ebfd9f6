// Stand-in for the host's prompt to open a project (not rebuilt): an entity that nothing shows.
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.common.fs.ConfiguratorId

interface PromptOpeningProjectEntity : LegacyEntity {
  var configuratorId: ConfiguratorId
}
