package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

/**
 * The OnTaskCompleted message: the message id and the completed task.
 */
@Serializable
internal data class BridgeTaskCompletedMessage(
    val id: String,
    val completion: BridgeCompletedTaskResponse,
)
