package com.saucelabs.vusb.client.server.adb.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.saucelabs.vusb.client.server.adb.AdbCommandType;
import com.saucelabs.vusb.client.server.adb.commands.AdbCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbWriteCommand;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AdbCommandDecoderTest {

    @Test
    void waitsForTheWholeMessage() {
        final int write = AdbCommandType.CMD_WRTE.getValue();
        final EmbeddedChannel channel = new EmbeddedChannel(new AdbCommandDecoder());

        // The header announces 5 payload bytes, so with only these 24 bytes the decoder must emit
        // nothing.
        channel.writeInbound(Unpooled.buffer().writeIntLE(write).writeIntLE(3).writeIntLE(7).writeIntLE(5).writeIntLE(0).writeIntLE(~write));
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.copiedBuffer("hello", StandardCharsets.UTF_8));

        final AdbCommand command = channel.readInbound();
        assertEquals(AdbWriteCommand.class, command.getClass());
        assertEquals(3, command.getArg0());
        assertEquals(7, command.getArg1());
        assertEquals("hello", command.getPayloadBytes().toString(StandardCharsets.UTF_8));
        // The payload is a retained slice owned by the reader, so the test releases it.
        command.getPayloadBytes().release();
    }
}
