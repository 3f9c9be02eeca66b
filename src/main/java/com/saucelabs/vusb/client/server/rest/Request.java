/*
 * Wraps a full Netty HTTP request; body() decodes all readable content as UTF-8 on each call,
 * without moving the buffer's reader index.
 */
package com.saucelabs.vusb.client.server.rest;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;

public class Request {

    private final FullHttpRequest request;

    public Request(FullHttpRequest request) {
        this.request = request;
    }

    public FullHttpRequest request() {
        return request;
    }

    public String body() {
        return request.content().toString(StandardCharsets.UTF_8);
    }
}
