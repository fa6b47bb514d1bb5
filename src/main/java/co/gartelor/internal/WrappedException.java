/*
 * Checked exception that copies the wrapped exception's message and keeps it as its cause.
 */
package co.gartelor.internal;

public final class WrappedException extends Exception {
    public WrappedException(Exception exception) {
        super(exception.getMessage(), exception);
    }
}
