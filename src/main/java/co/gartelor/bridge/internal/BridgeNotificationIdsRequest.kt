/*
 * Serializable request body holding a list of notification id strings.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeNotificationIdsRequest(
    val notificationIds: List<String>
)
