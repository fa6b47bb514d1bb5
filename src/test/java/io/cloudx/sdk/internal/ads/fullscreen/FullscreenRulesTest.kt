/*
 * Runs FullscreenAdManager and the cached-bid classes on Robolectric's main looper, with loader
 * answers scripted in order. It checks that an expired ad is reloaded, retried after a failed try
 * and reported through the expiration listener, and that a show never confirmed ends in
 * ADAPTER_DISPLAY_FAILED. It also checks that a saved bid is replayed only once and only under a
 * different process token, and that a save dropped before its write leaves the earlier bid in
 * place. Each queued entry, either a Wrapper or a CloudXError, answers exactly one load, so the
 * queue sets the order of successes and failures.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.cachedbid.AutoTimeProvider
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidCipher
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidRead
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidRecord
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidStore
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.jsonToBid
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that fullscreen ads rest on: expiry and its reload, the reload's retry, show confirmation, cached-bid replay. */
@RunWith(RobolectricTestRunner::class)
class FullscreenRulesTest {
    private val clock = TimeProviderService()

    /**
     * expiresInMs sets the deadline relative to creation. displays decides whether show emits
     * Show, and destroy makes the wrapper not ready.
     */
    private class Wrapper(name: String, expiresInMs: Long, private val displays: Boolean) : InterstitialWrapper {
        val ad: CloudXAd = UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, "unit", null, networkName = name)
        var destroyed = false
        // The extra buffer lets the emit in show return without waiting on a slow collector.
        private val events = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 8)
        override val event = events
        override val lastErrorEvent = MutableStateFlow<CloudXError?>(null)
        override val deadline = BidDeadline(TimeProviderService().elapsedRealtime() + expiresInMs, TimeProviderService())
        override val isAdapterReady get() = !destroyed
        override val isDestroyed get() = destroyed
        override val didFireImpression = false
        override val currentAdSnapshot get() = ad
        override var adQualityRequest: CloudXAdQualityRequest? = null
        override var adQualityRevoker: ((String) -> Unit)? = null
        override fun trackDestroyed(reason: String) = Unit
        override suspend fun load(params: AdWrapperLoadParams) = CXResult.Success(ad)
        override suspend fun show(activity: Activity, placement: String?, customData: String?) {
            if (displays) events.emit(InterstitialWrapperEvent.Show(ad))
        }
        override fun destroy() {
            destroyed = true
        }
    }

    /** Answers each load with the next of [answers]. */
    private class Loader(private val answers: ArrayDeque<Any>) : AdLoader<InterstitialWrapper> {
        var loads = 0
        override val lastAuctionSnapshot = CXAdLoader.AuctionSnapshot()
        /**
         * removeFirst throws on an empty queue, so any load beyond the script fails the test.
         */
        override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<InterstitialWrapper>> {
            loads++
            return when (val next = answers.removeFirst()) {
                is Wrapper -> CXResult.Success(LoadedAd<InterstitialWrapper>(next, next.ad))
                else -> CXResult.Failure(next as CloudXError)
            }
        }
        /**
         * Releasing a loaded ad destroys its wrapper; the expiry test checks this on the replaced
         * ad.
         */
        override fun release(loadedAd: LoadedAd<out InterstitialWrapper>) = loadedAd.wrapper.destroy()
        override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) = Unit
    }

    private class Heard : CloudXFullscreenAdListener {
        val said = mutableListOf<String>()
        override fun onAdLoaded(ad: CloudXAd) { said += "loaded ${ad.networkName}" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { said += "loadFailed ${error.code}" }
        override fun onAdDisplayed(ad: CloudXAd) { said += "displayed" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { said += "displayFailed ${error.code}" }
        override fun onAdClicked(ad: CloudXAd) { said += "clicked" }
        override fun onAdHidden(ad: CloudXAd) { said += "hidden" }
    }

    /**
     * Only Show events are passed on as manager events. The app is always reported in the
     * foreground, and lifecycle events never arrive.
     */
    private fun manager(loader: Loader) = FullscreenAdManager<InterstitialWrapper, InterstitialWrapperEvent>(
        tag = "Test",
        adUnitId = "unit",
        adFormat = CloudXAdFormat.INTERSTITIAL,
        adLoader = loader,
        tryHandleCurrentEvent = { e -> if (e is InterstitialWrapperEvent.Show) FullscreenAdEvent.Show(e.ad) else null },
        eventError = { e -> (e as? InterstitialWrapperEvent.Error)?.error },
        liveSettings = { AdUnitLiveSettings(false, 0, PreloadConfig(false, false, 0, false), 2_000L, 0L) },
        appLifecycleEvents = emptyFlow(),
        appInForeground = { true },
    )

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun expiredAdIsReloadedAndReported_reloadRetriesAfterFailure() {
        val first = Wrapper("first", 1_000, true)
        // Script: an ad expiring after 1 s, then a NO_FILL failure, then a long-lived replacement.
        val loader = Loader(ArrayDeque(listOf(first, CloudXErrorCode.NO_FILL.toCloudXError(), Wrapper("second", 60_000, true))))
        val manager = manager(loader)
        val heard = Heard()
        val reloaded = mutableListOf<String>()
        manager.listener = heard
        // Records each swap as "old>new" by network name.
        manager.expirationListener = io.cloudx.sdk.CloudXAdExpirationListener { old, new -> reloaded += "${old.networkName}>${new.networkName}" }
        manager.load()
        idle()
        assertEquals(listOf("loaded first"), heard.said)
        assertTrue(manager.isAdReady())

        // The deadline passes: the reload's first try fails, and the retry waits a second.
        idle(1_100)
        // At 1,100 ms the deadline has passed; the second load is the reload's first try, and it
        // fails silently.
        assertEquals(2, loader.loads)
        assertTrue(reloaded.isEmpty())
        // At 1,900 ms, 800 ms after the failure, no retry has run yet.
        idle(800)
        assertEquals(2, loader.loads)
        idle(300)
        // By 2,200 ms the retry has run and loaded "second".
        assertEquals(3, loader.loads)
        assertEquals(listOf("first>second"), reloaded)
        assertTrue(first.destroyed)
        // The swap is reported only through the expiration listener. No second onAdLoaded and no
        // loadFailed reach the ad listener.
        assertEquals(listOf("loaded first"), heard.said)
    }

    @Test
    fun showNeverConfirmedFailsWithDisplayError() {
        val loader = Loader(ArrayDeque(listOf(Wrapper("mute", 60_000, false))))
        val manager = manager(loader)
        val heard = Heard()
        manager.listener = heard
        manager.load()
        idle()
        // A real Activity from Robolectric. The wrapper's show emits nothing.
        manager.show(Robolectric.buildActivity(Activity::class.java).setup().get(), "home", null)
        idle(1_900)
        // 1,900 ms without a Show event still brings no callback.
        assertEquals(listOf("loaded mute"), heard.said)
        idle(200)
        // By 2,100 ms the unconfirmed show has failed, and the ad is no longer ready.
        assertEquals(listOf("loaded mute", "displayFailed ${CloudXErrorCode.ADAPTER_DISPLAY_FAILED}"), heard.said)
        assertTrue(!manager.isAdReady())
    }

    @Test
    fun savedBidIsReplayedByTheNextProcessOnly() = runBlocking {
        val dir = Files.createTempDirectory("bids").toFile()
        val cipher = object : CachedBidCipher {
            // Reversing the bytes makes the sealed form differ from the plain one while open
            // restores it.
            override fun seal(plain: ByteArray) = plain.reversedArray()
            override fun open(sealed: ByteArray) = sealed.reversedArray()
        }
        val trusted = object : AutoTimeProvider { override fun isAutoTime() = true }
        // Each process has its own store over the same files.
        fun reuse(token: String) =
            CachedBidReuse(CachedBidStore(dir, "key", cipher, ioExecutor = { it.run() }), { true }, trusted, {}, clock, token)
        // A cacheable bid with an exp of 600. The !! fails the test if the bid is not parsed.
        val bid = jsonToBid(
            JSONObject("""{"id":"b1","price":2.5,"adm":"<html/>","exp":600,
                "ext":{"cloudx":{"network":"meta","cacheable":true,"bidPayload":"p1"}}}"""),
            "meta", 1, null, null,
        )!!
        val auction = Auction("a1", listOf(bid), auctionPayload = "ap", configPayload = "cp", bidReceivedAtElapsedRealtime = clock.elapsedRealtime())
        // Saves the winning bid under token "first".
        reuse("first").onWinnerLoaded("unit", "Unit", AdType.Interstitial, auction, bid, emptyList())

        // The saving process's own token gets no replay.
        assertNull(reuse("first").takeForReplay("unit", "Unit", AdType.Interstitial, null))
        val replay = reuse("second").takeForReplay("unit", "Unit", AdType.Interstitial, null)
        assertNotNull(replay)
        assertEquals("b1", replay!!.auction.bids.single().id)
        assertEquals("a1", replay.auction.auctionId)
        // The replayed auction keeps its ids and carries a CachedBidReuse.
        assertNotNull(replay.auction.cachedBidReuse)
        // Claimed once: a second replay finds nothing.
        assertNull(reuse("third").takeForReplay("unit", "Unit", AdType.Interstitial, null))
    }

    @Test
    fun cancelledSaveKeepsTheEarlierSavedBid() {
        val cipher = object : CachedBidCipher {
            override fun seal(plain: ByteArray) = plain
            override fun open(sealed: ByteArray) = sealed
        }
        // Writes wait in this queue until the test runs them, so the order of saves, deletes and
        // writes is controlled step by step.
        val writes = ArrayDeque<Runnable>()
        val store = CachedBidStore(Files.createTempDirectory("bids").toFile(), "key", cipher, ioExecutor = { writes.addLast(it) })
        // Only auctionId varies between records.
        fun record(auctionId: String) = CachedBidRecord(
            "p", "unit", "Unit", AdType.Interstitial, auctionId, "ap", null, "cp", "meta", 1.0, null, 60_000L, "{}", null, null, emptyList(), 0L,
        )
        store.save(record("a1"))
        // a1's write is run, so it is on disk.
        writes.removeFirst().run()
        // A newer auction's save is dropped before its write runs: the first auction's bid stays.
        store.save(record("a2"))
        // The delete is called while a2's write is still queued.
        store.deleteIfSavedHere("unit", "a2")
        writes.removeFirst().run()
        // readNow is a synchronous read. It still finds a1, so the queued a2 write did not replace
        // it.
        assertEquals("a1", (store.readNow("unit") as CachedBidRead.Found).record.auctionId)
    }
}
