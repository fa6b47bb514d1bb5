/*
 * Exposes Gartelor.fetchNotifications as a top-level suspend function the bridge can call.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor

internal suspend fun fetchNotifications() {
    Gartelor.fetchNotifications()
}
