package co.gartelor.internal

import kotlinx.serialization.Serializable

/**
 * Server link state payload.
 */
@Serializable
internal data class Linked(
    /** When linking occurred. */
    val linkedAt: String,
    /** Feature flags from the server (defaults to [FeatureFlags] if missing). */
    @Serializable(with = FeatureFlagsKSerializer::class)
    val featureFlags: FeatureFlags = FeatureFlags(),
    /** Offer information. */
    val offer: Offer,
    /** Pre-built Reward Hub URL. */
    val rewardHubUrl: String? = null,
    /** Optional offer URL. */
    val offerUrl: String? = null,
    /** Generation timestamp of the payload; exposed as the token value. */
    val generatedAt: String? = null,
) : SerializableToken() {
    /**
     * The token value is generatedAt, so it is null whenever the payload omits that field; a
     * missing featureFlags decodes as FeatureFlags().
     */
    override fun getValue(): String? = generatedAt
}
