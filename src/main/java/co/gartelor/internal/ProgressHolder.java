package co.gartelor.internal;

import co.gartelor.sdk.api.GartelorProgress;

/**
 * Holds the latest progress; volatile so it can be read from other threads.
 */
public final class ProgressHolder {
    /**
     * Null until first assignment. volatile gives visibility, not atomic update.
     */
    public volatile GartelorProgress progress;
}
