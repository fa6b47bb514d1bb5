package io.cloudx.sdk.internal.connectioninfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.permissions.ContextPermissionProvider
import io.cloudx.sdk.internal.permissions.PermissionProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton that provides connection-type info based on the process context.
 */
internal class ConnectionInfoProvider(
    internal val connectivityManager: ConnectivityManager,
    private val telephonyManager: TelephonyManager?,
    private val hasTelephony: Boolean,
    private val buildInfo: BuildInfoProvider,
    private val permissionProvider: PermissionProvider,
    private val logger: CloudXLogger = CXLogger.forComponent("ConnectionInfoProvider"),
) {

    companion object {
        private val logger = CXLogger.forComponent("ConnectionInfoProvider")
        private val singleton = ContextSingleton { context ->
            create(context, BuildInfoProvider())
        }

        /**
         * Builds the provider on first use. NetworkFacts reaches it only through currentOrNull, so
         * it reports unknown facts until this has been called.
         */
        fun instance(context: Context): ConnectionInfoProvider = singleton.get(context)

        /**
         * Returns the already-constructed provider, or null if [instance] has not
         * been called yet -- never forces construction.
         */
        fun currentOrNull(): ConnectionInfoProvider? = singleton.instanceOrNull

        fun create(
            context: Context,
            buildInfo: BuildInfoProvider = BuildInfoProvider(),
        ): ConnectionInfoProvider {
            // A plain cast, so a missing connectivity service throws out of create instead of
            // yielding a provider.
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val hasTelephony = context.packageManager.hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY
            )

            // If the telephony service is missing, mobile type falls back to
            // MobileUnknown, while active-network queries still work.
            val telephonyManager = if (hasTelephony) {
                try {
                    // Casting a null service to the non-null type also throws, so a missing
                    // service lands in the catch and becomes null.
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                } catch (e: Exception) {
                    logger.w("Telephony feature present but service unavailable", e)
                    null
                }
            } else {
                null
            }

            return ConnectionInfoProvider(
                connectivityManager,
                telephonyManager,
                hasTelephony,
                buildInfo,
                ContextPermissionProvider(context),
            )
        }
    }

    /**
     * SecurityException must stay ahead of Exception, or its branch would never match.
     * LinkageError is not an Exception and gets its own catch. In every case the caller sees null,
     * not a throw.
     */
    fun getConnectionInfo(): ConnectionInfo? {
        return try {
            getModernConnectionInfo()
        } catch (e: SecurityException) {
            logger.e("Missing permission to access network state", e)
            null
        } catch (e: Exception) {
            logger.e("Error getting connection info: ${e.javaClass.simpleName}", e)
            null
        } catch (e: LinkageError) {
            logger.e("Error getting connection info: ${e.javaClass.simpleName}", e)
            null
        }
    }

    private fun getModernConnectionInfo(): ConnectionInfo? {
        // Get the active network
        val activeNetwork: Network? = connectivityManager.activeNetwork
        // A null result means no usable connection. This differs from ConnectionType.Unknown,
        // which means a connected network of an unrecognised transport.
        if (activeNetwork == null) {
            logger.d("No active network")
            return null
        }

        // Get network capabilities
        val capabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(activeNetwork)
        if (capabilities == null) {
            logger.d("No network capabilities for active network")
            return null
        }

        // Check if network has internet capability
        // NET_CAPABILITY_INTERNET: The network is expected to provide internet access
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            logger.d("Network lacks internet capability")
            return null
        }

        // Log if not validated, for debugging purposes only
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Validation is not required, so an unvalidated network still gets a connection type.
            logger.d("Network not yet validated (may be captive portal or initial connection)")
        }

        // Determine connection type based on transport
        val connectionType = when {
            // Checks run in priority order, so a network with both Wi-Fi and cellular transports
            // reports WIFI.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.Ethernet
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> mobileConnectionType()
            else -> ConnectionType.Unknown
        }

        return ConnectionInfo(connectionType)
    }

    /**
     * Returns the mobile connection type based on the telephony manager.
     */
    fun mobileConnectionType(): ConnectionType {
        // Both checks are needed because the telephony feature can be present while the service
        // lookup in create returned null.
        if (!hasTelephony || telephonyManager == null) {
            return ConnectionType.MobileUnknown
        }

        // From Tiramisu the READ_BASIC_PHONE_STATE permission is checked; earlier releases check
        // READ_PHONE_STATE.
        val requiredPermission = if (buildInfo.isAtLeastTiramisu()) {
            "android.permission.READ_BASIC_PHONE_STATE"
        } else {
            Manifest.permission.READ_PHONE_STATE
        }
        // Checked on every call, so a revoked permission is honored and the
        // telephony service is not touched.
        if (!permissionProvider.isGranted(requiredPermission)) {
            return ConnectionType.MobileUnknown
        }

        return try {
            // dataNetworkType from Nougat on, the deprecated networkType before it. Either raw
            // value goes through fromNetworkType.
            val networkType = if (buildInfo.isAtLeastNougat()) {
                telephonyManager.dataNetworkType
            } else {
                @Suppress("DEPRECATION") // needed on pre-Nougat devices; see isAtLeastNougat
                telephonyManager.networkType
            }
            ConnectionType.fromNetworkType(networkType)
        } catch (e: SecurityException) {
            // Access denied although the permission is reported as granted;
            // logged only once.
            if (telephonySecurityExceptionLogged.compareAndSet(false, true)) {
                logger.d("Telephony network type unavailable despite granted permission")
            }
            ConnectionType.MobileUnknown
        } catch (e: Exception) {
            logger.e("Error getting mobile network type", e)
            ConnectionType.MobileUnknown
        }
    }

    // Rate-limit the telephony security-exception debug line.
    private val telephonySecurityExceptionLogged = AtomicBoolean(false)
}
