/*
 * Database-backed entity for GradleTestPreprocessor. Its order and type are read and written
 * through RTget and RTset using the attribute ids held by its schema, and preprocess runs the
 * interface's default body.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

class GradleTestPreprocessorGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: GradleTestPreprocessorGeneratedSchema
) : BaseEntity(eid, GradleTestPreprocessor::class, initialized), GradleTestPreprocessor {
  override var order: Int?
      get() = RTget(this, entitySchema.orderAttr) as Int?
      set(value) =
        RTset(this, entitySchema.orderAttr, value)
  override var type: TaskType
      get() = RTget(this, entitySchema.typeAttr) as TaskType
      set(value) =
        RTset(this, entitySchema.typeAttr, value)

  /**
   * Naming the interface in super makes the call reach GradleTestPreprocessor's own preprocess
   * body.
   */
  override suspend fun preprocess(runTask: RunTask): RunTask = super<GradleTestPreprocessor>.preprocess(runTask)
}
