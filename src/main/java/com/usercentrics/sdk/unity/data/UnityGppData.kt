package com.usercentrics.sdk.unity.data

import com.usercentrics.sdk.GppData
import kotlinx.serialization.Serializable

/**
 * The GPP string, the ids of its sections and each section's own string, keyed by section name.
 */
@Serializable
data class UnityGppData(
    val gppString: String,
    val applicableSections: List<Int>,
    val sections: Map<String, String>,
) {
    constructor(gppData: GppData) : this(gppData.gppString, gppData.applicableSections, gppData.sections)
}
