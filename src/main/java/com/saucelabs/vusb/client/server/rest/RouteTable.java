/*
 * Keeps routes in insertion order; findRoute returns the first whose matches() accepts the method
 * and path, so earlier routes win over later overlapping ones.
 */
package com.saucelabs.vusb.client.server.rest;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.util.ArrayList;

public class RouteTable {

  private final ArrayList<Route> routes = new ArrayList<>();

  public void addRoute(HttpMethod method, String path, Handler handler) {
    routes.add(new Route(method, path, handler));
  }

  public Route findRoute(HttpMethod method, String path) {
    try {
      // Only the URI path is compared, so a query such as ?id=1 is dropped; an unparseable path
      // gives null.
      URI uri = new URI(path);
      for (Route route : routes) {
        if (route.matches(method, uri.getPath())) {
          return route;
        }
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }
}
