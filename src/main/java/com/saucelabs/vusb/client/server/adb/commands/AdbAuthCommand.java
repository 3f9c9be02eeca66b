/*
 * Represents one ADB message whose getCommandType reports the auth command, and overrides toString
 * to show the payload as hex instead of the text decoding AdbCommand uses.
 */
package com.saucelabs.vusb.client.server.adb.commands;

import com.saucelabs.vusb.client.server.adb.AdbCommandType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class AdbAuthCommand extends AdbCommand {
    public AdbAuthCommand(int arg0, int arg1, int data_length, int crc32, int magic, ByteBuf payload) {
        super(arg0, arg1, data_length, crc32, magic, payload);
    }

    public String toString() {
        // hexDump covers only the readable bytes and leaves the buffer indices unchanged; a null
        // payload prints as null.
        final String payloadString = payload == null ? "null" : ByteBufUtil.hexDump(payload);
        return String.format("%s{Arg0:0x%08X,Arg1:0x%08X,DL:%d,CRC:0x%08X,MAGIC:0x%08X,payloadhex:%s}",getClass().getSimpleName(),
                arg0, arg1, data_length, crc32, magic,payloadString);
    }

    public int getCommandType() {
        return AdbCommandType.CMD_AUTH.getValue();
    }
}
