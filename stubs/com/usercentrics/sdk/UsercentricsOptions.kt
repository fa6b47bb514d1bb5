// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) options:
// the game passes them as JSON to initialize. The real SDK loads its settings by settingsId or
// ruleSetId; this replacement takes them in `settings` and the user's location in `location`.
package com.usercentrics.sdk

import com.usercentrics.sdk.v2.location.data.UsercentricsLocation
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings
import kotlinx.serialization.Serializable

@Serializable
data class UsercentricsOptions(
    val settingsId: String = "",
    val ruleSetId: String = "",
    val defaultLanguage: String = "",
    val version: String = "latest",
    val timeoutMillis: Long = 10_000,
    val consentMediation: Boolean = false,
    val settings: UsercentricsSettings = UsercentricsSettings(),
    val location: UsercentricsLocation = UsercentricsLocation(),
)
