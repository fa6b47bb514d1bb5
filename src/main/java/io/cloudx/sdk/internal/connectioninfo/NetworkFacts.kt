package io.cloudx.sdk.internal.connectioninfo

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import io.cloudx.sdk.internal.common.service.TimeProviderService

internal object NetworkFacts {

    // How long to reuse a built snapshot.
    private const val TTL_MS = 1_000L

    // API level from which getRestrictBackgroundStatus() is available.
    private const val API_N = Build.VERSION_CODES.N // 24

    private const val NONE = "none"

    /**
     * The lambdas look up the provider on every build, so facts become available as soon as
     * ConnectionInfoProvider.instance has run, with no restart.
     */
    private val reader = Reader(
        connectivityManager = { ConnectionInfoProvider.currentOrNull()?.connectivityManager },
        cellularGeneration = { ConnectionInfoProvider.currentOrNull()?.mobileConnectionType() },
        sdkInt = Build.VERSION.SDK_INT,
        elapsedRealtime = TimeProviderService()::elapsedRealtime,
    )

    fun current(): NetworkFactsSnapshot = reader.current()

    // Reads network facts and caches the result for TTL_MS.
    internal class Reader(
        private val connectivityManager: () -> ConnectivityManager?,
        private val cellularGeneration: () -> ConnectionType?,
        private val sdkInt: Int,
        private val elapsedRealtime: () -> Long,
    ) {
        // Volatile so a snapshot cached by one thread is seen by others. Concurrent builds may
        // both run, and the last write wins.
        @Volatile
        private var cached: Cached? = null

        fun current(): NetworkFactsSnapshot {
            // Read the monotonic clock once and reuse it for both the cache-age check and
            // the pinned-entry timestamp. A missing clock just means this call builds a
            // fresh snapshot and does not cache it.
            val now = read(elapsedRealtime)
            // A cached entry within TTL is served; anything older, from the future,
            // or without a clock reading falls through to a build.
            val entry = cached
            val fresh = if (entry != null && now != null) {
                val age = now - entry.atMs
                // The window is half-open. With atMs = 5000, now = 5999 serves the cache, while
                // 6000 rebuilds, and so does 4990 (negative age).
                age in 0..<TTL_MS
            } else {
                false
            }
            if (fresh && entry != null) return entry.facts

            // UNKNOWN is not cached, so the next call retries once a provider exists.
            val cm = read(connectivityManager) ?: return UNKNOWN
            return snapshot(cm).also { built ->
                // Only cache when the clock could be read.
                if (now != null) cached = Cached(built, now)
            }
        }

        private fun snapshot(cm: ConnectivityManager): NetworkFactsSnapshot {
            // Fail-independent fact reads: one platform field throwing must not
            // erase the others. Each field defaults to null.
            // The active network and its capabilities are read together; if either
            // read fails, both stay unknown.
            val network = read {
                ActiveNetwork(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
            }
            val capabilities = network?.capabilities
            val rawConnectionType = read {
                network?.let {
                    // With no active network, ActiveNetwork holds null capabilities and this
                    // yields "none". A null value here means the read itself failed.
                    if (capabilities == null) NONE else capabilities.rawConnectionType()
                }
            }
            // The value is false when the active network is absent or lacks internet, and null
            // only when the network read failed.
            val networkAvailable = network?.let {
                capabilities
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            }
            val networkBlocked = read {
                cm.activeNetworkInfo?.detailedState == NetworkInfo.DetailedState.BLOCKED
            }
            // Below API 24 dataSaver stays null and is therefore omitted from the JSON.
            val dataSaver = if (sdkInt >= API_N) {
                read {
                    cm.restrictBackgroundStatus ==
                        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                }
            } else {
                null
            }
            // NOT_METERED is inverted, so true means metered. Null capabilities give null.
            val metered = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)?.not()
            return NetworkFactsSnapshot(
                rawConnectionType = rawConnectionType,
                networkAvailable = networkAvailable,
                networkBlocked = networkBlocked,
                dataSaver = dataSaver,
                metered = metered,
            )
        }

        private fun NetworkCapabilities.rawConnectionType(): String = when {
            // VPN is tested first, so a VPN running over Wi-Fi reports "vpn".
            hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // Both a null result (no provider) and MobileUnknown (no telephony or no
                // permission) map to "cellular_unknown".
                when (read(cellularGeneration)) {
                    ConnectionType.Mobile2g -> "cellular_2g"
                    ConnectionType.Mobile3g -> "cellular_3g"
                    ConnectionType.Mobile4g -> "cellular_4g"
                    ConnectionType.Mobile5g -> "cellular_5g"
                    else -> "cellular_unknown"
                }
            }
            else -> "other"
        }

        // Returns null instead of throwing -- the signal is "could not
        // observe", and each field's caller owns its own default.
        private fun <T> read(block: () -> T?): T? = try {
            // LinkageError is caught too, so a platform method absent on this device leaves only
            // that field null.
            block()
        } catch (_: Exception) {
            null
        } catch (_: LinkageError) {
            null
        }

        private class ActiveNetwork(val capabilities: NetworkCapabilities?)

        private class Cached(val facts: NetworkFactsSnapshot, val atMs: Long)
    }

    // What current() yields when no ConnectivityManager is available, e.g.
    // before ConnectionInfoProvider has been created.
    private val UNKNOWN = NetworkFactsSnapshot(
        rawConnectionType = null,
        networkAvailable = null,
        networkBlocked = null,
        dataSaver = null,
        metered = null,
    )
}
