/*
 * Parses an in-app orders URL into a route only when it uses the same scheme, host and effective
 * port as the configured origin and carries exactly the expected query keys; any other input
 * yields null. An accepted route holds the screen code, a 32-digit lowercase hex entry, an
 * optional entity, and the language and theme flags.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeOrdersRoute {
    final String page, entry, entity; final boolean chinese, light;
    private NativeOrdersRoute(String page, String entry, String entity, boolean chinese, boolean light) {
        this.page = page; this.entry = entry; this.entity = entity; this.chinese = chinese; this.light = light;
    }

    static NativeOrdersRoute parse(String configuredOrigin, String current) {
        if (configuredOrigin == null || current == null) return null;
        try {
            URI origin = new URI(configuredOrigin), url = new URI(current);
            // User info and a fragment are refused, and only http or https origins are accepted,
            // compared case-insensitively.
            if (origin.getScheme() == null || origin.getHost() == null || url.getHost() == null ||
                url.getUserInfo() != null || !(origin.getScheme().equalsIgnoreCase("http") ||
                    origin.getScheme().equalsIgnoreCase("https")) ||
                !origin.getScheme().equalsIgnoreCase(url.getScheme()) ||
                !origin.getHost().equalsIgnoreCase(url.getHost()) || port(origin) != port(url) ||
                !"/__native/orders".equals(url.getRawPath()) || url.getRawFragment() != null) return null;

            String raw = url.getRawQuery();
            // The character whitelist rules out percent escapes, so values are used without
            // decoding.
            if (raw == null || !raw.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<>();
            for (String pair : raw.split("&", -1)) {
                String[] parts = pair.split("=", -1);
                // Each pair needs exactly one equals sign, and a repeated key rejects the whole
                // query.
                if (parts.length != 2 || values.put(parts[0], parts[1]) != null) return null;
            }
            String page = values.get("screen"), entry = values.get("entry"), language = values.get("lang");
            String theme = values.get("theme"), entity = values.get("entity");
            if (page == null || !page.matches("C23|C25|C26|C27") || entry == null ||
                !entry.matches("[0-9a-f]{32}") || !("zh".equals(language) || "en".equals(language)) ||
                !("dark".equals(theme) || "light".equals(theme))) return null;
            // C25 takes only the four shared keys; every other screen needs a fifth entity key,
            // post- with 13 digits for C23 and ORD- with 18 uppercase hex digits for C26 and C27.
            // An unknown extra key fails the count.
            if (page.equals("C25") ? values.size() != 4 || entity != null :
                    values.size() != 5 || entity == null ||
                    (page.equals("C23") ? !entity.matches("post-[0-9]{13}") :
                     !entity.matches("ORD-[A-F0-9]{18}"))) return null;
            return new NativeOrdersRoute(page, entry, entity == null ? "" : entity, "zh".equals(language), "light".equals(theme));
        } catch (URISyntaxException rejected) { return null; } catch (IllegalArgumentException rejected) { return null; }
    }

    /**
     * Fills in the scheme default so that an explicit :443 on https matches an origin written
     * without a port.
     */
    private static int port(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
