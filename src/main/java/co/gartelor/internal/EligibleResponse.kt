package co.gartelor.internal

import kotlinx.serialization.Serializable

/**
 * Eligible answer: the URL to open, its feature flags and when it was generated.
 */
@Serializable
data class EligibleResponse(val url: String, @Serializable(with = FeatureFlagsKSerializer::class) val featureFlags: FeatureFlags = FeatureFlags(),
                         val generatedAt: String? = null) : SerializableToken() {

    /**
     * The token is null whenever the answer carries no generatedAt.
     */
    override fun getValue(): String? = generatedAt

    override fun toString(): String =
        "Eligible(url=$url, featureFlags=$featureFlags, generatedAt=$generatedAt)"
}
