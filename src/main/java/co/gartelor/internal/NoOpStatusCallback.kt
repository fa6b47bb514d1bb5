/*
 * Status callback that discards every GartelorStatus it receives.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorStatus

internal object NoOpStatusCallback : (GartelorStatus) -> Unit {
    override fun invoke(status: GartelorStatus) = Unit
}
