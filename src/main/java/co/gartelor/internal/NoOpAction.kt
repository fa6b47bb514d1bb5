/*
 * Shared zero-argument callback that does nothing when it is invoked.
 */
package co.gartelor.internal

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
