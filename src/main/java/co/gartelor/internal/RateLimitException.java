/*
 * Builds an ErrorResponse whose message defaults to "Error: " plus the status code, such as
 * "Error: 429", when none is given.
 */
package co.gartelor.internal;

public final class RateLimitException extends ErrorResponse {
    public RateLimitException(int statusCode, String message, String detail, String code) {
        super(statusCode, message == null ? "Error: " + statusCode : message, false, null, detail, code);
    }
}
