package com.usercentrics.sdk.ui.banner

/**
 * The tab the second layer opens on.
 */
internal data class SecondLayerInitialState(
    val tabIndex: Int = 0,
)
