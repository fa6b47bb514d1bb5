/*
 * Sends one bid request for an ad unit and turns the answer into an Auction. runAuction fixes the
 * load snapshot first: the one passed in, or else the provider's. It then builds the OpenRTB body
 * in bidRequest and posts it through bidApi with the snapshot's timeout. Before looking at the
 * result, it records a BidRequest metric and tells the token refiller that the auction is over. A
 * failure goes back to the caller as it came. A success is copied into an Auction along with the
 * snapshot's timeouts, payload and origin, so later stages read the settings of this auction.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.DEFAULT_BID_RESPONSE_TIMEOUT_MS
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toV2Format
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.coroutines.coroutineContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one ad unit's auctions: builds the bid request from the signals and the publisher's
 * extras, posts it through [bidApi] within the unit's bid timeout, and turns the answer into an
 * [Auction].
 */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitCxName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    private val neftaServiceProvider: () -> CXNeftaService?,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val auctionSnapshotProvider: () -> AuctionLoadSnapshot,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    private val logger = CXLogger.forAdUnit("AuctionCoordinator", adUnitId)

    suspend fun runAuction(
        auctionId: String,
        loadStartTimeMs: Long,
        orchestrationId: String? = null,
        mediatorAttemptPayload: String = "",
        loadSnapshot: AuctionLoadSnapshot? = null,
    ): CXResult<Auction> {
        // The snapshot is read once here, so the timeout, the origin, the metric and the Auction
        // all come from the same config, even if the provider's answer changes while the request
        // is out.
        val snapshot = loadSnapshot ?: auctionSnapshotProvider()
        val request = bidRequest(auctionId, orchestrationId)
        // A snapshot without a bid response timeout falls back to DEFAULT_BID_RESPONSE_TIMEOUT_MS;
        // a snapshot value of 1500 gives requestBids a limit of 1500 ms.
        val timeoutMs = (snapshot.bidResponseTimeoutMillis ?: DEFAULT_BID_RESPONSE_TIMEOUT_MS).toLong()
        // startedAt is only compared with a later uptimeMillis for the metric; receivedAt below
        // comes from elapsedRealtime and is stored in the Auction, and the two clocks are never
        // mixed.
        val startedAt = timeProvider.uptimeMillis()
        logger.d("Auction $auctionId (load started at $loadStartTimeMs)")
        val result = bidApi.requestBids(appKey, request, timeoutMs)
        val receivedAt = timeProvider.elapsedRealtime()
        val origin = snapshot.origin(adUnitId, auctionId, adUnitCxName)
        // The metric is tracked for failures and successes alike, and its error is null on
        // success; a request started at 1000 and ended at 1320 reports 320.
        metricsTelemetryTracker.track(
            TelemetryMetric.BidRequest(
                TelemetryAuctionContext(adUnitId, adType.code, orchestrationId.orEmpty(), auctionId, adUnitCxName, configPayload = snapshot.configPayload),
                timeProvider.uptimeMillis() - startedAt,
                (result as? CXResult.Failure)?.error?.toTelemetryError(),
            )
        )
        // Every finished auction reaches the refiller, failed or not, because this runs before the
        // early return below.
        bidTokenRefiller?.onAuctionCompleted(adType)
        // A Failure leaves here unchanged, so no Auction is built for it.
        val response = when (result) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> return result
        }
        logger.i("Auction $auctionId: ${response.bids.size} bid(s)")
        return Auction(
            auctionId = auctionId,
            bids = response.bids,
            auctionPayload = response.auctionPayload,
            arbiterAuctionPayload = response.arbiterAuctionPayload,
            configPayload = snapshot.configPayload,
            adUnitId = adUnitId,
            adUnitName = adUnitCxName,
            bidReceivedAtElapsedRealtime = receivedAt,
            adapterLoadTimeoutMillis = snapshot.adapterLoadTimeoutMillis,
            adLoadFallbackTimeoutMillis = snapshot.adLoadFallbackTimeoutMillis,
            origin = origin,
            postBidEnabled = snapshot.postBidEnabled,
            orchestrationId = orchestrationId,
            mediatorAttemptPayload = mediatorAttemptPayload,
        ).toSuccess()
    }

    /** OpenRTB: one impression for the ad unit, the signals, and the publisher's extras under `ext`. */
    private suspend fun bidRequest(auctionId: String, orchestrationId: String?): JSONObject {
        // Signals are collected anew for each request, so device and app data reflect the moment
        // of the auction.
        val signals = bidSignalsProvider.collect(adType, adUnitId)
        // Extras in the load's context win over the provider's.
        val extras = coroutineContext[LoadPublisherExtras]?.extras ?: pubBidRequestExtrasProvider()
        // Entries with null values are filtered out before the map is wrapped; putOpt leaves
        // orchestrationId out entirely when it is null.
        val ext = JSONObject()
            .put("adUnitName", adUnitCxName)
            .putOpt("orchestrationId", orchestrationId)
            .put("publisherExtras", JSONObject(extras.filterValues { it != null }))
        // The nefta block is added only when a service exists and it returns extras.
        neftaServiceProvider()?.bidRequestExtras()?.let { ext.put("nefta", it) }
        // The request carries a single impression with id "1", tagged with the ad unit id.
        // Android's JSONObject.put with a null value removes the key, so device or app is absent
        // when the signals lack it.
        return JSONObject()
            .put("id", auctionId)
            .put(
                "imp",
                JSONArray().put(
                    JSONObject().put("id", "1").put("tagid", adUnitId)
                        .put("ext", JSONObject().put("format", adType.toV2Format())),
                ),
            )
            .put("device", signals.optJSONObject("device"))
            .put("app", signals.optJSONObject("app"))
            .put("ext", JSONObject().put("cloudx", ext))
    }
}
