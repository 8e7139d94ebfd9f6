/*
 * Implements the GradleTestOutputProcessor entity on top of BaseEntity. None of its properties has
 * a backing field: each get and set goes through RTget or RTset, keyed by an attribute id taken
 * from the entitySchema passed in at construction.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

public class GradleTestOutputProcessorGeneratedImpl(eid: Int, initialized: Boolean, public val entitySchema: GradleTestOutputProcessorGeneratedSchema) : BaseEntity(eid, GradleTestOutputProcessor::class, initialized), GradleTestOutputProcessor {

  /**
   * The cast is to a nullable Int, so an absent order reads as null.
   */
  override var order: Int?
    get() = RTget(entitySchema.orderAttr) as Int?
    set(value) {RTset(entitySchema.orderAttr, value)}

  override var type: TaskType
    get() = RTget(entitySchema.typeAttr) as TaskType
    set(value) {RTset(entitySchema.typeAttr, value)}

  /**
   * The stored value is cast back to a suspend predicate over RunTask before it is returned.
   */
  public override var shouldProcess: suspend (RunTask) -> Boolean
    get() = RTget(entitySchema.shouldProcessAttr) as suspend (RunTask) -> Boolean
    set(value) {RTset(entitySchema.shouldProcessAttr, value)}
}
