/*
 * Handles one routed HTTP request, may set the response status, and returns a result.
 */
package com.saucelabs.vusb.client.server.rest;

public interface Handler {

    Object handle(Request request, Response response) throws Exception;
}
