/*
 * Defines the first-party telemetry records and turns them into JSON. Every metric is one subclass
 * of a sealed class. It lists its own fields, and the shared toJson writes them. Null values are
 * left out, auction contexts and errors are nested as objects, and enums are written by constant
 * name. An error and an auction context each build their own JSON, and the metric embeds it. The
 * header builder and the two config classes sit beside the metrics: one config holds a metric's
 * sample rate, the other the tracker's queue bound, send interval and per-metric map.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import org.json.JSONObject

/** An error as telemetry reports it: the code's name and int, and the message. */
internal data class TelemetryError(val code: Int, val name: String, val message: String?) {
    /**
     * putOpt drops a null message, so an error without one serializes as just code and name.
     */
    fun toJson(): JSONObject = JSONObject().put("code", code).put("name", name).putOpt("message", message)
}

/**
 * The error code's int and its name are stored as separate fields, so both survive into the JSON
 * even if one of them changes later.
 */
internal fun CloudXError.toTelemetryError(): TelemetryError = TelemetryError(code.code, code.name, message)

/** The auction a metric or event belongs to. */
internal data class TelemetryAuctionContext(
    val adUnitId: String,
    val adType: String,
    val orchestrationId: String = "",
    val auctionId: String? = null,
    val adUnitName: String? = null,
    val mediator: String? = null,
    val winningNetwork: String? = null,
    val configPayload: String? = null,
) {
    // The three required fields use put, so orchestrationId is written even at its default of an
    // empty string. The optional ones use putOpt, so a null auctionId or mediator leaves no key at
    // all.
    fun toJson(): JSONObject = JSONObject().apply {
        put("adUnitId", adUnitId); put("adType", adType); put("orchestrationId", orchestrationId)
        putOpt("auctionId", auctionId); putOpt("adUnitName", adUnitName); putOpt("mediator", mediator)
        putOpt("winningNetwork", winningNetwork)
    }
}

/** What became of one bid of an auction. */
internal data class TelemetryBidOutcome(val bidPayload: String, val outcome: Outcome) {
    /**
     * Each bid outcome is one of these three states.
     */
    enum class Outcome { SERVED, FAILED_LOAD, LOADED_NOT_SHOWN }
}

/** Why a bid was lost. */
internal enum class LossReason { LOST_TO_HIGHER_BID, EXPIRED, INTERNAL_ERROR }

/** A telemetry event's header: its id and when it happened, by the device and the trusted clock. */
internal fun newTelemetryHeader(
    eventId: String? = null,
    dispatchTime: Long? = null,
    dispatchTimeExp: Long? = null,
    ts: Long? = null,
): JSONObject = JSONObject().apply {
    // Each value goes through putOpt, so any argument left null adds no key; called with no
    // arguments, the header is an empty object.
    putOpt("eventId", eventId)
    putOpt("dispatchTime", dispatchTime)
    putOpt("dispatchTimeExp", dispatchTimeExp)
    putOpt("ts", ts)
}

/** One metric's sampling, from the config. */
internal data class TelemetryMetricConfig(val sampleRate: Double = 1.0)

/** The metrics tracker's settings: global sampling, queue bound, send interval, the metrics sent. */
internal data class TelemetryMetricsConfig(
    val sampleRate: Double = 1.0,
    val maxQueueSize: Int = 100,
    val sendIntervalSeconds: Int = 60,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap(),
)

/**
 * A first-party metric. [name] keys it in the config and in the posted batch; [fields] are what
 * its JSON carries besides the header.
 */
internal sealed class TelemetryMetric {
    /**
     * The simple class name of a nested subclass excludes the sealed parent, so SdkInit is keyed
     * "SdkInit" both in the config map and in the batch; renaming a subclass changes its key.
     */
    val name: String get() = javaClass.simpleName
    /**
     * Set when the metric object is built, not when it is sent. It lies outside the primary
     * constructor, so data-class equals ignores it, and copy() gives the new instance a fresh
     * time. It is not among the fields, so toJson does not write it.
     */
    val timestamp: Long = System.currentTimeMillis()
    protected abstract fun fields(): Map<String, Any?>

