/*
 * Parses a target URL into a tab route for the discovery screen. It is accepted only on the egress
 * base's origin with the fixed path and exactly four plain query keys; any mismatch or parse error
 * returns null.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeDiscoveryRoute {
    static final String USER_AGENT = "NO1NativeDiscovery/1";
    final String page;
    final String entry;
    final boolean chinese;
    final boolean light;

    private NativeDiscoveryRoute(String page, String entry, boolean chinese, boolean light) {
        this.page = page;
        this.entry = entry;
        this.chinese = chinese;
        this.light = light;
    }

    static NativeDiscoveryRoute parse(String egressBase, String target) {
        if (egressBase == null || target == null) {
            return null;
        }
        try {
            URI base = new URI(egressBase);
            URI uri = new URI(target);
            if (base.getHost() == null || uri.getHost() == null || base.getScheme() == null || uri.getUserInfo() != null
                    || !(base.getScheme().equalsIgnoreCase("http") || base.getScheme().equalsIgnoreCase("https"))
                    || !base.getScheme().equalsIgnoreCase(uri.getScheme()) || !base.getHost().equalsIgnoreCase(uri.getHost())
                    || port(base) != port(uri) || !"/__native/discovery".equals(uri.getRawPath()) || uri.getRawFragment() != null) {
                return null;
            }
            String query = uri.getRawQuery();
            // Allowing only letters, digits, =, & and - forbids percent escapes, so values are
            // used raw without decoding. An empty query fails the + as well.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) {
                return null;
            }
            Map<String, String> values = new HashMap<>();
            for (String pair : query.split("&", -1)) {
                final String[] part = pair.split("=", -1);
                // Splitting with limit -1 keeps empty pieces, so a stray & or a missing = gives a
                // part count other than two. A repeated key is also rejected.
                if (part.length != 2 || values.put(part[0], part[1]) != null) {
                    return null;
                }
            }
            String page = values.get("screen");
            String entry = values.get("entry");
            String lang = values.get("lang");
            String theme = values.get("theme");
            // Keys are not whitelisted in the loop, but all four required names are checked here,
            // so a size of four rules out any extra key.
            if (values.size() != 4 || page == null || !page.matches("D-tab-(?:0|1|5|7)") || entry == null || !entry.matches("[0-9a-f]{32}")
                    || (!"zh".equals(lang) && !"en".equals(lang)) || (!"dark".equals(theme) && !"light".equals(theme))) {
                return null;
            }
            return new NativeDiscoveryRoute(page, entry, "zh".equals(lang), "light".equals(theme));
        } catch (URISyntaxException | IllegalArgumentException exception) {
            return null;
        }
    }

    private static int port(URI uri) {
        return uri.getPort() < 0 ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort();
    }
}
