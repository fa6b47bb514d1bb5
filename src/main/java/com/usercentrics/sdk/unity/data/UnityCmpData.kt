/*
 * Groups the CMP's variant, location, services and optional lists for one JSON message; the legal
 * basis is a list of key/value entries, and a missing list goes out as null, distinct from an
 * empty one.
 */
package com.usercentrics.sdk.unity.data

import com.usercentrics.sdk.models.common.UsercentricsVariant
import com.usercentrics.sdk.v2.location.data.UsercentricsLocation
import com.usercentrics.sdk.v2.settings.data.PublishedApp
import com.usercentrics.sdk.v2.settings.data.UsercentricsCategory
import com.usercentrics.sdk.v2.settings.data.UsercentricsService
import kotlinx.serialization.Serializable

@Serializable
data class UnityCmpData(
    val activeVariant: UsercentricsVariant,
    val publishedApps: List<PublishedApp>?,
    val userLocation: UsercentricsLocation,
    val services: List<UsercentricsService>,
    val legalBasis: List<UnityLegalBasisEntry>?,
    val categories: List<UsercentricsCategory>?,
)
