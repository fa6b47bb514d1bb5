package io.cloudx.adapter.googlecommon

/** The ad formats that Google placements are prefetched for. */
enum class PlacementFormat { Banner, Mrec, Native, Interstitial, Rewarded, AppOpen }

/** One provisioned Google ad unit and its format. */
data class PlacementConfig(val adUnitId: String, val format: PlacementFormat)
