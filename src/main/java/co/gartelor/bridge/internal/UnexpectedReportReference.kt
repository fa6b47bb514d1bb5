/*
 * Function value that forwards a (message, error) pair unchanged to the bridge's
 * defaultReportUnexpected.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.bridge.GartelorBridge

internal class UnexpectedReportReference(private val bridge: GartelorBridge) : (String, Throwable) -> Unit {
    override fun invoke(message: String, error: Throwable) {
        bridge.defaultReportUnexpected(message, error)
    }
}
