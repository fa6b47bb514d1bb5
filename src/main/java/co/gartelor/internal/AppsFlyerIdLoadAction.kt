package co.gartelor.internal

import android.content.Context
import java.util.function.Supplier

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the AppsFlyer ID on `Dispatchers.IO` when AppsFlyer is available; null otherwise.
 */
internal suspend fun AttributionSdkClasses.loadAppsFlyerId(context: Context): String? {
    // When appsFlyerLazy is false, the method returns null without touching Dispatchers.IO.
    if (!(appsFlyerLazy.value as Boolean)) return null
    val label = "AppsFlyer ID"
    val read: suspend () -> String? = {
        injectedAppsFlyerAdapter(context = context)
            .get()
            .invokeConfigured<String>("getAppsFlyerUID")
    }
    return withContext(Dispatchers.IO) {
        try {
            read()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is wrapped with the message "AppsFlyer ID unavailable", and the
            // original is kept as its cause.
            throw IllegalStateException("$label unavailable", e)
        }
    }
}

/**
 * AppsFlyer's SDK as the app holds it: [Supplier.get] looks up its shared instance
 * (`AppsFlyerLib.getInstance()`), whose getters take [context].
 */
private fun AttributionSdkClasses.injectedAppsFlyerAdapter(context: Context): Supplier<AppsFlyerAdapter> =
    Supplier { AppsFlyerAdapter(Class.forName(appsFlyerClassName), context) }

private class AppsFlyerAdapter(private val sdk: Class<*>, private val context: Context) {
    private val instance = sdk.getMethod("getInstance").invoke(null)

    /** Calls the SDK's getter [name] with the app's context and returns its answer. */
    @Suppress("UNCHECKED_CAST")
    fun <T> invokeConfigured(name: String): T? = sdk.getMethod(name, Context::class.java).invoke(instance, context) as T?
}
