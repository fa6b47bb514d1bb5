package co.gartelor.internal;

/**
 * Marker for optional SDK features.
 */
public interface SdkFeature {
}
