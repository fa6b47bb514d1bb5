/*
 * Holds a status and passes it to Gartelor.onStatusChanged each time it is invoked.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorStatus

internal class StatusChangedNotifier(
    private val status: GartelorStatus,
) : () -> Unit {
    override fun invoke() {
        Gartelor.onStatusChanged(status)
    }
}
