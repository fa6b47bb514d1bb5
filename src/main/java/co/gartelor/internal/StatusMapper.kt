/*
 * Converts each token subtype into an SdkScreenState. Eligible keeps its URL only if it parses
 * with a scheme and a host. Linked gates its two flags on the allowlist. NotAvailable and Blocked
 * map their raw reason strings to enums, fall back to UNKNOWN, and keep the raw text. Any other
 * token type throws.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorBlockedReason
import co.gartelor.sdk.api.GartelorNotAvailableReason
import co.gartelor.sdk.api.GartelorStatus
import java.net.URI

/**
 * Maps a [SerializableToken] to [SdkScreenState].
 *
 * The Linked URL flags are only set for URLs accepted by the [HostAllowlist];
 * the URLs themselves are passed on as received.
 */
internal object StatusMapper {
    fun mapStatus(
        token: SerializableToken,
        allowlist: HostAllowlist,
        onNotAvailable: () -> Unit
    ): SdkScreenState {
        return when (token) {
            is EligibleResponse -> {
                // Normalize before emitting — treat blank/malformed URLs as
                // absent.
                val normalizedEligibleUrl: String? = token.url?.trim()?.let { url ->
                    try {
                        val parsed = URI(url)
                        val scheme = parsed.scheme
                        val host = parsed.host

                        when {
                            // An empty scheme or host rejects the URL just as a null one does. The
                            // value kept is the trimmed string, not a re-serialized URI.
                            scheme.isNullOrEmpty() || host.isNullOrEmpty() -> null
                            else -> url
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                // canShowLink is true exactly when a normalized URL survived.
                SdkScreenState(
                    status = GartelorStatus.Eligible(canShowLink = normalizedEligibleUrl != null),
                    linkingUrl = normalizedEligibleUrl
                )
            }

            is Linked -> SdkScreenState(
                status = GartelorStatus.Linked(
                    linkedAt = token.linkedAt,
                    canShowRewardHub = token.rewardHubUrl != null && allowlist.isAllowedUrl(token.rewardHubUrl),
                    canShowOffer = token.offerUrl != null && allowlist.isAllowedUrl(token.offerUrl)
                ),
                rewardHubUrl = token.rewardHubUrl,
                offerUrl = token.offerUrl
            )

            is NotAvailable -> {
                // The callback runs only for the exact raw reason unknown_status, before mapping,
                // and the enum still comes from fromString.
                if (token.reason == "unknown_status") {
                    onNotAvailable()
                }
                val reason =
                    GartelorNotAvailableReason.fromString(token.reason) ?: GartelorNotAvailableReason.UNKNOWN
                SdkScreenState(
                    status = GartelorStatus.NotAvailable(
                        reason = reason,
                        rawReason = token.reason
                    )
                )
            }

            is BlockedState -> {
                val reason =
                    GartelorBlockedReason.fromString(token.reason) ?: GartelorBlockedReason.UNKNOWN
                SdkScreenState(
                    status = GartelorStatus.Blocked(
                        reason = reason,
                        rawReason = token.reason
                    )
                )
            }

            else -> throw IllegalArgumentException("Unsupported link availability token $token")
        }
    }
}
