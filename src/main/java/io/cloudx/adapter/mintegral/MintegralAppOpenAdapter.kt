package io.cloudx.adapter.mintegral

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener

/**
 * App open ad adapter for Mintegral SDK using MBSplashHandler.
 */
class MintegralAppOpenAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger,
    // Factories for the splash handler and the overlay container; the defaults use the real SDK
    // handler and a container added to the Activity's content view.
    private val createSplashHandler: (Activity?, String, String) -> MBSplashHandler =
        { activity, placementId, unitId ->
            if (activity != null) MBSplashHandler(activity, placementId, unitId)
            else MBSplashHandler(placementId, unitId)
        },
    private val createOverlayContainer: (Activity) -> ViewGroup = { activity ->
        RelativeLayout(activity).also {
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and height, so the
            // container covers the whole content area the splash is drawn into.
            activity.addContentView(it, ViewGroup.LayoutParams(-1, -1))
        }
    }
) : CloudXAppOpenAdapter() {

    private var preloadHandler: MBSplashHandler? = null  // Used for both load and show (single-instance pattern)
    private var container: ViewGroup? = null
    private var placementId: String? = null
    private var unitId: String? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // Guards SDK callbacks and posted main-thread blocks that arrive after destroy().
    @Volatile
    private var isDestroyed = false

    // Each failed check reports one error and returns before any handler is created. show() then
    // finds no handler and reports not ready.
    override fun load(params: CloudXAdapterLoadParams) {
        // Check if Mintegral SDK is initialized
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized")
            )
            return
        }

        // Extract placement and ad unit IDs from server extras
        val placement = getMintegralPlacementId(serverExtras)
        val adUnit = getMintegralAdUnitId(serverExtras)

        if (placement.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }

        if (adUnit.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }

        // adm is the bid token passed to preLoadByToken, isReady and show. An empty one is
        // rejected here, before it reaches the SDK.
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        val mintegralPlacementId = placement
        val mintegralAdUnitId = adUnit

        // These are stored only after every check passes, and show() requires both to be non-null.
        placementId = mintegralPlacementId
        unitId = mintegralAdUnitId

        logger.d("Loading app open ad for Mintegral placement: $mintegralPlacementId, adUnit: $mintegralAdUnitId")

        // Use non-activity constructor at preload time; preloading runs on the main thread
        val handler = createSplashHandler(null, mintegralPlacementId, mintegralAdUnitId)
        // A handler from an earlier load is torn down, so its callbacks can't reach the listener.
        preloadHandler?.let { teardown(it) }
        preloadHandler = handler
        // The load listener is set before preLoadByToken, so no load result can arrive without a
        // listener.
        handler.setSplashLoadListener(SplashLoadListener(mintegralPlacementId))
        runOnMain {
            // destroy() may run before a posted block does. This recheck keeps a torn-down handler
            // from starting a preload.
            if (!isDestroyed) handler.preLoadByToken(adm)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val handler = preloadHandler
        val placement = placementId
        val adUnit = unitId

        // Readiness is checked against the same adm token that was used to preload.
        if (handler == null || placement == null || adUnit == null ||
            !handler.isReady(adm)
        ) {
            logger.w("App open ad is not loaded or ready to play")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("App open ad is not loaded or ready to play")
            )
            return
        }

        val activity = params.activity

        // Create the overlay container and show the splash ad on the main thread
        runOnMain {
            // destroy() may run between show() and this block. Without the check, an overlay would
            // be added to the Activity after teardown and never removed.
            if (isDestroyed) return@runOnMain
            // The container is kept so that onDismiss, onShowFailed and destroy() can detach it
            // from the Activity.
            val overlay = createOverlayContainer(activity).also { container = it }
            handler.setSplashShowListener(SplashShowListener(placement))
            logger.d("Showing app open ad for Mintegral")
            handler.show(overlay, adm)
        }
    }

    override fun isAdReady(): Boolean {
        // This returns false after destroy() even if the SDK still reports the token as ready.
        return !isDestroyed && preloadHandler?.isReady(adm) == true
    }

    override fun destroy() {
        logger.d("Destroying app open ad")
        // The flag is set first so that SDK callbacks and posted blocks arriving during or after
        // teardown return early.
        isDestroyed = true
        removeContainer()
        preloadHandler?.let { teardown(it) }
        preloadHandler = null
        listener = null
    }

    // MARK: - Helpers

    /** Detaches listeners and destroys the SDK handler. */
    private fun teardown(handler: MBSplashHandler) {
        // Listeners are cleared before onDestroy so the handler cannot call back into this adapter
        // during or after its own destruction.
        handler.setSplashLoadListener(null)
        handler.setSplashShowListener(null)
        handler.onDestroy()
    }

    /** Removes the programmatically-added overlay container. */
    private fun removeContainer() {
        // This does nothing when no overlay was shown or it was already removed, so dismiss, show
        // failure and destroy can each call it safely.
        val existingContainer = container ?: return
        (existingContainer.parent as? ViewGroup)?.removeView(existingContainer)
        container = null
    }

    /** Runs [block] on the main thread, inline when already on main. */
    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs before this returns. From other threads it is posted
        // and runs later, so isDestroyed may have changed by then.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    // MARK: - MBSplashLoadListener

    private inner class SplashLoadListener(private val placementId: String) : MBSplashLoadListener {

        override fun onLoadSuccessed(ids: MBridgeIds, requestId: Int) {
            if (isDestroyed) return
            // This reads the creative ID from the handler that was preloaded.
            val creativeId = preloadHandler?.creativeIdWithUnitId
            logger.d("App open ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            // Pass the creative ID on to the listener as ad extras
            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
        }

        override fun onLoadFailed(ids: MBridgeIds, message: String?, requestId: Int) {
            if (isDestroyed) return
            logger.e("App open ad failed to load for Mintegral placement $placementId: $message")
            listener?.onAdError(toMintegralError(message))
        }

        override fun isSupportZoomOut(ids: MBridgeIds, isSupportZoomOut: Boolean) {
            // Not used for app open ads
        }
    }

    // MARK: - MBSplashShowListener

    private inner class SplashShowListener(private val placementId: String) : MBSplashShowListener {

        override fun onShowSuccessed(ids: MBridgeIds) {
            if (isDestroyed) return
            logger.d("App open ad displayed for Mintegral placement: $placementId")
            // A successful show always reports displayed first and impression second.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFailed(ids: MBridgeIds, message: String?) {
            if (isDestroyed) return
            logger.e("App open ad failed to show for Mintegral placement $placementId: $message")
            // The overlay is detached before the error is reported, so a failed show never leaves
            // an empty container over the Activity.
            removeContainer()
            // Report a display failure, tagged with the "[Mintegral] " prefix
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Mintegral] ${message ?: "Ad display failed"}"
                )
            )
        }

        override fun onAdClicked(ids: MBridgeIds) {
            if (isDestroyed) return
            logger.d("App open ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onDismiss(ids: MBridgeIds, type: Int) {
            if (isDestroyed) return
            logger.d("App open ad hidden for Mintegral placement: $placementId")
            // Every dismiss type is reported as hidden
            removeContainer()
            listener?.onAdHidden()
        }

        override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) {
            // Countdown callback - not used for app open ads
        }

        override fun onZoomOutPlayFinish(ids: MBridgeIds) {
            // Not used for app open ads
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds) {
            // Not used for app open ads
        }
    }
}
