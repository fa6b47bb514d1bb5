/*
 * Maps SDK notifications to bridge DTOs and sends the whole list to Unity as one OnNotifications
 * JSON message. It follows the same pattern as the other dispatchers: invoke delegates, player
 * teardown suppresses delivery, and encode or delivery failures are only logged.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge
import kotlinx.serialization.encodeToString

/**
 * Forwards notifications to Unity as OnNotifications.
 */
internal object NotificationsDispatcher : (List<GartelorNotification>) -> Unit {
    override fun invoke(notifications: List<GartelorNotification>) {
        deliverNotifications(notifications)
    }

    /**
     * An empty list still produces a message, with an empty list wrapped in
     * BridgeNotificationsResponse rather than sent as a bare array.
     */
    internal fun deliverNotifications(notifications: List<GartelorNotification>) {
        val notificationsResponse = BridgeNotificationsResponse(
            notifications.map { notification ->
                BridgeNotification(
                    id = notification.id,
                    title = notification.title,
                    body = notification.body,
                    timestamp = notification.timestamp,
                    display = notification.display.value,
                    iconUrl = notification.iconUrl
                )
            }
        )
        // This check comes after mapping, so the DTO is built even when teardown will discard it.
        if (!GartelorBridge.playerTeardownInProgress) {
            runCatching { BridgeMapper.JSON.encodeToString(notificationsResponse) }
                .onSuccess { notificationsJson ->
                    runCatching { GartelorBridge.deliverToUnity("OnNotifications", notificationsJson) }
                        .onFailure {
                            Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnNotifications to Unity: $it")
                        }
                }
                .onFailure {
                    Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnNotifications for Unity: $it")
                }
        }
    }
}
