/*
 * Builds, once at class load, a table indexed by GartelorScreen ordinal in which LINKING maps to
 * 1, REWARD_HUB to 2 and OFFER to 3.
 */
package co.gartelor.bridge.internal;

import co.gartelor.sdk.api.GartelorScreen;

// Maps GartelorScreen ordinals to the case numbers used by switch statements
public abstract class ScreenSwitchMap {
    public static final int[] $SwitchMap$co$gartelor$sdk$api$GartelorScreen;

    static {
        int[] mapping = new int[GartelorScreen.values().length];
        // If a constant cannot be resolved at run time, its NoSuchFieldError is swallowed and that
        // slot stays 0, so the rest of the table is still built.
        try {
            mapping[GartelorScreen.LINKING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[GartelorScreen.REWARD_HUB.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[GartelorScreen.OFFER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$gartelor$sdk$api$GartelorScreen = mapping;
    }
}
