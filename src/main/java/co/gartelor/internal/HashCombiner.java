/*
 * Returns (value.hashCode() + seed) * multiplier, wrapping silently on int overflow; a null value
 * throws.
 */
package co.gartelor.internal;

public abstract class HashCombiner {
    public static final int combineHash(String value, int seed, int multiplier) {
        return (value.hashCode() + seed) * multiplier;
    }
}
