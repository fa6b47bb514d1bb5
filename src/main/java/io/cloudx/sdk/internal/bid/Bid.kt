package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.BidOutcomes
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuseMark
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.renderer.CreativeType
import org.json.JSONObject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** OpenRTB's markup types (`mtype`). */
internal enum class OpenRtbMarkupType(val code: Int) {
    Banner(1), Video(2), Audio(3), Native(4);

    companion object {
        fun of(code: Int): OpenRtbMarkupType? = entries.firstOrNull { it.code == code }
    }
}

/**
 * One bid of an auction response. [revenue] is its price in USD; [rank] orders the auction's bids
 * (1 first); [effectiveTtl] is how long its ad stays showable; [adapterExtras] is what the
 * network's adapter is handed; [bidPayload] is the opaque payload telemetry returns for it.
 */
internal data class Bid(
    val id: String,
    val adNetwork: AdNetwork,
    val networkNameRaw: String,
    val adm: String,
    val revenue: Double,
    val rank: Int,
    val creativeId: String?,
    val adomain: List<String>,
    val creativeType: CreativeType?,
    val mtype: OpenRtbMarkupType?,
    val playerConfig: String?,
    val adapterExtras: Bundle,
    val bidPayload: String,
    val effectiveTtl: Duration,
    val networkPlacement: String?,
    val invalidWaterfallSelection: Boolean,
    val cacheable: Boolean,
    val exp: Int?,
    val rawJson: JSONObject,
    val roundId: String?,
    val lineItemId: String?,
)

/**
 * Reads one bid of a response's `seatbid[].bid[]`: OpenRTB's `id`, `price`, `adm`, `crid`,
 * `adomain`, `mtype` and `exp` (seconds), and under `ext.cloudx` the SDK's own fields. Null when
 * the bid can't be used: no network, or a CloudX bid without its creative type.
 */
internal fun jsonToBid(json: JSONObject, seat: String, rank: Int, roundId: String?, lineItemId: String?): Bid? {
    val ext = json.optJSONObject("ext")?.optJSONObject("cloudx") ?: JSONObject()
    val networkName = ext.optString("network").ifEmpty { seat }
    val adNetwork = AdNetwork.fromNetworkName(networkName)
    val creativeType = ext.optString("creativeType").ifEmpty { null }
        ?.let { name -> CreativeType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
    if (adNetwork == AdNetwork.CloudX && creativeType == null) return null
    val extras = Bundle()
    ext.optJSONObject("adapterExtras")?.let { e -> e.keys().forEach { extras.putString(it, e.optString(it)) } }
    val waterfall = ext.optJSONObject("waterfallSelection")
    if (waterfall != null) waterfall.keys().forEach { extras.putString(it, waterfall.optString(it)) }
    val exp = if (json.has("exp")) json.optInt("exp") else null
    return Bid(
        id = json.optString("id"),
        adNetwork = adNetwork,
        networkNameRaw = networkName,
        adm = json.optString("adm"),
        revenue = json.optDouble("price", 0.0),
        rank = ext.optInt("rank", rank),
        creativeId = json.optString("crid").ifEmpty { null },
        adomain = json.optJSONArray("adomain")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
        creativeType = creativeType,
        mtype = if (json.has("mtype")) OpenRtbMarkupType.of(json.optInt("mtype")) else null,
        playerConfig = ext.optString("playerConfig").ifEmpty { null },
        adapterExtras = extras,
        bidPayload = ext.optString("bidPayload"),
        effectiveTtl = exp?.takeIf { it > 0 }?.seconds ?: DEFAULT_BID_TTL,
        networkPlacement = ext.optString("networkPlacement").ifEmpty { null },
        invalidWaterfallSelection = adNetwork == AdNetwork.AppLovinWaterfall &&
            (waterfall == null || !waterfall.has("configRevision")),
        cacheable = ext.optBoolean("cacheable"),
        exp = exp,
        rawJson = json,
        roundId = roundId,
        lineItemId = lineItemId,
    )
}

/** A saved bid's JSON read back; null when it no longer parses. */
internal fun parseSavedBid(bidJson: String, roundId: String?, lineItemId: String?): Bid? =
    runCatching {
        val json = JSONObject(bidJson)
        jsonToBid(json, json.optJSONObject("ext")?.optJSONObject("cloudx")?.optString("network").orEmpty(), 1, roundId, lineItemId)
    }.getOrNull()

/** The winning bid as one adapter load needs it: the auction's context around [bid]. */
internal data class BidContext(
    val auctionId: String,
    val adUnitId: String,
    val adUnitName: String,
    val adType: AdType,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
    val bid: Bid,
    val orchestrationId: String?,
    val mediatorAttemptPayload: String,
    val bidReceivedAtElapsedRealtime: Long?,
    val origin: FillOrigin?,
    val networkRequestStartGate: NetworkRequestStartGate?,
    val orchestrationOutcome: OrchestrationOutcome?,
    val adaptiveRequest: Any?,
    val bidOutcomes: BidOutcomes,
    val cachedBidReuse: CachedBidReuseMark?,
) {
    val bidPayload: String get() = bid.bidPayload
}
