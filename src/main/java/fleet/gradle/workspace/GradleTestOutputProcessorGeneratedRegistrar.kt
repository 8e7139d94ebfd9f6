/*
 * Builds the schema for GradleTestOutputProcessor inside a SchemaBuilder. It declares the entity's
 * supertypes and links the order, type and shouldProcess attributes, inherited from
 * RunTaskOutputProcessor and AbstractTestOutputProcessor, to this interface's own properties. It
 * then returns a GradleTestOutputProcessorGeneratedSchema holding their ids, which serves as the
 * factory for new entities.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.test.AbstractTestOutputProcessor

public object GradleTestOutputProcessorGeneratedRegistrar : SchemaRegistrar {

  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunTaskOutputProcessor::class)
    RTsuperclass(AbstractTestOutputProcessor::class)
    RTsuperclass(GradleTestOutputProcessor::class)
    // Bind the inherited attributes to this entity's own property references
    RTfindAttribute(RunTaskOutputProcessor::order)?.let{RTaddPropertyToAttribute(it, GradleTestOutputProcessor::order)}
    RTfindAttribute(AbstractTestOutputProcessor<*>::shouldProcess)?.let{RTaddPropertyToAttribute(it, GradleTestOutputProcessor::shouldProcess)}
    RTfindAttribute(RunTaskOutputProcessor::type)?.let{RTaddPropertyToAttribute(it, GradleTestOutputProcessor::type)}
    // Unlike the lines above, these lookups use !!, so a missing attribute throws
    // NullPointerException here. The ids are passed in the order, type, shouldProcess sequence
    // that the constructor expects.
    return GradleTestOutputProcessorGeneratedSchema(RTfindAttribute(RunTaskOutputProcessor::order)!!.toLong(), RTfindAttribute(RunTaskOutputProcessor::type)!!.toLong(), RTfindAttribute(AbstractTestOutputProcessor<*>::shouldProcess)!!.toLong())
  }
}
