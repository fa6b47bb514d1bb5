package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import java.nio.ByteBuffer

// Typed accessors that read fields of flat wire records.
internal abstract class FlatReads {
    abstract val buf: ByteBuffer
    protected abstract val tailAt: Int

    protected abstract fun at(ptr: Long): Int
    /**
     * A zero slot word means the field is unset. Only a nonzero word is passed to boxed();
     * otherwise the result is Double.fromBits(0L), which is 0.0.
     */
    fun getScreenScale_QWrsMCM(ptr: Long): Double { val ss = ss(ptr, 15); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    /**
     * An optional field counts as present exactly when its slot word is nonzero. The value getter
     * on the next line reads the same slot.
     */
    fun getHasDeviceCarrier_QWrsMCM(ptr: Long): Boolean = ss(ptr, 16) != 0L
    fun getDeviceCarrier_QWrsMCM(ptr: Long): String = str(ss(ptr, 16))
    fun getHasIsVirtualDevice_QWrsMCM(ptr: Long): Boolean = ss(ptr, 17) != 0L
    /**
     * Any nonzero boxed word reads as true, not only 1. An unset field reads as false.
     */
    fun isVirtualDevice_QWrsMCM(ptr: Long): Boolean { val ss = ss(ptr, 17); return (if (ss != 0L) boxed(ptr, ss) else 0L) != 0L }
    fun getHasAndroidApiLevel_QWrsMCM(ptr: Long): Boolean = ss(ptr, 18) != 0L
    /**
     * toInt keeps only the low 32 bits of the boxed word, so 0x1_0000_0021 reads as 33.
     */
    fun getAndroidApiLevel_QWrsMCM(ptr: Long): Int { val ss = ss(ptr, 18); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getHasAdapterApiVersion_QWrsMCM(ptr: Long): Boolean = ss(ptr, 19) != 0L
    fun getAdapterApiVersion_QWrsMCM(ptr: Long): Int { val ss = ss(ptr, 19); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getHasDeviceUa_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 0) != 0L
    fun getDeviceUa_LDdFLMQ(ptr: Long): String = str(ss(ptr, 0))
    fun getHasDeviceConnectionType_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 1) != 0L
    fun getDeviceConnectionType_LDdFLMQ(ptr: Long): Int { val ss = ss(ptr, 1); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getHasAndroidWebViewVersion_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 2) != 0L
    fun getAndroidWebViewVersion_LDdFLMQ(ptr: Long): String = str(ss(ptr, 2))
    fun getHasGeoUtcoffset_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 3) != 0L
    fun getGeoUtcoffset_LDdFLMQ(ptr: Long): Int { val ss = ss(ptr, 3); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getHasAppUptimeMs_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 4) != 0L
    fun getAppUptimeMs_LDdFLMQ(ptr: Long): Long { val ss = ss(ptr, 4); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun getHasAppUptimeWallMs_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 5) != 0L
    fun getAppUptimeWallMs_LDdFLMQ(ptr: Long): Long { val ss = ss(ptr, 5); return if (ss != 0L) boxed(ptr, ss) else 0L }
    /**
     * This flag has no Has companion because the slot word itself is the value. An unset field and
     * false both read as false.
     */
    fun getDnsFiltered_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 6) != 0L
    fun getName_A_j3qE8(ptr: Long): String = open(MetricNameCodes.known, ss(ptr, 0))
    /**
     * The double is stored inline as raw bits in the slot, with no presence check, so a zero word
     * reads as 0.0.
     */
    fun getRate_A_j3qE8(ptr: Long): Double = Double.fromBits(ss(ptr, 1))
    fun getConfigId_OmXHGjA(ptr: Long): Int = ss(ptr, 0).toInt()
    /**
     * getView, viewSlice and viewText all read slot 1 and differ only in the type they return.
     */
    fun getView_OmXHGjA(ptr: Long): ByteArray = bytes(ss(ptr, 1))
    fun viewSlice_OmXHGjA(ptr: Long): ByteBuffer = slice(ss(ptr, 1))
    fun viewText_OmXHGjA(ptr: Long): String = str(ss(ptr, 1))
    fun getRawJson_OmXHGjA(ptr: Long): ByteArray = bytes(ss(ptr, 2))
    fun rawJsonSlice_OmXHGjA(ptr: Long): ByteBuffer = slice(ss(ptr, 2))
    fun rawJsonText_OmXHGjA(ptr: Long): String = str(ss(ptr, 2))
    fun getHasConfigPayload_OmXHGjA(ptr: Long): Boolean = ss(ptr, 3) != 0L
    /**
     * When slot 3 is zero, 0L goes straight to tokText. The Ref variant returns that same 0L, so
     * callers can test it before reading the text or token.
     */
    fun getConfigPayload_OmXHGjA(ptr: Long): String { val ss = ss(ptr, 3); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getConfigPayloadRef_OmXHGjA(ptr: Long): Long { val ss = ss(ptr, 3); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun configPayloadHeld_OmXHGjA(ptr: Long): CoreToken { val ss = ss(ptr, 3); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    /**
     * The count is in the high 32 bits of the slot word, so 0x0000_0003_0000_0040 gives 3. The
     * attemptPayloads accessors pass this same whole word to element() for each index.
     */
    fun getAttemptPayloadsSize_OmXHGjA(ptr: Long): Int = (ss(ptr, 4) ushr 32).toInt()
    fun attemptPayloads_nx4k_c8(ptr: Long, i: Int): String = tokText(element(ptr, ss(ptr, 4), i))
    fun attemptPayloadsRef_nx4k_c8(ptr: Long, i: Int): Long = element(ptr, ss(ptr, 4), i)
    fun attemptPayloadsHeld_nx4k_c8(ptr: Long, i: Int): CoreToken = heldTok(element(ptr, ss(ptr, 4), i))
    fun getRank_KGu4O4o(ptr: Long): Int = ss(ptr, 0).toInt()
    fun getHasRound_KGu4O4o(ptr: Long): Boolean = ss(ptr, 1) != 0L
    fun getRound_KGu4O4o(ptr: Long): String = str(ss(ptr, 1))
    fun getHasLineItemId_KGu4O4o(ptr: Long): Boolean = ss(ptr, 2) != 0L
    fun getLineItemId_KGu4O4o(ptr: Long): String = str(ss(ptr, 2))
    fun getHasImpId_A_4bjTs(ptr: Long): Boolean = ss(ptr, 0) != 0L
    fun getImpId_A_4bjTs(ptr: Long): String = str(ss(ptr, 0))
    fun getStatusCode_A_4bjTs(ptr: Long): Int = ss(ptr, 1).toInt()
    fun getHasSeat_0gT3mto(ptr: Long): Boolean = ss(ptr, 0) != 0L
    fun getSeat_0gT3mto(ptr: Long): String = str(ss(ptr, 0))
    fun getNonbidsSize_0gT3mto(ptr: Long): Int = (ss(ptr, 1) ushr 32).toInt()
    /**
     * The element word is resolved through child() against ptr before it is wrapped, so the
     * wrapper holds a record position rather than the raw word.
     */
    fun nonbids_iv5VR58(ptr: Long, i: Int): AuNonBidV = AuNonBidV(child(ptr, element(ptr, ss(ptr, 1), i)))
    fun getKey_Qau1b6k(ptr: Long): String = str(ss(ptr, 0))
    fun getValue_Qau1b6k(ptr: Long): String = str(ss(ptr, 1))
    fun getFormat_gIyfOD0(ptr: Long): String = str(ss(ptr, 0))
    fun getCount_gIyfOD0(ptr: Long): Int = ss(ptr, 1).toInt()
    fun getW_bbgjMMM(ptr: Long): Int = ss(ptr, 0).toInt()
    fun getHasMaxHeight_bbgjMMM(ptr: Long): Boolean = ss(ptr, 1) != 0L
    fun getMaxHeight_bbgjMMM(ptr: Long): Int { val ss = ss(ptr, 1); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getNuid_5F4lO6w(ptr: Long): String = str(ss(ptr, 0))
    fun getSessionId_5F4lO6w(ptr: Long): Int = ss(ptr, 1).toInt()
    fun getAdOpportunityId_5F4lO6w(ptr: Long): Int = ss(ptr, 2).toInt()
    /**
     * This returns the full 64-bit slot word, unlike the Int fields, which truncate with toInt.
     */
    fun getSessionStartTime_5F4lO6w(ptr: Long): Long = ss(ptr, 3)
    fun getNetwork_8_trBFQ(ptr: Long): String = str(ss(ptr, 0))
    fun getJson_8_trBFQ(ptr: Long): String = str(ss(ptr, 1))
    fun getAdUnitId_3GL_YII(ptr: Long): String = str(ss(ptr, 0))
    fun getCpm_3GL_YII(ptr: Long): Double = Double.fromBits(ss(ptr, 1))
    fun getPrecision_3GL_YII(ptr: Long): String = str(ss(ptr, 2))
    fun getBidId_cEW9pDI(ptr: Long): String = str(ss(ptr, 0))
    fun getPlatform_cEW9pDI(ptr: Long): String = str(ss(ptr, 1))
    fun getPlatformName_cEW9pDI(ptr: Long): String = str(ss(ptr, 2))
    fun getExtrasSize_cEW9pDI(ptr: Long): Int = (ss(ptr, 3) ushr 32).toInt()
    fun extras_zgseQzY(ptr: Long, i: Int): KvWV = KvWV(child(ptr, element(ptr, ss(ptr, 3), i)))
    /**
     * The slot word is mapped to an ArbKind through arbKindValues by enum_().
     */
    fun getKind_cEW9pDI(ptr: Long): ArbKind = enum_(arbKindValues, ss(ptr, 4))
    fun getHasAdUnitId_cEW9pDI(ptr: Long): Boolean = ss(ptr, 5) != 0L
    fun getAdUnitId_cEW9pDI(ptr: Long): String = str(ss(ptr, 5))
    fun getHasNetworkName_cEW9pDI(ptr: Long): Boolean = ss(ptr, 6) != 0L
    fun getNetworkName_cEW9pDI(ptr: Long): String = str(ss(ptr, 6))
    fun getHasNetworkPlacement_cEW9pDI(ptr: Long): Boolean = ss(ptr, 7) != 0L
    fun getNetworkPlacement_cEW9pDI(ptr: Long): String = str(ss(ptr, 7))
    fun getHasRevenue_cEW9pDI(ptr: Long): Boolean = ss(ptr, 8) != 0L
    /**
     * An unset revenue reads as 0.0, the same as a real zero. Only getHasRevenue can tell the two
     * apart.
     */
    fun getRevenue_cEW9pDI(ptr: Long): Double { val ss = ss(ptr, 8); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasAuctionPayload_cEW9pDI(ptr: Long): Boolean = ss(ptr, 9) != 0L
    fun getAuctionPayload_cEW9pDI(ptr: Long): String { val ss = ss(ptr, 9); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getAuctionPayloadRef_cEW9pDI(ptr: Long): Long { val ss = ss(ptr, 9); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun auctionPayloadHeld_cEW9pDI(ptr: Long): CoreToken { val ss = ss(ptr, 9); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasBidPayload_cEW9pDI(ptr: Long): Boolean = ss(ptr, 10) != 0L
    fun getBidPayload_cEW9pDI(ptr: Long): String { val ss = ss(ptr, 10); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getBidPayloadRef_cEW9pDI(ptr: Long): Long { val ss = ss(ptr, 10); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun bidPayloadHeld_cEW9pDI(ptr: Long): CoreToken { val ss = ss(ptr, 10); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasArbiterAuctionPayload_cEW9pDI(ptr: Long): Boolean = ss(ptr, 11) != 0L
    fun getArbiterAuctionPayload_cEW9pDI(ptr: Long): String { val ss = ss(ptr, 11); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getArbiterAuctionPayloadRef_cEW9pDI(ptr: Long): Long { val ss = ss(ptr, 11); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun arbiterAuctionPayloadHeld_cEW9pDI(ptr: Long): CoreToken { val ss = ss(ptr, 11); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasArbiterBidPayload_cEW9pDI(ptr: Long): Boolean = ss(ptr, 12) != 0L
    fun getArbiterBidPayload_cEW9pDI(ptr: Long): String { val ss = ss(ptr, 12); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getArbiterBidPayloadRef_cEW9pDI(ptr: Long): Long { val ss = ss(ptr, 12); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun arbiterBidPayloadHeld_cEW9pDI(ptr: Long): CoreToken { val ss = ss(ptr, 12); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasPrecision_cEW9pDI(ptr: Long): Boolean = ss(ptr, 13) != 0L
    fun getPrecision_cEW9pDI(ptr: Long): String = str(ss(ptr, 13))
    fun getHasPrice_cEW9pDI(ptr: Long): Boolean = ss(ptr, 14) != 0L
    fun getPrice_cEW9pDI(ptr: Long): Double { val ss = ss(ptr, 14); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasPartnerName_cEW9pDI(ptr: Long): Boolean = ss(ptr, 15) != 0L
    fun getPartnerName_cEW9pDI(ptr: Long): String = str(ss(ptr, 15))
    fun getHasManualRevenueUsd_cEW9pDI(ptr: Long): Boolean = ss(ptr, 16) != 0L
    fun getManualRevenueUsd_cEW9pDI(ptr: Long): Double { val ss = ss(ptr, 16); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasLastEcpm_cEW9pDI(ptr: Long): Boolean = ss(ptr, 17) != 0L
    fun getLastEcpm_cEW9pDI(ptr: Long): Double { val ss = ss(ptr, 17); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasLastPrecision_cEW9pDI(ptr: Long): Boolean = ss(ptr, 18) != 0L
    fun getLastPrecision_cEW9pDI(ptr: Long): String = str(ss(ptr, 18))
    fun getHasRevenuePerImpressionUsd_cEW9pDI(ptr: Long): Boolean = ss(ptr, 19) != 0L
    fun getRevenuePerImpressionUsd_cEW9pDI(ptr: Long): Double { val ss = ss(ptr, 19); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }

}
