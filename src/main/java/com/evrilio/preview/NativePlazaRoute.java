/*
 * Accepts a navigation target only when it points at the plaza native path on the same origin and
 * carries exactly four known query parameters, and returns null for anything else. parse compares
 * scheme, host and effective port, rejects user info and fragments, then splits the raw query into
 * unique pairs. It reads the entry id, language and theme from those pairs.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativePlazaRoute {
  final String entry;
  final boolean chinese;
  final boolean light;

  private NativePlazaRoute(String entry, boolean chinese, boolean light) {
    this.entry = entry;
    this.chinese = chinese;
    this.light = light;
  }

  static NativePlazaRoute parse(String origin, String target) {
    if (origin == null || target == null) return null;
    try {
      URI base = new URI(origin);
      URI destination = new URI(target);
      // Target must share the origin's scheme, host and effective port, carry no user info or
      // fragment, and use the exact path.
      if (base.getScheme() == null || base.getHost() == null || destination.getHost() == null ||
          (!"http".equalsIgnoreCase(base.getScheme()) &&
              !"https".equalsIgnoreCase(base.getScheme())) ||
          destination.getUserInfo() != null ||
          !base.getScheme().equalsIgnoreCase(destination.getScheme()) ||
          !base.getHost().equalsIgnoreCase(destination.getHost()) ||
          port(base) != port(destination) ||
          !"/__native/plaza".equals(destination.getRawPath()) ||
          destination.getRawFragment() != null) {
        return null;
      }
      String rawQuery = destination.getRawQuery();
      // The query is limited to letters, digits, "=", "&" and "-", so no percent-escape ever needs
      // decoding.
      if (rawQuery == null || !rawQuery.matches("[A-Za-z0-9=&-]+")) return null;
      Map<String, String> values = new HashMap<>();
      for (String pair : rawQuery.split("&", -1)) {
        String[] parts = pair.split("=", -1);
        // Each pair needs exactly one "="; a repeated key also fails. "a=" gives ["a", ""], whose
        // empty value later fails the value checks.
        if (parts.length != 2 || values.put(parts[0], parts[1]) != null) return null;
      }
      // The pairs must be screen=C36, lang zh or en, theme dark or light, and entry as 32
      // lowercase hex digits; a size of four excludes any other key.
      if (values.size() != 4 || !"C36".equals(values.get("screen")) ||
          (!"zh".equals(values.get("lang")) && !"en".equals(values.get("lang"))) ||
          (!"dark".equals(values.get("theme")) && !"light".equals(values.get("theme"))) ||
          values.get("entry") == null || !values.get("entry").matches("[0-9a-f]{32}")) {
        return null;
      }
      return new NativePlazaRoute(values.get("entry"), "zh".equals(values.get("lang")),
          "light".equals(values.get("theme")));
    } catch (URISyntaxException | IllegalArgumentException invalid) {
      return null;
    }
  }

  private static int port(URI uri) {
    return uri.getPort() != -1 ? uri.getPort() :
        "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }
}
