/*
 * Builds a thread-screen route from a link only when that link stays on the same scheme, host and
 * effective port as the page it came from. It must also use the exact path /__native/thread and
 * carry exactly five strictly shaped query parameters. Any URI syntax error or broken rule gives
 * null instead of an exception, so callers treat null as "not a native route" and get a route only
 * for a fully validated link.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeThreadRoute {
  final String entry;
  final String conversation;
  final boolean chinese;
  final boolean light;

  private NativeThreadRoute(String entry, String conversation, boolean chinese, boolean light) {
    this.entry = entry;
    this.conversation = conversation;
    this.chinese = chinese;
    this.light = light;
  }

  /**
   * The raw query is checked against a plain character class before splitting. Percent-escapes,
   * plus signs and an empty query are refused, so values never need decoding. The -1 split limit
   * keeps trailing empty pieces: "a=1&" yields an empty pair with one part and fails. A duplicate
   * key fails because put returns the earlier value.
   */
  static NativeThreadRoute parse(String original, String targetText) {
    try {
      URI base = new URI(original), target = new URI(targetText);
      if (target.getUserInfo() != null || base.getHost() == null || target.getHost() == null
          || base.getScheme() == null || !base.getScheme().equalsIgnoreCase(target.getScheme())
          || !base.getHost().equalsIgnoreCase(target.getHost()) || port(base) != port(target)
          || !"/__native/thread".equals(target.getRawPath()) || target.getRawFragment() != null) return null;
      String query = target.getRawQuery();
      if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
      Map<String, String> values = new HashMap<>();
      for (String pair : query.split("&", -1)) {
        String[] parts = pair.split("=", -1);
        if (parts.length != 2 || values.put(parts[0], parts[1]) != null) return null;
      }
      // The size check of five means one extra key, even an otherwise valid one, rejects the link.
      // The entry must be 32 lowercase hex characters, and the conversation value is judged by
      // NativeThreadData.chatId.
      if (values.size() != 5 || !"C19".equals(values.get("screen"))
          || !("zh".equals(values.get("lang")) || "en".equals(values.get("lang")))
          || !("light".equals(values.get("theme")) || "dark".equals(values.get("theme")))
          || values.get("entry") == null || !values.get("entry").matches("[0-9a-f]{32}")
          || !NativeThreadData.chatId(values.get("conversation"))) return null;
      return new NativeThreadRoute(values.get("entry"), values.get("conversation"),
          "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
    } catch (URISyntaxException | IllegalArgumentException exception) {
      return null;
    }
  }

  private static int port(URI uri) {
    return uri.getPort() == -1 ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80 : uri.getPort();
  }
}
