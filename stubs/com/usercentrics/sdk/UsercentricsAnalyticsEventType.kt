// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) analytics
// events, which the app reports through track().
package com.usercentrics.sdk

enum class UsercentricsAnalyticsEventType {
    CMP_SHOWN,
    ACCEPT_ALL_FIRST_LAYER,
    DENY_ALL_FIRST_LAYER,
    SAVE_FIRST_LAYER,
    ACCEPT_ALL_SECOND_LAYER,
    DENY_ALL_SECOND_LAYER,
    SAVE_SECOND_LAYER,
    MORE_INFORMATION_LINK,
}
