/*
 * Adapts one GartelorBridge instance to a (String, String) -> Unit function, so its
 * defaultDeliverToUnity can be passed wherever such a callback is expected.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.bridge.GartelorBridge

/** Function reference to GartelorBridge.defaultDeliverToUnity. */
internal class DefaultDeliverToUnityReference(private val bridge: GartelorBridge) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) = bridge.defaultDeliverToUnity(p1, p2)
}
