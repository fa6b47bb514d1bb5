/*
 * Reads a stored id from private shared preferences whose file name comes from the config.
 */
package co.gartelor.internal

import android.content.Context

internal class AnalyticsIdLoader(
    private val context: Context,
    private val config: AttributionSdkClasses,
) {
    suspend fun load(): String? {
        return context.getSharedPreferences(config.tenjinPrefsName, Context.MODE_PRIVATE).let {
            // A blank or absent installation id falls back to the reference id.
            it.getString("analyticsInstallationId", null)?.takeIf(String::isNotBlank)
                ?: it.getString("tenjinReferenceId", null)
        }
    }
}
