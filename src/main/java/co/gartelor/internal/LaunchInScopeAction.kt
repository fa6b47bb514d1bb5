/*
 * Starts a NotificationFetchTask in the core's scope and returns without waiting.
 */
package co.gartelor.internal

import kotlinx.coroutines.launch

internal class LaunchInScopeAction(private val owner: SdkCore) : () -> Unit {
    override fun invoke() {
        owner.scope.launch { NotificationFetchTask(owner).invoke() }
    }
}
