package co.gartelor.internal

import co.gartelor.sdk.api.GartelorNotification

/**
 * Poll result that carries a notification.
 */
internal data class NotificationResult(
  val notification: GartelorNotification,
) : PollResult() {
  /**
   * Overrides the data-class default so logs show Notification(value=...) instead of
   * NotificationResult(notification=...).
   */
  override fun toString(): String = "Notification(value=$notification)"
}
