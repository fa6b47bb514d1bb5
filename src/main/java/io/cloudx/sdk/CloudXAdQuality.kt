package io.cloudx.sdk

/** A publisher's check of each fill before it is handed on; a blocked fill is dropped. */
interface CloudXAdQualityGate {
    /** How long the SDK waits for [runAdQualityGate]; past it the fill is allowed. */
    val evaluationTimeoutMs: Long

    suspend fun runAdQualityGate(request: CloudXAdQualityRequest): CloudXAdQualityVerdict
}

/** One fill to judge: the ad's view or object and what is known of its bid. */
class CloudXAdQualityRequest(
    val adObject: Any?,
    val adView: Any?,
    val adFormat: CloudXAdFormat,
    val adUnitId: String,
    val adUnitName: String?,
    val placement: String?,
    val networkPlacement: String?,
    val networkName: String,
    val bidId: String?,
    val auctionId: String?,
    val revenue: Double,
    val creativeId: String?,
    val creativeUrl: String?,
    val adMarkup: String?,
    /** Withdraws the fill after it was allowed, with a reason. */
    val revoke: (String) -> Unit,
)

sealed class CloudXAdQualityVerdict {
    object Allowed : CloudXAdQualityVerdict()
    data class Blocked(val reason: String) : CloudXAdQualityVerdict()
}

/** The platform the arbiter compares against. */
enum class CloudXArbiterPlatform { NONE, APPLOVIN_MAX, GOOGLE_AD_MANAGER }
