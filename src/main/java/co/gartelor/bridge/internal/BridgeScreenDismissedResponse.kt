/*
 * Serializable dismissal report; error defaults to null, so input without an error field still
 * decodes.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeScreenDismissedResponse(
    val screen: String,
    val result: String,
    val error: BridgeErrorResponse? = null
)
