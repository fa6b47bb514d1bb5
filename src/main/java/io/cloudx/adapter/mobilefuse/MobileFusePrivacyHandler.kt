package io.cloudx.adapter.mobilefuse

/**
 * Converts manual CloudX DNS consent into MobileFuse's US Privacy string.
 * DNS=true → US Privacy = "1YY-", DNS=false → "1YN-", unknown → null.
 */
internal fun usPrivacyStringFor(manualDoNotSell: Boolean?): String? {
    // A null input means no US Privacy string is supplied.
    return when (manualDoNotSell) {
        true -> "1YY-"
        false -> "1YN-"
        null -> null
    }
}
