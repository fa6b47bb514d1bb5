package co.gartelor.sdk.bridge

import android.content.Context

import co.gartelor.bridge.internal.BalanceChangedNotifier
import co.gartelor.bridge.internal.BridgeErrorResponse
import co.gartelor.bridge.internal.BridgeInitializeRequest
import co.gartelor.bridge.internal.BridgeMapper
import co.gartelor.bridge.internal.BridgeNotificationIdsRequest
import co.gartelor.bridge.internal.BridgeStatus
import co.gartelor.bridge.internal.GartelorStatusRefCallback
import co.gartelor.bridge.internal.GartelorStatusRefHandler
import co.gartelor.bridge.internal.ErrorReporter
import co.gartelor.bridge.internal.InGameRewardGrantDispatcher
import co.gartelor.bridge.internal.FunctionLogger
import co.gartelor.bridge.internal.IntArrayUtils
import co.gartelor.bridge.internal.LinkCompletedNotifier
import co.gartelor.bridge.internal.NativeLogNotifier
import co.gartelor.bridge.internal.NotificationsDispatcher
import co.gartelor.bridge.internal.PopupCtaClickTracker
import co.gartelor.bridge.internal.PopupDismissTracker
import co.gartelor.bridge.internal.PopupShowTracker
import co.gartelor.bridge.internal.PromoClickTracker
import co.gartelor.bridge.internal.PromoIdFormatter
import co.gartelor.bridge.internal.ProgressDispatcher
import co.gartelor.bridge.internal.ScreenDismissedNotifier
import co.gartelor.bridge.internal.ScreenPresentedDeliverer
import co.gartelor.bridge.internal.TaskCompletedNotifier
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorPlacementType
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.toUnityBridgeConfig
import co.gartelor.sdk.api.warning

import com.unity3d.player.UnityPlayer

import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * Bridge between Unity and the Gartelor Android SDK.
 *
 * Receives JSON strings from Unity, delegates to [Gartelor], and sends event
 * responses back via [UnityPlayer].
 *
 * This file owns the coroutine lifecycle ([scope], [launch]) and response delivery
 * ([deliverStatus] / [deliverError], behind a player-teardown freeze).
 */
object GartelorBridge {

    /**
     * UnitySendMessage addresses the receiving GameObject by this exact name, so it must match the
     * object on the Unity side.
     */
    const val GAME_OBJECT_NAME = "[Gartelor SDK] Bridge"

    // @Volatile so the app-quit handler's write is immediately visible to all
    // threads, including the Main thread coroutines.
    @Volatile
    internal var playerTeardownInProgress = false
        private set

