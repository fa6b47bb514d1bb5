/*
 * Gets the app set ID from Google Play Services with no compile-time dependency, by looking up
 * AppSet, Task and Tasks by name and calling them through reflection. It chains getClient,
 * getAppSetIdInfo and a blocking Tasks.await, and returns null if any step yields null, if the ID
 * is blank or if anything throws.
 */
package co.gartelor.internal

import android.content.Context
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.warning
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class AppSetIdResolver(private val context: Context) {

    // Reads the app set ID through reflection on the Play Services classes.
    suspend fun resolve(scope: CoroutineScope): String? {
        return try {
            val appSetClass = Class.forName("com.google.android.gms.appset.AppSet")
            val client = appSetClass.getMethod("getClient", Context::class.java)
                .invoke(null, context) ?: return null
            val task = client.javaClass.getMethod("getAppSetIdInfo").invoke(client) ?: return null
            val taskClass = Class.forName("com.google.android.gms.tasks.Task")
            val info = Class.forName("com.google.android.gms.tasks.Tasks")
                .getMethod("await", taskClass, java.lang.Long.TYPE, TimeUnit::class.java)
                .invoke(null, task, 3L, TimeUnit.SECONDS) ?: return null
            runCatching { info.javaClass.getMethod("getScope").invoke(info) }

            (info.javaClass.getMethod("getId").invoke(info) as? String)
                ?.takeIf { it.isNotBlank() }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not logged and swallowed as a failed
            // resolve.
            throw e
        } catch (t: Throwable) {
            Gartelor.logger.warning("Gartelor.Lifecycle", "ASID Play Services resolve failed: ${t.message}")
            null
        }
    }
}
