package co.gartelor.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Blocked's SerialName, not its Kotlin name, is the value polymorphic JSON must carry.
 */
sealed class LinkAvailabilityResponse {
    /**
     * Link availability is blocked. [reason] defaults to "unknown" and
     * [generatedAt] is optional.
     */
    @Serializable
    @SerialName("co.gartelor.sdk.linking.availability.LinkAvailabilityResponse.Blocked")
    data class Blocked(
        val reason: String = "unknown",
        val generatedAt: String? = null,
    ) : LinkAvailabilityResponse()
}
