/*
 * Creates one TcpServer per session on a free local port and keeps the servers in a map keyed by
 * session id. startTcpServer first opens a trial WebSocket connection and turns any failure into a
 * WebSocketConnectionFailedException with a readable message. It then searches from minPort up to
 * minPort + range inclusive, starts the server on the first free port and records it. Entries in
 * the map also make their ports count as taken in later searches.
 */
package com.saucelabs.vusb.client.server.tcp;

import com.saucelabs.vusb.client.server.exception.WebSocketConnectionFailedException;
import com.saucelabs.vusb.client.server.websocket.WebSocketClient;
import com.saucelabs.vusb.client.server.websocket.WebSocketClientFactory;

import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServerManager {

    private static final Logger log = LoggerFactory.getLogger(TcpServerManager.class);
    private final WebSocketClientFactory webSocketClientFactory;
    private final Map<String, TcpServer> tcpServers = new HashMap<>();
    private final int minPort;
    private final EventLoopGroup eventLoopGroup;
    private final int maxPort;

    public TcpServerManager(WebSocketClientFactory webSocketClientFactory, int minPort, int range, EventLoopGroup eventLoopGroup) {
        this.webSocketClientFactory = webSocketClientFactory;
        this.minPort = minPort;
        this.eventLoopGroup = eventLoopGroup;
        // The search includes maxPort, so a range of 0 allows exactly one port, minPort.
        this.maxPort = minPort + range;
    }

    public int startTcpServer(String sessionId, String username, String apiKey, String routerUrl) throws WebSocketConnectionFailedException {
        log.info("Starting tcp server for sessionId {}", sessionId);

        // The check runs before any port is chosen or bound, so a failed check throws without
        // adding a server to the map.
        checkWebsocketConnection(username, apiKey, sessionId, routerUrl);
        final int port = findFreePort(null, minPort, maxPort);

        TcpServer tcpServer = new TcpServer(eventLoopGroup, webSocketClientFactory, port);
        tcpServer.start(username, apiKey, sessionId, routerUrl);
        tcpServers.put(sessionId, tcpServer);

        log.info("Started tcp server for sessionId {} on port {}", sessionId, port);
        return port;
    }

    /**
     * Check if we are able to connect
     *
     * @param username  sauce labs username
     * @param apiKey    sauce labs apiKey
     * @param sessionId the uuid of the session
     * @param routerUrl the router url
     * @throws WebSocketConnectionFailedException if the websocket connection cannot be established
     */
    private void checkWebsocketConnection(String username, String apiKey, String sessionId, String routerUrl) throws WebSocketConnectionFailedException {
        log.debug("Checking websocket URL..");
        // try-with-resources closes the trial client after the check, whether the check passed or
        // failed.
        try (WebSocketClient webSocketClient = webSocketClientFactory.create(routerUrl)) {
            ChannelFuture handshakeFuture = webSocketClient.connect(username, apiKey, sessionId);
            // Waits at most 5 seconds for the connect future. A failed connect surfaces as an
            // ExecutionException and a slow one as a TimeoutException, and each is mapped to its
            // own message below.
            handshakeFuture.get(5, TimeUnit.SECONDS);
        } catch (URISyntaxException e) {
            throw new WebSocketConnectionFailedException(String.format("Unable to connect to WebSocket Url:'%s'. It seems like the URL is malformed.", routerUrl));
        } catch (ConnectException e) {
            throw new WebSocketConnectionFailedException(String.format("Unable to connect to WebSocket Url:'%s'. Please check your credentials, network and proxy settings.", routerUrl));
        } catch (SSLException e) {
            throw new WebSocketConnectionFailedException(String.format("Unable to connect to WebSocket Url:'%s'. SSL Exception.", routerUrl), e);
        } catch (WebSocketHandshakeException | ExecutionException e) {
            throw new WebSocketConnectionFailedException(String.format("Unable to connect to WebSocket Url:'%s'. Handshake failed with message: '%s'. Check that your sessionId '%s' is correct.", routerUrl, e.getMessage(), sessionId), e);
        } catch (TimeoutException e) {
            throw new WebSocketConnectionFailedException(String.format("Unable to connect to WebSocket Url:'%s'. TimeoutException, either the Server is currently not available or your USER API KEY is wrong. Please check it.", routerUrl), e);
        } catch (Exception e) {
            // Anything not matched above, including an InterruptedException from get, gets a
            // generic message with the exception's text.
            throw new WebSocketConnectionFailedException(String.format("Unable to connect to WebSocket Url:'%s'. Exception %s", routerUrl, e.getMessage()), e);
        }
        log.debug("WebSocket URL '{}' seems ok.", routerUrl);
    }

    public void stopTcpServer(String sessionId) {
        // The entry is removed before the server is stopped, so a repeated call for the same
        // session finds nothing and only logs.
        TcpServer server = tcpServers.remove(sessionId);
        if (server == null) {
            log.info("There is no TCP server for session {}.", sessionId);
        } else {
            log.info("Stop TCP server for session {}.", sessionId);
            server.stopTcpServer();
        }
    }

    public void stop() {
        log.info("Stopping TcpServerManager...");
        tcpServers.forEach((sessionId, tcpServer) ->  {
                    try {
                        // Each server is stopped inside its own try block, so one failure is
                        // logged and the loop goes on to the rest.
                        tcpServer.stopTcpServer();
                    } catch (Exception e) {
                        log.error("error closing TcpServer with sessionId {}", sessionId, e);
                    }
                }
        );
    }

    private int findFreePort(String host, int minPort, int maxPort) {
        // For example, with minPort 7000 and range 2, ports 7000, 7001 and 7002 are tried. If all
        // are taken, the next call has 7003 > 7002 and throws.
        if (minPort > maxPort) {
            throw new IllegalStateException("No free port could be found to open a server socket on localhost!");
        }

        try {
            // Is this port used from within a tracked server?
            if (!isPortUsed(minPort)) {
                // Open a socket to find out if this port is used from an other server or programm.
                new Socket(host, minPort).close();
            }
        } catch (Exception e) {
            // Any exception from the probe, such as a refused connection, is taken to mean the
            // port is free.
            return minPort;
        }

        minPort++;
        // Each port tried adds one level of recursion, so the depth is at most range + 1.
        return findFreePort(host, minPort, maxPort);
    }

    private boolean isPortUsed(int port) {
        return tcpServers.entrySet().stream().anyMatch(entry -> entry.getValue().getPort() == port);
    }

    public Map<String, TcpServer> getTcpServers() {
        return tcpServers;
    }
}
