package com.usercentrics.sdk.models.settings

/**
 * The second layer's settings: the tabs it shows, in order.
 */
internal data class UCUISecondLayerSettings(
    val tabs: List<SecondLayerTab>,
) {
    /**
     * A tab that the layer doesn't show opens the first one.
     */
    fun resolveTabIndex(tab: SecondLayerTab?): Int =
        SecondLayerTab.resolveIndex(tab, SecondLayerTab.values().associateWith { tabs.indexOf(it) })
}
