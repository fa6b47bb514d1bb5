/*
 * Delivers a reward grant to Gartelor.onInGameRewardGrantRequested, reading the handler each time
 * it runs.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import kotlin.jvm.internal.Ref

internal class InGameRewardGrantDispatch(
    private val ref: Ref.ObjectRef<(GartelorInGameRewardGrant) -> Unit>,
    private val rewardGrant: GartelorInGameRewardGrant,
) : () -> Unit {
    override fun invoke() {
        // Stores the current handler in the shared ref, then calls it.
        ref.element = Gartelor.onInGameRewardGrantRequested
        val notification = ref.element
        notification(rewardGrant)
    }
}
