package com.saucelabs.vusb.client;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/** The event loop groups and channel classes that every netty client and server of the daemon uses. */
public class NettyEventLoopGroupFactory {

    public static EventLoopGroup eventLoopGroup() {
        return new NioEventLoopGroup();
    }

    public static Class<? extends ServerSocketChannel> serverSocketChannelClass() {
        return NioServerSocketChannel.class;
    }

    public static Class<? extends SocketChannel> socketChannelClass() {
        return NioSocketChannel.class;
    }
}
