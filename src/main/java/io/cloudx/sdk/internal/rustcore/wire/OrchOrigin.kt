/*
 * Pairs each of the two origin constants with a fixed snake_case string code.
 */
package io.cloudx.sdk.internal.rustcore.wire

enum class OrchOrigin(val code: String) {
    Cloudx("cloudx"),
    ExternalMediator("external_mediator"),
}
