package co.gartelor.internal

import kotlinx.coroutines.launch

/**
 * Launches [FlushTask] on the SDK scope without waiting for it.
 */
internal class LaunchFlushTask(private val owner: SdkCore) : () -> Unit {
    override fun invoke() {
        // The caller returns at once, before the flush runs or finishes.
        owner.scope.launch { FlushTask(owner).run() }
    }
}
