/*
 * Runs one SDK instance: construction launches startLifecycle, which clears state left by another
 * backend, loads the remote config, builds the device identity and request headers, and resolves
 * the first status. When startLifecycle ends, it may launch identity retries and a delayed
 * compatibility report. The current state sits in the volatile status field and is written through
 * applyStatus under statusMutex (via withStatusLock), while linkMutex keeps server status
 * resolutions from overlapping. Entry points such as startLinking, engage and the notification
 * calls check status first and report refusals through Gartelor callbacks. Linking opens another
 * app, the browser or an in-app WebView whose callbacks re-fetch status, and shutdown dismisses
 * any screen, flushes events and cancels the scope.
 */
package co.gartelor.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorNotAvailableReason
import co.gartelor.sdk.api.GartelorPlacementType
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.verbose
import co.gartelor.sdk.api.warning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass

/**
 * Main SDK orchestrator coordinating configuration fetching, status resolution,
 * event tracking, in-app screens and account linking.
 *
 * Shut down via [shutdown].
 */
internal class SdkCore(
    context: Context,
    internal val scope: CoroutineScope,
    internal val config: GartelorConfig,
    internal val configSource: LinkingStrategyManager,
    internal val statusFetcher: SuspendRunner,
    internal val sessionManager: SdkStateStore,
    internal val eventTracker: RefreshScheduler,
    internal val progressState: ProgressHolder,
    internal val adTrackingOptOutStore: ContextLoader,
    internal val identifierResolver: IdentifierResolver,
    internal val lifecycleHooks: GartelorLifecycleManager,
    internal val httpRequester: HttpRequester,
    deviceIdentity: DeviceIdentity,
    internal val backendStore: CachedStore,
    internal val trackingEventsStore: TrackingEventsStore,
    internal val logger: GartelorLogger,
) {
    /**
     * init attaches this resolver to the context and shutdown detaches it;
     * requireForegroundActivity asks it for the Activity that hosts WebView screens.
     */
    internal val activityResolver = ActivityResolver(logger)
    /**
     * Built from the configured backend and shared by the screen presenter and every
     * StatusMapper.mapStatus call below.
     */
    internal val backendClient = HostAllowlist(config.backend)
    /**
     * Its currentScreen is checked before every presentation, so only one in-app screen is shown
     * at a time; shutdown also uses its pendingResult, activePresenter and pendingCancel.
     */
    internal val inAppScreens =
        InAppScreenPresenter(logger, activityResolver, backendClient)
    /**
     * Used only by the app_or_webview strategy; a non-null result from openLinkInApp means an app
     * route was taken.
     */
    internal val appLauncher = LinkingHandler(logger)

    /**
     * Read without a lock by the entry points for their checks; writes go through applyStatus. It
     * starts as NotInitialized, which reportCompatibility treats as "skip".
     */
    @Volatile
    internal var status = SdkScreenState(status = GartelorStatus.NotInitialized)

    /**
     * Builds the full header map for an identity and a feature set from the constructor context
     * and config; it is called here for the initial headers and again in applyCollectionSettings.
     */
    internal val disabledFeaturesMapper = { identity: DeviceIdentity, features: Set<GartelorFeature> ->
        HttpHeadersBuilder(context, config, identity, features).buildHeaders()
    }

    /**
     * Starts as the app's own setting and is replaced by parseDisabledFeatures once the remote
     * config loads; later header builds read this value.
     */
    @Volatile
    internal var disabledFeatures = config.disabledFeatures

    /** Device identity after applying the collection settings (null until resolved). */
    @Volatile
    internal var resolvedIdentity: DeviceIdentity? = null

    /**
     * Initial headers from the constructor identity, reduced to allowedHeaders while keeping build
     * order. The map is replaced as a whole rather than edited, so a screen that already received
     * it keeps a consistent set.
     */
    @Volatile
    internal var headers: LinkedHashMap<String, String> =
        disabledFeaturesMapper(deviceIdentity, config.disabledFeatures)
            .filterTo(LinkedHashMap()) { it.key in allowedHeaders }

    /** Collection settings from the remote config (null until loaded). */
    @Volatile
    internal var backendConfig: OpportunisticIdCollection? = null

    /**
     * Identity retry loop from withStatusRetries; cancelled at the start of each startLifecycle
     * and in shutdown.
     */
    var notificationJob: Job? = null

    /**
     * Delayed reportCompatibility job, cancelled on restart and shutdown like notificationJob.
     */
    @Volatile
    internal var compatibilityJob: Job? = null

    /**
     * Taken from the constructor identity; startLifecycle passes it as the alid only when the
     * remote config asks for one to be generated.
     */
    internal val sessionToken = deviceIdentity.alid

    /** Serializes status resolution and the check after returning from linking. */
    internal val linkMutex = Mutex()

    /** Tracks whether a state transition is in progress. */
    internal val transitioning = AtomicBoolean(false)

    /** Whether linking continues outside the SDK (in the Freecash app or the system browser). */
    internal val screenOpen = AtomicBoolean(false)

    /** The last linking URL applied together with a status. */
    @Volatile
    internal var lastUrl: String? = null

    /** URL of the last in-app screen, cleared when a screen is dismissed. */
    @Volatile
    internal var cachedUrl: String? = null

    /**
     * Routes host lifecycle events into this instance; preflightLinkUrl also reads its context to
     * find the screen orientation.
     */
    internal val appLifecycleTracker =
        AppLifecycleTracker(
            context = context,
            scope = scope,
            onForeground = { ForegroundRefreshCoroutine(this, context).run(it) },
            onBackground = { BackgroundHandler(this).handle(it) },
            onTaskRemoved = { stopLifecycle(it) },
            onOrientationChanged = ForegroundSyncLambda(this),
            logger = logger,
        )

    /**
     * These getters return the same objects as the constructor properties under other names;
     * flushTask builds a new FlushTask on every read.
     */
    internal val optOutStore get() = adTrackingOptOutStore
    internal val messagePoller get() = sessionManager
    internal val eventDispatcher get() = eventTracker
    internal val activeScreen get() = inAppScreens
    internal val flushTask get() = FlushTask(this)

    /** Starts following the host's lifecycle: foreground refreshes, background flushes. */
    fun start() {
        // The tracker callback is started on the main dispatcher.
        scope.launch(Dispatchers.Main, block = ForegroundCheckLambda(appLifecycleTracker))
    }

    /**
     * startLifecycle is launched into the scope instead of run here, so construction returns
     * without waiting for the config fetch.
     */
    init {
        scope.launch { startLifecycle() }
        activityResolver.attach(context)
    }

    /** Serializes status mutations so they apply in order. */
    internal val statusMutex = Mutex()

    companion object {
        // With the first immediate attempt, withStatusRetries makes up to six refreshIdentity
        // calls, waiting 1+2+4+8+15 = 30 seconds in total between them.
        internal val retryDelays = listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L)

        // Only these names reach in-app screens through headers; httpRequester gets the unfiltered
        // map.
        internal val allowedHeaders =
            setOf(
                // Core identification
                "User-Agent",
                "X-Integration-Key",
                "X-Sdk-Version",
                "X-Sdk-Platform",
                // Device attribution identifiers
                "X-Gaid",
                "X-Asid",
                "X-Adid",
                "X-Afid",
                "X-Tjid",
                "X-Oaid",
                "X-Alid",
                // Device fingerprint
                "X-App-Bundle-Id",
                "X-App-Version",
                "X-Os-Version",
                "X-Device-Model",
                // Locale and feature negotiation
                "Accept-Language",
                "X-Disabled-Features",
            )
    }

    /**
     * False until both the resolved identity and the remote collection settings exist, so before
     * the config loads or after a config failure no retry job is launched.
     */
    fun isEligibleForPolling(): Boolean {
        val detection = resolvedIdentity ?: return false
        val config = backendConfig ?: return false
        return status.status !is GartelorStatus.Disabled &&
            identifierResolver.needsResolution(
                detection,
                config,
            )
    }

    /**
     * resolvedIdentity is set first, then headers are rebuilt with the current disabledFeatures,
     * so a later remote feature list is reflected in both header maps.
     */
    internal fun applyCollectionSettings(settings: DeviceIdentity) {
        resolvedIdentity = settings
        val mapped =
            disabledFeaturesMapper(
                settings,
                disabledFeatures,
            )
        // httpRequester receives the full mapped set. Only the allowlisted subset goes to in-app
        // screens.
        httpRequester.headers = mapped
        headers = mapped.filterTo(LinkedHashMap()) { it.key in allowedHeaders }
    }

    /**
     * transitioning makes refreshIdentity return false while a start runs. Clearing backendConfig
     * keeps retries and isEligibleForPolling off until the new config loads, and jobs from a
     * previous start are cancelled.
     */
    internal suspend fun startLifecycle() {
        transitioning.set(true)
        backendConfig = null
        notificationJob?.cancel()
        compatibilityJob?.cancel()
        // Declared outside the try so the finally block can launch the compatibility check only
        // when the config supplied a non-empty Android SDK list.
        var knownSdks: Map<String, String>? = null
        try {
            val customUrl = config.backend.url
            if (customUrl != null) {
                logger.warning(
                    "Gartelor.Lifecycle",
                    "Custom backend in use: $customUrl. Keep it out of release builds.",
                )
            }

            // The result holds true when state was dropped; a failure is only logged and startup
            // continues, with the drop retried on the next start.
            val dropped = switchBackend(backendStore, trackingEventsStore, config.backend)
            if (dropped.getOrNull() == true) {
                logger.info("Gartelor.Lifecycle", "Backend changed - dropped the messages cursor and the queued events")
            }
            dropped.exceptionOrNull()?.let {
                logger.warning(
                    "Gartelor.Lifecycle",
                    "Failed to drop another backend's state, retrying on the next start: $it",
                )
            }

            val accountId = config.accountId
            // Runs before the config fetch, with the account id from the app config.
            AccountChangeTokenReset(sessionManager, accountId).run()

            // On failure handleConfigFailure switches to Disabled and the return still passes
            // through finally, where the null backendConfig and knownSdks start no jobs.
            val configResult = configSource.persistLinkingStrategy()
            val configError = configResult.exceptionOrNull()
            if (configError != null) {
                handleConfigFailure(configError)
                return
            }
            val remoteConfig = configResult.getOrThrow()

            logger.info("Gartelor.Lifecycle", "Config loaded successfully")
            // The server interval and the parsed disabled features are pushed into sessionManager
            // before any identity work.
            sessionManager.applyServerInterval(remoteConfig.pollingIntervalSeconds)
            disabledFeatures = parseDisabledFeatures(remoteConfig.disabledFeatures)
            sessionManager.flags = disabledFeatures
            // An empty map counts as absent, so no compatibility job starts for it.
            knownSdks = remoteConfig.compatibilityCheck?.android?.takeIf { it.isNotEmpty() }

            val settings = remoteConfig.opportunisticIdCollection
            backendConfig = settings
            // The alid is persisted and used only when the remote config's alid.generate is set;
            // otherwise the identifiers are built without one.
            val alid =
                if (remoteConfig.alid.generate) {
                    lifecycleHooks.persistAlid()
                    sessionToken
                } else {
                    null
                }
            // Headers are rebuilt from the identity before the empty check, so they reflect the
            // collection settings even when startup stops here.
            val identity = identifierResolver.buildIdentifiers(config, settings, alid)
            applyCollectionSettings(identity)
            // With no identifiers, the status is set silently to NotAvailable(UNKNOWN), an
            // InvalidState error is reported, and status resolution and the preflight events are
            // skipped.
            if (identity.isEmpty) {
                logger.warning(
                    "Gartelor.Lifecycle",
                    "No device or partner identifiers available after applying collection settings",
                )
                applyStatus(
                    SdkScreenState(status = GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN)),
                    false,
                    null,
                )
                Gartelor.invokeOnError(
                    GartelorError.InvalidState("Operation not allowed: No device or partner identifiers available"),
                )
                return
            }
            // strict = true reports even an offline failure as an error at startup. notify = true
            // broadcasts the first resolved status through onStatusChanged.
            resolveStatus(strict = true, notify = true, wait = false)
            // Runs after the status resolution, so session_start is queued after the first status
            // has been applied or has failed.
            preflightLinkUrl()
        } finally {
            // Clear the transitioning flag on every exit path from the try block,
            // including CancellationException, so startup cannot wedge.
            transitioning.set(false)
            // Runs after transitioning is cleared, so the first refreshIdentity in the new job is
            // not blocked by the start itself.
            if (isEligibleForPolling()) {
                notificationJob = scope.launch { withStatusRetries() }
            }
            val sdks = knownSdks
            if (sdks != null) {
                compatibilityJob = scope.launch { reportCompatibility(sdks) }
            }
        }
    }

    /**
     * Refreshes the device identity, retrying with backoff while it still needs resolution.
     */
    internal suspend fun withStatusRetries() {
        // The first attempt runs at once, and any false result ends the loop. For example, if
        // identifiers appear after the 2-second wait, the third call returns false and no further
        // delays run.
        if (!refreshIdentity()) return
        for (d in retryDelays) {
            delay(d)
            if (!refreshIdentity()) return
        }
    }

    /**
     * Refreshes the device identity once. Returns true while the identity still needs resolution.
     */
    internal suspend fun refreshIdentity(): Boolean {
        // Returns false, ending the retries, when the config or identity is missing, a start is
        // running, or the status is Disabled or Linked.
        val identity = resolvedIdentity ?: return false
        val settings = backendConfig ?: return false
        if (transitioning.get() ||
            status.status is GartelorStatus.Disabled ||
            status.status is GartelorStatus.Linked
        ) {
            return false
        }
        if (!identifierResolver.needsResolution(identity, settings)) return false
        // resolveMissingIds can suspend, so the reference checks below detect a restart that ran
        // meanwhile.
        val refreshed = identifierResolver.resolveMissingIds(identity, settings)
        // Drop the result if a restart replaced the identity or settings meanwhile.
        if (resolvedIdentity !== identity || backendConfig !== settings) return false
        // An unchanged identity keeps the retries going without touching headers or status.
        if (refreshed == identity) return true
        applyCollectionSettings(refreshed)
        // Status is re-resolved only while no in-app screen is shown and no linking is continuing
        // outside the SDK; wait = true queues behind any running resolution instead of skipping.
        if (inAppScreens.currentScreen == null && !screenOpen.get()) {
            resolveStatus(strict = false, notify = true, wait = true)
        }
        // True while the refreshed identity still needs resolution, which keeps withStatusRetries
        // going.
        return identifierResolver.needsResolution(refreshed, settings)
    }

    /**
     * Applies a new status under the status lock and broadcasts it when [didChange] is set
     * and the status changed.
     */
    suspend fun applyStatus(
        newStatus: SdkScreenState,
        didChange: Boolean,
        linkUrl: String?,
    ) {
        // Used for the startup, NotAvailable and Disabled transitions, where no listener should be
        // notified.
        if (!didChange) {
            // didChange = false updates the state silently.
            withStatusLock {
                status = newStatus
                if (linkUrl != null) lastUrl = linkUrl
            }
            return
        }
        // LinkingStateUpdate drops stale answers, notifies a changed status (or raw reason) and
        // announces a completed link; the lock's NonCancellable context lets the callbacks finish.
        val linked = withStatusLock { LinkingStateUpdate(this, linkUrl, newStatus, newStatus.status, true)() }
        if (linked) scope.launch(block = linkCompletedSuspendLambda())
    }

    /**
     * Called when a screen request meets an active screen; the request is dropped, not queued.
     */
    internal fun logScreenAlreadyActive(screen: GartelorScreen) {
        logger.debug("Gartelor.WebView", "$screen requested while another in-app screen is already active - not shown")
    }

    /**
     * Used for reward-hub and other screens; logLinkResult below covers the linking WebView with
     * its own tag.
     */
    internal fun logScreenResult(
        screen: GartelorScreen,
        result: GartelorInAppScreenResult,
    ) {
        when (result) {
            is GartelorInAppScreenResult.Completed -> logger.info("Gartelor.WebView", "$screen screen closed by web client, refreshing status...")
            is GartelorInAppScreenResult.Cancelled -> logger.info("Gartelor.WebView", "$screen screen cancelled by user, refreshing status...")
            is GartelorInAppScreenResult.Failed -> logger.error("Gartelor.WebView", "$screen screen failed: ${result.reason}")
        }
    }

    internal fun logLinkResult(result: GartelorInAppScreenResult) {
        when (result) {
            is GartelorInAppScreenResult.Completed -> logger.info("Gartelor.Linking", "WebView closed by web client, verifying status...")
            is GartelorInAppScreenResult.Cancelled -> logger.info("Gartelor.Linking", "Linking cancelled by user, verifying status...")
            is GartelorInAppScreenResult.Failed -> logger.error("Gartelor.Linking", "Linking failed: ${result.reason}")
        }
    }

    /**
     * Starts the notification polling schedule. Requires status [GartelorStatus.Linked].
     */
    suspend fun startNotificationPolling() {
        // Disabled returns quietly, and every other non-Linked status is reported as InvalidState
        // naming the current status class.
        if (status.status is GartelorStatus.Disabled) return
        if (status.status !is GartelorStatus.Linked) {
            Gartelor.invokeOnError(
                GartelorError.InvalidState(
                    "Operation not allowed: startNotificationPolling requires status Linked, current status is ${status.status::class.simpleName}",
                ),
            )
            return
        }
        sessionManager.persistPollingFlag(true)
        sessionManager.startPeriodicSending()
    }

    /**
     * Stops the notification polling schedule. A later [startNotificationPolling] call restarts it.
     */
    suspend fun stopNotificationPolling() {
        // Unlike starting, stopping needs no Linked status; only Disabled makes it a no-op.
        if (status.status is GartelorStatus.Disabled) return
        sessionManager.persistPollingFlag(false)
        sessionManager.stopPolling()
    }

    /** Fetches notifications. No-op when the SDK is [GartelorStatus.Disabled]; requires [GartelorStatus.Linked]. */
    suspend fun fetchNotifications() {
        if (status.status is GartelorStatus.Disabled) return
        if (status.status !is GartelorStatus.Linked) {
            Gartelor.invokeOnError(
                GartelorError.InvalidState(
                    "Operation not allowed: fetchNotifications requires status Linked",
                ),
            )
            return
        }
        // Once Linked, the fetch is delegated to sessionManager.suspendPolling.
        sessionManager.suspendPolling()
    }

    /**
     * Fetches linking status during a WebView session and applies it.
     *
     * Failures are logged rather than thrown so a transient error (e.g. offline) never aborts the WebView
     * session and the last known status stays in place.
     */
    internal suspend fun syncStatusDuringWebView() {
        // Applied with didChange = true, so listeners hear a changed status while the WebView is
        // still open.
        val result = statusFetcher.runSuspending()
        result.onSuccess { remote ->
            val newStatus = StatusMapper.mapStatus(remote, backendClient, unsupportedStatusLogger(this))
            val link =
                remote.value?.let {
                    DateTimeNormalizer.normalizeTimestamp(it)
                }
            applyStatus(newStatus, true, link)
            logger.info("Gartelor.WebView", "Status synced during WebView session")
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            // An offline failure is a warning and any other is an error, but neither reaches the
            // host's error callback here.
            val level = if (error is OfflineException) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR
            logger.log(level, "Gartelor.WebView", "Status sync during WebView session failed: $error")
        }
    }

    /**
     * Tracks the session start with the orientation and the installed known SDKs,
     * then the link URL preflight parameters if there are any.
     */
    internal suspend fun preflightLinkUrl() {
        // Orientation comes from the current resources configuration; only landscape differs, so
        // any other value is reported as portrait.
        val context = appLifecycleTracker.context
        val isLandscape =
            context.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
        val orientation = if (isLandscape) "landscape" else "portrait"

        // The detected list is cached on AttributionSdkRegistry, so classes are probed only while
        // it is null. Class.forName with initialize = false checks presence without running static
        // initializers, and a lookup failure counts as absent.
        @Suppress("UNCHECKED_CAST")
        var installed = AttributionSdkRegistry.detectedSdks as List<String>?
        if (installed == null) {
            installed =
                (AttributionSdkRegistry.SDK_CLASS_NAMES as Map<String, String>)
                    .filterValues { className ->
                        runCatching { Class.forName(className, false, SdkCore::class.java.classLoader) }.isSuccess
                    }.keys
                    .toList()
            AttributionSdkRegistry.detectedSdks = installed
        }
        eventTracker.enqueueEvent("session_start", SessionStart(orientation, installed).buildPayload())

        // session_start is queued regardless; the preflight event is queued only when there are
        // valid attribution parameters.
        val params = (AttributionParams.validParams(config) as List<Pair<String, String>>).takeIf { it.isNotEmpty() } ?: return
        eventTracker.enqueueEvent(
            "link_url_preflight",
            buildJsonObject { params.forEach { (k, v) -> put(k, v) } },
        )
    }

    /**
     * Re-fetches linking status from the server after a linking flow completes.
     */
    internal suspend fun fetchStatusAfterLinking(): Result<Unit> {
        // After shutdown has cancelled the scope, the fetched result is dropped and success is
        // returned, so callers report nothing.
        val result = statusFetcher.runSuspending()
        if (!scope.isActive) return Result.success(Unit)
        val error = result.exceptionOrNull()
        if (error != null) {
            val level = if (error is OfflineException) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR
            logger.log(level, "Gartelor.Linking", "Post-linking status fetch failed: $error")
            // The failure is returned for the caller to act on; onLinkingReturned turns it into a
            // link_failed event.
            return Result.failure(error)
        }
        val remote = result.getOrThrow()
        val newStatus = StatusMapper.mapStatus(remote, backendClient, unsupportedStatusLogger(this))
        val link =
            remote.value?.let {
                DateTimeNormalizer.normalizeTimestamp(it)
            }
        applyStatus(newStatus, true, link)
        logger.info("Gartelor.Linking", "Post-linking status: ${this.status.status}")
        return Result.success(Unit)
    }

    /**
     * Starts the account linking flow.
     * Resolves the linking strategy, builds a tracking URL, and opens the Freecash app,
     * the system browser or the linking WebView.
     *
     * @param context Android context or activity for launching the linking screen.
     * @param placementType Which placement the host app used to trigger the flow.
     */
    suspend fun startLinking(
        context: Context,
        placementType: GartelorPlacementType,
    ) {
        // Disabled is reported as SdkDisabled rather than InvalidState, before the strategy is
        // read.
        if (status.status is GartelorStatus.Disabled) {
            Gartelor.invokeOnError(GartelorError.SdkDisabled())
            return
        }

        // Any unknown or missing strategy falls back to system_browser, while the raw value is
        // kept for telemetry; for example a configured "app" gives strategy "system_browser" and
        // strategy_configured "app".
        val configured = configSource.fetchLinkStatus()
        val strategy =
            when (configured) {
                "system_browser", "webview", "app_or_webview" -> configured
                else -> "system_browser"
            }
        // One snapshot supplies both the eligibility check and the linking URL, so a concurrent
        // status change cannot mix two states.
        val snapshot = status
        if (snapshot.status !is GartelorStatus.Eligible) {
            val reason =
                "startLinking requires status Eligible, current status is " +
                    snapshot.status::class.simpleName
            logger.debug("Gartelor.Linking", reason)
            Gartelor.invokeOnError(GartelorError.InvalidState("Operation not allowed: $reason"))
            return
        }

        val linkUrl = snapshot.linkingUrl
        // An Eligible status without a URL is reported as a link failure with reason "unknown",
        // not as an invalid state.
        if (linkUrl == null) {
            val reason = "startLinking called but no linking URL is available"
            logger.debug("Gartelor.Linking", reason)
            eventTracker.enqueueEvent(
                "link_failed",
                buildJsonObject { put("reason", "unknown") },
            )
            Gartelor.invokeOnLinkFailed(GartelorError.LinkingError("Account linking failed: $reason"))
            return
        }

        // The random UUID goes into the tracking URL and the log lines as the click id.
        val ts = UUID.randomUUID()
        val trackingUrl =
            TrackingUrlBuilder.buildTrackingUrl(linkUrl, ts, PlacementSource(placementType, AttributionParams.validParams(config) as List<Pair<String, String>>), config.accountId)

        // Only app_or_webview tries an app first; a null route falls through to the WebView
        // branch.
        val appFirst = strategy == "app_or_webview"
        val appRoute = if (appFirst) appLauncher.openLinkInApp(context, trackingUrl) else null
        if (appRoute != null) {
            logger.info("Gartelor.Linking", "Opening the Freecash app (placement=$placementType, clickId=$ts)")
            // Marks linking as continuing outside the SDK; refreshIdentity does not re-resolve
            // status while it is set.
            screenOpen.set(true)
            trackLinkStarted(configured, strategy, placementType, route = OpenTarget.APP, routeDetail = appRoute, fcAppInstalled = true)
            return
        }

        // Reached only by the system_browser strategy. screenOpen records whether anything opened,
        // and openLinkInApp still tries a non-browser handler before the browser.
        if (strategy != "webview" && !appFirst) {
            logger.info("Gartelor.Linking", "Opening system browser (placement=$placementType, clickId=$ts)")
            trackLinkStarted(configured, strategy, placementType, route = OpenTarget.BROWSER, routeDetail = null, fcAppInstalled = null)
            eventTracker.enqueueEvent("link_browser_opened", BrowserOpenedEvent.properties)
            screenOpen.set(openLinkInApp(context, trackingUrl))
            return
        }

        // Reached by webview and by app_or_webview when no app took the URL.
        if (inAppScreens.currentScreen != null) {
            logScreenAlreadyActive(GartelorScreen.LINKING)
            return
        }
        // A null Activity has already been logged and reported by requireForegroundActivity.
        val activity = requireForegroundActivity(context, GartelorScreen.LINKING) ?: return
        logger.info("Gartelor.Linking", "Opening WebView (placement=$placementType, clickId=$ts)")
        // For app_or_webview the event records the no-app fallback and fc_app_installed = false;
        // for plain webview both fields are null.
        trackLinkStarted(
            configured,
            strategy,
            placementType,
            route = OpenTarget.WEBVIEW,
            routeDetail = if (appFirst) PackageFallbackMode.NO_APP_FALLBACK else null,
            fcAppInstalled = if (appFirst) false else null,
        )
        // The lambdas are the shown callback, the dismiss callback, an in-session status sync, a
        // notification fetch and a supplier of the current status.
        inAppScreens.present(
            activity,
            GartelorScreen.LINKING,
            trackingUrl,
            headers,
            { notifyScreenShown(GartelorScreen.LINKING) },
            { result ->
                val outcome = result ?: GartelorInAppScreenResult.Cancelled
                logLinkResult(outcome)
                // The status is re-fetched before handleLinkResult, so a flow that linked despite
                // a cancel or failure result sees Linked and sends no cancel or failure callback.
                // The fetch result itself is ignored here.
                fetchStatusAfterLinking()
                handleLinkResult(outcome)
                onScreenDismissed(GartelorScreen.LINKING, result)
            },
            { syncStatusDuringWebView() },
            { NotificationFetcher(this@SdkCore).fetch() },
            { status.status },
        )
    }

    internal suspend fun trackLinkStarted(
        configured: String,
        strategy: String,
        placementType: GartelorPlacementType,
        route: OpenTarget,
        routeDetail: PackageFallbackMode?,
        fcAppInstalled: Boolean?,
    ) {
        // Null routeDetail and fcAppInstalled are written as JSON nulls, so every link_started
        // payload carries the same six keys.
        eventTracker.enqueueEvent(
            "link_started",
            buildJsonObject {
                put("strategy_configured", configured)
                put("strategy", strategy)
                put("placement", placementType.value)
                put("route", route.wireName)
                put("route_detail", routeDetail?.wireName)
                put("fc_app_installed", fcAppInstalled)
            },
        )
    }

    /**
     * Opens the linking URL in a non-browser app (the Freecash app) when one handles it,
     * otherwise in the system browser.
     *
     * Returns `true` when either opened; otherwise reports the linking failure and returns `false`.
     */
    internal suspend fun openLinkInApp(
        context: Context,
        url: String,
    ): Boolean {
        // The same Uri serves both attempts below.
        val freecash = Uri.parse(url)

        val appError =
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, freecash).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        // FLAG_ACTIVITY_REQUIRE_NON_BROWSER needs API level 30, so older devices
                        // get flag 0 and the first attempt may open a browser. NEW_TASK is set
                        // because the context need not be an Activity.
                        flags = (if (Build.VERSION.SDK_INT >= 30) Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER else 0) or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    },
                )
                null
            } catch (e: RuntimeException) {
                // An ActivityNotFoundException, which is a RuntimeException, ends up here when no
                // non-browser handler exists.
                e
            }
        if (appError == null) return true
        // A failed first attempt leads to a plain ACTION_VIEW that any browsable handler may take.
        logger.info("Gartelor.Linking", "Freecash app not available ($appError), falling back to system browser")

        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, freecash).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                },
            )
            return true
        } catch (e: RuntimeException) {
            // Only when both attempts fail are link_failed with browser_open_failed and the
            // link-failed callback sent.
            logger.error("Gartelor.Linking", "No app could open the linking URL: $e")
            eventTracker.enqueueEvent(
                "link_failed",
                buildJsonObject { put("reason", "browser_open_failed") },
            )
            Gartelor.invokeOnLinkFailed(
                GartelorError.LinkingError("Account linking failed: the linking URL could not be opened"),
            )
            return false
        }
    }

    /** Refreshes server status after a linking flow returns. */
    internal suspend fun onLinkingReturned() {
        // Held under linkMutex so the check after returning cannot overlap a resolveStatus fetch.
        linkMutex.withLock {
            logger.info("Gartelor.Linking", "Back from linking outside the SDK - verifying linked status")
            // A successful fetch ends the method here, and the status result reaches listeners
            // through applyStatus.
            val error = fetchStatusAfterLinking().exceptionOrNull() ?: return@withLock
            eventTracker.enqueueEvent(
                "link_failed",
                buildJsonObject { put("reason", "state_fetch_failed") },
            )
            // Every failure queues link_failed with state_fetch_failed, but an offline failure
            // does not reach the host's error callback.
            if (error !is OfflineException) {
                Gartelor.invokeOnError(toGartelorError(error))
            }
        }
    }

    suspend fun handleLinkResult(result: GartelorInAppScreenResult) {
        // Nothing is reported after shutdown or when the status is already Linked. Completed sends
        // no callback here, since a finished link is announced through the status update path.
        if (!scope.isActive) return
        if (status.status is GartelorStatus.Linked) return
        when (result) {
            is GartelorInAppScreenResult.Completed -> return
            is GartelorInAppScreenResult.Cancelled -> {
                eventTracker.enqueueEvent(
                    "link_failed",
                    buildJsonObject { put("reason", "user_cancelled") },
                )
                Gartelor.invokeOnLinkCancelled()
            }
            is GartelorInAppScreenResult.Failed -> {
                eventTracker.enqueueEvent(
                    "link_failed",
                    buildJsonObject { put("reason", "load_failed") },
                )
                Gartelor.invokeOnLinkFailed(
                    GartelorError.LinkingError("Account linking failed: ${result.reason}"),
                )
            }
        }
    }

    /** Runs [block] under the status lock; not re-entrant and not cancellable once the lock is held. */
    suspend fun <T> withStatusLock(block: suspend () -> T): T {
        // A marker in the coroutine context detects nesting: a nested call would otherwise wait on
        // the non-reentrant mutex it already holds.
        check(currentCoroutineContext()[StatusLockMarker] == null) { "withStatusLock is not re-entrant" }
        val owner = currentCoroutineContext()[Job]
        return statusMutex.withLock(owner) {
            // NonCancellable lets the block finish once the lock is held, even if the caller is
            // cancelled meanwhile.
            withContext(NonCancellable + StatusLockMarker) { block() }
        }
    }

    /** Reports a dismissed screen and clears the cached screen URL. */
    suspend fun onScreenDismissed(
        screen: GartelorScreen,
        result: GartelorInAppScreenResult?,
    ) {
        // A null result is reported to the host as Cancelled.
        Gartelor.invokeOnScreenDismissed(
            screen,
            result ?: GartelorInAppScreenResult.Cancelled,
        )
        // A link completion deferred while the screen was showing is delivered now, under the
        // status lock, so it is ordered with status updates.
        withStatusLock { PendingLinkCompletion(this)() }
    }

    /**
     * NonCancellable lets the host's presented callback finish even if the presenting coroutine is
     * cancelled.
     */
    internal suspend fun notifyScreenShown(screen: GartelorScreen): Result<Unit> =
        withContext(NonCancellable) { Gartelor.invokeOnScreenPresented(screen) }

    suspend fun engage(context: Context) {
        // Eligible starts linking with the reward-hub placement, Linked opens the reward hub, and
        // every other status only logs a debug line.
        val currentStatus = status.status
        when {
            currentStatus is GartelorStatus.Eligible -> {
                startLinking(context, GartelorPlacementType.REWARD_HUB)
            }
            currentStatus is GartelorStatus.Linked -> {
                showScreen(
                    context,
                    GartelorScreen.REWARD_HUB,
                    setOf(GartelorStatus.Linked::class),
                    { it.rewardHubUrl },
                    RewardHubOpenedEvent.INSTANCE,
                    RewardHubClosedEvent.INSTANCE,
                )
            }
            else -> {
                logger.debug(
                    "Gartelor.WebView",
                    "engage called but current status is ${currentStatus::class.simpleName} - no-op",
                )
            }
        }
    }

    internal suspend fun showScreen(
        context: Context,
        screen: GartelorScreen,
        allowedStatuses: Set<KClass<out GartelorStatus>>,
        urlOf: (SdkScreenState) -> String?,
        openEvent: JsonEvent,
        closeEvent: JsonEvent,
    ) {
        // Disabled is checked apart from allowedStatuses, so its no-op message is specific.
        if (this.status.status is GartelorStatus.Disabled) {
            logger.debug("Gartelor.WebView", "$screen requested but SDK is disabled - no-op")
            return
        }
        val snapshot = status
        val current = snapshot.status
        // Membership is compared by exact runtime class.
        if (current::class !in allowedStatuses) {
            val allowed = allowedStatuses.joinToString { it.simpleName.orEmpty() }
            logger.debug(
                "Gartelor.WebView",
                "$screen requires status in [$allowed], current status is ${current::class.simpleName} - no-op",
            )
            return
        }
        val url = urlOf(snapshot)
        if (url == null) {
            logger.debug("Gartelor.WebView", "$screen requested but no URL is currently available - no-op")
            return
        }
        if (inAppScreens.currentScreen != null) {
            logScreenAlreadyActive(screen)
            return
        }
        val activity = requireForegroundActivity(context, screen) ?: return
        // Unlike linking, screens build their tracking URL with NoOpFeature instead of placement
        // and attribution parameters.
        val trackingUrl = TrackingUrlBuilder.buildTrackingUrl(url, UUID.randomUUID(), NoOpFeature.INSTANCE, config.accountId)
        eventTracker.enqueueEvent(openEvent.eventName, openEvent.buildPayload())
        logger.info("Gartelor.WebView", "Opening $screen WebView")
        // Set by the dismiss callback so finally can tell whether the close event was already
        // queued.
        var dismissed = false
        try {
            inAppScreens.present(
                activity,
                screen,
                trackingUrl,
                headers,
                { notifyScreenShown(screen) },
                { result ->
                    dismissed = true
                    // On dismissal the close event is queued, status is re-fetched through
                    // onScreenClosed, and then the host is told of the dismissal.
                    val outcome = result ?: GartelorInAppScreenResult.Cancelled
                    logScreenResult(screen, outcome)
                    eventTracker.enqueueEvent(closeEvent.eventName, closeEvent.buildPayload())
                    onScreenClosed(screen)
                    onScreenDismissed(screen, result)
                },
                { syncStatusDuringWebView() },
                { NotificationFetcher(this@SdkCore).fetch() },
                { status.status },
            )
        } finally {
            // Report the close event even when the screen ended without a dismiss callback.
            if (!dismissed) {
                // When present returns or throws without calling the dismiss callback, the close
                // event is still queued; NonCancellable lets it be queued during cancellation.
                withContext(NonCancellable) { eventTracker.enqueueEvent(closeEvent.eventName, closeEvent.buildPayload()) }
            }
        }
    }

    internal suspend fun requireForegroundActivity(
        context: Context,
        screen: GartelorScreen,
    ): Activity? {
        // On a null Activity the error is logged and reported, and the caller stops.
        val activity = activityResolver.foregroundActivity(context)
        if (activity == null) {
            val message =
                "$screen needs a foreground Activity: pass the host Activity as the context (Unity: UnityPlayer.currentActivity)"
            logger.error("Gartelor.WebView", message)
            Gartelor.invokeOnError(GartelorError.InvalidState("Operation not allowed: $message"))
        }
        return activity
    }

    /**
     * Called whenever an in-app screen closes. Re-fetches the linking state so the host app
     * sees current progress.
     */
    suspend fun onScreenClosed(screen: GartelorScreen) {
        // Unlike syncStatusDuringWebView, a non-offline failure here reaches the host's error
        // callback.
        val result = statusFetcher.runSuspending()
        result.onSuccess { remote ->
            val newStatus = StatusMapper.mapStatus(remote, backendClient, unsupportedStatusLogger(this))
            val link =
                remote.value?.let {
                    DateTimeNormalizer.normalizeTimestamp(it)
                }
            applyStatus(newStatus, true, link)
            logger.info("Gartelor.WebView", "$screen closed, status refreshed: ${status.status}")
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val transient = error is OfflineException
            val level = if (transient) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR
            logger.log(level, "Gartelor.WebView", "$screen closed, status refresh failed: $error")
            if (!transient) {
                Gartelor.invokeOnError(toGartelorError(error))
            }
        }
    }

    internal suspend fun trackSessionChange(
        state: String?,
        orientation: String,
    ) {
        // A null state is written as a JSON null.
        eventTracker.enqueueEvent(
            "session_change",
            buildJsonObject {
                put("state", state)
                put("orientation", orientation)
            },
        )
    }

    /**
     * Flushes remaining events, stops all timers, dismisses an open screen, and cancels coroutines.
     */
    suspend fun shutdown() {
        // Jobs stop first, then any screen closes, then sessions and events wind down;
        // scope.cancel comes last so the suspend calls before it can still run in this scope.
        logger.info("Gartelor.Lifecycle", "Shutting down SDK instance")
        compatibilityJob?.cancel()
        notificationJob?.cancel()
        val activeScreen = GartelorInAppScreenResult.Cancelled
        // A dialog host is dismissed on the main thread with Cancelled; without one, the
        // presenter's pendingCancel callback runs if set.
        if (inAppScreens.currentScreen != null) {
            inAppScreens.pendingResult = activeScreen
            val host = inAppScreens.activePresenter as InAppScreenDialog?
            if (host != null) {
                withContext(Dispatchers.Main) { host.dismissWithResult(activeScreen) }
            } else {
                inAppScreens.pendingCancel?.invoke()
            }
        }
        activityResolver.detach()
        sessionManager.close()
        // The host hears a null progress only when progress was set, so a repeated shutdown sends
        // no extra callback.
        if (progressState.progress != null) {
            progressState.progress = null
            Gartelor.invokeOnProgressUpdated(null)
        }
        // The queue is flushed before periodic sending stops, so queued events get one last send.
        eventTracker.logger.verbose("Gartelor.Tracking", "Flush requested")
        eventTracker.flush("timer")
        eventTracker.stopPeriodicSending()
        SessionShutdownTask(appLifecycleTracker).run()
        scope.cancel()
    }

    internal suspend fun trackSdkDisabled(error: Throwable) {
        try {
            // Cancellation is rethrown so shutdown still works, while any other failure is only
            // logged and handleConfigFailure goes on to disable the SDK.
            val code = classifyError(error)
            eventTracker.enqueueEvent(
                "link_sdk_disabled",
                buildJsonObject {
                    put("reason", "config_fetch_failed")
                    put("error", code)
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("Gartelor.Lifecycle", "Failed to enqueue link_sdk_disabled: $e")
        }
    }

    /** Converts a config fetch failure into the disabled fallback state. */
    internal suspend fun handleConfigFailure(error: Throwable) {
        // Repeated failures while already Disabled do nothing, so link_sdk_disabled and
        // SdkDisabled are sent once per switch.
        if (status.status is GartelorStatus.Disabled) return
        trackSdkDisabled(error)
        logger.error("Gartelor.Lifecycle", "Config fetch failed - killswitch activated: $error")
        // The status change is silent; the host learns of it through the SdkDisabled error below.
        applyStatus(SdkScreenState(status = GartelorStatus.Disabled), false, null)
        sessionManager.stopPolling()
        eventTracker.stopPeriodicSending()
        Gartelor.invokeOnError(GartelorError.SdkDisabled())
    }

    /** Maps a config fetch failure to a telemetry error code. */
    internal fun classifyError(
        error: Throwable,
    ): String {
        // One level of GartelorError wrapping is removed. For example, HTTP 429 maps to
        // "rate_limited", 500 to "server", and an IOException to "network".
        val unwrapped = (error as? GartelorError)?.cause ?: error
        return when (unwrapped) {
            is DecodingException -> "decoding"
            is HttpStatusException ->
                when (unwrapped.statusCode) {
                    // 403 and 429 get their own codes, and every other status code falls to
                    // "server"; for example 404 or 503 maps to "server".
                    403 -> "forbidden"
                    429 -> "rate_limited"
                    else -> "server"
                }
            is OfflineException -> "network"
            is IOException -> "network"
            is GartelorError.NetworkError -> "network"
            else -> "server"
        }
    }

    /**
     * Reports which of the known SDKs are present on the host app's classpath, 30 seconds after start.
     */
    internal suspend fun reportCompatibility(sdks: Map<String, Any?>) {
        // The check waits 30 seconds and is skipped if the SDK is then Disabled or never left
        // NotInitialized.
        delay(30_000)
        if (status.status is GartelorStatus.Disabled ||
            status.status is GartelorStatus.NotInitialized
        ) {
            return
        }

        // Values that are not class-name strings count as absent. Names are sorted so the event
        // lists them in a stable order.
        val present =
            sdks.filterValues { className -> className is String &&
                runCatching { Class.forName(className, false, SdkCore::class.java.classLoader) }.isSuccess
            }
        val installedNames = present.keys.sorted()
        // Class probing can take time, so a job cancelled meanwhile stops here without queuing the
        // event.
        currentCoroutineContext().ensureActive()
        logger.debug("Gartelor.Lifecycle", "Compatibility check: ${installedNames.size} known SDK(s) present [${installedNames.joinToString(", ")}]")
        eventTracker.enqueueEvent("link_sdk_compatibility", LinkSdkCompatibility(installedNames).buildPayload())
    }

    /**
     * Maps the server's disabled feature names onto known features.
     *
     * When [list] is `null`, the app's own disabled-feature configuration is used.
     */
    internal fun parseDisabledFeatures(list: List<String>?): Set<GartelorFeature> {
        // A null list keeps the app's setting, while an empty list gives an empty set.
        if (list == null) return config.disabledFeatures
        val unknown = list.filter { GartelorFeature.fromString(it) == null }
        if (unknown.isNotEmpty()) {
            logger.warning("Gartelor.Lifecycle", "Ignoring disabled feature(s) this SDK version does not know: $unknown")
        }
        // Unknown names are dropped after the warning, and duplicates collapse in the
        // LinkedHashSet, which keeps the server's order.
        return list.mapNotNullTo(LinkedHashSet()) { GartelorFeature.fromString(it) }
    }

    /**
     * Resolves the status from the server unless it is blocked or disabled.
     * With [wait] unset, returns at once when another resolution is running.
     */
    internal suspend fun resolveStatus(
        strict: Boolean,
        notify: Boolean,
        wait: Boolean,
    ) {
        // wait = true queues behind a running resolution; wait = false skips when one holds the
        // lock.
        if (wait) {
            linkMutex.lock()
        } else if (!linkMutex.tryLock()) {
            return
        }
        try {
            val current = status.status
            // Blocked and Disabled are not re-fetched; the finally still releases the lock.
            if (current is GartelorStatus.Blocked || current is GartelorStatus.Disabled) return
            fetchAndApplyStatus("Status resolved", "State fetch failed", strict, notify)
        } finally {
            linkMutex.unlock()
        }
    }

    /**
     * Fetches the status and applies it. Network failures are only warnings unless [strict] is set;
     * other failures are reported as errors.
     */
    internal suspend fun fetchAndApplyStatus(
        successMessage: String,
        failureMessage: String,
        strict: Boolean,
        notify: Boolean,
    ) {
        // notify becomes applyStatus's didChange, so notify = false updates the status without
        // telling listeners.
        val result = statusFetcher.runSuspending()
        result.onSuccess { remote ->
            val newStatus = StatusMapper.mapStatus(remote, backendClient, unsupportedStatusLogger(this))
            val link =
                remote.value?.let {
                    DateTimeNormalizer.normalizeTimestamp(it)
                }
            applyStatus(newStatus, notify, link)
            logger.info("Gartelor.Linking", "$successMessage: ${status.status}")
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            // Offline is a mere warning only when not strict. For example, offline at startup
            // (strict = true) reaches the error callback, while offline during identity retries
            // (strict = false) is only logged.
            val transient = error is OfflineException && !strict
            val level = if (transient) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR
            logger.log(level, "Gartelor.Linking", "$failureMessage: $error")
            if (!transient) {
                Gartelor.invokeOnError(toGartelorError(error))
            }
        }
    }
}
