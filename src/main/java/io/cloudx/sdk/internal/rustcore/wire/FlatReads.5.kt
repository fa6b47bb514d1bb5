package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken

// Accessors that read fields from flat wire records: scalar, optional, boxed, enum, child and list values.
internal abstract class FlatReads {
    /**
     * Returns 0L when the slot is 0L instead of calling boxed, so an absent payload and a zero
     * reference look the same here. Use the paired "has" check or the slot itself to tell them
     * apart.
     */
    fun getConfigPayloadRef(configPayloadRef: Long): Long {
        val slot = co(configPayloadRef, 8)
        return if (slot == 0L) 0L else boxed(configPayloadRef, slot)
    }

    /**
     * Reads the same slot as getConfigPayloadRef. An absent payload still reaches heldTok, as 0L.
     */
    fun configPayloadHeld(configPayloadHeld: Long): CoreToken {
        val slot = co(configPayloadHeld, 8)
        return heldTok(if (slot == 0L) 0L else boxed(configPayloadHeld, slot))
    }

    fun getHasAdUnitName(hasAdUnitName: Long): Boolean = co(hasAdUnitName, 9) != 0L

    /**
     * Reads the same slot that getHasAdUnitName tests. Check that first, since this read does not
     * separate an absent name from a present one.
     */
    fun getAdUnitName(adUnitName: Long): String = str(co(adUnitName, 9))

    /**
     * Wraps the handle as given. Nothing here checks that the record is of this kind; the same
     * holds for every as* accessor.
     */
    fun asOrchStartCloudx(record: Long): OrchStartCloudxV = OrchStartCloudxV(record)

    fun getTarget(target: Long): Int = cs(target, 0).toInt()

    fun getAttemptId(attemptId: Long): Int = cs(attemptId, 1).toInt()

    fun getAuctionId(auctionId: Long): String = str(cs(auctionId, 2))

    fun getOrchestrationId(orchestrationId: Long): String = str(cs(orchestrationId, 3))

    fun getHasMediatorAttemptPayload(hasMediatorAttemptPayload: Long): Boolean = cs(hasMediatorAttemptPayload, 4) != 0L

    /**
     * Slot 4 is read three ways: as text here, as a raw reference, and as a CoreToken. Each passes
     * 0L on when the slot is empty.
     */
    fun getMediatorAttemptPayload(mediatorAttemptPayload: Long): String {
        val slot = cs(mediatorAttemptPayload, 4)
        return tokText(if (slot == 0L) 0L else boxed(mediatorAttemptPayload, slot))
    }

    fun getMediatorAttemptPayloadRef(mediatorAttemptPayloadRef: Long): Long {
        val slot = cs(mediatorAttemptPayloadRef, 4)
        return if (slot == 0L) 0L else boxed(mediatorAttemptPayloadRef, slot)
    }

    fun mediatorAttemptPayloadHeld(mediatorAttemptPayloadHeld: Long): CoreToken {
        val slot = cs(mediatorAttemptPayloadHeld, 4)
        return heldTok(if (slot == 0L) 0L else boxed(mediatorAttemptPayloadHeld, slot))
    }

    fun getBudgetMs(budgetMs: Long): Long = cs(budgetMs, 5)

    fun asOrchDestroyCandidate(record: Long): OrchDestroyCandidateV = OrchDestroyCandidateV(record)

    /**
     * The suffix is needed because these accessors all share the signature (Long) -> Int. The JVM
     * cannot hold two methods with the same name and parameters in one class.
     */
    fun getTarget_WfH0zPY(target: Long): Int = cs(target, 0).toInt()

    fun getAttemptId_WfH0zPY(attemptId: Long): Int = cs(attemptId, 1).toInt()

    fun getReason(reason: Long): OrchRelease = enum_(orchReleaseValues, cs(reason, 2))

    fun asOrchCancelAttempt(record: Long): OrchCancelAttemptV = OrchCancelAttemptV(record)

    fun getTarget_klSOU_g(target: Long): Int = cs(target, 0).toInt()

    fun getAttemptId_klSOU_g(attemptId: Long): Int = cs(attemptId, 1).toInt()

    fun asOrchRunArbiter(record: Long): OrchRunArbiterV = OrchRunArbiterV(record)

    fun getTarget_ZFwcPP4(target: Long): Int = cs(target, 0).toInt()

    fun getArbitrationId(arbitrationId: Long): Int = cs(arbitrationId, 1).toInt()