    // Failures in launched blocks are reported through [reportUnexpected] under the block's name.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { context, e ->
            reportUnexpected(context[CoroutineName]?.name.orEmpty(), e)
        }
    )

    private fun launch(name: String, block: suspend () -> Unit) {
        // The CoroutineName lets the scope's exception handler report failures under this block's
        // name. SupervisorJob keeps one failed block from cancelling the others.
        scope.launch(CoroutineName(name)) { block() }
    }

    // Swappable for tests. @Volatile so writes are immediately visible to
    // threads already running launch{} coroutines on Dispatchers.Main.
    @Volatile
    internal var reportUnexpected: (method: String, e: Throwable) -> Unit =
        ::reportUnhandled

    @Volatile
    internal var deliverToUnity: (method: String, json: String) -> Unit =
        ::defaultDeliverToUnity

    private fun defaultDeliverToUnity(method: String, json: String) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, method, json)
    }

    /**
     * Marks the Unity player as tearing down, so no further messages are sent
     * to [GAME_OBJECT_NAME].
     */
    @JvmStatic
    fun notifyPlayerQuitting() {
        // Only initialize and resetForTest clear this flag again.
        playerTeardownInProgress = true
    }

    // ─── Inbound: Unity → Kotlin ─────────────────────────────────────────────

    // Each call launches its named block on [scope], which runs on Dispatchers.Main.

    fun engage(context: Context) = launch("engage") { Gartelor.engage(context) }

    fun fetchNotifications() = launch("fetchNotifications") { Gartelor.fetchNotifications() }

    fun initialize(context: Context, jsonString: String) {
        // Reset the teardown flag so callbacks work if the game restarts
        // in the same process.
        playerTeardownInProgress = false

        val logger = FunctionLogger(NativeLogNotifier)
        // On a parse failure, Unity gets invalidConfiguration and the method returns before any
        // handler is installed or init is called.
        val request = runCatching {
            BridgeMapper.JSON.decodeFromString<BridgeInitializeRequest>(jsonString)
        }.getOrElse {
            logger.error("Gartelor.Bridge", "Failed to parse initialize request: $it")
            deliverErrorMessage("invalidConfiguration", "Failed to parse initialize request")
            return
        }

        // Empty strings count as absent (null). An empty backendUrl selects production, and
        // unknown feature names are dropped. The LinkedHashSet keeps feature order and collapses
        // duplicates.
        val config = GartelorConfig(
            request.integrationKey,
            request.gaid?.takeIf { it.isNotEmpty() },
            request.asid?.takeIf { it.isNotEmpty() },
            request.oaid?.takeIf { it.isNotEmpty() },
            request.adid?.takeIf { it.isNotEmpty() },
            request.afid?.takeIf { it.isNotEmpty() },
            request.accountId?.takeIf { it.isNotEmpty() },
            request.notificationsPollingIntervalSec,
            request.trafficSource?.takeIf { it.isNotEmpty() },
            request.meta1?.takeIf { it.isNotEmpty() },
            request.meta2?.takeIf { it.isNotEmpty() },
            request.meta3?.takeIf { it.isNotEmpty() },
            request.meta4?.takeIf { it.isNotEmpty() },
            request.disabledFeatures.mapNotNullTo(LinkedHashSet<GartelorFeature>()) { GartelorFeature.fromString(it) },
            request.backendUrl.takeIf { it.isNotEmpty() }?.let { GartelorBackend.custom(it) } ?: GartelorBackend.production,
            request.tjid?.takeIf { it.isNotEmpty() },
        ).toUnityBridgeConfig()

        // Last status sent to Unity, so unchanged statuses are not sent again.
        val cachedStatusRef = Ref.ObjectRef<BridgeStatus?>()
        // Both status handlers share one cache, so a change coming through either path is compared
        // against the same last-sent status.
        Gartelor.onStatusChanged = GartelorStatusRefHandler(cachedStatusRef)
        // This handler uses the same Ref as onStatusChanged, so status deduplication covers both
        // callbacks.
        Gartelor.onRawReasonChanged = GartelorStatusRefCallback(cachedStatusRef)
        Gartelor.onLinkCompleted = LinkCompletedNotifier
        Gartelor.onLinkFailed = ErrorReporter
        Gartelor.onNotifications = NotificationsDispatcher
        Gartelor.onInGameRewardGrantRequested = InGameRewardGrantDispatcher
        Gartelor.onProgressUpdated = ProgressDispatcher
        Gartelor.onTaskCompleted = TaskCompletedNotifier
        Gartelor.onBalanceChanged = BalanceChangedNotifier
        Gartelor.onError = ErrorReporter
        Gartelor.onScreenPresented = ScreenPresentedDeliverer
        Gartelor.onScreenDismissed = ScreenDismissedNotifier
        // init runs last, so every callback above is already installed when the SDK starts
        // reporting.
        Gartelor.init(context, config, logger)
    }

    /**
     * Whether the player teardown flag is set.
     */
    internal val isPlayerTeardownInProgressForTest: Boolean get() = playerTeardownInProgress

    /**
     * Launches a block that throws [cause], to exercise the scope's exception handler.
     */
    internal fun launchThrowingForTest(cause: Throwable) {
        // The exception escapes the block, so it reaches the scope's handler and reportUnexpected
        // with method "test".
        launch("test") { throw cause }
    }

    /**
     * Resets the teardown flag and the delivery hooks to their defaults.
     */
    internal fun resetForTest() {
        playerTeardownInProgress = false
        // Restores the hooks that tests may have swapped.
        reportUnexpected = ::reportUnhandled
        deliverToUnity = ::defaultDeliverToUnity
    }

    fun showOffer(context: Context) = launch("showOffer") { Gartelor.showOffer(context) }

    fun showRewardHub(context: Context) = launch("showRewardHub") { Gartelor.showRewardHub(context) }

    fun startLinking(context: Context, placement: String) {
        // An unrecognised placement string falls back to POPUP instead of failing.
        val placementType = GartelorPlacementType.fromString(placement) ?: GartelorPlacementType.POPUP
        launch("startLinking") { Gartelor.startLinking(context, placementType) }
    }

    fun startNotificationPolling() = launch("startNotificationPolling") { Gartelor.startNotificationPolling() }

    fun stopNotificationPolling() = launch("stopNotificationPolling") { Gartelor.stopNotificationPolling() }

    fun trackInGameRewardGrantDelivered(grantId: String) = launch("trackInGameRewardGrantDelivered") {
        co.gartelor.bridge.internal.trackInGameRewardGrantDelivered(grantId)
    }

    fun trackNotificationClick(notificationId: String) = launch("trackNotificationClick") { co.gartelor.bridge.internal.trackNotificationClick(notificationId) }

    fun trackNotificationsShow(jsonString: String) {
        val request = runCatching {
            BridgeMapper.JSON.decodeFromString<BridgeNotificationIdsRequest>(jsonString)
        }.getOrElse {
            Gartelor.logger.error("Gartelor.Bridge", "Failed to parse notification IDs for NotificationsShow: $it")
            deliverErrorMessage("unexpected", "Failed to parse notification ids")
            return
        }
        // The IDs are parsed synchronously before launching. A parse failure is reported as
        // unexpected rather than invalidConfiguration, and nothing is launched.
        launch("trackNotificationsShow") { co.gartelor.bridge.internal.trackNotificationsShow(request) }
    }

    fun trackPopupCtaClick() = launch("trackPopupCtaClick") { PopupCtaClickTracker.track() }

    fun trackPopupDismiss() = launch("trackPopupDismiss") { PopupDismissTracker.track() }

    fun trackPopupShow() = launch("trackPopupShow") { PopupShowTracker.track() }

    fun trackPromoClick(state: String) {
        // Promo states are integer codes; match the given string against each code's string form.
        val promoState = IntArrayUtils.copyPrefix(3).firstOrNull {
            // The first code whose formatted string equals state wins.
            PromoIdFormatter.format(it) == state
        }
        // An unknown state is logged as a warning, and no tracking call is launched.
        if (promoState == null) {
            Gartelor.logger.warning("Gartelor.Bridge", "trackPromoClick ignored - unknown state '$state'")
            return
        }
        launch("trackPromoClick") { PromoClickTracker(promoState).track() }
    }

    /**
     * The state string is passed through without the code lookup that trackPromoClick applies.
     */
    fun trackPromoLoad(state: String) = launch("trackPromoLoad") { co.gartelor.bridge.internal.trackPromoLoad(state) }

    /**
     * Coalesced status delivery: compares the freshly derived [BridgeStatus]
     * with the cached state and only sends the packet if it changed.
     */
    internal fun deliverStatus(cache: Ref.ObjectRef<BridgeStatus?>, status: GartelorStatus) {
        // For statuses other than Linked, both capability flags are false.
        val linked = status as? GartelorStatus.Linked
        val built = BridgeStatus(
            state = when (status) {
                is GartelorStatus.NotInitialized -> "notInitialized"
                is GartelorStatus.Disabled -> "disabled"
                is GartelorStatus.Eligible -> "eligible"
                is GartelorStatus.Linked -> "linked"
                is GartelorStatus.NotAvailable -> "notAvailable"
                is GartelorStatus.Blocked -> "blocked"
            },
            reason = when (status) {
                is GartelorStatus.NotAvailable -> status.rawReason
                is GartelorStatus.Blocked -> status.rawReason
                else -> null
            },
            canShowRewardHub = linked?.canShowRewardHub == true,
            canShowOffer = linked?.canShowOffer == true,
        )
        // The cache is updated before the teardown check, so a status that arrives during teardown
        // still counts as sent. It is not re-sent later unless the status changes again.
        if (built == cache.element) return
        cache.element = built
        if (playerTeardownInProgress) return
        // If encoding fails, the status stays cached and is not retried until the derived status
        // differs.
        val json = runCatching { BridgeMapper.JSON.encodeToString(built) }.getOrElse {
            Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnStatusChanged for Unity: $it")
            return
        }
        runCatching { deliverToUnity("OnStatusChanged", json) }.onFailure {
            Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnStatusChanged to Unity: $it")
        }
    }

    /**
     * Reports an unexpected error from [method] that escaped the SDK's error handling:
     * logs it and forwards it to Unity as an `unexpected` error.
     */
    private fun reportUnhandled(method: String, e: Throwable) {
        Gartelor.logger.error("Gartelor.Bridge", "Unhandled exception in $method: $e")
        // The message falls back to the class's simple name, then to a fixed text. simpleName is
        // null for anonymous classes.
        deliverErrorMessage("unexpected", e.message ?: e::class.simpleName ?: "Unexpected error")
    }

    /**
     * Maps an [GartelorError] onto its bridge error code and sends it to Unity
     * as a [BridgeErrorResponse].
     */
    internal fun deliverError(error: GartelorError) {
        val packet = BridgeErrorResponse(
            code = when (error) {
                is GartelorError.InvalidConfiguration -> "invalidConfiguration"
                is GartelorError.ApiError -> if (error.statusCode == 429) "rateLimited" else "serverError"
                is GartelorError.NetworkError -> "networkFailure"
                is GartelorError.SdkDisabled -> "disabled"
                is GartelorError.LinkingError -> "linkingFailed"
                is GartelorError.InvalidState -> "invalidState"
                is GartelorError.UnknownError -> "unexpected"
            },
            message = error.message,
        )
        // During teardown, errors are dropped without logging. Encode and delivery failures below
        // are logged, never thrown, so a failing delivery cannot re-enter reportUnexpected.
        if (playerTeardownInProgress) return
        val json = runCatching { BridgeMapper.JSON.encodeToString(packet) }.getOrElse {
            Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnError for Unity: $it")
            return
        }
        runCatching { deliverToUnity("OnError", json) }.onFailure {
            Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnError to Unity: $it")
        }
    }

    /**
     * Delivers a bridge-synthesized error ([reportUnhandled] / parse-failure) through the same OnError channel [deliverError] uses.
     *
     * @param code bridge-only code.
     * @param message forwarded verbatim to Unity.
     */
    private fun deliverErrorMessage(code: String, message: String) {
        // The code is sent as given, with no mapping, and the teardown freeze applies just as in
        // deliverError.
        val packet = BridgeErrorResponse(code = code, message = message)
        if (playerTeardownInProgress) return
        val json = runCatching { BridgeMapper.JSON.encodeToString(packet) }.getOrElse {
            Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnError for Unity: $it")
            return
        }
        runCatching { deliverToUnity("OnError", json) }.onFailure {
            Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnError to Unity: $it")
        }
    }

}
