/*
 * Pairs three privacy-source constants with fixed snake_case string codes, separate from their
 * Kotlin names.
 */
package io.cloudx.sdk.internal.rustcore.wire

enum class PrivacySource(val code: String) {
    ConsentFramework("consent_framework"),
    ManualSetter("manual_setter"),
    Unset("unset"),
}
