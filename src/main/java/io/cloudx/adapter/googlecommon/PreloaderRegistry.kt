package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger

/** A preload's configuration: the ad unit and how many ads to keep ready. */
data class PreloadConfig(val adUnitId: String, val bufferSize: Int)

/** What a preload reports, by preload id. */
interface PreloadEvents {
    fun onAdPreloaded(preloadId: String)
    fun onAdFailedToPreload(preloadId: String, error: String)
    fun onAdsExhausted(preloadId: String)
}

/** One format's GMA preloader. */
interface GmaPreloaderFacade {
    fun start(preloadId: String, config: PreloadConfig, events: PreloadEvents): Boolean
    fun isAdAvailable(preloadId: String): Boolean
    fun latestResponse(preloadId: String): LoadedAdResponse?
    fun poll(preloadId: String): Any?
    fun destroy(preloadId: String): Boolean
    fun destroyAll()
}

/**
 * The fullscreen placements' preloads, each under its ad unit id as preload id, through the
 * facade of its format; placements of a format with no facade are left out.
 */
class PreloaderRegistry(
    private val preloadersByType: Map<PlacementFormat, GmaPreloaderFacade>,
    private val logger: CloudXLogger,
) {
    private val started = mutableMapOf<String, GmaPreloaderFacade>()

    @Synchronized
    fun startAll(placements: List<PlacementConfig>) {
        placements.forEach { cfg ->
            val facade = preloadersByType[cfg.format] ?: return@forEach
            if (started.containsKey(cfg.adUnitId)) return@forEach
            val events = object : PreloadEvents {
                override fun onAdPreloaded(preloadId: String) = logger.d("[$preloadId] preloaded")
                override fun onAdFailedToPreload(preloadId: String, error: String) =
                    logger.w("[$preloadId] preload failed: $error")
                override fun onAdsExhausted(preloadId: String) = logger.d("[$preloadId] preload buffer exhausted")
            }
            if (facade.start(cfg.adUnitId, PreloadConfig(cfg.adUnitId, BUFFER_SIZE), events)) {
                started[cfg.adUnitId] = facade
            } else {
                logger.w("[${cfg.adUnitId}] preload did not start")
            }
        }
    }

    @Synchronized
    fun hasAdUnit(adUnitId: String): Boolean = started.containsKey(adUnitId)

    @Synchronized
    fun isAdAvailable(adUnitId: String): Boolean = started[adUnitId]?.isAdAvailable(adUnitId) == true

    @Synchronized
    fun pollForShow(adUnitId: String): Any? = started[adUnitId]?.poll(adUnitId)

    @Synchronized
    fun shutdown() {
        started.forEach { (id, facade) -> facade.destroy(id) }
        started.clear()
    }

    private companion object {
        const val BUFFER_SIZE = 2
    }
}
