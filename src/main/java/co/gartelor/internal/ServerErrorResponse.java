/*
 * ErrorResponse whose message is always "Error: " plus the status code, with true passed and the
 * optional retryAfterSeconds forwarded.
 */
package co.gartelor.internal;

public final class ServerErrorResponse extends ErrorResponse {
    public ServerErrorResponse(int statusCode, Integer retryAfterSeconds, String detail, String code) {
        super(statusCode, "Error: " + statusCode, true, retryAfterSeconds, detail, code);
    }
}
