package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

/**
 * One notification of the OnNotifications message; display is the display hint's value.
 */
@Serializable
internal data class BridgeNotification(
    val id: String,
    val title: String,
    val body: String,
    val timestamp: String,
    val display: String,
    val iconUrl: String? = null,
)
