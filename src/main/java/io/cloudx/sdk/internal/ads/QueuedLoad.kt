package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.initialization.InitializationState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Message reported when a queued load times out waiting for SDK initialization to settle. */
internal const val QUEUED_LOAD_TIMEOUT_MESSAGE = "SDK initializing; network unavailable"

/**
 * Suspends until SDK init settles, then loads the queued call. No-op if destroyed.
 * Waits without a timeout while init is in progress and not retrying; the timeout starts afterwards.
 */
internal suspend fun <M : Any> resolveQueuedLoad(
    initState: StateFlow<InitializationState>,
    initRetrying: StateFlow<Boolean> = CXSdk.instance.initRetrying,
    initJob: Job,
    timeoutMs: Long,
    managerProvider: () -> M?,
    adUnitErrorProvider: () -> CloudXError?,
    isDestroyed: () -> Boolean,
    onLoad: (M) -> Unit,
    onLoadFailed: (CloudXError) -> Unit,
    onManagerUnavailable: () -> Unit,
    logger: CloudXLogger,
) {
    // Waits with no timeout while initialization is still in its first attempt. This stage ends
    // once the state leaves Initializing or a retry begins.
    initState.combine(initRetrying) { state, retrying ->
        state !is InitializationState.Initializing || retrying
    }.first { it }

    // The timeout only covers the time spent waiting during retries. If time runs out, the load
    // fails with the fixed timeout message.
    val settled = withTimeoutOrNull(timeoutMs) {
        initState.first { it !is InitializationState.Initializing }
    }
    if (settled == null) {
        val err = CloudXErrorCode.NOT_INITIALIZED.toCloudXError(QUEUED_LOAD_TIMEOUT_MESSAGE)
        logger.e(err.formattedMessage)
        onLoadFailed(err)
        return
    }
    // Init settled, but to something other than Initialized. That is reported as NOT_INITIALIZED
    // with the default message.
    if (settled !is InitializationState.Initialized) {
        val err = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(err.formattedMessage)
        onLoadFailed(err)
        return
    }
    // The state can read Initialized before initJob completes, so join it before the manager is
    // read.
    initJob.join()

    // If the ad was destroyed during the wait, it ends silently with no callback.
    if (isDestroyed()) return
    // An ad-unit error takes precedence over any manager that is available.
    adUnitErrorProvider()?.let { onLoadFailed(it); return }
    val manager = managerProvider()
    if (manager != null) onLoad(manager) else onManagerUnavailable()
}
