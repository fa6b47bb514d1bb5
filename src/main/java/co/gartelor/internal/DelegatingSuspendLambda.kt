/*
 * Wraps a suspend block in a lambda that just calls it.
 */
package co.gartelor.internal

internal fun <T> delegatingSuspend(block: suspend () -> T): suspend () -> T = {
    block()
}
