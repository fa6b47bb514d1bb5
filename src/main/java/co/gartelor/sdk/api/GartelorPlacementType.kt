package co.gartelor.sdk.api

enum class GartelorPlacementType(val value: String) {
    REWARD_HUB("reward_hub"),
    POPUP("popup"),
    BANNER("banner");

    // Returns null for an unrecognised value rather than forcing a member.
    companion object {
        /**
         * Matching is exact and case-sensitive, so "Banner" returns null.
         */
        fun fromString(value: String): GartelorPlacementType? =
            entries.firstOrNull { it.value == value }
    }
}
