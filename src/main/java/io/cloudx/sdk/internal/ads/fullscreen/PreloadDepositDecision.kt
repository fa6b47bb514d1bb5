package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.coordinator.FillTtl

/** Whether a preloaded fill goes to the coordinator, and for how long. */
internal sealed interface PreloadDepositDecision {
    data class Deposit(val ttlMs: Long, val bidDeadlineBinding: Boolean) : PreloadDepositDecision
    data object Expired : PreloadDepositDecision
}

/** A fill with [deadlineRemainingMs] left, or with no deadline when null. */
internal fun preloadDepositDecision(deadlineRemainingMs: Long?): PreloadDepositDecision =
    if (deadlineRemainingMs != null && deadlineRemainingMs <= 0L) {
        PreloadDepositDecision.Expired
    } else {
        FillTtl.of(deadlineRemainingMs).let { PreloadDepositDecision.Deposit(it.ttlMs, it.bidDeadlineBinding) }
    }
