package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.BidOutcomes

/**
 * A load plan's run: its [orchestrationId], the step that filled it, and the outcomes of the bids
 * of its CloudX auction step, which replace that auction's own.
 */
internal class OrchestrationOutcome(
    val orchestrationId: String,
    val bidOutcomes: BidOutcomes = BidOutcomes(),
) {
    @Volatile
    var selectedStep: String? = null
}
