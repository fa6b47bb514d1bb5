package io.cloudx.sdk.internal.rustcore.wire

/** Reads one flat class instance's named payload fields and enum codes. */
abstract class FlatReads {
    /**
     * Each asX call only wraps the raw handle. The getters below read slots by position, so each
     * index here fixes what that slot means for the view. target is slot 0 in every view.
     */
    public fun Long.asFillCancelPending(): FillCancelPendingV = FillCancelPendingV(this)

    /**
     * toInt keeps only the low 32 bits of the slot. For example, a slot holding 0x1_0000_0005
     * reads as 5.
     */
    public val FillCancelPendingV.target: Int
        get() = cs(handle, 0).toInt()

    public val FillCancelPendingV.fillId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFillTrackDestroyed(): FillTrackDestroyedV = FillTrackDestroyedV(this)

    public val FillTrackDestroyedV.target: Int
        get() = cs(handle, 0).toInt()

    public val FillTrackDestroyedV.fillId: Int
        get() = cs(handle, 1).toInt()

    /**
     * The slot holds a code that enum_ looks up in destroyReasonValues. Changing the order of that
     * table changes which reason a given code maps to.
     */
    public val FillTrackDestroyedV.reason: DestroyReason
        get() = enum_(destroyReasonValues, cs(handle, 2))

    public fun Long.asFillDestroy(): FillDestroyV = FillDestroyV(this)

    public val FillDestroyV.target: Int
        get() = cs(handle, 0).toInt()

    public val FillDestroyV.fillId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFillSuspendRendering(): FillSuspendRenderingV = FillSuspendRenderingV(this)

    public val FillSuspendRenderingV.target: Int
        get() = cs(handle, 0).toInt()

    public val FillSuspendRenderingV.fillId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFillResumeRendering(): FillResumeRenderingV = FillResumeRenderingV(this)

    public val FillResumeRenderingV.target: Int
        get() = cs(handle, 0).toInt()

    public val FillResumeRenderingV.fillId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asPreloadStart(): PreloadStartV = PreloadStartV(this)

    public val PreloadStartV.target: Int
        get() = cs(handle, 0).toInt()

    public val PreloadStartV.runId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asPreloadCancel(): PreloadCancelV = PreloadCancelV(this)

    public val PreloadCancelV.target: Int
        get() = cs(handle, 0).toInt()

    public val PreloadCancelV.runId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asCacheMetric(): CacheMetricV = CacheMetricV(this)

    public val CacheMetricV.target: Int
        get() = cs(handle, 0).toInt()

    public val CacheMetricV.kind: CacheMetricKind
        get() = enum_(cacheMetricKindValues, cs(handle, 1))

    /**
     * Any nonzero slot means fillId is present. fillId returns 0 when the slot is zero, so call
     * this first to tell an absent fillId from a zero one.
     */
    public val CacheMetricV.hasFillId: Boolean
        get() = cs(handle, 2) != 0L

    /** A zero slot means the optional field is absent. */
    public val CacheMetricV.fillId: Int
        get() { val w = cs(handle, 2); return (if (w != 0L) boxed(handle, w) else 0L).toInt() }

    /**
     * hasReason and reason both read slot 3, so their indices must move together.
     */
    public val CacheMetricV.hasReason: Boolean
        get() = cs(handle, 3) != 0L

    public val CacheMetricV.reason: String
        get() = str(cs(handle, 3))

    /**
     * Every nonzero slot counts as true, not just 1.
     */
    public val CacheMetricV.inFlight: Boolean
        get() = cs(handle, 4) != 0L

    /** The slot holds the raw IEEE 754 bits of the rate. */
    public val CacheMetricV.commitRate: Double
        get() = Double.fromBits(cs(handle, 5))

    public fun Long.asReportExpiry(): ReportExpiryV = ReportExpiryV(this)

    public val ReportExpiryV.target: Int
        get() = cs(handle, 0).toInt()

    public val ReportExpiryV.fillId: Int
        get() = cs(handle, 1).toInt()

    public val ReportExpiryV.source: ExpirySource
        get() = enum_(expirySourceValues, cs(handle, 2))

    public fun Long.asClearAuctionDedup(): ClearAuctionDedupV = ClearAuctionDedupV(this)

    public val ClearAuctionDedupV.target: Int
        get() = cs(handle, 0).toInt()

    /**
     * The slot is passed to str to produce the auction id, so the value stored is not the text
     * itself.
     */
    public val ClearAuctionDedupV.auctionId: String
        get() = str(cs(handle, 1))

    public fun Long.asFillForget(): FillForgetV = FillForgetV(this)

    public val FillForgetV.target: Int
        get() = cs(handle, 0).toInt()

    public val FillForgetV.fillId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFsLoadServedCached(): FsLoadServedCachedV = FsLoadServedCachedV(this)

    public val FsLoadServedCachedV.target: Int
        get() = cs(handle, 0).toInt()

