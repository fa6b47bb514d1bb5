package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorStatus

/**
 * Runs later with the status captured at construction.
 */
internal class RawReasonChangedDispatch(
    private val status: GartelorStatus,
) : () -> Unit {
    override fun invoke() {
        Gartelor.onRawReasonChanged(status)
    }
}
