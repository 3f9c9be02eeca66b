/*
 * Reads the JSON reply to a session deletion: Jackson builds it through the annotated constructor,
 * unknown fields are skipped, and a missing sessionId leaves null.
 */
package com.saucelabs.vusb.client.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteSessionResponse {

    private final String sessionId;

    @JsonCreator
    public DeleteSessionResponse(@JsonProperty("sessionId") final String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
