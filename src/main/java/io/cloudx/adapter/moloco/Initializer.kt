/*
 * Initializes the Moloco SDK for CloudX mediation and reports the outcome through the listener in
 * the init params. The entry point returns early when Moloco is already initialized and fails at
 * once when the app key is missing; otherwise it builds the Moloco init params and one shared
 * status listener. When the server extras give a backlog row limit, the metrics backlog is first
 * trimmed on a background thread, and Moloco is then initialized on the main thread. Without a
 * limit, Moloco is initialized on the calling thread. The runner, poster and pruner are internal
 * vars, so they can be swapped before initialize is called.
 */
package io.cloudx.adapter.moloco

import android.os.Handler
import android.os.Looper
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoInitStatus
import com.moloco.sdk.publisher.MolocoInitializationListener
import com.moloco.sdk.publisher.init.MolocoInitParams
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner.PruneResult.Failed
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner.PruneResult.NotNeeded
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner.PruneResult.Pruned
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner.PruneResult.Skipped
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * As a singleton, the backlog executor and the replaceable fields are shared by every initialize
 * call.
 */
object Initializer : CloudXAdapterInitializer() {

    /**
     * Single daemon background thread, created lazily, that prunes the Moloco metrics backlog
     * before the SDK is initialized. Named `cloudx-moloco-pruner`.
     */
    private val backgroundExecutor: ExecutorService by lazy {
        // With only one thread, prune tasks from repeated initialize calls run one after another,
        // and the daemon flag keeps this thread from holding the process open.
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "cloudx-moloco-pruner").apply { isDaemon = true }
        }
    }

    // Runs a task on the background executor; replaceable.
    internal var backgroundRunner: (Runnable) -> Unit = { runnable -> backgroundExecutor.execute(runnable) }

    // Runs a task on the main thread: inline when already there, otherwise posted to the main looper.
    internal var mainPoster: (Runnable) -> Unit = { runnable ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the task runs synchronously, before mainPoster returns.
            runnable.run()
        } else {
            // From any other thread the task is queued and runs later on the main thread.
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    // Pruner used to trim the Moloco metrics backlog before initialization; replaceable.
    internal var pruner: MolocoMetricsBacklogPruner = MolocoMetricsBacklogPruner

    override fun initialize(
        params: CloudXAdapterInitParams,
    ) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras

        // Returns before the app key check and before any pruning, so a repeat call reports
        // success without touching the backlog.
        if (Moloco.isInitialized()) {
            logger.d("Moloco SDK already initialized")
            listener.onInitialized()
            return
        }

        val appKey = serverExtras.getMolocoAppKey()

        // Null and empty keys both take the failure branch at the end.
        if (!appKey.isNullOrEmpty()) {
            logger.d("Initializing Moloco SDK")

            // Moloco gets the application context rather than the context passed in params.
            val applicationContext = context.applicationContext
            val molocoMediationInfo = molocoMediationInfo

            val molocoInitParams = MolocoInitParams(
                applicationContext,
                appKey,
                molocoMediationInfo
            )

            // Shared by the direct initialization path and the one that runs after pruning.
            val initListener = object : MolocoInitializationListener {
                override fun onMolocoInitializationStatus(initStatus: MolocoInitStatus) {
                    if (initStatus.initialization == Initialization.SUCCESS) {
                        logger.d("Moloco SDK initialized successfully")
                        listener.onInitialized()
                    } else {
                        val errMsg = "Moloco SDK failed to initialize: " + initStatus.description
                        logger.e(errMsg)
                        listener.onInitializationFailed(
                            CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(errMsg)
                        )
                    }
                }
            }

            // Only null turns pruning off; any non-null value, including zero, is passed to the
            // pruner as maxRetained.
            val maxRows = serverExtras.getMolocoMetricsBacklogMaxRows()
            if (maxRows == null) {
                // No row limit from the server: skip pruning and initialize right away.
                logger.d("Moloco metrics backlog prune disabled")
                // In this branch Moloco is initialized on whatever thread called initialize.
                Moloco.initialize(molocoInitParams, initListener)
            } else {
                // Prune on the background thread, then initialize Moloco on the main thread
                // whether or not pruning succeeded.
                backgroundRunner(Runnable {
                    try {
                        // Reads the application context again on the background thread; the result
                        // below is only logged and never changes whether Moloco is initialized.
                        val pruneResult = pruner.prune(context.applicationContext, maxRetained = maxRows)
                        // Pruned is logged at info, Skipped and NotNeeded at debug, and Failed at
                        // warning, together with the rows it had already deleted and its error.
                        when (pruneResult) {
                            is Pruned -> {
                                logger.i(
                                    "Pruned Moloco metrics backlog: rowsBefore=${pruneResult.rowsBefore}, " +
                                        "rowsDeleted=${pruneResult.rowsDeleted}, " +
                                        "durationMs=${pruneResult.durationMs}, " +
                                        "molocoVersion=${pruneResult.molocoVersion}"
                                )
                            }

                            is Skipped -> {
                                logger.d("Moloco metrics backlog prune skipped: ${pruneResult.reason}")
                            }

                            is NotNeeded -> {
                                logger.d("Moloco metrics backlog prune not needed: rowCount=${pruneResult.rowCount}")
                            }

                            is Failed -> {
                                logger.w(
                                    "Moloco metrics backlog prune failed after deleting ${pruneResult.rowsDeleted} rows: ${pruneResult.error.message}",
                                    pruneResult.error
                                )
                            }
                        }
                    } catch (exception: Exception) {
                        // An unexpected pruning error must not block Moloco initialization.
                        logger.w(
                            "Moloco metrics backlog prune threw an unexpected exception: ${exception.message}",
                            exception
                        )
                    } finally {
                        // finally runs after a logged result, after a caught exception and after
                        // any other throwable, so Moloco initialization is scheduled however
                        // pruning ends.
                        mainPoster(Runnable {
                            initializeMolocoSdk(molocoInitParams, initListener, logger, listener)
                        })
                    }
                })
            }
        } else {
            // Reported as invalid server extras, a different code from the initialization error
            // used when Moloco itself fails.
            logger.e("Moloco app key is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco app key is null or empty")
            )
        }
    }

    /**
     * Calls [Moloco.initialize] and reports any synchronous exception to
     * [CloudXAdapterInitListener.onInitializationFailed] instead of letting it propagate.
     */
    private fun initializeMolocoSdk(
        params: MolocoInitParams,
        listener: MolocoInitializationListener,
        logger: CloudXLogger,
        cloudXListener: CloudXAdapterInitListener,
    ) {
        try {
            // Only exceptions thrown synchronously are caught here; later failures arrive through
            // the status listener as a status other than SUCCESS.
            Moloco.initialize(params, listener)
        } catch (exception: Exception) {
            val errMsg = "Moloco.initialize threw an exception: ${exception.message}"
            logger.e(errMsg, exception)
            cloudXListener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(errMsg)
            )
        }
    }
}
