package com.saucelabs.vusb.client.server.websocket;

import io.netty.channel.EventLoopGroup;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;

public class WebSocketClientFactory {

    private final EventLoopGroup eventLoopGroup;

    /**
     * @param eventLoopGroup the group the websocket clients run on, apart from the adb forwarders'
     */
    public WebSocketClientFactory(EventLoopGroup eventLoopGroup) {
        this.eventLoopGroup = eventLoopGroup;
    }

    /**
     * Only the ws and wss schemes are accepted, and the comparison is case sensitive. Every wss
     * client gets a freshly built client SslContext.
     */
    public WebSocketClient create(String routerUrl) throws URISyntaxException, SSLException {
        final URI routerUri = new URI(routerUrl);
        if ("wss".equals(routerUri.getScheme())) {
            return new WebSocketClient(routerUri, SslContextBuilder.forClient().build(), eventLoopGroup);
        }
        if ("ws".equals(routerUri.getScheme())) {
            return new WebSocketClient(routerUri, null, eventLoopGroup);
        }
        throw new URISyntaxException(routerUrl, "The router URL must start with ws:// or wss://");
    }
}
