/*
 * Backs the configurator interface with a database entity. sharedConfiguration reads and writes
 * one attribute on this entity, and the attribute ID comes from the schema object that created the
 * instance.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.common.fs.SharedConfiguratorEntity

public class GradleProjectConfiguratorGeneratedImpl(eid: Int, initialized: Boolean,
                                                    public val entitySchema: GradleProjectConfiguratorGeneratedSchema) : BaseEntity(eid, GradleProjectConfigurator::class, initialized), GradleProjectConfigurator {

  override var sharedConfiguration: SharedConfiguratorEntity?
    get() = RTget(entitySchema.sharedConfigurationAttr) as SharedConfiguratorEntity?
    set(value) {
                RTset(entitySchema.sharedConfigurationAttr, value)
            }
}
