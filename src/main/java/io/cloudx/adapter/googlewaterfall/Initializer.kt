/*
 * Starts the Google waterfall adapter. On an IO coroutine it reads the AdMob application ID from
 * manifest meta-data, reports success or failure to the init listener, and then starts MobileAds.
 * When MobileAds completes, onInitializationComplete turns the server-provided placements into a
 * PreloaderRegistry for the fullscreen formats and, when needed, a GooglePrefetchWorker, replacing
 * any earlier ones kept in PreloaderHolder and WorkerHolder. Both are started through a
 * ForegroundGate on the process lifecycle. That gate is kept in foregroundGate, so each new wiring
 * first detaches the previous one, and runOnMain performs every attach and detach on the main
 * thread.
 */
package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig

import io.cloudx.adapter.googlecommon.ForegroundGate
import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.adapter.googlewaterfall.prefetch.AdViewLoader
import io.cloudx.adapter.googlewaterfall.prefetch.NativeLoader
import io.cloudx.adapter.googlewaterfall.prefetch.appOpenPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.interstitialPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.rewardedPreloaderFacade
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Google waterfall adapter top-level initializer.
 *
 * ### Init lifecycle
 *
 * 1. [initialize] may be called on any thread ([CloudXAdapterThreadRequirement.ANY]).
 *    We read the AdMob `APPLICATION_ID` from manifest meta-data and then call
 *    `MobileAds.initialize(context, …)`.
 * 2. On completion, build the preloader registry for the fullscreen formats and a
 *    [GooglePrefetchWorker] for banner, MREC and native placements.
 * 3. Both are started on the first process foreground; the worker is paused and resumed
 *    with the process lifecycle.
 *
 * Test seams (`ioDispatcher`, `processLifecycle`) let tests replace the dispatcher and the
 * process lifecycle.
 */
object Initializer : CloudXAdapterInitializer() {

    override val initThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.ANY

    /**
     * Only these formats go to the prefetch worker; Interstitial, Rewarded and AppOpen are served
     * by the preloader registry instead.
     */
    private val WORKER_FORMATS: Set<PlacementFormat> = setOf(
        PlacementFormat.Banner,
        PlacementFormat.Mrec,
        PlacementFormat.Native,
    )

    /**
     * Tests replace this to run the manifest lookup and init coroutine on a controlled dispatcher.
     */
    @VisibleForTesting
    internal var ioDispatcher: CoroutineContext = Dispatchers.IO

