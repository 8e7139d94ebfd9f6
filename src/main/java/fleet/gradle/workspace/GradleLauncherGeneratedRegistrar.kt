/*
 * Registers GradleLauncher's schema by declaring its supertypes and adding GradleLauncher::type to
 * the attribute found for RunTaskLauncher::type. It returns a schema carrying that attribute id.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

object GradleLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, GradleLauncher::class)
    RTfindAttribute(this, RunTaskLauncher::type)?.also {
      RTaddPropertyToAttribute(this, it, GradleLauncher::type)
    }
    // The !! throws when RunTaskLauncher::type has no attribute yet, so that attribute must be
    // declared before this registration runs.
    return GradleLauncherGeneratedSchema(
      typeAttr = RTfindAttribute(this, RunTaskLauncher::type)!!.toLong()
    )
  }
}
