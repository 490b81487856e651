/*
 * Parses and validates the internal support-screen URL. The URL must share scheme, host and
 * effective port with the given origin, use one fixed path, and carry exactly six query
 * parameters. validView then checks the screen, view and entity combination. The id predicates
 * here are also used by NativeSupportData.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeSupportRoute {
  final String page;
  final String view;
  final String entity;
  final String entry;
  final boolean chinese;
  final boolean light;

  private NativeSupportRoute(String page, String view, String entity, String entry,
      boolean chinese, boolean light) {
    this.page = page;
    this.view = view;
    this.entity = entity;
    this.entry = entry;
    this.chinese = chinese;
    this.light = light;
  }

  static boolean qualificationId(String value) {
    return value != null && value.matches("BQA-[A-F0-9]{18}");
  }

  static boolean ticketId(String value) {
    return value != null && value.matches("SUP-[A-F0-9]{18}");
  }

  /**
   * C36 allows only the block-trading view and C55 only an empty view, both with an empty entity.
   * C54 allows either a detail view whose entity must be the matching kind of id, or a list view,
   * including the empty one, with an empty entity.
   */
  static boolean validView(String page, String view, String entity) {
    if (page == null || view == null || entity == null) return false;
    if (page.equals("C36")) return view.equals("block-trading") && entity.isEmpty();
    if (page.equals("C55")) return view.isEmpty() && entity.isEmpty();
    if (!page.equals("C54")) return false;
    if (view.equals("block-qualification-detail")) return qualificationId(entity);
    if (view.equals("ticket-detail")) return ticketId(entity);
    return entity.isEmpty() && view.matches(
        "|block-qualification|block-qualification-apply|new-ticket|tickets|block-trading-support");
  }

  /**
   * Returns null on any failure instead of throwing. The origin's path and query are not
   * checked, only its scheme, host and effective port.
   */
  static NativeSupportRoute parse(String origin, String url) {
    if (origin == null || url == null) return null;
    try {
      URI base = new URI(origin);
      URI route = new URI(url);
      if (base.getScheme() == null || base.getHost() == null || route.getHost() == null
          || route.getUserInfo() != null || !(base.getScheme().equalsIgnoreCase("https")
              || base.getScheme().equalsIgnoreCase("http"))
          || !base.getScheme().equalsIgnoreCase(route.getScheme())
          || !base.getHost().equalsIgnoreCase(route.getHost())
          || port(base) != port(route) || !"/__native/support".equals(route.getRawPath())
          || route.getRawFragment() != null) {
        return null;
      }
      String query = route.getRawQuery();
      // The narrow character set excludes percent escapes, plus signs and dots, so no decoding is
      // needed and values are compared exactly as written.
      if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
      Map<String, String> values = new HashMap<>();
      // With a limit of -1, split keeps empty pieces, so a trailing or doubled & yields an empty
      // pair that fails the two-part check. A repeated key is rejected because put returns the
      // earlier value.
      for (String pair : query.split("&", -1)) {
        String[] parts = pair.split("=", -1);
        if (parts.length != 2 || values.put(parts[0], parts[1]) != null) return null;
      }
      // Six distinct keys, combined with the non-null checks on screen, view, entity, lang, theme
      // and entry, mean the query must contain exactly those names. Example:
      // screen=C55&view=&entity=&lang=en&theme=dark&entry= followed by 32 lowercase hex digits is
      // accepted.
      if (values.size() != 6 || !validView(values.get("screen"), values.get("view"), values.get("entity"))
          || !("zh".equals(values.get("lang")) || "en".equals(values.get("lang")))
          || !("light".equals(values.get("theme")) || "dark".equals(values.get("theme")))
          || values.get("entry") == null || !values.get("entry").matches("[0-9a-f]{32}")) {
        return null;
      }
      return new NativeSupportRoute(values.get("screen"), values.get("view"), values.get("entity"),
          values.get("entry"), "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
    } catch (URISyntaxException | IllegalArgumentException ignored) {
      return null;
    }
  }

  private static int port(URI value) {
    return value.getPort() >= 0 ? value.getPort() : "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80;
  }
}
