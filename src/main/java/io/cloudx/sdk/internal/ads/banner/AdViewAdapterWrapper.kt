/*
 * Wraps one banner network adapter behind the AdViewWrapper contract: the adapter is built with a
 * listener that turns its callbacks into lifecycle-tracker calls and AdViewWrapperEvent emissions
 * on a replaying shared flow. load() suspends until the first Load or Error event, or until the
 * network start gate reports a denied start. The loaded view reaches the container through the
 * attach path. A visibility generation counter, guarded by renderingStateLock together with the
 * suspended flag and the pending generation, lets visibility work queued before a suspend or
 * destroy be dropped. Adapters implementing CloudXAdViewForegroundListener run attach, visibility,
 * suspend, resume and teardown through the lifecycle executor, while other adapters run this work
 * directly or through ThreadUtils.runOnMain.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * createBannerAdapter is called once while the wrapper is built, with a listener bound to this
 * wrapper; lifecycleDispatch only feeds the lifecycle executor.
 */
internal class AdViewAdapterWrapper(
    private val ad: CloudXAd,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    adViewContainer: CXAdViewContainer,
    override val suspendsRefreshWhileDisplayed: Boolean = false,
    private val transferable: Boolean = false,
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    lifecycleDispatch: ((() -> Unit)) -> Unit = ThreadUtils::runOnMain,
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
) : AdViewWrapper {

    private val logger = CXLogger.forComponent("AdViewAdapterWrapper")

    /**
     * destroy() cancels this scope, so coroutines launched by the listener after that point do not
     * run their emissions.
     */
    private val scope = ThreadUtils.createMainScope("AdViewAdapterWrapper")

    /**
     * Replay of 4 lets a collector that subscribes late, such as the one started in load(), still
     * receive a Load or Error emitted just before it subscribed.
     */
    private val _event = MutableSharedFlow<AdViewWrapperEvent>(replay = 4)
    override val event: SharedFlow<AdViewWrapperEvent> = _event.asSharedFlow()

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()

    /**
     * Guards suspended, visibilityGeneration and pendingVisibleGeneration, which must change
     * together so a stale visibility task can detect it is out of date.
     */
    private val renderingStateLock = Any()

    /**
     * Used only when the adapter is a CloudXAdViewForegroundListener; failures in its tasks are
     * logged rather than rethrown.
     */
    private val lifecycleExecutor = SerialLifecycleExecutor(
        lifecycleDispatch,
        { throwable ->
            logger.e("Banner lifecycle task failed", throwable)
        },
    )
    /**
     * Flipped once by destroy(); listener callbacks and lifecycle steps check it and stop early.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Computed on first read from the bid receive time, the ttl and the time provider, then
     * reused.
     */
    override val deadline: BidDeadline by lazy {
        bidDeadline(
            bidReceivedAtElapsedRealtime,
            ttl,
            timeProvider,
        )
    }

    override val didStartNetworkRequest: Boolean
        get() = networkRequestStartGate.didStart

    override val viewContext: Context?
        get() = loadedView?.context

    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val isTransferable: Boolean
        get() = transferable

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    /**
     * Returns the ad as constructed, without the realized revenue that deliveredAd() attaches.
     */
    override val currentAdSnapshot get() = ad

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    /**
     * Stays 0 until the adapter reports a load, then holds the provider's uptime at that moment.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    // Extra info the adapter returned with the load.
    @Volatile
    private var loadExtraInfo: Bundle? = null

    // Taken from the extra info of the impression.
    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    /**
     * Before an impression realizedRevenue is null, so the delivered ad carries no realized
     * revenue.
     */
    private fun deliveredAd(): CloudXAd = ad.withRealizedRevenue(realizedRevenue)

    /**
     * Load-time extra info is merged with each event's own extras; impression and click tracking
     * receive this merged bundle.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    private val bannerAdapter = createBannerAdapter(createAdapterListener())

    /**
     * Starts collecting events before the adapter load is dispatched, then races a denied network
     * start against the first Load or Error event. For example, if the adapter calls onAdError,
     * the Error event wins and the result is Failure with that error.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val firstResult = scope.async {
            event.first { it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error }
        }
        // Ties the gate to the caller's job; the handle is disposed in finally so this link does
        // not outlive the call.
        val ownershipHandle = networkRequestStartGate.closeOnCancellation(coroutineContext.job)
        return try {
            // The adapter is called on the thread its loadThreadRequirement names, and it receives
            // tryStart so it can ask the gate before starting its network request.
            dispatchAdapterOperation(bannerAdapter.loadThreadRequirement) {
                bannerAdapter.load(
                    AdapterParamsFactory.createLoadParams(
                        networkRequestStartGate::tryStart,
                    )
                )
            }
            select<CXResult<CloudXAd>> {
                // A denied start ends the load without waiting for an adapter event.
                networkRequestStartGate.deniedStart.onAwait { it }
                // The filter above admits only Load and Error, so any event other than Load here
                // is an Error.
                firstResult.onAwait { first ->
                    when (first) {
                        is AdViewWrapperEvent.Load -> CXResult.Success(first.ad)

                        else -> CXResult.Failure((first as AdViewWrapperEvent.Error).error)
                    }
                }
            }
        } finally {
            // Cancelling the collector matters when the denied start won the race and no adapter
            // event ever arrived.
            firstResult.cancel()
            ownershipHandle.dispose()
            networkRequestStartGate.close()
        }
    }

    /**
     * Replaced by rebindAdViewContainer; attach, suspend and teardown each use whichever container
     * is current when they run.
     */
    @Volatile
    private var adViewContainer = adViewContainer

    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        adViewContainer = container
    }

    override fun attachToAdViewContainer() {
        // Adapters without the foreground listener attach immediately on the calling thread.
        if (bannerAdapter !is CloudXAdViewForegroundListener) {
            attachToAdViewContainerOnMain()
            return
        }
        lifecycleExecutor.execute(::attachToAdViewContainerOnMain)
    }

    /**
     * Claims attachedView before calling onAdd so repeated calls return early. Each destroyed
     * check undoes the partial attach if destroy() ran in between.
     */
    internal fun attachToAdViewContainerOnMain() {
        if (destroyed.get()) return
        val view = loadedView
        // onAdLoaded clears pendingAttach and retries the attach once a view exists.
        if (view == null) {
            // Nothing loaded yet: remember the request so the view is attached once it loads.
            pendingAttach = true
            return
        }
        if (attachedView != null) return
        attachedView = view
        if (destroyed.get()) {
            attachedView = null
            return
        }

        adViewContainer.onAdd(view)
        if (destroyed.get()) {
            attachedView = null
            adViewContainer.onRemove(view)
            return
        }
        try {
            bannerAdapter.onAttachedToAdViewContainer()
        } catch (t: Exception) {
            logger.e("onAttachedToAdViewContainer failed", t)
        }
        // A visibility generation recorded while unattached is delivered only if it is still
        // current. For example, generation 3 is stored, suspendRendering bumps the counter to 4
        // and clears the pending value, so nothing is delivered.
        val renderVisibleGeneration = synchronized(renderingStateLock) {
            val generation = pendingVisibleGeneration
                ?.takeIf { !suspended && it == visibilityGeneration }
            pendingVisibleGeneration = null
            generation
        }
        if (renderVisibleGeneration != null) {
            notifyVisibleInAdViewContainer(renderVisibleGeneration)
        }
    }

    override fun onVisibleInAdViewContainer() {
        // Only foreground-listener adapters receive visibility notifications.
        if (bannerAdapter !is CloudXAdViewForegroundListener) return

        // Captures the generation now, so a suspend or destroy that happens before the queued task
        // runs makes this request stale.
        val visibleGeneration = synchronized(renderingStateLock) {
            if (destroyed.get() || suspended) {
                null
            } else {
                visibilityGeneration
            }
        } ?: return
        // Runs on the lifecycle executor. When the view is already attached it notifies now;
        // otherwise it leaves the generation for the attach step.
        val task = {
            val renderVisibleNow = synchronized(renderingStateLock) {
                if (destroyed.get() || suspended || visibleGeneration != visibilityGeneration) {
                    false
                } else {
                    // Not attached yet: the attach step delivers the visibility later.
                    if (attachedView == null) {
                        pendingVisibleGeneration = visibleGeneration
                        false
                    } else {
                        pendingVisibleGeneration = null
                        true
                    }
                }
            }
            if (renderVisibleNow) {
                notifyVisibleInAdViewContainer(visibleGeneration)
            }
        }
        lifecycleExecutor.execute(task)
    }

    /**
     * Rechecks under the lock, then calls the adapter outside the lock so adapter code never runs
     * while the lock is held.
     */
    private fun notifyVisibleInAdViewContainer(visibleGeneration: Long) {
        val renderObserverShouldExecute = synchronized(renderingStateLock) {
            !destroyed.get() && !suspended && visibleGeneration == visibilityGeneration
        }
        if (renderObserverShouldExecute) {
            try {
                (bannerAdapter as? CloudXAdViewForegroundListener)?.onVisibleInAdViewContainer()
            } catch (t: Exception) {
                logger.e("onVisibleInAdViewContainer failed", t)
            }
        }
    }

    /**
     * The listener receives true when the ad is displayed and false when it is hidden.
     */
    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
        refreshSuspensionListener = listener
    }

    /**
     * Set when visibility arrives before the view is attached; cleared by attach, suspend and
     * destroy under renderingStateLock.
     */
    private var pendingVisibleGeneration: Long? = null

    @Volatile
    private var loadedView: View? = null

    @Volatile
    private var attachedView: View? = null

    @Volatile
    private var refreshSuspensionListener: ((Boolean) -> Unit)? = null

    /**
     * Set when an attach is requested before any view has loaded; the load callback consumes it.
     */
    @Volatile
    internal var pendingAttach: Boolean = false

    private fun createAdapterListener(): CloudXAdViewAdapterListener =
        object : CloudXAdViewAdapterListener {
            // Lets onAdImpression report an impression that arrives before any load callback.
            @Volatile
            var loadDelivered = false

            // Copies the extras and records the load time before storing the view. The second
            // destroyed check clears the view only if it is still this one, in case destroy ran
            // between the two checks.
            override fun onAdLoaded(view: View, extraInfo: Bundle?) {
                if (destroyed.get()) return

                loadDelivered = true
                loadExtraInfo = extraInfo.copyExtraInfo()
                loadedAtUptimeMs = timeProvider.uptimeMillis()
                loadedView = view
                if (destroyed.get()) {
                    if (loadedView === view) loadedView = null
                    return
                }
                // The deferred attach is requested before Load is emitted, so it is queued ahead
                // of load() resuming.
                scope.launch {
                    if (pendingAttach) {
                        pendingAttach = false
                        attachToAdViewContainer()
                    }
                    _event.emit(AdViewWrapperEvent.Load(deliveredAd()))
                }
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                // Posted to the main thread; the listener sees true before Show is emitted.
                ThreadUtils.runOnMain {
                    if (destroyed.get()) return@runOnMain
                    // Notify the refresh suspension listener before the event is emitted.
                    refreshSuspensionListener?.invoke(true)
                    scope.launch {
                        _event.emit(AdViewWrapperEvent.Show)
                    }
                }
            }

            // Tracking, realized revenue and the emitted ad all use the same merged extras. The ad
            // is captured before launch, so the Impression event carries the revenue from this
            // call.
            override fun onAdImpression(extraInfo: Bundle?) {
                if (destroyed.get()) return
                if (!loadDelivered) adLifecycleTracker.trackImpressionBeforeLoad(ad.placement, customData)
                val effectiveExtraInfo = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackImpression(
                    ad.placement,
                    customData,
                    effectiveExtraInfo,
                )
                realizedRevenue = toRealizedRevenue(effectiveExtraInfo)
                val deliveredAd = deliveredAd()
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Impression(deliveredAd))
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                if (destroyed.get()) return
                adLifecycleTracker.trackClick(ad.placement, customData, effectiveExtraInfo(extraInfo))
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Click)
                }
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                // Posted to the main thread; the listener sees false before Hide is emitted.
                ThreadUtils.runOnMain {
                    if (destroyed.get()) return@runOnMain
                    // Lift the refresh suspension before the event is emitted.
                    refreshSuspensionListener?.invoke(false)
                    scope.launch {
                        _event.emit(AdViewWrapperEvent.Hide)
                    }
                }
            }

            // There is no destroyed check here; after destroy() the cancelled scope keeps this
            // emission from running.
            override fun onAdExpanded(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Expand)
                }
            }

            override fun onAdCollapsed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Collapse)
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                // The error is tracked straight away. lastErrorEvent is set before the Error
                // emission, so collectors reacting to Error can read the same value.
                val cloudXError = error.withWireErrorCodeFrom(extraInfo)
                adLifecycleTracker.trackError(cloudXError)
                scope.launch {
                    _lastErrorEvent.value = cloudXError
                    _event.emit(AdViewWrapperEvent.Error(cloudXError))
                }
            }
        }

    override fun destroy() {
        // compareAndSet makes the teardown below run at most once, however many times destroy is
        // called.
        if (!destroyed.compareAndSet(false, true)) return
        networkRequestStartGate.close()
        synchronized(renderingStateLock) {
            // Bumping the counter makes every captured generation stale. For example, a queued
            // task holding 5 finds 6 and does nothing.
            visibilityGeneration += 1L
            pendingVisibleGeneration = null
        }

        // Stops listener emissions that are still pending.
        scope.cancel()

        // Foreground-listener adapters are torn down on the lifecycle executor,
        // all others on the main thread.
        val destroyTask = {
            refreshSuspensionListener = null
            try {
                bannerAdapter.destroy()
            } catch (t: Throwable) {
                logger.e("Banner adapter teardown failed", t)
            }
            val view = attachedView
            attachedView = null
            loadedView = null
            if (view != null) adViewContainer.onRemove(view)
        }
        // For plain adapters, references are cleared on the calling thread, while adapter teardown
        // and view removal are posted to the main thread.
        if (bannerAdapter !is CloudXAdViewForegroundListener) {
            refreshSuspensionListener = null
            // The view is kept in a local before the field is cleared so the posted task can still
            // remove it from the container.
            val view = attachedView
            attachedView = null
            loadedView = null
            ThreadUtils.runOnMain {
                try {
                    bannerAdapter.destroy()
                } catch (t: Throwable) {
                    logger.e("Banner adapter teardown failed", t)
                }
                if (view != null) adViewContainer.onRemove(view)
            }
            return
        }
        lifecycleExecutor.execute(destroyTask)
    }

    /**
     * Increased by suspendRendering and destroy; read and written only under renderingStateLock.
     */
    private var visibilityGeneration = 0L

    private var suspended = false

    /**
     * Acts only on the first call after a resume. It pauses a WebView, hides the view if it is on
     * a window and removes it from the container. Clearing attachedView lets a later attach add
     * the view again.
     */
    override fun suspendRendering() {
        val shouldSuspend = synchronized(renderingStateLock) {
            if (destroyed.get() || suspended) {
                false
            } else {
                suspended = true
                visibilityGeneration += 1L
                pendingVisibleGeneration = null
                true
            }
        }
        if (!shouldSuspend) return
        val task: () -> Unit = {
            loadedView?.let { view ->
                (view as? WebView)?.onPause()
                if (view.isAttachedToWindow) view.visibility = View.INVISIBLE
                if (attachedView != null) {
                    attachedView = null
                    adViewContainer.onRemove(view)
                }
            }
        }
        if (bannerAdapter !is CloudXAdViewForegroundListener) {
            ThreadUtils.runOnMain(task)
            return
        }
        lifecycleExecutor.execute(task)
    }

    /**
     * Does not bump the generation or add the view back to the container; re-adding needs another
     * attach call, and the adapter needs another visibility report.
     */
    override fun resumeRendering() {
        val shouldResume = synchronized(renderingStateLock) {
            if (destroyed.get() || !suspended) {
                false
            } else {
                suspended = false
                true
            }
        }
        if (!shouldResume) return
        val task: () -> Unit = {
            loadedView?.let { view ->
                (view as? WebView)?.onResume()
                // Restore the view's visibility.
                view.visibility = View.VISIBLE
            }
        }
        if (bannerAdapter !is CloudXAdViewForegroundListener) {
            ThreadUtils.runOnMain(task)
            return
        }
        lifecycleExecutor.execute(task)
    }
}
