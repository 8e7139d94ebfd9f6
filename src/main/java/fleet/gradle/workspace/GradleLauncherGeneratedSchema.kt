/*
 * Keeps the type attribute id and creates GradleLauncherGeneratedImpl entities bound to it.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class GradleLauncherGeneratedSchema(
  val `typeAttr`: Long
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = GradleLauncherGeneratedImpl(eid, initialized, this)
}
