package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.libraries.ads.mobile.sdk.common.AdValue

import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger

import org.json.JSONArray

/** The process's running prefetch worker (banner, MREC, native), set by the Initializer. */
internal object WorkerHolder {
    @Volatile
    private var worker: GooglePrefetchWorker? = null

    fun get(): GooglePrefetchWorker? = worker
    fun set(value: GooglePrefetchWorker?) {
        worker = value
    }
}

/** The process's running preloader registry (fullscreen formats), set once prefetch starts. */
internal object PreloaderHolder {
    @Volatile
    private var registry: PreloaderRegistry? = null

    fun get(): PreloaderRegistry? = registry
    fun set(value: PreloaderRegistry?) {
        registry = value
    }
}

internal fun Bundle.getAdUnitId(): String? = getString("ad_unit_id")

/**
 * The provisioned placements from the "googleWaterfallPlacements" server extra, a JSON array of
 * {"ad_unit_id": …, "format": …} (format by name, any case: banner, mrec, native, interstitial,
 * rewarded, appopen). Entries that can't be read are skipped.
 */
internal fun Bundle.getAdmobPlacements(): List<PlacementConfig> {
    val raw = getString("googleWaterfallPlacements") ?: return emptyList()
    val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { i ->
        val entry = array.optJSONObject(i) ?: return@mapNotNull null
        val adUnitId = entry.optString("ad_unit_id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val format = PlacementFormat.entries.firstOrNull { it.name.equals(entry.optString("format"), ignoreCase = true) }
            ?: return@mapNotNull null
        PlacementConfig(adUnitId, format)
    }
}

/** Ad Manager units ("/network/path") belong to the Ad Manager adapter, not to this one. */
internal fun List<PlacementConfig>.dropGamPlacements(logger: CloudXLogger): List<PlacementConfig> =
    filter { cfg ->
        val gam = cfg.adUnitId.startsWith("/")
        if (gam) logger.d("Skipping Ad Manager placement ${cfg.adUnitId}")
        !gam
    }

/** The impression-level revenue of a paid event, for the impression's extras. */
internal fun AdValue.toIlrdBundle(adm: String): Bundle = Bundle().apply {
    putDouble("revenue", valueMicros / 1_000_000.0)
    putString("currency", currencyCode)
    putString("precision", precisionType.name)
    putString("ad_unit_id", adm)
}

/** The events a fullscreen adapter forwards to its listener. */
internal interface FullscreenEmit {
    fun onLoaded()
    fun onDisplayed()
    fun onImpression(extras: Bundle)
    fun onClicked()
    fun onHidden()
    fun onError(error: CloudXError)
}
