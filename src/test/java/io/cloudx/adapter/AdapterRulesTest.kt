/*
 * Unit tests for adapter rules that run without an ad service: Google's placement controller,
 * preloader facade and registry, and impression latch, Moloco's metrics backlog pruner, and
 * MobileFuse's privacy handler. quiet drops all logging, NoResponse answers with every field null,
 * and FakeLoader keeps the callbacks of each load so the test decides how and when each load ends.
 * Time reaches the controller through an injected clock lambda reading now and reaches the latch
 * through idling the main looper, so expiry, refresh, backoff and fallback delays all happen
 * exactly when the test advances them, without real waiting.
 */
package io.cloudx.adapter

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration
import com.mobilefuse.sdk.MobileFuse
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.FillState
import io.cloudx.adapter.googlecommon.GmaPreloaderFacade
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlecommon.LoadErrorKind
import io.cloudx.adapter.googlecommon.LoadedAdResponse
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementController
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PreloadConfig
import io.cloudx.adapter.googlecommon.PreloadEvents
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.adapter.googlewaterfall.prefetch.NextGenPreloaderFacade
import io.cloudx.adapter.mobilefuse.PrivacyHandler
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner.PruneResult
import io.cloudx.adapter.moloco.getMolocoMetricsBacklogMaxRows
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Logger that discards every message at every level.
 */
private val quiet = object : CloudXLogger {
    override fun v(message: String, throwable: Throwable?) {}
    override fun d(message: String, throwable: Throwable?) {}
    override fun i(message: String, throwable: Throwable?) {}
    override fun w(message: String, throwable: Throwable?) {}
    override fun e(message: String, throwable: Throwable?) {}
}

/**
 * Response with every field null, for callbacks that need one.
 */
private object NoResponse : LoadedAdResponse {
    override val winnerSourceName: String? = null
    override val winnerInstanceName: String? = null
    override val mediationGroupName: String? = null
    override val creativeId: String? = null
    override val responseId: String? = null
    override val adUnitId: String? = null
}

/** A loader whose load the test answers. */
private class FakeLoader : WaterfallAdLoader<Any> {
    /**
     * Callbacks from the latest load; a test answers that load by calling onLoaded or onFailed
     * with this loader.
     */
    var callbacks: AdLoadCallbacks<Any>? = null
    /**
     * Set when a served ad is handed to its new owner.
     */
    var detached = false
    /**
     * Set when the controller drops this loader.
     */
    var destroyed = false
    override fun load(callbacks: AdLoadCallbacks<Any>) {
        this.callbacks = callbacks
    }
    override fun detachForServe() {
        detached = true
    }
    override fun pause() {}
    override fun resume() {}
    override fun destroy() {
        destroyed = true
    }
}

@RunWith(RobolectricTestRunner::class)
class AdapterRulesTest {

    @Test
    fun googlePrefetchCacheServesOnceBacksOffAndExpires() {
        var now = 0L
        val loaders = mutableListOf<FakeLoader>()
        // The factory appends each new loader, so loaders[i] is the i-th one created, and the
        // clock returns now.
        val ctrl = PlacementController<Any>(PlacementConfig("unit", PlacementFormat.Native), quiet, { FakeLoader().also { loaders += it } }, { now })

        ctrl.startLoad()
        // Right after the first start the state reads Loading(0).
        assertEquals(FillState.Loading(0), ctrl.getState())
        val ad = "native ad"
        loaders[0].callbacks!!.onLoaded(loaders[0], ad, NoResponse)
        assertTrue(ctrl.getState() is FillState.Cached)
        // A request for another type returns null and leaves the ad cached, as the next acquire
        // still gets it.
        assertNull(ctrl.acquireIfType(Integer::class.java))
        assertSame(ad, ctrl.acquireIfType(String::class.java))
        // The served ad stays with its new owner: its loader is detached, not destroyed.
        assertTrue(loaders[0].detached)
        assertFalse(loaders[0].destroyed)
        // A second acquire finds nothing: each fill is served once.
        assertNull(ctrl.acquireIfType(String::class.java))

        // A failure backs off; once that passes, a new loader loads, and its late fill expires.
        ctrl.startLoad()
        // A failure destroys its loader and enters Backoff, with the next attempt set later than
        // now.
        loaders[1].callbacks!!.onFailed(loaders[1], LoadErrorKind.OTHER, NoResponse)
        assertTrue(loaders[1].destroyed)
        val backoff = ctrl.getState() as FillState.Backoff
        assertTrue(backoff.nextAttemptAtMs > now)
        // Marking the backoff elapsed lets the next start proceed without moving the clock.
        ctrl.markBackoffElapsed()
        ctrl.startLoad()
        loaders[2].callbacks!!.onLoaded(loaders[2], ad, NoResponse)
        // A stale loader's answer is ignored.
        loaders[1].callbacks!!.onLoaded(loaders[1], "stale", NoResponse)
        // At time 0 the fill is still fresh; 56 minutes later it expires, its loader is destroyed
        // and the state returns to Idle.
        assertFalse(ctrl.markFillExpired())
        now += 56 * 60_000L
        assertTrue(ctrl.markFillExpired())
        assertTrue(loaders[2].destroyed)
        assertEquals(FillState.Idle, ctrl.getState())
    }