    fun getOrchestrationId_ZFwcPP4(orchestrationId: Long): String = str(cs(orchestrationId, 2))

    fun getHasToken(hasToken: Long): Boolean = cs(hasToken, 3) != 0L

    fun getToken(token: Long): String {
        val slot = cs(token, 3)
        return tokText(if (slot == 0L) 0L else boxed(token, slot))
    }

    fun getTokenRef(tokenRef: Long): Long {
        val slot = cs(tokenRef, 3)
        return if (slot == 0L) 0L else boxed(tokenRef, slot)
    }

    fun tokenHeld(tokenHeld: Long): CoreToken {
        val slot = cs(tokenHeld, 3)
        return heldTok(if (slot == 0L) 0L else boxed(tokenHeld, slot))
    }

    // The element count of a list sits in the high 32 bits of its slot.
    fun getBidsSize(bidsSize: Long): Int = (cs(bidsSize, 4) ushr 32).toInt()

    fun bids(bids: Long, i: Int): ArbBidWV = ArbBidWV(child(bids, element(bids, cs(bids, 4), i)))

    fun asOrchDeliver(record: Long): OrchDeliverV = OrchDeliverV(record)

    fun getTarget_l0KR9Kw(target: Long): Int = cs(target, 0).toInt()

    fun getLoadId(loadId: Long): Int = cs(loadId, 1).toInt()

    fun getAttemptId_l0KR9Kw(attemptId: Long): Int = cs(attemptId, 2).toInt()

    fun getOrigin(origin: Long): OrchOrigin = enum_(orchOriginValues, cs(origin, 3))

    fun getHasPriceUsd(hasPriceUsd: Long): Boolean = co(hasPriceUsd, 4) != 0L

    /**
     * An absent price decodes as Double.fromBits(0L), which is 0.0. Only getHasPriceUsd tells an
     * absent price from a real zero price.
     */
    fun getPriceUsd(priceUsd: Long): Double {
        val slot = co(priceUsd, 4)
        return Double.fromBits(if (slot == 0L) 0L else boxed(priceUsd, slot))
    }

    fun getHasWinningBidderWire(hasWinningBidderWire: Long): Boolean = co(hasWinningBidderWire, 5) != 0L

    fun getWinningBidderWire(winningBidderWire: Long): String = str(co(winningBidderWire, 5))

    fun asOrchFailed(record: Long): OrchFailedV = OrchFailedV(record)

    fun getTarget_DL3Re34(target: Long): Int = cs(target, 0).toInt()

    fun getLoadId_DL3Re34(loadId: Long): Int = cs(loadId, 1).toInt()

    fun getError(error: Long): ErrorInfoV = ErrorInfoV(child(error, cs(error, 2)))

    fun asAdvStartLoad(record: Long): AdvStartLoadV = AdvStartLoadV(record)

    fun getTarget_763OeCU(target: Long): Int = cs(target, 0).toInt()

    fun getLoadId_763OeCU(loadId: Long): Int = cs(loadId, 1).toInt()

    fun getKind(kind: Long): AdvLoadKind = enum_(advLoadKindValues, cs(kind, 2))

    fun getOptimistic(optimistic: Long): Boolean = cs(optimistic, 3) != 0L

    fun asAdvCancelLoad(record: Long): AdvCancelLoadV = AdvCancelLoadV(record)

    fun getTarget_Lx18Fho(target: Long): Int = cs(target, 0).toInt()

    fun getLoadId_Lx18Fho(loadId: Long): Int = cs(loadId, 1).toInt()

    fun asAdvDisplay(record: Long): AdvDisplayV = AdvDisplayV(record)

    fun getTarget_HOFnHa0(target: Long): Int = cs(target, 0).toInt()

    fun getWrapperId(wrapperId: Long): Int = cs(wrapperId, 1).toInt()

    fun asAdvDestroyWrapper(record: Long): AdvDestroyWrapperV = AdvDestroyWrapperV(record)

    fun getTarget_m5NCXc8(target: Long): Int = cs(target, 0).toInt()

    fun getWrapperId_m5NCXc8(wrapperId: Long): Int = cs(wrapperId, 1).toInt()

    fun getReason_m5NCXc8(reason: Long): AdvRelease = enum_(advReleaseValues, cs(reason, 2))

    fun asAdvNotifyLoaded(record: Long): AdvNotifyLoadedV = AdvNotifyLoadedV(record)

    fun getTarget_Iruy9NY(target: Long): Int = cs(target, 0).toInt()

