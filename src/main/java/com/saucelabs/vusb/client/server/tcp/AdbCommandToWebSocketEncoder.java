/*
 * Serializes each ADB command read from the adb client into a single buffer, header first and then
 * payload, and hands it to the WebSocket client that leads to the router.
 */
package com.saucelabs.vusb.client.server.tcp;

import com.saucelabs.vusb.client.server.adb.codec.AdbCommandSerializer;
import com.saucelabs.vusb.client.server.adb.commands.AdbCommand;
import com.saucelabs.vusb.client.server.websocket.WebSocketClient;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Encoder for Messages received from adb over a TCP Socket to be send to the VUSBRouter over a websocket */
public class AdbCommandToWebSocketEncoder extends SimpleChannelInboundHandler<AdbCommand> {

    private static final Logger log = LoggerFactory.getLogger(AdbCommandToWebSocketEncoder.class);

    private final WebSocketClient webSocketClient;

    private static final AdbCommandSerializer serializer = new AdbCommandSerializer();

    public AdbCommandToWebSocketEncoder(WebSocketClient webSocketClient) {
        this.webSocketClient = webSocketClient;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, AdbCommand cmd) {
        // Capacity and maximum capacity are both set to header length plus data length, so the
        // buffer holds exactly one command; for example, a 10-byte payload gives HEADER_LENGTH +
        // 10.
        ByteBuf buffer = ctx.alloc().buffer(AdbCommandSerializer.HEADER_LENGTH + cmd.getData_length(), AdbCommandSerializer.HEADER_LENGTH + cmd.getData_length());
        serializer.writeHeader(cmd, buffer);
        log.trace("[{}] sending to vusbrouter over websocket {}", ctx.channel().id(), cmd);

        // A command whose data length is zero is sent as a header only, and its payload is neither
        // read nor released.
        if (cmd.getData_length() > 0) {
            buffer.writeBytes(cmd.getPayloadBytes());
            // The bytes have just been copied into the new buffer, so the command's own payload
            // buffer is released here.
            cmd.getPayloadBytes().release();
        }
        webSocketClient.writeAndFlush(buffer);
    }
}
