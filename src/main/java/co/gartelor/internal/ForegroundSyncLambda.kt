/*
 * Suspend callback that records a "foreground" session change with the given date string, unless
 * the SDK status is currently Disabled.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorStatus

internal class ForegroundSyncLambda(
    private val core: SdkCore,
) : suspend (String) -> Unit {
    override suspend fun invoke(
        date: String,
    ) {
        val current = core.status.status
        if (current !is GartelorStatus.Disabled) {
            core.trackSessionChange("foreground", date)
        }
    }
}
