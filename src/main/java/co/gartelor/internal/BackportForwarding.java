/*
 * Final class with no fields or methods.
 */
package co.gartelor.internal;

public final class BackportForwarding {
}
