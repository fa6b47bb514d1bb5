package co.gartelor.sdk.api

import android.util.Log

/**
 * Interface for observing SDK log messages from the host application.
 *
 * See the convenience instances [NoOp] and [Debug] for out-of-the-box implementations.
 *
 * Use the extension functions `debug`, `info`, `error`, etc. to emit log messages:
 * ```
 * logger.debug("Tag", "Message")
 * logger.info("Tag", "Message")
 * logger.error("Tag", "Message")
 * // etc
 * ```
 */
interface GartelorLogger {
    /**
     * Output a log message.
     *
     * @param level The log level of the message.
     * @param tag The tag of the message.
     * @param message The message to log.
     */
    fun log(level: GartelorLogLevel, tag: String, message: String)

    /**
     * Shared, stateless instances, so one object can serve every caller.
     */
    companion object {
        /**
         * Logger that discards all messages.
         */
        val NoOp: GartelorLogger = object : GartelorLogger {
            // Ignores every argument, so logging through NoOp costs only the call itself.
            override fun log(level: GartelorLogLevel, tag: String, message: String) = Unit
        }

        /**
         * Logger that forwards messages to `android.util.Log`.
         */
        val Debug: GartelorLogger = object : GartelorLogger {
            override fun log(level: GartelorLogLevel, tag: String, message: String) {
                when (level) {
                    // Each level maps to the Log priority of the same severity; the Int that Log
                    // returns is discarded.
                    GartelorLogLevel.VERBOSE -> Log.v(tag, message)
                    GartelorLogLevel.DEBUG -> Log.d(tag, message)
                    GartelorLogLevel.INFO -> Log.i(tag, message)
                    GartelorLogLevel.WARNING -> Log.w(tag, message)
                    GartelorLogLevel.ERROR -> Log.e(tag, message)
                }
            }
        }
    }
}
