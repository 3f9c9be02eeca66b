/*
 * Tracks, for each ADB stream id, whether an OKAY for its OPEN has already gone out, and uses that
 * to answer and filter OKAY messages. An inbound OPEN registers the id as not yet acknowledged.
 * The first outbound OKAY marks it acknowledged, and a CLOSE in either direction forgets it. After
 * that, each inbound WRITE on the stream is answered at once with an OKAY built here, and later
 * OKAYs written toward the socket are dropped. Outbound commands are serialized to byte buffers
 * here, and every inbound command is still passed on to the next handler.
 */
package com.saucelabs.vusb.client.server.tcp;

import com.saucelabs.vusb.client.server.adb.codec.AdbCommandSerializer;
import com.saucelabs.vusb.client.server.adb.commands.AdbCloseCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbOkayCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbOpenCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbWriteCommand;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters OKAY messages and drops them if they come too late.
 * <p>
 * It implements a very naive concurrent update of the current
 * status of each channel to react on OKAY coming too late.
 */
public class AdbOkayDropDuplexHandler extends ChannelDuplexHandler {

    private static final AdbCommandSerializer serializer = new AdbCommandSerializer();
    private static final Logger log = LoggerFactory.getLogger(AdbOkayDropDuplexHandler.class);
    /**
     * Keys come from arg0 of inbound commands and arg1 of outbound ones. A value of false means
     * the stream has been opened but not yet acknowledged; true means it has been acknowledged.
     */
    private final Map<ChannelId, AtomicBoolean> openChannels = new ConcurrentHashMap<>();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof AdbCommand)) {
            throw new IllegalStateException(String.format("Non AdbCommand was passed to the pipeline. Object: %s", msg));
        }
        AdbCommand cmd = (AdbCommand) msg;
        final ChannelId channelId = new ChannelId(cmd.getArg0());
        if (cmd instanceof AdbOpenCommand) {
            log.debug("Channel opened {}", msg);
            openChannelToBeAck(channelId);
        } else if (cmd instanceof AdbWriteCommand) {
            if (isChannelAlreadyOpen(channelId)) {
                // The arguments are swapped, so the reply's arg0 and arg1 are the WRITE's arg1 and
                // arg0. The reply is written through ctx, which starts below this handler, so this
                // handler's own write filter never sees or drops it.
                final AdbCommand adbCommand = new AdbOkayCommand(cmd.getArg1(), cmd.getArg0());
                writeAdbCommand(adbCommand, ctx);
            }
        } else if (cmd instanceof AdbCloseCommand) {
            log.debug("Channel closed {}", msg);
            closeChannel(channelId);
        }
        super.channelRead(ctx, msg);
    }


    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (!(msg instanceof AdbCommand)) {
            throw new IllegalStateException(String.format("Non AdbCommand was passed to the pipeline. Object: %s", msg));
        }
        AdbCommand cmd = (AdbCommand) msg;
        ChannelId channelId = new ChannelId(cmd.getArg1());

        if (cmd instanceof AdbOkayCommand) {
            if (isChannelAlreadyOpen(channelId)) {
                // We already sent the OKAY once, skip it this time
                return;
            } else {
                // An OKAY for an id that no OPEN registered, or that a CLOSE already removed, also
                // reaches this branch. It is logged and still written, but nothing is recorded for
                // it.
                ackOpenChannel(channelId);
            }
        } else if (cmd instanceof AdbCloseCommand) {
            closeChannel(channelId);
            log.debug("Channel closed {}", cmd);
        }
        writeAdbCommand(cmd, ctx);
    }


    private void writeAdbCommand(AdbCommand cmd, ChannelHandlerContext ctx) {
        final ByteBuf buffer = ctx.alloc().buffer(AdbCommandSerializer.HEADER_LENGTH + cmd.getData_length(), AdbCommandSerializer.HEADER_LENGTH + cmd.getData_length());
        serializer.writeHeader(cmd, buffer);
        if (cmd.getData_length() > 0) {
            buffer.writeBytes(cmd.getPayloadBytes());
            // The payload is copied before its source buffer is released. Commands whose data
            // length is zero write only the header.
            cmd.getPayloadBytes().release();
        }
        ctx.writeAndFlush(buffer);
    }

    private boolean isChannelAlreadyOpen(ChannelId channelId) {
        final AtomicBoolean isOpen = openChannels.get(channelId);
        // A missing entry, whether because no OPEN was seen or because a CLOSE removed it, counts
        // as not open.
        if (isOpen == null) {
            log.debug("Okay message arrived for an unknown channel {}", channelId);
            return false;
        }
        return isOpen.get();
    }

    private void openChannelToBeAck(ChannelId channelId) {
        openChannels.put(channelId, new AtomicBoolean(false));
    }

    private void ackOpenChannel(ChannelId channelId) {
        AtomicBoolean isOpen = openChannels.get(channelId);
        if (isOpen == null) {
            log.debug("Okay message arrived for an unknown channel {}", channelId);
        } else {
            isOpen.set(true);
        }
    }

    private void closeChannel(ChannelId channelId) {
        openChannels.remove(channelId);
    }
}
