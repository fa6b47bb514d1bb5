/*
 * Caps the size of tags, breadcrumb messages and exception text before they go to the monitoring
 * backend, cutting each to a fixed number of characters. Tags whose key is in a small diagnostic
 * set get a larger cap than all other tags.
 */
package com.usercentrics.sdk.monitoring

internal object MonitoringPayloadSanitizer {
    /**
     * The limit is 500 * 1024 = 512,000 characters, not bytes, because take counts characters.
     */
    const val MAX_EXCEPTION_SUMMARY_CHARS = 500 * 1024
    const val MAX_BREADCRUMB_LENGTH = 4096

    private const val MAX_SDK_DIAGNOSTIC_TAG_VALUE = 16_384
    private const val MAX_OTHER_TAG_VALUE = 2048

    private val sdkDiagnosticTagKeys = setOf(
        "settings_id",
        "ruleset_id",
        "rule_set_id",
        "controller_id",
        "operation",
    )

    fun sanitizeTag(key: String, value: String): String {
        // The key is matched ignoring case, so "Settings_ID" gets the 16,384 limit. Any other key,
        // such as "screen", is cut to 2048 characters.
        val limit = if (key.lowercase() in sdkDiagnosticTagKeys) {
            MAX_SDK_DIAGNOSTIC_TAG_VALUE
        } else {
            MAX_OTHER_TAG_VALUE
        }
        return value.take(limit)
    }

    fun sanitizeTags(tags: Map<String, String>): Map<String, String> =
        tags.mapValues { (key, value) -> sanitizeTag(key, value) }

    fun sanitizeBreadcrumbMessage(message: String): String {
        // Only '\n' is replaced, so a '\r' stays. Newlines are replaced before truncation, so the
        // 4096 limit counts the flattened text.
        val singleLine = message.replace('\n', ' ')
        return singleLine.take(MAX_BREADCRUMB_LENGTH)
    }

    fun truncateForTransport(text: String): String = text.take(MAX_EXCEPTION_SUMMARY_CHARS)
}
