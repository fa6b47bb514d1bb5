/*
 * Declares one shared instance and adds nothing to its superclass.
 */
package co.gartelor.internal;

public final class UnknownEvent extends OpaqueMarker {
  public static final UnknownEvent INSTANCE = new UnknownEvent();
}
