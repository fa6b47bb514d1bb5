package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.AppForeground
import io.cloudx.sdk.internal.util.ThreadUtils

/**
 * Production [RetryTriggers] that fires on connectivity changes accepted by [NetworkChangeFilter] and on
 * foreground events accepted by [ForegroundFilter].
 */
internal class SystemRetryTriggers(
    context: Context,
    private val ownerLifecycle: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle },
    private val processState: () -> Lifecycle.State = { ownerLifecycle().currentState },
    private val isForeground: () -> Boolean = { AppForeground.isStarted() },
) : RetryTriggers {

    private val logger = CXLogger.forComponent("SystemRetryTriggers")
    private val appContext = context.applicationContext
    private val lock = Any()

    // All mutable fields below are guarded by [lock].
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var lifecycleObserver: LifecycleEventObserver? = null
    private var registeredWithOwner = false

    override fun start(onTrigger: () -> Unit) {
        synchronized(lock) {
            // Each part registers at most once. A null from registerNetwork leaves the slot empty,
            // so a later start() tries again.
            if (networkCallback == null) networkCallback = registerNetwork(onTrigger)
            // registerForeground sets lifecycleObserver before posting to the main thread, so a
            // second start() in the meantime does not register twice.
            if (lifecycleObserver == null) registerForeground(onTrigger)
        }
    }

    override fun stop() {
        val netCb: ConnectivityManager.NetworkCallback?
        val observer: LifecycleEventObserver?
        val withOwner: Boolean
        // Fields are swapped out under the lock and unregistered after it. A repeated stop() finds
        // only nulls and does nothing.
        synchronized(lock) {
            netCb = networkCallback
            observer = lifecycleObserver
            withOwner = registeredWithOwner
            networkCallback = null
            lifecycleObserver = null
            registeredWithOwner = false
        }
        if (netCb != null) {
            // A failed unregister is ignored because the callback is already cleared from state.
            runCatching { connectivityManager()?.unregisterNetworkCallback(netCb) }
        }
        if (observer != null) ThreadUtils.runOnMain {
            // withOwner removes the observer from the same source it was added to.
            if (withOwner) runCatching { ownerLifecycle().removeObserver(observer) }
            else runCatching { AppForeground.removeObserver(observer) }
        }
    }

    /**
     * Uses the process lifecycle state when it can be read and is past INITIALIZED. Otherwise — a null,
     * INITIALIZED or failing read — falls back to the foreground flag, and to `true` if that read fails too.
     */
    override fun allowsTimedRetry(): Boolean {
        val state = runCatching { processState() }.getOrNull()
        return if (state == null || state == Lifecycle.State.INITIALIZED) {
            runCatching { isForeground() }.getOrDefault(true)
        } else {
            allowsTimedRetry(state)
        }
    }

    private fun connectivityManager(): ConnectivityManager? =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private fun registerNetwork(onTrigger: () -> Unit): ConnectivityManager.NetworkCallback? {
        val cm = connectivityManager() ?: return null
        return runCatching {
            // Seed the filter with the current active network and its validation state.
            val active = cm.activeNetwork
            // This is null when there is no active network or its capabilities can't be read.
            val initialValidated = active?.let { cm.getNetworkCapabilities(it) }?.let { isValidated(it) }
            val filter = NetworkChangeFilter(active, initialValidated)
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (filter.onAvailable(network)) onTrigger()
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    if (filter.onCapabilitiesChanged(network, isValidated(caps))) onTrigger()
                }

                override fun onLost(network: Network) {
                    // Losing a network only updates the filter and never fires onTrigger.
                    filter.onLost(network)
                }
            }.also { cm.registerDefaultNetworkCallback(it) }
        }.onFailure { logger.w("Could not observe connectivity: ${it.message}") }.getOrNull()
    }

    /**
     * A network counts as usable only when it has `NET_CAPABILITY_VALIDATED`, so an unvalidated
     * (e.g. captive) network is not treated as a recovery.
     */
    fun isValidated(caps: NetworkCapabilities): Boolean =
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    private fun registerForeground(onTrigger: () -> Unit) {
        val filter = ForegroundFilter()
        val observer = LifecycleEventObserver { _, event -> if (filter.isTrigger(event)) onTrigger() }
        // Set before the main-thread post so stop() can clear it and make the pending registration
        // skip.
        lifecycleObserver = observer
        // Lifecycle observers are added and removed on the main thread.
        ThreadUtils.runOnMain {
            runCatching {
                // An owner that can't be read or is still INITIALIZED falls back to the AppForeground tracker.
                val owner = runCatching { ownerLifecycle() }.getOrNull()
                    ?.takeIf { it.currentState != Lifecycle.State.INITIALIZED }
                val useOwner = owner != null
                synchronized(lock) {
                    // Skip if stop() or a newer registration replaced this observer meanwhile.
                    if (lifecycleObserver !== observer) return@runCatching
                    // Recorded under the lock so a later stop() removes the observer from the
                    // matching source.
                    registeredWithOwner = useOwner
                }
                if (useOwner) {
                    // useOwner is true only when owner is non-null.
                    filter.registering { owner!!.addObserver(observer) }
                } else {
                    filter.registering { AppForeground.addObserver(observer) }
                }
            }.onFailure { logger.w("Could not observe foreground: ${it.message}") }
        }
    }
}
