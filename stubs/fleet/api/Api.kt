// Stand-in for the host's file API (not the real one): addresses of files on this machine.
package fleet.api

import java.io.File

data class FileAddress(val path: String) {
  override fun toString() = path
}

data class ProjectRootId(val id: String)

val FileAddress.name: String get() = File(path).name

fun FileAddress.parent(): FileAddress? = File(path).parent?.let(::FileAddress)

/** The folders of this set that lie in no other folder of it. */
fun Collection<FileAddress>.rootDirectories(): List<FileAddress> =
  filter { folder -> none { it != folder && folder.path.startsWith(it.path.trimEnd('/') + "/") } }.sortedBy { it.path }
