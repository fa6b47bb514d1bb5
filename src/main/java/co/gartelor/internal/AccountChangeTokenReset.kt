/*
 * Under the SDK's wake mutex, this compares the stored last account id with the target id. When
 * they differ, it persists a cleared state through the credential store and then resets the
 * in-memory poll token, restored flag and progress.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.warning
import kotlinx.coroutines.sync.withLock

/**
 * Reset [ownerSdk]'s per-account message stream state when the persisted
 * last account id differs from the new [targetAccountId]. An empty stored
 * id counts as no account.
 */
internal class AccountChangeTokenReset(
    private val ownerSdk: SdkStateStore,
    private val targetAccountId: String?
) {
    suspend fun run() {
        ownerSdk.wakeMutex.withLock {
            val prefs = ownerSdk.credentialStore.store.readInBackground()
            // An empty stored id becomes null, so it matches a null target and no reset happens.
            val lastAccountId = prefs.lastAccountId.ifEmpty { null }
            if (lastAccountId != targetAccountId) {
                ownerSdk.logger.debug(
                    "Gartelor.Poll",
                    "Account changed ($lastAccountId → $targetAccountId), clearing message stream token"
                )
                val persistResult = ownerSdk.credentialStore.load(StateLinkUpdater(ownerSdk))
                // A failed persist is only logged, and the in-memory reset below still runs.
                persistResult.onFailure { error ->
                    ownerSdk.logger.warning(
                        "Gartelor.Poll",
                        "Failed to persist cleared token: $error"
                    )
                }
                ownerSdk.pollToken = null
                ownerSdk.restored = true
                ownerSdk.clearProgress()
            }
        }
    }
}
