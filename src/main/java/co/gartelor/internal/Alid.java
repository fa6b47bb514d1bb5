/*
 * Builds a UUID-shaped, lowercase hex string from 16 random bytes, a set of small numeric parts
 * and a provisioning ID. generate checks each part's range and packs the parts into octets 0-1. It
 * sets the version and variant bits, replaces octets 2-3 with the first two SHA-256 bytes of the
 * ID, and formats the 16 octets as 8-4-4-4-12 hex groups. alidPattern matches the shape this
 * produces.
 */
package co.gartelor.internal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import kotlin.text.Regex;

/**
 * ALID: a UUID-formatted, version 8 identifier.
 * <p>
 * Octets 0-1 carry schema (4 bits), platform (2), integration (2), timezoneBucket (4) and language (4). Octets 2-3
 * carry the first two bytes of the SHA-256 digest of the provisioning ID. The rest is random, with the version and
 * variant bits set.
 */
public abstract class Alid {
  public static final Regex alidPattern = new Regex("^[0-9a-f]{8}-[0-9a-f]{4}-8[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

  public static String generate(final AlidParts parts, final byte[] random, final String provisioningId) {
    if (random.length != 16) {
      throw new IllegalArgumentException("ALID needs exactly 16 random bytes");
    } else if (parts.schema != 1) {
      throw new IllegalArgumentException("Unknown ALID schema " + parts.schema);
    } else if (parts.platform < 0 || parts.platform >= 3) {
      throw new IllegalArgumentException("platform out of range: " + parts.platform);
    } else if (parts.integration < 0 || parts.integration >= 2) {
      throw new IllegalArgumentException("integration out of range: " + parts.integration);
    } else if (!isInRange(parts.timezoneBucket, 5)) {
      throw new IllegalArgumentException("timezoneBucket out of range: " + parts.timezoneBucket);
    } else if (!isInRange(parts.language, 9)) {
      throw new IllegalArgumentException("language out of range: " + parts.language);
    } else {
      // Example: schema 1, platform 2, integration 1, timezoneBucket 3 and language 4 give
      // 0x19340000, so octets 0-1 become 0x19 and 0x34 and the low 16 bits stay zero.
      int head = parts.schema << 28 | parts.platform << 26 | parts.integration << 24 | parts.timezoneBucket << 20 | parts.language << 16;

      byte[] octets = Arrays.copyOf(random, random.length);

      octets[0] = (byte) (head >>> 24);
      octets[1] = (byte) (head >>> 16);
      octets[2] = (byte) (head >>> 8);
      octets[3] = (byte) head;
      // Keeping the low nibble and forcing the high nibble to 1000 puts the version digit 8 at the
      // start of the third group.
      octets[6] = (byte) (octets[6] & 15 | 128);
      // Forcing the top two bits to 10 makes the fourth group start with 8, 9, a or b.
      octets[8] = (byte) (octets[8] & 63 | 128);

      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException e) {
        throw sneakyThrow(e);
      }
      Charset charset = StandardCharsets.UTF_8;

      byte[] bytes = provisioningId.getBytes(charset);
      byte[] hash = digest.digest(bytes);
      // Masking with 255 stops sign extension when the two digest bytes are combined.
      short subject = (short) ((hash[0] & 255) << 8 | hash[1] & 255);
      octets[2] = (byte) (subject >>> 8);
      octets[3] = (byte) subject;

      StringBuilder builder = new StringBuilder(36);

      for (int index = 0; index < octets.length; ++index) {
        if (index == 4 || index == 6 || index == 8 || index == 10) {
          builder.append('-');
        }

        byte value = octets[index];
        // The byte widens to a sign-extended int, so the & 15 is needed: 0x9A becomes 0x0FFFFFF9
        // after the shift and 9 after the mask.
        builder.append("0123456789abcdef".charAt(value >>> 4 & 15));
        builder.append("0123456789abcdef".charAt(value & 15));
      }

      return builder.toString();
    }
  }

  /**
   * Accepts 0 through max, and also 13, 14 and 15 for any max; isInRange(14, 5) is true and
   * isInRange(7, 5) is false.
   */
  public static boolean isInRange(final int value, final int max) {
    return value >= 0 && value <= max || value == 13 || value == 14 || value == 15;
  }

  /**
   * Rethrows a checked exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
