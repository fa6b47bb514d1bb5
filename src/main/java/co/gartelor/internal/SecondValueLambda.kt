/*
 * Each invocation re-runs AttributionSdkClasses.isClassAvailable for the owner's
 * appsFlyerClassName; nothing is cached.
 */
package co.gartelor.internal

internal class SecondValueLambda(private val owner: AttributionSdkClasses) : () -> Boolean {
    override fun invoke(): Boolean = AttributionSdkClasses.isClassAvailable(
        owner, owner.appsFlyerClassName
    )
}
