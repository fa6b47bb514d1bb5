package io.cloudx.sdk.internal.rustcore.wire

/** Why a bid was lost, as the loss event reports it. The ordinal is the wire value. */
enum class TelemetryLoss(val code: String) {
    LostToHigherBid("lostToHigherBid"),
    InternalError("internalError"),
    Expired("expired"),
}
