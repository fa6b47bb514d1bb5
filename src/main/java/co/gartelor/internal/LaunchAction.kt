/*
 * No-argument callback that launches SdkScopeRefreshCoroutine(owner).run() in a new coroutine on
 * the owner's scope and returns at once.
 */
package co.gartelor.internal

import kotlinx.coroutines.launch

internal class LaunchAction(private val owner: co.gartelor.internal.SdkCore) : (() -> kotlin.Unit) {
    override fun invoke() {
        owner.scope.launch { SdkScopeRefreshCoroutine(owner).run() }
    }

}
