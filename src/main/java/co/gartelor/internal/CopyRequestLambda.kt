/*
 * State transform that copies SdkPreferences with messagesToken from the batch's next and
 * lastAccountId from the store's accountId, falling back to an empty string when that is null.
 */
package co.gartelor.internal

internal class CopyRequestLambda(private val config: co.gartelor.internal.MessagesBatch, private val suffix: co.gartelor.internal.SdkStateStore) : ((co.gartelor.internal.SdkPreferences) -> co.gartelor.internal.SdkPreferences) {
    override fun invoke(state: co.gartelor.internal.SdkPreferences): SdkPreferences {
        return state.copy(messagesToken = config.next, lastAccountId = suffix.accountId ?: "")
    }

}
