/*
 * Returns a copy of the preferences with isLimitAdTracking set to the flag captured at
 * construction.
 */
package co.gartelor.internal

internal class ReceivedFlagUpdater(
    private val received: Boolean,
) : (SdkPreferences) -> SdkPreferences {
    override fun invoke(prefs: SdkPreferences): SdkPreferences =
        prefs.copy(isLimitAdTracking = received)
}
