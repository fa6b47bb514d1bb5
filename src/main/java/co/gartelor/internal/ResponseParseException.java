/*
 * IOException whose message names the status and path, for example "Failed to parse response [500]
 * for /x", and which keeps the cause.
 */
package co.gartelor.internal;

import java.io.IOException;

public final class ResponseParseException extends IOException {
    public ResponseParseException(int statusCode, String path, Throwable cause) {
        super("Failed to parse response [" + statusCode + "] for " + path, cause);
    }
}
