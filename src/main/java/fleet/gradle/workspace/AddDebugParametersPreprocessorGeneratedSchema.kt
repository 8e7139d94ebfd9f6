/*
 * Keeps the order and type attribute ids and creates AddDebugParametersPreprocessorGeneratedImpl
 * entities bound to them.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class AddDebugParametersPreprocessorGeneratedSchema(
  val `orderAttr`: Long,
  val `typeAttr`: Long
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = AddDebugParametersPreprocessorGeneratedImpl(eid, initialized, this)
}
