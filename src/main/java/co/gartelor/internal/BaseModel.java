/*
 * Abstract base class with no members of its own.
 */
package co.gartelor.internal;

public abstract class BaseModel {
}
