// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) user
// location: the country (ISO 3166-1 alpha-2) and region the CMP settings apply to.
package com.usercentrics.sdk.v2.location.data

import kotlinx.serialization.Serializable

@Serializable
data class UsercentricsLocation(
    val countryCode: String = "",
    val regionCode: String = "",
)
