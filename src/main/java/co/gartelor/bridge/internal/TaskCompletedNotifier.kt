/*
 * Builds a BridgeTaskCompletedMessage from an SDK task completion, encodes it and delivers it to
 * Unity as OnTaskCompleted. The message nests a BridgeCompletedTaskResponse made from the
 * completed task, its completedAt string and the reward converted by BridgeMapper. Encode or
 * delivery failures are caught by runCatching and logged under the Gartelor.Bridge tag.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTaskCompletion
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge

internal object TaskCompletedNotifier : (GartelorTaskCompletion) -> Unit {
    fun deliverTaskCompleted(completion: GartelorTaskCompletion) {
        // completion.task is the completed-task record: its inner task is mapped by BridgeMapper,
        // while completedAt is passed through as is. Mapping happens before the teardown check and
        // outside runCatching.
        val message = BridgeTaskCompletedMessage(
            id = completion.id,
            completion = BridgeCompletedTaskResponse(
                task = BridgeMapper.toBridgeTask(completion.task.task),
                completedAt = completion.task.completedAt,
                actualReward = BridgeMapper.toBridgeRewardPoints(completion.task.actualReward)
            )
        )
        if (GartelorBridge.playerTeardownInProgress) return
        val method = "OnTaskCompleted"
        runCatching { BridgeMapper.JSON.encodeToString(BridgeTaskCompletedMessage.serializer(), message) }
            .onSuccess { payload ->
                runCatching { GartelorBridge.deliverToUnity(method, payload) }
                    .onFailure { e ->
                        // Failures of the native log channel are not logged again
                        if (method != "OnNativeLog") {
                            Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver $method to Unity: $e")
                        }
                    }
            }
            .onFailure { e ->
                if (method != "OnNativeLog") {
                    Gartelor.logger.error("Gartelor.Bridge", "Failed to encode $method for Unity: $e")
                }
            }
    }

    override fun invoke(completion: GartelorTaskCompletion) {
        deliverTaskCompleted(completion)
    }
}
