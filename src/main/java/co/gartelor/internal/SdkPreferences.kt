/*
 * Serializable preferences record; every property has a default, so a missing field decodes to it,
 * e.g. linkingStrategy "system_browser".
 */
package co.gartelor.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkPreferences(
    val version: Int = 1,
    val isLimitAdTracking: Boolean = false,
    val notificationPollingEnabled: Boolean = true,
    val messagesToken: String = "",
    val lastAccountId: String = "",
    val linkingStrategy: String = "system_browser",
    val lastBackend: String? = null
)