    @Test
    fun googlePrefetchRefreshKeepsTheCachedFillUntilItsSuccessorLoads() {
        var now = 0L
        val loaders = mutableListOf<FakeLoader>()
        val ctrl = PlacementController<Any>(PlacementConfig("unit", PlacementFormat.Native), quiet, { FakeLoader().also { loaders += it } }, { now })
        ctrl.startLoad()
        loaders[0].callbacks!!.onLoaded(loaders[0], "old", NoResponse)

        // Past the refresh age, a new loader loads while the old fill stays cached and servable.
        now += 31 * 60_000L
        // Thirty-one minutes in, a refresh starts loader 1 while loader 0 stays alive; only loader
        // 1's fill destroys it, and "new" is then served.
        ctrl.maybeStartRefresh()
        assertEquals(2, loaders.size)
        assertFalse(loaders[0].destroyed)
        assertTrue(ctrl.getState() is FillState.Cached)
        loaders[1].callbacks!!.onLoaded(loaders[1], "new", NoResponse)
        assertTrue(loaders[0].destroyed)
        assertSame("new", ctrl.acquireIfType(String::class.java))
    }

    @Test
    fun googlePreloadsRunUnderTheirAdUnitIdAndSkipFormatsWithoutAPreloader() {
        val startedIds = mutableListOf<String>()
        val buffered = mutableMapOf<String, ArrayDeque<String>>()
        // Facade built over a map of queues: start buffers one ad under the id, poll removes it,
        // and destroy removes the entry.
        val facade = NextGenPreloaderFacade(
            startFn = { id: String, _: PreloadConfiguration, _: PreloadCallback ->
                startedIds += id
                buffered[id] = ArrayDeque(listOf("ad-1"))
                true
            },
            isAdAvailableFn = { buffered[it]?.isNotEmpty() == true },
            peekFn = { null },
            pollFn = { buffered[it]?.removeFirstOrNull() },
            destroyFn = { buffered.remove(it) != null },
            destroyAllFn = { buffered.clear() },
        )
        // Only Interstitial has a facade, so the banner config is skipped and never started.
        val registry = PreloaderRegistry(mapOf(PlacementFormat.Interstitial to facade), quiet)
        registry.startAll(listOf(PlacementConfig("inter", PlacementFormat.Interstitial), PlacementConfig("banner", PlacementFormat.Banner)))

        assertEquals(listOf("inter"), startedIds)
        assertFalse(registry.hasAdUnit("banner"))
        assertTrue(registry.isAdAvailable("inter"))
        // Polling hands over the buffered ad, leaving none available.
        assertEquals("ad-1", registry.pollForShow("inter"))
        assertFalse(registry.isAdAvailable("inter"))
        // Shutdown drops every ad unit and empties the buffers through the destroy functions.
        registry.shutdown()
        assertFalse(registry.hasAdUnit("inter"))
        assertTrue(buffered.isEmpty())

        // The facade preloads under the id it is given, not under the config's ad unit.
        val seen = mutableListOf<String>()
        // Positional lambdas in the same order as the named ones above; only start records
        // anything.
        NextGenPreloaderFacade({ id, _, _ -> seen += id; true }, { false }, { null }, { null }, { true }, {})
            .start("preload-7", PreloadConfig("unit-7", 1), object : PreloadEvents {
                override fun onAdPreloaded(preloadId: String) {}
                override fun onAdFailedToPreload(preloadId: String, error: String) {}
                override fun onAdsExhausted(preloadId: String) {}
            })
        assertEquals(listOf("preload-7"), seen)
    }

