/*
 * Opens one websocket connection per session to the router, authenticated with basic auth, and
 * exchanges binary frames on it. connect dials the host with netty, through TLS when a context is
 * given, then adds HandshakeHandler and the caller's handlers and starts the handshake. The
 * returned promise succeeds when the upgrade response is accepted, and fails on a rejected
 * upgrade, an error, or the channel closing first. After that, each binary frame's payload goes to
 * the caller's handlers, and writeAndFlush wraps outgoing bytes in binary frames. connect must run
 * before writeAndFlush, which uses the channel that connect sets.
 */
package com.saucelabs.vusb.client.server.websocket;

import com.saucelabs.vusb.client.NettyEventLoopGroupFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.util.ReferenceCountUtil;

import java.net.ConnectException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A websocket connection to the router for one session, carrying ADB messages in binary frames. */
public class WebSocketClient implements AutoCloseable {

    /**
     * 1 MiB, the largest incoming frame payload that the handshaker's frame decoder accepts.
     */
    private static final int MAX_FRAME_PAYLOAD_LENGTH = 1024 * 1024;

    private final URI routerUri;
    private final SslContext sslContext;
    private final EventLoopGroup eventLoopGroup;
    /**
     * Set by connect; close does nothing while it is still null.
     */
    private Channel channel;

    WebSocketClient(URI routerUri, SslContext sslContext, EventLoopGroup eventLoopGroup) {
        this.routerUri = routerUri;
        this.sslContext = sslContext;
        this.eventLoopGroup = eventLoopGroup;
    }

    /**
     * Connects to the router for the session and starts the handshake.
     *
     * @param handlers get the payload of each binary frame as a {@link ByteBuf}
     * @return the future of the handshake, whose channel is the websocket channel
     */
    public ChannelFuture connect(String username, String apiKey, String sessionId, ChannelHandler... handlers)
            throws InterruptedException, ConnectException {
        // The session id is appended as one more path segment, e.g. a router URI ending in /router
        // and the id abc give .../router/abc.
        final URI uri = URI.create(routerUri + "/" + sessionId);
        // Without an explicit port, 443 is used when a TLS context is set and 80 otherwise; the
        // URI scheme itself is not consulted.
        final int port = uri.getPort() != -1 ? uri.getPort() : sslContext != null ? 443 : 80;
        // Basic auth value: user and key joined by a colon, encoded as UTF-8, then as Base64.
        final String credentials = Base64.getEncoder().encodeToString((username + ":" + apiKey).getBytes(StandardCharsets.UTF_8));
        // No subprotocol and no extensions are requested, and the Authorization header rides on
        // the upgrade request.
        final WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false,
                new DefaultHttpHeaders().set(HttpHeaderNames.AUTHORIZATION, "Basic " + credentials), MAX_FRAME_PAYLOAD_LENGTH);

        // sync waits for the TCP connect, so a refused connection throws here rather than failing
        // the returned future. Until the handlers below are added, the pipeline holds only the
        // optional TLS handler, the HTTP codec and the aggregator.
        channel = new Bootstrap().group(eventLoopGroup)
                .channel(NettyEventLoopGroupFactory.socketChannelClass())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (sslContext != null) {
                            ch.pipeline().addLast(sslContext.newHandler(ch.alloc(), uri.getHost(), port));
                        }
                        // 8192 bytes caps the aggregated HTTP response to the upgrade request.
                        ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(8192));
                    }
                })
                .connect(uri.getHost(), port)
                .sync()
                .channel();
        // The handshake handler goes ahead of the caller's handlers so they only get frame
        // payloads. When finishHandshake succeeds, netty swaps the HTTP handlers for websocket
        // frame handlers.
        final ChannelPromise handshakeFuture = channel.newPromise();
        channel.pipeline().addLast(new HandshakeHandler(handshaker, handshakeFuture)).addLast(handlers);
        // Sends the upgrade request; HandshakeHandler reads the answer and completes the promise.
        handshaker.handshake(channel);
        return handshakeFuture;
    }

    public void writeAndFlush(ByteBuf buffer) {
        // The buffer goes into the frame and is written asynchronously; the write's future is not
        // handed back to the caller.
        channel.writeAndFlush(new BinaryWebSocketFrame(buffer));
    }

    @Override
    public void close() {
        if (channel != null) {
            // The channel closes once the close frame is written, without waiting for the router's
            // answer to it.
            channel.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** Finishes the handshake, then hands on the payload of binary frames and closes on a close frame. */
    private static class HandshakeHandler extends ChannelInboundHandlerAdapter {

        private final WebSocketClientHandshaker handshaker;
        private final ChannelPromise handshakeFuture;

        HandshakeHandler(WebSocketClientHandshaker handshaker, ChannelPromise handshakeFuture) {
            this.handshaker = handshaker;
            this.handshakeFuture = handshakeFuture;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // The first message is the whole upgrade response, as the aggregator delivers it. It
            // is released here in every case, because no later handler sees it.
            if (!handshaker.isHandshakeComplete()) {
                try {
                    handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
                    handshakeFuture.setSuccess();
                } catch (WebSocketHandshakeException e) {
                    // A rejected upgrade fails the promise and closes the channel, so the caller's
                    // handlers never get a frame.
                    handshakeFuture.setFailure(e);
                    ctx.close();
                } finally {
                    ReferenceCountUtil.release(msg);
                }
            } else if (msg instanceof BinaryWebSocketFrame) {
                // Only the frame's content goes on, sharing the frame's reference count, so the
                // next handler owns that ByteBuf and must release it.
                ctx.fireChannelRead(((BinaryWebSocketFrame) msg).content());
            } else {
                // Text, ping and pong frames are dropped without reply; a close frame also closes
                // the channel without sending a close frame back.
                if (msg instanceof CloseWebSocketFrame) {
                    ctx.close();
                }
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // tryFailure rather than setFailure, because the promise may already have succeeded
            // when an exception comes after the handshake.
            handshakeFuture.tryFailure(cause);
            ctx.close();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // A channel that closes before the handshake ends fails the promise. After a finished
            // handshake tryFailure does nothing, and the event still reaches the caller's
            // handlers.
            handshakeFuture.tryFailure(new ClosedChannelException());
            ctx.fireChannelInactive();
        }
    }
}
