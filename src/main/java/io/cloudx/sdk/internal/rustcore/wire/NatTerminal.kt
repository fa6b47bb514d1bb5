/*
 * Enum of three terminal outcomes, each carrying a lowercase string code equal to its name.
 */
package io.cloudx.sdk.internal.rustcore.wire

enum class NatTerminal(val code: String) {
    Impression("impression"),
    Closed("closed"),
    Expired("expired");
}
