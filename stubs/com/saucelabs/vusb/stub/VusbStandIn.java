/*
 * Stand-in for the Sauce Labs Virtual USB backend, its websocket router and the real device behind it, none of
 * which can be had here. One small server on one port:
 * - backend: the three REST calls of RestClient, with basic auth against its own user and key and the
 *   Virtual-USB-Client-Version header required; sessions are kept in memory.
 * - router: a websocket handshake on /router/SESSION_ID, taken only with its user and key for a session it started.
 * - device: answers ADB in binary frames as a device would; OPEN shell:CMD runs CMD with /bin/sh on this machine.
 * Start: java -cp target/virtual-usb-client.jar stubs/com/saucelabs/vusb/stub/VusbStandIn.java PORT
 * with SAUCE_USERNAME and SAUCE_ACCESS_KEY set to its user and key.
 */
package com.saucelabs.vusb.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VusbStandIn {

    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int MAX_PAYLOAD = 4096;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Map<String, ObjectNode> sessions = new ConcurrentHashMap<>();
    private final String authorization;

    public VusbStandIn(String username, String accessKey) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + accessKey).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) {
        final int port = new VusbStandIn(System.getenv("SAUCE_USERNAME"), System.getenv("SAUCE_ACCESS_KEY")).start(Integer.parseInt(args[0]));
        System.out.println("Virtual USB stand-in listening on http://localhost:" + port);
    }

    /** Serves on the port (0: any free one) and returns it. */
    public int start(int port) {
        return ((InetSocketAddress) new ServerBootstrap().group(new NioEventLoopGroup(2))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new Backend());
                    }
                })
                .bind("localhost", port).syncUninterruptibly().channel().localAddress()).getPort();
    }

    private class Backend extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            // a request that came through a proxy names the whole URL
            final QueryStringDecoder decoder = new QueryStringDecoder(URI.create(request.uri()));
            final String sessionId = decoder.parameters().getOrDefault("sessionId", List.of("")).get(0);
            if (!authorization.equals(request.headers().get(HttpHeaderNames.AUTHORIZATION))) {
                reply(ctx, HttpResponseStatus.UNAUTHORIZED, message("Unauthorized"));
            } else if (decoder.path().startsWith("/router/")) {
                handshake(ctx, request, decoder.path().substring("/router/".length()));
            } else if (!request.headers().contains("Virtual-USB-Client-Version")) {
                reply(ctx, HttpResponseStatus.BAD_REQUEST, message("The Virtual-USB-Client-Version header is required."));
            } else if (decoder.path().equals("/api/rest/virtualusb/sessions") && request.method().name().equals("GET")) {
                reply(ctx, HttpResponseStatus.OK, objectMapper.createObjectNode().set("sessions", objectMapper.valueToTree(sessions.values())));
            } else if (decoder.path().equals("/api/rest/virtualusb/static") && request.method().name().equals("POST")) {
                final ObjectNode session = (ObjectNode) objectMapper.readTree(request.content().toString(StandardCharsets.UTF_8));
                if (session.path("deviceName").asText().isBlank()) {
                    reply(ctx, HttpResponseStatus.BAD_REQUEST, message("The deviceName must not be blank."));
                    return;
                }
                session.put("sessionId", UUID.randomUUID().toString());
                sessions.put(session.get("sessionId").asText(), session);
                reply(ctx, HttpResponseStatus.OK, session);
            } else if (decoder.path().equals("/api/rest/virtualusb/session") && request.method().name().equals("DELETE")) {
                if (sessions.remove(sessionId) == null) {
                    reply(ctx, HttpResponseStatus.NOT_FOUND, message("Unknown sessionId '" + sessionId + "'."));
                } else {
                    reply(ctx, HttpResponseStatus.OK, objectMapper.createObjectNode().put("sessionId", sessionId));
                }
            } else {
                reply(ctx, HttpResponseStatus.NOT_FOUND, message("Not found"));
            }
        }

        private void handshake(ChannelHandlerContext ctx, FullHttpRequest request, String sessionId) {
            if (!sessions.containsKey(sessionId)) {
                reply(ctx, HttpResponseStatus.NOT_FOUND, message("Unknown sessionId '" + sessionId + "'."));
                return;
            }
            ctx.pipeline().replace(this, "device", new Device());
            new WebSocketServerHandshakerFactory("ws://" + request.headers().get(HttpHeaderNames.HOST) + request.uri(), null, false, 1 << 20)
                    .newHandshaker(request).handshake(ctx.channel(), request);
        }

        private JsonNode message(String message) {
            return objectMapper.createObjectNode().put("message", message);
        }

        private void reply(ChannelHandlerContext ctx, HttpResponseStatus status, JsonNode body) {
            final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(body.toString(), StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json").set(HttpHeaderNames.CONNECTION, "close")
                    .setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** The device: one ADB message a binary frame each way. */
    private static class Device extends SimpleChannelInboundHandler<WebSocketFrame> {
        private int nextLocalId = 1;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
            if (frame instanceof CloseWebSocketFrame) {
                ctx.writeAndFlush(frame.retain()).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            if (!(frame instanceof BinaryWebSocketFrame)) {
                return;
            }
            final ByteBuf in = frame.content();
            final int command = in.readIntLE(), arg0 = in.readIntLE(), arg1 = in.readIntLE(), length = in.readIntLE();
            final String data = in.skipBytes(8).readCharSequence(length, StandardCharsets.UTF_8).toString().replace("\0", "");
            if (command == CNXN) {
                send(ctx, CNXN, 0x01000001, MAX_PAYLOAD, "device::".getBytes(StandardCharsets.UTF_8));
            } else if (command == OPEN && data.startsWith("shell:")) {
                final int localId = nextLocalId++;
                send(ctx, OKAY, localId, arg0, new byte[0]);
                final Process process = new ProcessBuilder("/bin/sh", "-c", data.substring("shell:".length()))
                        .redirectErrorStream(true).start();
                final byte[] output = process.getInputStream().readAllBytes();
                for (int offset = 0; offset < output.length; offset += MAX_PAYLOAD) {
                    send(ctx, WRTE, localId, arg0, Arrays.copyOfRange(output, offset, Math.min(output.length, offset + MAX_PAYLOAD)));
                }
                send(ctx, CLSE, localId, arg0, new byte[0]);
            } else if (command == OPEN) {
                send(ctx, CLSE, 0, arg0, new byte[0]);
            } else if (command == WRTE) {
                send(ctx, OKAY, arg1, arg0, new byte[0]);
            } else if (command == CLSE) {
                send(ctx, CLSE, arg1, arg0, new byte[0]);
            }
        }

        private static void send(ChannelHandlerContext ctx, int command, int arg0, int arg1, byte[] data) {
            int checksum = 0;
            for (byte b : data) {
                checksum += b & 0xff;
            }
            ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.buffer(24 + data.length)
                    .writeIntLE(command).writeIntLE(arg0).writeIntLE(arg1).writeIntLE(data.length)
                    .writeIntLE(checksum).writeIntLE(~command).writeBytes(data)));
        }
    }
}
