@file:JvmName("GartelorLoggerKt")

package co.gartelor.sdk.api

/**
 * Emit a log message at the debug level.
 *
 * @param tag The tag of the message.
 * @param message The message to log.
 */
fun GartelorLogger.debug(tag: String, message: String) {
    // Only fixes the level. Any filtering happens inside log, and the message string is built
    // before this call even if it is then dropped.
    log(GartelorLogLevel.DEBUG, tag, message)
}

/**
 * Emit a log message at the error level.
 *
 * @param tag The tag of the message.
 * @param message The message to log.
 */
fun GartelorLogger.error(tag: String, message: String) {
    // ERROR is the highest GartelorLogLevel; the Debug logger sends it to Log.e.
    log(GartelorLogLevel.ERROR, tag, message)
}

/**
 * Emit a log message at the info level.
 *
 * @param tag The tag of the message.
 * @param message The message to log.
 */
fun GartelorLogger.info(tag: String, message: String) {
    log(GartelorLogLevel.INFO, tag, message)
}

/**
 * Emit a log message at the verbose level.
 *
 * @param tag The tag of the message.
 * @param message The message to log.
 */
fun GartelorLogger.verbose(tag: String, message: String) {
    log(GartelorLogLevel.VERBOSE, tag, message)
}

/**
 * Emit a log message at the warning level.
 *
 * @param tag The tag of the message.
 * @param message The message to log.
 */
fun GartelorLogger.warning(tag: String, message: String) {
    log(GartelorLogLevel.WARNING, tag, message)
}
