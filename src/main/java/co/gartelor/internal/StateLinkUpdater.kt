/*
 * Returns a preferences copy with lastAccountId set to the store's account id, or empty when that
 * is null, and messagesToken cleared.
 */
package co.gartelor.internal

internal class StateLinkUpdater(private val state: SdkStateStore) : (SdkPreferences) -> SdkPreferences {
    override fun invoke(prefs: SdkPreferences) = prefs.copy(lastAccountId = state.accountId ?: "", messagesToken = "")
}
