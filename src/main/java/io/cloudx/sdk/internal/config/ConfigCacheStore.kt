package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File
import org.json.JSONObject

/**
 * Stored shape version of the cache file; readers wipe a mismatched file.
 */
internal const val CACHE_SCHEMA_VERSION = 1

private const val CACHE_FILE = "cloudx_config_cache"

/**
 * The cache file lives under this directory, which sits inside `noBackupFilesDir`.
 */
private const val CACHE_DIR = "cloudx_config_cache_dir"

/**
 * Single-entry on-disk JSON store for the remote config cache.
 *
 * The `appKey` lives inside this same JSON file, next to the schema version, the body and the
 * optional revision / fetch time, so a read is a single file open.
 */
internal class ConfigCacheStore(private val dir: File) {
    private val logger: CloudXLogger = CXLogger.forComponent("ConfigCacheStore")

    // Monitor shared by every cache holder (this store and the repositories that use it).
    val lock: Any = Any()

    private fun file(): File = File(dir, CACHE_FILE)

    /**
     * Read the cache for [appKey]. Returns the body JSON if present and the embedded
     * appKey matches; null otherwise (see [readEntry] for when the file is wiped).
     */
    fun read(appKey: String): String? = readEntry(appKey)?.body

    /**
     * Parsed cache entry with the body and its metadata. A different appKey, a mismatched
     * schemaVersion or an unreadable file wipes the cache and yields null.
     * [ConfigCacheEntry.revision] / [ConfigCacheEntry.fetchedAtMs] are null when not stored.
     */
    fun readEntry(appKey: String): ConfigCacheEntry? {
        return synchronized(lock) {
        val f = file()
        if (!f.exists()) return null
        try {
            val envelope = JSONObject(f.readText())
            // Only one app key's entry is kept. Reading with a different key deletes the other
            // key's file.
            if (envelope.optString(KEY_APP_KEY) != appKey) {
                // This is called while holding [lock]. [wipe] re-enters the same monitor.
                wipe()
                return null
            }
            // The default of -1 means a file with no version field counts as a mismatch and is
            // wiped.
            if (envelope.optInt(KEY_SCHEMA_VERSION, -1) != CACHE_SCHEMA_VERSION) {
                wipe()
                return null
            }
            // An empty `body` is treated as a miss without a wipe.
            val body = envelope.optString(KEY_BODY)
            if (body.isEmpty()) return null
            ConfigCacheEntry(
                body = body,
                revision = ConfigRevision.fromJson(envelope.optJSONObject(KEY_REVISION)),
                fetchedAtMs = envelope.optLong(KEY_FETCHED_AT_MS, -1L).takeIf { it >= 0L },
            )
        } catch (e: Exception) {
            // Corrupt bytes — wipe so the next write starts from a clean slate. The caller
            // treats this as a cache miss.
            logger.w("Failed to read config cache; wiping and treating as miss", e)
            wipe()
            null
        }
        }
    }

    /**
     * Write the cache entry under [lock]. Failures are logged and otherwise ignored.
     */
    fun write(
        appKey: String,
        rawJson: String,
        revision: ConfigRevision? = null,
        fetchedAtMs: Long? = null,
    ) {
        synchronized(lock) {
            // [ensureDir] runs outside the try. If `mkdirs` fails, `writeText` throws and the
            // catch below logs it.
            ensureDir()
            try {
                val envelope = JSONObject().apply {
                    put(KEY_APP_KEY, appKey)
                    put(KEY_SCHEMA_VERSION, CACHE_SCHEMA_VERSION)
                    put(KEY_BODY, rawJson)
                    if (revision != null) put(KEY_REVISION, revision.toJson())
                    if (fetchedAtMs != null) put(KEY_FETCHED_AT_MS, fetchedAtMs)
                }
                // The whole file is replaced, so any earlier entry, including one for another app
                // key, is overwritten.
                file().writeText(envelope.toString())
            } catch (e: Exception) {
                logger.w("Failed to write config cache", e)
            }
        }
    }

    /**
     * Wipe the cache file under [lock]. Returns the result of the delete, or [Unit] when it threw.
     */
    fun wipe(): Any = synchronized(lock) {
        try {
            // `delete` returns false when there is no file, so wiping an empty cache is harmless.
            file().delete()
        } catch (e: Exception) {
            logger.w("Failed to wipe config cache", e)
            Unit
        }
    }

    private fun ensureDir() {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    companion object {
        private const val KEY_APP_KEY = "appKey"
        private const val KEY_SCHEMA_VERSION = "schemaVersion"
        private const val KEY_BODY = "body"
        private const val KEY_REVISION = "revision"
        private const val KEY_FETCHED_AT_MS = "fetchedAtMs"

        /**
         * Process-wide singleton keyed to application context, so the lock and directory are
         * shared by every user of [instance].
         */
        private val singleton = ContextSingleton {
            // Android excludes `noBackupFilesDir` from auto backup, so a cached config is not
            // restored onto another install.
            ConfigCacheStore(File(it.applicationContext.noBackupFilesDir, CACHE_DIR))
        }

        fun instance(context: Context): ConfigCacheStore = singleton.get(context)
    }
}
