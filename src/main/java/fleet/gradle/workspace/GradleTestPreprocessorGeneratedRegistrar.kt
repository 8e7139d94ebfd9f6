/*
 * Builds the schema for GradleTestPreprocessor entities. It declares the entity's supertypes and
 * ties the interface's order and type properties to the attributes that RunTaskPreprocessor
 * already defines. It then returns a factory that carries those attribute ids.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskPreprocessor

object GradleTestPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskPreprocessor::class)
    RTsuperclass(this, GradleTestPreprocessor::class)
    // If the attribute isn't found, this linking is skipped, but the !! below then throws.
    RTfindAttribute(this, RunTaskPreprocessor::order)?.also {
      RTaddPropertyToAttribute(this, it, GradleTestPreprocessor::order)
    }
    RTfindAttribute(this, RunTaskPreprocessor::type)?.also {
      RTaddPropertyToAttribute(this, it, GradleTestPreprocessor::type)
    }
    // The ids found for the shared attributes are stored as Long for the RTget and RTset calls in
    // the entity.
    return GradleTestPreprocessorGeneratedSchema(
      orderAttr = RTfindAttribute(this, RunTaskPreprocessor::order)!!.toLong(),
      typeAttr = RTfindAttribute(this, RunTaskPreprocessor::type)!!.toLong()
    )
  }
}
