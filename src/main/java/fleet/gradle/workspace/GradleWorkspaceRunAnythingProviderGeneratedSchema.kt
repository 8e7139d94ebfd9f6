/*
 * Keeps the id attribute id and creates GradleWorkspaceRunAnythingProviderGeneratedImpl entities
 * bound to it.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class GradleWorkspaceRunAnythingProviderGeneratedSchema(
  val idAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = GradleWorkspaceRunAnythingProviderGeneratedImpl(eid, initialized, this)
}
