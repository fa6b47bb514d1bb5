/*
 * Holds optional first-layer starting values; both fields default to null, so callers may pass
 * either, both or neither.
 */
package com.usercentrics.sdk.ui.banner

import com.usercentrics.sdk.models.settings.PredefinedUIDecision

internal data class FirstLayerInitialState(
    val ccpaToggleValue: Boolean? = null,
    val decisions: List<PredefinedUIDecision>? = null
)
