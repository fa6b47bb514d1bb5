/*
 * Declares an empty marker interface with no methods or state.
 */
package co.gartelor.internal;

public interface AppEventMarker {}
