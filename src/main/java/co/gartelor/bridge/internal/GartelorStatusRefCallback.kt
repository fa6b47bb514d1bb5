package co.gartelor.bridge.internal

import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.bridge.GartelorBridge
import kotlin.jvm.internal.Ref

/**
 * Forwards [GartelorStatus] updates to [GartelorBridge.deliverStatus] together with the
 * captured status reference.
 */
internal class GartelorStatusRefCallback(
    private val statusRef: Ref.ObjectRef<BridgeStatus?>,
) : (GartelorStatus) -> Unit {
    override fun invoke(status: GartelorStatus) {
        // The same statusRef holder goes to every call, so deliverStatus can read or replace its
        // shared value across updates.
        GartelorBridge.deliverStatus(statusRef, status)
    }
}
