/*
 * Represents one ADB message whose getCommandType reports the close command code; storage and
 * printing are inherited unchanged from AdbCommand.
 */
package com.saucelabs.vusb.client.server.adb.commands;

import com.saucelabs.vusb.client.server.adb.AdbCommandType;

import io.netty.buffer.ByteBuf;

public class AdbCloseCommand extends AdbCommand {
    public AdbCloseCommand(int arg0, int arg1, int data_length, int crc32, int magic, ByteBuf payload) {
        super(arg0, arg1, data_length, crc32, magic, payload);
    }

    public int getCommandType() {
        return AdbCommandType.CMD_CLSE.getValue();
    }
}
