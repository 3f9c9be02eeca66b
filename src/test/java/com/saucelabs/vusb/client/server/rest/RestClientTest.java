package com.saucelabs.vusb.client.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.saucelabs.vusb.client.models.ProxySettings;
import com.saucelabs.vusb.client.models.Session;
import com.saucelabs.vusb.stub.VusbStandIn;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestClientTest {

    private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new Jdk8Module());
    private static String endpoint;
    private RestClient restClient;

    @BeforeAll
    static void startStandIn() {
        endpoint = "http://localhost:" + new VusbStandIn("user", "key").start(0);
    }

    /**
     * Every test has to assign restClient, or this shutdown throws a NullPointerException.
     */
    @AfterEach
    void shutdown() {
        restClient.shutdown();
    }

    @Test
    void startsListsAndDeletesSessions() throws Exception {
        restClient = new RestClient(endpoint, objectMapper, null);
        final Session first = restClient.startSession("user", "key", new StaticDeviceRequest("Pixel_7", "tunnel", null));
        final Session second = restClient.startSession("user", "key",
                new StaticDeviceRequest("Galaxy_S21", null, new ProxySettings("proxy.test", 3128, null, null)));
        assertEquals("Pixel_7", first.getDeviceName());
        // Both sides are sorted, so the order in which the backend lists sessions does not matter.
        assertEquals(List.of(first.getSessionId(), second.getSessionId()).stream().sorted().collect(Collectors.toList()),
                sessionIds());

        // Deleting returns the deleted session, and only the other session stays listed.
        assertEquals(first.getSessionId(), restClient.deleteSession("user", "key", first.getSessionId()).getSessionId());
        assertEquals(List.of(second.getSessionId()), sessionIds());
    }

    @Test
    void showsTheBackendsMessageAndTheApiKeyHint() {
        restClient = new RestClient(endpoint, objectMapper, null);
        // The backend's error message comes back unchanged as the IllegalStateException message.
        assertEquals("The deviceName must not be blank.", assertThrows(IllegalStateException.class,
                () -> restClient.startSession("user", "key", new StaticDeviceRequest(" ", null, null))).getMessage());
        assertEquals("Unknown sessionId 'nope'.", assertThrows(IllegalStateException.class,
                () -> restClient.deleteSession("user", "key", "nope")).getMessage());
        // A wrong key gives a message that ends with the API key hint.
        assertTrue(assertThrows(IllegalStateException.class, () -> restClient.getSessions("user", "wrong")).getMessage()
                .endsWith("Check the documentation to make sure you are using the correct API Key."));
    }

    @Test
    void reachesTheBackendThroughTheProxy() {
        // the backend's host name can't be resolved: only the proxy, here the stand-in itself, can answer
        restClient = new RestClient("http://backend.invalid", objectMapper,
                new ProxySettings("localhost", Integer.parseInt(endpoint.replaceAll(".*:", "")), null, null));
        // The test passes when no exception is thrown.
        restClient.getSessions("user", "key");
    }

    private List<String> sessionIds() {
        return restClient.getSessions("user", "key").getSessions().stream().map(Session::getSessionId).sorted().collect(Collectors.toList());
    }
}
