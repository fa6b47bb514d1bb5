/*
 * Classifies how the app reached the device into a DistributionChannel. A debuggable build is
 * reported as DEVELOPMENT before anything else is checked. Otherwise the installer package names
 * are read from PackageManager, checked first for the Play Store package and then against
 * TEST_INSTALLERS. Anything unmatched, and any exception during the lookup, yields UNKNOWN.
 */
package co.gartelor.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Detects how the app was installed.
 */
public abstract class InstallSourceDetector {
    public static final Set<String> TEST_INSTALLERS = SetsKt.setOf("com.android.shell", "dev.firebase.appdistribution");

    public static DistributionChannel detectInstallSource(Context context) {
        context.getClass();
        try {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return DistributionChannel.DEVELOPMENT;
            }
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            List<String> installers;
            // Below API 30 only the single installer name is available; from 30 on both the
            // installing and the initiating package are checked, so an install initiated by the
            // Play Store counts too.
            if (Build.VERSION.SDK_INT < 30) {
                installers = CollectionsKt.listOf(packageManager.getInstallerPackageName(packageName));
            } else {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                installSourceInfo.getClass();
                installers = CollectionsKt.listOf(installSourceInfo.getInstallingPackageName(),
                        installSourceInfo.getInitiatingPackageName());
            }
            // Play Store wins over test installers: a list of shell and vending returns
            // PLAY_STORE.
            if (installers.contains("com.android.vending")) {
                return DistributionChannel.PLAY_STORE;
            }
            for (String installer : installers) {
                if (TEST_INSTALLERS.contains(installer)) {
                    return DistributionChannel.TEST_INSTALLER;
                }
            }
            return DistributionChannel.UNKNOWN;
        } catch (Exception e) {
            return DistributionChannel.UNKNOWN;
        }
    }
}
