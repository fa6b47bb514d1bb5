package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore

/**
 * A banner unit's refresh settings as the current config gives them; the unit the manager was
 * built with stands in when the config no longer lists its id.
 */
internal class AdViewLiveSettings(
    private val configStore: ConfigStore,
    private val adUnit: Config.AdUnit.AdView,
) {
    private fun current(): Config.AdUnit.AdView =
        configStore.current.config.adUnits[adUnit.id] as? Config.AdUnit.AdView ?: adUnit

    fun refreshSeconds(): Long = current().refreshRateMillis / 1000

    fun autoRefreshDisabled(): Boolean = current().autoRefreshDisabled
}
