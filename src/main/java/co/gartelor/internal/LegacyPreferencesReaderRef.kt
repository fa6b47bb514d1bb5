/*
 * Decodes a protobuf-encoded preferences file into SdkPreferences. The top level is scanned for
 * length-delimited field 1 entries, and each entry gives a string key (field 1) and a nested value
 * message (field 2). Only the value's first boolean or string is kept. The collected pairs go into
 * a map, and four known keys are read from it; each falls back to the default SdkPreferences value
 * when it is missing or has the wrong type.
 */
package co.gartelor.internal

import java.io.File

/**
 * Reads legacy protobuf file and converts to SdkPreferences.
 */
internal object LegacyPreferencesReaderRef : (File) -> SdkPreferences {
    override fun invoke(file: File): SdkPreferences {
        val data = file.readBytes()
        val entries = mutableMapOf<String, Any>()
        val reader = ProtoReader(data)

        while (reader.position < reader.data.size) {
            val tag = reader.readVarint()
            // A tag packs the field number and wire type. Tag 0x0A gives field 0x0A ushr 3 = 1 and
            // wire type 0x0A and 7 = 2, the only combination treated as an entry.
            val field = (tag ushr 3).toInt()
            val wireType = (tag and 0x07).toInt()

            if (field == 1 && wireType == 2) {
                val entryLen = reader.readVarint().toInt()
                // If a declared length runs past the end of the data, copyOfRange throws, so a
                // truncated file fails instead of yielding partial preferences.
                val entryData = reader.data.copyOfRange(reader.position, reader.position + entryLen)
                reader.position += entryLen

                val entryReader = ProtoReader(entryData)
                var key: String? = null
                var value: Any? = null
                while (entryReader.position < entryReader.data.size) {
                    val entryTag = entryReader.readVarint()
                    val entryField = (entryTag ushr 3).toInt()
                    val entryWireType = (entryTag and 0x07).toInt()
                    when {
                        entryField == 1 && entryWireType == 2 -> {
                            val keyLen = entryReader.readVarint().toInt()
                            key = entryReader.data.copyOfRange(entryReader.position, entryReader.position + keyLen)
                                .decodeToString()
                            entryReader.position += keyLen
                        }
                        entryField == 2 && entryWireType == 2 -> {
                            val valueLen = entryReader.readVarint().toInt()
                            val valueData = entryReader.data.copyOfRange(
                                entryReader.position, entryReader.position + valueLen
                            )
                            entryReader.position += valueLen
                            val valueReader = ProtoReader(valueData)
                            // Only the first boolean (field 1) or string (field 5) is taken
                            value = null
                            while (valueReader.position < valueReader.data.size) {
                                val vTag = valueReader.readVarint()
                                val vField = (vTag ushr 3).toInt()
                                val vWire = (vTag and 0x07).toInt()
                                // The first field 1 or 5 ends the scan through break. Field 1 is
                                // read as a varint whatever its wire type, and any nonzero value
                                // counts as true.
                                when (vField) {
                                    1 -> {
                                        value = valueReader.readVarint() != 0L
                                        break
                                    }
                                    5 -> {
                                        val strLen = valueReader.readVarint().toInt()
                                        value = valueReader.data.copyOfRange(
                                            valueReader.position, valueReader.position + strLen
                                        ).decodeToString()
                                        valueReader.position += strLen
                                        break
                                    }
                                    else -> valueReader.skipField(vWire)
                                }
                            }
                        }
                        else -> entryReader.skipField(entryWireType)
                    }
                }
                // Entries without a key or a recognised value are dropped, and a later entry with
                // the same key replaces an earlier one.
                if (key != null && value != null) {
                    entries[key] = value
                }
            } else {
                reader.skipField(wireType)
            }
        }

        // A default instance supplies the fallbacks; for example, a string stored under
        // is_limit_ad_tracking fails the Boolean cast, so the default is used.
        val prefs = SdkPreferences()
        return SdkPreferences(
            isLimitAdTracking = entries["is_limit_ad_tracking"] as? Boolean ?: prefs.isLimitAdTracking,
            notificationPollingEnabled = entries["notification_polling_enabled"] as? Boolean ?: prefs.notificationPollingEnabled,
            lastAccountId = entries["last_account_id"] as? String ?: prefs.lastAccountId,
            linkingStrategy = (entries["linking_strategy"] as? String) ?: prefs.linkingStrategy,
        )
    }
}
