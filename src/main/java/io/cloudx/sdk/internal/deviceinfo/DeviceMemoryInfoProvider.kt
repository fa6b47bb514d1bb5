package io.cloudx.sdk.internal.deviceinfo

import android.app.ActivityManager
import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

/**
 * Captures the device's memory characteristics: memory class (megabytes), low-RAM flag, and
 * total memory coarsened to integer GiB tiers `≤16`.
 *
 * Total memory is exposed via [warmUp] + [totalMemGbOrNull].
 *
 * Memory class and low-RAM flag are resolved once, then cached.
 */
internal class DeviceMemoryInfoProvider(
    private val activityManagerProvider: () -> ActivityManager?,
) {
    /**
     * lazy resolves once on first property read. A failure to get the ActivityManager is cached as
     * all-null and never retried.
     */
    private val snapshot: Snapshot by lazy { resolveSnapshot() }

    // Volatile so readers see a write by warmUp() promptly; warm-up failures are logged at most
    // once per instance.
    @Volatile private var warmedTotalMemGb: Int? = null
    private val warmUpFailedLogged = AtomicBoolean(false)

    /**
     * Warms up the cache for [totalMemGbOrNull]. No-op once a value has been resolved. Logs at
     * most one warning for resolution failures.
     */
    fun warmUp() {
        // Two concurrent callers can both pass this check and resolve; the later write wins.
        if (warmedTotalMemGb != null) return
        val am = try { activityManagerProvider() }
        catch (e: Exception) {
            // One flag covers every failure path, so only the first failure of any kind is logged.
            if (warmUpFailedLogged.compareAndSet(false, true))
                logger.w("Failed to resolve totalMem during warmUp", e)
            // The value stays null, so a later warmUp() retries.
            return
        }
        if (am == null) {
            if (warmUpFailedLogged.compareAndSet(false, true))
                logger.w("ActivityManager unavailable during warmUp")
            return
        }
        val mi = ActivityManager.MemoryInfo()
        val tierGb = try {
            am.getMemoryInfo(mi)
            roundTotalMemToTier(mi.totalMem)
        } catch (e: Exception) {
            if (warmUpFailedLogged.compareAndSet(false, true))
                logger.w("Failed to resolve totalMem during warmUp", e)
            return
        }
        if (tierGb != null) {
            warmedTotalMemGb = tierGb
        } else if (warmUpFailedLogged.compareAndSet(false, true)) {
            logger.w("Failed to resolve totalMem tier: invalid totalMem ${mi.totalMem}")
        }
    }

    /** `null` when it couldn't be read. */
    val memoryClassMb: Int? get() = snapshot.memoryClassMb
    val isLowRamDevice: Boolean? get() = snapshot.isLowRamDevice

    /**
     * null when not yet warmed up or when resolution failed.
     */
    fun totalMemGbOrNull(): Int? = warmedTotalMemGb

    private fun resolveSnapshot(): Snapshot {
        val am = try { activityManagerProvider() }
        catch (e: Exception) {
            logger.w("Failed to obtain ActivityManager", e)
            return Snapshot(null, null)
        }
        if (am == null) {
            logger.w("ActivityManager unavailable")
            return Snapshot(null, null)
        }
        return Snapshot(
            // Isolate per-source failures: one source's error must not collapse the entire
            // snapshot to all-null.
            memoryClassMb = try { am.memoryClass } catch (e: Exception) {
                logger.w("Failed to read memoryClass", e); null
            },
            isLowRamDevice = try { am.isLowRamDevice } catch (e: Exception) {
                logger.w("Failed to read isLowRamDevice", e); null
            },
        )
    }

    private class Snapshot(
        val memoryClassMb: Int?,
        val isLowRamDevice: Boolean?,
    )

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("DeviceMemoryInfoProvider")

        private val singleton = ContextSingleton { context ->
            DeviceMemoryInfoProvider(
                activityManagerProvider = { context.getSystemService(ActivityManager::class.java) },
            )
        }

        fun instance(context: Context): DeviceMemoryInfoProvider = singleton.get(context)

        /**
         * 1 shl 30 = 1,073,741,824 bytes.
         */
        private const val GIB_BYTES: Long = 1L shl 30

        /** Bands `≤16` GiB as integer tiers; values `>16` collapse to `16`. */
        private val MEMORY_TIERS = intArrayOf(1, 2, 3, 4, 6, 8, 12, 16)

        internal fun roundTotalMemToTier(totalMemBytes: Long): Int? {
            // Zero or negative totals count as unreadable.
            if (totalMemBytes <= 0L) return null
            // ceil rounds up: 3.5 GiB gives 4, 5 GiB gives 6 and 7.6 GiB gives 8, so a total
            // reported slightly under its nominal size reaches the expected tier.
            val gb = ceil(totalMemBytes.toDouble() / GIB_BYTES).toLong()
            if (gb > MEMORY_TIERS.last()) return MEMORY_TIERS.last()
            // gb is between 1 and 16 here, so first() always finds a tier. For example, 5 maps to
            // 6 and 9 maps to 12.
            return MEMORY_TIERS.first { it >= gb }
        }
    }
}
