package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Per-network adapter init gate. The orchestrator marks a network [markStarted] before
 * calling `init`, then concludes it with [markReady] or [markFailed].
 *
 * Thread-safe. Only the first conclusion per network counts.
 */
class AdapterReadinessRegistry {

    private val logger: CloudXLogger = CXLogger.forComponent("AdapterReadinessRegistry")

    /**
     * Holds only concluded networks: a missing key means not yet concluded, whether or not it was
     * started.
     */
    private val states = ConcurrentHashMap<AdNetwork, Readiness>()
    private val started = ConcurrentHashMap.newKeySet<AdNetwork>()
    private val latches = ConcurrentHashMap<AdNetwork, CompletableDeferred<Unit>>()

    /** Invoked when a network concludes as ready; failures of the listener are logged. */
    @Volatile
    private var onReady: ((AdNetwork) -> Unit)? = null

    fun setOnReadyListener(listener: (AdNetwork) -> Unit) {
        onReady = listener
    }

    /**
     * Bumps on every [markStarted] and on every first conclusion so waiters re-check after
     * each transition.
     */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * The network's `init` call has been dispatched — move it from not started to
     * initializing; a later conclude moves it on to ready or failed. Observers notice only
     * the bump, not which network changed.
     */
    fun markStarted(network: AdNetwork) {
        started.add(network)
        _revision.update { it + 1 }
    }

    /** The network reports ready — opens its gate and resumes any waiters. */
    fun markReady(network: AdNetwork) = conclude(network, Readiness.Ready)

    /** The network's init concluded without ready — resumes any waiters. */
    fun markFailed(network: AdNetwork) = conclude(network, Readiness.Failed)

    private fun conclude(network: AdNetwork, readiness: Readiness) {
        // First to conclude wins; a network reporting twice notifies once.
        if (states.putIfAbsent(network, readiness) != null) return
        // Completed before the listener runs and before the bump, so a throwing listener never
        // leaves a waiter suspended.
        latchFor(network).complete(Unit)
        if (readiness == Readiness.Ready) {
            try {
                onReady?.invoke(network)
            } catch (t: Throwable) {
                logger.e("Ready listener failed for $network", t)
            }
        }
        _revision.update { it + 1 }
    }

    /**
     * True once [markStarted] has been called for the network — i.e. init was dispatched. A
     * network absent from this set has no ready signal coming, so waiters must treat it as
     * not-started rather than initializing.
     */
    fun isStarted(network: AdNetwork): Boolean = started.contains(network)

    /**
     * Suspends until the network's readiness is concluded — ready or failed. Returns at once
     * when it is already concluded or was never started: no init was dispatched, so none is
     * coming.
     */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        // A network concluded without markStarted also returns here.
        if (states[network] != null) return
        if (!isStarted(network)) return
        // If conclude runs between the checks above and this call, it completes this same latch,
        // so the await still returns.
        latchFor(network).await()
    }

    /**
     * The ConcurrentMap form of getOrPut keeps the instance that won the insert, so a waiter and a
     * concluding thread always share one deferred.
     */
    private fun latchFor(network: AdNetwork): CompletableDeferred<Unit> =
        latches.getOrPut(network) { CompletableDeferred() }

    fun isReady(network: AdNetwork): Boolean = states[network] == Readiness.Ready

    fun isFailed(network: AdNetwork): Boolean = states[network] == Readiness.Failed

    /** Networks that were started but have not concluded yet. */
    fun inProgress(): Set<AdNetwork> =
        started.filterNotTo(mutableSetOf(), states.keys::contains)

    fun statusOf(network: AdNetwork): AdapterInitStatus = when (states[network]) {
        Readiness.Ready -> AdapterInitStatus.Ready
        Readiness.Failed -> AdapterInitStatus.Failed
        null -> if (isStarted(network)) {
            AdapterInitStatus.Initializing
        } else {
            AdapterInitStatus.NotStarted
        }
    }

    private enum class Readiness { Ready, Failed }
}
