/*
 * Holds the attribute ids for order and type and makes entity objects for given ids, passing
 * itself so each entity can look up its attributes.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class GradleTestPreprocessorGeneratedSchema(
  val orderAttr: Long,
  val typeAttr: Long
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = GradleTestPreprocessorGeneratedImpl(eid, initialized, this)
}
