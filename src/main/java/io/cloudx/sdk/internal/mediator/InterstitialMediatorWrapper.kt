/*
 * Adapts an external interstitial mediator to the SDK's InterstitialWrapper contract. `load`
 * installs a fresh listener on the mediator and then asks it to load, and `runMediatorLoad` turns
 * the listener's first load callback into the returned result. Failures from load or show are
 * stored as the last error and reported to `adLifecycleTracker`. After a load, listener callbacks
 * keep `loadedAd` and `loadedData` current and forward display, impression, click, hide and
 * revenue events into a buffered shared flow. `destroy` detaches the listener, runs the shared
 * destroy-once helper and releases the tracker's selection.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class InterstitialMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXInterstitialMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker
) : InterstitialWrapper {
    private val logger: CloudXLogger = CXLogger.forAdUnit("InterstitialMediatorWrapper", cloudXAdUnitId)
    private val destroyed = AtomicBoolean(false)
    /**
     * The 64 extra slots let `tryEmit` succeed without suspending while slow collectors catch up;
     * with no collectors, a shared flow with no replay discards events and `tryEmit` still
     * succeeds.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    /**
     * `placement` and `customData` are set only by `show`, so lifecycle data built during load
     * carries null for both unless an earlier show ran.
     */
    private var placement: String? = null
    private var customData: String? = null
    @Volatile private var loadedAd: CloudXAd? = null
    @Volatile private var loadedData: MediatorAdLifecycleData? = null
    override val event: SharedFlow<InterstitialWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
    /**
     * Throws IllegalStateException until `onAdLoaded` or a later refresh has stored an ad.
     */
    override val currentAdSnapshot: CloudXAd get() = checkNotNull(loadedAd) { "Mediator ad has not loaded" }
    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The listener is assigned before `mediator.load` is called, so callbacks fired during the
        // load call itself still reach this wrapper.
        val result = runMediatorLoad(destroyed::get, { mediator.loadThreadRequirement }, { complete, fail ->
            mediator.listener = createMediatorListener(complete, fail)
            // A null floor stays null; for example, 0.5 becomes CloudXMediatorFloor(0.5).
            val floor = params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor)
            mediator.load(MediatorParamsFactory.createLoadParams(floor))
        })
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData
        val result = runMediatorShow(destroyed::get, { mediator.showThreadRequirement }) {
            mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData))
        }
        if (result !is CXResult.Failure) return
        recordError(result.error)
        // If nothing has loaded, lifecycle data holds only the placement and custom data, and its
        // other four fields are null.
        adLifecycleTracker.trackDisplayError(result.error, loadedData?.copy(placement, customData) ?: MediatorAdLifecycleData(placement, customData, null, null, null, null))
        // An error event needs an ad. Without a loaded one, a placeholder is built with revenue
        // 0.0 and this mediator's name.
        val ad = loadedAd?.withPlacement(placement) ?: UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, cloudXAdUnitId, placement, null, null, 0.0, mediatorName, null, null, null)
        emitEvent(InterstitialWrapperEvent.Error(ad, result.error))
    }

    override val isAdapterReady: Boolean get() = readMediatorReadiness(logger, destroyed::get, mediator::isAdReady)
    /**
     * Unlike `isAdapterReady`, this never asks the mediator; it only reflects whether `destroy`
     * has run.
     */
    override val isLatchedReady: Boolean get() = !destroyed.get()
    override fun destroy() {
        destroyMediatorOnce(destroyed, logger, { mediator.listener = null }, mediator::destroy)
        adLifecycleTracker.releaseSelection()
    }
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason, loadedData?.copy(placement, customData))

    private fun createMediatorListener(onSuccess: (CloudXAd) -> Unit, onFailure: (CloudXError) -> Unit) = object : CloudXInterstitialMediatorListener {
        // `settled` makes the first of `onAdLoaded` or `onAdLoadFailed` decide the load result;
        // later load callbacks on this listener are ignored.
        private val settled = AtomicBoolean(false)
        // `loaded` keeps `onAdInfoChanged` and `refreshed` from writing a snapshot before this
        // listener's load succeeded.
        @Volatile private var loaded = false
        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            if (!settled.compareAndSet(false, true) || destroyed.get()) return
            // A missing or blank `mediationAuctionId` extra is passed as null.
            adLifecycleTracker.registerLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
            val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = ad
            loaded = true
            emitEvent(InterstitialWrapperEvent.Load(ad))
            onSuccess(ad)
        }
        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            if (settled.compareAndSet(false, true)) onFailure(error)
        }
        override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // The identity check drops info changes from a listener that a later load replaced or
            // that `destroy` cleared.
            if (destroyed.get() || mediator.listener !== this || !loaded) return
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            adLifecycleTracker.updateLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
        }
        // Always returns an ad built from the callback's info for the event. It replaces
        // `loadedAd` only while this listener is current, loaded and not destroyed.
        private fun refreshed(adInfo: CloudXMediatorAdInfo): CloudXAd {
            val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            if (!destroyed.get() && mediator.listener === this && loaded) loadedAd = ad
            return ad
        }
        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) = emitEvent(InterstitialWrapperEvent.Show(refreshed(adInfo)))
        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            // Uses the callback's `adInfo` rather than `loadedAd`, so the error carries what the
            // mediator reported at display time.
            recordError(error); adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData)); emitEvent(InterstitialWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName), error))
        }
        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) { adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData)); emitEvent(InterstitialWrapperEvent.Impression(refreshed(adInfo))) }
        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) { adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData)); emitEvent(InterstitialWrapperEvent.Click(refreshed(adInfo))) }
        // The hide event builds a fresh ad but leaves `loadedAd` unchanged, unlike the callbacks
        // that go through `refreshed`.
        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) = emitEvent(InterstitialWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) = emitEvent(InterstitialWrapperEvent.RevenuePaid(refreshed(adInfo)))
    }
    /**
     * A state flow keeps only the latest error, and setting an equal error again does not notify
     * collectors.
     */
    private fun recordError(error: CloudXError) { _lastErrorEvent.value = error }
    private fun emitEvent(event: InterstitialWrapperEvent) {
        // `tryEmit` fails only when subscribers exist and all 64 buffer slots are full. The event
        // is then dropped and only logged.
        if (!_event.tryEmit(event)) logger.e("Failed to emit event: ${event::class.java.simpleName}")
    }
}
