/*
 * Lists event kinds, each with a string code matching its constant's name exactly.
 */
package io.cloudx.sdk.internal.rustcore.wire

enum class FsEventKind(
 val code: String,
) {
 Show("Show"),
 Click("Click"),
 Hide("Hide"),
 Impression("Impression"),
 RevenuePaid("RevenuePaid"),
 Error("Error"),
 Expired("Expired"),
}
