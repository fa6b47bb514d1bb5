/*
 * Holds a suspend block; run awaits it and lets its exceptions propagate.
 */
package co.gartelor.bridge.internal

internal class CoroutineRunner(private val block: suspend () -> Unit) {
    suspend fun run() {
        block()
    }
}
