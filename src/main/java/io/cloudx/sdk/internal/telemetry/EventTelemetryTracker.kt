package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Posts the SDK's events (bid losses, load successes, errors, and each shown ad's impression,
 * clicks, reward and revenue) to the endpoints the config names, each event as it happens. A loss
 * is reported once per auction and bid.
 */
internal class EventTelemetryTracker(
    private val api: EventTelemetryApi,
    @Volatile private var config: Config,
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("EventTelemetryTracker")

    // "auctionId/bidPayload" of the losses already reported.
    private val reportedLosses = mutableSetOf<String>()

    fun updateConfig(config: Config) {
        this.config = config
    }

    fun trackLoss(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        reason: LossReason,
        error: CloudXError? = null,
        mediatorAttemptPayload: String = "",
    ) {
        val key = "${auction.auctionId}/$bidPayload"
        if (!synchronized(reportedLosses) { reportedLosses.add(key) }) return
        post(config.sdkLossEndpointUrl, "loss", auction) {
            put("auctionPayload", auctionPayload)
            put("bidPayload", bidPayload)
            put("reason", reason.name)
            error?.let { put("error", it.toTelemetryError().toJson()) }
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptPayload", mediatorAttemptPayload)
        }
    }

    fun trackLoadSuccess(
        auction: TelemetryAuctionContext?,
        auctionPayload: String,
        bidPayload: String,
        mediatorAttemptPayload: String = "",
        cachedBidReuse: Any? = null,
    ) {
        post(config.sdkLoadSuccessEndpointUrl, "loadSuccess", auction) {
            put("auctionPayload", auctionPayload)
            put("bidPayload", bidPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptPayload", mediatorAttemptPayload)
            put("cachedBidReused", cachedBidReuse != null)
        }
    }

    /** A shown ad's impression, with the placement and customData of its show. */
    fun trackImpression(ad: TelemetryAdContext, placement: String?, customData: String?) =
        postAdEvent(config.sdkImpressionEndpointUrl, "impression", ad, placement, customData) {}

    fun trackClick(ad: TelemetryAdContext, placement: String?, customData: String?) =
        postAdEvent(config.sdkClickEndpointUrl, "click", ad, placement, customData) {}

    fun trackReward(ad: TelemetryAdContext, placement: String?, customData: String?, label: String, amount: Int) =
        postAdEvent(config.sdkRewardEndpointUrl, "reward", ad, placement, customData) {
            put("reward", JSONObject().put("label", label).put("amount", amount))
        }

    /** What an impression earned; [revenue] is the network's realized revenue (USD) when it gave one. */
    fun trackAdRevenue(ad: TelemetryAdContext, placement: String?, customData: String?, revenue: Double?, precision: String?) =
        postAdEvent(config.sdkAdRevenueEndpointUrl, "adRevenue", ad, placement, customData) {
            revenue?.let { put("revenue", it) }
            putOpt("revenuePrecision", precision)
        }

    fun trackError(message: String?, stackTrace: String?) {
        post(config.sdkErrorEndpointUrl, "error", null) {
            putOpt("message", message)
            putOpt("stackTrace", stackTrace)
        }
    }

    /** A load plan's run begins, for the ad unit and orchestration that [orchestration] names. */
    fun trackOrchestrationStart(orchestration: TelemetryAuctionContext) {
        post(config.sdkOrchestrationStartEndpointUrl, "orchestrationStart", orchestration) {}
    }

    /** A mediator step's attempt ended: filled at [priceUsd], or failed with [error]. */
    fun trackMediatorAttempt(
        attempt: TelemetryAuctionContext,
        durationMs: Long,
        floorUsd: Double?,
        priceUsd: Double?,
        error: CloudXError?,
        mediatorAttemptPayload: String,
    ) {
        post(config.sdkMediatorAttemptEndpointUrl, "mediatorAttempt", attempt) {
            put("durationMs", durationMs)
            putOpt("floorUsd", floorUsd)
            putOpt("priceUsd", priceUsd)
            error?.let { put("error", it.toTelemetryError().toJson()) }
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptPayload", mediatorAttemptPayload)
        }
    }

    /** A load plan's run ended: the [step] that filled it at [priceUsd], or the [error] it ended with. */
    fun trackOrchestratorSelection(selection: TelemetryAuctionContext, step: String?, durationMs: Long, priceUsd: Double?, error: CloudXError?) {
        post(config.sdkOrchestratorSelectionEndpointUrl, "orchestratorSelection", selection) {
            putOpt("selectedStep", step)
            put("durationMs", durationMs)
            putOpt("priceUsd", priceUsd)
            error?.let { put("error", it.toTelemetryError().toJson()) }
        }
    }

    /** Forgets the auction's reported losses once it is over. */
    fun clearAuctionDedup(auctionId: String) {
        synchronized(reportedLosses) { reportedLosses.removeAll { it.startsWith("$auctionId/") } }
    }

    private fun postAdEvent(
        endpoint: String?,
        type: String,
        ad: TelemetryAdContext,
        placement: String?,
        customData: String?,
        fill: JSONObject.() -> Unit,
    ) = post(endpoint, type, ad.auction) {
        put("auctionPayload", ad.auctionPayload)
        put("bidPayload", ad.bidPayload)
        if (ad.mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptPayload", ad.mediatorAttemptPayload)
        putOpt("placement", placement)
        putOpt("customData", customData)
        fill()
    }

    private fun post(endpoint: String?, type: String, auction: TelemetryAuctionContext?, fill: JSONObject.() -> Unit) {
        if (endpoint.isNullOrBlank()) return
        val event = JSONObject().apply {
            put("header", newTelemetryHeader(eventId = randomUUID(), ts = trustedClock.now()))
            put("type", type)
            auction?.let { put("auction", it.toJson()) }
            val payload = auction?.configPayload ?: config.configPayload
            if (payload.isNotEmpty()) put("configTelemetryPayload", payload)
            fill()
        }
        scope.launch {
            when (val result = api.post(endpoint, listOf(event))) {
                is CXResult.Success -> logger.d("Sent $type event")
                is CXResult.Failure -> logger.w("Event $type send failed: ${result.error.formattedMessage}")
            }
        }
    }
}

/** The auction and payloads that a shown ad's events carry. */
internal data class TelemetryAdContext(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val mediatorAttemptPayload: String,
)
