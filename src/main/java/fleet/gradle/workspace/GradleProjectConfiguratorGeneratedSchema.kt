/*
 * Creates configurator entity instances for the database and passes itself to each one, so every
 * instance reads the same attribute ID.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class GradleProjectConfiguratorGeneratedSchema(public val sharedConfigurationAttr: Long) : EntityFactory {

  override fun create(eid: Int, initialized: Boolean): Entity {
        return GradleProjectConfiguratorGeneratedImpl(eid, initialized, this)
    }
}
