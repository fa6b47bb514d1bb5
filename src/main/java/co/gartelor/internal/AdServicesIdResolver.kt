package co.gartelor.internal

import android.content.Context
import android.os.Build
import android.os.ext.SdkExtensions
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.warning
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves the ASID through Android AdServices. Every failure is treated as
 * "ASID unavailable" and yields null instead of blocking the caller.
 */
object AdServicesIdResolver {
    /** Executor that runs each task directly on the calling thread. */
    internal val directExecutor = Executor { it.run() }

    /**
     * Fetches the ASID token.
     *
     * Returns `null` when the AdServices extension version is below 4, when the
     * lookup takes longer than 3 seconds, or when it throws.
     */
    suspend fun resolveAsid(context: Context): String? {
        // AdServices (extension 1000000) version 4 or later is required.
        val extensionVersion = runCatching {
            // getExtensionVersion needs API 30; older devices, or a throw, map to -1 and fail the
            // check below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(1000000)
            else -1
        }.getOrDefault(-1)
        // Checked before the timeout starts, so unsupported devices return at once.
        if (extensionVersion < 4) return null

        // Time-box the resolve to 3 seconds.
        return try {
            // On timeout withTimeoutOrNull gives null rather than throwing.
            withTimeoutOrNull(3000L) {
                // An empty token becomes null, so callers see one "unavailable" value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) AppSetIdLambda(context)() as String?
                else null
            }
        } catch (ce: CancellationException) {
            // Cancellation of the calling coroutine is passed on.
            throw ce
        } catch (t: Throwable) {
            // Any other failure is logged and yields null.
            Gartelor.logger.warning("Gartelor.Lifecycle",
                "ASID AdServices resolve failed (${t.javaClass.name}): ${t.message}",
            )
            null
        }
    }
}
