/*
 * Holds the header fields and optional payload of one ADB message; each subclass supplies its
 * command code through getCommandType. Only the two args can change after construction, through
 * their setters; length, checksum, magic and payload stay fixed, and payload may be null.
 */
package com.saucelabs.vusb.client.server.adb.commands;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;

public class AdbCommand {
    protected int arg0;
    protected int arg1;
    protected final int data_length;
    protected final int crc32;
    protected final int magic;
    protected final ByteBuf payload;

    public AdbCommand(int arg0, int arg1, int data_length, int crc32, int magic, ByteBuf payload) {
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.data_length = data_length;
        this.crc32 = crc32;
        this.magic = magic;
        this.payload = payload;
    }

    public String toString() {
        // getCharSequence reads absolute positions from index 0 in the platform default charset,
        // leaving both buffer indices unchanged.
        final CharSequence payloadString = payload == null ? "null payload" : payload.getCharSequence(0, payload.readableBytes(), Charset.defaultCharset());
        return String.format("%s{Arg0:0x%08X,Arg1:0x%08X,DL:%d,CRC:0x%08X,MAGIC:0x%08X,payload:'%s'}",getClass().getSimpleName(),
                arg0, arg1, data_length, crc32, magic,payloadString);
    }

    public ByteBuf getPayloadBytes() {
        return payload;
    }

    public int getArg0() {
        return arg0;
    }

    public int getArg1() {
        return arg1;
    }

    public int getData_length() {
        return data_length;
    }

    public int getCrc32() {
        return crc32;
    }

    public int getMagic() {
        return magic;
    }

    /**
     * The base class has no command code, so calling this on a plain AdbCommand throws; subclasses
     * override it.
     */
    public int getCommandType() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    public void setArg0(int arg0) {
        this.arg0 = arg0;
    }

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }
}
