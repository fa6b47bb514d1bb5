package io.cloudx.sdk.internal.ads.cachedbid

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Encrypted JSON-file store of cached-bid [CachedBidRecord]s, one file per ad unit, named by the
 * SHA-256 of the ad-unit id.
 *
 * Each file is the record sealed by a [CachedBidCipher], inside a small plaintext envelope that holds
 * the app key, the schema version and the hex-encoded sealed payload. Entries whose app key or schema
 * version does not match are not read.
 *
 * Writes go to a temp file that is then renamed over the target. Store calls for the same ad unit are
 * serialized with a per-unit monitor; a per-unit generation counter lets an asynchronous write check,
 * under that monitor, that no newer save, claim or delete happened before it publishes its file.
 *
 * Saves run on [ioExecutor], asynchronous deletes on [deleteExecutor].
 *
 * Claiming is a compare-and-delete: [read] hands out the raw file text, [claim] re-checks that
 * text still matches before deleting, so a bid that was replaced concurrently is left alone.
 *
 * Instances made by [create] share [claimedAuctions] and [deleteExecutor].
 */
internal class CachedBidStore(
    private val dir: File,
    private val appKey: String,
    private val cipher: CachedBidCipher,
    private val ioExecutor: Executor = SHARED_EXECUTOR,
    private val claimedAuctions: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap()),
    private val deleteExecutor: Executor = ioExecutor,
) {

    private val logger = CXLogger.forComponent("CachedBidStore")
    // Per-ad-unit serialization monitors; they carry no payload.
    private val unitLocks = ConcurrentHashMap<String, Any>()
    /**
     * Bumped by every save, claim, per-auction delete and clearAll, always under the unit's
     * monitor; an asynchronous write publishes only if the value it took is still current.
     */
    private val generation = ConcurrentHashMap<String, Long>()
    /**
     * The auction of the latest requested save. It stays set after the write lands and is cleared
     * only by the delete calls or clearAll, so until then claim() refuses this unit.
     */
    private val savedAuction = ConcurrentHashMap<String, String>()
    /**
     * The auction whose file this store last renamed into place; the delete calls check it so they
     * never remove another auction's file.
     */
    private val persistedAuction = ConcurrentHashMap<String, String>()
    @Volatile
    private var closed = false

    /** Persists [record] off the calling thread. */
    fun save(record: CachedBidRecord) = save(record.adUnitId, record.auctionId) { record }

    /** Persists the record produced by [build] for [adUnitId] on [ioExecutor]. [auctionId] is recorded as
     *  the saved and, once written, the persisted owner of the entry. Does nothing once the store is closed;
     *  a null from [build] leaves no entry. */
    fun save(
        adUnitId: String,
        auctionId: String,
        build: () -> CachedBidRecord?,
    ) {
        val current: Long
        synchronized(lock(adUnitId)) {
            // close() does not take the monitor, so a save that has passed this check still runs.
            if (closed) return
            savedAuction[adUnitId] = auctionId
            current = bump(adUnitId)
        }
        ioExecutor.execute {
            try {
                val target = file(adUnitId)
                // Drop any earlier entry for this ad unit before building the new one.
                synchronized(lock(adUnitId)) {
                    // A save already superseded or cancelled leaves the earlier entry in place.
                    if (generation[adUnitId] != current) return@execute
                    target.delete(); persistedAuction.remove(adUnitId)
                }
                // The earlier entry is already gone, so a null leaves the unit with no file.
                val record = build() ?: return@execute
                val sealed = cipher.seal(record.toJson().toString().toByteArray(Charsets.UTF_8))
                if (sealed == null) {
                    // The cipher returns null when it cannot seal.
                    logger.w("Could not seal the cached bid for $adUnitId; not saved")
                    return@execute
                }
                val envelope = JSONObject()
                    .put(KEY_APP_KEY, appKey)
                    .put(KEY_SCHEMA_VERSION, SCHEMA_VERSION)
                    .put(KEY_PAYLOAD, sealed.toHex())
                // If the directory cannot be made, writeText throws and the failure is logged
                // below.
                if (!dir.exists()) dir.mkdirs()
                // The temp name ends in TMP_SUFFIX, which readAll skips.
                val tmp = File(dir, "${target.name}$TMP_SUFFIX")
                tmp.writeText(envelope.toString())
                synchronized(lock(adUnitId)) {
                    // Publish only if no newer save, claim or delete bumped the generation meanwhile.
                    if (generation[adUnitId] != current) tmp.delete()
                    else if (tmp.renameTo(target)) persistedAuction[adUnitId] = auctionId
                    else tmp.delete()
                }
            } catch (t: Exception) {
                logger.w("Failed to save the cached bid for $adUnitId", t)
            }
        }
    }

    /** Reads the cached bid for [adUnitId] on the IO dispatcher; see [readNow]. */
    suspend fun read(adUnitId: String): CachedBidRead = withContext(Dispatchers.IO) {
        readNow(adUnitId)
    }

    /** Reads the cached bid for [adUnitId]. An entry that cannot be used is deleted, under the per-ad-unit
     *  lock and only if the file still holds the text that was read; the result is then [CachedBidRead.Unreadable]. */
    fun readNow(adUnitId: String): CachedBidRead {
        val file = file(adUnitId)
        if (!file.exists()) return CachedBidRead.Missing
        // Disk errors while reading leave the file untouched.
        val text = try {
            file.readText()
        } catch (e: Exception) {
            // A read error is reported as Missing, without deleting.
            return CachedBidRead.Missing
        }
        val record = try {
            // A decodable entry that names another ad unit counts as unusable and is deleted
            // below.
            parse(text, file.name)?.takeIf { it.adUnitId == adUnitId }
        } catch (e: Exception) {
            logger.w("Failed to read the cached bid for $adUnitId: ${e::class.java.simpleName}")
            null
        }
        if (record != null) return CachedBidRead.Found(record, text)
        return synchronized(lock(adUnitId)) {
            // Delete only if the file still holds the text parsed above; a file rewritten since
            // then is left alone.
            if (file(adUnitId).readTextOrNull() == text && file(adUnitId).delete()) {
                CachedBidRead.Unreadable
            } else {
                CachedBidRead.Missing
            }
        }
    }

    /** Snapshot of the entries currently readable on disk. Reads only, no claiming, and silently skips
     *  temp files, unreadable entries and entries whose file name does not match their ad unit. */
    fun readAll(): List<CachedBidRead.Found> = (dir.listFiles() ?: emptyArray())
        .filter { it.isFile && !it.name.endsWith(TMP_SUFFIX) }
        .mapNotNull { file ->
            val text = file.readTextOrNull() ?: return@mapNotNull null
            val record = try {
                parse(text, file.name)
            } catch (e: Exception) {
                null
            } ?: return@mapNotNull null
            // A file is listed only under the name its own ad unit hashes to.
            if (fileName(record.adUnitId) != file.name) return@mapNotNull null
            CachedBidRead.Found(record, text)
        }

    /**
     * Spends a bid by deleting the stored entry for [adUnitId], so only the first caller returns true.
     * Fails while a save from this store is pending for the ad unit, when [version] no longer matches
     * the file text, or when [auctionId] was already claimed.
     */
    fun claim(adUnitId: String, version: String, auctionId: String): Boolean {
        synchronized(lock(adUnitId)) {
            if (savedAuction.containsKey(adUnitId)) return false
            val target = file(adUnitId)
            if (target.readTextOrNull() != version) return false
            // The auction stays recorded as claimed even if the delete below returns false; the
            // set may be shared by several stores.
            if (!claimedAuctions.add(auctionId)) return false
            // Invalidate any in-flight save for this ad unit before deleting the file.
            bump(adUnitId)
            persistedAuction.remove(adUnitId)
            return target.delete()
        }
    }

    /** Drops the pending save of [auctionId] for [adUnitId], and deletes its file on [deleteExecutor] if
     *  the persisted entry belongs to [auctionId] at that time. */
    fun deleteIfSavedHere(adUnitId: String, auctionId: String) {
        val owned = synchronized(lock(adUnitId)) {
            if (savedAuction[adUnitId] == auctionId) {
                savedAuction.remove(adUnitId)
                // The pending save is cancelled only when it belongs to this auction.
                bump(adUnitId)
            }
            persistedAuction[adUnitId] == auctionId
        }
        if (!owned) return
        // Ownership can change before the task runs, so it is checked again under the monitor.
        deleteExecutor.execute {
            synchronized(lock(adUnitId)) {
                if (persistedAuction[adUnitId] == auctionId) {
                    persistedAuction.remove(adUnitId)
                    file(adUnitId).delete()
                }
            }
        }
    }

    /** The same rule as [deleteIfSavedHere], but the file is deleted before this call returns. */
    fun deleteNowIfSavedHere(adUnitId: String, auctionId: String) {
        synchronized(lock(adUnitId)) {
            val savedOwner = savedAuction[adUnitId] == auctionId
            val persistedOwner = persistedAuction[adUnitId] == auctionId
            if (!savedOwner && !persistedOwner) return
            if (savedOwner) {
                savedAuction.remove(adUnitId)
                bump(adUnitId)
            }
            // When this auction owns only the pending save, the file is deleted too, whichever
            // auction wrote it.
            persistedAuction.remove(adUnitId)
            file(adUnitId).delete()
        }
    }

    /**
     * Deletes every cached bid from disk and drops the owner records, invalidating in-flight saves of
     * every ad unit seen by this store.
     */
    fun clearAll() {
        // Covers only units this store has touched; the sweep below removes every other file, temp
        // files included, without the monitors.
        unitLocks.keys.toList().forEach { adUnitId ->
            synchronized(lock(adUnitId)) {
                bump(adUnitId)
                savedAuction.remove(adUnitId)
                persistedAuction.remove(adUnitId)
                file(adUnitId).delete()
            }
        }
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Later saves become no-ops. */
    fun close() {
        closed = true
    }

    /**
     * If two threads race on a new unit, putIfAbsent makes both use the same monitor.
     */
    private fun lock(adUnitId: String): Any =
        unitLocks[adUnitId] ?: Any().let { unitLocks.putIfAbsent(adUnitId, it) ?: it }

    /**
     * Not atomic by itself; every caller holds the unit's monitor. The first bump for a unit
     * yields 1.
     */
    private fun bump(adUnitId: String): Long =
        ((generation[adUnitId] ?: 0L) + 1L).also { generation[adUnitId] = it }

    private fun file(adUnitId: String): File = File(dir, fileName(adUnitId))

    private fun File.readTextOrNull(): String? = try { readText() } catch (e: Exception) { null }

    // Returns null for an entry of another app key or schema version, or one whose payload cannot be
    // decoded or opened.
    @Throws(JSONException::class)
    private fun parse(text: String, name: String): CachedBidRecord? {
        val envelope = JSONObject(text)
        // optString gives "" and optInt gives -1 for a missing key, so an envelope without them
        // never matches.
        if (envelope.optString(KEY_APP_KEY) != appKey ||
            envelope.optInt(KEY_SCHEMA_VERSION, -1) != SCHEMA_VERSION
        ) return null

        // An empty, odd-length or non-hex payload reads as no entry.
        val sealed = envelope.optString(KEY_PAYLOAD).hexToBytes() ?: return null
        val json = cipher.open(sealed) ?: run {
            logger.w("Could not open the cached bid in $name")
            return null
        }
        return CachedBidRecord.fromJson(JSONObject(json.toString(Charsets.UTF_8)))
    }

    companion object {
        /**
         * 32 digest bytes give a 64-character lowercase hex name.
         */
        fun fileName(adUnitId: String): String =
            MessageDigest.getInstance("SHA-256").digest(adUnitId.toByteArray(Charsets.UTF_8)).toHex()

        const val DIR = "cloudx_cached_bids"

        /** Current entry schema; entries of other versions are not read. */
        const val SCHEMA_VERSION = 3

        private const val KEY_APP_KEY = "appKey"
        private const val KEY_SCHEMA_VERSION = "schemaVersion"
        // Hex so the file stays plain JSON.
        private const val KEY_PAYLOAD = "payload"
        private const val TMP_SUFFIX = ".tmp"

        /**
         * Bytes print unsigned with two digits: 10 becomes "0a", -1 becomes "ff".
         */
        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

        private fun String.hexToBytes(): ByteArray? {
            if (isEmpty() || length % 2 != 0) return null
            return ByteArray(length / 2) { i ->
                val hi = Character.digit(this[i * 2], 16)
                val lo = Character.digit(this[i * 2 + 1], 16)
                // Any non-hex character makes the whole conversion return null; "0aff" yields [10,
                // -1].
                if (hi < 0 || lo < 0) return null
                ((hi shl 4) or lo).toByte()
            }
        }

        /** A single daemon worker thread that stops when idle. */
        private fun singleWorker(name: String): Executor =
            ThreadPoolExecutor(
                1,
                1,
                30,
                TimeUnit.SECONDS,
                LinkedBlockingQueue(),
                ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } },
            ).apply {
                // Lets the only thread exit after 30 idle seconds; a later task starts a new one.
                allowCoreThreadTimeOut(true)
            }

        /** Auctions claimed in this process, shared by all stores made by [create]. */
        private val PROCESS_CLAIMED_AUCTIONS: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap())

        /** Single-thread executor for store writes, shared by all stores in the process. */
        val SHARED_EXECUTOR: Executor by lazy { singleWorker("cloudx-cached-bid") }

        /** Separate from [SHARED_EXECUTOR] for asynchronous deletes. */
        val DELETE_EXECUTOR: Executor by lazy { singleWorker("cloudx-cached-bid-delete") }

        /** Store rooted at the app's no-backup files dir. */
        fun create(context: Context, appKey: String): CachedBidStore =
            CachedBidStore(
                File(context.applicationContext.noBackupFilesDir, DIR),
                appKey,
                cipher = KeystoreCachedBidCipher(),
                ioExecutor = SHARED_EXECUTOR,
                claimedAuctions = PROCESS_CLAIMED_AUCTIONS,
                deleteExecutor = DELETE_EXECUTOR,
            )
    }
}
