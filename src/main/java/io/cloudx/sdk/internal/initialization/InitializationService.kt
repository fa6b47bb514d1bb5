/*
 * Runs one SDK initialization attempt and returns either the session's CXSdkContext or the first
 * failure. initialize resolves the config, rejects a config whose bidders nothing can serve, and
 * starts the metrics, event and crash trackers. It then wraps the config in a ConfigStore, starts
 * each adapter's initializer without waiting for it, and assembles the context. The config service
 * and the bid token coalescer are handed out through callbacks before the result is returned.
 * SdkCrashHandler is a process-wide uncaught-exception hook, installed when the context's
 * installCrashHandler lambda is called.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.SystemClock
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.AuctionConfigSignalHandler
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigSnapshot
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.debugger.DebuggerTestModeRequest
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.toCloudXError

/**
 * One init attempt: resolves the config, checks that its networks can be served, starts the
 * telemetry trackers and the adapters' initialization, and builds the session's [CXSdkContext].
 */
internal class InitializationService(
    private val adapterFactories: () -> AdapterFactories = { AdapterFactories() },
    private val telemetryMetricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
) {
    private val logger = CXLogger.forComponent("InitializationService")

    // A Failure from config resolution is returned unchanged. A network-check failure is first
    // passed to handleInitFailure. Adapters are only started here, so Success does not mean any
    // adapter is ready yet.
    suspend fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
        publishConfigService: (ConfigService) -> Unit,
        publishBidTokenCoalescer: (BidTokenCollectionCoalescer) -> Unit,
        debuggerTestModeRequest: DebuggerTestModeRequest,
        handOverTrackerRetire: (() -> Unit) -> Unit,
    ): CXResult<CXSdkContext> {
        // Every service built below gets the application context, not the caller's context.
        val appContext = context.applicationContext
        // The same clock is shared by the config service and all three trackers. The same
        // PrivacyService reaches both the config service and the privacy forwarder.
        val trustedClock = TrustedClock()
        val privacyService = PrivacyService()
        val configService = ConfigService.create(
            appContext, appKey, pluginVersion, privacyService, trustedClock, debuggerTestModeRequest,
        )
        // Published before resolveConfig, so the caller holds the service even when resolution
        // fails or takes a long time.
        publishConfigService(configService)

        val config = when (val resolved = configService.resolveConfig()) {
            is CXResult.Failure -> return resolved
            is CXResult.Success -> resolved.value
        }
        // Built once, so the network check, adapter init, privacy forwarder and context all see
        // the same adapter set.
        val factories = adapterFactories()
        checkNetworks(config, factories)?.let { error ->
            configService.handleInitFailure(error)
            return error.toFailure()
        }

        // Telemetry first, so that what follows can be reported.
        val sdkBlockProvider = SDKBlockProvider(appContext, SDK_VERSION, pluginVersion)
        val metricsTracker = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = config.configPayload,
            endpointUrl = config.sdkMetricsEndpointUrl,
            api = MetricsTelemetryApi(appContext, appKey),
            config = config.metrics,
            trustedClock = trustedClock,
        )
        // The tracker is attached now, but its retire action is handed to the caller rather than
        // run here, so the caller decides when this session's tracker is detached.
        telemetryMetricsCollector.attachTracker(metricsTracker)
        handOverTrackerRetire { telemetryMetricsCollector.retireTracker(metricsTracker) }
        val eventTracker = EventTelemetryTracker(EventTelemetryApi(appContext, appKey), config, trustedClock)
        // The crash tracker receives one block made by sdkBlockProvider.create(), while the
        // metrics tracker receives the provider itself.
        val crashTracker = CrashTelemetryTracker.create(
            appContext, sdkBlockProvider.create(), config.configPayload, config.sdkCrashEndpointUrl,
            CrashTelemetryApi(appContext, appKey), trustedClock,
        )

        // The first snapshot is stamped with elapsedRealtime. In-session config apply is on when
        // either the config or CXDebugConfig enables it.
        val store = ConfigStore(
            ConfigSnapshot(config, config.configRevision, 0L, null, SystemClock.elapsedRealtime()),
            inSessionConfigApplyEnabled = config.inSessionConfigApplyEnabled || CXDebugConfig.inSessionConfigApplyEnabled,
        )
        // The store can only be attached after the first snapshot exists, which needs the resolved
        // config.
        configService.attachStore(store)

        // The registry is created before any initializer starts, so their callbacks always have a
        // target.
        val readiness = AdapterReadinessRegistry()
        initializeAdapters(appContext, config, factories, readiness)

        val coalescer = BidTokenCollectionCoalescer()
        publishBidTokenCoalescer(coalescer)

        return CXSdkContext(
            configuration = CloudXInitializationConfiguration(appKey, pluginVersion),
            configService = configService,
            configStore = store,
            auctionConfigSignalHandler = AuctionConfigSignalHandler(store, eventTracker::trackError),
            adapterFactories = factories,
            adapterReadiness = readiness,
            bidTokenCoalescer = coalescer,
            metricsTelemetryTracker = metricsTracker,
            eventTelemetryTracker = eventTracker,
            crashTelemetryTracker = crashTracker,
            privacyForwarder = PrivacyForwarder(appContext, factories, privacyService),
            waterfallStartCoordinator = WaterfallRequestStartCoordinator(),
            installCrashHandler = { SdkCrashHandler.install(crashTracker) },
        ).toSuccess()
    }

    /**
     * NO_NETWORKS_CONFIGURED when the config names no bidder; NO_ADAPTERS_FOUND when none of its
     * bidders can be served: CloudX's own bids by the SDK's renderer, the others by an adapter.
     */
    private fun checkNetworks(config: Config, factories: AdapterFactories): CloudXError? {
        if (config.bidders.isEmpty()) {
            return CloudXErrorCode.NO_NETWORKS_CONFIGURED.toCloudXError("The config names no networks")
        }
        // CloudX is served by the SDK's renderer, so a config naming only CloudX passes with no
        // adapters at all. One served bidder is enough; unserved bidders are not rejected here.
        val served = config.bidders.keys.filter { it == AdNetwork.CloudX || it in factories.networks }
        if (served.isEmpty()) {
            // For example, if the config names only Meta and Meta is not in factories.networks,
            // the message reads "No adapter for" followed by Meta's networkName.
            return CloudXErrorCode.NO_ADAPTERS_FOUND.toCloudXError(
                "No adapter for ${config.bidders.keys.joinToString { it.networkName }}",
            )
        }
        return null
    }

    /** Starts each configured network's initializer on the thread it asks for; loads wait on [readiness]. */
    private fun initializeAdapters(
        context: Context,
        config: Config,
        factories: AdapterFactories,
        readiness: AdapterReadinessRegistry,
    ) {
        // Iterates the config's bidders, not the installed adapters. An installed network the
        // config does not name is never started. A configured network without an initializer, such
        // as CloudX or Pangle, gets no readiness mark at all.
        for ((network, bidder) in config.bidders) {
            val initializer = factories.initializers[network] ?: continue
            // Marked before launch, so the network is already started when its listener can call
            // markReady or markFailed.
            readiness.markStarted(network)
            val listener = object : CloudXAdapterInitListener {
                override fun onInitialized() = readiness.markReady(network)
                override fun onInitializationFailed(error: CloudXError) {
                    logger.w("${network.networkName} adapter failed to initialize: ${error.formattedMessage}")
                    readiness.markFailed(network)
                }
            }
            val params = AdapterParamsFactory.createInitParams(
                context, bidder.initData, config.deviceConfig.test, listener, network.networkName,
            )
            // An exception thrown by initialize is routed into the same failure callback.
            // Readiness then records Failed instead of the exception escaping onto the main thread
            // or ending the init thread.
            val run = {
                try {
                    initializer.initialize(params)
                } catch (e: Exception) {
                    listener.onInitializationFailed(e.toCloudXError())
                }
            }
            // MAIN initializers go through ThreadUtils.runOnMain. Every other network gets its own
            // named thread, so initializers run without this coroutine waiting for them.
            if (initializer.initThreadRequirement == CloudXAdapterThreadRequirement.MAIN) {
                ThreadUtils.runOnMain(run)
            } else {
                Thread(run, "CloudXAdapterInit-${network.networkName}").start()
            }
        }
    }
}

/** Keeps a crash of the SDK's own code for the next launch, then hands it on to the app's handler. */
internal object SdkCrashHandler {
    /**
     * Written by install and read on whichever thread crashes, so the handler sees the tracker set
     * most recently.
     */
    @Volatile
    private var tracker: CrashTelemetryTracker? = null

    /**
     * A repeat call only swaps in the new session's tracker. The default handler is replaced only
     * on the first call, so sessions never stack handlers.
     */
    fun install(crashTracker: CrashTelemetryTracker) {
        val installed = tracker != null
        tracker = crashTracker
        if (installed) return
        // The handler found at first install is called after caching, so whatever handled uncaught
        // exceptions before still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (throwable.stackTrace.any { it.className.startsWith("io.cloudx.") }) {
                // Wrapped in runCatching, so a failure while caching cannot keep the previous
                // handler from running.
                runCatching { tracker?.cacheCrash(throwable.toString(), throwable.stackTraceToString()) }
            }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
