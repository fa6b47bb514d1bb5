/*
 * Holds one notification's text, timestamp, display hint and optional icon. It keeps the older
 * message/type API working by mapping those onto body and display.
 */
package co.gartelor.sdk.api

data class GartelorNotification(
    val id: String,
    val title: String,
    val body: String,
    val timestamp: String,
    /** How the presenter surfaces the message - see [GartelorNotificationDisplay]. */
    val display: GartelorNotificationDisplay,
    val iconUrl: String? = null,
) {
    @Deprecated(
        "message is now body, and type is now display - display carries a presentation hint " +
            "(popup or tray), not the old backend category, and an unrecognised value resolves to " +
            "POPUP rather than being rejected.",
        ReplaceWith("GartelorNotification(id, title, message, timestamp, GartelorNotificationDisplay.fromString(type))"),
    )
    /**
     * A type that is neither "popup" nor "tray" becomes POPUP, so reading type back can differ
     * from what was passed: "alert" reads back as "popup".
     */
    constructor(
        id: String, title: String, message: String, timestamp: String, type: String
    ) : this(id, title, message, timestamp, GartelorNotificationDisplay.fromString(type), null)

    @Deprecated("Renamed to body", ReplaceWith("body"))
    val message: String get() = body

    @Deprecated(
        "Replaced by display, which carries a presentation hint (popup or tray) rather than the " +
            "old backend category.",
        ReplaceWith("display.value"),
    )
    /**
     * Always yields "popup" or "tray".
     */
    val type: String get() = display.value
}
