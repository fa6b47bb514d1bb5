/*
 * Serves a rewarded ad that was already buffered by the preloader, rather than fetching one on
 * demand. load hands off to the helper, which validates the ad unit and preload buffer and reports
 * back through this class's FullscreenEmit methods, which forward to the listener. show takes the
 * buffered ad and attaches an event callback that routes SDK events to the helper and listener.
 * The impression comes from onAdPaid, or from a fallback after the grace window. destroy releases
 * the ad, stops the helper and drops the listener.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class AdmobRewardedAdapter(
  private val adm: String,
  private val serverExtras: Bundle,
  private val reward: CloudXReward,
  private var listener: CloudXRewardedAdapterListener?,
  private val logger: CloudXLogger,
  fallbackGraceMs: Long = 250L,
  dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXRewardedAdapter(), FullscreenEmit {

  /**
   * The cast turns anything the registry returns that is not a RewardedAd into null, which show
   * then reports as not ready.
   */
  private val helper = FullscreenServeHelper(
    adm = adm,
    serverExtras = serverExtras,
    logger = logger,
    pollAd = { id -> PreloaderHolder.get()?.pollForShow(id) as? RewardedAd },
    emit = this,
    fallbackGraceMs = fallbackGraceMs,
    dispatcher = dispatcher,
  )

  override fun load(params: CloudXAdapterLoadParams) {
    helper.load()
  }

  override fun show(params: CloudXAdapterShowParams) {
    // The helper only learns the ad unit id in a successful load, so calling show without one
    // yields null here.
    val ad = helper.pollForShow()
    if (ad == null) {
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
          "Rewarded not ready"
        )
      )
      return
    }

    ad.adEventCallback = object : RewardedAdEventCallback {
      override fun onAdShowedFullScreenContent() = this@AdmobRewardedAdapter.onDisplayed()
      override fun onAdClicked() = this@AdmobRewardedAdapter.onClicked()
      // Arms the fallback impression in case onAdPaid never arrives.
      override fun onAdImpression() = helper.scheduleFallbackImpression()
      override fun onAdPaid(adValue: AdValue) = helper.onImpressionPaid(adValue)

      @Suppress("CloudxMissingOverride") override fun onAdDismissedFullScreenContent() {
        // The fallback is left armed on dismiss, so if onAdImpression fired but onAdPaid has not,
        // a fallback impression can still be emitted after the ad closes.
        this@AdmobRewardedAdapter.onHidden(); releaseSpentAd(cancelFallbackImpression = false)
      }

      override fun onAdFailedToShowFullScreenContent(error: FullScreenContentError) {
        this@AdmobRewardedAdapter.onError(
          CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("show failed: ${error.message}")
        )
        releaseSpentAd(cancelFallbackImpression = false)
      }
    }

    // The SDK invokes this lambda when the user earns the reward; it reports the fixed reward
    // given to the constructor, not a value from the SDK.
    ad.show(params.activity) {
      listener?.onUserRewarded(reward)
    }
  }

  override fun isAdReady(): Boolean = helper.isAdReady()

  private fun releaseSpentAd(cancelFallbackImpression: Boolean = true) {
    // Detaches the callback before the helper drops its reference, so the spent ad stops routing
    // events here.
    helper.ad?.adEventCallback = null
    helper.releaseSpentAd(cancelFallbackImpression)
  }

  override fun destroy() {
    // Uses the default true, so a pending fallback impression is cancelled before the helper's
    // scope is torn down.
    releaseSpentAd()
    helper.destroy()
    listener = null
  }

  override fun onLoaded() {
    listener?.onAdLoaded(Bundle.EMPTY)
  }

  override fun onDisplayed() {
    listener?.onAdDisplayed()
  }

  override fun onImpression(extras: Bundle) {
    listener?.onAdImpression(extras)
  }

  override fun onClicked() {
    listener?.onAdClicked()
  }

  override fun onHidden() {
    listener?.onAdHidden()
  }

  override fun onError(error: CloudXError) {
    listener?.onAdError(error)
  }

  /** Drives the adapter against a test double. */
  internal fun setAdForTest(value: RewardedAd) = helper.setAdForTest(value)
}
