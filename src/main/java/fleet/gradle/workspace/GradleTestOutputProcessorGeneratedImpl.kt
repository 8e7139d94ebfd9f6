package fleet.gradle.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

/**
 * Holds no state; every property reads and writes through RTget/RTset using the attribute ids in
 * entitySchema.
 */
public class GradleTestOutputProcessorGeneratedImpl(eid: Int, initialized: Boolean, public val entitySchema: GradleTestOutputProcessorGeneratedSchema) : BaseEntity(eid, GradleTestOutputProcessor::class, initialized), GradleTestOutputProcessor {

  override var order: Int?
    get() = this.RTget(entitySchema.orderAttr) as Int?
    set(value) {this.RTset(entitySchema.orderAttr, value)}

  /**
   * The cast is non-null, so reading requires a stored TaskType.
   */
  override var type: TaskType
    get() = this.RTget(entitySchema.typeAttr) as TaskType
    set(value) {this.RTset(entitySchema.typeAttr, value)}

  public override var shouldProcess: suspend (RunTask) -> Boolean
    get() = this.RTget(entitySchema.shouldProcessAttr) as suspend (RunTask) -> Boolean
    set(value) {this.RTset(entitySchema.shouldProcessAttr, value)}
}
