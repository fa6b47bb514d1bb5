/*
 * Maps screen name strings to enum members; a string with no exact match returns null.
 */
package co.gartelor.sdk.api

enum class GartelorScreen(val value: String) {
    LINKING("linking"),
    REWARD_HUB("reward_hub"),
    OFFER("offer");

    companion object {
        fun fromString(value: String): GartelorScreen? =
            entries.firstOrNull { it.value == value }
    }
}
