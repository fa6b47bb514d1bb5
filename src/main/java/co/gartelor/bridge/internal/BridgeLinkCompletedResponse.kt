/*
 * Serializable payload holding one linkedAt string, encoded for the OnLinkCompleted message.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeLinkCompletedResponse(
    val linkedAt: String,
)