    @Test
    fun googleImpressionLatchLetsOneImpressionThrough() {
        // Idling the main looper by a duration advances the latch's delays on the Main dispatcher.
        val scope = CoroutineScope(Dispatchers.Main)
        fun pass(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        var fallbacks = 0

        // With a 250 ms fallback: a win before it fires cancels it, and a fallback scheduled after
        // the win never runs either, so fallbacks stays 0.
        val paidFirst = ImpressionLatch(scope, 250)
        paidFirst.scheduleFallback { fallbacks++ }
        assertTrue(paidFirst.win())
        pass(300)
        paidFirst.scheduleFallback { fallbacks++ }
        pass(300)
        assertEquals(0, fallbacks)

        // Without a win the fallback runs once after 300 ms, and a later win returns false.
        val unpaid = ImpressionLatch(scope, 250)
        unpaid.scheduleFallback { fallbacks++ }
        pass(300)
        assertEquals(1, fallbacks)
        assertFalse(unpaid.win())
    }

    @Test
    fun molocoPrunesOnlyTheOldestRowsOfAKnownSchema() {
        val context = RuntimeEnvironment.getApplication()
        // Creates the database file at the path the pruner opens.
        val file = context.getDatabasePath(MolocoMetricsBacklogPruner.DATABASE_NAME).apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, name TEXT, timestamp INTEGER, eventType TEXT, data TEXT, tags TEXT)")
            db.beginTransaction()
            repeat(2_500) { db.execSQL("INSERT INTO events (name) VALUES ('e$it')") }
            db.setTransactionSuccessful()
            db.endTransaction()
        }

        // With sdkVersion "4.14.0" the pruner skips the database.
        assertTrue(MolocoMetricsBacklogPruner.prune(context, sdkVersion = "4.14.0") is PruneResult.Skipped)
        // 2,500 rows fit under 3,000, so nothing is deleted.
        assertEquals(PruneResult.NotNeeded(2_500), MolocoMetricsBacklogPruner.prune(context, sdkVersion = "4.13.0", maxRetained = 3_000))
        // A limit of 2,000 deletes the 500 oldest rows, leaving ids 501 to 2,500: MIN 501, COUNT
        // 2,000.
        val pruned = MolocoMetricsBacklogPruner.prune(context, sdkVersion = "4.13.0", maxRetained = 2_000) as PruneResult.Pruned
        assertEquals(500L, pruned.rowsDeleted)
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT MIN(id), COUNT(*) FROM events", null).use { c ->
                c.moveToFirst()
                assertEquals(501L, c.getLong(0))
                assertEquals(2_000L, c.getLong(1))
            }
        }

        // One extra column makes the schema unknown, and the pruner then skips even with a limit
        // of 10.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL("ALTER TABLE events ADD COLUMN extra TEXT") }
        assertTrue(MolocoMetricsBacklogPruner.prune(context, sdkVersion = "4.13.0", maxRetained = 10) is PruneResult.Skipped)

        // The server's row limit: numbers or numeric strings, capped, positive only.
        fun maxRows(value: Any?) = Bundle().apply {
            when (value) {
                is String -> putString("metricsBacklogMaxRows", value)
                is Double -> putDouble("metricsBacklogMaxRows", value)
                is Int -> putInt("metricsBacklogMaxRows", value)
            }
        }.getMolocoMetricsBacklogMaxRows()
        // "42.9" truncates to 42, 250,000 is capped to 100,000, and 0.5, "abc" and an absent value
        // all give null.
        assertEquals(42, maxRows("42.9"))
        assertEquals(100_000, maxRows(250_000))
        assertNull(maxRows(0.5))
        assertNull(maxRows("abc"))
        assertNull(maxRows(null))
    }

    @Test
    fun mobileFuseGetsTheUsPrivacyStringOfDoNotSell() {
        val context = RuntimeEnvironment.getApplication()
        // Applies settings carrying only manualIsDoNotSell and reads back the US privacy string
        // MobileFuse then holds.
        fun update(doNotSell: Boolean?): String? {
            PrivacyHandler.updatePrivacySettings(object : CloudXAdapterPrivacyParams {
                override val context = context
                override val settings = CloudXAdapterPrivacySettings(manualIsDoNotSell = doNotSell)
                override val logger = quiet
            })
            return MobileFuse.privacyPreferences.usPrivacyConsentString
        }
        // true and false give different strings, and null gives no string even after one was set.
        assertEquals("1YY-", update(true))
        assertEquals("1YN-", update(false))
        assertNull(update(null))
    }
}
