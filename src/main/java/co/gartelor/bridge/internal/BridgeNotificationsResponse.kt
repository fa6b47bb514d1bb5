/*
 * Wraps BridgeNotification items under one required notifications field for serialization.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeNotificationsResponse(
    val notifications: List<BridgeNotification>,
)
