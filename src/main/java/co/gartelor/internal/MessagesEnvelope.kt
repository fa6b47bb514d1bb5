package co.gartelor.internal

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
internal data class MessagesEnvelope(
    val messages: List<Offer>,
    val next: String
)
