// Stand-in for the Moloco SDK's build constants (com.moloco.sdk.BuildConfig, SDK 4.13.0), which the
// adapter reads by reflection.
package com.moloco.sdk;

public final class BuildConfig {
    public static final String SDK_VERSION_NAME = "4.13.0";

    private BuildConfig() {
    }
}
