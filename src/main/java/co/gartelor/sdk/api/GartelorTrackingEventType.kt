/*
 * Models a closed set of tracking events, each with a fixed event-name string in type, plus any
 * ids or state that event carries.
 */
package co.gartelor.sdk.api

/**
 * Each subclass passes its own constant name to this constructor, so type is fixed per variant,
 * never per instance.
 */
sealed class GartelorTrackingEventType(val type: String) {
    data class NotificationsReceive(val notificationIds: List<String>) : GartelorTrackingEventType("link_notifications_receive")
    data class NotificationClick(val notificationId: String) : GartelorTrackingEventType("link_notification_click")
    data class NotificationsShow(val notificationIds: List<String>) : GartelorTrackingEventType("link_notifications_show")

    /**
     * Objects override toString with their short name; data-class variants get generated ones
     * listing their fields.
     */
    object PopupShow : GartelorTrackingEventType("link_popup_show") {
        override fun toString(): String = "PopupShow"
    }
    object PopupCtaClick : GartelorTrackingEventType("link_popup_cta_click") {
        override fun toString(): String = "PopupCtaClick"
    }
    object PopupDismiss : GartelorTrackingEventType("link_popup_dismiss") {
        override fun toString(): String = "PopupDismiss"
    }

    data class InGameRewardGrantDelivered(val grantId: String) : GartelorTrackingEventType("link_in_game_reward_grant_delivered")

    /**
     * Both promo variants carry a bare state string; only their type tells them apart.
     */
    data class PromoLoad(val state: String) : GartelorTrackingEventType("link_promo_load")
    data class PromoClick(val state: String) : GartelorTrackingEventType("link_promo_click")
}
