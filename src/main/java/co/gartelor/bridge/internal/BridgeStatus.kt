package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

/**
 * The OnStatusChanged message. reason carries the raw reason of NotAvailable and Blocked; the two
 * flags are true only for a linked account that can show the screen. Compared with the last one
 * sent, so equal statuses are sent once.
 */
@Serializable
internal data class BridgeStatus(
    val state: String,
    val reason: String?,
    val canShowRewardHub: Boolean,
    val canShowOffer: Boolean,
)
