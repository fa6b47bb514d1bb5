package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor

/**
 * Forwards straight to Gartelor.stopNotificationPolling with no extra state or handling.
 */
internal suspend fun stopNotificationPolling() {
    Gartelor.stopNotificationPolling()
}
