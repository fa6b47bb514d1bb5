/*
 * Outcome variant carrying one in-game reward grant; its text form is Grant(value=…).
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorInGameRewardGrant

internal data class GrantState(
    val grant: GartelorInGameRewardGrant,
) : GrantOutcome() {
    override fun toString(): String = "Grant(value=$grant)"
}
