package com.saucelabs.vusb.client.server.adb.codec;

import com.saucelabs.vusb.client.server.adb.AdbCommandType;
import com.saucelabs.vusb.client.server.adb.commands.AdbAuthCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbCloseCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbConnectionCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbOkayCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbOpenCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbSyncCommand;
import com.saucelabs.vusb.client.server.adb.commands.AdbWriteCommand;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.List;

/** Decodes whole ADB messages, header and payload, into the {@link AdbCommand} of their command. */
public class AdbCommandDecoder extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // The length is peeked at byte offset 12 without moving the reader index. Returning here
        // leaves the bytes buffered, and ByteToMessageDecoder calls again once more arrive. So a
        // message is never emitted until its header and all its payload are in.
        if (in.readableBytes() < AdbCommandSerializer.HEADER_LENGTH
                || in.readableBytes() < AdbCommandSerializer.HEADER_LENGTH + in.getIntLE(in.readerIndex() + 12)) {
            return;
        }
        final int command = in.readIntLE();
        final int arg0 = in.readIntLE();
        final int arg1 = in.readIntLE();
        final int dataLength = in.readIntLE();
        final int crc32 = in.readIntLE();
        final int magic = in.readIntLE();
        // The slice shares the input's memory and is retained, so whoever consumes the command has
        // to release it. A data length of zero gives a null payload, not an empty buffer.
        final ByteBuf payload = dataLength > 0 ? in.readRetainedSlice(dataLength) : null;
        out.add(create(command, arg0, arg1, dataLength, crc32, magic, payload));
    }

    private static AdbCommand create(int command, int arg0, int arg1, int dataLength, int crc32, int magic, ByteBuf payload) {
        // An unknown command value fails the decode with a DecoderException rather than being
        // passed on.
        final AdbCommandType type = Arrays.stream(AdbCommandType.values())
                .filter(t -> t.getValue() == command)
                .findFirst()
                .orElseThrow(() -> new DecoderException(String.format("Unknown ADB command 0x%08X", command)));
        switch (type) {
            case CMD_CNXN:
                return new AdbConnectionCommand(arg0, arg1, dataLength, crc32, magic, payload);
            case CMD_AUTH:
                return new AdbAuthCommand(arg0, arg1, dataLength, crc32, magic, payload);
            case CMD_OPEN:
                return new AdbOpenCommand(arg0, arg1, dataLength, crc32, magic, payload);
            case CMD_OKAY:
                return new AdbOkayCommand(arg0, arg1, dataLength, crc32, magic, payload);
            case CMD_CLSE:
                return new AdbCloseCommand(arg0, arg1, dataLength, crc32, magic, payload);
            case CMD_WRTE:
                return new AdbWriteCommand(arg0, arg1, dataLength, crc32, magic, payload);
            // Any known type other than the six above becomes an AdbSyncCommand.
            default:
                return new AdbSyncCommand(arg0, arg1, dataLength, crc32, magic, payload);
        }
    }
}
