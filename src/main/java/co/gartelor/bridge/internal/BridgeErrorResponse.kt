/*
 * Serializable error sent to Unity as a code string plus a message.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeErrorResponse(
    val code: String,
    val message: String
)