    /**
     * Walks the subclass's map in its insertion order. Nulls are skipped rather than written as
     * JSON null, nested types use their own toJson, and enums become their name. For example,
     * SdkInit(120, null) yields {"durationMs":120}.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        for ((k, v) in fields()) {
            when (v) {
                null -> Unit
                is TelemetryAuctionContext -> put(k, v.toJson())
                is TelemetryError -> put(k, v.toJson())
                is Enum<*> -> put(k, v.name)
                else -> put(k, v)
            }
        }
    }

    /**
     * On this record, error is nullable and duration is not, so the JSON always has durationMs and
     * has error only when one was passed.
     */
    data class SdkInit(val durationMs: Long, val error: TelemetryError?) : TelemetryMetric() {
        override fun fields() = mapOf("durationMs" to durationMs, "error" to error)
    }

    data class AppLifecycleTransition(val isForeground: Boolean) : TelemetryMetric() {
        override fun fields() = mapOf("isForeground" to isForeground)
    }

    data class MethodLoad(
        val auction: TelemetryAuctionContext?,
        val configPayload: String?,
        val durationMs: Long?,
        val error: TelemetryError?,
    ) : TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction, "durationMs" to durationMs, "error" to error)
    }

    data class MethodShow(val auction: TelemetryAuctionContext?, val durationMs: Long?, val error: TelemetryError?) :
        TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction, "durationMs" to durationMs, "error" to error)
    }

    data class AdExpired(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String?,
        val mediatorAttemptPayload: String?,
        val bidPayload: String?,
        val backgroundTimeMs: Long?,
        val source: Source,
    ) : TelemetryMetric() {
        /**
         * Source is written by constant name, for example "TimerElapsed", so renaming a constant
         * changes what is posted.
         */
        enum class Source {
            TimerElapsed, LoadPastDeadline, ShowPastDeadline, StaleOnReload, DestroyPastDeadline, DeadAtShow,
            AdoptionPastDeadline,
        }

        override fun fields() = mapOf(
            "auction" to auction, "auctionPayload" to auctionPayload, "mediatorAttemptPayload" to mediatorAttemptPayload,
            "bidPayload" to bidPayload, "backgroundTimeMs" to backgroundTimeMs, "source" to source,
        )
    }

    /**
     * attempt is a non-null Int defaulting to 0, so it is always written, even for a first try.
     */
    data class ExpiredAdReload(val auction: TelemetryAuctionContext?, val outcome: Outcome, val attempt: Int = 0) :
        TelemetryMetric() {
        enum class Outcome { Filled, Failed, Deferred }

        override fun fields() = mapOf("auction" to auction, "outcome" to outcome, "attempt" to attempt)
    }

    data class FillDeposited(val auction: TelemetryAuctionContext) : TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction)
    }

    data class FillAdopted(val auction: TelemetryAuctionContext) : TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction)
    }

    data class FillExpiredUncommitted(val auction: TelemetryAuctionContext) : TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction)
    }

    data class AdapterDestroyed(val auction: TelemetryAuctionContext, val reason: String) : TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction, "reason" to reason)
    }

    data class BidRequest(val auction: TelemetryAuctionContext?, val durationMs: Long, val error: TelemetryError?) :
        TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction, "durationMs" to durationMs, "error" to error)
    }

    data class AdapterLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String?,
        val mediatorAttemptPayload: String?,
        val bidPayload: String?,
        val durationMs: Long,
        val error: TelemetryError?,
    ) : TelemetryMetric() {
        override fun fields() = mapOf(
            "auction" to auction, "auctionPayload" to auctionPayload, "mediatorAttemptPayload" to mediatorAttemptPayload,
            "bidPayload" to bidPayload, "durationMs" to durationMs, "error" to error,
        )
    }

    /**
     * Carries no auction context; it is keyed by network name, and a null initWaitMs is left out
     * while timedOut is always present.
     */
    data class AdapterLoadWaitedOnInit(val network: String, val initWaitMs: Long?, val timedOut: Boolean) :
        TelemetryMetric() {
        override fun fields() = mapOf("network" to network, "initWaitMs" to initWaitMs, "timedOut" to timedOut)
    }

    data class AdapterImpressionBeforeLoad(val auction: TelemetryAuctionContext) : TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction)
    }

    data class AdapterVisible(val auction: TelemetryAuctionContext?, val latencyMs: Long?) : TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction, "latencyMs" to latencyMs)
    }

    data class AdapterClose(val auction: TelemetryAuctionContext?, val reason: String?) :
        TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction, "reason" to reason)
    }

    data class AdapterError(val auction: TelemetryAuctionContext, val error: TelemetryError) : TelemetryMetric() {
        override fun fields() = mapOf("auction" to auction, "error" to error)
    }

    /**
     * The three payload strings are non-null and so always written; source, error and
     * replacementAuctionId appear only when set.
     */
    data class ShowRecovery(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String,
        val bidPayload: String,
        val mediatorAttemptPayload: String,
        val outcome: Outcome,
        val durationMs: Long,
        val source: Source?,
        val error: TelemetryError?,
        val replacementAuctionId: String?,
    ) : TelemetryMetric() {
        enum class Outcome { Shown, Failed, TimedOut, Backgrounded, Destroyed }
        enum class Source { Auction, ExpiredReload }

        override fun fields() = mapOf(
            "auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload,
            "mediatorAttemptPayload" to mediatorAttemptPayload, "outcome" to outcome, "durationMs" to durationMs,
            "source" to source, "error" to error, "replacementAuctionId" to replacementAuctionId,
        )
    }

    data class ShowStallRecovered(
        val auctionTelemetry: TelemetryAuctionContext?,
        val auctionPayload: String?,
        val winnerBidPayload: String?,
        val mediatorAttemptPayload: String?,
        val stallGraceMs: Long,
    ) : TelemetryMetric() {
        /**
         * Exposes the context under the name the other metrics use, and fields() likewise writes
         * auctionTelemetry as "auction" and winnerBidPayload as "bidPayload", so the JSON keys
         * match theirs.
         */
        val auction: TelemetryAuctionContext? get() = auctionTelemetry

        override fun fields() = mapOf(
            "auction" to auctionTelemetry, "auctionPayload" to auctionPayload, "bidPayload" to winnerBidPayload,
            "mediatorAttemptPayload" to mediatorAttemptPayload, "stallGraceMs" to stallGraceMs,
        )
    }

    data class CachedBidReused(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String?,
        val bidPayload: String?,
        val ageMs: Long,
    ) : TelemetryMetric() {
        override fun fields() =
            mapOf("auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload, "ageMs" to ageMs)
    }

    data class CachedBidDropped(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String?,
        val bidPayload: String?,
        val reason: Reason,
        val errorCode: Int?,
        val ageMs: Long,
    ) : TelemetryMetric() {
        /**
         * Serialized by name under "reason"; errorCode accompanies it only when non-null.
         */
        enum class Reason {
            LoadFailed, Unparseable, Expired, UntrustedClock, Unreadable, GuardedNetwork, FormatMismatch, ClockRewound,
        }

        override fun fields() = mapOf(
            "auction" to auction, "auctionPayload" to auctionPayload, "bidPayload" to bidPayload,
            "reason" to reason, "errorCode" to errorCode, "ageMs" to ageMs,
        )
    }

    /**
     * This and the three load records below carry only the ad unit id, plus a limit for the
     * concurrency case, with no auction context.
     */
    data class LoadRejectedInflight(val adUnitId: String) : TelemetryMetric() {
        override fun fields() = mapOf("adUnitId" to adUnitId)
    }

    data class LoadRejectedConcurrency(val adUnitId: String, val limit: Int) : TelemetryMetric() {
        override fun fields() = mapOf("adUnitId" to adUnitId, "limit" to limit)
    }

    data class LoadQueuedWhileShowing(val adUnitId: String) : TelemetryMetric() {
        override fun fields() = mapOf("adUnitId" to adUnitId)
    }

    data class LoadServedCached(val adUnitId: String) : TelemetryMetric() {
        override fun fields() = mapOf("adUnitId" to adUnitId)
    }
}
