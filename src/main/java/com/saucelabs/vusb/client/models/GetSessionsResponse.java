/*
 * Reads the backend's JSON list of sessions through the annotated constructor, ignoring unknown
 * fields; if the sessions key is absent, the list is null rather than empty.
 */
package com.saucelabs.vusb.client.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetSessionsResponse {

    private final List<Session> sessions;

    @JsonCreator
    public GetSessionsResponse(@JsonProperty("sessions") final List<Session> sessions) {
        this.sessions = sessions;
    }

    public List<Session> getSessions() {
        return sessions;
    }
}
