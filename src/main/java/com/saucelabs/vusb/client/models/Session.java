/*
 * One session as the backend lists it, with its id and device name, read by Jackson through the
 * annotated constructor; other JSON fields are ignored and absent ones become null.
 */
package com.saucelabs.vusb.client.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Session {

    private final String sessionId;
    private final String deviceName;

    @JsonCreator
    public Session(@JsonProperty("sessionId") final String sessionId,
                   @JsonProperty("deviceName") final String deviceName) {
        this.sessionId = sessionId;
        this.deviceName = deviceName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
