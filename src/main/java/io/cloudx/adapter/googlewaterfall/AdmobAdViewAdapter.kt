/*
 * Serves a banner or MREC from the prefetch cache instead of loading one. load checks the server
 * extras against the bid adm, gets the worker from WorkerHolder, takes the cached AdmobBannerAd
 * for the ad unit and hands its view to the listener. Impression reporting is shared between
 * onPaid and a fallback timer through an ImpressionLatch that runs on the adapter's own coroutine
 * scope. destroy tears down the latch, the scope, the banner callbacks and the view, then drops
 * the listener.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import android.view.ViewGroup
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlewaterfall.prefetch.AdmobBannerAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Google AdMob waterfall banner/MREC adapter (cache-only).
 *
 * Serves a cached fill taken from the running prefetch worker:
 *  - hit fires onAdLoaded(view, Bundle.EMPTY);
 *  - miss fires ADAPTER_NO_FILL.
 *
 * Click/expand/collapse/impression callbacks are wired at load time,
 * before onAdLoaded is reported.
 */
class AdmobAdViewAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val fallbackGraceMs: Long = 250L,
) : CloudXAdViewAdapter() {

    private var wrapper: AdmobBannerAd? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the latch's fallback timer
     * runs here and is cancelled with it in destroy.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    override fun load(params: CloudXAdapterLoadParams) {
        // The order of checks sets the error code: a missing id, an adm mismatch or an unknown
        // unit gives invalid server extras, no worker gives not initialized, and an empty cache
        // gives no fill.
        val adUnitId = serverExtras.getAdUnitId()
        if (adUnitId.isNullOrBlank()) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Google Ads ad_unit_id is null or empty"))
            return
        }
        // The bid's adm must equal the ad unit id, so adm "A" with ad_unit_id "B" is rejected
        // before the cache is touched.
        if (adm != adUnitId) {
            logger.w("AdViewAdapter.load adm/serverExtras mismatch: adm=$adm serverExtras.ad_unit_id=$adUnitId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bid adm $adm does not match server ad_unit_id $adUnitId"))
            return
        }

        val worker = WorkerHolder.get()
        if (worker == null) {
            logger.w("AdViewAdapter.load called but no GooglePrefetchWorker running")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("GooglePrefetchWorker not running"))
            return
        }
        if (!worker.hasAdUnit(adUnitId)) {
            logger.w("AdViewAdapter.load unknown ad_unit_id=$adUnitId (not provisioned)")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("ad_unit_id $adUnitId not provisioned for prefetch"))
            return
        }

        // The unit is already known to exist, so a null here is reported as no fill rather than as
        // an unknown id.
        val wrapper = worker.acquireForLoad(adUnitId, AdmobBannerAd::class.java)
        if (wrapper == null) {
            logger.d("AdViewAdapter cache miss for $adUnitId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No cached fill for $adUnitId"))
            return
        }

        logger.d("AdViewAdapter cache HIT for $adUnitId")

        (wrapper.adView.parent as? ViewGroup)?.removeView(wrapper.adView)
        // Kept so destroy can later clear this banner's callbacks and destroy its view.
        this.wrapper = wrapper

        // Wire serve-time callbacks before onAdLoaded so callbacks fired
        // right away still reach the SDK listener.
        installServeCallbacks(wrapper)

        listener?.onAdLoaded(wrapper.adView, Bundle.EMPTY)
    }

    // Maps the banner's callbacks to the listener. The impression is reported
    // with ILRD data from onPaid, or without it by the fallback timer when
    // onPaid does not arrive within fallbackGraceMs.
    private fun installServeCallbacks(w: AdmobBannerAd) {
        w.onClick = { listener?.onAdClicked() }
        w.onExpand = { listener?.onAdExpanded() }
        w.onCollapse = { listener?.onAdCollapsed() }
        w.onImpression = {
            impressionLatch.scheduleFallback {
                logger.w("ILRD onAdPaid did not fire within ${fallbackGraceMs}ms; emitting fallback impression. Verify ILRD is enabled on the AdMob account.")
                listener?.onAdImpression(Bundle.EMPTY)
            }
        }
        w.onPaid = { adValue ->
            if (impressionLatch.win()) {
                impressionLatch.cancel()
                listener?.onAdImpression(adValue.toIlrdBundle(adm))
            }
        }
    }

    override fun destroy() {
        impressionLatch.cancel()
        scope.cancel()
        wrapper?.let {
            // Nulling the callbacks stops a late click, paid or impression event from reaching
            // this adapter after destroy.
            it.onImpression = null; it.onClick = null; it.onPaid = null
            it.onExpand = null; it.onCollapse = null
            // A failure while destroying the view is swallowed so the rest of the teardown still
            // runs.
            try { it.adView.destroy() } catch (t: Throwable) { /* ignored */ }
        }
        wrapper = null
        // Every report goes through listener?, so any callback that still arrives after this
        // becomes a no-op.
        listener = null
    }
}
