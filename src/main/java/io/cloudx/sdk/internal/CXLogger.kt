/*
 * Routes the SDK's log lines to logcat and to any installed handlers. Components get a
 * CloudXLogger tagged with their name, or with their name plus an ad unit id in brackets. Every
 * call ends in log, which writes one logcat line under the fixed tag with the component tag
 * prefixed, then passes the raw parts to each handler.
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's log: every line goes to logcat under the tag "CloudX" and to the installed handlers. */
object CXLogger {

    private const val TAG = "CloudX"

    /** Receives each line besides logcat; [resetHandlers] removes them on deinitialize. */
    fun interface Handler {
        fun log(priority: Int, tag: String, message: String, throwable: Throwable?)
    }

    /**
     * Copy-on-write, so handlers can be added or cleared while another thread is iterating them
     * inside log.
     */
    private val handlers = CopyOnWriteArrayList<Handler>()

    fun resetHandlers() = handlers.clear()

    fun forComponent(component: String): CloudXLogger = Tagged(component)

    /**
     * For example forAdUnit("Banner", "u1") tags lines "Banner[u1]", which logcat shows as
     * "[Banner[u1]] message".
     */
    fun forAdUnit(component: String, adUnitId: String): CloudXLogger = Tagged("$component[$adUnitId]")

    fun d(tag: String, message: String, throwable: Throwable? = null) = log(Log.DEBUG, tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log(Log.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Log.ERROR, tag, message, throwable)

    private fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        val line = "[$tag] $message"
        // Guarded so that a failure writing to logcat never throws into the code that logged.
        runCatching {
            Log.println(priority, TAG, if (throwable == null) line else line + "\n" + Log.getStackTraceString(throwable))
        }
        // Each handler is guarded on its own, so one that throws neither stops the rest nor
        // reaches the caller.
        handlers.forEach { runCatching { it.log(priority, tag, message, throwable) } }
    }

    private class Tagged(private val tag: String) : CloudXLogger {
        override fun v(message: String, throwable: Throwable?) = log(Log.VERBOSE, tag, message, throwable)
        override fun d(message: String, throwable: Throwable?) = log(Log.DEBUG, tag, message, throwable)
        override fun i(message: String, throwable: Throwable?) = log(Log.INFO, tag, message, throwable)
        override fun w(message: String, throwable: Throwable?) = log(Log.WARN, tag, message, throwable)
        override fun e(message: String, throwable: Throwable?) = log(Log.ERROR, tag, message, throwable)
    }
}
