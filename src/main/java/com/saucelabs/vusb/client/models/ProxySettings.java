/*
 * Holds the proxy host, port and optional credentials for the REST client. Jackson can build it
 * through the annotated constructor, or code can call that constructor directly, as
 * VirtualUsbClient does.
 */
package com.saucelabs.vusb.client.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProxySettings {

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    @JsonCreator
    public ProxySettings(@JsonProperty("host") final String host,
                         @JsonProperty("port") final int port,
                         @JsonProperty("username") final String username,
                         @JsonProperty("password") final String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * True only when both username and password are non-null and non-empty; a username without a
     * password, or the reverse, counts as no auth.
     */
    public boolean hasAuth() {
        return StringUtils.isNoneEmpty(username, password);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Leaves out the password so the settings can be logged without it; the username still
     * appears.
     */
    @Override
    public String toString() {
        return "ProxySettings{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", username='" + username + '\'' +
                '}';
    }
}
