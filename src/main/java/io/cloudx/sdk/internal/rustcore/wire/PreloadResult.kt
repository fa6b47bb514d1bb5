/*
 * Maps four result constants to string codes spelled exactly like their constant names, capitals
 * included.
 */
package io.cloudx.sdk.internal.rustcore.wire

enum class PreloadResult(val code: String) {
    Loaded("Loaded"),
    Failed("Failed"),
    Threw("Threw"),
    Cancelled("Cancelled"),
}
