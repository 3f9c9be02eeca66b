/*
 * Forwards each ADB command this handler receives, unchanged, to the adb client's socket channel
 * given at construction.
 */
package com.saucelabs.vusb.client.server.tcp;

import com.saucelabs.vusb.client.server.adb.commands.AdbCommand;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class AdbCommandToTcpChannel extends SimpleChannelInboundHandler<AdbCommand> {

    private final Channel tcpServerChannel;

    public AdbCommandToTcpChannel(Channel tcpServerChannel) {
        this.tcpServerChannel = tcpServerChannel;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, AdbCommand msg) throws Exception {
        // Channel.writeAndFlush enters that channel's pipeline at its tail, so the command still
        // passes through that pipeline's outbound handlers.
        tcpServerChannel.writeAndFlush(msg);
    }
}
