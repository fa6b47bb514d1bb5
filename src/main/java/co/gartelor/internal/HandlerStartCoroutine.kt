/*
 * Suspends until the core's refreshIdentity finishes and does no other work.
 */
package co.gartelor.internal

internal class HandlerStartCoroutine(private val handler: SdkCore) {
    suspend operator fun invoke() {
        handler.refreshIdentity()
    }
}
