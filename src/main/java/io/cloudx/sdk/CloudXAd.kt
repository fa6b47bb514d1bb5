package io.cloudx.sdk

/** The ad formats the SDK serves. */
enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE }

/** What the SDK tells the publisher about one ad. */
interface CloudXAd {
    val adFormat: CloudXAdFormat
    val adUnitId: String
    val placement: String?
    val adUnitName: String?
    val networkPlacement: String?
    /** Revenue of the impression in USD. */
    val revenue: Double
    val networkName: String
    val creativeId: String?
    val revenuePrecision: String?
    val customData: String?
}

/** A reward granted for a rewarded ad, as the ad unit's config names it. */
data class CloudXReward(val label: String, val amount: Int)

/** Something that holds resources until [destroy]. */
interface CloudXDestroyable {
    fun destroy()
}
