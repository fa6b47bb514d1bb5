/*
 * Adapts the bridge's defaultReportUnexpected into a (message, error) function value that forwards
 * both arguments unchanged.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.bridge.GartelorBridge

internal class ReportUnexpectedReference(private val bridge: GartelorBridge) : (String, Throwable) -> Unit {
    override fun invoke(message: String, error: Throwable) {
        bridge.defaultReportUnexpected(message, error)
    }
}
