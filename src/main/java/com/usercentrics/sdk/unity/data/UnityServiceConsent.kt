/*
 * Flattens UsercentricsServiceConsent into a serializable record; the secondary constructor takes
 * its six fields by position.
 */
package com.usercentrics.sdk.unity.data

import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import kotlinx.serialization.Serializable

/**
 * A service's consent as Unity gets it: the SDK's consent without its history.
 */
@Serializable
data class UnityServiceConsent(
    val templateId: String,
    val status: Boolean,
    val dataProcessor: String,
    val version: String,
    val type: UsercentricsConsentType?,
    val isEssential: Boolean,
) {
    /**
     * Arguments are positional, so their order must match the primary constructor's parameters,
     * several of which share the String type.
     */
    constructor(consent: UsercentricsServiceConsent) : this(
        consent.templateId,
        consent.status,
        consent.dataProcessor,
        consent.version,
        consent.type,
        consent.isEssential,
    )
}
