/*
 * Function that returns a copy of SdkPreferences with only isLimitAdTracking replaced.
 */
package co.gartelor.internal

internal class LimitAdTrackingUpdate(
    val limitAdTracking: Boolean
) : (SdkPreferences) -> SdkPreferences {
    override fun invoke(preferences: SdkPreferences): SdkPreferences = preferences.copy(isLimitAdTracking = limitAdTracking)
}
