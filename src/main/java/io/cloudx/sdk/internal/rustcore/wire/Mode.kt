/*
 * Enum of three states, each paired with a lowercase string code equal to its name.
 */
package io.cloudx.sdk.internal.rustcore.wire

enum class Mode(val code: String) {
    Off("off"),
    On("on"),
    Observe("observe");
}
