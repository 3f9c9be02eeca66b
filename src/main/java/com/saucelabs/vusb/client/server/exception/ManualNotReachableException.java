/*
 * Checked exception carrying a message and its underlying cause.
 */
package com.saucelabs.vusb.client.server.exception;

public class ManualNotReachableException extends Exception {

  public ManualNotReachableException(String message, Throwable e) {
    super(message, e);
  }
}
