/*
 * Bridges the caller's PreloadEvents-based preload contract onto function references supplied per
 * ad format. Only start has logic: it turns a PreloadConfig into a PreloadConfiguration and
 * registers a callback that translates results. Every other override forwards its preloadId
 * straight to the matching function, so later calls address a preload by the same id given to
 * start.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo

import io.cloudx.adapter.googlecommon.GmaPreloaderFacade
import io.cloudx.adapter.googlecommon.LoadedAdResponse
import io.cloudx.adapter.googlecommon.PreloadConfig
import io.cloudx.adapter.googlecommon.PreloadEvents

/**
 * Production [GmaPreloaderFacade]: adapts the GMA next-gen preloader objects. Each format supplies
 * its own start/isAdAvailable/peek/poll/destroy/destroyAll functions; this class builds the request
 * and maps [PreloadCallback] to [PreloadEvents].
 */
class NextGenPreloaderFacade(
  private val startFn: (String, PreloadConfiguration, PreloadCallback) -> Boolean,
  private val isAdAvailableFn: (String) -> Boolean,
  private val peekFn: (String) -> ResponseInfo?,
  private val pollFn: (String) -> Any?,
  private val destroyFn: (String) -> Boolean,
  private val destroyAllFn: () -> Unit,
) : GmaPreloaderFacade {

  override fun start(preloadId: String, config: PreloadConfig, events: PreloadEvents): Boolean {
    // The request names config.adUnitId; the preload runs under preloadId, which the callbacks
    // report and the other calls take.
    val request = AdRequest.Builder(config.adUnitId).setRequestAgent("cloudx").build()
    // bufferSize is passed through as given; no bound is checked here.
    val preloadConfiguration = PreloadConfiguration(
      adRequest = request,
      bufferSize = config.bufferSize,
    )
    // The Boolean from startFn is returned unchanged, so the caller sees exactly what the format's
    // start reports.
    return startFn(
      preloadId,
      preloadConfiguration,
      object : PreloadCallback {
        override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo) {
          // The ResponseInfo delivered here is dropped; a caller that needs it reads it afterwards
          // through latestResponse by the same preloadId.
          events.onAdPreloaded(preloadId)
        }

        override fun onAdFailedToPreload(preloadId: String, error: LoadAdError) {
          // The LoadAdError is flattened to text of the form "code=<code> <message>", so the
          // caller receives no structured error code.
          events.onAdFailedToPreload(preloadId, "code=${error.code} ${error.message}")
        }

        override fun onAdsExhausted(preloadId: String) {
          events.onAdsExhausted(preloadId)
        }
      },
    )
  }

  override fun isAdAvailable(preloadId: String): Boolean = isAdAvailableFn(preloadId)

  /**
   * The ResponseInfo from peekFn, which may be null, goes into AdapterResponseReader.extract
   * as-is.
   */
  override fun latestResponse(preloadId: String): LoadedAdResponse? =
    AdapterResponseReader.extract(peekFn(preloadId))

  /**
   * The ad comes back as Any?, so the caller must cast it to the ad type of whichever preloader
   * pollFn is bound to.
   */
  override fun poll(preloadId: String): Any? = pollFn(preloadId)

  override fun destroy(preloadId: String): Boolean = destroyFn(preloadId)

  override fun destroyAll() = destroyAllFn()
}
