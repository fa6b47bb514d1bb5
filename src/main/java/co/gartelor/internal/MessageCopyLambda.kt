/*
 * Clears the messages token and stores the given value as lastBackend.
 */
package co.gartelor.internal

internal fun preferencesUpdate(value: String): (SdkPreferences) -> SdkPreferences = { preferences ->
    preferences.copy(messagesToken = "", lastBackend = value)
}
