package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import java.nio.ByteBuffer

/**
 * Each accessor group reads one record through its handle. A zero slot value marks an absent
 * optional field, so every getHas… is a nonzero test on the slot its value getter reads.
 */
abstract class FlatReads {

    /**
     * The presence test and the value getter read the same slot 2.
     */
    fun getHasMalformed_0RXC_kk(handle: Long): Boolean = cs(handle, 2) != 0L

    fun getMalformed_0RXC_kk(handle: Long): String? = str(cs(handle, 2))

    fun getRevisionVersion_0RXC_kk(handle: Long): Long = cs(handle, 3)

    fun getHasRevisionHash_0RXC_kk(handle: Long): Boolean = co(handle, 4) != 0L

    fun getRevisionHash_0RXC_kk(handle: Long): String? = str(co(handle, 4))

    fun getHasRevisionAlgorithm_0RXC_kk(handle: Long): Boolean = co(handle, 5) != 0L

    /**
     * Reads 0 both when the field is absent and when a 0 was stored. Only
     * getHasRevisionAlgorithm_0RXC_kk separates the two.
     */
    fun getRevisionAlgorithm_0RXC_kk(handle: Long): Int {
        val s = co(handle, 5)
        return (if (s != 0L) boxed(handle, s) else 0L).toInt()
    }

    fun getHasParsed_0RXC_kk(handle: Long): Boolean = co(handle, 6) != 0L

    /**
     * Unlike the scalar getters, this passes the slot to child without testing for zero, so check
     * getHasParsed_0RXC_kk first.
     */
    fun getParsed_2doPOzI(handle: Long): ConfigParsedWV = ConfigParsedWV(child(handle, co(handle, 6)))

    /**
     * Only wraps the same handle in a typed view. No slot is read here.
     */
    fun asBidRequestBuilt_ASklsas(handle: Long): BidRequestBuiltV = BidRequestBuiltV(handle)

    /**
     * toInt keeps the low 32 bits of the slot value.
     */
    fun getTarget_mc8jLwI(handle: Long): Int = cs(handle, 0).toInt()

    fun getOk_mc8jLwI(handle: Long): Boolean = cs(handle, 1) != 0L

    /**
     * The raw bytes, the buffer slice and the text below all read slot 2. They are three views of
     * one body.
     */
    fun getBody_mc8jLwI(handle: Long): ByteArray? = bytes(cs(handle, 2))

    fun bodySlice_mc8jLwI(handle: Long): ByteBuffer? = slice(cs(handle, 2))

    fun bodyText_mc8jLwI(handle: Long): String? = str(cs(handle, 2))

    fun asArbiterRequestBuilt_atd0caY(handle: Long): ArbiterRequestBuiltV = ArbiterRequestBuiltV(handle)

    fun getTarget_E3WTuZc(handle: Long): Int = cs(handle, 0).toInt()

    fun getOk_E3WTuZc(handle: Long): Boolean = cs(handle, 1) != 0L

    fun getBody_E3WTuZc(handle: Long): ByteArray? = bytes(cs(handle, 2))

    fun bodySlice_E3WTuZc(handle: Long): ByteBuffer? = slice(cs(handle, 2))

    fun bodyText_E3WTuZc(handle: Long): String? = str(cs(handle, 2))

    fun asArbiterResponseParsed_gdZMPyU(handle: Long): ArbiterResponseParsedV = ArbiterResponseParsedV(handle)

    fun getTarget_qMoB6kc(handle: Long): Int = cs(handle, 0).toInt()

    fun getOk_qMoB6kc(handle: Long): Boolean = cs(handle, 1) != 0L

    fun getPlatform_qMoB6kc(handle: Long): String? = str(cs(handle, 2))

    fun getHasPlatformName_qMoB6kc(handle: Long): Boolean = cs(handle, 3) != 0L

    fun getPlatformName_qMoB6kc(handle: Long): String? = str(cs(handle, 3))

    fun getBidId_qMoB6kc(handle: Long): String? = str(cs(handle, 4))

    // The list slot keeps its element count in the upper 32 bits.
    fun getExtrasSize_qMoB6kc(handle: Long): Int = (cs(handle, 5) ushr 32).toInt()

    /**
     * The `index`-th entry of the extras list.
     */
    fun extras_wRuPWpg(handle: Long, index: Int): KvWV = KvWV(child(handle, element(handle, cs(handle, 5), index)))

