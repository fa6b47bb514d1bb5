package co.gartelor.internal;

/**
 * Feature that adds no behaviour.
 */
public final class NoOpFeature implements SdkFeature {
    /**
     * Single shared instance. SdkFeature declares no methods, so nothing is overridden.
     */
    public static final NoOpFeature INSTANCE = new NoOpFeature();
}
