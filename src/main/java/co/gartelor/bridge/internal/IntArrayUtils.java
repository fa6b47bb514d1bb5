/*
 * Returns new arrays holding the leading entries of the shared array {1, 2, 3}; copyPrefix(2)
 * gives {1, 2}, while a length above 3 or below 0 throws.
 */
package co.gartelor.bridge.internal;

public abstract class IntArrayUtils {
    public static final int[] defaults = new int[]{1, 2, 3};

    public static int[] copyPrefix(int length) {
        int[] newArray = new int[length];
        System.arraycopy(defaults, 0, newArray, 0, length);
        return newArray;
    }
}
