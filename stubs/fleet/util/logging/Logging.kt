// Stand-in for the host's logging (not the real one), on java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  val isDebugEnabled get() = logger.isLoggable(Level.FINE)
  val isWarnEnabled get() = logger.isLoggable(Level.WARNING)
  fun debug(message: String) = logger.fine(message)
  fun warn(message: String) = logger.warning(message)
}

object KLoggers {
  /** Names the logger after the file whose code makes it. */
  fun logger(owner: () -> Unit): KLogger = KLogger(Logger.getLogger(owner.javaClass.name.substringBefore('$')))
}
