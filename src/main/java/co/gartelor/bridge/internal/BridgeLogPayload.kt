/*
 * Serializable log entry that carries its level, tag, message and timestamp as plain strings.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeLogPayload(
    val level: String,
    val tag: String,
    val message: String,
    val timestamp: String
)
