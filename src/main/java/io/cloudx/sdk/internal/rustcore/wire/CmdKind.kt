/*
 * Lists the command kinds of the wire format, pairing each numeric tag with a reply flag, a main
 * flag and an allowed range of field counts. Tags sit in separate numbered bands rather than
 * running consecutively, so the companion builds a sparse array one slot longer than the largest
 * tag and indexes it directly. of turns a tag into its kind and raises FlatFormatException when no
 * kind owns that tag, while fieldsOk checks a decoded field count against the kind's bounds and
 * lets unknown tags pass. Both lookups read the one table, which is filled once when the companion
 * initializes.
 */
package io.cloudx.sdk.internal.rustcore.wire

// Command kinds: wire tag, reply flag, main flag, maximum and minimum field counts.
enum class CmdKind(val tag: Int, val isReply: Boolean, val isMain: Boolean, val fields: Int, val minFields: Int) {
    /**
     * Declaration order does not matter for decoding, since lookups go by tag value and not by
     * ordinal.
     */
    AuCheckWaterfallRevision(113, false, false, 3, 3),
    AuAwaitInit(114, false, false, 4, 4),
    AuCreateAdapter(115, false, false, 3, 3),
    AuLoadAdapter(116, false, false, 4, 4),
    AuEvaluateQuality(117, false, false, 3, 3),
    AuDestroyAdapter(118, false, false, 4, 4),
    /**
     * A minimum below the maximum means trailing fields may be left off; here a record with 4 or 5
     * fields is accepted.
     */
    AuTrackAdapterLoad(119, false, false, 5, 4),
    AuTrackWaitedOnInit(120, false, false, 5, 5),
    AuTrackLoss(121, false, false, 5, 4),
    AuTrackLoadSuccess(122, false, false, 3, 3),
    AuSetBidOutcomes(123, false, false, 3, 3),
    /**
     * This kind has the widest optional span among the Au entries, accepting 2, 3 or 4 fields.
     */
    AuCompleted(124, false, false, 4, 2),
    AuSessionLoadSuccess(125, false, false, 2, 2),
    AuSessionLoadFailure(126, false, false, 6, 6),
    AuOutcomes(127, true, false, 2, 2),
    AuReportExpiry(128, false, false, 3, 3),
    Delegate(1, false, false, 3, 3),
    StartTimer(2, false, false, 3, 3),
    CancelTimer(3, false, false, 2, 2),
    CoordLoadAdmitted(16, true, false, 2, 2),
    CoordLoadRejected(17, true, false, 1, 1),
    CoordDepositResult(18, true, false, 2, 2),
    CoordAdopted(19, true, false, 2, 1),
    CoordStatsReply(20, true, false, 2, 2),
    FillCancelPending(21, false, false, 2, 2),
    FillTrackDestroyed(22, false, false, 3, 3),
    FillDestroy(23, false, false, 2, 2),
    FillSuspendRendering(24, false, false, 2, 2),
    FillResumeRendering(25, false, false, 2, 2),
    PreloadStart(26, false, false, 2, 2),
    PreloadCancel(27, false, false, 2, 2),
    CacheMetric(28, false, false, 6, 6),
    ReportExpiry(29, false, false, 3, 3),
    ClearAuctionDedup(30, false, false, 2, 2),
    FillForget(31, false, false, 2, 2),
    FsLoadServedCached(48, false, false, 2, 1),
    FsLoadRejectedInflight(49, false, false, 1, 1),
    FsLoadQueued(50, false, false, 1, 1),
    FsDiscardCached(51, false, false, 2, 2),
    FsAdoptExpired(52, false, false, 2, 2),
    FsAdoptTypeMismatch(53, false, false, 2, 2),
    FsAdoptInstall(54, false, false, 4, 4),
    FsRejectOverCap(55, false, false, 2, 1),
    FsFreshLoad(56, false, false, 4, 4),
    FsLoadExpiredOnArrival(57, false, false, 3, 2),
    FsLoadInstall(58, false, false, 4, 4),
    FsLoadFailed(59, false, false, 3, 2),
    FsShowNotReady(60, false, false, 1, 1),
    FsShowAlreadyShowing(61, false, false, 1, 1),
    FsShowExpired(62, false, false, 1, 1),
    FsShowStart(63, false, false, 2, 2),
    FsDisplayed(64, false, false, 3, 2),
    FsClicked(65, false, false, 2, 2),
    FsHidden(66, false, false, 4, 4),
    FsRevenuePaid(67, false, false, 2, 2),
    FsShowError(68, false, false, 6, 6),
    FsShowThrewEffects(69, false, false, 5, 5),
    FsShowTimedOut(70, false, false, 5, 5),
    FsEndShow(71, false, false, 2, 2),
    FsDrainQueued(72, false, false, 1, 1),
    FsRevokeDuringShow(73, false, false, 2, 2),
    FsReleaseLoaded(74, false, false, 1, 1),
    FsDestroyPre(75, false, false, 5, 5),
    FsDestroyPost(76, false, false, 2, 2),
    FsAdoptNotReady(77, false, false, 2, 2),
    FsLoadedExpired(78, false, false, 1, 1),
    EventPost(80, false, false, 6, 4),
    EventPostSettle(81, false, false, 3, 3),
    ConfigureEventRetry(82, false, false, 4, 4),
    MetricsPost(83, true, false, 5, 5),
    LifecycleWatch(84, false, false, 2, 2),
    /**
     * This kind has the largest fixed field count in the table, and it must arrive with exactly 11
     * fields.
     */
    AuBidResponseParsed(112, true, false, 11, 11),
    PostBody(144, true, false, 4, 4),
    EventPostReady(145, false, false, 3, 3),
    MetricsPostReady(146, true, false, 3, 3),
    MetricsGate(147, false, false, 4, 4),
    ConfigParsed(192, true, false, 6, 6),
    ConfigEnvelopeParsed(194, true, false, 7, 4),
    BidRequestBuilt(195, true, false, 3, 3),
    ArbiterRequestBuilt(196, true, false, 3, 3),
    ArbiterResponseParsed(197, true, false, 7, 6),
    WireProbeTokEchoed(239, false, false, 2, 1),
    PrivacyResolved(256, true, false, 7, 5),
    HttpRetry(288, true, false, 3, 3),
    HttpGiveUp(289, true, false, 2, 2),
    InitStartRung(290, true, false, 3, 3),
    InitCancelRung(291, true, false, 2, 2),
    InitQuarantine(292, true, false, 2, 2),
    InitConcluded(293, true, false, 4, 2),
    WaterfallPermit(294, true, false, 4, 3),
    WaterfallCommit(295, true, false, 4, 3),
    PolicyExcludedBidders(296, true, false, 2, 2),
    NatNotifyExpired(352, false, false, 2, 2),
    NatLoadExpiredOnArrival(353, false, false, 3, 3),
    NatTeardownAfterError(354, false, false, 3, 3),
    NatImpressionVerdict(355, true, false, 3, 3),
    NatReportExpiry(356, false, false, 4, 4),
    /**
     * Accepts 7 to 10 fields, so up to three trailing fields are optional.
     */
    OrchCreateMediator(416, false, false, 10, 7),
    OrchStartCloudx(417, false, false, 6, 6),
    OrchDestroyCandidate(418, false, false, 3, 3),
    OrchCancelAttempt(419, false, false, 2, 2),
    OrchRunArbiter(420, false, false, 5, 5),
    OrchDeliver(421, false, false, 6, 4),
    OrchFailed(422, false, false, 3, 3),
    AdvStartLoad(544, false, false, 4, 4),
    AdvCancelLoad(545, false, false, 2, 2),
    AdvDisplay(546, false, false, 2, 2),
    AdvDestroyWrapper(547, false, false, 3, 3),
    AdvNotifyLoaded(548, false, false, 2, 2),
    AdvNotifyLoadFailed(549, false, false, 2, 2),
    AdvRejected(550, false, false, 2, 2),
    AdvMetric(551, false, false, 4, 2),
    AdvAdoptInstall(552, false, false, 3, 3),
    /**
     * Tag 553 is the highest value in use, which fixes the lookup table size below.
     */
    AdvRecordRenderFailure(553, false, false, 2, 2);

    companion object {
        // Lookup table indexed by tag.
        private val tags: Array<CmdKind?> = arrayOfNulls<CmdKind>(554).also { arr -> for (kind in values()) arr[kind.tag] = kind }
        /**
         * getOrNull yields null for negative tags, tags past the array end and gaps between bands,
         * so a call such as of(4) throws with the message "command tag 4".
         */
        fun of(tag: Int): CmdKind = tags.getOrNull(tag) ?: throw FlatFormatException("command tag $tag")

        // Unknown tags pass; a known tag needs a field count within [minFields, fields].
        fun fieldsOk(tag: Int, n: Int): Boolean {
            // An unknown tag returns true at once, leaving any rejection of it to the caller, for
            // example through of.
            val kind = tags.getOrNull(tag) ?: return true
            // Both bounds are inclusive; for AuCompleted (tag 124, fields 4, minFields 2), n of 2,
            // 3 or 4 passes, while 1 or 5 fails.
            return n <= kind.fields && kind.minFields <= n
        }
    }
}
