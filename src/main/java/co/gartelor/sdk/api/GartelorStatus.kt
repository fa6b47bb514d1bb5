/*
 * Models the SDK's status as a sealed set of states, so a `when` over it can be exhaustive. There
 * are two singleton states and four data-class states. NotAvailable and Blocked carry a reason, a
 * rawReason that defaults to reason.value but can be set separately, and a retry flag.
 */
package co.gartelor.sdk.api

public sealed class GartelorStatus {
    public object NotInitialized : GartelorStatus() {
        /**
         * Overridden so the object prints its plain name instead of the default
         * class-name-and-hash string.
         */
        override fun toString(): String {
            return "NotInitialized"
        }
    }

    public data class Eligible(
        val canShowLink: Boolean = false,
    ) : GartelorStatus()

    public data class NotAvailable(
        val reason: GartelorNotAvailableReason,
        val rawReason: String = reason.value,
        val isRetryable: Boolean = true,
    ) : GartelorStatus()

    public data class Linked(
        val linkedAt: String,
        val canShowRewardHub: Boolean = false,
        val canShowOffer: Boolean = false,
    ) : GartelorStatus()

    /**
     * Unlike NotAvailable, this state defaults to not retryable.
     */
    public data class Blocked(
        val reason: GartelorBlockedReason,
        val rawReason: String = reason.value,
        val isRetryable: Boolean = false,
    ) : GartelorStatus()

    public object Disabled : GartelorStatus() {
        override fun toString(): String {
            return "Disabled"
        }
    }
}
