// Stand-in for the host's auto-import service (not the real one): it watches the build scripts of
// the open project roots and tells when one changes.
package fleet.common

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Store
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

data class ImportNotification(val visible: Boolean, val buildSystemId: String?, val projectRootFileAddress: FileAddress)

interface AutoImportApiService : LegacyEntity {
  fun subscribeForImportNotifications(): Flow<ImportNotification?> = flow {
    var seen = buildScripts()
    while (true) {
      delay(200)
      val now = buildScripts()
      val watched = seen.keys.map { it.first }.toSet()
      for (root in (seen.keys + now.keys).filter { seen[it] != now[it] }.map { it.first }.distinct().filter { it in watched }) {
        emit(ImportNotification(true, "Gradle", root))
      }
      seen = now
    }
  }
}

/** The build scripts under the open project roots, with the time each was last changed. */
private fun buildScripts(): Map<Pair<FileAddress, String>, Long> =
  Store.all().filterIsInstance<SharedProjectRootEntity>().flatMap { root ->
    File(root.fileAddress.path).walk().filter { it.isFile && (it.name.endsWith(".gradle") || it.name.endsWith(".gradle.kts")) }
      .map { (root.fileAddress to it.path) to it.lastModified() }.toList()
  }.toMap()
