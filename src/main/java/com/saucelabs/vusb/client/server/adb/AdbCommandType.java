/*
 * Names the ADB message commands; getValue gives the fixed int code that each one stands for.
 */
package com.saucelabs.vusb.client.server.adb;

public enum AdbCommandType {
    CMD_CNXN(0x4e584e43),
    CMD_AUTH(0x48545541),
    CMD_OPEN(0x4e45504f),
    CMD_OKAY(0x59414b4f),
    CMD_CLSE(0x45534c43),
    CMD_WRTE(0x45545257),
    CMD_SYNC(0x434e5953);

    private final int value;

    AdbCommandType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
