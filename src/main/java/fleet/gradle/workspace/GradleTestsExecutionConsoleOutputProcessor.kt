package fleet.gradle.workspace

import fleet.util.logging.KLoggers

/**
 * Built on first access only, not when the file loads.
 */
private val logger by lazy { KLoggers.logger {} }
