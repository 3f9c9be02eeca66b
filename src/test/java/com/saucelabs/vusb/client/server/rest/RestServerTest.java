package com.saucelabs.vusb.client.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RestServerTest {

    @Test
    void dispatchesThroughTheRouteTable() {
        final RouteTable routeTable = new RouteTable();
        // The handler sets the status itself; the map it returns is written as the JSON body.
        routeTable.addRoute(HttpMethod.POST, "/echo", (request, response) -> {
            response.setHttpResponseStatus(HttpResponseStatus.CREATED);
            return Map.of("body", request.body());
        });
        routeTable.addRoute(HttpMethod.GET, "/fails", (request, response) -> {
            throw new IllegalStateException("backend said no");
        });
        final RestServer restServer = new RestServer(routeTable, new ObjectMapper());

        // The query string plays no part in matching the route.
        assertAnswer(restServer, HttpMethod.POST, "/echo?sessionId=1", HttpResponseStatus.CREATED, "{\"body\":\"hi\"}");
        // Routes match on method and path together, so a GET on a POST-only path gives 404 with a
        // JSON message.
        assertAnswer(restServer, HttpMethod.GET, "/echo", HttpResponseStatus.NOT_FOUND, "{\"message\":\"No route for GET /echo\"}");
        // The thrown exception's message becomes the body of a 500 answer.
        assertAnswer(restServer, HttpMethod.GET, "/fails", HttpResponseStatus.INTERNAL_SERVER_ERROR, "{\"message\":\"backend said no\"}");
    }

    private static void assertAnswer(RestServer restServer, HttpMethod method, String uri, HttpResponseStatus status, String body) {
        final DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri);
        // Every request carries the body "hi", which the echo route returns.
        request.content().writeCharSequence("hi", StandardCharsets.UTF_8);
        // Each call gets a fresh channel, so no answer from an earlier request can be read here.
        final EmbeddedChannel channel = new EmbeddedChannel(restServer);
        channel.writeInbound(request);
        final FullHttpResponse response = channel.readOutbound();
        assertEquals(status, response.status());
        assertEquals(body, response.content().toString(StandardCharsets.UTF_8));
        response.release();
    }
}
