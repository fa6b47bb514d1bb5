package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONObject

/** The arbiter's verdict: which platform won, its auction response, or why nobody bid. */
internal data class ArbiterResponse(
    val winner: CloudXArbiterPlatform,
    val winnerAuctionResponseJson: String,
    val noBidReason: String?,
    val diagnostics: Map<String, String>,
)

/** Parses a 200 body; a throw here is turned into INTERNAL_ERROR by the caller. */
internal fun jsonToArbiterResponse(raw: String): CXResult<ArbiterResponse> {
    val json = JSONObject(raw)
    val winner = json.optString("winner").let { w ->
        CloudXArbiterPlatform.entries.firstOrNull { it.name.equals(w, ignoreCase = true) } ?: CloudXArbiterPlatform.NONE
    }
    val diagnostics = json.optJSONObject("diagnostics")?.let { d ->
        d.keys().asSequence().associateWith { d.optString(it) }
    } ?: emptyMap()
    return ArbiterResponse(
        winner = winner,
        winnerAuctionResponseJson = json.optJSONObject("winnerAuctionResponse")?.toString() ?: winner.name,
        noBidReason = json.optString("noBidReason").ifEmpty { null },
        diagnostics = diagnostics,
    ).toSuccess()
}
