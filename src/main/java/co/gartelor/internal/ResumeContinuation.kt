/*
 * Calls trackSessionChange with null and the app lifecycle tracker's orientation.
 */
package co.gartelor.internal

internal class ResumeContinuation(private val owner: SdkCore) {
    suspend fun run(): Any? =
        owner.trackSessionChange(null, owner.appLifecycleTracker.orientation)
}
