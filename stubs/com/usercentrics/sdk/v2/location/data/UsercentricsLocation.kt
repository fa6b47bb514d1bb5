// Stand-in for the consent SDK's resolved user location (country and region codes).
package com.usercentrics.sdk.v2.location.data

import kotlinx.serialization.Serializable

@Serializable
data class UsercentricsLocation(
    val countryCode: String = "",
    val regionCode: String = "",
)
