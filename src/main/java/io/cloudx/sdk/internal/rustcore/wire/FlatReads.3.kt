package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import java.nio.ByteBuffer

/**
 * Each reader takes a record handle h and reads numbered slots from it. Methods sharing a suffix
 * belong to one record layout, and the slot numbers are positional, so they must stay in step with
 * the writer of that record.
 */
abstract class FlatReads {

    fun getTarget_MgEdSCY(h: Long): Int = cs(h, 0).toInt()
    fun getShowId_MgEdSCY(h: Long): Int = cs(h, 1).toInt()
    /**
     * Presence flags treat any nonzero slot as present. The same test backs every Boolean getter
     * in this class.
     */
    fun getHasMethodShowMs_MgEdSCY(h: Long): Boolean = cs(h, 2) != 0L
    fun getMethodShowMs_MgEdSCY(h: Long): Long {
        // A zero slot means absent, and the getter then returns 0 without calling boxed. A stored
        // zero and a missing value look the same here, so check the matching getHas method first.
        val s = cs(h, 2); return if (s == 0L) 0L else boxed(h, s)
    }
    fun getHasRenderFailureMs_MgEdSCY(h: Long): Boolean = cs(h, 3) != 0L
    fun getRenderFailureMs_MgEdSCY(h: Long): Long {
        val s = cs(h, 3); return if (s == 0L) 0L else boxed(h, s)
    }
    /**
     * Unlike the method and failure times above it, this slot is read directly with no presence
     * check.
     */
    fun getShowTimeoutMs_MgEdSCY(h: Long): Long = cs(h, 4)
    fun asFsEndShow_VC9zddo(h: Long): Long = FsEndShowV.constructor_impl(h)
    fun getTarget_Zt55LXY(h: Long): Int = cs(h, 0).toInt()
    fun getShowId_Zt55LXY(h: Long): Int = cs(h, 1).toInt()
    fun asFsDrainQueued_gGZw2Bo(h: Long): Long = FsDrainQueuedV.constructor_impl(h)
    fun getTarget_0IGgmzs(h: Long): Int = cs(h, 0).toInt()
    fun asFsRevokeDuringShow_J1TIeck(h: Long): Long = FsRevokeDuringShowV.constructor_impl(h)
    fun getTarget_KMT1uCE(h: Long): Int = cs(h, 0).toInt()
    fun getDeliverHidden_KMT1uCE(h: Long): Boolean = cs(h, 1) != 0L
    fun asFsReleaseLoaded_2Vqlp1k(h: Long): Long = FsReleaseLoadedV.constructor_impl(h)
    fun getTarget_0lS2yTM(h: Long): Int = cs(h, 0).toInt()
    fun asFsDestroyPre_egB1WRM(h: Long): Long = FsDestroyPreV.constructor_impl(h)
    fun getTarget_pLgX5V8(h: Long): Int = cs(h, 0).toInt()
    fun getCloseMetric_pLgX5V8(h: Long): Boolean = cs(h, 1) != 0L
    fun getQueuedFailed_pLgX5V8(h: Long): Boolean = cs(h, 2) != 0L
    fun getHasMethodLoadMs_pLgX5V8(h: Long): Boolean = cs(h, 3) != 0L
    fun getMethodLoadMs_pLgX5V8(h: Long): Long {
        val s = cs(h, 3); return if (s == 0L) 0L else boxed(h, s)
    }
    fun getReportExpiry_pLgX5V8(h: Long): Boolean = cs(h, 4) != 0L
    fun asFsDestroyPost_MoNIyGA(h: Long): Long = FsDestroyPostV.constructor_impl(h)
    fun getTarget_Ej1482Q(h: Long): Int = cs(h, 0).toInt()
    fun getDeposited_Ej1482Q(h: Long): Boolean = cs(h, 1) != 0L
    fun asFsAdoptNotReady_4pIJ4Fc(h: Long): Long = FsAdoptNotReadyV.constructor_impl(h)
    fun getTarget_kEhmL_s(h: Long): Int = cs(h, 0).toInt()
    fun getFillId_kEhmL_s(h: Long): Int = cs(h, 1).toInt()
    fun asFsLoadedExpired_LqgsANQ(h: Long): Long = FsLoadedExpiredV.constructor_impl(h)
    fun getTarget_noKL2fM(h: Long): Int = cs(h, 0).toInt()
    fun asEventPost_pnhtK78(h: Long): Long = EventPostV.constructor_impl(h)
    fun getTarget_NyV1hCI(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_NyV1hCI(h: Long): Int = cs(h, 1).toInt()
    fun getUrl_NyV1hCI(h: Long): String = str(cs(h, 2))
    /**
     * The body slot is read three ways, as bytes, as a slice and as text. All three use the same
     * slot 3.
     */
    fun getBody_NyV1hCI(h: Long): ByteArray = bytes(cs(h, 3))
    fun bodySlice_NyV1hCI(h: Long): ByteBuffer = slice(cs(h, 3))
    fun bodyText_NyV1hCI(h: Long): String = str(cs(h, 3))
    /**
     * Slots 4 and 5 of this record are read through co, not cs, in both the presence checks and
     * the value reads.
     */
    fun getHasSdkSpliceAt_NyV1hCI(h: Long): Boolean = co(h, 4) != 0L
    /**
     * This value is optional here, while the same-named value in the metrics-post record (slot 4)
     * is a plain slot.
     */
    fun getSdkSpliceAt_NyV1hCI(h: Long): Int { val s = co(h, 4); return (if (s == 0L) 0L else boxed(h, s)).toInt() }
    fun getHasPersistLines_NyV1hCI(h: Long): Boolean = co(h, 5) != 0L
    /**
     * A list slot keeps its size in the upper 32 bits. For example, 0x0000000300000000 gives a
     * size of 3. An absent list (slot 0) gives 0.
     */
    fun getPersistLinesSize_NyV1hCI(h: Long): Int = (co(h, 5) ushr 32).toInt()
    /**
     * The full slot word, not just its size, is passed to element together with the index. No
     * bounds check is made here against the size getter.
     */
    fun persistLines_vPJvz90(h: Long, i: Int): String = str(element(h, co(h, 5), i))
    fun asEventPostSettle_tbTwzJs(h: Long): Long = EventPostSettleV.constructor_impl(h)
    fun getTarget_y3rfs48(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_y3rfs48(h: Long): Int = cs(h, 1).toInt()
    fun getPersist_y3rfs48(h: Long): Boolean = cs(h, 2) != 0L
    fun asConfigureEventRetry_VNXn1Bk(h: Long): Long = ConfigureEventRetryV.constructor_impl(h)
    fun getTarget_cTYD0Ag(h: Long): Int = cs(h, 0).toInt()
    fun getMaxRetries_cTYD0Ag(h: Long): Int = cs(h, 1).toInt()
    fun getBaseDelayMs_cTYD0Ag(h: Long): Long = cs(h, 2)
    fun getMaxPendingBytes_cTYD0Ag(h: Long): Long = cs(h, 3)
    fun asMetricsPost_S1aChBI(h: Long): Long = MetricsPostV.constructor_impl(h)
    fun getTarget_aQM03i8(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_aQM03i8(h: Long): Int = cs(h, 1).toInt()
    fun getUrl_aQM03i8(h: Long): String = str(cs(h, 2))
    fun getBody_aQM03i8(h: Long): ByteArray = bytes(cs(h, 3))
    fun bodySlice_aQM03i8(h: Long): ByteBuffer = slice(cs(h, 3))
    fun bodyText_aQM03i8(h: Long): String = str(cs(h, 3))
    fun getSdkSpliceAt_aQM03i8(h: Long): Int = cs(h, 4).toInt()
    fun asLifecycleWatch_IggZhsw(h: Long): Long = LifecycleWatchV.constructor_impl(h)
    fun getTarget_3RADciQ(h: Long): Int = cs(h, 0).toInt()
    fun getOn_3RADciQ(h: Long): Boolean = cs(h, 1) != 0L
    fun asAuBidResponseParsed_npXpbYE(h: Long): Long = AuBidResponseParsedV.constructor_impl(h)
    fun getTarget_kli0hSs(h: Long): Int = cs(h, 0).toInt()
    fun getOk_kli0hSs(h: Long): Boolean = cs(h, 1) != 0L
    fun getHasError_kli0hSs(h: Long): Boolean = cs(h, 2) != 0L
    fun getError_kli0hSs(h: Long): String = str(cs(h, 2))
    fun getResponseId_kli0hSs(h: Long): String = str(cs(h, 3))
    /**
     * The text, Ref and Held forms read the same slot. Ref returns the raw slot value.
     */
    fun getAuctionPayload_kli0hSs(h: Long): String = tokText(cs(h, 4))
    fun getAuctionPayloadRef_kli0hSs(h: Long): Long = cs(h, 4)
    fun auctionPayloadHeld_kli0hSs(h: Long): CoreToken = heldTok(cs(h, 4))
    fun getHasArbiterAuctionPayload_kli0hSs(h: Long): Boolean = cs(h, 5) != 0L
    /**
     * When absent, tokText and heldTok receive 0 rather than a value from boxed.
     */
    fun getArbiterAuctionPayload_kli0hSs(h: Long): String { val s = cs(h, 5); return tokText(if (s == 0L) 0L else boxed(h, s)) }
    fun getArbiterAuctionPayloadRef_kli0hSs(h: Long): Long { val s = cs(h, 5); return if (s == 0L) 0L else boxed(h, s) }
    fun arbiterAuctionPayloadHeld_kli0hSs(h: Long): CoreToken { val s = cs(h, 5); return heldTok(if (s == 0L) 0L else boxed(h, s)) }
    fun getHasNbr_kli0hSs(h: Long): Boolean = cs(h, 6) != 0L
    fun getNbr_kli0hSs(h: Long): Int { val s = cs(h, 6); return (if (s == 0L) 0L else boxed(h, s)).toInt() }
    fun getSeatCount_kli0hSs(h: Long): Int = cs(h, 7).toInt()
    fun getSeatNonbidsSize_kli0hSs(h: Long): Int = (cs(h, 8) ushr 32).toInt()
    /**
     * Each list element is resolved against h through child before it is wrapped as a seat view.
     */
    fun seatNonbids_epYkHZU(h: Long, i: Int): Long = AuSeatNonBidV.constructor_impl(child(h, element(h, cs(h, 8), i)))
    fun getParticipantsSize_kli0hSs(h: Long): Int = (cs(h, 9) ushr 32).toInt()
    fun participants_o28F1UE(h: Long, i: Int): Long = AuParticipantV.constructor_impl(child(h, element(h, cs(h, 9), i)))
    fun getBidsSize_kli0hSs(h: Long): Int = (cs(h, 10) ushr 32).toInt()
    fun bids_Rl_HVnE(h: Long, i: Int): Long = AuBidViewV.constructor_impl(child(h, element(h, cs(h, 10), i)))
    fun asPostBody_0BS9C_4(h: Long): Long = PostBodyV.constructor_impl(h)
    fun getTarget_QHQDb5k(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_QHQDb5k(h: Long): Int = cs(h, 1).toInt()
    fun getOk_QHQDb5k(h: Long): Boolean = cs(h, 2) != 0L
    fun getBody_QHQDb5k(h: Long): ByteArray = bytes(cs(h, 3))
    fun bodySlice_QHQDb5k(h: Long): ByteBuffer = slice(cs(h, 3))
    fun bodyText_QHQDb5k(h: Long): String = str(cs(h, 3))
    fun asEventPostReady_RY6PN14(h: Long): Long = EventPostReadyV.constructor_impl(h)
    fun getTarget_5eQhKe8(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_5eQhKe8(h: Long): Int = cs(h, 1).toInt()
    fun getUrl_5eQhKe8(h: Long): String = str(cs(h, 2))
    fun asMetricsPostReady_MHr0Alw(h: Long): Long = MetricsPostReadyV.constructor_impl(h)
    fun getTarget_toUJYxQ(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_toUJYxQ(h: Long): Int = cs(h, 1).toInt()
    fun getUrl_toUJYxQ(h: Long): String = str(cs(h, 2))
    fun asMetricsGate_txC5rQY(h: Long): Long = MetricsGateV.constructor_impl(h)
    fun getTarget_KYETy2o(h: Long): Int = cs(h, 0).toInt()
    /**
     * Only the presence flag of the endpoint is read from this record.
     */
    fun getHasEndpoint_KYETy2o(h: Long): Boolean = cs(h, 1) != 0L
    /**
     * The slot holds the raw IEEE 754 bits of the rate, so 0x3FF0000000000000 reads as 1.0.
     */
    fun getGlobalRate_KYETy2o(h: Long): Double = Double.fromBits(cs(h, 2))
    fun getGatesSize_KYETy2o(h: Long): Int = (cs(h, 3) ushr 32).toInt()
    fun gates_q56Ql50(h: Long, i: Int): Long = MetricGateWV.constructor_impl(child(h, element(h, cs(h, 3), i)))
    fun asConfigParsed_OzM_x18(h: Long): Long = ConfigParsedV.constructor_impl(h)
    fun getTarget_4_LOWUE(h: Long): Int = cs(h, 0).toInt()
    fun getOk_4_LOWUE(h: Long): Boolean = cs(h, 1) != 0L
    fun getConfigId_4_LOWUE(h: Long): Int = cs(h, 2).toInt()
    fun getView_4_LOWUE(h: Long): ByteArray = bytes(cs(h, 3))
    fun viewSlice_4_LOWUE(h: Long): ByteBuffer = slice(cs(h, 3))
    fun viewText_4_LOWUE(h: Long): String = str(cs(h, 3))
    fun getHasConfigPayload_4_LOWUE(h: Long): Boolean = cs(h, 4) != 0L
    fun getConfigPayload_4_LOWUE(h: Long): String { val s = cs(h, 4); return tokText(if (s == 0L) 0L else boxed(h, s)) }
    fun getConfigPayloadRef_4_LOWUE(h: Long): Long { val s = cs(h, 4); return if (s == 0L) 0L else boxed(h, s) }
    fun configPayloadHeld_4_LOWUE(h: Long): CoreToken { val s = cs(h, 4); return heldTok(if (s == 0L) 0L else boxed(h, s)) }
    fun getAttemptPayloadsSize_4_LOWUE(h: Long): Int = (cs(h, 5) ushr 32).toInt()
    /**
     * The attempt list follows the same layout as other lists. Its size is in the upper 32 bits of
     * slot 5, and items are read by index through element.
     */
    fun attemptPayloads_jP_0E5g(h: Long, i: Int): String = tokText(element(h, cs(h, 5), i))
    fun attemptPayloadsRef_jP_0E5g(h: Long, i: Int): Long = element(h, cs(h, 5), i)
    fun attemptPayloadsHeld_jP_0E5g(h: Long, i: Int): CoreToken = heldTok(element(h, cs(h, 5), i))
    fun asConfigEnvelopeParsed_ZNwt6Uw(h: Long): Long = ConfigEnvelopeParsedV.constructor_impl(h)
    fun getTarget_0RXC_kk(h: Long): Int = cs(h, 0).toInt()
    fun getPresent_0RXC_kk(h: Long): Boolean = cs(h, 1) != 0L
}
