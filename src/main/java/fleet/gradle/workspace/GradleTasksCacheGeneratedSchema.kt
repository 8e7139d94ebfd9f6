/*
 * Holds the two attribute ids as Longs and serves as the factory that builds
 * GradleTasksCacheGeneratedImpl entities.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class GradleTasksCacheGeneratedSchema(
  public val sharedProjectRootEntityAttr: Long,
  public val tasksAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = GradleTasksCacheGeneratedImpl(eid, initialized, this)
}
