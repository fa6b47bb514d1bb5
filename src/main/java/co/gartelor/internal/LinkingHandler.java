/*
 * Tries to open a URL in one of the apps listed in SUPPORTED_PACKAGES. openLinkInApp parses the
 * string, then sends a VIEW intent to each package in list order and stops at the first one whose
 * start does not throw a RuntimeException. It returns PackageFallbackMode.PACKAGE on success. It
 * returns null when the URL cannot be parsed or when no listed package accepts it.
 */
package co.gartelor.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.gartelor.sdk.api.GartelorLogger;
import co.gartelor.sdk.api.GartelorLoggerKt;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LinkingHandler {
    /**
     * The order of this list is the order in which packages are tried.
     */
    public static final List SUPPORTED_PACKAGES = CollectionsKt.listOf(new String[]{"com.freecash.app2", "com.freecash.twa"});

    public final GartelorLogger logger;
    public final List packages;

    public LinkingHandler(GartelorLogger logger) {
        List supported = SUPPORTED_PACKAGES;
        this.logger = logger;
        this.packages = supported;
    }

    public final Uri parseUri(String url) {
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            GartelorLoggerKt.debug(this.logger, "Gartelor.Linking", "Could not parse the linking URL: " + e);
            uri = null;
        }
        return uri;
    }

    public final PackageFallbackMode openLinkInApp(Context context, String str) {
        Uri uri = parseUri(str);
        if (uri == null) {
            return null;
        }
        // Try each supported package in turn until one accepts the link
        for (String packageName : (List<String>) this.packages) {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.addCategory("android.intent.category.BROWSABLE");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed when an Activity is
            // started from a context that is not an Activity.
            intent.addFlags(268435456);
            Intent targeted = intent.setPackage(packageName);
            RuntimeException error;
            try {
                context.startActivity(targeted);
                error = null;
            } catch (RuntimeException e) {
                error = e;
            }
            if (error == null) {
                GartelorLoggerKt.info(this.logger, "Gartelor.Linking", "Linking opened in " + packageName);
                return PackageFallbackMode.PACKAGE;
            }
            GartelorLoggerKt.debug(this.logger, "Gartelor.Linking", packageName + " did not take the linking URL (" + error + ")");
        }
        // Reached only when every package failed, or when the list is empty.
        return null;
    }
}
