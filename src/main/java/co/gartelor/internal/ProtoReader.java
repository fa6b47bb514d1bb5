/*
 * Reads protobuf wire data from a byte array, advancing a position cursor that both methods share
 * and update. readVarint decodes one base-128 varint. skipField moves past one field value, given
 * only its wire type rather than the whole tag.
 */
package co.gartelor.internal;

import kotlin.collections.ArraysKt;

public final class ProtoReader {
    public final byte[] data;
    public int position;

    public ProtoReader(byte[] data) {
        this.data = data;
    }

    public final long readVarint() {
        int shift = 0;
        long result = 0;
        while (true) {
            // There is no bounds check: reading past the end of data throws
            // ArrayIndexOutOfBoundsException.
            byte b = this.data[this.position];
            int i = this.position;
            this.position = i + 1;
            // The low 7 bits of each byte are placed at increasing shifts; for example, the bytes
            // 0xAC 0x02 give 0x2C | (0x02 << 7) = 300.
            result |= (((long) b) & 127) << shift;
            if ((((long) b) & 128) == 0) {
                return result;
            }
            shift += 7;
        }
    }

    public final void skipField(int wireType) {
        if (wireType != 0) {
            if (wireType != 1) {
                if (wireType != 2) {
                    if (wireType != 5) {
                        // Wire types 3 and 4, and any unknown value, are rejected.
                        throw new IllegalStateException(("Unsupported protobuf wire type: " + wireType).toString());
                    } else {
                        // Wire type 5 is a fixed 32-bit value, so the cursor moves by 4.
                        this.position += 4;
                        return;
                    }
                } else {
                    // Wire type 2 is length-delimited: a varint length followed by that many
                    // bytes; copyOfRange throws if the length runs past the array end.
                    int totalRead = (int) readVarint();
                    byte[] data = this.data;
                    int i = this.position;
                    ArraysKt.copyOfRange(data, i, i + totalRead);
                    this.position += totalRead;
                    return;
                }
            } else {
                // Wire type 1 is a fixed 64-bit value, so the cursor moves by 8.
                this.position += 8;
                return;
            }
        } else {
            readVarint();
            return;
        }
    }
}
