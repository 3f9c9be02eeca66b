/*
 * Classifies an HTTP status code; integer division makes 200 through 299 successful, e.g. 204 /
 * 100 = 2.
 */
package com.saucelabs.vusb.client.server.rest;

public class HttpCode {

  private final int code;

  public HttpCode(int code) {

    this.code = code;
  }

  public boolean isSuccessful() {

    return code / 100 == 2;
  }

  public boolean isUnauthorized() {

    return code == 401;
  }
}
