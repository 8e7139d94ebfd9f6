/*
 * Builds the database schema for the configurator entity. It declares the supertypes, attaches the
 * Gradle sharedConfiguration property to the attribute that ProjectConfiguratorEntity already
 * defines, and returns a factory that holds that attribute's ID.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity

public object GradleProjectConfiguratorGeneratedRegistrar : SchemaRegistrar {

  override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(LegacyEntity::class)
        RTsuperclass(ProjectConfiguratorEntity::class)
        RTsuperclass(GradleProjectConfigurator::class)
        // Both property references are bound to the one inherited attribute instead of a new
        // attribute, so each of them reads and writes the same stored value.
        RTfindAttribute(ProjectConfiguratorEntity::sharedConfiguration)?.let { attr ->
            RTaddPropertyToAttribute(attr, GradleProjectConfigurator::sharedConfiguration)
        }
        // The !! throws if the attribute is not found. Otherwise its ID becomes
        // sharedConfigurationAttr, which the entity's getter and setter use.
        return GradleProjectConfiguratorGeneratedSchema(
            RTfindAttribute(ProjectConfiguratorEntity::sharedConfiguration)!!.toLong()
        )
    }
}
