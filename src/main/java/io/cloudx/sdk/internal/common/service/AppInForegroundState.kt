/*
 * Answers whether the process is user-visible, preferring the process lifecycle state and falling
 * back to the ActivityManager importance when the lifecycle is INITIALIZED, CREATED or unreadable.
 * The shared Reader caches that fallback result with an elapsedRealtime timestamp for
 * IMPORTANCE_TTL_MS, so repeated calls within that window skip the ActivityManager query.
 */
package io.cloudx.sdk.internal.common.service

import android.app.ActivityManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

object AppInForegroundState {

    /** How long a fallback value is reused before [processImportance] is queried again. */
    const val IMPORTANCE_TTL_MS: Long = 1_000L

    private val shared: Reader = Reader(
        lifecycleState = { ProcessLifecycleOwner.get().lifecycle.currentState },
        processImportance = { processImportance() },
        timeProvider = TimeProviderService(),
    )

    /**
     * True when the process is user-visible, false when it is not, or `null` when the state cannot
     * be safely determined.
     */
    fun isInForeground(): Boolean? = shared.isInForeground()

    /**
     * Fills a fresh RunningAppProcessInfo for the calling process and returns its importance code.
     */
    fun processImportance(): Int {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance
    }

    /**
     * A null importance or any other code gives false.
     */
    fun isVisibleImportance(importance: Int?): Boolean =
        (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ||
            (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)

    internal class Reader(
        private val lifecycleState: () -> Lifecycle.State,
        private val processImportance: () -> Int,
        private val timeProvider: TimeProviderService,
    ) {

        // Volatile so that a memo written on one thread is seen on others.
        @Volatile
        private var memo: Memo? = null

        fun isInForeground(): Boolean? {
            val state = runCatching { lifecycleState() }.getOrNull()
            // STARTED and RESUMED give true and DESTROYED gives false without touching importance;
            // the other states fall through to the fallback.
            when (state) {
                Lifecycle.State.STARTED,
                Lifecycle.State.RESUMED,
                    -> return true

                Lifecycle.State.DESTROYED -> return false
                Lifecycle.State.INITIALIZED,
                Lifecycle.State.CREATED,
                null,
                    -> Unit
            }

            val now = runCatching { timeProvider.elapsedRealtime() }.getOrNull()
            memo?.let { cached ->
                if (now != null && now - cached.atMs in 0 until IMPORTANCE_TTL_MS) {
                    return cached.visible
                }
            }

            // If the importance query fails, the answer is null, the cannot-determine result.
            val importance = runCatching { processImportance() }.getOrNull() ?: return null
            val visible = isVisibleImportance(importance)
            // Without a readable clock the result is returned but not cached.
            if (now != null) memo = Memo(visible, now)
            return visible
        }

        private class Memo(val visible: Boolean, val atMs: Long)
    }
}
