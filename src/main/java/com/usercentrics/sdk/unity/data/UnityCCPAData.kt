/*
 * Serializable CCPA state; each nullable flag goes out as JSON null when unset.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

@Serializable
data class UnityCCPAData(
    val version: Int,
    val noticeGiven: Boolean?,
    val optedOut: Boolean?,
    val lspact: Boolean?,
    val uspString: String,
)
