/*
 * Checks on each call whether the class named by tenjinClassName is available.
 */
package co.gartelor.internal

internal class IsTenjinAvailableValueProvider(
    private val sdkClasses: AttributionSdkClasses,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return AttributionSdkClasses.isClassAvailable(sdkClasses, sdkClasses.tenjinClassName)
    }
}
