/*
 * Converts SDK reward and task models into the serializable bridge DTOs. It also holds the shared
 * Json instance that the dispatchers use to encode those DTOs for Unity.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.GartelorRewardPoints
import co.gartelor.sdk.api.GartelorTask
import kotlinx.serialization.json.Json

internal object BridgeMapper {
    val JSON = Json(builderAction = JsonConfigurer)

    /**
     * Amounts are sent as toPlainString text rather than as JSON numbers, so the decimal digits
     * arrive exactly as produced, and the currency codes pass through unchanged.
     */
    fun toBridgeRewardPoints(points: GartelorRewardPoints): BridgeRewardPointsResponse = BridgeRewardPointsResponse(
        coins = points.coins,
        inPlayerCurrency = BridgeMoneyResponse(
            amount = points.inPlayerCurrency.amount.toPlainString(),
            currency = points.inPlayerCurrency.currency
        ),
        inUsd = BridgeMoneyResponse(
            amount = points.inUsd.amount.toPlainString(),
            currency = points.inUsd.currency
        )
    )

    fun toBridgeTask(task: GartelorTask): BridgeTaskResponse = BridgeTaskResponse(
        id = task.id,
        kind = task.kind,
        title = task.title,
        reward = toBridgeRewardPoints(task.reward),
        hasProgress = task.progress != null,
        progress = task.progress?.let { p ->
            BridgeTaskProgressResponse(value = p.value, target = p.target)
        },
        rewardDropsAt = task.rewardDropsAt
    )
}
