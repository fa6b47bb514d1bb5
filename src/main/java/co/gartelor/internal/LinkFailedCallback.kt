package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError

/**
 * Wraps the error as a no-argument function. Invoking it forwards the error to
 * Gartelor.onLinkFailed.
 */
internal class LinkFailedCallback(
    private val error: GartelorError,
) : () -> Unit {
    override fun invoke() {
        Gartelor.onLinkFailed(error)
    }
}
