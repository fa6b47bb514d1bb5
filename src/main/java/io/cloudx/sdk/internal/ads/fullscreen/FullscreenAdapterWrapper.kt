/*
 * Adapts one fullscreen network adapter to the wrapper contract that the interstitial, rewarded
 * and app-open formats share. The adapter is created lazily through the subclass, which receives a
 * CommonListener wrapped in the format's own listener. Its callbacks complete the load result,
 * feed lifecycle telemetry and emit format events built by the Events table. load runs the
 * adapter's load on the thread the adapter requires and waits for whichever comes first: the gate
 * denying the network request, or the listener reporting a result. show records placement and
 * customData, which shape every later event's ad, and destroy runs only once.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXFullscreenAdapter
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.destroyOnMain
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.select

/**
 * A fullscreen network adapter as a [FullscreenAdWrapper]: creates the adapter with its listener,
 * loads it through the network-request gate, shows it, and turns the adapter's callbacks into
 * [Event]s ([events] builds them) and lifecycle telemetry.
 */
internal abstract class FullscreenAdapterWrapper<Event, Listener : CloudXFullscreenAdapterListener>(
    private val ad: CloudXAd,
    private val lifecycleTracker: AdLifecycleTracker,
    final override val bidPayload: String,
    private val freshness: FullscreenAdFreshness,
    private val networkRequestStartGate: NetworkRequestStartGate,
    private val events: Events<Event>,
) : FullscreenAdWrapper<Event> {

    /** Builds a format's events. */
    class Events<Event>(
        val show: (CloudXAd) -> Event,
        val click: (CloudXAd) -> Event,
        val hide: (CloudXAd) -> Event,
        val impression: (CloudXAd) -> Event,
        val revenuePaid: (CloudXAd) -> Event,
        val error: (CloudXAd, CloudXError) -> Event,
    )

    private val logger = CXLogger.forComponent("FullscreenAdapterWrapper")
    /**
     * Set once by destroy. isDestroyed and isAdapterReady read it.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Completed at most once, by onAdLoaded with success or by onAdError with failure. Whichever
     * comes first wins, and later complete calls return false.
     */
    private val loaded = CompletableDeferred<CXResult<CloudXAd>>()
    /**
     * There is no replay, so events emitted while nobody collects are not delivered later. Up to
     * 64 events can wait for slow collectors before tryEmit in emit fails.
     */
    private val _event = MutableSharedFlow<Event>(extraBufferCapacity = 64)
    /**
     * Holds the latest error, from the adapter or from a show rejected as expired. It starts null
     * and nothing here resets it.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    /**
     * Set by show and read by currentAd and the tracking calls, so events and telemetry before the
     * first show carry a null placement.
     */
    private var placement: String? = null
    private var customData: String? = null

    final override val event: SharedFlow<Event> = _event
    final override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
    final override var adQualityRequest: CloudXAdQualityRequest? = null
    final override var adQualityRevoker: ((String) -> Unit)? = null
    final override val deadline: BidDeadline? get() = freshness.deadline
    final override val isDestroyed: Boolean get() = destroyed.get()
    final override val didFireImpression: Boolean get() = lifecycleTracker.didFireImpression
    final override val didStartNetworkRequest: Boolean get() = networkRequestStartGate.didStart
    final override val currentAdSnapshot: CloudXAd get() = ad
    /**
     * The check short-circuits, so after destroy it returns false without touching the lazy
     * adapter. Before destroy, reading it creates the adapter if none exists yet.
     */
    final override val isAdapterReady: Boolean get() = !isDestroyed && adapter.isAdReady()

    /** The network's adapter, created with this wrapper's listener. */
    protected abstract fun createAdapter(listener: Listener): CloudXFullscreenAdapter

    /** This wrapper's listener, built from [common], the callbacks all formats share. */
    protected abstract fun adapterListener(common: CloudXFullscreenAdapterListener): Listener

    /**
     * The first access from load, show, isAdapterReady or destroy calls createAdapter. The
     * listener passed in is the format listener, which delegates the shared callbacks to a new
     * CommonListener.
     */
    private val adapter: CloudXFullscreenAdapter by lazy { createAdapter(adapterListener(CommonListener())) }

    /**
     * The function, or null, is handed to the freshness object, which makes any expiry decisions.
     */
    final override fun setBidDeadlineEnforcement(enforced: (() -> Boolean)?) {
        freshness.enforcement = enforced
    }

    final override fun trackDestroyed(reason: String) = lifecycleTracker.trackDestroyed(reason)

    final override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Hooks the gate to the calling coroutine's Job so that cancellation closes it. The
        // non-null assertion throws if the caller's context has no Job.
        val ownership = networkRequestStartGate.closeOnCancellation(coroutineContext[Job]!!)
        return try {
            // The load params carry the gate's tryStart, so the adapter must ask the gate before
            // it begins its network request.
            dispatchAdapterOperation(adapter.loadThreadRequirement) {
                adapter.load(AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart))
            }
            select {
                // A denied start ends the load at once with the gate's result, without waiting for
                // the adapter's callback.
                networkRequestStartGate.deniedStart.onAwait { it }
                loaded.onAwait { it }
            }
        } finally {
            // Runs on success, failure and cancellation alike, removing the cancellation hook and
            // closing the gate however load ends.
            ownership.dispose()
            networkRequestStartGate.close()
        }
    }

    final override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the expiry check, so even a rejected show's error event carries this
        // placement and customData.
        this.placement = placement
        this.customData = customData
        // When freshness reports an error, the adapter's show is never called. The error becomes
        // lastErrorEvent and is emitted, suspending until the flow accepts it.
        freshness.rejectShowIfExpired()?.let { error ->
            _lastErrorEvent.value = error
            _event.emit(events.error(currentAd, error))
            return
        }
        // The show's outcome arrives later through the listener callbacks, not through this call.
        dispatchAdapterOperation(adapter.showThreadRequirement) {
            adapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    final override fun destroy() {
        // compareAndSet lets only the first call close the gate and destroy the adapter. Later or
        // concurrent calls return at once.
        if (!destroyed.compareAndSet(false, true)) return
        networkRequestStartGate.close()
        adapter.destroyOnMain()
    }

    /**
     * Does not suspend, so adapter callbacks on any thread can use it. When the buffer is full the
     * event is lost and only a warning is logged.
     */
    protected fun emit(event: Event) {
        if (!_event.tryEmit(event)) logger.w("Dropped a fullscreen ad event")
    }

    /** The ad with the placement and customData of its show. */
    protected val currentAd: CloudXAd get() = ad.withPlacement(placement, customData)

    /**
     * Reward telemetry uses the placement and customData from the last show.
     */
    protected fun trackReward(reward: CloudXReward) = lifecycleTracker.trackReward(placement, customData, reward)

    private inner class CommonListener : CloudXFullscreenAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            // Freshness is marked loaded before the result completes, so code resumed by load
            // already sees it marked.
            freshness.markLoaded()
            loaded.complete(CXResult.Success(ad))
        }

        override fun onAdDisplayed(extraInfo: Bundle?) = emit(events.show(currentAd))

        // Each impression callback records telemetry, then emits Impression followed by
        // RevenuePaid, so there is one revenue event per impression callback.
        override fun onAdImpression(extraInfo: Bundle?) {
            lifecycleTracker.trackImpression(placement, customData, extraInfo)
            emit(events.impression(currentAd))
            emit(events.revenuePaid(currentAd))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            lifecycleTracker.trackClick(placement, customData, extraInfo)
            emit(events.click(currentAd))
        }

        override fun onAdHidden(extraInfo: Bundle?) = emit(events.hide(currentAd))

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // Telemetry and lastErrorEvent are updated whether the error fails the load or arrives
            // as an event.
            lifecycleTracker.trackError(error)
            _lastErrorEvent.value = error
            // Before the load ends an error fails it; afterwards it is an event of the loaded ad.
            if (!loaded.complete(CXResult.Failure(error))) emit(events.error(currentAd, error))
        }
    }

}
