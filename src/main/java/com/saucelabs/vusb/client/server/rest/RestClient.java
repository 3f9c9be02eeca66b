/*
 * Calls the backend's virtual USB REST endpoints to list, start and delete sessions, sending basic
 * auth and a client version header with each request. The constructor writes the proxy and a
 * Jackson-backed JSON mapper into Unirest's static config, which every Unirest caller in the
 * process shares. Failed statuses become IllegalStateException; shutdown closes that shared
 * Unirest state.
 */
package com.saucelabs.vusb.client.server.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.saucelabs.vusb.client.models.DeleteSessionResponse;
import com.saucelabs.vusb.client.models.GetSessionsResponse;
import com.saucelabs.vusb.client.models.ProxySettings;
import com.saucelabs.vusb.client.models.Session;
import com.saucelabs.vusb.client.util.VersionReader;

import java.io.IOException;
import java.util.Objects;

import kong.unirest.GenericType;
import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RestClient {

  private final String restEndpoint;
  private final ObjectMapper objectMapper;

  /**
   * A null proxySettings leaves the proxy config as it was; the mapper is always installed, since
   * getSessions relies on it to map its body.
   */
  public RestClient(String restEndpoint, ObjectMapper objectMapper, ProxySettings proxySettings) {
    this.restEndpoint = restEndpoint;
    this.objectMapper = objectMapper;
    if (Objects.nonNull(proxySettings)) {
      setHttpProxy(proxySettings);
    }
    configureObjectMapper();
  }

  /**
   * The four-argument form, with username and password, is used only when the settings report
   * auth.
   */
  private void setHttpProxy(ProxySettings proxySettings) {
    if (proxySettings.hasAuth()) {
      Unirest.config().proxy(proxySettings.getHost(), proxySettings.getPort(), proxySettings.getUsername(), proxySettings.getPassword());
    } else {
      Unirest.config().proxy(proxySettings.getHost(), proxySettings.getPort());
    }
  }

  /**
   * Sends the GET twice: first as a string, to check the status and build the error message, then
   * through asObject, which maps that second response with the installed Jackson mapper.
   */
  public GetSessionsResponse getSessions(String userName, String apiKey) throws UnirestException {
    final GetRequest getRequest = Unirest.get(restEndpoint + "/api/rest/virtualusb/sessions")
            .basicAuth(userName, apiKey)
            .header("Virtual-USB-Client-Version", VersionReader.readAppVersion());
    final HttpResponse<String> stringHttpResponse = getRequest.asString();
    final int status = stringHttpResponse.getStatus();
    final HttpCode httpCode = new HttpCode(status);
    if (!httpCode.isSuccessful()) {
      String hint = "";
      // Only a 401 adds a hint; for other failures the hint is empty and the message just ends
      // after the body.
      if (httpCode.isUnauthorized()) {
        hint = "Check the documentation to make sure you are using the correct API Key.";
      }

      throw new IllegalStateException(String.format(
              "Invalid HTTP Response Code from Backend: '%d %s' response body: '%s'. %s",
              status, stringHttpResponse.getStatusText(), stringHttpResponse.getBody(), hint));
    }
    return getRequest.asObject(GetSessionsResponse.class).getBody();
  }

  /**
   * Jackson serializes the request body and later parses the Session; the status is checked in
   * between, so error bodies are never parsed as a Session.
   */
  public Session startSession(String userName, String apiKey, StaticDeviceRequest deviceRequest) throws IOException {
    final HttpResponse<String> response = Unirest.post(restEndpoint + "/api/rest/virtualusb/static")
            .basicAuth(userName, apiKey)
            .header("Content-Type", "application/json")
            .header("Virtual-USB-Client-Version", VersionReader.readAppVersion())
            .body(objectMapper.writeValueAsString(deviceRequest))
            .asString();
    validateResponse(response);
    return objectMapper.readValue(response.getBody(), Session.class);
  }

  /**
   * The id travels as a query parameter, e.g. .../virtualusb/session?sessionId=abc, not as a path
   * segment.
   */
  public DeleteSessionResponse deleteSession(String userName, String apiKey, String sessionId) throws IOException {
    final HttpResponse<String> response = Unirest.delete(restEndpoint + "/api/rest/virtualusb/session")
            .basicAuth(userName, apiKey)
            .header("Virtual-USB-Client-Version", VersionReader.readAppVersion())
            .queryString("sessionId", sessionId)
            .asString();
    validateResponse(response);
    return objectMapper.readValue(response.getBody(), DeleteSessionResponse.class);
  }

  public void shutdown() {
    Unirest.shutDown();
  }

  /**
   * Bridges Unirest's mapper interface to the Jackson mapper, wrapping Jackson's checked
   * exceptions in RuntimeException because the interface methods declare none.
   */
  private void configureObjectMapper() {
    Unirest.config().setObjectMapper(new kong.unirest.ObjectMapper() {
      @Override
      public <T> T readValue(String value, Class<T> valueType) {
        try {
          return objectMapper.readValue(value, valueType);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }

      @Override
      public <T> T readValue(String value, GenericType<T> genericType) {
        try {
          return objectMapper.readValue(value, new TypeReference<T>() {
          });
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }

      @Override
      public String writeValue(Object value) {
        try {
          return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * A 401 is checked first and always gives 'unauthorized'; other non-2xx statuses use the
   * backend's JSON message if found, else status, status text and raw body.
   */
  private void validateResponse(HttpResponse<String> response) {
    final HttpCode httpCode = new HttpCode(response.getStatus());
    if (httpCode.isUnauthorized()) {
      throw new IllegalStateException("unauthorized");
    }
    if (!httpCode.isSuccessful()) {
      final String message = response.getBody();
      final String errorMessage = extractMessage(message);
      if (errorMessage != null) {
        throw new IllegalStateException(errorMessage);
      }
      throw new IllegalStateException("Invalid HTTP response code " + response.getStatus()
              + " " + response.getStatusText() + " from backend, response body: " + message);
    }
  }

  /**
   * Returns the top-level message field, or null when the body is not a JSON object, has no such
   * key or cannot be read; every exception is swallowed so the caller's fallback message applies.
   */
  private String extractMessage(String jsonAsString) {
    try {
      final JSONObject json = new JSONObject(new JSONTokener(jsonAsString));
      if (json.has("message")) {
        return json.getString("message");
      }
    } catch (Exception e) {
    }
    return null;
  }
}
