/*
 * Replaces a regex match with its first group followed by "=***".
 */
package co.gartelor.internal

import kotlin.text.MatchResult

internal object SecretMaskTransform {
    fun maskSecret(result: MatchResult): String = result.groupValues[1] + "=***"
}
