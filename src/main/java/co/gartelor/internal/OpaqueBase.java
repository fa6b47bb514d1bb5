/*
 * Abstract class with no fields, methods or constructors declared.
 */
package co.gartelor.internal;

public abstract class OpaqueBase {
}
