/*
 * Serializable pairing of a numeric id with a token string, both required.
 */
package co.gartelor.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class Offer(
    val id: Long,
    val token: String
)
