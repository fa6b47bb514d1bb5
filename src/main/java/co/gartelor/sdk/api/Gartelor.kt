package co.gartelor.sdk.api

import android.content.Context
import android.os.Build
import co.gartelor.internal.AttributionParams
import co.gartelor.internal.BalanceChangeLogger
import co.gartelor.internal.BalanceChangeNotifier
import co.gartelor.internal.CachedStore
import co.gartelor.internal.TrackingEventsStore
import co.gartelor.internal.InGameRewardGrantDispatch
import co.gartelor.internal.InvokeErrorCallbackLambda
import co.gartelor.internal.LifecycleErrorLogger
import co.gartelor.internal.LinkCancelledNotifier
import co.gartelor.internal.LinkCompletedAction
import co.gartelor.internal.LinkFailedCallback
import co.gartelor.internal.LinkingCancelledLogger
import co.gartelor.internal.logLinkingError
import co.gartelor.internal.LogLinkCompletedLambda
import co.gartelor.internal.NoOpStatusCallback
import co.gartelor.internal.NotificationsDispatcher
import co.gartelor.internal.NotificationsLogger
import co.gartelor.internal.OfferClosedEvent
import co.gartelor.internal.OfferOpenedEvent
import co.gartelor.internal.OfferUrlProperty
import co.gartelor.internal.ProgressNotifier
import co.gartelor.internal.ProgressUpdateLogger
import co.gartelor.internal.RewardGrantLogger
import co.gartelor.internal.RewardHubClosedEvent
import co.gartelor.internal.RewardHubOpenedEvent
import co.gartelor.internal.RewardHubUrlProperty
import co.gartelor.internal.ScreenDismissedAction
import co.gartelor.internal.ScreenDismissedLogger
import co.gartelor.internal.ScreenPresentedAction
import co.gartelor.internal.ScreenPresentedLogger
import co.gartelor.internal.SdkCore
import co.gartelor.internal.StatusChangedNotifier
import co.gartelor.internal.StatusLogger
import co.gartelor.internal.SdkScreenState
import co.gartelor.internal.TaskCompletedLambda
import co.gartelor.internal.TaskCompletionLogger
import co.gartelor.internal.RawReasonChangedDispatch
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Entry point for the Gartelor SDK. All public API calls are routed through this singleton.
 *
 * ## Lifecycle
 *
 * Call [init] once to initialize the singleton. Calls to public APIs before initialization has
 * completed notify [onError] with an [GartelorError.InvalidState] error and are otherwise ignored.
 *
 * <h2>Callbacks</h2>
 *
 * Callbacks are invoked on the main thread.
 */
object Gartelor {
    const val MIN_SUPPORTED_SDK_INT = 25

