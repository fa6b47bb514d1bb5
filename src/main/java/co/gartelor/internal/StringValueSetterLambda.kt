/*
 * State update that copies SdkPreferences with messagesToken set empty and lastAccountId set to
 * the value, or to empty when the value is null.
 */
package co.gartelor.internal

internal class StringValueSetterLambda(
    private val value: String?,
) : Function1<SdkPreferences, SdkPreferences> {
    override fun invoke(preferences: SdkPreferences): SdkPreferences {
        return preferences.copy(messagesToken = "", lastAccountId = value ?: "")
    }
}
