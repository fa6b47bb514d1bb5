/*
 * Reports that notifications were shown, passing the request's notificationIds list unchanged into
 * a single NotificationsShow tracking event.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

internal suspend fun trackNotificationsShow(response: BridgeNotificationIdsRequest) {
    Gartelor.trackEvent(GartelorTrackingEventType.NotificationsShow(response.notificationIds))
}
