/*
 * Validates a request to open the native home screen and returns null on any mismatch or parse
 * error. Scheme, host and effective port must match the reference URL, the path must be exactly
 * /__native/home, and neither user info nor a fragment may appear. The query must contain exactly
 * screen=C07, lang zh or en, theme dark or light, and entry as 32 lowercase hex digits.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeHomeRoute {
  final String entry;
  final boolean chinese;
  final boolean light;

  private NativeHomeRoute(String entry, boolean chinese, boolean light) {
    this.entry = entry;
    this.chinese = chinese;
    this.light = light;
  }

  static NativeHomeRoute parse(String trustedUrl, String requestedUrl) {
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
          || !"/__native/home".equals(requested.getRawPath())
          || requested.getRawFragment() != null) {
        return null;
      }
      String query = requested.getRawQuery();
      // Only letters, digits, '=', '&' and '-' are allowed, so percent-encoded values never reach
      // parsing.
      if (query == null || !query.matches("[A-Za-z0-9=&-]+")) {
        return null;
      }
      Map<String, String> values = new HashMap<>();
      // The limit of -1 keeps empty parts, so a trailing "&" yields an empty part that fails the
      // pair check. A repeated key is caught when put returns the earlier value.
      String[] parts = query.split("&", -1);
      for (String part : parts) {
        String[] pair = part.split("=", -1);
        if (pair.length != 2 || values.put(pair[0], pair[1]) != null) {
          return null;
        }
      }
      // Requiring size four together with the four named keys means any extra key rejects the
      // route.
      if (values.size() != 4
          || !"C07".equals(values.get("screen"))
          || (!"zh".equals(values.get("lang")) && !"en".equals(values.get("lang")))
          || (!"dark".equals(values.get("theme")) && !"light".equals(values.get("theme")))
          || values.get("entry") == null
          || !values.get("entry").matches("[0-9a-f]{32}")) {
        return null;
      }
      return new NativeHomeRoute(
          values.get("entry"),
          "zh".equals(values.get("lang")),
          "light".equals(values.get("theme")));
    } catch (URISyntaxException | IllegalArgumentException error) {
      return null;
    }
  }

  private static int port(URI uri) {
    return uri.getPort() == -1
        ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80
        : uri.getPort();
  }
}
