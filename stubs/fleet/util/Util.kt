// Stand-in for the host's utilities (not the real ones).
package fleet.util

import java.util.Locale

fun String.lowercaseLocaleAgnostic(): String = lowercase(Locale.ROOT)

/** The host tracks which change caused which; the stand-in tracks none. */
inline fun <T> withoutCausality(body: () -> T): T = body()
