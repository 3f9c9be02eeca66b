package com.saucelabs.vusb.client.server.exception;

public class VirtualUsbServerException extends RuntimeException {
  public VirtualUsbServerException(String s, Throwable t) {
    super(s, t);
  }
}
