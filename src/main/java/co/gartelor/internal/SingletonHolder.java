/*
 * Holds one shared instance with no state, created when the class loads.
 */
package co.gartelor.internal;

public final class SingletonHolder {
    public static final SingletonHolder INSTANCE;

    static {
        SingletonHolder holder = new SingletonHolder();
        INSTANCE = holder;
    }
}
