/*
 * Serializable token that holds a reason, defaulting to the unknown reason's value; its token
 * value is generatedAt, which is null when unset.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorNotAvailableReason
import kotlinx.serialization.Serializable

@Serializable
internal data class NotAvailable(
    val reason: String = GartelorNotAvailableReason.UNKNOWN.value,
    val generatedAt: String? = null,
) : SerializableToken() {
    override fun getValue(): String? = generatedAt
}
