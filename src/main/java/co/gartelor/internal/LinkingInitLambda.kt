/*
 * Builds a coroutine block that makes the owner refresh its identity.
 */
package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope

internal fun linkingInitLambda(owner: SdkCore): suspend CoroutineScope.() -> Unit {
    return { owner.refreshIdentity() }
}
