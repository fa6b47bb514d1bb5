/*
 * Builds one native ad manager per loader on first use and hands each load to it. A load runs on a
 * main-thread scope and takes a mutex. Under the mutex it either reuses the manager or creates one
 * after waiting, up to the SDK's queued-load timeout, for initialization. If initialization does
 * not finish in time, or the config has no native unit for this id, the listener gets a load
 * failure and no manager is kept, so a later load tries again. Destroy cancels loads still
 * pending, then destroys and drops the manager.
 */
package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.nativead.NativeManager
import io.cloudx.sdk.internal.ads.banner.AdViewFactories
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads native ads of one ad unit. Each [load] gives the listener a [CloudXNativeAd] whose assets
 * the app puts into its own views inside a [CloudXNativeAdView], then hands over with
 * [CloudXNativeAd.prepareForInteraction].
 */
class CloudXNativeAdLoader(context: Context, val adUnitId: String) : CloudXDestroyable {

    private val appContext = context.applicationContext

    var listener: CloudXNativeAdListener? = null
        set(value) {
            field = value
            // The manager keeps its own listener reference, so a change made after creation must
            // be pushed to it; before creation the manager is null and createManager copies this
            // field instead.
            manager?.listener = value
        }

    /**
     * Placement and custom data are read through lambdas at each request, so values set after the
     * manager exists still reach later loads; null is passed as an empty string.
     */
    var placement: String? = null
    var customData: String? = null

    private val scope = ThreadUtils.createMainScope("CloudXNativeAdLoader")

    /**
     * Volatile because it is written inside the locked coroutine but read without the lock by the
     * listener setter and by destroy.
     */
    @Volatile
    private var manager: NativeManager? = null
    private val managerLock = Mutex()

    /** Loads one native ad, once the SDK is initialized. */
    fun load() {
        scope.launch {
            // One manager for all loads: a load waits while an earlier one builds it.
            val current = managerLock.withLock { manager ?: createManager() } ?: return@launch
            current.load()
        }
    }

    private suspend fun createManager(): NativeManager? {
        val sdk = CXSdk.instance
        // first suspends until the state flow emits Initialized; if the timeout passes first,
        // withTimeoutOrNull yields null and the safe cast turns that into the failure below.
        val state = withTimeoutOrNull(sdk.queuedLoadTimeoutMs(adUnitId)) {
            sdk.initState.first { it is InitializationState.Initialized }
        } as? InitializationState.Initialized
        if (state == null) {
            listener?.onNativeAdLoadFailed(adUnitId, CloudXErrorCode.NOT_INITIALIZED.toCloudXError())
            return null
        }
        // A unit with this id but of another format fails the cast and is reported the same way as
        // a missing one.
        val adUnit = state.sdkContext.configStore.current.config.adUnits[adUnitId] as? Config.AdUnit.Native
        if (adUnit == null) {
            listener?.onNativeAdLoadFailed(adUnitId, CloudXErrorCode.LOAD_FAILED.toCloudXError("No native ad unit $adUnitId in the config"))
            return null
        }
        return AdViewFactories.of(appContext, state.sdkContext).natives.createNativeManager(
            adUnit = adUnit,
            placementProvider = { placement.orEmpty() },
            customDataProvider = { customData.orEmpty() },
            pubBidRequestExtrasProvider = { emptyMap() },
            adapterLocalExtrasProvider = { emptyMap() },
        ).also {
            it.listener = listener
            // Stored while the lock is held, so a load waiting on the mutex finds it and reuses it
            // instead of building a second manager.
            manager = it
        }
    }

    override fun destroy() {
        // Cancelling the scope first ends loads still suspended on the lock or on initialization
        // before the manager is destroyed and dropped.
        scope.cancel()
        manager?.destroy()
        manager = null
    }
}
