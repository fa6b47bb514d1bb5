/*
 * Loads one Mintegral native ad from a bid token (adm) and hands the finished ad to a CloudX
 * listener. load checks SDK state and server extras, creates an MBBidNativeHandler, records it
 * under stateLock and calls bidLoad. The handler's onAdLoaded callback fetches the icon on a
 * single-thread executor, then builds the media view, ad choice and MintegralCloudXNativeAd on the
 * main thread. The listener, nativeHandler, loadedAd and isDestroyed fields are shared across
 * threads; writes that must agree with isDestroyed happen under stateLock, so destroy cannot miss
 * a handler or ad set at the same moment. Callbacks from a handler that is no longer current are
 * recognised by reference comparison and dropped.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * The factory lambdas and the executor can be injected, and the defaults build real Mintegral
 * objects; the default media view and ad choice factories ignore the campaign argument. The
 * adapter owns imageExecutor, and destroy calls shutdownNow on it, so an executor passed in here
 * is shut down with the adapter.
 */
internal class MintegralNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val createHandler: (Map<String, Any>, Context) -> MBBidNativeHandler = { nativeProperties, adContext ->
        MBBidNativeHandler(nativeProperties, adContext)
    },
    private val createMediaView: (Context, Campaign) -> MBMediaView = { adContext, _ ->
        MBMediaView(adContext)
    },
    private val createAdChoice: (Context, Campaign) -> MBAdChoice = { adContext, _ ->
        MBAdChoice(adContext)
    },
    private val fetchIcon: (String?, Int) -> Drawable? = { iconUrl, timeoutMillis ->
        fetchIconDrawable(context, logger, iconUrl, timeoutMillis)
    },
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()
) : CloudXNativeAdAdapter() {

    // Nulled by destroy; callers read it with a safe call, so events that arrive after destroy
    // reach nobody.
    @Volatile
    private var listener: CloudXNativeAdAdapterListener? = listener
    
    // Identifies the handler of the current load; callbacks and the ad's isCurrentAd check compare
    // against it by reference.
    @Volatile
    private var nativeHandler: MBBidNativeHandler? = null

    // Kept so that destroy can unregister the ad and tear down its views.
    @Volatile
    private var loadedAd: MintegralCloudXNativeAd? = null

    // Only ever set to true, so once destroyed the adapter ignores every later load.
    @Volatile
    private var isDestroyed = false

    private val mainHandler = Handler(Looper.getMainLooper())
    // Pairs the isDestroyed check with the writes of nativeHandler and loadedAd, so each write
    // either lands before destroy takes it or is skipped.
    private val stateLock = Any()
    
    override fun load(params: CloudXAdapterLoadParams) {
        // This early check does not need the lock; it is repeated under stateLock once the handler
        // exists, because destroy may run in between.
        if (isDestroyed) {
            logger.w("Native ad load skipped because adapter was destroyed")
            return
        }

        // Each failed check below reports exactly one error to the listener and returns before any
        // handler is created.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    message = "Mintegral SDK not initialized"
                )
            )
            return
        }

        val placementId = getMintegralPlacementId(serverExtras)
        val adUnitId = getMintegralAdUnitId(serverExtras)

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }
        
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading native ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // Seconds from server extras become milliseconds for the icon fetch: the default of 10
        // gives 10000, and a server value of 3 gives 3000.
        val imageTaskTimeoutMillis = TimeUnit.SECONDS
            .toMillis(
                serverExtras.getInt(
                    KEY_IMAGE_TASK_TIMEOUT_SECONDS,
                    DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS
                ).toLong()
            )
            .toInt()

        // ad_num is set to 1, and onAdLoaded uses only the first campaign in any case.
        val nativeProperties = MBBidNativeHandler.getNativeProperties(placementId, adUnitId).apply {
            put("ad_num", 1)
            put("videoSupport", true)
        }

        // The handler is built outside the lock; if destroy won the race, this unused handler is
        // released on the main thread instead of being stored.
        val handler = createHandler(nativeProperties, context)
        val shouldProceed = synchronized(stateLock) {
            if (isDestroyed) {
                false
            } else {
                nativeHandler = handler
                true
            }
        }
        if (!shouldProceed) {
            logger.w("Native ad load skipped because adapter was destroyed")
            runOnMain { handler.bidRelease() }
            return
        }
        // The listener captures this handler instance, which lets its callbacks tell whether a
        // later load or destroy has made it stale.
        handler.setAdListener(createAdListener(handler, placementId, imageTaskTimeoutMillis))
        handler.bidLoad(adm)
    }

    override fun destroy() {
        // destroy takes and clears the shared references under the lock, so a concurrent load or
        // ad build sees isDestroyed and cleans up its own objects.
        logger.d("Destroying native ad for Mintegral placement: ${getMintegralPlacementId(serverExtras)}")
        val ad: MintegralCloudXNativeAd?
        val handler: MBBidNativeHandler?
        synchronized(stateLock) {
            isDestroyed = true
            ad = loadedAd
            loadedAd = null
            handler = nativeHandler
            nativeHandler = null
        }
        listener = null
        // shutdownNow interrupts an icon fetch in progress; a later execute call throws
        // RejectedExecutionException, which onAdLoaded catches.
        imageExecutor.shutdownNow()
        // The icon is cleared at once on the calling thread, while unregistering and view teardown
        // wait for the main thread.
        ad?.clearIcon()
        runOnMain {
            ad?.unregister()
            ad?.destroyViews()
            handler?.bidRelease()
            handler?.setAdListener(null)
        }
    }

    // Runs the block inline when already on the main thread, so a destroy called from the main
    // thread tears down synchronously.
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    private fun createAdListener(
        handler: MBBidNativeHandler,
        placementId: String,
        imageTaskTimeoutMillis: Int
    ): NativeListener.NativeAdListener {
        return object : NativeListener.NativeAdListener {
            override fun onAdLoaded(campaigns: List<Campaign>?, adType: Int) {
                // Ignore callbacks from a handler that has been replaced or released
                if (isDestroyed || nativeHandler !== handler) {
                    logger.w("Native ad load callback ignored for stale Mintegral placement: $placementId")
                    return
                }

                // A null or empty campaign list is reported as no fill.
                val campaign = campaigns?.firstOrNull()
                if (campaign == null) {
                    logger.e("Native ad loaded with no campaigns for Mintegral placement: $placementId")
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                            message = "Mintegral returned no native campaigns"
                        )
                    )
                    return
                }
                // The check only applies when the extra is exactly the Boolean true; then a
                // campaign without an app name fails with missing assets.
                if (localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true &&
                    campaign.appName.isNullOrEmpty()
                ) {
                    logger.e("Native ad response is missing required assets")
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                            message = "Native ad response is missing required assets"
                        )
                    )
                    return
                }

                logger.d("Native ad loaded for Mintegral placement: $placementId")
                // execute throws RejectedExecutionException if destroy has already shut the
                // executor down; the load then ends quietly without an error callback.
                try {
                    // Fetch the icon off the main thread, then build the views on the main thread
                    imageExecutor.execute {
                        val iconDrawable = fetchIcon(campaign.iconUrl, imageTaskTimeoutMillis)
                        mainHandler.post {
                            // Checked again after the two thread hops, because destroy or a newer
                            // load may have happened while the icon was being fetched.
                            if (isDestroyed || nativeHandler !== handler) return@post
                            if (listener == null) return@post

                            val mediaView = createMediaView(context, campaign).apply {
                                setNativeAd(campaign)
                                if (localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] == true) {
                                    setIsAllowFullScreen(false)
                                }
                            }
                            // A layout nudger is attached only for video campaigns (videoLength
                            // greater than 0); for a static image it stays null and every nudger
                            // call is skipped.
                            val layoutNudger = if (campaign.videoLength > 0) {
                                MintegralMediaViewLayoutNudger(mediaView, logger)
                            } else {
                                null
                            }
                            mediaView.setOnMediaViewListener(createMediaViewListener(placementId, layoutNudger))
                            layoutNudger?.start()
                            val adChoice = createAdChoice(context, campaign).apply {
                                setCampaign(campaign)
                            }
                            // isCurrentAd is checked live, so the ad can tell when a later
                            // load has replaced its handler.
                            val loadedAd = MintegralCloudXNativeAd(
                                handler = handler,
                                campaign = campaign,
                                mbMediaView = mediaView,
                                mbAdChoice = adChoice,
                                iconDrawable = iconDrawable,
                                logger = logger,
                                isCurrentAd = { nativeHandler === handler },
                                layoutNudger = layoutNudger
                            )
                            // If destroy ran while the views were being built, this ad is never
                            // published, and its views are torn down here because destroy could
                            // not see it.
                            val shouldProceed = synchronized(stateLock) {
                                if (isDestroyed) {
                                    false
                                } else {
                                    this@MintegralNativeAdapter.loadedAd = loadedAd
                                    true
                                }
                            }
                            if (!shouldProceed) {
                                loadedAd.destroyViews()
                                return@post
                            }
                            // The creative ID extras come from the handler that loaded this ad.
                            listener?.onNativeAdLoaded(
                                ad = loadedAd,
                                extras = mintegralCreativeIdExtras(handler.creativeIdWithUnitId)
                            )
                        }
                    }
                } catch (_: RejectedExecutionException) {
                    logger.w("Native ad icon fetch skipped because adapter was destroyed")
                }
            }

            /**
             * Unlike onAdLoaded, this callback and the impression and click callbacks are not
             * checked against the current handler; they are forwarded whenever a listener is still
             * set.
             */
            override fun onAdLoadError(error: String?) {
                logger.e("Native ad failed to load for Mintegral placement $placementId: $error")
                val currentListener = listener ?: return
                // The Mintegral error string is mapped to a CloudX error by toMintegralError.
                currentListener.onAdError(toMintegralError(error))
            }

            override fun onLoggingImpression(adType: Int) {
                logger.d("Native ad impression for Mintegral placement: $placementId")
                listener?.onAdImpression()
            }

            override fun onAdClick(campaign: Campaign?) {
                logger.d("Native ad clicked for Mintegral placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdFramesLoaded(frameList: List<Frame>?) {
                logger.d("Native ad frames loaded for Mintegral placement: $placementId")
            }
        }
    }

    // Among these callbacks, only the video click and video start do more than logging.
    private fun createMediaViewListener(
        placementId: String,
        layoutNudger: MintegralMediaViewLayoutNudger?
    ): OnMBMediaViewListener {
        return object : OnMBMediaViewListener {
            override fun onEnterFullscreen() {
                logger.d("Media view entered fullscreen for Mintegral placement: $placementId")
            }

            override fun onExitFullscreen() {
                logger.d("Media view exited fullscreen for Mintegral placement: $placementId")
            }

            override fun onStartRedirection(campaign: Campaign?, url: String?) {
                logger.d("Media view redirection started for Mintegral placement: $placementId")
            }

            override fun onFinishRedirection(campaign: Campaign?, url: String?) {
                logger.d("Media view redirection finished for Mintegral placement: $placementId")
            }

            override fun onRedirectionFailed(campaign: Campaign?, url: String?) {
                logger.d("Media view redirection failed for Mintegral placement: $placementId")
            }

            override fun onVideoAdClicked(campaign: Campaign?) {
                logger.d("Media view video clicked for Mintegral placement: $placementId")
                // A click on the video is reported the same way as a click on the ad itself.
                listener?.onAdClicked()
            }

            override fun onVideoStart() {
                logger.d("Media view video started for Mintegral placement: $placementId")
                // Tells the nudger that playback has begun; it is null for non-video campaigns.
                layoutNudger?.onVideoStarted()
            }
        }
    }

    companion object {
        /**
         * Keys read from localExtras (the first two) and serverExtras (the image timeout).
         */
        private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
        private const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        private const val KEY_IMAGE_TASK_TIMEOUT_SECONDS = "image_task_timeout_seconds"
        private const val DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS = 10

        @VisibleForTesting
        internal fun isSupportedIconUrl(iconUrl: String): Boolean {
            val scheme = runCatching { URI(iconUrl).scheme }
                .getOrNull()
                ?.lowercase(Locale.US)
            return scheme == "http" || scheme == "https"
        }

        @VisibleForTesting
        internal fun fetchIconDrawable(
            context: Context,
            logger: CloudXLogger,
            iconUrl: String?,
            timeoutMillis: Int
        ): Drawable? {
            // Null, blank or non-http(s) URLs return null without any network access, so the ad is
            // built without an icon.
            if (iconUrl.isNullOrBlank()) {
                logger.d("Native ad icon URL is null or blank")
                return null
            }
            if (!isSupportedIconUrl(iconUrl)) {
                logger.w("Rejecting non-http(s) native ad icon URL: $iconUrl")
                return null
            }

            // Any exception from the fetch is logged and turned into null, so a failed icon never
            // fails the ad load.
            return try {
                val iconBitmap = NativeIconLoader.load(URL(iconUrl), timeoutMillis)
                // A null bitmap from the loader also yields a null drawable.
                iconBitmap?.let { BitmapDrawable(context.applicationContext.resources, it) }
            } catch (e: Exception) {
                logger.w("Failed to fetch native ad icon from URL: $iconUrl (${e.message})")
                null
            }
        }
    }
}
