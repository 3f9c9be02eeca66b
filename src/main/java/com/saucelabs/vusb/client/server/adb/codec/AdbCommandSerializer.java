package com.saucelabs.vusb.client.server.adb.codec;

import com.saucelabs.vusb.client.server.adb.commands.AdbCommand;

import io.netty.buffer.ByteBuf;

/** Writes the 24 byte little endian header of an ADB message. */
public class AdbCommandSerializer {

    public static final int HEADER_LENGTH = 24;

    /**
     * Field order has to match the six reads in AdbCommandDecoder. data_length lands at byte
     * offset 12, where the decoder peeks.
     */
    public void writeHeader(AdbCommand cmd, ByteBuf buffer) {
        buffer.writeIntLE(cmd.getCommandType());
        buffer.writeIntLE(cmd.getArg0());
        buffer.writeIntLE(cmd.getArg1());
        buffer.writeIntLE(cmd.getData_length());
        buffer.writeIntLE(cmd.getCrc32());
        buffer.writeIntLE(cmd.getMagic());
    }
}
