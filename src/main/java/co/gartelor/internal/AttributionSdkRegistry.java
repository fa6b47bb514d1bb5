package co.gartelor.internal;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Class names of attribution SDKs (Adjust, AppsFlyer, Singular, Tenjin) by key,
 * plus a `volatile` cache of the detected SDKs.
 */
public abstract class AttributionSdkRegistry {
    /**
     * A static field defaults to null until assigned. volatile makes a write visible to other
     * threads.
     */
    public static volatile List detectedSdks;

    /**
     * A linked map keeps insertion order, so iteration runs adjust, appsflyer, singular, tenjin.
     */
    public static final LinkedHashMap SDK_CLASS_NAMES = MapsKt.linkedMapOf(
            TuplesKt.to("adjust", "com.adjust.sdk.Adjust"),
            TuplesKt.to("appsflyer", "com.appsflyer.AppsFlyerLib"),
            TuplesKt.to("singular", "com.singular.sdk.Singular"),
            TuplesKt.to("tenjin", "com.tenjin.android.TenjinSDK")
    );
}
