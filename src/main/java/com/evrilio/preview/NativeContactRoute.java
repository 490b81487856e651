/*
 * Validates a native contact link against the page origin and builds an immutable route naming the
 * entry and the contact target. parse applies the same origin, path and query-shape checks as the
 * other native routes. It then requires exactly the five keys screen=C17, lang, theme, entry and
 * target. targetKey later turns the target's prefix into the name of the id field it refers to.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeContactRoute {
  final String entry;
  final String target;
  final boolean chinese;
  final boolean light;

  private NativeContactRoute(
      String entry,
      String target,
      boolean chinese,
      boolean light) {
    this.entry = entry;
    this.target = target;
    this.chinese = chinese;
    this.light = light;
  }

  /**
   * Prefixes are checked in order: SHP- gives shopId, FRD- gives friendshipId, and anything else
   * gives publicationId. For a route from parse, anything else means a post- target.
   */
  String targetKey() {
    return target.startsWith("SHP-") ? "shopId"
        : target.startsWith("FRD-") ? "friendshipId" : "publicationId";
  }

  /**
   * Accepts 'post-' plus 13 digits, or SHP-/FRD- plus 18 uppercase hex digits, such as
   * SHP-0123456789ABCDEF01. Lowercase hex and null are rejected.
   */
  static boolean target(String value) {
    return value != null
        && value.matches("(?:post-[0-9]{13}|(?:SHP|FRD)-[A-F0-9]{18})");
  }

  static NativeContactRoute parse(String origin, String nativeUrl) {
    try {
      URI origin_uri = new URI(origin);
      URI native_uri = new URI(nativeUrl);
      if (native_uri.getUserInfo() != null
          || native_uri.getHost() == null
          || origin_uri.getHost() == null
          || !origin_uri.getScheme().equalsIgnoreCase(native_uri.getScheme())
          || !origin_uri.getHost().equalsIgnoreCase(native_uri.getHost())
          || port(origin_uri) != port(native_uri)
          || !"/__native/contact".equals(native_uri.getRawPath())
          || native_uri.getRawFragment() != null) {
        return null;
      }
      String query = native_uri.getRawQuery();
      if (query == null || !query.matches("[A-Za-z0-9=&-]+")) {
        return null;
      }
      // Each parameter must appear exactly once as key=value.
      Map<String, String> values = new HashMap<>();
      // The limit -1 keeps empty parts, so a dangling or doubled '&' fails the two-element check.
      for (String part : query.split("&", -1)) {
        String[] value = part.split("=", -1);
        if (value.length != 2 || values.put(value[0], value[1]) != null) {
          return null;
        }
      }
      // A size of 5 together with the five named checks means no unknown key is tolerated.
      if (values.size() != 5
          || !"C17".equals(values.get("screen"))
          || !(("zh".equals(values.get("lang")) || "en".equals(values.get("lang")))
              && ("dark".equals(values.get("theme")) || "light".equals(values.get("theme")))
              && values.get("entry") != null
              && values.get("entry").matches("[0-9a-f]{32}")
              && target(values.get("target")))) {
        return null;
      }
      return new NativeContactRoute(
          values.get("entry"),
          values.get("target"),
          "zh".equals(values.get("lang")),
          "light".equals(values.get("theme")));
    } catch (URISyntaxException | IllegalArgumentException exception) {
      return null;
    }
  }

  /**
   * An absent port means the scheme default: 443 for https and 80 otherwise.
   */
  private static int port(URI uri) {
    return uri.getPort() == -1
        ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80
        : uri.getPort();
  }
}
