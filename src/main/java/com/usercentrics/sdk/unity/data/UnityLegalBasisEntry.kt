/*
 * One key/value string pair of the legal basis list.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

@Serializable
data class UnityLegalBasisEntry(
    val key: String,
    val value: String,
)
