/*
 * Pairs each SDK feature with a fixed string and turns a string back into its feature.
 */
package co.gartelor.sdk.api

/**
 * Features of the Gartelor SDK.
 */
enum class GartelorFeature(val value: String) {
    LINKING("linking"),
    REWARD_HUB("reward_hub"),
    OFFER("offer"),
    NOTIFICATIONS("notifications");

    companion object {
        /**
         * Linear, case-sensitive match: "offer" gives OFFER, but "Offer" or an unknown string
         * gives null.
         */
        fun fromString(value: String): GartelorFeature? = entries.find { it.value == value }
    }
}
