package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Wires a [ConfigStore] to the rewire primitives so applied config snapshots are propagated
 * through the SDK's [ConfigRewire]s.
 */
internal class ConfigApplyCoordinator(
    private val store: ConfigStore,
    private val rewires: List<ConfigRewire>,
    private val scope: CoroutineScope,
    /** Invoked when the coordinator is stopped. */
    private val onStop: () -> Unit = {},
) {
    private val logger: CloudXLogger = CXLogger.forComponent("ConfigApplyCoordinator")

    @Volatile
    private var job: Job? = null

    /**
     * Starts applying the store's snapshots, beginning with its initial one, then each one applied
     * after it. Calling `start()` again while running is a no-op.
     */
    fun start() {
        if (job != null) return
        // The snapshot is taken at `start()` time, not when the coroutine runs, so every rewire
        // sees the same one.
        val initial = store.initial
        job = scope.launch {
            // Rewires run one after another in list order within one coroutine. One that throws
            // stops the ones after it.
            for (rewire in rewires) {
                rewire.rewire(initial)
            }
            for (snapshot in store.applied) {
                for (rewire in rewires) {
                    rewire.rewire(snapshot)
                }
            }
        }
    }

    /**
     * Cancels this coordinator's work, drops any pending applied snapshot in the store and
     * invokes [onStop].
     */
    fun stop() {
        job?.cancel()
        // Clearing [job] lets a later `start()` launch again.
        job = null
        // Runs even if `start()` was never called.
        store.discardPendingApplied()
        onStop()
    }
}