    @Volatile
    internal var sdkCore: SdkCore? = null
    @Volatile
    internal var config: GartelorConfig? = null
    @Volatile
    private var preferencesStore: CachedStore? = null
    @Volatile
    private var trackingEventsStore: TrackingEventsStore? = null
    /**
     * The handler reads logger when the exception happens, so it uses whichever logger init stored
     * last.
     */
    internal var initScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler{_, exception ->
            logger.error("Gartelor.Lifecycle", "Unhandled exception during SDK initialization: $exception")
        })

    // Serializes initialization attempts
    internal val initMutex = Mutex()
    // Defaults to the OS value; may be overridden
    internal var currentSdkInt = Build.VERSION.SDK_INT

    /**
     * Logger receiving the SDK's log output.
     *
     * By default, no logs are captured.
     */
    @Volatile
    var logger: GartelorLogger = GartelorLogger.NoOp
        /**
         * Only init assigns the logger.
         */
        internal set

    /**
     * Callback invoked whenever the SDK status changes.
     *
     * Set it before calling [init] to also receive the status changes made during initialization.
     *
     * The callback receives the new [GartelorStatus] value and may be invoked multiple times
     * during the SDK lifecycle.
     */
    @Volatile
    var onStatusChanged: (GartelorStatus) -> Unit = StatusLogger

    /**
     * Callback invoked when the raw reason of the [GartelorStatus] changes.
     */
    @Volatile
    var onRawReasonChanged: (GartelorStatus) -> Unit = NoOpStatusCallback

    @Volatile
    var onLinkCompleted: (String) -> Unit = LogLinkCompletedLambda

    @Volatile
    var onLinkCancelled: () -> Unit = LinkingCancelledLogger

    @Volatile
    var onLinkFailed: (GartelorError) -> Unit =
        logLinkingError

    @Volatile
    var onNotifications: (List<GartelorNotification>) -> Unit =
        NotificationsLogger

    internal val defaultOnInGameRewardGrantRequested = RewardGrantLogger

    @Volatile
    var onInGameRewardGrantRequested: (GartelorInGameRewardGrant) -> Unit =
        defaultOnInGameRewardGrantRequested

    @Volatile
    var onProgressUpdated: (GartelorProgress?) -> Unit =
        ProgressUpdateLogger

    @Volatile
    var onTaskCompleted: (GartelorTaskCompletion) -> Unit =
        TaskCompletionLogger.instance

    @Volatile
    var onBalanceChanged: (GartelorBalanceChange) -> Unit =
        BalanceChangeLogger
    /**
     * Callback invoked when the SDK encounters an error, for instance when a public API is
     * called before initialization has completed.
     */
    @Volatile
    var onError: (GartelorError) -> Unit = LifecycleErrorLogger

    @Volatile
    var onScreenPresented: (GartelorScreen) -> Unit = ScreenPresentedLogger

    /**
     * This only warns. The keys returned by validParamKeys are listed, and initialization
     * continues either way.
     */
    internal fun warnOversizedMeta(config: GartelorConfig, logger: GartelorLogger) {
        val oversized = AttributionParams.validParamKeys(config)

        if (oversized.isNotEmpty()) {
            val keysList = oversized.joinToString(", ")
            logger.warning("Gartelor.Lifecycle", "Dropped from the linking link - over 250 UTF-8 bytes: $keysList")
        }
    }

    /**
     * Both file paths under filesDir are handed to CachedStore. Neither path is created or checked
     * here.
     */
    internal fun getOrCreateSdkPreferencesStore(context: Context): CachedStore {
        val existing = preferencesStore
        if (existing != null) return existing
        val store = CachedStore(
            File(context.filesDir, "datastore/link_sdk_preferences.json"),
            File(context.filesDir, "datastore/link_sdk_preferences.preferences_pb"),
            logger,
        )
        preferencesStore = store
        return store
    }

    internal fun getOrCreateTrackingEventsStore(context: Context): TrackingEventsStore {
        val existing = trackingEventsStore
        if (existing != null) return existing
        // This path uses dataDir, which is the parent of filesDir, whereas the preferences store
        // uses filesDir. Context.getDataDir needs API 24, which is within MIN_SUPPORTED_SDK_INT.
        val store = TrackingEventsStore(context.dataDir.resolve("datastore/tracking_events.json"), logger)
        trackingEventsStore = store
        return store
    }

    /**
     * Callback invoked when an in-app screen is dismissed, together with the
     * [GartelorInAppScreenResult] of that screen.
     */
    @Volatile
    var onScreenDismissed: (GartelorScreen, GartelorInAppScreenResult) -> Unit =
        ScreenDismissedLogger::logDismissal

    /**
     * Initializes the Gartelor SDK in the background.
     *
     * The [onStatusChanged] callback is invoked as the SDK moves through its states.
     *
     * @param context Android context
     * @param config configuration for the SDK
     * @param logger logger receiving the SDK's log output
     */
    fun init(
        context: Context,
        config: GartelorConfig,
        logger: GartelorLogger = GartelorLogger.NoOp,
    ) {
        // init returns at once. The work runs on initScope; InitializeGartelorLambda takes
        // initMutex, so only one attempt runs its checks and setup at a time.
        initScope.launch { InitializeGartelorLambda(logger, context, config)() }
    }

    /**
     * Runs the engage flow of the current SDK session.
     */
    suspend fun engage(context: Context) {
        val session = requireSession() ?: return
        session.engage(context)
    }

    /**
     * Fetches user notifications immediately.
     */
    suspend fun fetchNotifications() {
        requireSession()?.fetchNotifications()
    }

    /**
     * The account identifier of the current SDK session, or null if not available.
     */
    internal val currentAccountId: String?
        get() {
            // This is null both before init succeeds and when the session config has no account
            // id.
            return sdkCore?.config?.accountId
        }

    /**
     * The current user progress snapshot, or null if not yet loaded.
     *
     * Subscribe to [onProgressUpdated] to be notified of progress updates.
     */
    val progress: GartelorProgress?
        get() {
            return sdkCore?.progressState?.progress
        }

    /**
     * The current SDK status.
     *
     * Before the SDK is initialized, the status is [GartelorStatus.NotInitialized].
     */
    val status: GartelorStatus
        get() {
            // This falls back to NotInitialized whenever sdkCore is null, which includes after a
            // failed init.
            return sdkCore?.status?.status ?: GartelorStatus.NotInitialized
        }

    internal suspend fun invokeOnBalanceChanged(change: GartelorBalanceChange): Result<Unit> {
        return runOnMainThread(BalanceChangeNotifier(change))
    }

    internal suspend fun invokeOnError(error: GartelorError): Result<Unit> {
        return runOnMainThread(InvokeErrorCallbackLambda(error))
    }

    /**
     * The default is kept in its own property so that the identity check below can tell it apart
     * from any callback the app assigns.
     */
    internal suspend fun invokeOnInGameRewardGrantRequested(grant: GartelorInGameRewardGrant): Boolean {
        // The ref starts out holding the default. The return value compares it by identity (!==),
        // so an equal but different lambda still counts as a custom callback. The Result of
        // runOnMainThread is not inspected, so a callback that throws is judged by this identity
        // check alone.
        val callback = Ref.ObjectRef<(GartelorInGameRewardGrant) -> Unit>()
        callback.element = defaultOnInGameRewardGrantRequested
        runOnMainThread(InGameRewardGrantDispatch(callback, grant))
        // The grant counts as handled only if a callback other than the default one was used
        return callback.element !== defaultOnInGameRewardGrantRequested
    }

    internal suspend fun invokeOnLinkCancelled(): Result<Unit> {
        return runOnMainThread(LinkCancelledNotifier)
    }

    internal suspend fun invokeOnLinkCompleted(linkedAt: String): Result<Unit> {
        return runOnMainThread(LinkCompletedAction(linkedAt))
    }

    internal suspend fun invokeOnLinkFailed(error: GartelorError): Result<Unit> {
        return runOnMainThread(LinkFailedCallback(error))
    }

    internal suspend fun invokeOnNotifications(notification: List<GartelorNotification>): Result<Unit> {
        return runOnMainThread(NotificationsDispatcher(notification))
    }

    internal suspend fun invokeOnProgressUpdated(progress: GartelorProgress?): Result<Unit> {
        return runOnMainThread(ProgressNotifier(progress))
    }

    internal suspend fun invokeOnRawReasonChanged(status: GartelorStatus): Result<Unit> {
        return runOnMainThread(RawReasonChangedDispatch(status))
    }

    internal suspend fun invokeOnScreenDismissed(screen: GartelorScreen, result: GartelorInAppScreenResult): Result<Unit> {
        return runOnMainThread(ScreenDismissedAction(screen, result))
    }

    internal suspend fun invokeOnScreenPresented(screen: GartelorScreen): Result<Unit> {
        return runOnMainThread(ScreenPresentedAction(screen))
    }

    internal suspend fun invokeOnStatusChanged(status: GartelorStatus): Result<Unit> {
        return runOnMainThread(StatusChangedNotifier(status))
    }

    internal suspend fun invokeOnTaskCompleted(completedTask: GartelorTaskCompletion): Result<Unit> {
        return runOnMainThread(TaskCompletedLambda(completedTask))
    }

    /**
     * Shows Gartelor's offer screen.
     *
     * The screen is only available while the SDK status is [GartelorStatus.Linked].
     *
     * @param context Android Context used to show the screen.
     */
    suspend fun showOffer(context: Context) {
        val session = requireSession() ?: return
        // The screen may open only while the status is exactly Linked.
        @Suppress("UNCHECKED_CAST")
        session.showScreen(
            context,
            GartelorScreen.OFFER,
            setOf(GartelorStatus.Linked::class),
            OfferUrlProperty as (SdkScreenState) -> String?,
            OfferOpenedEvent.INSTANCE,
            OfferClosedEvent.INSTANCE,
        )
    }

    /**
     * Shows Gartelor's reward hub screen.
     *
     * The screen is only available while the SDK status is [GartelorStatus.Linked].
     *
     * @param context Android Context used to show the screen.
     */
    suspend fun showRewardHub(context: Context) {
        val session = requireSession() ?: return
        @Suppress("UNCHECKED_CAST")
        session.showScreen(
            context,
            GartelorScreen.REWARD_HUB,
            setOf(GartelorStatus.Linked::class),
            RewardHubUrlProperty as (SdkScreenState) -> String?,
            RewardHubOpenedEvent.INSTANCE,
            RewardHubClosedEvent.INSTANCE,
        )
    }

    /**
     * Starts the linking process.
     *
     * @param context The current Android context from which to launch the flow
     * @param placement Where the linking is started from (default: [GartelorPlacementType.POPUP]).
     */
    suspend fun startLinking(
        context: Context,
        placement: GartelorPlacementType = GartelorPlacementType.POPUP,
    ) {
        val session = requireSession() ?: return
        session.startLinking(context, placement)
    }

    /**
     * Starts the notification polling loop.
     */
    suspend fun startNotificationPolling() {
        val session = requireSession() ?: return
        session.startNotificationPolling()
    }

    /**
     * Stops the notification polling loop. See [startNotificationPolling].
     */
    suspend fun stopNotificationPolling() {
        val session = requireSession() ?: return
        session.stopNotificationPolling()
    }

    /**
     * Tracks one of the predefined Gartelor events.
     *
     * The complete list of event types is available under [GartelorTrackingEventType].
     *
     * Nothing is tracked while the SDK status is [GartelorStatus.Disabled].
     *
     * @param event the event to track
     */
    suspend fun trackEvent(event: GartelorTrackingEventType) {
        val session = requireSession() ?: return
        // The status is read once. A change to Disabled after this point does not stop the event
        // below.
        val status = session.status.status
        if (status is GartelorStatus.Disabled) return

        // The when must list every event type, so a new GartelorTrackingEventType needs its own
        // branch here.
        val metadata = when (event) {
            is GartelorTrackingEventType.PromoLoad -> buildJsonObject {
                put("state", event.state)
            }

            is GartelorTrackingEventType.PromoClick -> buildJsonObject {
                put("state", event.state)
            }
            is GartelorTrackingEventType.NotificationsReceive -> buildJsonObject {
                // An empty id list produces an empty JSON array; the key is not omitted.
                putJsonArray("notification_ids") {
                    event.notificationIds.forEach { id ->
                        add(JsonPrimitive(id))
                    }
                }
            }
            is GartelorTrackingEventType.NotificationsShow -> buildJsonObject {
                putJsonArray("notification_ids") {
                    event.notificationIds.forEach { id ->
                        add(JsonPrimitive(id))
                    }
                }
            }
            is GartelorTrackingEventType.NotificationClick -> buildJsonObject {
                put("notification_id", event.notificationId)
            }
            is GartelorTrackingEventType.InGameRewardGrantDelivered -> buildJsonObject {
                put("grant_id", event.grantId)
            }
            // Popup events carry no fields and send an empty JSON object.
            GartelorTrackingEventType.PopupShow -> buildJsonObject { }
            GartelorTrackingEventType.PopupDismiss -> buildJsonObject { }
            GartelorTrackingEventType.PopupCtaClick -> buildJsonObject { }
        }

        session.eventTracker.enqueueEvent(event.type, metadata)
    }

    /**
     * Callbacks run on Dispatchers.Main and the caller suspends until they return. runCatching
     * turns anything a callback throws, including CancellationException, into a failed Result
     * instead of letting it reach the SDK coroutine.
     */
    private suspend fun runOnMainThread(function: () -> Unit): Result<Unit> {
        return withContext(Dispatchers.Main) {
            runCatching { function() }
        }
    }

    /**
     * Ensures the public API may be called.
     *
     * Returns the SDK session; if the SDK is not initialized, an [GartelorError.InvalidState] is
     * reported and null is returned.
     */
    private suspend fun requireSession(): SdkCore? {
        // sdkCore is read once so that the null check and the returned value refer to the same
        // instance.
        val session = sdkCore

        if (session == null) {
            logger.warning("Gartelor.Lifecycle", "SDK API called before init()")
            val error = GartelorError.InvalidState("Operation not allowed: Gartelor not initialized")
            invokeOnError(error)
            return null
        } else {
            return session
        }
    }
}
