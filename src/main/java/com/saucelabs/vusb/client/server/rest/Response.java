/*
 * Mutable status holder a handler can change; it starts as 200 OK, so a handler that never sets it
 * reports success.
 */
package com.saucelabs.vusb.client.server.rest;

import io.netty.handler.codec.http.HttpResponseStatus;

public class Response {
    private HttpResponseStatus httpResponseStatus = HttpResponseStatus.OK;

    public HttpResponseStatus getHttpResponseStatus() {
        return httpResponseStatus;
    }

    public void setHttpResponseStatus(HttpResponseStatus httpResponseStatus) {
        this.httpResponseStatus = httpResponseStatus;
    }
}
