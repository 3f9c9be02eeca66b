/*
 * Checked exception raised with a message alone, or with the exception that caused the failure.
 */
package com.saucelabs.vusb.client.server.exception;

public class WebSocketConnectionFailedException extends Exception {
    public WebSocketConnectionFailedException(String message) {
        super(message);
    }

    public WebSocketConnectionFailedException(String message, Exception e) {
        super(message, e);
    }
}
