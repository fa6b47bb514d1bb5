/*
 * Serializable form of TCFData, filled by the secondary constructor: features, special purposes,
 * stacks, tcString and featuresStandardText pass through as they are, while each purpose, special
 * feature and vendor is wrapped in its matching Unreal type, keeping list order.
 */
package com.usercentrics.sdk.unreal.data

import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFStack
import kotlinx.serialization.Serializable

/**
 * Because featuresStandardText defaults to null, deserialized input may omit that key.
 */
@Serializable
data class UnrealTCFData(
    val features: List<TCFFeature>,
    val purposes: List<UnrealTCFPurpose>,
    val specialFeatures: List<UnrealTCFSpecialFeature>,
    val specialPurposes: List<TCFSpecialPurpose>,
    val stacks: List<TCFStack>,
    val vendors: List<UnrealTCFVendor>,
    val tcString: String,
    val featuresStandardText: String? = null
) {
    constructor(tcfData: TCFData) : this(
        tcfData.features,
        tcfData.purposes.map {
            UnrealTCFPurpose(it)
        },
        tcfData.specialFeatures.map {
            UnrealTCFSpecialFeature(it)
        },
        tcfData.specialPurposes,
        tcfData.stacks,
        tcfData.vendors.map {
            UnrealTCFVendor(it)
        },
        tcfData.tcString,
        tcfData.featuresStandardText
    )
}
