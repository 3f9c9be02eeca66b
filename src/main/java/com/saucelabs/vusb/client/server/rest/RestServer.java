/*
 * Serves the local REST API over HTTP on localhost with netty. Each connection gets a codec, an
 * aggregator and then this one shared handler, which looks up the route by method and URI in the
 * RouteTable, calls its handler and writes the returned value as JSON. An unknown route gets 404
 * and a handler exception gets 500, both with a message body. Every response closes its
 * connection, so each request needs a connection of its own.
 */
package com.saucelabs.vusb.client.server.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.saucelabs.vusb.client.NettyEventLoopGroupFactory;
import com.saucelabs.vusb.client.server.exception.VirtualUsbServerException;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The local REST API: each request goes to the handler of its route in the {@link RouteTable}, answered as JSON. */
@ChannelHandler.Sharable
public class RestServer extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(RestServer.class);

    private final RouteTable routeTable;
    private final ObjectMapper objectMapper;

    public RestServer(RouteTable routeTable, ObjectMapper objectMapper) {
        this.routeTable = routeTable;
        this.objectMapper = objectMapper;
    }

    /**
     * Blocks until the bind completes, without reacting to interrupts, and throws
     * VirtualUsbServerException with the cause if the port cannot be bound; the server listens
     * only on the localhost address.
     */
    public void start(EventLoopGroup eventLoopGroup, int port) {
        final ChannelFuture bind = new ServerBootstrap().group(eventLoopGroup)
                .channel(NettyEventLoopGroupFactory.serverSocketChannelClass())
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The aggregator merges a request of up to 1 MiB (1024 * 1024 bytes) into
                        // one FullHttpRequest, and a larger one is refused before it gets here.
                        // The same handler instance can sit in every channel because it is marked
                        // Sharable and its fields are set once in the constructor.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1024 * 1024), RestServer.this);
                    }
                })
                .bind("localhost", port)
                .awaitUninterruptibly();
        if (!bind.isSuccess()) {
            throw new VirtualUsbServerException("Could not start the REST API on port " + port, bind.cause());
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        final Response response = new Response();
        // The full URI, query string included, goes to findRoute; how the query string is treated
        // depends on RouteTable.
        final Route route = routeTable.findRoute(request.method(), request.uri());
        Object body;
        if (route == null) {
            response.setHttpResponseStatus(HttpResponseStatus.NOT_FOUND);
            body = Map.of("message", "No route for " + request.method() + " " + request.uri());
        } else {
            try {
                // From the Response the handler gets, only the status is used afterwards; the
                // handler's return value becomes the body.
                body = route.getHandler().handle(new Request(request), response);
            } catch (Exception e) {
                log.error("{} {} failed", request.method(), request.uri(), e);
                response.setHttpResponseStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                // Map.of rejects null values, so String.valueOf turns a null exception message
                // into the string "null" instead of throwing here.
                body = Map.of("message", String.valueOf(e.getMessage()));
            }
        }
        // The body is serialized whole before the headers are set, so CONTENT_LENGTH can be taken
        // from its byte count.
        final FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                response.getHttpResponseStatus(), Unpooled.wrappedBuffer(objectMapper.writeValueAsBytes(body)));
        httpResponse.headers()
                .set(HttpHeaderNames.CONTENT_TYPE, "application/json")
                .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
                .setInt(HttpHeaderNames.CONTENT_LENGTH, httpResponse.content().readableBytes());
        // Closing the channel after the write matches the Connection: close header sent with the
        // response.
        ctx.writeAndFlush(httpResponse).addListener(ChannelFutureListener.CLOSE);
    }
}
