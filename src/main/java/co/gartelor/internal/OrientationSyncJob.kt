/*
 * Passes one orientation value to the tracker's onOrientationChanged from within a coroutine.
 */
package co.gartelor.internal

internal class OrientationSyncJob(
    private val owner: AppLifecycleTracker,
    private val orientation: String
) {
    suspend fun run() {
        owner.onOrientationChanged(orientation)
    }
}
