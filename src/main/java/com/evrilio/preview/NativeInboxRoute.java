/*
 * Validates a request to open the native inbox screen and returns null on any mismatch or parse
 * error. Scheme, host and effective port must match the reference URL, the path must be exactly
 * /__native/inbox, and neither user info nor a fragment may appear. The query must contain exactly
 * screen=C16, lang zh or en, theme dark or light, and entry as 32 lowercase hex digits.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeInboxRoute {
  final String entry;
  final boolean chinese;
  final boolean light;

  private NativeInboxRoute(String entry, boolean chinese, boolean light) {
    this.entry = entry;
    this.chinese = chinese;
    this.light = light;
  }

  static NativeInboxRoute parse(String trustedUrl, String requestedUrl) {
    try {
      URI trusted = new URI(trustedUrl);
      URI requested = new URI(requestedUrl);
      if (requested.getUserInfo() != null
          || requested.getHost() == null
          || trusted.getHost() == null
          || trusted.getScheme() == null
          || !trusted.getScheme().equalsIgnoreCase(requested.getScheme())
          || !trusted.getHost().equalsIgnoreCase(requested.getHost())
          || port(trusted) != port(requested)
          || !"/__native/inbox".equals(requested.getRawPath())
          || requested.getRawFragment() != null) {
        return null;
      }
      String query = requested.getRawQuery();
      // The character limit keeps percent-encoding out of the query, so raw values can be compared
      // directly.
      if (query == null || !query.matches("[A-Za-z0-9=&-]+")) {
        return null;
      }
      Map<String, String> values = new HashMap<>();
      // The limit of -1 keeps empty parts so that they fail the pair check. A repeated key is
      // rejected through the return value of put.
      for (String part : query.split("&", -1)) {
        String[] pair = part.split("=", -1);
        if (pair.length != 2 || values.put(pair[0], pair[1]) != null) {
          return null;
        }
      }
      // Size four plus the four required keys leaves no room for unknown parameters.
      if (values.size() != 4
          || !"C16".equals(values.get("screen"))
          || (!"zh".equals(values.get("lang")) && !"en".equals(values.get("lang")))
          || (!"dark".equals(values.get("theme")) && !"light".equals(values.get("theme")))
          || values.get("entry") == null
          || !values.get("entry").matches("[0-9a-f]{32}")) {
        return null;
      }
      return new NativeInboxRoute(
          values.get("entry"),
          "zh".equals(values.get("lang")),
          "light".equals(values.get("theme")));
    } catch (URISyntaxException | IllegalArgumentException error) {
      return null;
    }
  }

  /**
   * A missing port counts as 443 for https and 80 otherwise, so an explicit default port still
   * matches.
   */
  private static int port(URI uri) {
    return uri.getPort() == -1
        ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80
        : uri.getPort();
  }
}
