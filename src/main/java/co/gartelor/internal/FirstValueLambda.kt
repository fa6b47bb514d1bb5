/*
 * When invoked, returns AttributionSdkClasses.isClassAvailable for the owner's adjustClassName.
 */
package co.gartelor.internal

internal class FirstValueLambda(private val owner: AttributionSdkClasses) : () -> Boolean {
    override fun invoke(): Boolean = AttributionSdkClasses.isClassAvailable(
        owner, owner.adjustClassName
    )
}
