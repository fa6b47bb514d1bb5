// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) variant
// enum: which legal framework the CMP settings follow.
package com.usercentrics.sdk.models.common

import kotlinx.serialization.Serializable

@Serializable
enum class UsercentricsVariant {
    DEFAULT,
    CCPA,
    TCF,
}
