/*
 * Adapts the bridge's defaultDeliverToUnity into a (method, payload) function value that forwards
 * both arguments unchanged.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.bridge.GartelorBridge

internal class DeliverToUnityReference(private val bridge: GartelorBridge) : (String, String) -> Unit {
    override fun invoke(method: String, payload: String) {
        bridge.defaultDeliverToUnity(method, payload)
    }
}
