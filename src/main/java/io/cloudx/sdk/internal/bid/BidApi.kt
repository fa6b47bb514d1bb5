package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ServerAnswer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Told of each auction response body, which may carry a fresh config for the session. */
internal interface AuctionConfigSignalSink {
    fun onAuctionResponse(body: String)

    companion object {
        val None: AuctionConfigSignalSink = object : AuctionConfigSignalSink {
            override fun onAuctionResponse(body: String) = Unit
        }
    }
}

/** An auction response: its bids in rank order, with the payloads telemetry returns. */
internal data class BidResponse(
    val auctionId: String,
    val bids: List<Bid>,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
)

/** Posts bid requests to the config's auction endpoint. */
internal fun interface BidApi {
    suspend fun requestBids(appKey: String, request: JSONObject, timeoutMs: Long): CXResult<BidResponse>
}

/**
 * The bid API of [adUnit]: a POST of the request to the current config's `auctionEndpointUrl`. A
 * 204 is a no-fill (or `SDK_DISABLED` / `ADS_DISABLED` from `X-CloudX-Status`); a 200 body is an
 * OpenRTB response whose bids are read by [jsonToBidResponse], and is shown to [configSignalSink].
 */
internal fun createBidApi(
    context: Context,
    configStore: ConfigStore,
    adUnit: Config.AdUnit,
    eventTelemetryTracker: EventTelemetryTracker,
    configSignalSink: AuctionConfigSignalSink,
): BidApi {
    val appContext = context.applicationContext
    return BidApi { appKey, request, timeoutMs ->
        val config = configStore.current.config
        val endpoint = config.auctionEndpointUrl
        if (endpoint.isBlank()) return@BidApi CloudXErrorCode.NOT_INITIALIZED.toFailure("No auction endpoint for ${adUnit.id}")
        val httpRequest = Request.Builder()
            .url(endpoint)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .markInternal()
            .post(request.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        executeRequest(
            client = CloudXHttpClient.clientFor(appContext, endpoint),
            request = httpRequest,
            retry = RetryStrategy.None,
            timeoutMs = timeoutMs,
            onOk = { _, body ->
                configSignalSink.onAuctionResponse(body)
                jsonToBidResponse(body)
            },
            onNoContent = { resp, _ ->
                when (resp.header("X-CloudX-Status")) {
                    "SDK_DISABLED" -> CloudXErrorCode.SDK_DISABLED.toFailure()
                    "ADS_DISABLED" -> CloudXErrorCode.ADS_DISABLED.toFailure()
                    else -> CloudXErrorCode.NO_FILL.toFailure(
                        "No fill for ${adUnit.id}",
                        ServerAnswer(resp.header("X-CloudX-Error-Code")?.toIntOrNull(), config.configPayload),
                    )
                }
            },
        ).also { result ->
            val error = (result as? CXResult.Failure)?.error
            if (error != null && error.code != CloudXErrorCode.NO_FILL) eventTelemetryTracker.trackError(error.formattedMessage, null)
        }
    }
}

/**
 * Reads an auction response: `id`, `seatbid[].seat` and `seatbid[].bid[]` (see [jsonToBid]) and,
 * under `ext.cloudx`, `auctionPayload`, `arbiterAuctionPayload`, `roundId` and `lineItemId`. Bids
 * are ranked by their `rank`, else by price. No usable bid is a no-fill.
 */
internal fun jsonToBidResponse(body: String): CXResult<BidResponse> = try {
    val json = JSONObject(body)
    val ext = json.optJSONObject("ext")?.optJSONObject("cloudx") ?: JSONObject()
    val roundId = ext.optString("roundId").ifEmpty { null }
    val lineItemId = ext.optString("lineItemId").ifEmpty { null }
    val bids = mutableListOf<Bid>()
    val seats = json.optJSONArray("seatbid")
    for (s in 0 until (seats?.length() ?: 0)) {
        val seat = seats!!.getJSONObject(s)
        val seatBids = seat.optJSONArray("bid") ?: continue
        for (b in 0 until seatBids.length()) {
            jsonToBid(seatBids.getJSONObject(b), seat.optString("seat"), bids.size + 1, roundId, lineItemId)?.let(bids::add)
        }
    }
    val ranked = bids.sortedWith(compareBy<Bid> { it.rank }.thenByDescending { it.revenue })
    if (ranked.isEmpty()) {
        CloudXErrorCode.NO_FILL.toFailure("No usable bid in the auction response")
    } else {
        BidResponse(
            auctionId = json.optString("id"),
            bids = ranked,
            auctionPayload = ext.optString("auctionPayload"),
            arbiterAuctionPayload = ext.optString("arbiterAuctionPayload").ifEmpty { null },
        ).toSuccess()
    }
} catch (e: Exception) {
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Unreadable auction response", e)
}
