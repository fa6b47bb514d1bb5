package co.gartelor.internal

import co.gartelor.sdk.api.GartelorPlacementType

/** A linking URL's feature: the placement as sub2 and the app's attribution parameters. */
internal class AttributedFeature(
    val sub2: GartelorPlacementType,
    val attributionParams: List<Pair<String, String>>,
) : SdkFeature

internal typealias PlacementSource = AttributedFeature
