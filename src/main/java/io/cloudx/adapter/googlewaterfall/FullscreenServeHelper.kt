package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.libraries.ads.mobile.sdk.common.AdValue

import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Shared load / show / ILRD serve plumbing for the fullscreen format adapters.
 *
 * Owns the serve-only preload cache handshake: read the `ad_unit_id` server-extra, then
 * poll the [PreloaderRegistry] for a buffered ad.
 * Also centralizes the ImpressionLatch fallback logic: the latch grants a short grace window
 * to the real ILRD callback; if it doesn't land, a fallback impression is emitted.
 */
internal class FullscreenServeHelper<T : Any>(
  private val adm: String,
  private val serverExtras: Bundle,
  private val logger: CloudXLogger,
  private val pollAd: (String) -> T?,
  private val emit: FullscreenEmit,
  private val fallbackGraceMs: Long = 250L,
  dispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
  var ad: T? = null
    private set

  /**
   * SupervisorJob keeps one failed child from cancelling the scope. destroy cancels the whole
   * scope.
   */
  private val scope = CoroutineScope(dispatcher + SupervisorJob())
  private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

  // Cached from load() so `show()` can resolve the ad from the preloader
  // cache without re-reading serverExtras.
  private var adUnitId: String? = null

  fun load() {
    val resolvedAdUnitId = serverExtras.getAdUnitId()
    if (resolvedAdUnitId.isNullOrBlank()) {
      emit.onError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
          "Google Ads ad_unit_id is null or empty"
        )
      )
      return
    }

    // The bid must name the same unit as the server extras, otherwise the load fails rather than
    // serving another unit's ad.
    if (adm != resolvedAdUnitId) {
      logger.w("Fullscreen.load adm/serverExtras mismatch: adm=$adm ad_unit_id=$resolvedAdUnitId")
      emit.onError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
          "Bid adm $adm does not match server ad_unit_id $resolvedAdUnitId"
        )
      )
      return
    }

    val registry = PreloaderHolder.get()
    if (registry == null) {
      logger.w("Fullscreen.load called but no PreloaderRegistry running")
      emit.onError(
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
          "PreloaderRegistry not running"
        )
      )
      return
    }

    if (!registry.hasAdUnit(resolvedAdUnitId)) {
      logger.w("Fullscreen.load unknown ad_unit_id=$resolvedAdUnitId (not provisioned)")
      emit.onError(
        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
          "ad_unit_id $resolvedAdUnitId not provisioned for preloading"
        )
      )
      return
    }

    // Load only checks that an ad is buffered and takes none. The ad can still be gone when show
    // polls.
    if (!registry.isAdAvailable(resolvedAdUnitId)) {
      logger.d("Fullscreen preload buffer empty for $resolvedAdUnitId")
      emit.onError(
        CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
          "No preloaded ad for $resolvedAdUnitId"
        )
      )
      return
    }

    logger.d("Fullscreen preloaded ad available for $resolvedAdUnitId")
    // Set only after every check passes, so any failed load leaves show and isAdReady with nothing
    // to resolve.
    adUnitId = resolvedAdUnitId
    emit.onLoaded()
  }

  /**
   * Caches and returns the ad when it first becomes available; subsequent calls return
   * the cached instance. Returns null if not yet loaded — callers typically emit
   * [CloudXErrorCode.ADAPTER_AD_NOT_READY] in that case.
   */
  fun pollForShow(): T? {
    // The first successful poll is kept, so repeated calls never take a second ad from the buffer.
    ad?.let { return it }
    val id = adUnitId ?: return null
    val polled = pollAd(id) ?: run {
      logger.w("Fullscreen poll returned no ad for $id")
      return null
    }
    ad = polled
    return polled
  }

  fun isAdReady(): Boolean {
    if (ad != null) return true
    val id = adUnitId ?: return false
    // Before the first poll, readiness follows the shared buffer, which can change between this
    // call and show.
    return PreloaderHolder.get()?.isAdAvailable(id) == true
  }

  /** Call from the SDK's `onAdImpression` callback. Arms the fallback grace timer. */
  fun scheduleFallbackImpression() {
    impressionLatch.scheduleFallback {
      logger.w(
        "ILRD onAdPaid did not fire within ${fallbackGraceMs}ms; " +
          "emitting fallback impression. Verify ILRD is enabled on the AdMob account."
      )
      emit.onImpression(Bundle.EMPTY)
    }
  }

  /**
   * Call from the SDK's `onAdPaid` callback. If the fallback has already fired the
   * ImpressionLatch drops this late arrival; otherwise cancel the timer and emit the
   * ILRD impression bundle.
   */
  fun onImpressionPaid(adValue: AdValue) {
    // win() is false once the fallback has fired, so a late onAdPaid is dropped and only one
    // impression is emitted.
    if (!impressionLatch.win()) return
    impressionLatch.cancel()
    emit.onImpression(adValue.toIlrdBundle(adm))
  }

  /**
   * Release the spent SDK ad after dismiss/show-failure. The adapter clears its ad event
   * callback first, then this helper optionally cancels the impression fallback and clears
   * local references.
   */
  fun releaseSpentAd(cancelFallbackImpression: Boolean) {
    if (cancelFallbackImpression) impressionLatch.cancel()
    ad = null
    // Cleared so that, after a spent ad, show and isAdReady report not ready until the next
    // successful load.
    adUnitId = null
  }

  fun destroy() {
    impressionLatch.cancel()
    ad = null
    adUnitId = null
    scope.cancel()
  }

  /** Drives the helper against a test double. */
  internal fun setAdForTest(value: T) {
    ad = value
    // Mirrors a matched load, where the ad unit id equals adm.
    adUnitId = adm
  }
}
