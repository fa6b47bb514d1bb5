/*
 * Shows banner and MREC ads inside a FrameLayout. A main-thread coroutine waits for load(), then
 * for the SDK to be initialized, then finds the ad unit. It then builds an AdViewManager that adds
 * and removes ad views through container and reads shownState for visibility. Requests to start
 * and stop auto-refresh go through launchAutoRefreshAfterInit with initJob and a getter for
 * manager. destroy cancels the coroutines and releases the manager, while window and visibility
 * callbacks keep shownState current.
 */
package io.cloudx.sdk

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.banner.AutoRefreshRequests
import io.cloudx.sdk.internal.ads.banner.AdViewManager
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.ads.banner.AdViewFactories
import io.cloudx.sdk.internal.ads.banner.createForAdView
import io.cloudx.sdk.internal.ads.banner.launchAutoRefreshAfterInit
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A banner or MREC ad view for one ad unit (the config says which). Put it in a layout and call
 * [load]: once the SDK is initialized it loads an ad, shows it inside itself and refreshes it on
 * the ad unit's interval until [stopAutoRefresh].
 */
class CloudXAdView(context: Context, val adUnitId: String) : FrameLayout(context), CloudXDestroyable {

    /**
     * A listener set before the manager exists is kept here and copied to the manager when initJob
     * builds it.
     */
    var listener: CloudXAdViewListener? = null
        set(value) {
            field = value
            manager?.listener = value
        }

    /**
     * Both are read through providers whenever the manager asks, so later changes apply; null is
     * passed on as "".
     */
    var placement: String? = null
    var customData: String? = null

    private val scope = ThreadUtils.createMainScope("CloudXAdView")
    private val shownState = MutableStateFlow(false)
    private val autoRefreshRequests = AutoRefreshRequests()
    private val loadRequested = CompletableDeferred<Unit>()

    @Volatile
    private var manager: AdViewManager? = null

    @Volatile
    private var destroyed = false

    private val container = object : CXAdViewContainer {
        // An ad view still inside another FrameLayout is detached first, because Android throws
        // when adding a child that already has a parent.
        override fun onAdd(view: View) {
            (view.parent as? FrameLayout)?.removeView(view)
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

        override fun onRemove(view: View) = removeView(view)
    }

    /** Builds the manager once [load] is asked and the SDK is initialized; it then loads and refreshes. */
    private val initJob = scope.launch {
        loadRequested.await()
        val sdk = CXSdk.instance
        // Waits at most queuedLoadTimeoutMs. If the SDK is not Initialized by then, the result is
        // null and the listener hears NOT_INITIALIZED.
        val state = withTimeoutOrNull(sdk.queuedLoadTimeoutMs(adUnitId)) {
            sdk.initState.first { it is InitializationState.Initialized }
        } as? InitializationState.Initialized
        if (state == null) {
            listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.NOT_INITIALIZED.toCloudXError())
            return@launch
        }
        val sdkContext = state.sdkContext
        // An id whose unit is missing or is not an AdView yields null here and fails the load with
        // LOAD_FAILED.
        val adUnit = sdkContext.configStore.current.config.adUnits[adUnitId] as? Config.AdUnit.AdView
        if (adUnit == null) {
            listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.LOAD_FAILED.toCloudXError("No banner or MREC ad unit $adUnitId in the config"))
            return@launch
        }
        // Skips building a manager if destroy ran while this coroutine was waiting.
        if (destroyed) return@launch
        manager = AdViewFactories.of(context, sdkContext).adViews.createForAdView(
            autoRefreshRequests = autoRefreshRequests,
            context = context,
            adUnit = adUnit,
            adType = if (adUnit.isMrec) AdType.Mrec else AdType.Banner,
            adViewContainer = container,
            bannerVisibility = shownState,
            placementProvider = { placement.orEmpty() },
            customDataProvider = { customData.orEmpty() },
            pubBidRequestExtrasProvider = { emptyMap() },
            adaptiveRequestProvider = { null },
            allowFillTransfer = true,
        ).also { it.listener = listener }
    }

    /** Loads the first ad once the SDK is initialized; later calls do nothing. */
    fun load() {
        loadRequested.complete(Unit)
    }

    fun startAutoRefresh() {
        scope.launchAutoRefreshAfterInit(initJob, autoRefreshRequests, true) { manager }
    }

    fun stopAutoRefresh() {
        scope.launchAutoRefreshAfterInit(initJob, autoRefreshRequests, false) { manager }
    }

    override fun destroy() {
        destroyed = true
        // The scope is cancelled before the manager is released, so initJob cannot build a new one
        // afterwards.
        scope.cancel()
        manager?.destroy()
        manager = null
        removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateVisibility()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateVisibility()
    }

    private fun updateVisibility() {
        // Called from the View constructor too, before the fields are set.
        @Suppress("SENSELESS_COMPARISON")
        if (shownState == null) return
        // isShown needs this view and every ancestor to be VISIBLE; for example, a view attached
        // under a GONE parent gives false.
        shownState.value = isAttachedToWindow && isShown
    }
}
