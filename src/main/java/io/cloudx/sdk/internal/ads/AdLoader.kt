/*
 * Defines what every ad loader offers: load yields a CXResult wrapping a LoadedAd, release hands a
 * loaded ad back, and hooks report expiry, show start and show timeout. Most hooks default to
 * doing nothing, so implementations override only what they track.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope

internal interface AdLoader<T : AdWrapper> {

    val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot

    suspend fun load(loadStartTimeMs: Long = 0L, orchestrationId: String? = null): CXResult<LoadedAd<T>>

    /**
     * By default this never returns an optimistic result: it suspends on load, ignores scope, and
     * wraps the outcome as Blocking.
     */
    suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long = 0L): OptimisticOutcome<T> =
        OptimisticOutcome.Blocking(load(loadStartTimeMs))

    fun release(loadedAd: LoadedAd<out T>)

    fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) = Unit

    fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) = Unit

    fun trackExpiryLoss(telemetry: AdLoadTelemetry?) = Unit

    fun onShowStarted(telemetry: AdLoadTelemetry?) = Unit

    fun onShowTimeout(telemetry: AdLoadTelemetry?) = Unit

    fun clearAuctionDedup(auctionId: String) = Unit

    /**
     * Unlike the other hooks this has no default, so each loader must implement it.
     */
    fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long)
}