    /**
     * The presence check and methodLoadMs both read slot 1 through co. They must keep the same
     * reader and index, or the flag and the value can disagree.
     */
    public val FsLoadServedCachedV.hasMethodLoadMs: Boolean
        get() = co(handle, 1) != 0L

    /**
     * Returns 0 when the slot is zero. Read hasMethodLoadMs to tell an absent value from a present
     * 0.
     */
    public val FsLoadServedCachedV.methodLoadMs: Long
        get() { val w = co(handle, 1); return if (w != 0L) boxed(handle, w) else 0L }

    public fun Long.asFsLoadRejectedInflight(): FsLoadRejectedInflightV = FsLoadRejectedInflightV(this)

    public val FsLoadRejectedInflightV.target: Int
        get() = cs(handle, 0).toInt()

    public fun Long.asFsLoadQueued(): FsLoadQueuedV = FsLoadQueuedV(this)

    public val FsLoadQueuedV.target: Int
        get() = cs(handle, 0).toInt()

    public fun Long.asFsDiscardCached(): FsDiscardCachedV = FsDiscardCachedV(this)

    public val FsDiscardCachedV.target: Int
        get() = cs(handle, 0).toInt()

    /**
     * Any nonzero slot counts as true.
     */
    public val FsDiscardCachedV.reportStale: Boolean
        get() = cs(handle, 1) != 0L

    public fun Long.asFsAdoptExpired(): FsAdoptExpiredV = FsAdoptExpiredV(this)

    public val FsAdoptExpiredV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsAdoptExpiredV.fillId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFsAdoptTypeMismatch(): FsAdoptTypeMismatchV = FsAdoptTypeMismatchV(this)

    public val FsAdoptTypeMismatchV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsAdoptTypeMismatchV.fillId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFsAdoptInstall(): FsAdoptInstallV = FsAdoptInstallV(this)

    public val FsAdoptInstallV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsAdoptInstallV.fillId: Int
        get() = cs(handle, 1).toInt()

    /**
     * This view reads the optional methodLoadMs through cs, while FsLoadServedCachedV reads it
     * through co. Keep each has/value pair consistent within its own view rather than copying the
     * pattern from another view.
     */
    public val FsAdoptInstallV.hasMethodLoadMs: Boolean
        get() = cs(handle, 2) != 0L

    /**
     * Returns 0 when absent, so check hasMethodLoadMs before trusting a 0.
     */
    public val FsAdoptInstallV.methodLoadMs: Long
        get() { val w = cs(handle, 2); return if (w != 0L) boxed(handle, w) else 0L }

    public val FsAdoptInstallV.silent: Boolean
        get() = cs(handle, 3) != 0L

    public fun Long.asFsRejectOverCap(): FsRejectOverCapV = FsRejectOverCapV(this)

    public val FsRejectOverCapV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsRejectOverCapV.hasMethodLoadMs: Boolean
        get() = co(handle, 1) != 0L

    public val FsRejectOverCapV.methodLoadMs: Long
        get() { val w = co(handle, 1); return if (w != 0L) boxed(handle, w) else 0L }

    public fun Long.asFsFreshLoad(): FsFreshLoadV = FsFreshLoadV(this)

    public val FsFreshLoadV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsFreshLoadV.loadId: Int
        get() = cs(handle, 1).toInt()

    /**
     * This field is not optional and is not truncated. The whole 64-bit slot is returned, and 0 is
     * an ordinary value.
     */
    public val FsFreshLoadV.loadStartMs: Long
        get() = cs(handle, 2)

    public val FsFreshLoadV.silent: Boolean
        get() = cs(handle, 3) != 0L

    public fun Long.asFsLoadExpiredOnArrival(): FsLoadExpiredOnArrivalV = FsLoadExpiredOnArrivalV(this)

    public val FsLoadExpiredOnArrivalV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsLoadExpiredOnArrivalV.loadId: Int
        get() = cs(handle, 1).toInt()

    public val FsLoadExpiredOnArrivalV.hasMethodLoadMs: Boolean
        get() = co(handle, 2) != 0L

    /**
     * Uses the same co slot 2 as hasMethodLoadMs, and yields 0 when that slot is zero.
     */
    public val FsLoadExpiredOnArrivalV.methodLoadMs: Long
        get() { val w = co(handle, 2); return if (w != 0L) boxed(handle, w) else 0L }

    public fun Long.asFsLoadInstall(): FsLoadInstallV = FsLoadInstallV(this)

    public val FsLoadInstallV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsLoadInstallV.loadId: Int
        get() = cs(handle, 1).toInt()

    public val FsLoadInstallV.hasMethodLoadMs: Boolean
        get() = cs(handle, 2) != 0L

    public val FsLoadInstallV.methodLoadMs: Long
        get() { val w = cs(handle, 2); return if (w != 0L) boxed(handle, w) else 0L }

    public val FsLoadInstallV.silent: Boolean
        get() = cs(handle, 3) != 0L

    public fun Long.asFsLoadFailed(): FsLoadFailedV = FsLoadFailedV(this)

