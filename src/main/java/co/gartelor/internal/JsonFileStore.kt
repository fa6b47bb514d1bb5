package co.gartelor.internal

import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.warning
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Generic store for a kotlinx-serialized value backed by a JSON file.
 *
 * Holds a [Mutex] of its own, so updates to the same file are serialized.
 */
internal class JsonFileStore<T : Any>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val defaultValue: T,
    private val backupFile: File? = null,
    private val reader: (File) -> T? = FileNullMapper,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val logger: GartelorLogger,
) {
    /**
     * Set only after a read or a write has finished; once set, load() never touches the disk
     * again.
     */
    @Volatile
    private var cachedValue: T? = null
    internal val mutex = Mutex()
    // Where an undecodable file is moved aside.
    private val corruptFile = File(file.parentFile, "${file.name}.corrupt")
    private val json = Json(builderAction = JsonConfigurer)

    suspend fun readInBackground(): T = withContext(dispatcher) { load() }

    /**
     * The whole read-modify-write runs under the mutex, so concurrent updates each see the
     * previous result. A throw from function or from the write comes back as a failed Result, and
     * the cache keeps the old value.
     */
    suspend fun updateWith(function: (T) -> T): Result<T> = withContext(dispatcher) {
        mutex.withLock {
            runCatching {
                val updated = function(load())
                writeFile(updated)
                updated
            }
        }
    }

    internal fun load(): T {
        cachedValue?.let { return it }
        // The order is primary file, then backup, then defaultValue. Whichever wins is cached,
        // even the default, so a file written by others later is not picked up.
        return (readFile() ?: loadBackup() ?: defaultValue).also { cachedValue = it }
    }

    /**
     * Falls back to the backup file when the primary store has nothing.
     * A backup that was read is written to the primary store and then deleted.
     */
    private fun loadBackup(): T? {
        val backup = backupFile ?: return null
        if (!backup.exists()) return null
        val value = try {
            reader(backup)
        } catch (e: Exception) {
            null
        } ?: return null
        // Migration is best-effort. If the write or delete fails, the backup value is still
        // returned and the backup file stays for a later load.
        try {
            writeFile(value)
            backup.delete()
        } catch (e: Exception) {
        }
        return value
    }

    internal fun readFile(): T? {
        if (!file.exists()) return null
        try {
            return json.decodeFromString(serializer, file.readText())
        } catch (e: SerializationException) {
            // Only a decoding failure is a statement about the content, so only
            // then is the file moved aside.
            logger.warning("Gartelor.Core",
                "Could not decode ${file.name} (${e.javaClass.simpleName}), " +
                    "moving it aside and falling back to defaults"
            )
            // Best-effort; a failed rename must not throw from here.
            runCatching { file.renameTo(corruptFile) }
        } catch (e: Exception) {
            logger.warning("Gartelor.Core",
                "Could not read ${file.name} (${e.javaClass.simpleName}), " +
                    "falling back to defaults"
            )
        }
        return null
    }

    /**
     * Atomic: writes to a temp file and only renames it into place once the
     * write and an fd sync have both succeeded, so a crash or full disk
     * mid-write can't leave a partially-written store behind.
     */
    internal fun writeFile(value: T) {
        val parent = file.parentFile
        if (parent != null && !parent.exists()) parent.mkdirs()

        val tempFile = File(parent, "${file.name}.tmp")
        try {
            FileOutputStream(tempFile).use { out ->
                out.write(json.encodeToString(serializer, value).toByteArray())
                // The data is synced to disk before the rename, so the renamed file always holds
                // the complete bytes.
                out.fd.sync()
            }
            if (!tempFile.renameTo(file)) {
                throw IOException("Could not replace ${file.name}")
            }
        } finally {
            // After a successful rename the temp file no longer exists, so this only clears what a
            // failed write left behind.
            tempFile.delete()
        }
        // The cache changes only once the new file is in place. A failed write leaves the old
        // cached value.
        cachedValue = value
        // A successful write supersedes whatever was set aside before.
        runCatching { corruptFile.delete() }
    }
}
