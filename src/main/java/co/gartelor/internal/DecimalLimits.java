package co.gartelor.internal;

import java.math.BigDecimal;
import java.math.BigInteger;

public abstract class DecimalLimits {
  /**
   * Upper bound on the absolute unscaled value after trailing zeros are stripped.
   */
  public static final BigInteger maxUnscaled = new BigInteger("79228162514264337593543950335");

  public static final BigDecimal maxValue = new BigDecimal("100000000000000");

  public static final BigDecimal minPositive = new BigDecimal("0.000001");

  /**
   * Returns the decimal unchanged when its scale, precision, unscaled magnitude and absolute value are within the
   * limits above, or null otherwise. A nonzero value below minPositive is rejected.
   */
  public static final BigDecimal normalizeDecimal(final BigDecimal decimal) {
    int scale = decimal.scale();

    // The scale must be between -28 and 28 inclusive.
    if (-29 > scale || scale >= 29) {
      return null;
    }

    boolean precisionInRange = decimal.precision() <= 29;
    if (!precisionInRange) {
      return null;
    }

    BigDecimal stripped = decimal.stripTrailingZeros();
    scale = stripped.scale();

    boolean strippedScaleInRange = -29 <= scale && scale < 29;
    if (!strippedScaleInRange) {
      return null;
    }

    // A negative scale is expanded first, so 1E+3 is compared as unscaled 1000, not 1.
    BigDecimal unscaledCandidate = stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    if (unscaledCandidate.unscaledValue().abs().compareTo(maxUnscaled) > 0) {
      return null;
    }

    // Magnitude limits use the original decimal; stripping zeros doesn't change its value.
    BigDecimal magnitude = decimal.abs();

    if (magnitude.compareTo(maxValue) > 0) {
      return null;
    }

    // Zero passes; 0.0000005 is nonzero and below minPositive, so it is rejected.
    if (magnitude.signum() != 0 && magnitude.compareTo(minPositive) < 0) {
      return null;
    }

    return decimal;
  }
}
