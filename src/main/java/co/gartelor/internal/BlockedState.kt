package co.gartelor.internal

import kotlinx.serialization.Serializable

/**
 * A blocked state with its reason and, when known, the time it was generated.
 */
@Serializable
internal data class BlockedState(
    val reason: String = "unknown",
    val generatedAt: String? = null,
) : SerializableToken() {
    override fun getValue(): String? = generatedAt

    /**
     * Prints as Blocked(...) and shows generatedAt as null when it is unknown.
     */
    override fun toString(): String = "Blocked(reason=$reason, generatedAt=$generatedAt)"
}
