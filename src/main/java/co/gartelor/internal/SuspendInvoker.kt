/*
 * Holds a suspend block and runs it on each invoke, returning its value.
 */
package co.gartelor.internal

internal class SuspendInvoker(private val block: suspend () -> kotlin.Any?) {
    internal suspend fun invoke(): Any? {
        return block()
    }

}
