package co.gartelor.internal

import kotlin.text.MatchResult

/** Builds the masked `"key":"***"` replacement for a matched JSON key/value pair. */
internal object JsonValueMasker : (MatchResult) -> String {
    /**
     * Needs a regex whose group 1 is the key, e.g. "token":"abc" becomes "token":"***".
     */
    fun maskJsonValue(match: MatchResult): String = "\"${match.groupValues[1]}\":\"***\""
    override fun invoke(match: MatchResult): String = maskJsonValue(match)
}
