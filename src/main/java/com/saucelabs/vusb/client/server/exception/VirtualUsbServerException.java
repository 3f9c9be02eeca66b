/*
 * Unchecked exception wrapping a message and cause, needing no throws clause.
 */
package com.saucelabs.vusb.client.server.exception;

public class VirtualUsbServerException extends RuntimeException {
  public VirtualUsbServerException(String message, Throwable cause) {
    super(message, cause);
  }
}
