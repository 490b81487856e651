/*
 * Validates a native auth link against the page origin and, when every check passes, turns it into
 * an immutable route holding the screen, entry id, language flag and theme flag. parse compares
 * the scheme, host and effective port of the two URIs and requires the fixed path with no user
 * info or fragment. It then splits the query into exactly four unique key=value pairs and checks
 * each value against a fixed set or pattern. A failed check or a malformed URI yields null rather
 * than an exception.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeAuthRoute {
  final String page;
  final String entry;
  final boolean chinese;
  final boolean light;

  private NativeAuthRoute(
      String page,
      String entry,
      boolean chinese,
      boolean light) {
    this.page = page;
    this.entry = entry;
    this.chinese = chinese;
    this.light = light;
  }

  /**
   * Null input returns null at once, so callers treat null as rejection in every case.
   */
  static NativeAuthRoute parse(String origin, String nativeUrl) {
    if (origin == null || nativeUrl == null) {
      return null;
    }
    try {
      URI origin_uri = new URI(origin);
      URI native_uri = new URI(nativeUrl);
      if (origin_uri.getScheme() == null
          || origin_uri.getHost() == null
          || native_uri.getHost() == null
          || native_uri.getUserInfo() != null
          || (!origin_uri.getScheme().equalsIgnoreCase("https")
              && !origin_uri.getScheme().equalsIgnoreCase("http"))
          || !origin_uri.getScheme().equalsIgnoreCase(native_uri.getScheme())
          || !origin_uri.getHost().equalsIgnoreCase(native_uri.getHost())
          || port(origin_uri) != port(native_uri)
          || !"/__native/auth".equals(native_uri.getRawPath())
          || native_uri.getRawFragment() != null) {
        return null;
      }
      String query = native_uri.getRawQuery();
      // The character class leaves out '%', '+' and other escapes, so the raw query needs no
      // decoding and is matched as written.
      if (query == null || !query.matches("[A-Za-z0-9=&-]+")) {
        return null;
      }
      // Each parameter must appear exactly once as key=value.
      Map<String, String> values = new HashMap<>();
      // The limit -1 keeps empty pieces. A trailing '&' or 'a=1&&b=2' yields an empty part that
      // splits to one element and is rejected, and 'a=b=c' gives three elements and is rejected
      // too.
      for (String part : query.split("&", -1)) {
        String[] value = part.split("=", -1);
        if (value.length != 2 || values.put(value[0], value[1]) != null) {
          return null;
        }
      }
      // Requiring exactly four entries while checking screen, lang, theme and entry by name means
      // no extra key can slip through.
      if (values.size() != 4
          || values.get("screen") == null
          || !values.get("screen").matches("C01|C02|C03|C41|C42|C43")
          || !("zh".equals(values.get("lang")) || "en".equals(values.get("lang")))
          || !("light".equals(values.get("theme")) || "dark".equals(values.get("theme")))
          || values.get("entry") == null
          || !values.get("entry").matches("[0-9a-f]{32}")) {
        return null;
      }
      return new NativeAuthRoute(
          values.get("screen"),
          values.get("entry"),
          "zh".equals(values.get("lang")),
          "light".equals(values.get("theme")));
    } catch (URISyntaxException | IllegalArgumentException exception) {
      return null;
    }
  }

  private static int port(URI uri) {
    return uri.getPort() >= 0
        ? uri.getPort()
        : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }
}
