/*
 * Exposes an app-open ad unit by forwarding every public call to a FullscreenAdManager that is
 * built once, at construction, with the APP_OPEN format. The manager receives events as
 * AppOpenWrapperEvent and turns each of the six kinds into the matching FullscreenAdEvent. It gets
 * an error only from Error events, and null for all others. The three listener properties keep
 * their own value and also push it into the manager, so both hold the same listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * AppOpen Ad Manager delegates all functionality to a composed [FullscreenAdManager].
 */
internal class AppOpenManager(
    private val adUnitId: String,
    /**
     * The concrete ad loader instance.
     */
    private val adLoader: AdLoader<AppOpenWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    /**
     * Provides whether ad caching is enabled. Defaults to off.
     */
    cacheEnabledProvider: () -> Boolean = { false },
    /**
     * Destination for the fill source of loads. Defaults to the no-op notifier.
     */
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    /** See [FullscreenAdManager]. */
    maxConcurrentLoads: Int = 0,
    /** Preload configuration; see [FullscreenAdManager]. */
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    /** Supplier of the ad unit's live settings. */
    liveSettings: (() -> AdUnitLiveSettings)? = null,
    /** Factory passed through to the composed [FullscreenAdManager]. */
    sdkAdLoaderFactory: (() -> AdLoader<AppOpenWrapper>)? = null,
) : CloudXAppOpenAd {

    /**
     * Core fullscreen ad manager delegate
     */
    val fullscreenAdManager = FullscreenAdManager(
        tag = "AppOpenManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.APP_OPEN,
        adLoader = adLoader,
        tryHandleCurrentEvent = { event ->
            when (event) {
                is AppOpenWrapperEvent.Show -> FullscreenAdEvent.Show(ad = event.ad)
                is AppOpenWrapperEvent.Click -> FullscreenAdEvent.Click(ad = event.ad)
                is AppOpenWrapperEvent.Hide -> FullscreenAdEvent.Hide(ad = event.ad)
                is AppOpenWrapperEvent.Impression -> FullscreenAdEvent.Impression(ad = event.ad)
                is AppOpenWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(ad = event.ad)
                is AppOpenWrapperEvent.Error -> FullscreenAdEvent.Error(
                    ad = event.ad, error = event.error
                )
            }
        },
        eventError = { event ->
            (event as? AppOpenWrapperEvent.Error)?.error
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        fillSourceNotifier = fillSourceNotifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig,
        liveSettings = liveSettings,
        sdkAdLoaderFactory = sdkAdLoaderFactory,
    )

    // The setter writes the backing field so that the getter returns the latest value, then copies
    // it to the manager. Setting null therefore clears the manager's listener too, and only
    // assignments made through this property reach the manager.
    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            fullscreenAdManager.listener = value
        }

    // Kept in step with the manager in the same way as listener, so revenue callbacks go to
    // whatever was assigned here last.
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // Mirrors the value into the manager like the other listeners, so expiration callbacks follow
    // the latest assignment.
    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            fullscreenAdManager.expirationListener = value
        }

    // This class holds no ad state of its own, so readiness is read straight from the manager.
    override fun isAdReady() = fullscreenAdManager.isAdReady()

    override fun setExtraParameter(key: String, value: Any?) =
        fullscreenAdManager.setExtraParameter(key, value)

    // Loading is handed to the manager, which was given adLoader, caching, preload and concurrency
    // settings when it was built.
    override fun load() {
        fullscreenAdManager.load()
    }

    // Activity, placement and customData are passed on unchanged, and the manager's result is
    // returned as is.
    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    // Only the composed manager is torn down, because this class holds nothing else to release.
    override fun destroy() {
        fullscreenAdManager.destroy()
    }

    // Delegates directly, so expired-ad reload behaviour is governed entirely by the manager.
    override fun disableExpiredAdReload() = fullscreenAdManager.disableExpiredAdReload()
}
