/*
 * Function object that accepts a string and does nothing with it.
 */
package co.gartelor.internal

internal object NoOpStringConsumer: (String) -> Unit {
    override fun invoke(value: String) {
    }
}
