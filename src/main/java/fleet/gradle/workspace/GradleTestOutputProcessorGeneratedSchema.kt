/*
 * Holds the three attribute ids and, as an EntityFactory, creates each entity as a
 * GradleTestOutputProcessorGeneratedImpl that reads through them.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class GradleTestOutputProcessorGeneratedSchema(
  public val orderAttr: Long,
  public val typeAttr: Long,
  public val shouldProcessAttr: Long) : EntityFactory {

  public override fun create(eid: Int, initialized: Boolean): Entity = GradleTestOutputProcessorGeneratedImpl(eid, initialized, this)
}
