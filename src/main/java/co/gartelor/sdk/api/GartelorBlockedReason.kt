package co.gartelor.sdk.api

enum class GartelorBlockedReason(val value: String) {

    /**
     * The user's publisher app user id was banned because of terms and conditions violations.
     */
    BANNED("banned"),

    /**
     * The user's publisher app user id was revoked because of unknown reasons.
     */
    REVOKED("revoked"),

    /**
     * The user's publisher app user id is blocked with unknown reason.
     */
    UNKNOWN("unknown");

    companion object {
        /**
         * Needs an exact, case-sensitive match; unknown strings give null rather than UNKNOWN.
         */
        fun fromString(value: String): GartelorBlockedReason? {
            return values().firstOrNull { it.value == value }
        }
    }

}
