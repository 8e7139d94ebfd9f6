/*
 * Backs the GradleTasksCache properties with database access: each getter calls RTget and each
 * setter calls RTset, passing this entity and an attribute id taken from the supplied schema.
 * Getters cast the stored value to the property type.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.common.fs.SharedProjectRootEntity

/**
 * eid and initialized go to BaseEntity unchanged, and entitySchema supplies both attribute ids.
 */
class GradleTasksCacheGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: GradleTasksCacheGeneratedSchema,
) : BaseEntity(eid, GradleTasksCache::class, initialized), GradleTasksCache {
  override var sharedProjectRootEntity: SharedProjectRootEntity
    get() = RTget(this, entitySchema.sharedProjectRootEntityAttr) as SharedProjectRootEntity
    set(value) {
      RTset(this, entitySchema.sharedProjectRootEntityAttr, value)
    }

  override var tasks: List<String>
    get() = RTget(this, entitySchema.tasksAttr) as List<String>
    set(value) {
      RTset(this, entitySchema.tasksAttr, value)
    }
}