    fun getWrapperId_Iruy9NY(wrapperId: Long): Int = cs(wrapperId, 1).toInt()

    fun asAdvNotifyLoadFailed(record: Long): AdvNotifyLoadFailedV = AdvNotifyLoadFailedV(record)

    fun getTarget_QnXyTPc(target: Long): Int = cs(target, 0).toInt()

    fun getError_A_PduxE(error: Long): ErrorInfoV = ErrorInfoV(child(error, cs(error, 1)))

    fun asAdvRejected(record: Long): AdvRejectedV = AdvRejectedV(record)

    fun getTarget_zp8m5Ow(target: Long): Int = cs(target, 0).toInt()

    fun getReason_zp8m5Ow(reason: Long): AdvReject = enum_(advRejectValues, cs(reason, 1))

    fun asAdvMetric(record: Long): AdvMetricV = AdvMetricV(record)

    fun getTarget__RlOq0I(target: Long): Int = cs(target, 0).toInt()

    fun getKind__RlOq0I(kind: Long): AdvMetricKind = enum_(advMetricKindValues, cs(kind, 1))

    fun getHasDurationMs__RlOq0I(hasDurationMs: Long): Boolean = co(hasDurationMs, 2) != 0L

    /**
     * An absent duration yields 0L, the same as a measured zero. Check getHasDurationMs__RlOq0I
     * first.
     */
    fun getDurationMs__RlOq0I(durationMs: Long): Long {
        val slot = co(durationMs, 2)
        return if (slot == 0L) 0L else boxed(durationMs, slot)
    }

    fun getHasReason__RlOq0I(hasReason: Long): Boolean = co(hasReason, 3) != 0L

    /**
     * An absent reason passes 0 to enum_, so it maps to whatever ordinal 0 is rather than to a
     * distinct missing value.
     */
    fun getReason__RlOq0I(reason: Long): AdvPauseReason =
        enum_(advPauseReasonValues, co(reason, 3).let { if (it == 0L) 0L else boxed(reason, it) })

    fun asAdvAdoptInstall(record: Long): AdvAdoptInstallV = AdvAdoptInstallV(record)

    fun getTarget_lVK7CrU(target: Long): Int = cs(target, 0).toInt()

    fun getFillId(fillId: Long): Int = cs(fillId, 1).toInt()

    fun getWrapperId_lVK7CrU(wrapperId: Long): Int = cs(wrapperId, 2).toInt()

    fun asAdvRecordRenderFailure(record: Long): AdvRecordRenderFailureV = AdvRecordRenderFailureV(record)

    fun getTarget_RtPq2d4(target: Long): Int = cs(target, 0).toInt()

    fun getWrapperId_RtPq2d4(wrapperId: Long): Int = cs(wrapperId, 1).toInt()

    /**
     * Indexes restart at 0 from here. These accessors read nested records whose fields are
     * numbered from 0 within each record, so an index only has meaning for the record passed in.
     */
    fun getNetworkWire(networkWire: Long): String = str(ss(networkWire, 0))

    fun getNetworkName(networkName: Long): String = str(ss(networkName, 1))

    fun getNetworkLabel(networkLabel: Long): String = str(ss(networkLabel, 2))

    fun isWaterfall(isWaterfall: Long): Boolean = ss(isWaterfall, 3) != 0L

    /**
     * Slot 4 is not optional. It goes straight to tokText, with no zero check before boxing.
     */
    fun getBidPayload(bidPayload: Long): String = tokText(ss(bidPayload, 4))

    fun getBidPayloadRef(bidPayloadRef: Long): Long = ss(bidPayloadRef, 4)

    fun bidPayloadHeld(bidPayloadHeld: Long): CoreToken = heldTok(ss(bidPayloadHeld, 4))

    fun getInvalidWaterfallSelection(invalidWaterfallSelection: Long): Boolean = ss(invalidWaterfallSelection, 5) != 0L

    fun getHasWaterfallAdUnitId(hasWaterfallAdUnitId: Long): Boolean = ss(hasWaterfallAdUnitId, 6) != 0L

    fun getWaterfallAdUnitId(waterfallAdUnitId: Long): String = str(ss(waterfallAdUnitId, 6))

    fun getHasWaterfallFormat(hasWaterfallFormat: Long): Boolean = ss(hasWaterfallFormat, 7) != 0L

    fun getWaterfallFormat(waterfallFormat: Long): String = str(ss(waterfallFormat, 7))

