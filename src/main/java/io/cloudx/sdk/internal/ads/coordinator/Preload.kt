package io.cloudx.sdk.internal.ads.coordinator

/**
 * An ad unit's preloading: whether it preloads at all, whether an impression triggers the next
 * preload, how many fills it keeps ready, and whether an impression on another network counts.
 */
internal data class PreloadConfig(
    val enabled: Boolean,
    val reloadOnImpression: Boolean,
    val targetFills: Int,
    val anyNetworkImpression: Boolean,
)

/** Loads one fill for the ad unit's coordinator. */
internal interface PreloadLoader {
    suspend fun load(): PreloadOutcome
}

internal sealed interface PreloadOutcome {
    data class Loaded(val entry: FillEntry.Loaded) : PreloadOutcome
    data object Failed : PreloadOutcome
}

/** True when the publisher's bid-request extras target the request, so its fill is theirs alone. */
internal fun carriesPublisherTargeting(extras: Map<String, Any?>): Boolean = extras.values.any { it != null }
