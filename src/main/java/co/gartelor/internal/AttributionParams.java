/*
 * Turns the five attribution values of a GartelorConfig into key-value pairs and checks the
 * config. zipParams nulls out missing or empty values and pairs them in order with legacyKeys.
 * validParams keeps the pairs whose value fits in 250 UTF-8 bytes, while validParamKeys reports,
 * under the trackingKeys names, the values that do not. validationError checks the integration
 * key, the polling interval and the custom backend URL in that order, and returns the first
 * problem it finds.
 */
package co.gartelor.internal;

import co.gartelor.sdk.api.GartelorConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Attribution values from the config, paired with their parameter keys. Values longer than 250 bytes in UTF-8 are
 * left out.
 */
public abstract class AttributionParams {
  /**
   * Position matters: index 0 pairs with trafficSource, and indices 1 to 4 pair with meta1 to
   * meta4.
   */
  public static final List legacyKeys = CollectionsKt.listOf(new String[]{"sub3", "meta1", "meta2", "meta3", "meta4"});

  /**
   * Same positions as legacyKeys; only the first name differs, and it is the name used when
   * reporting oversized values.
   */
  public static final List trackingKeys = CollectionsKt.listOf(new String[]{"trafficSource", "meta1", "meta2", "meta3", "meta4"});

  public static final ArrayList validParams(final GartelorConfig config) {
    Iterable pairs = zipParams(config);
    ArrayList result = new ArrayList();
    Iterator iterator = pairs.iterator();

    while (iterator.hasNext()) {
      Pair pair = (Pair) iterator.next();
      Pair param = null;
      String key = (String) pair.component1();
      String value = (String) pair.component2();
      if (value != null) {
        byte[] bytes = value.getBytes(Charsets.UTF_8);
        // The limit is in bytes, not characters: 200 characters that each take two bytes in UTF-8
        // make 400 bytes and are dropped.
        String fitting = bytes.length <= 250 ? value : null;
        if (fitting != null) {
          param = TuplesKt.to(key, fitting);
        }
      }

      if (param != null) {
        result.add(param);
      }
    }

    return result;
  }

  /**
   * Pairs each legacy key with its config value, or null when the value is missing or empty.
   */
  public static final List zipParams(final GartelorConfig config) {
    Iterable values = CollectionsKt.listOf(new String[]{config.getTrafficSource(), config.getMeta1(), config.getMeta2(), config.getMeta3(), config.getMeta4()});
    List nonEmptyValues = new ArrayList(CollectionsKt.collectionSizeOrDefault(values, 10));
    Iterator iterator = values.iterator();

    while (iterator.hasNext()) {
      Object item = iterator.next();
      String str = (String) item;
      // null and empty strings both become null, so later steps skip them alike.
      Object nonEmpty = (str != null ? str.length() : 0) > 0 ? item : null;
      nonEmptyValues.add(nonEmpty);
    }
    return CollectionsKt.zip(legacyKeys, nonEmptyValues);
  }

  /**
   * Tracking keys whose value is set but longer than 250 bytes in UTF-8.
   */
  public static final ArrayList validParamKeys(final GartelorConfig config) {
    // Each element is (tracking key, (legacy key, value)), so the value comes from the second part
    // of the inner pair.
    Iterable pairs = CollectionsKt.zip(trackingKeys, zipParams(config));
    ArrayList result = new ArrayList();
    Iterator iterator = pairs.iterator();

    while (iterator.hasNext()) {
      Pair pair = (Pair) iterator.next();
      Object oversizedKey = null;
      String key = (String) pair.component1();
      Pair param = (Pair) pair.component2();
      String value = (String) param.getSecond();
      if (value != null) {
        byte[] bytes = value.getBytes(Charsets.UTF_8);
        oversizedKey = bytes.length > 250 ? key : null;
      }

      if (oversizedKey != null) {
        result.add(oversizedKey);
      }
    }

    return result;
  }

  /**
   * Why the config is unusable, or null when it is usable.
   */
  public static final String validationError(final GartelorConfig config) {
    // Keys made only of whitespace are also rejected.
    if (StringsKt.isBlank(config.getIntegrationKey())) {
      return "integrationKey must not be empty";
    } else if (config.getNotificationsPollingIntervalSec() < 5) {
      return "Polling interval must be greater than or equal to 5";
    } else {
      String url = config.getBackend().getUrl$sdk();
      // Without a custom URL there is nothing more to check.
      if (url == null) {
        return null;
      } else {
        String error = BackendUrlKt.validateUrl(url);
        if (error == null) {
          return null;
        } else {
          return "backend.url " + error + ": " + url;
        }
      }
    }
  }
}
