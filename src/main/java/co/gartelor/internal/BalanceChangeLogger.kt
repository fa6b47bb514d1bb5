/*
 * A function object that can serve as a balance-change listener; it logs each change's id at debug
 * level under the poll tag.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBalanceChange
import co.gartelor.sdk.api.debug

internal object BalanceChangeLogger : (GartelorBalanceChange) -> Unit {
    override fun invoke(change: GartelorBalanceChange) {
        Gartelor.logger.debug("Gartelor.Poll", "Balance changed: ${change.id}")
    }
}
