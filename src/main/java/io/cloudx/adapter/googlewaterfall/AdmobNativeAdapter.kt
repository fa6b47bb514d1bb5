/*
 * Serves a native ad from the prefetch worker's cache. load checks, in order, that serverExtras
 * holds an ad unit id, that it equals the bid adm, that a worker is running and that the unit is
 * provisioned, and only then takes a cached AdmobNativeAd. Each failure is reported to the
 * listener as its own CloudX error. On a hit, load wires the wrapper hooks and the NativeAd event
 * callback, then hands the listener an AdmobCloudXNativeAd. AdMob's impression schedules a
 * fallback on ImpressionLatch that emits an empty bundle after fallbackGraceMs. onAdPaid, when it
 * wins the latch, cancels that fallback and emits an ILRD bundle instead.
 */
package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.os.Bundle

import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback

import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlewaterfall.prefetch.AdmobNativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal class AdmobNativeAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXNativeAdAdapter() {

    /**
     * Holds the acquired cached ad so destroy can release its NativeAd. It stays null until a load
     * hits the cache.
     */
    private var wrapper: AdmobNativeAd? = null
    /**
     * SupervisorJob keeps a failed child from cancelling the latch's other jobs, and scope.cancel
     * in destroy ends all of them.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    override fun load(params: CloudXAdapterLoadParams) {
        val adUnitId = serverExtras.getAdUnitId()
        // A null or blank id fails before the worker is consulted at all.
        if (adUnitId.isNullOrBlank()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Google Ads ad_unit_id is null or empty",
                )
            )
            return
        }

        // Reject a mismatch between the bid adm and the server-resolved ad unit id.
        if (adm != adUnitId) {
            logger.w("Native.load adm/serverExtras mismatch: adm=$adm ad_unit_id=$adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bid adm $adm does not match server ad_unit_id $adUnitId",
                )
            )
            return
        }

        val worker = WorkerHolder.get()
        if (worker == null) {
            logger.w("Native.load called but no GooglePrefetchWorker running")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "GooglePrefetchWorker not running",
                )
            )
            return
        }

        // Distinguish "ad unit not provisioned" from "provisioned but the cache is empty"
        // (a normal no-fill).
        if (!worker.hasAdUnit(adUnitId)) {
            logger.w("Native.load unknown ad_unit_id=$adUnitId (not provisioned)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "ad_unit_id $adUnitId not provisioned for prefetch",
                )
            )
            return
        }

        val ad: AdmobNativeAd? = worker.acquireForLoad(adUnitId, AdmobNativeAd::class.java)
        // The unit was shown to be provisioned above, so a null here is treated as an ordinary
        // no-fill.
        if (ad == null) {
            logger.d("Native cache miss for $adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No cached fill for $adUnitId")
            )
            return
        }
        logger.d("Native cache HIT for $adUnitId")
        wrapper = ad

        // The fallback only emits if onNativePaid has not cancelled the latch first, and its empty
        // Bundle carries no revenue data.
        ad.onImpression = {
            impressionLatch.scheduleFallback {
                logger.w(
                    "ILRD onAdPaid did not fire within $fallbackGraceMs" +
                        "ms; emitting fallback impression. Verify ILRD is enabled on the AdMob account."
                )
                listener?.onAdImpression(Bundle.EMPTY)
            }
        }
        ad.onClick = { listener?.onAdClicked() }
        // The AdMob callbacks call through the wrapper's onImpression and onClick hooks, so they
        // use whatever those hooks hold when they fire.
        ad.ad.adEventCallback = object : NativeAdEventCallback {
            override fun onAdImpression() {
                ad.onImpression?.invoke()
            }

            override fun onAdClicked() {
                ad.onClick?.invoke()
            }

            override fun onAdPaid(adValue: AdValue) = onNativePaid(adValue)
        }

        listener?.onNativeAdLoaded(
            AdmobCloudXNativeAd(
                nativeAd = ad.ad,
                logger = logger,
            )
        )
    }

    private fun onNativePaid(adValue: AdValue) {
        // Only when win() returns true is the fallback cancelled and the ILRD bundle, built from
        // adValue and adm, emitted. Otherwise the paid event is dropped.
        if (impressionLatch.win()) {
            impressionLatch.cancel()
            listener?.onAdImpression(adValue.toIlrdBundle(adm))
        }
    }

    override fun destroy() {
        // Cancelling the latch and the scope stops a pending fallback impression before the
        // listener is cleared below.
        impressionLatch.cancel()
        scope.cancel()
        // Release the upstream NativeAd so the AdMob SDK does not keep the creative alive.
        wrapper?.ad?.destroy()
        wrapper = null
        listener = null
    }
}
