/*
 * Builds a coroutine block that restarts the owner's timer.
 */
package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope

internal fun periodicRefreshLambda(owner: SdkStateStore): suspend CoroutineScope.() -> Unit {
    return { owner.restartTimer() }
}
