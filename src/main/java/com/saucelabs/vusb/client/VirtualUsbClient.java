/*
 * Boots the daemon: it checks the local adb version, reads its settings from environment
 * variables, then wires a REST client, a websocket client factory and a TCP server manager into a
 * route table that RestServer serves on localhost. The /sessions routes hand the user and key to
 * RestClient. The /connect and /disconnect routes start and stop a server in TcpServerManager for
 * one session, and /connections lists the port of each running server. A shutdown hook stops the
 * servers first and then the REST client.
 */
package com.saucelabs.vusb.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.saucelabs.vusb.client.models.ProxySettings;
import com.saucelabs.vusb.client.server.rest.Request;
import com.saucelabs.vusb.client.server.rest.RestClient;
import com.saucelabs.vusb.client.server.rest.RestServer;
import com.saucelabs.vusb.client.server.rest.RouteTable;
import com.saucelabs.vusb.client.server.rest.StaticDeviceRequest;
import com.saucelabs.vusb.client.server.tcp.TcpServerManager;
import com.saucelabs.vusb.client.server.websocket.WebSocketClientFactory;
import com.saucelabs.vusb.client.util.AdbVersionCheck;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts the daemon: the local REST API, which manages the sessions and the local adb forwarders of connected ones. */
public class VirtualUsbClient {

    private static final Logger log = LoggerFactory.getLogger(VirtualUsbClient.class);

    /**
     * Kept as a string because it is the fallback of getOrDefault on the environment map;
     * VUSB_PORT must parse as an int or main throws NumberFormatException.
     */
    private static final String DEFAULT_PORT = "7100";
    /**
     * Passed to TcpServerManager as the lowest port and the size of the port range for local adb
     * servers; how the range is counted is up to that class.
     */
    private static final int MIN_ADB_PORT = 7101;
    private static final int ADB_PORT_RANGE = 99;

    public static void main(String[] args) {
        // Runs first, ahead of reading any setting or binding any port.
        AdbVersionCheck.verifyAdbVersion();

        // All four must be set: setting throws IllegalStateException naming the first missing one,
        // before anything is started.
        final String username = setting("SAUCE_USERNAME");
        final String apiKey = setting("SAUCE_ACCESS_KEY");
        final String restEndpoint = setting("VUSB_REST_ENDPOINT");
        final String routerUrl = setting("VUSB_ROUTER_URL");
        final int port = Integer.parseInt(System.getenv().getOrDefault("VUSB_PORT", DEFAULT_PORT));

        // One mapper serves the REST client, the parsing of the POST /sessions body and
        // RestServer's JSON replies; Jdk8Module adds support for Optional and the other JDK 8
        // types.
        final ObjectMapper objectMapper = new ObjectMapper().registerModule(new Jdk8Module());
        final RestClient restClient = new RestClient(restEndpoint, objectMapper, proxySettings());
        // The websocket clients, the TCP servers and the REST server each get their own event loop
        // group.
        final WebSocketClientFactory webSocketClientFactory = new WebSocketClientFactory(NettyEventLoopGroupFactory.eventLoopGroup());
        final TcpServerManager tcpServerManager = new TcpServerManager(webSocketClientFactory, MIN_ADB_PORT, ADB_PORT_RANGE,
                NettyEventLoopGroupFactory.eventLoopGroup());

        final RouteTable routeTable = new RouteTable();
        // Handlers ignore the response object and return the body, which RestServer writes as
        // JSON.
        routeTable.addRoute(HttpMethod.GET, "/sessions", (request, response) -> restClient.getSessions(username, apiKey));
        routeTable.addRoute(HttpMethod.POST, "/sessions", (request, response) ->
                restClient.startSession(username, apiKey, objectMapper.readValue(request.body(), StaticDeviceRequest.class)));
        routeTable.addRoute(HttpMethod.DELETE, "/sessions", (request, response) ->
                restClient.deleteSession(username, apiKey, sessionId(request)));
        // Answers with the port that startTcpServer returns, wrapped in a one-key map.
        routeTable.addRoute(HttpMethod.POST, "/connect", (request, response) ->
                Map.of("port", tcpServerManager.startTcpServer(sessionId(request), username, apiKey, routerUrl)));
        // Echoes the session id back after stopping its server; what an unknown id does is up to
        // TcpServerManager.
        routeTable.addRoute(HttpMethod.POST, "/disconnect", (request, response) -> {
            final String sessionId = sessionId(request);
            tcpServerManager.stopTcpServer(sessionId);
            return Map.of("sessionId", sessionId);
        });
        // Maps each key of the manager's server map to that server's port.
        routeTable.addRoute(HttpMethod.GET, "/connections", (request, response) ->
                tcpServerManager.getTcpServers().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getPort())));

        // start blocks until the bind finishes and throws if it fails, so the hook is only added,
        // and the ready message only logged, once the API is listening.
        new RestServer(routeTable, objectMapper).start(NettyEventLoopGroupFactory.eventLoopGroup(), port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            tcpServerManager.stop();
            restClient.shutdown();
        }));
        log.info("Virtual USB client listening on http://localhost:{}", port);
    }

    /**
     * Only an absent variable counts as missing; an empty value is returned as it is.
     */
    private static String setting(String name) {
        final String value = System.getenv(name);
        if (value == null) {
            throw new IllegalStateException("The setting " + name + " is missing.");
        }
        return value;
    }

    /**
     * Without VUSB_PROXY_HOST this returns null, so no proxy is used. With it, VUSB_PROXY_PORT
     * becomes required and must be an int, while username and password may be null, in which case
     * hasAuth is false.
     */
    private static ProxySettings proxySettings() {
        final String host = System.getenv("VUSB_PROXY_HOST");
        if (host == null) {
            return null;
        }
        return new ProxySettings(host, Integer.parseInt(setting("VUSB_PROXY_PORT")),
                System.getenv("VUSB_PROXY_USERNAME"), System.getenv("VUSB_PROXY_PASSWORD"));
    }

    /**
     * With a repeated parameter the first value wins, e.g. ?sessionId=a&sessionId=b gives a. A
     * missing one throws IllegalArgumentException inside the route handler, which RestServer turns
     * into a 500 with that message.
     */
    private static String sessionId(Request request) {
        final List<String> sessionId = new QueryStringDecoder(request.request().uri()).parameters().get("sessionId");
        if (sessionId == null) {
            throw new IllegalArgumentException("The query parameter sessionId is missing.");
        }
        return sessionId.get(0);
    }
}