    fun getHasInvalid_qMoB6kc(handle: Long): Boolean = co(handle, 6) != 0L

    /**
     * An absent flag reads as false, the same as a stored false.
     */
    fun getInvalid_qMoB6kc(handle: Long): Boolean {
        val s = co(handle, 6)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    fun asWireProbeTokEchoed_txSqgjo(handle: Long): WireProbeTokEchoedV = WireProbeTokEchoedV(handle)

    fun getTarget_5Bwx_B8(handle: Long): Int = cs(handle, 0).toInt()

    fun getHasText_5Bwx_B8(handle: Long): Boolean = co(handle, 1) != 0L

    fun getText_5Bwx_B8(handle: Long): String? = str(co(handle, 1))

    fun asPrivacyResolved_lXfMW3k(handle: Long): PrivacyResolvedV = PrivacyResolvedV(handle)

    fun getTarget_W8LJ4n8(handle: Long): Int = cs(handle, 0).toInt()

    fun getHasHasUserConsent_W8LJ4n8(handle: Long): Boolean = cs(handle, 1) != 0L

    /**
     * Shares slot 1 with getHasHasUserConsent_W8LJ4n8. boxed is only called when that slot is
     * nonzero.
     */
    fun getHasUserConsent_W8LJ4n8(handle: Long): Boolean {
        val s = cs(handle, 1)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    /**
     * The source is read from its own slot 2 whether or not consent is present.
     */
    fun getHasUserConsentSource_W8LJ4n8(handle: Long): PrivacySource = enum_(privacySourceValues, cs(handle, 2))

    fun getHasDoNotSell_W8LJ4n8(handle: Long): Boolean = cs(handle, 3) != 0L

    fun getDoNotSell_W8LJ4n8(handle: Long): Boolean {
        val s = cs(handle, 3)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    fun getDoNotSellSource_W8LJ4n8(handle: Long): PrivacySource = enum_(privacySourceValues, cs(handle, 4))

    fun getHasManualHasUserConsent_W8LJ4n8(handle: Long): Boolean = co(handle, 5) != 0L

    fun getManualHasUserConsent_W8LJ4n8(handle: Long): Boolean {
        val s = co(handle, 5)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    fun getHasManualDoNotSell_W8LJ4n8(handle: Long): Boolean = co(handle, 6) != 0L

    fun getManualDoNotSell_W8LJ4n8(handle: Long): Boolean {
        val s = co(handle, 6)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    fun asHttpRetry_JYmm4tA(handle: Long): HttpRetryV = HttpRetryV(handle)

    fun getTarget_1uc51Sk(handle: Long): Int = cs(handle, 0).toInt()

    fun getRequestId_1uc51Sk(handle: Long): Int = cs(handle, 1).toInt()

    /**
     * The delay is returned as the full Long, without the toInt narrowing used for the ids.
     */
    fun getDelayMs_1uc51Sk(handle: Long): Long = cs(handle, 2)

    fun asHttpGiveUp_ysjzyUE(handle: Long): HttpGiveUpV = HttpGiveUpV(handle)

    fun getTarget_yFUZQmE(handle: Long): Int = cs(handle, 0).toInt()

    fun getRequestId_yFUZQmE(handle: Long): Int = cs(handle, 1).toInt()

    fun asInitStartRung_AiOLogs(handle: Long): InitStartRungV = InitStartRungV(handle)

    fun getTarget_3SGZ1T0(handle: Long): Int = cs(handle, 0).toInt()

    fun getRung_3SGZ1T0(handle: Long): InitRung = enum_(initRungValues, cs(handle, 1))

    fun getTimeoutMs_3SGZ1T0(handle: Long): Long = cs(handle, 2)

    fun asInitCancelRung_cOcYoUc(handle: Long): InitCancelRungV = InitCancelRungV(handle)

    fun getTarget_MKeyxGM(handle: Long): Int = cs(handle, 0).toInt()

    fun getRung_MKeyxGM(handle: Long): InitRung = enum_(initRungValues, cs(handle, 1))

    fun asInitQuarantine_MyidgmI(handle: Long): InitQuarantineV = InitQuarantineV(handle)

    fun getTarget_g3Lfto4(handle: Long): Int = cs(handle, 0).toInt()

    fun getOn_g3Lfto4(handle: Long): Boolean = cs(handle, 1) != 0L

    fun asInitConcluded_x_0BVqI(handle: Long): InitConcludedV = InitConcludedV(handle)

    fun getTarget_LBDsHLw(handle: Long): Int = cs(handle, 0).toInt()

    fun getOk_LBDsHLw(handle: Long): Boolean = cs(handle, 1) != 0L

    fun getHasRung_LBDsHLw(handle: Long): Boolean = co(handle, 2) != 0L

    /**
     * An absent rung reaches enum_ as 0, so it cannot be told apart from a stored 0. Check
     * getHasRung_LBDsHLw first.
     */
    fun getRung_LBDsHLw(handle: Long): InitRung {
        val values = initRungValues
        val s = co(handle, 2)
        return enum_(values, if (s != 0L) boxed(handle, s) else 0L)
    }

    fun getHasErrorCode_LBDsHLw(handle: Long): Boolean = co(handle, 3) != 0L

    fun getErrorCode_LBDsHLw(handle: Long): Int {
        val s = co(handle, 3)
        return (if (s != 0L) boxed(handle, s) else 0L).toInt()
    }

    fun asWaterfallPermit_7p6Lxuk(handle: Long): WaterfallPermitV = WaterfallPermitV(handle)

    fun getTarget_QOfUY_w(handle: Long): Int = cs(handle, 0).toInt()

    fun getPermitId_QOfUY_w(handle: Long): Int = cs(handle, 1).toInt()

    fun getAllow_QOfUY_w(handle: Long): Boolean = cs(handle, 2) != 0L

    fun getHasError_QOfUY_w(handle: Long): Boolean = co(handle, 3) != 0L

    /**
     * child is called without a zero test, so read this only when getHasError_QOfUY_w is true.
     */
    fun getError_iKuElQw(handle: Long): ErrorInfoV = ErrorInfoV(child(handle, co(handle, 3)))

    fun asWaterfallCommit_2KykRm8(handle: Long): WaterfallCommitV = WaterfallCommitV(handle)

    fun getTarget_o9se_R8(handle: Long): Int = cs(handle, 0).toInt()

    fun getPermitId_o9se_R8(handle: Long): Int = cs(handle, 1).toInt()

    fun getAllow_o9se_R8(handle: Long): Boolean = cs(handle, 2) != 0L

    fun getHasError_o9se_R8(handle: Long): Boolean = co(handle, 3) != 0L

    fun getError_ydYFNj0(handle: Long): ErrorInfoV = ErrorInfoV(child(handle, co(handle, 3)))

    fun asPolicyExcludedBidders_ZMv0APQ(handle: Long): PolicyExcludedBiddersV = PolicyExcludedBiddersV(handle)

    fun getTarget_nSY1R7A(handle: Long): Int = cs(handle, 0).toInt()

    // The list slot keeps its element count in the upper 32 bits.
    fun getNamesSize_nSY1R7A(handle: Long): Int = (cs(handle, 1) ushr 32).toInt()

    /**
     * The `index`-th string of the names list.
     */
    fun names_i08AIv8(handle: Long, index: Int): String? = str(element(handle, cs(handle, 1), index))

    fun asNatNotifyExpired_EP4oP3E(handle: Long): NatNotifyExpiredV = NatNotifyExpiredV(handle)

    fun getTarget__3AjOTE(handle: Long): Int = cs(handle, 0).toInt()

    fun getFillId__3AjOTE(handle: Long): Int = cs(handle, 1).toInt()

    fun asNatLoadExpiredOnArrival_nci8WZQ(handle: Long): NatLoadExpiredOnArrivalV = NatLoadExpiredOnArrivalV(handle)

    fun getTarget_tOdefwU(handle: Long): Int = cs(handle, 0).toInt()

    fun getLoadId_tOdefwU(handle: Long): Int = cs(handle, 1).toInt()

    fun getFillId_tOdefwU(handle: Long): Int = cs(handle, 2).toInt()

    fun asNatTeardownAfterError_61vU3YU(handle: Long): NatTeardownAfterErrorV = NatTeardownAfterErrorV(handle)

    fun getTarget_rXxpCo8(handle: Long): Int = cs(handle, 0).toInt()

    fun getFillId_rXxpCo8(handle: Long): Int = cs(handle, 1).toInt()

    /**
     * This record has no presence getter for its error. The slot is always passed to child.
     */
    fun getError_L3NiPIA(handle: Long): ErrorInfoV = ErrorInfoV(child(handle, cs(handle, 2)))

    fun asNatImpressionVerdict_7yXjv6E(handle: Long): NatImpressionVerdictV = NatImpressionVerdictV(handle)

    fun getTarget__53eoyI(handle: Long): Int = cs(handle, 0).toInt()

    fun getFillId__53eoyI(handle: Long): Int = cs(handle, 1).toInt()

    fun getAllow__53eoyI(handle: Long): Boolean = cs(handle, 2) != 0L

    fun asNatReportExpiry_EDNzx4I(handle: Long): NatReportExpiryV = NatReportExpiryV(handle)

    fun getTarget_NCkD4W4(handle: Long): Int = cs(handle, 0).toInt()

    fun getFillId_NCkD4W4(handle: Long): Int = cs(handle, 1).toInt()

    /**
     * enum_ maps the slot value onto expirySourceValues.
     */
    fun getSource_NCkD4W4(handle: Long): ExpirySource = enum_(expirySourceValues, cs(handle, 2))

    fun getLoss205_NCkD4W4(handle: Long): Boolean = cs(handle, 3) != 0L

    fun asOrchCreateMediator_QpY_lsM(handle: Long): OrchCreateMediatorV = OrchCreateMediatorV(handle)

    fun getTarget_fL1kzZI(handle: Long): Int = cs(handle, 0).toInt()

    fun getAttemptId_fL1kzZI(handle: Long): Int = cs(handle, 1).toInt()

    fun getMediatorName_fL1kzZI(handle: Long): String? = str(cs(handle, 2))

    fun getHasAdUnitDataJson_fL1kzZI(handle: Long): Boolean = cs(handle, 3) != 0L

    /**
     * When the field is absent, tokText is given 0 instead of calling boxed with a zero slot.
     */
    fun getAdUnitDataJson_fL1kzZI(handle: Long): String? {
        val s = cs(handle, 3)
        return tokText(if (s != 0L) boxed(handle, s) else 0L)
    }

    /**
     * Returns what boxed gives for the payload without passing it through tokText or heldTok, or 0
     * when the field is absent.
     */
    fun getAdUnitDataJsonRef_fL1kzZI(handle: Long): Long {
        val s = cs(handle, 3)
        return if (s == 0L) 0L else boxed(handle, s)
    }

    /**
     * Reads the same slot as the text and Ref getters. Only the final wrapping, through heldTok,
     * differs.
     */
    fun adUnitDataJsonHeld_fL1kzZI(handle: Long): CoreToken? {
        val s = cs(handle, 3)
        return heldTok(if (s != 0L) boxed(handle, s) else 0L)
    }

    fun getHasFloorUsd_fL1kzZI(handle: Long): Boolean = cs(handle, 4) != 0L

    /**
     * The slot holds the raw IEEE 754 bits of a Double; for example, 0x4000000000000000 reads as
     * 2.0. An absent floor becomes 0L and so reads as 0.0, the same as a stored zero floor, so
     * getHasFloorUsd_fL1kzZI must be checked to tell them apart.
     */
    fun getFloorUsd_fL1kzZI(handle: Long): Double =
        Double.fromBits(cs(handle, 4).let { s -> if (s != 0L) boxed(handle, s) else 0L })

    fun getAuctionId_fL1kzZI(handle: Long): String? = str(cs(handle, 5))

    fun getOrchestrationId_fL1kzZI(handle: Long): String? = str(cs(handle, 6))

    fun getHasMediatorAttemptPayload_fL1kzZI(handle: Long): Boolean = co(handle, 7) != 0L

    fun getMediatorAttemptPayload_fL1kzZI(handle: Long): String? {
        val s = co(handle, 7)
        return tokText(if (s != 0L) boxed(handle, s) else 0L)
    }

    fun getMediatorAttemptPayloadRef_fL1kzZI(handle: Long): Long {
        val s = co(handle, 7)
        return if (s == 0L) 0L else boxed(handle, s)
    }

    fun mediatorAttemptPayloadHeld_fL1kzZI(handle: Long): CoreToken? {
        val s = co(handle, 7)
        return heldTok(if (s != 0L) boxed(handle, s) else 0L)
    }

    fun getHasConfigPayload_fL1kzZI(handle: Long): Boolean = co(handle, 8) != 0L

    fun getConfigPayload_fL1kzZI(handle: Long): String? {
        val s = co(handle, 8)
        return tokText(if (s != 0L) boxed(handle, s) else 0L)
    }
}