    @VisibleForTesting
    internal var processLifecycle: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle }

    @Volatile
    private var foregroundGate: ForegroundGate? = null

    override fun initialize(params: CloudXAdapterInitParams) {
        val context: Context = params.context
        val logger: CloudXLogger = params.logger
        val listener: CloudXAdapterInitListener = params.listener
        val serverExtras: Bundle = params.serverExtras

        val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
        scope.launch {
            // Any failure, such as the package not being found, is caught and treated the same as
            // a missing ID.
            val appId: String? = try {
                val ai: ApplicationInfo = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA,
                )
                ai.metaData?.getString(APP_ID_META_KEY)
            } catch (e: Throwable) {
                null
            }

            // A blank value like " " counts as missing, so failure is reported and MobileAds is
            // never started.
            if (appId.isNullOrBlank()) {
                logger.e("AdMob APPLICATION_ID missing from publisher manifest. See https://developers.google.com/admob/android/quick-start")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                        "APPLICATION_ID missing from manifest"
                    )
                )
                return@launch
            }

            // Success is reported once a usable ID exists, before MobileAds has finished, so a
            // later MobileAds failure does not change it.
            listener.onInitialized()

            // Main.immediate runs inline if already on main; afterwards the coroutine returns to
            // ioDispatcher for MobileAds.initialize.
            withContext(Dispatchers.Main.immediate) {
                onMainThreadInitialized(logger)
            }

            try {
                val config = InitializationConfig.Builder(appId).build()
                // The completion callback makes no thread guarantee here, so the work is moved
                // back onto the main thread.
                MobileAds.initialize(context, config) {
                    scope.launch(Dispatchers.Main.immediate) {
                        onInitializationComplete(context, serverExtras, params)
                    }
                }
            } catch (t: Throwable) {
                // A throw here only disables prefetch; the listener has already been told
                // initialization succeeded.
                logger.e("MobileAds.initialize threw; Google prefetch disabled", t)
            }
        }
    }

    @VisibleForTesting
    internal fun onInitializationComplete(
        context: Context,
        serverExtras: Bundle,
        params: CloudXAdapterInitParams,
    ) {
        val logger: CloudXLogger = params.logger
        logger.d("MobileAds.initialize complete (${MobileAds.getVersion()})")
        // Detaches any gate left from an earlier completion, so a stale registry or worker cannot
        // start on the next foreground.
        unwireProcessLifecycle()

        val placements = serverExtras
            .getAdmobPlacements()
            .dropGamPlacements(logger)

        // With no placements, any earlier worker and registry are shut down and cleared, and
        // because the gate was detached above, nothing is wired.
        if (placements.isEmpty()) {
            logger.d("No googleWaterfallPlacements provisioned; adapter idle")
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found at init-complete with no placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            PreloaderHolder.get()?.let {
                it.shutdown()
                PreloaderHolder.set(null)
            }
            return
        }

        // The old registry is cleared now, but the new one is put into PreloaderHolder only in
        // onFirstStart, so the holder stays null until the first foreground.
        PreloaderHolder.get()?.let {
            logger.w("Existing PreloaderRegistry found at init-complete; shutting down before replacing")
            it.shutdown()
            PreloaderHolder.set(null)
        }

        val registry = PreloaderRegistry(
            preloadersByType = mapOf(
                PlacementFormat.Interstitial to interstitialPreloaderFacade(),
                PlacementFormat.Rewarded to rewardedPreloaderFacade(),
                PlacementFormat.AppOpen to appOpenPreloaderFacade(),
            ),
            logger = logger,
        )

        val workerPlacements = placements.filter { it.format in WORKER_FORMATS }
        if (workerPlacements.isEmpty()) {
            logger.d("No banner/native placements; GooglePrefetchWorker not started")
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found with no banner/native placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            // The registry is still wired with the full placement list, and the gate simply has no
            // worker to start, pause or resume.
            wireProcessLifecycle(logger, registry, placements, worker = null)
            return
        }

        logger.d("Creating GooglePrefetchWorker with ${workerPlacements.size} placements")
        // The worker's coroutines run on the main thread; SupervisorJob isolates failures between
        // its child jobs.
        val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val worker = GooglePrefetchWorker(
            placements = workerPlacements,
            logger = logger,
            scope = workerScope,
            adLoaderFactory = { cfg ->
                when (cfg.format) {
                    // Each call builds a fresh AdView; adSizeFor maps Banner to BANNER and Mrec to
                    // MEDIUM_RECTANGLE.
                    PlacementFormat.Banner, PlacementFormat.Mrec -> AdViewLoader(
                        adView = AdView(context),
                        adUnitId = cfg.adUnitId,
                        adSize = cfg.adSizeFor(),
                        logger = logger,
                    )
                    PlacementFormat.Native -> NativeLoader(cfg.adUnitId, logger)
                    // Unreachable in practice, because workerPlacements holds only WORKER_FORMATS
                    // entries.
                    PlacementFormat.Interstitial,
                    PlacementFormat.Rewarded,
                    PlacementFormat.AppOpen,
                    -> error(
                        "fullscreen format ${cfg.format} is served from the preloader registry"
                    )
                }
            },
        )

        // The previous worker is shut down before the holder is overwritten; the new worker starts
        // only on the first foreground.
        WorkerHolder.get()?.let {
            logger.w("Existing GooglePrefetchWorker found at init-complete; shutting down before replacing")
            it.shutdown()
        }

        WorkerHolder.set(worker)
        wireProcessLifecycle(logger, registry, placements, worker)
    }

    private fun PlacementConfig.adSizeFor(): AdSize = when (format) {
        PlacementFormat.Banner -> AdSize.BANNER
        PlacementFormat.Mrec -> AdSize.MEDIUM_RECTANGLE
        PlacementFormat.Native,
        PlacementFormat.Interstitial,
        PlacementFormat.Rewarded,
        PlacementFormat.AppOpen,
        -> error("adSizeFor called for non-AdView format $format")
    }

    private fun wireProcessLifecycle(
        logger: CloudXLogger,
        registry: PreloaderRegistry,
        placements: List<PlacementConfig>,
        worker: GooglePrefetchWorker?,
    ) {
        // Keeps at most one gate attached, even when called without the earlier unwire.
        unwireProcessLifecycle()
        val gate = ForegroundGate(
            lifecycle = processLifecycle(),
            onFirstStart = {
                logger.d("Process foreground; starting Google prefetch")
                registry.startAll(placements)
                PreloaderHolder.set(registry)
                worker?.start()
            },
            onResume = { worker?.resumeAll() },
            onPause = { worker?.pauseAll() },
        )
        // Stored before the attach is posted, so an unwire that follows still finds and detaches
        // this gate.
        foregroundGate = gate
        // Lifecycle observers must be added on the main thread, which runOnMain ensures.
        runOnMain {
            gate.attach()
            // If the gate has not started by now, the process is not yet foreground and prefetch
            // waits for ON_START.
            if (!gate.hasStarted) {
                logger.d("Process not foreground; Google prefetch deferred to first ON_START")
            }
        }
    }

    @VisibleForTesting
    internal fun unwireProcessLifecycle() {
        // The field is cleared at once, even though the detach itself may run later on the main
        // thread.
        val previous = foregroundGate ?: return
        foregroundGate = null
        runOnMain {
            // Errors from detach are swallowed, so unwiring never throws into its caller.
            runCatching { previous.detach() }
        }
    }

    /**
     * Runs inline on the main looper and otherwise posts to it. Posts run in order, so an unwire
     * followed by a wire from a background thread detaches the old gate before attaching the new
     * one.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post { block() }
        }
    }

    /** Runs on the main thread once init is reported, before MobileAds starts. */
    private fun onMainThreadInitialized(logger: CloudXLogger) {
        logger.d("Google waterfall adapter initialized; starting MobileAds")
    }

    private const val APP_ID_META_KEY = "com.google.android.gms.ads.APPLICATION_ID"
}
