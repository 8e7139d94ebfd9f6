/*
 * Database entity holding a list of task strings for one shared project root, with that reference
 * marked CascadeDeleteBy.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.common.fs.SharedProjectRootEntity

interface GradleTasksCache : LegacyEntity {
    @CascadeDeleteBy
    var sharedProjectRootEntity: SharedProjectRootEntity
    var tasks: List<String>
}
