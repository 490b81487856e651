/*
 * Maps a native account URL to a screen code and language and theme flags, and returns null for
 * any URL that does not fit exactly; parse is the only way to build one.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

// Parses a same-origin /__native/account route carrying exactly the screen, lang and theme parameters.
final class NativeAccountRoute {
  final String screen;
  final boolean chinese;
  final boolean light;

  private NativeAccountRoute(String value, boolean zh, boolean lightTheme) {
    screen = value;
    chinese = zh;
    light = lightTheme;
  }

  static NativeAccountRoute parse(String origin, String url) {
    try {
      URI base = new URI(origin);
      // url supplies the path and query, while origin only has to share its scheme, host and
      // port.
      URI route = new URI(url);
      if (route.getUserInfo() != null || route.getHost() == null || base.getHost() == null
          || !base.getScheme().equalsIgnoreCase(route.getScheme())
          || !base.getHost().equalsIgnoreCase(route.getHost())
          || port(base) != port(route)
          || !"/__native/account".equals(route.getRawPath())
          || route.getRawFragment() != null) return null;
      String raw = route.getRawQuery();
      // Only letters, digits, "=" and "&" are allowed, so values need no decoding.
      if (raw == null || !raw.matches("[A-Za-z0-9=&]+")) return null;
      Map<String, String> values = new HashMap<>();
      for (String item : raw.split("&", -1)) {
        String[] part = item.split("=", -1);
        // Each item must be one key=value pair; a=b=c, an empty item from a trailing "&" or a
        // repeated key returns null.
        if (part.length != 2 || values.put(part[0], part[1]) != null) return null;
      }
      String screen = values.get("screen");
      String language = values.get("lang");
      String theme = values.get("theme");
      // Exactly three keys, so any extra parameter fails.
      if (values.size() != 3
          || !("C52".equals(screen) || "C53".equals(screen) || "C04".equals(screen)
          || "C05".equals(screen) || "C40".equals(screen) || "C50".equals(screen))
          || !("zh".equals(language) || "en".equals(language))
          || !("dark".equals(theme) || "light".equals(theme))) return null;
      return new NativeAccountRoute(screen, "zh".equals(language), "light".equals(theme));
    } catch (URISyntaxException | IllegalArgumentException ignored) {
      return null;
    }
  }

  private static int port(URI value) {
    if (value.getPort() != -1) return value.getPort();
    // Defaults to 443 for https and 80 for every other scheme.
    return "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80;
  }
}
