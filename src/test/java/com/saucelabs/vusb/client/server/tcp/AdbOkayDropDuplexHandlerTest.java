package com.saucelabs.vusb.client.server.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.saucelabs.vusb.client.server.adb.AdbCommandType;
import com.saucelabs.vusb.client.server.adb.commands.AdbOkayCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbOpenCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbWriteCommand;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

class AdbOkayDropDuplexHandlerTest {

    private static final int CLIENT_ID = 5;
    private static final int DEVICE_ID = 9;

    @Test
    void answersAWriteOnAnAcknowledgedChannelAtOnceAndDropsTheDevicesLateOkay() {
        final EmbeddedChannel channel = new EmbeddedChannel(new AdbOkayDropDuplexHandler());

        // The client opens a stream with local id CLIENT_ID. The open is passed on unchanged.
        channel.writeInbound(new AdbOpenCommand(CLIENT_ID, 0, 0, 0, 0, null));
        assertEquals(AdbOpenCommand.class, channel.readInbound().getClass());
        // The device's OKAY for the open passes through and marks the stream as acknowledged.
        channel.writeOutbound(new AdbOkayCommand(DEVICE_ID, CLIENT_ID));
        assertOkay(channel.readOutbound());

        channel.writeInbound(new AdbWriteCommand(CLIENT_ID, DEVICE_ID, 2, 0, 0, Unpooled.wrappedBuffer(new byte[]{'h', 'i'})));
        // On an acknowledged stream the handler answers the write with an OKAY at once, from
        // DEVICE_ID to CLIENT_ID, before the device has replied.
        assertOkay(channel.readOutbound());
        assertEquals(AdbWriteCommand.class, channel.readInbound().getClass());

        // The device's own OKAY for that write is dropped, since the client already got one.
        channel.writeOutbound(new AdbOkayCommand(DEVICE_ID, CLIENT_ID));
        assertNull(channel.readOutbound());
    }

    private static void assertOkay(ByteBuf message) {
        // The outbound message is the encoded header: command, then arg0 as the device id, then
        // arg1 as the client id.
        assertEquals(AdbCommandType.CMD_OKAY.getValue(), message.readIntLE());
        assertEquals(DEVICE_ID, message.readIntLE());
        assertEquals(CLIENT_ID, message.readIntLE());
        message.release();
    }
}
