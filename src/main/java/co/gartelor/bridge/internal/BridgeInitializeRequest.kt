/*
 * Carries the bridge's initialization settings as a serializable record; only integrationKey has
 * no default, so an absent id or meta field becomes null, polling falls back to 30 seconds and
 * disabledFeatures to an empty list.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeInitializeRequest(
    val integrationKey: String,
    val gaid: String? = null,
    val asid: String? = null,
    val oaid: String? = null,
    val adid: String? = null,
    val afid: String? = null,
    val tjid: String? = null,
    val accountId: String? = null,
    val notificationsPollingIntervalSec: Int = 30,
    val trafficSource: String? = null,
    val meta1: String? = null,
    val meta2: String? = null,
    val meta3: String? = null,
    val meta4: String? = null,
    val disabledFeatures: List<String> = emptyList(),
    val backendUrl: String = "",
)
