package io.cloudx.sdk.internal.rustcore.wire

/** Kind of a load with its wire code. */
internal enum class AdvLoadKind(val code: String) {
    /**
     * Lowercase codes are independent of the constant names.
     */
    Publisher("publisher"),
    Refresh("refresh"),
    Reload("reload"),
    Replacement("replacement");
}
