/*
 * A function that takes any one-argument function and does nothing with it.
 */
package co.gartelor.internal

internal object NoOpCallback : (Function1<*, *>) -> Unit {
    override fun invoke(callback: Function1<*, *>) {}
}
