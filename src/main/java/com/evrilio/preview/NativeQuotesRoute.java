/*
 * Checks a candidate quotes URL against the page origin and turns it into an immutable route
 * holding the screen, entity, entry token and two display flags. parse first requires the origin's
 * scheme, host and effective port, the exact path, and no fragment or user info. It then reads
 * five distinct query keys, each in canonical URL encoding, and uses target to check that the
 * screen and entity agree. Any failure, including an exception, yields null rather than a partial
 * route.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class NativeQuotesRoute {
  static final String USER_AGENT = "NO1NativeQuotes/1";

  final String page;
  final String entity;
  final String entry;
  final boolean chinese;
  final boolean light;

  private NativeQuotesRoute(String page, String entity, String entry, boolean chinese, boolean light) {
    this.page = page;
    this.entity = entity;
    this.entry = entry;
    this.chinese = chinese;
    this.light = light;
  }

  /**
   * Screen C20 accepts an empty id or a CHT id, C21 and C22 need a QTE id, and any other screen
   * fails.
   */
  static boolean target(String screen, String id) {
    return screen != null && id != null && (screen.equals("C20")
      ? (id.isEmpty() || id.matches("CHT-[A-F0-9]{18}"))
      : screen.matches("C21|C22") && id.matches("QTE-[A-F0-9]{18}"));
  }

  static NativeQuotesRoute parse(String origin, String candidate) {
    try {
      if (origin == null || candidate == null) {
        return null;
      }
      URI base = new URI(origin);
      URI route = new URI(candidate);
      if (base.getScheme() == null || base.getHost() == null || route.getHost() == null
        || route.getUserInfo() != null || !(base.getScheme().equalsIgnoreCase("http")
        || base.getScheme().equalsIgnoreCase("https")) || !base.getScheme().equalsIgnoreCase(
          route.getScheme()) || !base.getHost().equalsIgnoreCase(route.getHost())
        || port(base) != port(route) || !"/__native/quotes".equals(route.getRawPath())
        || route.getRawFragment() != null) {
        return null;
      }
      String raw = route.getRawQuery();
      if (raw == null || raw.length() > 800) {
        return null;
      }
      Map<String, String> values = new HashMap<>();
      for (String part : raw.split("&", -1)) {
        String[] item = part.split("=", -1);
        String value;
        // A value is kept only if re-encoding its decoded form reproduces the raw text, so "a%20b"
        // fails because the encoder gives "a+b". A repeated key fails because put returns the
        // earlier value.
        if (item.length != 2 || !item[0].matches("screen|lang|theme|entry|entity")
          || !URLEncoder.encode(value = URLDecoder.decode(item[1],
            StandardCharsets.UTF_8.name()), StandardCharsets.UTF_8.name()).equals(item[1])
          || values.put(item[0], value) != null) {
          return null;
        }
      }
      String screen = values.get("screen");
      String entity = values.get("entity");
      String entry = values.get("entry");
      String language = values.get("lang");
      String theme = values.get("theme");
      // Only five names are allowed and duplicates already failed, so a size of five means each
      // key appears exactly once.
      return values.size() != 5 || !target(screen, entity) || entry == null
        || !entry.matches("[0-9a-f]{32}") || !("zh".equals(language) || "en".equals(language))
        || !("light".equals(theme) || "dark".equals(theme)) ? null
        : new NativeQuotesRoute(screen, entity, entry, language.equals("zh"),
          theme.equals("light"));
    } catch (Exception ignored) {
      return null;
    }
  }

  private static int port(URI uri) {
    return uri.getPort() < 0
      ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80)
      : uri.getPort();
  }
}
