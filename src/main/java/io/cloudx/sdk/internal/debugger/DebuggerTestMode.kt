package io.cloudx.sdk.internal.debugger

import android.content.Context
import android.content.SharedPreferences

/**
 * A test-mode init asked for by the mediation debugger, kept until the next init takes it: true
 * or false forces the server's test mode, and such an init skips the config cache.
 */
internal class DebuggerTestModeStore(private val prefs: SharedPreferences) {

    fun request(testMode: Boolean) {
        prefs.edit().putBoolean(KEY, testMode).apply()
    }

    /** The pending request, cleared as it is read; null when there is none. */
    fun take(): Boolean? {
        if (!prefs.contains(KEY)) return null
        val testMode = prefs.getBoolean(KEY, false)
        prefs.edit().remove(KEY).apply()
        return testMode
    }

    companion object {
        private const val PREFS = "cloudx_debugger_test_mode"
        private const val KEY = "pending_test_mode"

        fun instanceIfPresent(context: Context): DebuggerTestModeStore =
            DebuggerTestModeStore(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}

/**
 * The debugger's pending test-mode request for one init sequence: read from the store at the first
 * attempt, and the same answer for every retry of that sequence.
 */
internal class DebuggerTestModeRequest(private val store: () -> DebuggerTestModeStore?) {
    private val testMode: Boolean? by lazy { store()?.take() }

    fun take(): Boolean? = testMode
}
