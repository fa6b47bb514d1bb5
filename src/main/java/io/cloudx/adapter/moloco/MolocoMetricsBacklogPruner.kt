/*
 * Trims an SQLite event table that the Moloco SDK keeps on the device, so that only the newest
 * rows by id remain. prune returns Skipped when the runtime SDK version is not on an allowlist,
 * when the database file is missing, or when the table's columns differ from the expected set.
 * Otherwise it counts the rows, finds a cutoff id and deletes rows at or below it in batches,
 * returning Pruned, NotNeeded or Failed. The database opener, the version lookup and the clock are
 * replaceable function fields, so tests can substitute them.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.annotation.VisibleForTesting

internal object MolocoMetricsBacklogPruner {
    const val DATABASE_NAME = "metrics-db"
    const val TABLE_NAME = "events"
    private const val MOLOCO_BUILD_CONFIG_CLASS = "com.moloco.sdk.BuildConfig"
    private const val MOLOCO_SDK_VERSION_FIELD = "SDK_VERSION_NAME"
    const val MAX_RETAINED_EVENTS = 2_000
    /**
     * Caps the rows removed by one DELETE statement; the delete loop repeats until a statement
     * removes nothing.
     */
    const val DELETE_BATCH_SIZE = 5_000

    /**
     * Checked by set equality, so an extra column or a missing column causes a skip, while column
     * order does not matter.
     */
    internal val EXPECTED_COLUMNS = setOf("id", "name", "timestamp", "eventType", "data", "tags")

    /**
     * Matched as exact strings, so any other version string returns Skipped before the database is
     * touched.
     */
    internal val MOLOCO_VERSIONS_WITH_UNCAPPED_METRICS_TABLE = setOf(
        "4.11.0",
        "4.11.1",
        "4.12.0",
        "4.13.0",
    )

    sealed class PruneResult {
        data class Pruned(
            val rowsBefore: Long,
            val rowsDeleted: Long,
            val durationMs: Long,
            val molocoVersion: String,
        ) : PruneResult()

        data class Skipped(val reason: String) : PruneResult()

        data class Failed(
            val error: Exception,
            val rowsDeleted: Long,
        ) : PruneResult()

        data class NotNeeded(val rowCount: Long) : PruneResult()
    }

    fun prune(
        context: Context,
        sdkVersion: String? = runtimeMolocoVersion(),
        maxRetained: Int = MAX_RETAINED_EVENTS,
    ): PruneResult {
        if (sdkVersion == null) {
            return PruneResult.Skipped("Moloco SDK version unavailable")
        }
        if (sdkVersion !in MOLOCO_VERSIONS_WITH_UNCAPPED_METRICS_TABLE) {
            return PruneResult.Skipped("Moloco SDK version $sdkVersion not in supported allowlist")
        }

        val dbFile = context.getDatabasePath(DATABASE_NAME)
        if (dbFile == null || !dbFile.exists()) {
            return PruneResult.Skipped("Database file does not exist")
        }

        var rowsDeleted = 0L
        try {
            // Any exception from opening, querying or deleting becomes Failed. Batches deleted
            // outside a transaction stay deleted, and their count is reported.
            val database = databaseOpener(dbFile.path, SQLiteDatabase.OPEN_READWRITE)
            database.use { db ->
                val columns = mutableSetOf<String>()
                db.rawQuery("PRAGMA table_info($TABLE_NAME)", null).use { cursor ->
                    val nameIdx = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        if (nameIdx != -1) columns.add(cursor.getString(nameIdx))
                    }
                }
                if (columns != EXPECTED_COLUMNS) {
                    return PruneResult.Skipped(
                        "Schema mismatch for $TABLE_NAME table: found $columns, expected $EXPECTED_COLUMNS"
                    )
                }

                val rowCount = db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null).use { c ->
                    if (c.moveToFirst()) c.getLong(0) else 0L
                }
                if (rowCount <= maxRetained) {
                    return PruneResult.NotNeeded(rowCount)
                }

                // Id of the newest row that falls outside the retained window.
                val cutoffId = db.rawQuery(
                    "SELECT id FROM $TABLE_NAME ORDER BY id DESC LIMIT 1 OFFSET ?",
                    arrayOf(maxRetained.toString()),
                ).use { c ->
                    if (c.moveToFirst()) c.getLong(0) else null
                }
                // Null only if the offset query finds no row, for example when rows disappeared
                // after the count.
                if (cutoffId == null) {
                    return PruneResult.NotNeeded(rowCount)
                }

                val startNanos = nanoTime()
                // With ids 1 to 2500 and maxRetained 2000, the cutoff is 500. The first pass
                // deletes ids 1 to 500, the second deletes 0 rows and ends the loop, and 2000 rows
                // remain.
                val selection =
                    "id IN (SELECT id FROM $TABLE_NAME WHERE id <= ? ORDER BY id LIMIT ?)"
                val selectionArgs = arrayOf(cutoffId.toString(), DELETE_BATCH_SIZE.toString())
                while (true) {
                    val deleted = db.delete(TABLE_NAME, selection, selectionArgs)
                    if (deleted <= 0) break
                    rowsDeleted += deleted
                }
                // Integer division truncates the elapsed time to whole milliseconds.
                val durationMs = (nanoTime() - startNanos) / 1_000_000

                return PruneResult.Pruned(
                    rowsBefore = rowCount,
                    rowsDeleted = rowsDeleted,
                    durationMs = durationMs,
                    molocoVersion = sdkVersion,
                )
            }
        } catch (e: Exception) {
            return PruneResult.Failed(error = e, rowsDeleted = rowsDeleted)
        }
    }

    @VisibleForTesting
    internal var databaseOpener: (path: String, flags: Int) -> SQLiteDatabase = { path, flags ->
        SQLiteDatabase.openDatabase(path, null, flags)
    }

    // Reads the Moloco SDK version reflectively; null when it cannot be resolved.
    @VisibleForTesting
    internal var runtimeMolocoVersion: () -> String? = {
        try {
            val clazz = Class.forName(MOLOCO_BUILD_CONFIG_CLASS)
            // A missing class or field raises a ReflectiveOperationException, and a field value
            // that is not a String yields null through the safe cast.
            clazz.getField(MOLOCO_SDK_VERSION_FIELD).get(null) as? String
        } catch (_: ReflectiveOperationException) {
            null
        }
    }

    @VisibleForTesting
    internal var nanoTime: () -> Long = { System.nanoTime() }
}
