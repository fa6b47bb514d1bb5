/*
 * Serializable holder of one boolean, displayPayoutStructure, which defaults to false. Equality,
 * hash code and text form all rest on that flag alone. The two-argument constructor lets the
 * serializer tell an absent value from a present one.
 */
package co.gartelor.internal;

import kotlinx.serialization.Serializable;

@Serializable
public final class FeatureFlags {
  public static final FeatureFlagsCompanion Companion = new FeatureFlagsCompanion();

  public final boolean displayPayoutStructure;

  public FeatureFlags() {
    this.displayPayoutStructure = false;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof FeatureFlags)) return false;
    FeatureFlags other = (FeatureFlags) obj;
    return this.displayPayoutStructure == other.displayPayoutStructure;
  }

  @Override
  public final int hashCode() {
    int result = Boolean.hashCode(this.displayPayoutStructure);
    return result;
  }

  @Override
  public final String toString() {
    return "FeatureFlags(displayPayoutStructure=" + this.displayPayoutStructure + ")";
  }

  /**
   * Used by the serializer; bit 0 of seen1 tells whether displayPayoutStructure was present.
   */
  public FeatureFlags(int seen1, boolean displayPayoutStructure) {
    super();
    // Example: seen1 of 0 yields false whatever the second argument is, while seen1 of 1 keeps the
    // argument.
    if ((seen1 & 1) == 0) {
      this.displayPayoutStructure = false;
    } else {
      this.displayPayoutStructure = displayPayoutStructure;
    }
  }
}
