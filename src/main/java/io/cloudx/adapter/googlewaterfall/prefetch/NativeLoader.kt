package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Loads a single native ad through [loadFn] and adapts it to the [WaterfallAdLoader] shape.
 *
 * Callbacks that arrive after [detachForServe] or [destroy] are ignored via [active].
 * [realLoad] is the default loader over [NativeAdLoader]; [destroy] calls [NativeAd.destroy] directly.
 */
internal class NativeLoader(
  private val adUnitId: String,
  private val logger: CloudXLogger,
  private val loadFn: (String, NativeLoadCallbacks) -> Unit = Companion::realLoad,
) : WaterfallAdLoader<AdmobNativeAd> {

  /** Flipped false by [detachForServe] / [destroy] so a call that lands after teardown no-ops. */
  @Volatile
  private var active = true

  /** Retained across the wrap so [destroy] can call [NativeAd.destroy] directly. */
  private var held: AdmobNativeAd? = null

  override fun load(callbacks: AdLoadCallbacks<in AdmobNativeAd>) {
    loadFn(adUnitId, object : NativeLoadCallbacks {
      override fun onNativeLoaded(ad: NativeAd) {
        // Results arriving after detachForServe or destroy are dropped, so callbacks never hear
        // from a torn-down loader.
        if (!active) return
        val wrapped = AdmobNativeAd(ad)
        // Stored before onLoaded, so a destroy triggered from inside onLoaded still finds and
        // releases the ad.
        held = wrapped
        // Reports the loader itself as the source, not this anonymous callback object.
        callbacks.onLoaded(this@NativeLoader, wrapped, AdapterResponseReader.extract(ad.responseInfo))
      }

      override fun onFailed(code: LoadAdError.ErrorCode, responseInfo: ResponseInfo?) {
        if (!active) return
        callbacks.onFailed(this@NativeLoader, code.toLoadErrorKind(), AdapterResponseReader.extract(responseInfo))
      }
    })
  }

  /**
   * Stops event delivery and keeps the ad; the actual [NativeAd.destroy] happens from [destroy].
   */
  override fun detachForServe() {
    // held is kept, so a later destroy still releases the ad that was handed out.
    active = false
  }

  override fun destroy() {
    // Release the native ad's resources now.
    active = false
    held?.ad?.destroy()
    // Cleared so a repeated destroy finds nothing and does not release the ad twice.
    held = null
    logger.d("[$adUnitId] NativeLoader destroy (NativeAd destroyed)")
  }

  // No-op for native.
  override fun pause() {}
  override fun resume() {}

  /** Default loader: requests one native ad through [NativeAdLoader]. */
  private companion object {
    fun realLoad(adUnitId: String, cb: NativeLoadCallbacks) {
      // Asks for the NATIVE format only, with the request tagged by the "cloudx" request agent.
      val request = NativeAdRequest.Builder(
        adUnitId,
        listOf(NativeAd.NativeAdType.NATIVE),
      ).setRequestAgent("cloudx").build()
      NativeAdLoader.load(
        request,
        object : NativeAdLoaderCallback {
          override fun onNativeAdLoaded(nativeAd: NativeAd) {
            cb.onNativeLoaded(nativeAd)
          }

          override fun onAdFailedToLoad(error: LoadAdError) {
            // Only the error code and response info are passed on; the error message is dropped.
            cb.onFailed(error.code, error.responseInfo)
          }
        },
      )
    }
  }
}
