package com.usercentrics.sdk.models.settings

/**
 * The tab selected in the expanded second layer dialog.
 */
public enum class SecondLayerTab {
    /**
     * The Services tab.
     */
    SERVICES,

    /**
     * The Partners tab.
     */
    PARTNERS;

    /**
     * Example: resolveIndex(PARTNERS, mapOf(SERVICES to 0)) returns 0 because PARTNERS has no
     * entry.
     */
    internal companion object {
        /**
         * Maps a [SecondLayerTab] to its tab index in a given [tabIndices] map.
         * Returns `0` (default) if [requested] is null, not in the map, or mapped to a negative index.
         */
        fun resolveIndex(requested: SecondLayerTab?, tabIndices: Map<SecondLayerTab, Int>): Int =
            requested?.let { tabIndices[it] }?.takeIf { it >= 0 } ?: 0
    }
}
