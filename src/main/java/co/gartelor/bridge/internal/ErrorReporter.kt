/*
 * Function object that hands every SDK error to the bridge's error delivery.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.bridge.GartelorBridge

internal object ErrorReporter : (GartelorError) -> Unit {
    override fun invoke(e: GartelorError) {
        GartelorBridge.deliverError(e)
    }
}
