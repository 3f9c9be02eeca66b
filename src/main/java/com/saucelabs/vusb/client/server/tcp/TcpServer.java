/*
 * Listens on one local port and bridges each accepted adb client connection to the router through
 * its own new WebSocket client. Bytes from the client are decoded into ADB commands, filtered by
 * AdbOkayDropDuplexHandler and sent over the WebSocket. Commands decoded from the WebSocket are
 * written back into the client's channel. start must run before stopTcpServer, because stopping
 * closes the listening channel that start sets. The whole server stops when a client disconnects,
 * when the WebSocket closes, when the handshake fails, or when the handshake is not done within a
 * minute.
 */
package com.saucelabs.vusb.client.server.tcp;

import com.saucelabs.vusb.client.NettyEventLoopGroupFactory;
import com.saucelabs.vusb.client.server.adb.codec.AdbCommandDecoder;
import com.saucelabs.vusb.client.server.websocket.WebSocketClient;
import com.saucelabs.vusb.client.server.websocket.WebSocketClientFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServer {

    private static final Logger log = LoggerFactory.getLogger(TcpServer.class);

    private final EventLoopGroup eventLoopGroup;
    private final WebSocketClientFactory webSocketClientFactory;

    private final int port;
    /**
     * Holds every accepted client socket so that stopTcpServer can close them all in one call.
     */
    private final ChannelGroup connectedClients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private Channel channel;

    public TcpServer(EventLoopGroup eventLoopGroup, WebSocketClientFactory webSocketClientFactory, int port) {
        this.eventLoopGroup = eventLoopGroup;
        this.webSocketClientFactory = webSocketClientFactory;
        this.port = port;
    }

    public void start(String username, String apiKey, String sessionId, String routerUrl) {
        log.info("starting local adb tcp forwarder on {}", port);

        final ServerBootstrap serverBootstrap = new ServerBootstrap().group(eventLoopGroup)
            .channel(NettyEventLoopGroupFactory.serverSocketChannelClass())
            .childHandler(new TcpServerSocketChannelInitializer(username, apiKey, sessionId, routerUrl))
            .childOption(ChannelOption.SO_KEEPALIVE, true);

        // syncUninterruptibly blocks until the bind finishes and rethrows any failure, such as the
        // port already being taken, so start either returns with the server bound or throws.
        final ChannelFuture sync = serverBootstrap.bind(port).syncUninterruptibly();

        this.channel = sync.channel();

        log.debug("adb tcp forwarder on {} is up", port);
    }

    void stopTcpServer() {
        // Each step waits at most 5 seconds. A timeout only logs a warning, and the clients are
        // still closed afterwards.
        if (!stop().awaitUninterruptibly(5, TimeUnit.SECONDS)) {
            log.warn("Stopping server in time failed.");
        }
        if (!closeClients().awaitUninterruptibly(5, TimeUnit.SECONDS)) {
            log.warn("Closing clients in time failed");
        }
    }

    private ChannelGroupFuture closeClients() {
        return connectedClients.close();
    }

    private ChannelFuture stop() {
        return channel.close();
    }

    public int getPort() {
        return port;
    }

    private class TcpServerSocketChannelInitializer extends ChannelInitializer<SocketChannel> {
        private final String username;
        private final String apiKey;
        private final String sessionId;
        private final String routerUrl;

        public TcpServerSocketChannelInitializer(String username, String apiKey, String sessionId, String routerUrl) {
            this.username = username;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
            this.routerUrl = routerUrl;
        }

        @Override
        protected void initChannel(SocketChannel ch) throws Exception {
            log.info("Client connected {}", ch);
            connectedClients.add(ch);
            final WebSocketClient webSocketClient = connectWebSocketClient(ch, routerUrl);
            // When this client socket closes, whether the client or stopTcpServer closed it, its
            // WebSocket is closed and the whole server stops, not just this connection.
            ch.closeFuture().addListener(future -> shutdown(webSocketClient));

            // The decoder runs first because both handlers after it expect decoded AdbCommand
            // objects rather than raw bytes.
            ch.pipeline().addLast(
                new AdbCommandDecoder(),
                new AdbOkayDropDuplexHandler(),
                new AdbCommandToWebSocketEncoder(webSocketClient)
            );
        }

        private void shutdown(WebSocketClient webSocketClient) {
            log.info("Shutting down connections for session {}.", sessionId);
            try {
                //try to send the close frame
                webSocketClient.close();
            } finally {
                stopTcpServer();
            }
        }

        private WebSocketClient connectWebSocketClient(SocketChannel ch, String routerUrl) throws Exception {
            WebSocketClient client = webSocketClientFactory.create(routerUrl);
            // The WebSocket pipeline decodes router frames into commands, and
            // AdbCommandToTcpChannel writes them into this client's channel, which forms the
            // return path.
            ChannelFuture connect = client.connect(username, apiKey, sessionId, new AdbCommandDecoder(), new AdbCommandToTcpChannel(ch));
            // This listener fires on any close of the WebSocket channel, including the close
            // triggered by shutdown, so stopTcpServer can run more than once for a single
            // disconnect.
            connect.channel().closeFuture().addListener(future -> {
                log.error("Websocket Connection closed remotely, stopping local adb server port {}", port);
                stopTcpServer();
            });

            // hold the adb client's messages until the handshake is done, without waiting on this event loop
            ch.config().setAutoRead(false);
            connect.addListener(future -> {
                if (connect.isSuccess()) {
                    log.info("Websocket client handshake ok {}", ch);
                    ch.config().setAutoRead(true);
                } else {
                    log.error("Cannot establish WebSocket connection to Sauce Labs.", connect.cause());
                    stopTcpServer();
                }
            });
            // After one minute, this check runs on the client's event loop and stops the server
            // only if the connect future has not completed. A completed future, whether it
            // succeeded or failed, was already handled by the listener above.
            ch.eventLoop().schedule(() -> {
                if (!connect.isDone()) {
                    log.error("Failed to establish WebSocket connection to Sauce Labs within 1 minute.");
                    stopTcpServer();
                }
            }, 1, TimeUnit.MINUTES);
            return client;
        }
    }
}
