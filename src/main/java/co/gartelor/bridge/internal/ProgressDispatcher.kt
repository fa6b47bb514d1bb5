/*
 * Converts the SDK progress snapshot, which may be null, into a BridgeProgressUpdatedResponse and
 * delivers it to Unity as OnProgressUpdated. Reward and task fields go through BridgeMapper, so
 * amounts and task shapes match the other bridge messages. invoke delegates to deliverProgress,
 * and encode or delivery failures are logged rather than thrown.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge
import kotlinx.serialization.encodeToString

internal object ProgressDispatcher : (GartelorProgress?) -> Unit {
    override fun invoke(progress: GartelorProgress?) {
        deliverProgress(progress)
    }

    /**
     * A null progress is still sent, as hasProgress false with a null progress field, because
     * encodeDefaults writes the default; Unity therefore still receives a message in the null
     * case.
     */
    internal fun deliverProgress(progress: GartelorProgress?) {
        val response = BridgeProgressUpdatedResponse(
            hasProgress = progress != null,
            progress = progress?.let { p ->
                BridgeProgressResponse(
                    id = p.id,
                    timestamp = p.timestamp,
                    username = p.username,
                    balance = BridgeMapper.toBridgeRewardPoints(p.balance),
                    earned = BridgeMapper.toBridgeRewardPoints(p.earned),
                    pending = p.pending.map(BridgeMapper::toBridgeTask),
                    completed = p.completed.map { completedTask ->
                        BridgeCompletedTaskResponse(
                            task = BridgeMapper.toBridgeTask(completedTask.task),
                            completedAt = completedTask.completedAt,
                            actualReward = BridgeMapper.toBridgeRewardPoints(completedTask.actualReward)
                        )
                    },
                    expired = p.expired.map(BridgeMapper::toBridgeTask)
                )
            }
        )
        // During player teardown the message is dropped without any logging.
        if (!GartelorBridge.playerTeardownInProgress) {
            // A failure in either encoding or delivery is caught by runCatching and logged under
            // the Gartelor.Bridge tag.
            runCatching { BridgeMapper.JSON.encodeToString(response) }
                .onSuccess { json ->
                    runCatching { GartelorBridge.deliverToUnity("OnProgressUpdated", json) }
                        .onFailure {
                            Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnProgressUpdated to Unity: $it")
                        }
                }
                .onFailure {
                    Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnProgressUpdated for Unity: $it")
                }
        }
    }
}
