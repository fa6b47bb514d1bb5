/*
 * Holds the class and preference names of three third-party attribution SDKs, three lazily
 * computed values over them, and a check that a named class can be loaded. isClassAvailable asks
 * the class loader without running the class's static initializers, and turns any failure into
 * false.
 */
package co.gartelor.internal;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;

public final class AttributionSdkClasses {
  public final String adjustClassName;

  public final String activityStateClassName;

  public final String appsFlyerClassName;

  public final String appsFlyerPrefsName;

  public final String appsFlyerInstallationKey;

  public final String tenjinClassName;

  public final String tenjinPrefsName;

  public final Function1 logger;

  /**
   * These initializers pass this before the constructor body sets the names, so no lazy value may
   * be read during construction.
   */
  public final Lazy adjustLazy = LazyKt.lazy(new FirstValueLambda(this));

  public final Lazy appsFlyerLazy = LazyKt.lazy(new SecondValueLambda(this));

  public final Lazy tenjinLazy = LazyKt.lazy(new IsTenjinAvailableValueProvider(this));

  public AttributionSdkClasses() {
    this.adjustClassName = "com.adjust.sdk.Adjust";
    this.logger = ActivityStateFileOpener.INSTANCE;
    this.activityStateClassName = "com.adjust.sdk.ActivityState";
    this.appsFlyerClassName = "com.appsflyer.AppsFlyerLib";
    this.appsFlyerPrefsName = "appsflyer-data";
    this.appsFlyerInstallationKey = "AF_INSTALLATION";
    this.tenjinClassName = "com.tenjin.android.TenjinSDK";
    this.tenjinPrefsName = "tenjinInstallPreferences";
  }

  /**
   * Whether the named class can be loaded, without initializing it.
   */
  public static final boolean isClassAvailable(final AttributionSdkClasses sdkClasses, final String name) {
    try {
      Class.forName(name, false, AttributionSdkClasses.class.getClassLoader());
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }
}
