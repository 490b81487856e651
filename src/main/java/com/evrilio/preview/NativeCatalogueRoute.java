/*
 * Validates a native catalogue link against the page origin and builds an immutable route for one
 * of three screens. After matching scheme, host, effective port and the fixed path, and rejecting
 * user info or fragments, parse splits the query into unique key=value pairs. It checks the shared
 * screen, lang, theme and entry values, then applies screen-specific rules: C09 needs a category,
 * C38 needs a post id, and C08 takes neither. Rejected links return null.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class NativeCatalogueRoute {
  /**
   * These are the named categories that category() accepts; the word 'all' is also accepted
   * without being listed here.
   */
  static final String[] CATEGORIES = {
      "technology", "hardware", "business", "marketing",
      "channels", "payments", "security", "talent"
  };

  final String screen;
  final String category;
  final String entry;
  final String post;
  final boolean chinese;
  final boolean light;

  private NativeCatalogueRoute(
      String screen,
      String category,
      String entry,
      String post,
      boolean chinese,
      boolean light) {
    this.screen = screen;
    this.category = category;
    this.entry = entry;
    this.post = post;
    this.chinese = chinese;
    this.light = light;
  }

  /**
   * A null value matches neither 'all' nor any list entry, so it returns false.
   */
  static boolean category(String value) {
    return "all".equals(value) || Arrays.asList(CATEGORIES).contains(value);
  }

  static NativeCatalogueRoute parse(String origin, String nativeUrl) {
    try {
      URI origin_uri = new URI(origin);
      URI native_uri = new URI(nativeUrl);
      if (native_uri.getUserInfo() != null
          || native_uri.getHost() == null
          || origin_uri.getHost() == null
          || !origin_uri.getScheme().equalsIgnoreCase(native_uri.getScheme())
          || !origin_uri.getHost().equalsIgnoreCase(native_uri.getHost())
          || port(origin_uri) != port(native_uri)
          || !"/__native/catalogue".equals(native_uri.getRawPath())
          || native_uri.getRawFragment() != null) {
        return null;
      }
      String query = native_uri.getRawQuery();
      // Only letters, digits, '=', '&' and '-' are allowed, so percent-escapes never reach the
      // value checks.
      if (query == null || !query.matches("[A-Za-z0-9=&-]+")) {
        return null;
      }
      // Each parameter must appear exactly once as key=value.
      Map<String, String> values = new HashMap<>();
      // The limit -1 keeps empty trailing parts, so a dangling '&' fails the two-element check.
      for (String part : query.split("&", -1)) {
        String[] value = part.split("=", -1);
        if (value.length != 2 || values.put(value[0], value[1]) != null) {
          return null;
        }
      }
      String screen = values.get("screen");
      String language = values.get("lang");
      String theme = values.get("theme");
      String entry = values.get("entry");
      if (!("C08".equals(screen) || "C09".equals(screen) || "C38".equals(screen))
          || !("zh".equals(language) || "en".equals(language))
          || !("dark".equals(theme) || "light".equals(theme))
          || entry == null
          || !entry.matches("[0-9a-f]{32}")) {
        return null;
      }
      boolean ranking = "C09".equals(screen);
      boolean article = "C38".equals(screen);
      // Expected key count per screen: C08 has screen, lang, theme and entry (4), while C09 adds
      // category and C38 adds post (5 each). A C38 link carrying both post and category has 6 keys
      // and fails.
      int expected_count = ranking || article ? 5 : 4;
      if (values.size() != expected_count
          || (ranking && !category(values.get("category")))
          || (!ranking && values.containsKey("category"))
          || (article
              && (values.get("post") == null
                  || !values.get("post").matches("post-[0-9]{13}")))
          || (!article && values.containsKey("post"))) {
        return null;
      }
      return new NativeCatalogueRoute(
          screen,
          ranking ? values.get("category") : "all",
          entry,
          article ? values.get("post") : "",
          "zh".equals(language),
          "light".equals(theme));
    } catch (URISyntaxException | IllegalArgumentException exception) {
      return null;
    }
  }

  private static int port(URI uri) {
    return uri.getPort() == -1
        ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80
        : uri.getPort();
  }
}
