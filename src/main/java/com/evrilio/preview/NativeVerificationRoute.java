/*
 * Builds a verification-screen route from a link only when it shares the http or https scheme,
 * host and effective port of the page it came from and uses the exact path /__native/verification.
 * The screen must be C61 or C06, the entry must be 32 lowercase hex characters, and lang and theme
 * must be from fixed pairs. applicationId is optional. Null, malformed or extra input yields null,
 * never an exception.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeVerificationRoute {
  final String page;
  final String entry;
  final String applicationId;
  final boolean chinese;
  final boolean light;

  private NativeVerificationRoute(String page, String entry, String applicationId,
      boolean chinese, boolean light) {
    this.page = page;
    this.entry = entry;
    this.applicationId = applicationId;
    this.chinese = chinese;
    this.light = light;
  }

  /**
   * Null inputs return null before any URI parsing.
   */
  static NativeVerificationRoute parse(String original, String targetText) {
    if (original == null || targetText == null) {
      return null;
    }
    try {
      URI base = new URI(original);
      URI target = new URI(targetText);
      // The base scheme must be http or https, and the target must match it case-insensitively,
      // along with the host and the effective port. User info and a fragment are refused.
      if (base.getScheme() == null || base.getHost() == null
          || target.getHost() == null || target.getUserInfo() != null
          || !(base.getScheme().equalsIgnoreCase("http")
              || base.getScheme().equalsIgnoreCase("https"))
          || !base.getScheme().equalsIgnoreCase(target.getScheme())
          || !base.getHost().equalsIgnoreCase(target.getHost())
          || port(base) != port(target)
          || !"/__native/verification".equals(target.getRawPath())
          || target.getRawFragment() != null) {
        return null;
      }
      String rawQuery = target.getRawQuery();
      // Only unescaped letters, digits, '=', '&' and '-' are allowed, so values never need
      // decoding.
      if (rawQuery == null || !rawQuery.matches("[A-Za-z0-9=&-]+")) {
        return null;
      }
      Map<String, String> values = new HashMap<>();
      for (String pair : rawQuery.split("&", -1)) {
        String[] part = pair.split("=", -1);
        // The -1 limit keeps empty pieces: "a=" splits into two parts, while "a" or "a=b=c" do not
        // and fail. A repeated key fails because put returns the earlier value.
        if (part.length != 2 || values.put(part[0], part[1]) != null) {
          return null;
        }
      }
      String page = values.get("screen");
      String entry = values.get("entry");
      String language = values.get("lang");
      String theme = values.get("theme");
      String applicationId = values.get("applicationId");
      // The expected key count follows the optional id: four without applicationId and five with
      // it. An unknown fifth key is therefore refused when no id is given. A missing id is stored
      // as "".
      if (page == null || !page.matches("C61|C06") || entry == null
          || !entry.matches("[0-9a-f]{32}")
          || !("zh".equals(language) || "en".equals(language))
          || !("dark".equals(theme) || "light".equals(theme))
          || values.size() != (applicationId == null ? 4 : 5)
          || applicationId != null
              && !applicationId.matches("PROV-[A-F0-9]{18}")) {
        return null;
      }
      return new NativeVerificationRoute(
          page, entry, applicationId == null ? "" : applicationId,
          "zh".equals(language), "light".equals(theme));
    } catch (URISyntaxException | IllegalArgumentException exception) {
      return null;
    }
  }

  /**
   * A missing port (-1) becomes 443 for https and 80 for every other scheme, so an explicit
   * default port compares equal to none.
   */
  private static int port(URI uri) {
    return uri.getPort() < 0 ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80
        : uri.getPort();
  }
}
