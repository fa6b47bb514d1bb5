/*
 * Holds a throwable that run always throws, so run never returns normally.
 */
package co.gartelor.bridge.internal

internal class ThrowingSuspendLambda(private val exception: Throwable) {
    suspend fun run(): Nothing {
        throw exception
    }
}
