/*
 * Returns a warning when the custom backend URL looks like a testing one, meaning it contains
 * gazebo in any letter case or uses plain http, while the build came from the Play Store or an
 * unknown channel.
 */
package co.gartelor.internal;

import android.content.Context;

import co.gartelor.sdk.api.GartelorBackend;
import co.gartelor.sdk.api.GartelorConfig;

import kotlin.text.StringsKt;

public abstract class BackendValidator {
  /**
   * Returns a diagnostic when testing-only backend details reach a Play Store or unknown channel; otherwise null.
   */
  public static final String validateTestingBackend(final GartelorConfig config, final Context context) {
    GartelorBackend gartelorBackend = config.getBackend();
    String url = gartelorBackend.getUrl$sdk();
    if (url != null
        && (StringsKt.contains(url, "gazebo", true) || StringsKt.startsWith(url, "http://", true))) {
      DistributionChannel channel = InstallSourceDetector.detectInstallSource(context);

      String message = "The testing backend is set in a store build, so the SDK uses production instead."
          + " Remove GartelorBackend.custom from release builds. Distribution channel: "
          + channel;
      // Development and test-installer channels return null, so testing URLs are allowed there.
      if (channel != DistributionChannel.PLAY_STORE && channel != DistributionChannel.UNKNOWN) {
        return null;
      }
      return message;
    } else {
      return null;
    }
  }
}
