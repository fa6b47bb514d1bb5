/*
 * Classifies the device's connection and maps it to OpenRTB codes. fromNetworkType groups
 * TelephonyManager network types into 2G through 5G. toOrtbConnectionType turns any
 * ConnectionType, or null, into the numeric code a bid request carries.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.telephony.TelephonyManager

/** The device's connection, as ConnectionInfoProvider reads it. */
internal data class ConnectionInfo(val type: ConnectionType)

/**
 * fromNetworkType only returns mobile values; Unknown, Ethernet and WIFI must come from elsewhere.
 */
internal enum class ConnectionType {
    Unknown, Ethernet, WIFI, MobileUnknown, Mobile2g, Mobile3g, Mobile4g, Mobile5g;

    companion object {
        /** A TelephonyManager network type as a connection generation. */
        fun fromNetworkType(networkType: Int): ConnectionType = when (networkType) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> Mobile2g
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> Mobile3g
            // IWLAN is counted as 4G, with LTE.
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> Mobile4g
            // Any type not listed here falls to MobileUnknown, which maps to code 3.
            TelephonyManager.NETWORK_TYPE_NR -> Mobile5g
            else -> MobileUnknown
        }
    }
}

/** OpenRTB's connectionType codes: 0 unknown, 1 ethernet, 2 wifi, 3 cellular unknown, 4-7 2G-5G. */
internal fun ConnectionType?.toOrtbConnectionType(): Int = when (this) {
    // A null type and Unknown share code 0; Mobile4g, for example, gives 6.
    null, ConnectionType.Unknown -> 0
    ConnectionType.Ethernet -> 1
    ConnectionType.WIFI -> 2
    ConnectionType.MobileUnknown -> 3
    ConnectionType.Mobile2g -> 4
    ConnectionType.Mobile3g -> 5
    ConnectionType.Mobile4g -> 6
    ConnectionType.Mobile5g -> 7
}
