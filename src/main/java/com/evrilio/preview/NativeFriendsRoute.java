/*
 * Parses a URL for the native friends screen, accepting it only when it shares scheme, host and
 * effective port with the origin and carries exactly the expected query. Any mismatch or syntax
 * error yields null rather than an exception. The route keeps the entry token, the view, and flags
 * for Chinese language and light theme.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

final class NativeFriendsRoute {
    final String page = "C16";
    final String entry;
    final String view;
    final boolean chinese;
    final boolean light;

    private NativeFriendsRoute(
            String entry, String view, boolean chinese, boolean light
    ) {
        this.entry = entry;
        this.view = view;
        this.chinese = chinese;
        this.light = light;
    }

    static NativeFriendsRoute parse(String origin, String url) {
        if (origin == null || url == null) return null;
        try {
            URI existing = new URI(origin);
            URI target = new URI(url);
            // The origin must be http or https. The target may not carry user info or a fragment,
            // and its raw path must be exactly /__native/friends.
            if (existing.getScheme() == null || existing.getHost() == null ||
                    target.getHost() == null || target.getUserInfo() != null ||
                    (!existing.getScheme().equalsIgnoreCase("http") &&
                            !existing.getScheme().equalsIgnoreCase("https")) ||
                    !existing.getScheme().equalsIgnoreCase(target.getScheme()) ||
                    !existing.getHost().equalsIgnoreCase(target.getHost()) ||
                    port(existing) != port(target) ||
                    !"/__native/friends".equals(target.getRawPath()) ||
                    target.getRawFragment() != null) return null;
            String rawQuery = target.getRawQuery();
            // Restricting the raw query to letters, digits, '=', '&' and '-' rules out percent
            // escapes, so raw values need no decoding.
            if (rawQuery == null || !rawQuery.matches("[A-Za-z0-9=&-]+")) {
                return null;
            }
            HashMap<String, String> parameters = new HashMap<>();
            // The -1 limit keeps empty pieces, so "a=1&" yields an empty item that fails the
            // two-part check. A repeated name also fails because put returns the earlier value.
            for (String item : rawQuery.split("&", -1)) {
                String[] pair = item.split("=", -1);
                if (pair.length != 2 || parameters.put(pair[0], pair[1]) != null) {
                    return null;
                }
            }
            String screen = parameters.get("screen");
            String entry = parameters.get("entry");
            String language = parameters.get("lang");
            String theme = parameters.get("theme");
            String view = parameters.get("view");
            if (parameters.size() != 5 || !"C16".equals(screen) ||
                    entry == null || !entry.matches("[0-9a-f]{32}") ||
                    (!"zh".equals(language) && !"en".equals(language)) ||
                    (!"dark".equals(theme) && !"light".equals(theme)) ||
                    view == null || !view.matches("contacts|add-friend")) {
                return null;
            }
            return new NativeFriendsRoute(
                    entry, view, "zh".equals(language), "light".equals(theme));
        } catch (URISyntaxException | IllegalArgumentException error) {
            return null;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
