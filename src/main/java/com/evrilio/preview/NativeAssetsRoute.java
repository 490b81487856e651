/*
 * Turns a deep link into the assets screen's entry token plus language and theme flags. Any link
 * that fails a check gives null instead of an exception. The link must share scheme, host and
 * effective port with the origin, and its query must hold exactly four unique keys.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/** Strict parser of the native deep link into the C58 assets screen. */
final class NativeAssetsRoute {
  final String entry;
  final boolean chinese;
  final boolean light;

  private NativeAssetsRoute(String entry, boolean chinese, boolean light) {
    this.entry = entry;
    this.chinese = chinese;
    this.light = light;
  }

  static NativeAssetsRoute parse(String origin, String url) {
    try {
      if (origin == null || url == null) return null;
      URI base = new URI(origin);
      URI route = new URI(url);
      if (route.getUserInfo() != null || route.getHost() == null || base.getHost() == null
          || base.getScheme() == null || !base.getScheme().equalsIgnoreCase(route.getScheme())
          || !base.getHost().equalsIgnoreCase(route.getHost()) || port(base) != port(route)
          || !"/__native/assets".equals(route.getRawPath()) || route.getRawFragment() != null) return null;
      String raw = route.getRawQuery();
      // Only letters, digits, '=', '&' and '-' are allowed, so percent-encoded values never reach
      // the split.
      if (raw == null || !raw.matches("[A-Za-z0-9=&-]+")) return null;
      HashMap<String, String> values = new HashMap<>();
      // The -1 limit keeps empty pieces, so "a=1&" leaves an empty pair that fails the length
      // check. A non-null result from put means a duplicate key.
      for (String pair : raw.split("&", -1)) {
        String[] field = pair.split("=", -1);
        if (field.length != 2 || values.put(field[0], field[1]) != null) return null;
      }
      if (values.size() != 4 || !"C58".equals(values.get("screen"))
          || (!"zh".equals(values.get("lang")) && !"en".equals(values.get("lang")))
          || (!"dark".equals(values.get("theme")) && !"light".equals(values.get("theme")))
          || values.get("entry") == null || !values.get("entry").matches("[0-9a-f]{32}")) return null;
      return new NativeAssetsRoute(values.get("entry"), "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
    } catch (URISyntaxException | IllegalArgumentException rejected) { return null; }
  }

  private static int port(URI value) {
    return value.getPort() == -1 ? "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80 : value.getPort();
  }
}
