package co.gartelor.internal

class ReceivedFlagUpdater(
    private val received: Boolean,
) : (SdkPreferences) -> SdkPreferences {
    /**
     * Returns a copy with limitAdTracking set; other fields unchanged.
     */
    override fun invoke(prefs: SdkPreferences): SdkPreferences =
        prefs.copy(limitAdTracking = received)
}
