/*
 * Callback for in-game reward grant requests that does nothing but write a debug line under the
 * Gartelor.Poll tag.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.debug

internal object RewardGrantLogger : (GartelorInGameRewardGrant) -> Unit {
    override fun invoke(grant: GartelorInGameRewardGrant) {
        // logs: "Reward grant requested: <grant.id>"
        Gartelor.logger.debug("Gartelor.Poll", "Reward grant requested: ${grant.id}")
    }
}
