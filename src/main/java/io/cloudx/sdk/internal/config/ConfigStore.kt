package io.cloudx.sdk.internal.config

import android.os.Bundle
import android.os.SystemClock
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/** The init response named no auction endpoint; such a config is refused. */
internal class MissingAuctionEndpointException : Exception("Init config has a blank auctionEndpointURL")

/** The server's revision of a config: its [version] and when it was issued. */
internal data class ConfigRevision(val version: Long, val issuedAtMs: Long = 0L) {
    fun isZero(): Boolean = version == 0L && issuedAtMs == 0L

    /** Same version, issued before [other]. */
    fun isBehind(other: ConfigRevision): Boolean = version == other.version && issuedAtMs < other.issuedAtMs

    fun toJson(): JSONObject = JSONObject().put("version", version).put("issuedAtMs", issuedAtMs)

    companion object {
        fun fromJson(json: JSONObject?): ConfigRevision? =
            json?.takeIf { it.has("version") }?.let { ConfigRevision(it.optLong("version"), it.optLong("issuedAtMs")) }
    }
}

/** One cache file's content: the config body, its revision and when it was fetched. */
internal data class ConfigCacheEntry(val body: String, val revision: ConfigRevision?, val fetchedAtMs: Long?)

/** The config in force, stamped with the [generation] of the apply that made it so. */
internal data class ConfigSnapshot(
    val config: Config,
    val revision: ConfigRevision?,
    val generation: Long,
    val fetchedAtMs: Long?,
    val fetchedAtElapsedRealtimeMs: Long,
)

/** Where a candidate config came from. */
internal enum class ApplySource { Init, BackgroundRefresh, AuctionEnvelope }

internal sealed class ApplyResult {
    data class Applied(val snapshot: ConfigSnapshot, val diff: ConfigDiff) : ApplyResult()
    object Unchanged : ApplyResult()
    data class Rejected(val reason: String) : ApplyResult()
}

/** Carries an applied config snapshot into one part of the SDK ([ConfigApplyCoordinator] runs them). */
internal fun interface ConfigRewire {
    suspend fun rewire(snapshot: ConfigSnapshot)
}

/** The live fields that changed, and the cold changes that wait for the next session. */
internal data class ConfigDiff(val liveUpdates: List<String>, val cold: List<String>)

internal object ConfigEquality {
    /** Structural equality that also looks into Bundles, maps and lists. */
    fun deepEquals(a: Any?, b: Any?): Boolean = when {
        a === b -> true
        a is Bundle && b is Bundle ->
            a.keySet() == b.keySet() && a.keySet().all { @Suppress("DEPRECATION") deepEquals(a.get(it), b.get(it)) }
        a is Map<*, *> && b is Map<*, *> -> a.keys == b.keys && a.keys.all { deepEquals(a[it], b[it]) }
        a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        else -> a == b
    }
}

/**
 * Holds the config in force for the session. With in-session apply on, a fetched or announced
 * candidate replaces it, its cold fields pinned to the current ones.
 */
internal class ConfigStore(
    val initial: ConfigSnapshot,
    val inSessionConfigApplyEnabled: Boolean,
) {
    @Volatile
    var current: ConfigSnapshot = initial
        private set

    /** The latest applied snapshot that [ConfigApplyCoordinator] has not yet taken. */
    val applied = Channel<ConfigSnapshot>(Channel.CONFLATED)

    @Synchronized
    fun applyCandidate(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long? = null,
        fetchedAtElapsedRealtimeMs: Long = SystemClock.elapsedRealtime(),
    ): ApplyResult {
        val now = current
        if (candidate.auctionEndpointUrl.isBlank()) return ApplyResult.Rejected("blank auction endpoint ($source)")
        val currentRevision = now.revision
        if (revision != null && currentRevision != null &&
            (revision.version < currentRevision.version || revision.isBehind(currentRevision))
        ) {
            return ApplyResult.Rejected("revision behind ($source)")
        }
        val pinned = ConfigFieldPolicy.pinCold(now.config, candidate)
        val diff = ConfigFieldPolicy.diff(now.config, pinned)
        if (diff.liveUpdates.isEmpty() && diff.cold.isEmpty()) return ApplyResult.Unchanged
        val snapshot = ConfigSnapshot(pinned, revision, now.generation + 1, fetchedAtMs, fetchedAtElapsedRealtimeMs)
        current = snapshot
        applied.trySend(snapshot)
        return ApplyResult.Applied(snapshot, diff)
    }

    /** Drops the applied snapshot that waits to be taken; [current] keeps it in force. */
    fun discardPendingApplied() {
        applied.tryReceive()
    }
}
