/*
 * Builds one GmaPreloaderFacade per full-screen format by binding NextGenPreloaderFacade's six
 * functions to the static methods of the interstitial, rewarded or app-open preloader. Each
 * factory call creates a new facade, but every facade of one format reaches the same static
 * preloader, so preload ids are shared between them.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdPreloader
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader

import io.cloudx.adapter.googlecommon.GmaPreloaderFacade

/**
 * Each lambda forwards its arguments unchanged; peekFn maps to peekAdResponseInfo and pollFn to
 * pollAd.
 */
fun interstitialPreloaderFacade(): GmaPreloaderFacade = NextGenPreloaderFacade(
  startFn = { id, cfg, cb -> InterstitialAdPreloader.start(id, cfg, cb) },
  isAdAvailableFn = { InterstitialAdPreloader.isAdAvailable(it) },
  peekFn = { InterstitialAdPreloader.peekAdResponseInfo(it) },
  pollFn = { InterstitialAdPreloader.pollAd(it) },
  destroyFn = { InterstitialAdPreloader.destroy(it) },
  destroyAllFn = { InterstitialAdPreloader.destroyAll() },
)

/**
 * Same wiring over RewardedAdPreloader; poll results need casting to the rewarded ad type.
 */
fun rewardedPreloaderFacade(): GmaPreloaderFacade = NextGenPreloaderFacade(
  startFn = { id, cfg, cb -> RewardedAdPreloader.start(id, cfg, cb) },
  isAdAvailableFn = { RewardedAdPreloader.isAdAvailable(it) },
  peekFn = { RewardedAdPreloader.peekAdResponseInfo(it) },
  pollFn = { RewardedAdPreloader.pollAd(it) },
  destroyFn = { RewardedAdPreloader.destroy(it) },
  destroyAllFn = { RewardedAdPreloader.destroyAll() },
)

/**
 * destroyAllFn acts on the shared AppOpenAdPreloader, not only on ids this facade started.
 */
fun appOpenPreloaderFacade(): GmaPreloaderFacade = NextGenPreloaderFacade(
  startFn = { id, cfg, cb -> AppOpenAdPreloader.start(id, cfg, cb) },
  isAdAvailableFn = { AppOpenAdPreloader.isAdAvailable(it) },
  peekFn = { AppOpenAdPreloader.peekAdResponseInfo(it) },
  pollFn = { AppOpenAdPreloader.pollAd(it) },
  destroyFn = { AppOpenAdPreloader.destroy(it) },
  destroyAllFn = { AppOpenAdPreloader.destroyAll() },
)
