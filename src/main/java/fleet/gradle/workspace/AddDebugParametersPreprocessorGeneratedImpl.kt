/*
 * Backs an AddDebugParametersPreprocessor entity with the store. The order and type properties are
 * read and written through RTget/RTset, under the attribute ids held by the schema that created
 * the entity. preprocess runs the interface's default body.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

class AddDebugParametersPreprocessorGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: AddDebugParametersPreprocessorGeneratedSchema
) : BaseEntity(eid, AddDebugParametersPreprocessor::class, initialized), AddDebugParametersPreprocessor {
  override var `order`: Int?
      get() = RTget(this, entitySchema.`orderAttr`) as Int?
      set(value) =
        RTset(this, entitySchema.`orderAttr`, value)
  /**
   * If RTget gives null, the cast to the non-null TaskType throws, while order, typed Int?, just
   * reads as null.
   */
  override var `type`: TaskType
      get() = RTget(this, entitySchema.`typeAttr`) as TaskType
      set(value) =
        RTset(this, entitySchema.`typeAttr`, value)

  override suspend fun preprocess(runTask: RunTask): RunTask = super<AddDebugParametersPreprocessor>.preprocess(runTask)
}
