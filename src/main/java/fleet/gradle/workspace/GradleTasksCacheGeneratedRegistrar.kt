/*
 * Registers the GradleTasksCache schema with a SchemaBuilder and returns the factory for its
 * entities. It records LegacyEntity and GradleTasksCache as supertypes. It links each interface
 * property to its attribute if that attribute is already found, then declares both attributes
 * under fully qualified names. Finally it looks both ids up again to build a
 * GradleTasksCacheGeneratedSchema.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object GradleTasksCacheGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, GradleTasksCache::class)
    // A null lookup result skips the link, so this step only acts on attributes that already
    // exist.
    RTfindAttribute(this, GradleTasksCache::sharedProjectRootEntity)?.let { attr ->
        RTaddPropertyToAttribute(this, attr, GradleTasksCache::sharedProjectRootEntity)
    }
    RTfindAttribute(this, GradleTasksCache::tasks)?.let { attr ->
        RTaddPropertyToAttribute(this, attr, GradleTasksCache::tasks)
    }
    // The two RTSchemaConstructor flag lists differ only in the second and sixth positions, which
    // are true for the root reference and false for tasks.
    RTdeclareAttribute(this, GradleTasksCache::sharedProjectRootEntity, "fleet.gradle.workspace.GradleTasksCache/sharedProjectRootEntity", RTSchemaConstructor(false, true, false, false, false, true, true, false))
    RTdeclareAttribute(this, GradleTasksCache::tasks, "fleet.gradle.workspace.GradleTasksCache/tasks", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // Attributes are looked up again after declaring; the !! below throws if either lookup still
    // finds none.
    // Ids go in declaration order, root reference first and then tasks, matching the schema
    // constructor parameters.
    return GradleTasksCacheGeneratedSchema(
      RTfindAttribute(this, GradleTasksCache::sharedProjectRootEntity)!!.toLong(),
      RTfindAttribute(this, GradleTasksCache::tasks)!!.toLong(),
    )
  }
}
