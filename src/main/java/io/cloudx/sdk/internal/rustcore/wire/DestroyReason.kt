/*
 * Pairs each reason an impression can be destroyed with the fixed lowercase string held in its
 * code.
 */
package io.cloudx.sdk.internal.rustcore.wire

/** Reason an impression was destroyed; [code] is its wire string. */
enum class DestroyReason(val code: String) {
    Ttl("ttl"),
    Displaced("displaced"),
    Memory("memory"),
    /**
     * Each code is the entry name written in snake case, so ActivityDestroyed becomes
     * "activity_destroyed".
     */
    ActivityDestroyed("activity_destroyed"),
    PrivacyChange("privacy_change"),
    Deinitialize("deinitialize"),
    PreloadExpired("preload_expired"),
    PreloadDepositFailed("preload_deposit_failed"),
    AdoptBidExpired("adopt_bid_expired"),
    AdoptTypeMismatch("adopt_type_mismatch"),
    CoreFailed("core_failed"),
    LoadFailed("load_failed"),
    DetachedClose("detached_close"),
}
