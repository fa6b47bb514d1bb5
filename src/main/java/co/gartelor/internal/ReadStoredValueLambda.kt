package co.gartelor.internal

import android.content.Context

/**
 * Reads the stored value from the attribution SDK's shared preferences.
 */
internal class ReadStoredValueLambda(
  private val context: Context,
  private val attribution: AttributionSdkClasses,
) : suspend () -> String? {
  /**
   * Returns null when the attribution preferences have no entry under the installation key.
   */
  override suspend fun invoke(): String? =
    context.getSharedPreferences(attribution.appsFlyerPrefsName, Context.MODE_PRIVATE)
      .getString(attribution.appsFlyerInstallationKey, null)
}
