/*
 * Registers GradleWorkspaceRunAnythingProvider's schema by declaring its supertypes and adding its
 * id property to the attribute found for RunAnythingProvider::id. It returns a schema carrying
 * that attribute id.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunAnythingProvider

object GradleWorkspaceRunAnythingProviderGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunAnythingProvider::class)
    RTsuperclass(this, GradleWorkspaceRunAnythingProvider::class)
    RTfindAttribute(this, RunAnythingProvider::id)?.let { attr ->
        RTaddPropertyToAttribute(this, attr, GradleWorkspaceRunAnythingProvider::id)
    }
    // The !! throws when RunAnythingProvider::id has no attribute yet, so that attribute must be
    // declared before this registration runs.
    return GradleWorkspaceRunAnythingProviderGeneratedSchema(RTfindAttribute(this, RunAnythingProvider::id)!!.toLong())
  }
}
