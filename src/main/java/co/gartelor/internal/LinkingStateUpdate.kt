package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.hasRawReasonDriftFrom
import co.gartelor.sdk.api.isEquivalentTo

internal class LinkingStateUpdate(
    private val owner: SdkCore,
    private val stateTimestamp: String?,
    private val newStatus: SdkScreenState,
    private val targetStatus: GartelorStatus,
    // Whether a transition into Linked may announce `linkCompleted`.
    private val firstLinkOnly: Boolean,
)
{
    suspend operator fun invoke()         : Boolean
    {
        val previousStatus = owner.status.status

        val ownerLast = owner.lastUrl
        // A `/state` answer whose `generatedAt` is strictly older than the newest one already
        // applied is a stale reply that finished late; applying it would overwrite a newer status.
        // Answers without a timestamp always apply.
        stateTimestamp?.let { timestamp ->
            val newest = ownerLast
            // Strings compare lexicographically here, so the staleness check orders correctly only
            // when all timestamps share one fixed-width format.
            if (newest != null && timestamp < newest)
            {
                owner.logger.debug("Gartelor.Linking",
                    "Ignoring a /state answer computed before the newest one applied " +
                        "($stateTimestamp < ${owner.lastUrl}); keeping $previousStatus",
                )
                // The newer value stays; nothing applies, nothing invokes.
                return false
            }
        }

        // The status is stored even when equivalent to the previous one, so raw-reason drift is
        // still kept.
        owner.status = newStatus

        // Only a timestamped answer advances the newest-applied marker.
        stateTimestamp?.let { url ->
            owner.lastUrl = maxOf(url, owner.lastUrl ?: url)
        }

        val shallowEqual = previousStatus.isEquivalentTo(targetStatus)

        when {
            !shallowEqual               -> Gartelor.invokeOnStatusChanged(targetStatus)

            targetStatus.hasRawReasonDriftFrom(previousStatus) -> Gartelor.invokeOnRawReasonChanged(targetStatus)
        }

        // Equivalent statuses stop here, so neither the session manager nor `linkCompleted` runs.
        if (shallowEqual) return false

        // Once linked, start the session manager if it already holds a token.
        if (targetStatus is GartelorStatus.Linked && owner.sessionManager.hasToken())
        {
            owner.sessionManager.startSession()
        }

        // A jump straight from NotInitialized into Linked never counts as a completed link.
        val firedLinkCompleted = firstLinkOnly &&
            previousStatus !is GartelorStatus.NotInitialized &&
            previousStatus !is GartelorStatus.Linked &&
            targetStatus is GartelorStatus.Linked

        if (firedLinkCompleted)
        {
            val linkedAt = (targetStatus as GartelorStatus.Linked).linkedAt

            // While a screen is pending, the link-completed announcement is deferred;
            // otherwise it fires right away.
            if (owner.inAppScreens.currentScreen != null)
            {
                // Deferred: kept for later delivery.
                owner.cachedUrl = linkedAt
            }
            else
            {
                Gartelor.invokeOnLinkCompleted(linkedAt)
            }
        }

        // True also when the announcement was only deferred.
        return firedLinkCompleted
    }
}
