package co.gartelor.sdk.api

/**
 * Matching is exact and case-sensitive, so "Tray" or null falls back to POPUP.
 */
enum class GartelorNotificationDisplay(val value: String) {
    POPUP("popup"),
    TRAY("tray");

    companion object {
        // An unrecognised or absent value resolves to POPUP.
        fun fromString(value: String?): GartelorNotificationDisplay =
            entries.firstOrNull { it.value == value } ?: POPUP
    }
}
