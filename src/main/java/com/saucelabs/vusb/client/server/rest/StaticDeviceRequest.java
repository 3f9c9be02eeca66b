/*
 * Carries the device name, tunnel identifier and proxy settings for starting a static device;
 * RestClient.startSession serializes it into the request body.
 */
package com.saucelabs.vusb.client.server.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.saucelabs.vusb.client.models.ProxySettings;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StaticDeviceRequest {

    private final String deviceName;
    private final String tunnelIdentifier;
    private final ProxySettings proxy;

    /**
     * Jackson calls this constructor with each named property, passing null for any property
     * absent from the JSON.
     */
    @JsonCreator
    public StaticDeviceRequest(@JsonProperty("deviceName") final String deviceName,
                               @JsonProperty("tunnelIdentifier") final String tunnelIdentifier,
                               @JsonProperty("proxy") final ProxySettings proxy) {
        this.deviceName = deviceName;
        this.tunnelIdentifier = tunnelIdentifier;
        this.proxy = proxy;
    }

    /**
     * Treats null, empty and whitespace-only values as absent, e.g. "  " gives Optional.empty(),
     * while the field and toString keep the raw value.
     */
    public Optional<String> getTunnelIdentifier() {
        if (StringUtils.isNotBlank(tunnelIdentifier)) {
            return Optional.of(tunnelIdentifier);
        } else {
            return Optional.empty();
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ProxySettings getProxy() {
        return proxy;
    }

    @Override
    public String toString() {
        return "StaticDeviceRequest{" +
                "deviceName='" + deviceName + '\'' +
                ", tunnelIdentifier='" + tunnelIdentifier + '\'' +
                ", proxy=" + proxy +
                '}';
    }
}
