/*
 * Maps method code 1 to "GET" and 2 to "POST"; any other code throws NullPointerException.
 */
package co.gartelor.internal;

public abstract class HttpMethods {
    public static String methodName(int i) {
        if (i == 1) {
            return "GET";
        }
        if (i == 2) {
            return "POST";
        }
        throw null;
    }
}