    fun getHasWaterfallRevision(hasWaterfallRevision: Long): Boolean = ss(hasWaterfallRevision, 8) != 0L

    fun getWaterfallRevision(waterfallRevision: Long): String = str(ss(waterfallRevision, 8))

    fun getWinnerCtx(winnerCtx: Long): AuctionCtxV = AuctionCtxV(child(winnerCtx, ss(winnerCtx, 9)))

    fun getHasStoredBid(hasStoredBid: Long): Boolean = ss(hasStoredBid, 0) != 0L

    /**
     * The boxed value is cut to Int, and only its low 32 bits survive. An absent bid reads as 0.
     */
    fun getStoredBid(storedBid: Long): Int = ss(storedBid, 0).let { if (it == 0L) 0L else boxed(storedBid, it) }.toInt()

    fun getInfo(info: Long): ErrorInfoV = ErrorInfoV(child(info, ss(info, 1)))

    fun getHasCause(hasCause: Long): Boolean = ss(hasCause, 2) != 0L

    fun getCause(cause: Long): String = str(ss(cause, 2))

    fun getBidIndex(bidIndex: Long): Int = ss(bidIndex, 0).toInt()

    fun getOutcome(outcome: Long): AuOutcome = enum_(auOutcomeValues, ss(outcome, 1))

    fun getAgeMs(ageMs: Long): Long = ss(ageMs, 0)

    fun getStage(stage: Long): AuStage = enum_(auStageValues, ss(stage, 1))

    fun getLatencyMs(latencyMs: Long): Long = ss(latencyMs, 2)

    fun getErrorCode(errorCode: Long): Int = ss(errorCode, 3).toInt()

    fun getHasTimeoutMs(hasTimeoutMs: Long): Boolean = ss(hasTimeoutMs, 4) != 0L

    /**
     * An absent timeout reads as 0L. getHasTimeoutMs is the only way to tell it apart from a zero
     * timeout.
     */
    fun getTimeoutMs(timeoutMs: Long): Long = ss(timeoutMs, 4).let { if (it == 0L) 0L else boxed(timeoutMs, it) }

    fun getFormat(format: Long): String = str(ss(format, 5))

    fun getBidder(bidder: Long): String = str(ss(bidder, 0))

    fun getHasLastSuccessAgeMs(hasLastSuccessAgeMs: Long): Boolean = ss(hasLastSuccessAgeMs, 1) != 0L

    fun getLastSuccessAgeMs(lastSuccessAgeMs: Long): Long = ss(lastSuccessAgeMs, 1).let { if (it == 0L) 0L else boxed(lastSuccessAgeMs, it) }

    fun getLoadFailures(loadFailures: Long): Int = ss(loadFailures, 2).toInt()

    fun getRenderFailures(renderFailures: Long): Int = ss(renderFailures, 3).toInt()

    /**
     * ushr shifts in zeros, so the upper half comes out as a non-negative Long. For example, a
     * slot of 0x0000000300000010 gives a size of 3. A count above Int.MAX_VALUE would turn
     * negative after toInt.
     */
    fun getFailuresSize(failuresSize: Long): Int = (ss(failuresSize, 4) ushr 32).toInt()

    /**
     * Bound i by getFailuresSize. This read applies no bound of its own.
     */
    fun failures(failures: Long, i: Int): AuFailureV = AuFailureV(child(failures, element(failures, ss(failures, 4), i)))

    fun getWallMs(wallMs: Long): Long = ss(wallMs, 0)

    fun getElapsedMs(elapsedMs: Long): Long = ss(elapsedMs, 1)

    fun getUptimeMs(uptimeMs: Long): Long = ss(uptimeMs, 2)

    fun getBackgrounded(backgrounded: Long): Boolean = ss(backgrounded, 0) != 0L

    fun getStops(stops: Long): Long = ss(stops, 1)

    fun getKnown(known: Long): Boolean = ss(known, 2) != 0L

    fun getFBool(fBool: Long): Boolean = ss(fBool, 0) != 0L

    fun getFU8(fU8: Long): Int = ss(fU8, 1).toInt()

    fun getFU16(fU16: Long): Int = ss(fU16, 2).toInt()

    /**
     * toInt keeps the low 32 bits, so a u32 value of 4294967295 reads as -1. The u8 and u16 reads
     * above fit in an Int and do not change.
     */
    fun getFU32(fU32: Long): Int = ss(fU32, 3).toInt()
}
