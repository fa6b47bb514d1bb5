/*
 * Turns a saved winning bid into a JSONObject and back, so the store can seal it as text. toJson
 * writes each field under its own name, with enums by name and bid outcomes as an array of
 * payload-and-outcome objects; fromJson reads the same keys back. putOpt leaves out a null
 * optional field, and fromJson restores it as null when its key is absent, so a record survives
 * the round trip unchanged.
 */
package io.cloudx.sdk.internal.ads.cachedbid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import org.json.JSONArray
import org.json.JSONObject

/**
 * A saved winning bid, as [CachedBidStore] seals it: enough to replay the auction on a later load.
 * [savedAtWallMs] places the bid's receipt on the wall clock; it is valid for [effectiveTtlMs].
 */
internal data class CachedBidRecord(
    val processToken: String,
    val adUnitId: String,
    val adUnitName: String,
    val adType: AdType,
    val auctionId: String,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
    val configPayload: String,
    val bidder: String,
    val revenue: Double,
    val exp: Int?,
    val effectiveTtlMs: Long,
    val bidJson: String,
    val roundId: String?,
    val lineItemId: String?,
    val bidOutcomes: List<TelemetryBidOutcome>,
    val savedAtWallMs: Long,
) {
    /**
     * JSONObject.put throws JSONException if revenue is NaN or infinite, so such a record can't be
     * serialized.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("processToken", processToken)
        .put("adUnitId", adUnitId)
        .put("adUnitName", adUnitName)
        .put("adType", adType.name)
        .put("auctionId", auctionId)
        .put("auctionPayload", auctionPayload)
        .putOpt("arbiterAuctionPayload", arbiterAuctionPayload)
        .put("configPayload", configPayload)
        .put("bidder", bidder)
        .put("revenue", revenue)
        .putOpt("exp", exp)
        .put("effectiveTtlMs", effectiveTtlMs)
        .put("bidJson", bidJson)
        .putOpt("roundId", roundId)
        .putOpt("lineItemId", lineItemId)
        .put("bidOutcomes", JSONArray(bidOutcomes.map {
            // Each outcome keeps only its payload and enum name, the two values fromJson passes
            // back to TelemetryBidOutcome.
            JSONObject().put("bidPayload", it.bidPayload).put("outcome", it.outcome.name)
        }))
        .put("savedAtWallMs", savedAtWallMs)

    companion object {
        // Required keys are read with get*, which throws JSONException when a key is missing or
        // has the wrong type; an unknown adType or outcome name makes valueOf throw
        // IllegalArgumentException. Callers must handle both.
        fun fromJson(json: JSONObject): CachedBidRecord {
            val outcomes = json.getJSONArray("bidOutcomes")
            // optString alone can't tell an absent key from a stored one, so has() picks between
            // the stored value and null.
            return CachedBidRecord(
                processToken = json.getString("processToken"),
                adUnitId = json.getString("adUnitId"),
                adUnitName = json.getString("adUnitName"),
                adType = AdType.valueOf(json.getString("adType")),
                auctionId = json.getString("auctionId"),
                auctionPayload = json.getString("auctionPayload"),
                arbiterAuctionPayload = json.optString("arbiterAuctionPayload").takeIf { json.has("arbiterAuctionPayload") },
                configPayload = json.getString("configPayload"),
                bidder = json.getString("bidder"),
                revenue = json.getDouble("revenue"),
                exp = if (json.has("exp")) json.getInt("exp") else null,
                effectiveTtlMs = json.getLong("effectiveTtlMs"),
                bidJson = json.getString("bidJson"),
                roundId = json.optString("roundId").takeIf { json.has("roundId") },
                lineItemId = json.optString("lineItemId").takeIf { json.has("lineItemId") },
                bidOutcomes = (0 until outcomes.length()).map { i ->
                    val o = outcomes.getJSONObject(i)
                    // Outcomes are rebuilt in array order, matching the list toJson wrote.
                    TelemetryBidOutcome(o.getString("bidPayload"), TelemetryBidOutcome.Outcome.valueOf(o.getString("outcome")))
                },
                savedAtWallMs = json.getLong("savedAtWallMs"),
            )
        }
    }
}
