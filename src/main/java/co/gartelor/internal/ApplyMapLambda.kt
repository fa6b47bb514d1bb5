/*
 * Wraps one suspending call that forwards a fixed compatibility map to SdkCore.
 */
package co.gartelor.internal

/**
 * Passes [values] to [SdkCore.reportCompatibility].
 */
internal class ApplyMapLambda(private val host: SdkCore, private val values: Map<String, Any?>) {
  suspend operator fun invoke() {
    host.reportCompatibility(values)
  }
}
