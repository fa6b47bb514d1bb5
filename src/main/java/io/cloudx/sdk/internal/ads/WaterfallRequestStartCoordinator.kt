/*
 * Tracks whether a readiness snapshot reports a usable config revision, and issues permits and
 * gates that recheck that state under one lock just before a request starts. observe bumps a
 * generation counter whenever readiness or revision changes. createPermit captures the current
 * generation, and the gate built from that permit runs commit only if nothing has changed since.
 * invalidate turns the coordinator off, and nothing shown here turns it back on.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

internal class WaterfallRequestStartCoordinator {
    data class Permit(
        val generation: Long,
        val configRevision: String,
    )

    private val lock = Any()
    private var active = true
    private var generation = 0L
    private var ready = false
    private var configRevision: String? = null

    fun observe(snapshot: Bundle?) {
        // A null bundle or any exception while reading it yields not ready with no revision;
        // ready=true with a blank revision also counts as not ready.
        val (nextReady, nextRevision) = runCatching {
            val revision = snapshot?.getString(CONFIG_REVISION_KEY)?.takeIf { it.isNotBlank() }
            (snapshot?.getBoolean(READY_KEY, false)?.let { it && revision != null } == true) to revision
        }.getOrDefault(false to null)
        synchronized(lock) {
            // Generation moves only on a real change, so repeating an identical snapshot keeps
            // issued permits valid.
            if (ready != nextReady || configRevision != nextRevision) {
                ready = nextReady
                configRevision = nextRevision
                generation += 1
            }
        }
    }

    fun createPermit(selectedRevision: String): CXResult<Permit> =
        synchronized(lock) {
            when {
                !active -> configurationUnavailableError().toFailure()
                !ready -> readinessUnavailableError().toFailure()
                // For example, ready with revision "b" while the caller selected "a" fails as
                // stale.
                configRevision != selectedRevision -> staleRevisionError().toFailure()
                else -> Permit(generation, selectedRevision).toSuccess()
            }
        }

    fun createGate(permit: Permit): NetworkRequestStartGate =
        NetworkRequestStartGate { commit ->
            synchronized(lock) {
                when {
                    !active -> configurationUnavailableError()
                    !ready -> readinessUnavailableError()
                    // A permit taken at generation 3 fails once any change or invalidate has
                    // happened, even if the revision later returns to the same value.
                    generation != permit.generation || configRevision != permit.configRevision -> staleRevisionError()
                    else -> {
                        // commit runs while the lock is held, so observe and invalidate cannot
                        // change state during the start.
                        commit()
                        null
                    }
                }
            }
        }

    fun invalidate() {
        synchronized(lock) {
            // Repeated invalidate calls leave the generation unchanged.
            if (active) {
                active = false
                ready = false
                configRevision = null
                generation += 1
            }
        }
    }

    private fun readinessUnavailableError(): CloudXError =
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
            "AppLovin Waterfall readiness changed before vendor invocation",
        )

    private fun staleRevisionError(): CloudXError =
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(
            "Stale AppLovin Waterfall config revision",
        )

    private fun configurationUnavailableError(): CloudXError =
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(
            "AppLovin Waterfall configuration is no longer active",
        )

    private companion object {
        const val READY_KEY = "ready"
        const val CONFIG_REVISION_KEY = "configRevision"
    }
}
