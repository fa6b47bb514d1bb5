package io.cloudx.sdk.internal.rustcore.wire

/**
 * Adapter/identity kind token. Wire strings are the variant names exactly.
 */
enum class ArbKind(val code: String) {
    /**
     * Codes equal the names, but renaming a variant must keep its code.
     */
    CloudX("CloudX"),
    LevelPlay("LevelPlay"),
    PubMatic("PubMatic"),
    AdMob("AdMob"),
    Gam("Gam"),
    Custom("Custom"),
    Other("Other"),
}
