/*
 * Delivers owner.cachedUrl to Gartelor.invokeOnLinkCompleted once, clearing the cache first; does
 * nothing when null.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

internal class PendingLinkCompletion(
    private val owner: SdkCore
) : suspend () -> Unit {
    override suspend fun invoke() {
        val pending: String = owner.cachedUrl ?: return
        owner.cachedUrl = null
        Gartelor.invokeOnLinkCompleted(pending)
    }
}
