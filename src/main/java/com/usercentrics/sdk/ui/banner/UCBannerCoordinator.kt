/*
 * Extension that returns this state with its tab index set from the given tab, or this state
 * unchanged when the tab is null.
 */
package com.usercentrics.sdk.ui.banner

import com.usercentrics.sdk.models.settings.SecondLayerTab
import com.usercentrics.sdk.models.settings.UCUISecondLayerSettings

internal fun SecondLayerInitialState?.withTab(
    layer: UCUISecondLayerSettings,
    tab: SecondLayerTab?,
): SecondLayerInitialState? = tab
    ?.let { selectedTab ->
        val tabIndex = layer.resolveTabIndex(selectedTab)
        // A null receiver still yields a state when a tab is given, starting from default values.
        val baseState = this ?: SecondLayerInitialState()
        baseState.copy(tabIndex = tabIndex)
    }
    ?: this
