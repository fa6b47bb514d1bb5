// Builds on the serialization plugin's runtime classes (descriptor and primitive serializers) directly.
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package co.gartelor.bridge.internal

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Converts BridgeInitializeRequest to and from any kotlinx.serialization format as a structure of
 * 16 elements. Element indices 0 to 15 tie together the descriptor, childSerializers, the decode
 * branches and the encode calls, so they must all move together.
 */
internal object BridgeInitializeRequestSerializer :
    GeneratedSerializer<BridgeInitializeRequest> {
    /**
     * Formats read this descriptor for the serial name, the element count (16) and each element's
     * name. Passing `this` lets the descriptor take its element descriptors from childSerializers.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeInitializeRequest", this, 16).also {
            // integrationKey is the only element not marked optional. Every other element may be
            // missing from the input.
            it.addElement("integrationKey", isOptional = false)
            it.addElement("gaid", isOptional = true)
            it.addElement("asid", isOptional = true)
            it.addElement("oaid", isOptional = true)
            it.addElement("adid", isOptional = true)
            it.addElement("afid", isOptional = true)
            it.addElement("tjid", isOptional = true)
            it.addElement("accountId", isOptional = true)
            it.addElement("notificationsPollingIntervalSec", isOptional = true)
            it.addElement("trafficSource", isOptional = true)
            it.addElement("meta1", isOptional = true)
            it.addElement("meta2", isOptional = true)
            it.addElement("meta3", isOptional = true)
            it.addElement("meta4", isOptional = true)
            it.addElement("disabledFeatures", isOptional = true)
            it.addElement("backendUrl", isOptional = true)
        }

    /**
     * Only entry 14 of this array is read here, for the disabledFeatures list. It is cast to a
     * List<String> strategy at each use.
     */
    private val `_childSerializers_` = BridgeInitializeRequest.lazySerializers

    /**
     * The order must match the addElement order above. Index 8 (Int) and index 15 (String) are the
     * only non-nullable entries besides index 0.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(StringSerializer,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer.nullable,
                IntSerializer,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer.nullable,
                `_childSerializers_`[14].value,
                StringSerializer)

    /**
     * Builds the object through the constructor that takes a presence mask plus all 16 values.
     * There are two paths, depending on whether the format promises elements in order.
     */
    override fun deserialize(decoder: Decoder): BridgeInitializeRequest {
        // Reads the property once into a local, which every call below then uses.
        val descriptor = descriptor
        // Opens the structure. The matching endStructure runs only after a value has been built,
        // so an exception on either path skips it.
        val dec: CompositeDecoder = decoder.beginStructure(descriptor)
        // When the format declares sequential decoding, every element is read by fixed index with
        // no index lookup, so no element can be missing or out of order.
        return if (dec.decodeSequentially()) {
            val tmp0 = dec.decodeStringElement(descriptor, 0)
            val tmp1 = dec.decodeNullableSerializableElement(descriptor, 1, StringSerializer, null)
            val tmp2 = dec.decodeNullableSerializableElement(descriptor, 2, StringSerializer, null)
            val tmp3 = dec.decodeNullableSerializableElement(descriptor, 3, StringSerializer, null)
            val tmp4 = dec.decodeNullableSerializableElement(descriptor, 4, StringSerializer, null)
            val tmp5 = dec.decodeNullableSerializableElement(descriptor, 5, StringSerializer, null)
            val tmp6 = dec.decodeNullableSerializableElement(descriptor, 6, StringSerializer, null)
            val tmp7 = dec.decodeNullableSerializableElement(descriptor, 7, StringSerializer, null)
            val tmp8 = dec.decodeIntElement(descriptor, 8)
            val tmp9 = dec.decodeNullableSerializableElement(descriptor, 9, StringSerializer, null)
            val tmp10 = dec.decodeNullableSerializableElement(descriptor, 10, StringSerializer, null)
            val tmp11 = dec.decodeNullableSerializableElement(descriptor, 11, StringSerializer, null)
            val tmp12 = dec.decodeNullableSerializableElement(descriptor, 12, StringSerializer, null)
            val tmp13 = dec.decodeNullableSerializableElement(descriptor, 13, StringSerializer, null)
            // previousValue is null because each element is read exactly once on this path.
            val tmp14 = dec.decodeSerializableElement(descriptor, 14, `_childSerializers_`[14].value as DeserializationStrategy<List<String>>, null)
            val tmp15 = dec.decodeStringElement(descriptor, 15)
            // 0xFFFF sets all 16 low bits, recording that every element was read.
            BridgeInitializeRequest(0xFFFF, tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, tmp8, tmp9, tmp10, tmp11, tmp12, tmp13, tmp14, tmp15)
        } else {
            // tmp0 and tmp15 are nullable here although their elements are non-null Strings. They
            // stay null if the input never supplies indices 0 or 15, and the matching mask bits
            // then stay clear.
            var tmp0: String? = null
            var tmp15: String? = null
            var bitMask0 = 0
            var tmp1: String? = null
            var tmp2: String? = null
            var tmp3: String? = null
            var tmp4: String? = null
            var tmp5: String? = null
            var tmp6: String? = null
            var tmp7: String? = null
            // 0 is only a placeholder used while bit 8 is unset. The mask, not this value, shows
            // whether the input carried element 8.
            var tmp8 = 0
            var tmp9: String? = null
            var tmp10: String? = null
            var tmp11: String? = null
            var tmp12: String? = null
            var tmp13: String? = null
            var tmp14: List<String>? = null
            // The loop ends when decodeElementIndex returns -1, the library's value for "no more
            // elements". Indices may arrive in any order.
            var decoding = true
            while (decoding) {
                // An index outside 0..15, including the library's negative code for an unknown
                // name, falls to the else branch and throws UnknownFieldException.
                val index = dec.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> decoding = false
                    // Element i sets bit i, that is 1 shl i. For example, input with only indices
                    // 0, 8 and 15 gives 1 + 256 + 32768 = 33025 (0x8101). A repeated index sets
                    // the same bit again and overwrites the earlier value.
                    0 -> {
                        bitMask0 = bitMask0.or(0b1)
                        tmp0 = dec.decodeStringElement(descriptor, 0)
                    }
                    1 -> {
                        bitMask0 = bitMask0.or(0b10)
                        // The value decoded so far is passed as previousValue. For a plain string
                        // a repeated element simply replaces it.
                        tmp1 = dec.decodeNullableSerializableElement(descriptor, 1, StringSerializer, tmp1)
                    }
                    2 -> {
                        bitMask0 = bitMask0.or(0b100)
                        tmp2 = dec.decodeNullableSerializableElement(descriptor, 2, StringSerializer, tmp2)
                    }
                    3 -> {
                        bitMask0 = bitMask0.or(0b1000)
                        tmp3 = dec.decodeNullableSerializableElement(descriptor, 3, StringSerializer, tmp3)
                    }
                    4 -> {
                        bitMask0 = bitMask0.or(0b10000)
                        tmp4 = dec.decodeNullableSerializableElement(descriptor, 4, StringSerializer, tmp4)
                    }
                    5 -> {
                        bitMask0 = bitMask0.or(0b100000)
                        tmp5 = dec.decodeNullableSerializableElement(descriptor, 5, StringSerializer, tmp5)
                    }
                    6 -> {
                        bitMask0 = bitMask0.or(0b1000000)
                        tmp6 = dec.decodeNullableSerializableElement(descriptor, 6, StringSerializer, tmp6)
                    }
                    7 -> {
                        bitMask0 = bitMask0.or(0b10000000)
                        tmp7 = dec.decodeNullableSerializableElement(descriptor, 7, StringSerializer, tmp7)
                    }
                    8 -> {
                        bitMask0 = bitMask0.or(0b100000000)
                        tmp8 = dec.decodeIntElement(descriptor, 8)
                    }
                    9 -> {
                        bitMask0 = bitMask0.or(0b1000000000)
                        tmp9 = dec.decodeNullableSerializableElement(descriptor, 9, StringSerializer, tmp9)
                    }
                    10 -> {
                        bitMask0 = bitMask0.or(0b10000000000)
                        tmp10 = dec.decodeNullableSerializableElement(descriptor, 10, StringSerializer, tmp10)
                    }
                    11 -> {
                        bitMask0 = bitMask0.or(0b100000000000)
                        tmp11 = dec.decodeNullableSerializableElement(descriptor, 11, StringSerializer, tmp11)
                    }
                    12 -> {
                        bitMask0 = bitMask0.or(0b1000000000000)
                        tmp12 = dec.decodeNullableSerializableElement(descriptor, 12, StringSerializer, tmp12)
                    }
                    13 -> {
                        bitMask0 = bitMask0.or(0b10000000000000)
                        tmp13 = dec.decodeNullableSerializableElement(descriptor, 13, StringSerializer, tmp13)
                    }
                    14 -> {
                        bitMask0 = bitMask0.or(0b100000000000000)
                        // The list uses the cast serializer from entry 14. The earlier list is
                        // passed as previousValue when the index repeats.
                        tmp14 = dec.decodeSerializableElement(descriptor, 14, `_childSerializers_`[14].value as DeserializationStrategy<List<String>>, tmp14)
                    }
                    // Bit 15 is 0x8000, the highest of the 16 bits used. Unlike the other
                    // branches, the value is read before the bit is set.
                    15 -> {
                        tmp15 = dec.decodeStringElement(descriptor, 15)
                        bitMask0 = bitMask0.or(0b1000000000000000)
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
            // Absent elements arrive here as null or 0 with their mask bit clear. Handling them is
            // left to the constructor.
            BridgeInitializeRequest(bitMask0, tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, tmp8, tmp9, tmp10, tmp11, tmp12, tmp13, tmp14, tmp15)
        }.also {
            // Runs after whichever branch produced the object, then `also` returns that same
            // object.
            dec.endStructure(descriptor)
        }
    }

    /**
     * Writes elements in index order. Element 0 is always written, while each other element is
     * written only when the format asks for defaults or the value differs from the default
     * compared here.
     */
    override fun serialize(encoder: Encoder, value: BridgeInitializeRequest) {
        val descriptor = descriptor
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        // integrationKey has no default check, so it appears in every encoded output.
        output.encodeStringElement(descriptor, 0, value.integrationKey)
        // The infix `or` on Boolean does not short-circuit, so shouldEncodeElementDefault is
        // consulted for every optional element. A null gaid is skipped unless the format asks for
        // defaults.
        if (output.shouldEncodeElementDefault(descriptor, 1).or(value.gaid != null)) {
            output.encodeNullableSerializableElement(descriptor, 1, StringSerializer, value.gaid)
        }
        if (output.shouldEncodeElementDefault(descriptor, 2).or(value.asid != null)) {
            output.encodeNullableSerializableElement(descriptor, 2, StringSerializer, value.asid)
        }
        if (output.shouldEncodeElementDefault(descriptor, 3).or(value.oaid != null)) {
            output.encodeNullableSerializableElement(descriptor, 3, StringSerializer, value.oaid)
        }
        if (output.shouldEncodeElementDefault(descriptor, 4).or(value.adid != null)) {
            output.encodeNullableSerializableElement(descriptor, 4, StringSerializer, value.adid)
        }
        if (output.shouldEncodeElementDefault(descriptor, 5).or(value.afid != null)) {
            output.encodeNullableSerializableElement(descriptor, 5, StringSerializer, value.afid)
        }
        if (output.shouldEncodeElementDefault(descriptor, 6).or(value.tjid != null)) {
            output.encodeNullableSerializableElement(descriptor, 6, StringSerializer, value.tjid)
        }
        if (output.shouldEncodeElementDefault(descriptor, 7).or(value.accountId != null)) {
            output.encodeNullableSerializableElement(descriptor, 7, StringSerializer, value.accountId)
        }
        // 30 is the default compared against. A value of 30 is omitted unless defaults are
        // requested, while 45 is always written.
        if (output.shouldEncodeElementDefault(descriptor, 8).or(value.notificationsPollingIntervalSec != 30)) {
            output.encodeIntElement(descriptor, 8, value.notificationsPollingIntervalSec)
        }
        if (output.shouldEncodeElementDefault(descriptor, 9).or(value.trafficSource != null)) {
            output.encodeNullableSerializableElement(descriptor, 9, StringSerializer, value.trafficSource)
        }
        if (output.shouldEncodeElementDefault(descriptor, 10).or(value.meta1 != null)) {
            output.encodeNullableSerializableElement(descriptor, 10, StringSerializer, value.meta1)
        }
        if (output.shouldEncodeElementDefault(descriptor, 11).or(value.meta2 != null)) {
            output.encodeNullableSerializableElement(descriptor, 11, StringSerializer, value.meta2)
        }
        if (output.shouldEncodeElementDefault(descriptor, 12).or(value.meta3 != null)) {
            output.encodeNullableSerializableElement(descriptor, 12, StringSerializer, value.meta3)
        }
        if (output.shouldEncodeElementDefault(descriptor, 13).or(value.meta4 != null)) {
            output.encodeNullableSerializableElement(descriptor, 13, StringSerializer, value.meta4)
        }
        // The list is compared by content, so an empty disabledFeatures list is omitted unless the
        // format asks for defaults.
        if (output.shouldEncodeElementDefault(descriptor, 14).or(value.disabledFeatures != emptyList<String>())) {
            output.encodeSerializableElement(descriptor, 14, `_childSerializers_`[14].value as SerializationStrategy<List<String>>, value.disabledFeatures)
        }
        // An empty backendUrl is omitted unless defaults are requested. A decoder then sees
        // element 15 as absent and leaves bit 15 clear.
        if (output.shouldEncodeElementDefault(descriptor, 15).or(value.backendUrl != "")) {
            output.encodeStringElement(descriptor, 15, value.backendUrl)
        }
        // Closes the structure opened by beginStructure, after all chosen elements have been
        // written.
        output.endStructure(descriptor)
    }

    /**
     * The request type has no type parameters, so the interface's default is kept.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        super.typeParametersSerializers()
}
