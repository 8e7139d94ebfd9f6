/*
 * Backs a GradleLauncher entity with the store: its type is read and written through RTget/RTset
 * under its schema's attribute id, and launch keeps the interface's default body.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

class GradleLauncherGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: GradleLauncherGeneratedSchema
) : BaseEntity(eid, GradleLauncher::class, initialized), GradleLauncher {
  override var `type`: TaskType
      get() = RTget(this, entitySchema.`typeAttr`) as TaskType
      set(value) =
        RTset(this, entitySchema.`typeAttr`, value)
}