    public val FsLoadFailedV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsLoadFailedV.loadId: Int
        get() = cs(handle, 1).toInt()

    public val FsLoadFailedV.hasMethodLoadMs: Boolean
        get() = co(handle, 2) != 0L

    public val FsLoadFailedV.methodLoadMs: Long
        get() { val w = co(handle, 2); return if (w != 0L) boxed(handle, w) else 0L }

    public fun Long.asFsShowNotReady(): FsShowNotReadyV = FsShowNotReadyV(this)

    public val FsShowNotReadyV.target: Int
        get() = cs(handle, 0).toInt()

    public fun Long.asFsShowAlreadyShowing(): FsShowAlreadyShowingV = FsShowAlreadyShowingV(this)

    public val FsShowAlreadyShowingV.target: Int
        get() = cs(handle, 0).toInt()

    public fun Long.asFsShowExpired(): FsShowExpiredV = FsShowExpiredV(this)

    public val FsShowExpiredV.target: Int
        get() = cs(handle, 0).toInt()

    public fun Long.asFsShowStart(): FsShowStartV = FsShowStartV(this)

    public val FsShowStartV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsShowStartV.showId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFsDisplayed(): FsDisplayedV = FsDisplayedV(this)

    public val FsDisplayedV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsDisplayedV.showId: Int
        get() = cs(handle, 1).toInt()

    public val FsDisplayedV.hasMethodShowMs: Boolean
        get() = co(handle, 2) != 0L

    public val FsDisplayedV.methodShowMs: Long
        get() { val w = co(handle, 2); return if (w != 0L) boxed(handle, w) else 0L }

    public fun Long.asFsClicked(): FsClickedV = FsClickedV(this)

    public val FsClickedV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsClickedV.showId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFsHidden(): FsHiddenV = FsHiddenV(this)

    public val FsHiddenV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsHiddenV.showId: Int
        get() = cs(handle, 1).toInt()

    /**
     * closeMetric and deliverHidden are independent flags in slots 2 and 3, so any combination of
     * the two can occur.
     */
    public val FsHiddenV.closeMetric: Boolean
        get() = cs(handle, 2) != 0L

    public val FsHiddenV.deliverHidden: Boolean
        get() = cs(handle, 3) != 0L

    public fun Long.asFsRevenuePaid(): FsRevenuePaidV = FsRevenuePaidV(this)

    public val FsRevenuePaidV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsRevenuePaidV.showId: Int
        get() = cs(handle, 1).toInt()

    public fun Long.asFsShowError(): FsShowErrorV = FsShowErrorV(this)

    public val FsShowErrorV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsShowErrorV.showId: Int
        get() = cs(handle, 1).toInt()

    public val FsShowErrorV.reportExpiry: Boolean
        get() = cs(handle, 2) != 0L

    public val FsShowErrorV.hasMethodShowMs: Boolean
        get() = cs(handle, 3) != 0L

    /**
     * Slots 3 and 4 each hold their own optional value, and each has its own presence flag. A 0
     * here means absent only when hasMethodShowMs is false.
     */
    public val FsShowErrorV.methodShowMs: Long
        get() { val w = cs(handle, 3); return if (w != 0L) boxed(handle, w) else 0L }

    public val FsShowErrorV.hasRenderFailureMs: Boolean
        get() = cs(handle, 4) != 0L

    /**
     * The slot is checked for zero independently of slot 3, so renderFailureMs can be present
     * without methodShowMs.
     */
    public val FsShowErrorV.renderFailureMs: Long
        get() { val w = cs(handle, 4); return if (w != 0L) boxed(handle, w) else 0L }

    public val FsShowErrorV.closeMetric: Boolean
        get() = cs(handle, 5) != 0L

    public fun Long.asFsShowThrewEffects(): FsShowThrewEffectsV = FsShowThrewEffectsV(this)

    public val FsShowThrewEffectsV.target: Int
        get() = cs(handle, 0).toInt()

    public val FsShowThrewEffectsV.showId: Int
        get() = cs(handle, 1).toInt()

    public val FsShowThrewEffectsV.hasMethodShowMs: Boolean
        get() = cs(handle, 2) != 0L

    /**
     * This view has the same optional layout as FsShowErrorV, shifted down one slot because it has
     * no reportExpiry flag.
     */
    public val FsShowThrewEffectsV.methodShowMs: Long
        get() { val w = cs(handle, 2); return if (w != 0L) boxed(handle, w) else 0L }

    public val FsShowThrewEffectsV.hasRenderFailureMs: Boolean
        get() = cs(handle, 3) != 0L

    public val FsShowThrewEffectsV.renderFailureMs: Long
        get() { val w = cs(handle, 3); return if (w != 0L) boxed(handle, w) else 0L }

    public val FsShowThrewEffectsV.closeMetric: Boolean
        get() = cs(handle, 4) != 0L

    public fun Long.asFsShowTimedOut(): FsShowTimedOutV = FsShowTimedOutV(this)

}
