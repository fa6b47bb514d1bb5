package co.gartelor.internal;

/**
 * Handle for an opened screen.
 */
public interface GartelorScreenSession {
}
