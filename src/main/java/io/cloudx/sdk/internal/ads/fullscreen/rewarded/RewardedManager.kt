/*
 * Implements the public rewarded ad API by wrapping a generic fullscreen ad manager set up for the
 * rewarded format. The constructor arguments pass unchanged into that manager. Every public call
 * and listener assignment is forwarded to it. The only rewarded-specific logic is event
 * translation: wrapper events go through mapEvent, which turns most of them into generic
 * fullscreen events and sends reward events straight to this class's own listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

internal class RewardedManager(
  private val adUnitId: String,
  private val adLoader: AdLoader<RewardedWrapper>,
  showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
  cacheEnabledProvider: () -> Boolean = { false },
  fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
  maxConcurrentLoads: Int = 0,
  preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
  liveSettings: (() -> AdUnitLiveSettings)? = null,
  sdkAdLoaderFactory: (() -> AdLoader<RewardedWrapper>)? = null,
) : CloudXRewardedAd {

  // The manager hands each wrapper event to mapEvent. It reads an error only from Error events;
  // every other event type yields null here.
  val fullscreenAdManager: FullscreenAdManager<RewardedWrapper, RewardedWrapperEvent> = FullscreenAdManager(
    tag = "RewardedManager",
    adUnitId = adUnitId,
    adLoader = adLoader,
    showConfirmationTimeoutMs = showConfirmationTimeoutMs,
    cacheEnabledProvider = cacheEnabledProvider,
    fillSourceNotifier = fillSourceNotifier,
    maxConcurrentLoads = maxConcurrentLoads,
    preloadConfig = preloadConfig,
    liveSettings = liveSettings,
    sdkAdLoaderFactory = sdkAdLoaderFactory,
    adFormat = CloudXAdFormat.REWARDED,
    tryHandleCurrentEvent = { mapEvent(it) },
    eventError = {
      when (it) {
        is RewardedWrapperEvent.Error -> it.error
        else -> null
      }
    },
  )

  // A null result means the event has no generic counterpart. Reward events always return null
  // after their callback fires, and so does any event type not listed.
  internal fun mapEvent(event: RewardedWrapperEvent): FullscreenAdEvent? {
    return when (event) {
      is RewardedWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
      is RewardedWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
      is RewardedWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
      is RewardedWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
      is RewardedWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
      is RewardedWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)

      // Rewards go straight to the listener and have no fullscreen event counterpart.
      is RewardedWrapperEvent.Reward -> {
        // This reads this class's listener field, not the manager's, which is why the setter below
        // stores the value locally as well as forwarding it.
        listener?.onUserRewarded(event.ad, event.reward)
        null
      }

      else -> null
    }
  }

  // The setter stores the listener here for reward callbacks and also passes it to the manager, so
  // both paths reach the same listener.
  override var listener: CloudXRewardedListener? = null
    set(value) {
      field = value
      fullscreenAdManager.listener = value
    }

  // Kept in step with the manager in the same way as listener, so revenue callbacks reach the
  // value set here.
  override var revenueListener: CloudXAdRevenueListener? = null
    set(value) {
      field = value
      fullscreenAdManager.revenueListener = value
    }

  override var expirationListener: CloudXAdExpirationListener? = null
    set(value) {
      field = value
      fullscreenAdManager.expirationListener = value
    }

  // All remaining calls go straight to the manager, and their results and side effects come from
  // it.
  override fun isAdReady(): Boolean {
    return fullscreenAdManager.isAdReady()
  }

  override fun setExtraParameter(key: String, value: Any?) {
    fullscreenAdManager.setExtraParameter(key, value)
  }

  override fun load() {
    fullscreenAdManager.load()
  }

  override fun show(activity: Activity, placement: String?, customData: String?) {
    fullscreenAdManager.show(activity, placement, customData)
  }

  override fun destroy() {
    fullscreenAdManager.destroy()
  }

  override fun disableExpiredAdReload() = fullscreenAdManager.disableExpiredAdReload()
}
