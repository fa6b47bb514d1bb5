/*
 * Each call launches ProcessLambda in owner's scope without awaiting it.
 */
package co.gartelor.internal

import kotlinx.coroutines.launch

internal class LaunchJobLambda(private val owner: SdkCore) : () -> Unit {
    override fun invoke() {
        owner.scope.launch { ProcessLambda(owner)() }
    }
}
