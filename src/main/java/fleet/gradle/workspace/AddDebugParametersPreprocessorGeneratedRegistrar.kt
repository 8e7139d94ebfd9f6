/*
 * Registers AddDebugParametersPreprocessor's schema. It declares the entity's supertypes and adds
 * its order and type properties to the attributes found for RunTaskPreprocessor. It then returns a
 * schema holding those attribute ids as Longs, which creates the entity instances.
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

object AddDebugParametersPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskPreprocessor::class)
    RTsuperclass(this, AddDebugParametersPreprocessor::class)
    // When no attribute is found for the base property, nothing is added here and the block is
    // skipped.
    RTfindAttribute(this, RunTaskPreprocessor::order)?.also {
      RTaddPropertyToAttribute(this, it, AddDebugParametersPreprocessor::order)
    }
    RTfindAttribute(this, RunTaskPreprocessor::type)?.also {
      RTaddPropertyToAttribute(this, it, AddDebugParametersPreprocessor::type)
    }
    // Both attributes are looked up again, and the !! throws when RunTaskPreprocessor's attributes
    // are not declared, so they must exist before this registration runs.
    return AddDebugParametersPreprocessorGeneratedSchema(
      orderAttr = RTfindAttribute(this, RunTaskPreprocessor::order)!!.toLong(),
      typeAttr = RTfindAttribute(this, RunTaskPreprocessor::type)!!.toLong()
    )
  }
}
