/*
 * Maps reason strings to enum members by exact, case-sensitive comparison with each member's
 * value.
 */
package co.gartelor.sdk.api

enum class GartelorNotAvailableReason(val value: String) {
    HOLDOUT("holdout"),
    DISABLED("disabled"),
    UNKNOWN("unknown");

    // An unrecognised value resolves to null.
    companion object {
        /**
         * Only lowercase "unknown" matches UNKNOWN; "UNKNOWN" returns null.
         */
        fun fromString(value: String): GartelorNotAvailableReason? {
            return entries.firstOrNull { it.value == value }
        }
    }
}
