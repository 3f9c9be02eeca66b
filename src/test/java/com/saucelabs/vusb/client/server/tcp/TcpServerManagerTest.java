package com.saucelabs.vusb.client.server.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.saucelabs.vusb.client.NettyEventLoopGroupFactory;
import com.saucelabs.vusb.client.server.adb.AdbCommandType;
import com.saucelabs.vusb.client.server.exception.WebSocketConnectionFailedException;
import com.saucelabs.vusb.client.server.rest.RestClient;
import com.saucelabs.vusb.client.server.rest.StaticDeviceRequest;
import com.saucelabs.vusb.client.server.websocket.WebSocketClientFactory;
import com.saucelabs.vusb.stub.VusbStandIn;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TcpServerManagerTest {

    private static String routerUrl;
    private static String sessionId;
    /**
     * A field initializer, so each test method gets its own manager.
     */
    private final TcpServerManager tcpServerManager = new TcpServerManager(
            new WebSocketClientFactory(NettyEventLoopGroupFactory.eventLoopGroup()), 27100, 20, NettyEventLoopGroupFactory.eventLoopGroup());

    @BeforeAll
    static void startSession() throws IOException {
        final int port = new VusbStandIn("user", "key").start(0);
        routerUrl = "ws://localhost:" + port + "/router";
        final RestClient restClient = new RestClient("http://localhost:" + port, new ObjectMapper().registerModule(new Jdk8Module()), null);
        sessionId = restClient.startSession("user", "key", new StaticDeviceRequest("Pixel_7", null, null)).getSessionId();
        restClient.shutdown();
    }

    @Test
    void adbReachesTheDeviceUntilDisconnected() throws Exception {
        final int port = tcpServerManager.startTcpServer(sessionId, "user", "key", routerUrl);
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(10_000);
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            // A host CNXN carries the ADB protocol version and max payload size, and a
            // NUL-terminated banner.
            send(socket.getOutputStream(), AdbCommandType.CMD_CNXN, 0x01000001, 4096, "host::\0");
            // The device banner is expected as exactly "device::" with no terminator.
            assertEquals("device::", receive(in, AdbCommandType.CMD_CNXN));
            // The stream uses local id 1 and remote id 0, since the remote id is not yet known.
            send(socket.getOutputStream(), AdbCommandType.CMD_OPEN, 1, 0, "shell:echo hello\0");
            receive(in, AdbCommandType.CMD_OKAY);
            assertEquals("hello\n", receive(in, AdbCommandType.CMD_WRTE));
            receive(in, AdbCommandType.CMD_CLSE);
        }

        // Stopping removes the session from the manager's servers, as the next assertion checks.
        tcpServerManager.stopTcpServer(sessionId);
        assertTrue(tcpServerManager.getTcpServers().isEmpty());
        assertRefusedSoon(port);
    }

    @Test
    void stopClosesEveryForwarder() throws Exception {
        final int port = tcpServerManager.startTcpServer(sessionId, "user", "key", routerUrl);
        tcpServerManager.stop();
        assertRefusedSoon(port);
    }

    @Test
    void aSlowRouterStallsNoOtherForwarderOnTheSameEventLoop() throws Exception {
        // Both servers share one event loop thread. If a stalled handshake blocked it, the second
        // forwarder could never answer.
        final EventLoopGroup oneEventLoop = new NioEventLoopGroup(1);
        final WebSocketClientFactory webSocketClientFactory = new WebSocketClientFactory(NettyEventLoopGroupFactory.eventLoopGroup());
        // The fixed ports 27130 and 27131 must be free on the test machine.
        final TcpServer waiting = new TcpServer(oneEventLoop, webSocketClientFactory, 27130);
        final TcpServer served = new TcpServer(oneEventLoop, webSocketClientFactory, 27131);
        // This socket is never accepted or answered, so the websocket handshake to it never
        // completes.
        try (ServerSocket slowRouter = new ServerSocket(0)) {
            waiting.start("user", "key", sessionId, "ws://localhost:" + slowRouter.getLocalPort() + "/router");
            served.start("user", "key", sessionId, routerUrl);
            // The connection to the stalled forwarder is open while the other one has to be
            // served.
            try (Socket waitingClient = new Socket("localhost", 27130); Socket socket = new Socket("localhost", 27131)) {
                socket.setSoTimeout(10_000);
                send(socket.getOutputStream(), AdbCommandType.CMD_CNXN, 0x01000001, 4096, "host::\0");
                assertEquals("device::", receive(new DataInputStream(socket.getInputStream()), AdbCommandType.CMD_CNXN));
            }
        } finally {
            // Both servers and the loop are stopped even when an assertion fails.
            waiting.stopTcpServer();
            served.stopTcpServer();
            oneEventLoop.shutdownGracefully();
        }
    }

    @Test
    void refusesAnUnknownSessionAndAMalformedUrl() {
        // The router answers the unknown session's handshake with 404, and that text is carried in
        // the message.
        assertTrue(assertThrows(WebSocketConnectionFailedException.class,
                () -> tcpServerManager.startTcpServer("unknown", "user", "key", routerUrl)).getMessage()
                .contains("Handshake failed with message: 'io.netty.handler.codec.http.websocketx.WebSocketClientHandshakeException: Invalid handshake response getStatus: 404 Not Found'"));
        // The http scheme is refused before any connection is attempted.
        assertTrue(assertThrows(WebSocketConnectionFailedException.class,
                () -> tcpServerManager.startTcpServer(sessionId, "user", "key", "http://localhost/router")).getMessage()
                .endsWith("It seems like the URL is malformed."));
    }

    /** The listening socket closes on its event loop's next select, a moment after its close is done. */
    private static void assertRefusedSoon(int port) throws InterruptedException {
        // Polls up to 50 times with 20 ms pauses, about one second, before the final check.
        for (int tries = 0; tries < 50; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                Thread.sleep(20);
            } catch (IOException e) {
                // The first refused connection ends the polling.
                break;
            }
        }
        assertThrows(ConnectException.class, () -> new Socket("localhost", port));
    }

    private static void send(OutputStream out, AdbCommandType command, int arg0, int arg1, String data) throws IOException {
        final byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // The header is 24 bytes little endian, with crc32 set to 0 and magic set to the bitwise
        // complement of the command.
        out.write(ByteBuffer.allocate(24 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command.getValue()).putInt(arg0).putInt(arg1).putInt(bytes.length).putInt(0).putInt(~command.getValue())
                .put(bytes).array());
    }

    /**
     * Only the command field is checked; the payload is returned as UTF-8 text.
     */
    private static String receive(DataInputStream in, AdbCommandType command) throws IOException {
        final byte[] header = new byte[24];
        in.readFully(header);
        final ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(command.getValue(), buffer.getInt(0));
        // Data length is read at byte offset 12, the same place the decoder peeks.
        final byte[] data = new byte[buffer.getInt(12)];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
