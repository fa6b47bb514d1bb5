/*
 * Holds one balance change and, when invoked, hands it to Gartelor.onBalanceChanged.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBalanceChange

internal class BalanceChangeNotifier(private val change: GartelorBalanceChange) : () -> Unit {
    override fun invoke() {
        Gartelor.onBalanceChanged.invoke(change)
    }
}
