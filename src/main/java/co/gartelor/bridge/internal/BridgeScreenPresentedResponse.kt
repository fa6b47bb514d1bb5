/*
 * Serializable message naming the screen that was presented.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeScreenPresentedResponse(
    val screen: String
)
