/*
 * Holds an HTTP method, a path and a handler; matches needs method and path to be exactly equal,
 * so a request for /sessions?x=1 does not match /sessions.
 */
package com.saucelabs.vusb.client.server.rest;

import io.netty.handler.codec.http.HttpMethod;

public class Route {

    private final HttpMethod method;
    private final String path;
    private final Handler handler;

    public Route(HttpMethod method, String path, Handler handler) {
        this.method = method;
        this.path = path;
        this.handler = handler;
    }

    public boolean matches(HttpMethod method, String path) {
        return this.method.equals(method) && this.path.equals(path);
    }

    public Handler getHandler() {
        return handler;
    }
}
