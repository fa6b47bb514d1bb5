package co.gartelor.internal

import java.io.DataInputStream

/**
 * Minimal Java Object Serialization reader that extracts the `adid` string field
 * from a serialized object of a given class.
 *
 * Only a flat object is supported: the class descriptor must be written inline,
 * have no class annotations and no serializable superclass. Primitive field values
 * are skipped by their size, object field values are skipped when they are null,
 * back-references or strings.
 *
 * Stream format constants:
 * - STREAM_MAGIC = 0xACED (2 bytes)
 * - STREAM_VERSION = 5 (2 bytes)
 * - TC_OBJECT = 0x73
 * - TC_CLASSDESC = 0x72
 * - TC_STRING = 0x74
 * - TC_NULL = 0x70
 * - TC_ENDBLOCKDATA = 0x78
 * - TC_REFERENCE = 0x71
 */
internal object AdIdRecordParser {

    /**
     * First two header bytes; any other pair means the input is not a Java serialization stream.
     */
    private const val STREAM_MAGIC: Int = 0xACED
    private const val STREAM_VERSION: Int = 5

    private const val TC_NULL: Int = 0x70
    private const val TC_REFERENCE: Int = 0x71
    private const val TC_CLASSDESC: Int = 0x72
    private const val TC_OBJECT: Int = 0x73
    private const val TC_STRING: Int = 0x74
    private const val TC_ENDBLOCKDATA: Int = 0x78

    /**
     * Reads a serialized object from [stream] and extracts its `adid` field.
     *
     * @param stream The serialized object stream
     * @param targetClassName The expected class name of the serialized object
     * @return The `adid` value, or null if parsing fails or the field is absent
     */
    fun readAdId(stream: DataInputStream, targetClassName: String): String? {
        // Stream header followed by a new object with an inline class descriptor
        if (stream.readUnsignedShort() != STREAM_MAGIC ||
            stream.readUnsignedShort() != STREAM_VERSION ||
            stream.readUnsignedByte() != TC_OBJECT ||
            stream.readUnsignedByte() != TC_CLASSDESC
        ) {
            // Header mismatch returns null, but a stream too short for these reads throws
            // EOFException instead.
            return null
        }

        // Verify the class name matches
        if (stream.readUTF() != targetClassName) return null

        // serialVersionUID is read and ignored, so any version of the class is accepted.
        stream.readLong() // serialVersionUID
        // Flags are ignored; custom writeObject data is not detected and would be misread as field
        // values.
        stream.readUnsignedByte() // flags
        // Field count is an unsigned 16-bit value.
        val fieldCount = stream.readUnsignedShort()
        val fields = ArrayList<Pair<Char, String>>(fieldCount)

        for (i in 0 until fieldCount) {
            // One byte: a primitive type letter, 'L' for an object or '[' for an array.
            val fieldType = stream.readUnsignedByte().toChar()
            val fieldName = stream.readUTF()

            // Object and array fields carry a type signature, written as a new string, a handle to
            // an earlier one, or null.
            if (fieldType == 'L' || fieldType == '[') {
                // Field class name: TC_NULL, TC_REFERENCE or TC_STRING
                when (stream.readUnsignedByte()) {
                    TC_NULL -> Unit
                    // A handle is 4 bytes. The signature itself is never needed, so it is only
                    // skipped.
                    TC_REFERENCE -> stream.readInt()
                    TC_STRING -> stream.readUTF()
                    else -> return null
                }
            }
            // Descriptor order is kept because field values are written in that same order.
            fields.add(fieldType to fieldName)
        }

        // No class annotation and no superclass descriptor
        if (stream.readUnsignedByte() != TC_ENDBLOCKDATA) return null
        // A superclass descriptor would put superclass values first, so only descriptors without
        // one are parsed.
        if (stream.readUnsignedByte() != TC_NULL) return null

        // Primitive field values come first — skip based on type
        for ((fieldType, _) in fields) {
            // All primitive values come before any object value, wherever they sit in the
            // descriptor.
            if (fieldType == 'L' || fieldType == '[') continue
            val size = when (fieldType) {
                'F' -> 4
                'S' -> 2
                'Z' -> 1
                'I' -> 4
                'J' -> 8
                'B' -> 1
                'C' -> 2
                'D' -> 8
                else -> return null // unknown type, can't continue parsing
            }
            // Example: an int and a long field skip 4 + 8 = 12 bytes. A short stream throws
            // EOFException.
            stream.readFully(ByteArray(size))
        }

        // Object field values follow in descriptor order
        for ((fieldType, fieldName) in fields) {
            if (fieldType != 'L' && fieldType != '[') continue
            // Returns at adid without reading later fields. A null or back-referenced adid gives
            // null.
            if (fieldName == "adid") {
                return if (stream.readUnsignedByte() == TC_STRING) stream.readUTF() else null
            }
            // A nested object, array or long string can't be skipped, so adid is found only if it
            // precedes such values.
            when (stream.readUnsignedByte()) {
                TC_NULL -> Unit
                TC_REFERENCE -> stream.readInt()
                TC_STRING -> stream.readUTF()
                else -> return null
            }
        }

        // adid field not found in this record
        return null
    }
}
