/*
 * Wraps one network's native adapter so auction code can load it as a suspend call and observe it
 * as a flow. The adapter is built once from adapterProvider with a listener that records
 * impressions, clicks and errors in the lifecycle tracker. That listener turns each callback into
 * a NativeWrapperEvent, emitted on a main-thread scope into a shared flow that replays four
 * events. load subscribes to the flow before starting the adapter and returns on the first Load or
 * Error. destroy runs once: it closes the request gate, cancels the scope and destroys the adapter
 * on the main thread.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** What a native adapter reports, as the native manager hears it. */
internal sealed class NativeWrapperEvent {
    /**
     * Load and Error end a load call. Impression, Click and Expired are what the native manager
     * forwards to its listener.
     */
    data class Load(val nativeAd: CloudXNativeAd) : NativeWrapperEvent()
    data class Error(val error: CloudXError) : NativeWrapperEvent()
    data object Impression : NativeWrapperEvent()
    data object Click : NativeWrapperEvent()
    data object Expired : NativeWrapperEvent()
}

/** One native ad of an ad network: its adapter, built on demand with this wrapper's listener. */
internal class NativeAdapterWrapper(
    private val cloudXAd: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val isCloudXWinner: Boolean,
    effectiveTtl: Duration = DEFAULT_BID_TTL,
    bidReceivedAtElapsedRealtime: Long? = null,
    timeProvider: TimeProviderService = TimeProviderService(),
    adapterProvider: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : TransferableFillWrapper {

    /**
     * Every emit and the expiry timer run in this scope, so cancelling it in destroy stops them
     * all.
     */
    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")
    private val destroyed = AtomicBoolean(false)
    /**
     * Handed to the adapter as the start callback of its load params, so the adapter can record
     * that a network request began. It is closed after each load and on destroy.
     */
    private val networkRequestStartGate = NetworkRequestStartGate()

    /**
     * The replay of 4 lets a collector that subscribes after the adapter answered still see the
     * recent events. For example, the native manager, subscribing after load returns, still
     * receives a Load followed by an Impression.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(replay = 4)
    val event: SharedFlow<NativeWrapperEvent> = _event.asSharedFlow()

    /**
     * Computed once from when the bid arrived and its TTL. The expiry timer and a CloudX renderer
     * adapter share this one deadline.
     */
    val deadline: BidDeadline = bidDeadline(bidReceivedAtElapsedRealtime, effectiveTtl, timeProvider)

    @Volatile
    var nativeAd: CloudXNativeAd? = null
        private set

    override val currentAdSnapshot: CloudXAd get() = cloudXAd

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    override val didStartNetworkRequest: Boolean get() = networkRequestStartGate.didStart

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override val isDestroyed: Boolean get() = destroyed.get()

    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason)

    /**
     * The emit is launched rather than awaited, so adapter callbacks return at once. Once destroy
     * has cancelled the scope, nothing more is emitted.
     */
    private fun emit(event: NativeWrapperEvent) {
        scope.launch { _event.emit(event) }
    }

    private val adapter = adapterProvider(object : CloudXNativeAdAdapterListener {
        override fun onNativeAdLoaded(ad: CloudXNativeAd, extraInfo: Bundle?) {
            // Callbacks arriving after destroy are dropped. The exception is errors, which are
            // still tracked.
            if (destroyed.get()) return
            nativeAd = ad
            emit(NativeWrapperEvent.Load(ad))
            // No network expires CloudX's own ad: it expires at its bid's deadline.
            if (isCloudXWinner) {
                // The timer is cancelled along with the scope on destroy. If remainingMs is zero
                // or less, delay returns at once and Expired is emitted immediately.
                scope.launch {
                    delay(deadline.remainingMs())
                    _event.emit(NativeWrapperEvent.Expired)
                }
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (destroyed.get()) return
            // The impression is recorded with the ad's placement and custom data before the event
            // is emitted.
            adLifecycleTracker.trackImpression(cloudXAd.placement, cloudXAd.customData, extraInfo)
            emit(NativeWrapperEvent.Impression)
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (destroyed.get()) return
            adLifecycleTracker.trackClick(cloudXAd.placement, cloudXAd.customData, extraInfo)
            emit(NativeWrapperEvent.Click)
        }

        override fun onAdExpired(extraInfo: Bundle?) {
            if (destroyed.get()) return
            emit(NativeWrapperEvent.Expired)
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // Errors are tracked even after destroy, though the cancelled scope no longer delivers
            // the event.
            adLifecycleTracker.trackError(error)
            emit(NativeWrapperEvent.Error(error))
        }
    })

    init {
        // Only a CloudX renderer adapter is given the bid deadline, and only when CloudX won. Any
        // other adapter is left as built.
        if (isCloudXWinner) (adapter as? CloudXRendererNativeAdapter)?.deadline = deadline
    }

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Listening starts before the adapter loads, so an answer given during load is kept.
        val first = scope.async {
            // Only Load or Error completes this wait; Impression, Click or Expired events are
            // skipped.
            event.first { it is NativeWrapperEvent.Load || it is NativeWrapperEvent.Error }
        }
        return try {
            // The adapter's load is made on the thread its loadThreadRequirement names.
            dispatchAdapterOperation(adapter.loadThreadRequirement) {
                adapter.load(AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart))
            }
            // If the adapter never answers with Load or Error, this waits until the caller is
            // cancelled or destroy cancels the scope.
            when (val result = first.await()) {
                is NativeWrapperEvent.Load -> CXResult.Success(cloudXAd)
                else -> CXResult.Failure((result as NativeWrapperEvent.Error).error)
            }
        } finally {
            // These run in finally, so whether the load succeeds, fails or throws, the waiting
            // collector stops and the gate is closed.
            first.cancel()
            networkRequestStartGate.close()
        }
    }

    override fun destroy() {
        // compareAndSet lets only the first destroy proceed; every later call returns at once.
        if (!destroyed.compareAndSet(false, true)) return
        networkRequestStartGate.close()
        scope.cancel()
        nativeAd = null
        // The adapter is destroyed on the main thread, after the scope is cancelled, so events
        // fired during teardown are not emitted.
        ThreadUtils.runOnMain { adapter.destroy() }
    }
}
