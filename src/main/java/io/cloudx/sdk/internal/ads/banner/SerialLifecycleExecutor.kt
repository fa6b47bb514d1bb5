package io.cloudx.sdk.internal.ads.banner

import java.util.ArrayDeque

/**
 * Runs lifecycle tasks one at a time, in submission order, each through [dispatch] (the main
 * thread). A task that throws is handed to [onError] and the next one still runs.
 */
internal class SerialLifecycleExecutor(
    private val dispatch: (() -> Unit) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    private val lock = Any()
    private val tasks = ArrayDeque<() -> Unit>()
    private var draining = false

    fun execute(task: () -> Unit) {
        synchronized(lock) {
            tasks.addLast(task)
            if (draining) return
            draining = true
        }
        dispatch(::drain)
    }

    private fun drain() {
        while (true) {
            val task = synchronized(lock) {
                tasks.pollFirst() ?: run {
                    draining = false
                    null
                }
            } ?: return
            try {
                task()
            } catch (t: Throwable) {
                onError(t)
            }
        }
    }
}
