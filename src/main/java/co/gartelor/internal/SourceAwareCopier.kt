/*
 * Copies preferences, replacing only the linking strategy with the remote config response's value.
 */
package co.gartelor.internal

internal class SourceAwareCopier(private val source: RemoteConfigResponse) : (SdkPreferences) -> SdkPreferences {
    override fun invoke(prefs: SdkPreferences): SdkPreferences =
        prefs.copy(linkingStrategy = source.linkingStrategy)
}
