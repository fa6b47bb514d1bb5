package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

/**
 * Dispatches onLinkCompleted with the given value.
 */
internal class LinkCompletedAction(private val link: String) : () -> Unit {
    override fun invoke() {
        // Each call dispatches again with the same link.
        Gartelor.onLinkCompleted(link)
    }
}
