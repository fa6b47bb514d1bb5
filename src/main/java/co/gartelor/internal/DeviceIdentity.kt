/*
 * Holds seven nullable device identifiers as a value type and reports whether none of them is
 * usable; gaid and oaid also count as absent when they equal the all-zero UUID string, while the
 * other five must be null or blank.
 */
package co.gartelor.internal

internal data class DeviceIdentity(
    val gaid: String?,
    val asid: String?,
    val oaid: String?,
    val adid: String?,
    val afid: String?,
    val alid: String?,
    val tjid: String?,
) {
    /**
     * Returns `true` when every identifier is empty/null/zeroed.
     */
    val isEmpty: Boolean
        get() =
            (gaid.isNullOrBlank() || gaid == "00000000-0000-0000-0000-000000000000") &&
                (oaid.isNullOrBlank() || oaid == "00000000-0000-0000-0000-000000000000") &&
                asid.isNullOrBlank() &&
                adid.isNullOrBlank() &&
                afid.isNullOrBlank() &&
                tjid.isNullOrBlank() &&
                alid.isNullOrBlank()
}
