/*
 * Wraps one suspend call to owner.fetchStatusAfterLinking as a runnable step.
 */
package co.gartelor.internal

internal class OwnerContinuation(
    private val owner: SdkCore
) {
    suspend fun run() = owner.fetchStatusAfterLinking()
}
