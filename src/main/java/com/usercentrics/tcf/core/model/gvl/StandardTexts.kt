/*
 * Serializable holder for one optional features text string; when the field is missing,
 * deserialization leaves it null.
 */
package com.usercentrics.tcf.core.model.gvl

import kotlinx.serialization.Serializable

@Serializable
internal data class StandardTexts(
    val features: String? = null,
)
