/*
 * Validates a deep link against an app origin and turns its query into an entry id plus language
 * and theme flags. It returns null instead of throwing for every rejected or malformed input.
 * Parsing is a single static call, and the private constructor means only a link that passes every
 * check yields an instance.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses a search link that must point back to the configured app origin. The page field is the
 * only screen value parse accepts.
 */
final class NativeSearchRoute {
    final String entry;
    /**
     * True for lang=zh, false for lang=en.
     */
    final boolean chinese;
    /**
     * True for theme=light, false for theme=dark.
     */
    final boolean light;
    final String page = "C60";

    private NativeSearchRoute(String entry, boolean chinese, boolean light) {
        this.entry = entry;
        this.chinese = chinese;
        this.light = light;
    }

    /**
     * Scheme, host and effective port must all equal the origin's, so under https an origin
     * without a port matches a link written with :443.
     */
    static NativeSearchRoute parse(String origin, String url) {
        if (origin == null || url == null) {
            return null;
        }
        try {
            URI base = new URI(origin);
            URI route = new URI(url);
            if (base.getScheme() == null || base.getHost() == null
                    || route.getHost() == null || route.getUserInfo() != null
                    || !(base.getScheme().equalsIgnoreCase("https")
                            || base.getScheme().equalsIgnoreCase("http"))
                    || !base.getScheme().equalsIgnoreCase(route.getScheme())
                    || !base.getHost().equalsIgnoreCase(route.getHost())
                    || port(base) != port(route)
                    || !"/__native/search".equals(route.getRawPath())
                    || route.getRawFragment() != null) {
                return null;
            }
            String query = route.getRawQuery();
            // The allowed characters leave no room for percent-escapes, so values are compared
            // exactly as written.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) {
                return null;
            }
            HashMap<String, String> values = new HashMap<>();
            for (String part : query.split("&", -1)) {
                String[] item = part.split("=", -1);
                // Rejects any piece without exactly one '=', such as the empty piece from "&&" or
                // "a=b=c", and rejects a repeated key.
                if (item.length != 2 || values.put(item[0], item[1]) != null) {
                    return null;
                }
            }
            // Four entries with all four required keys present means no extra key can slip
            // through.
            if (values.size() != 4 || !"C60".equals(values.get("screen"))
                    || !("zh".equals(values.get("lang")) || "en".equals(values.get("lang")))
                    || !("light".equals(values.get("theme")) || "dark".equals(values.get("theme")))
                    || values.get("entry") == null
                    || !values.get("entry").matches("[0-9a-f]{32}")) {
                return null;
            }
            return new NativeSearchRoute(values.get("entry"), "zh".equals(values.get("lang")),
                    "light".equals(values.get("theme")));
        } catch (URISyntaxException | IllegalArgumentException error) {
            return null;
        }
    }

    /**
     * An absent port (-1) counts as 443 for https and 80 otherwise.
     */
    private static int port(URI value) {
        return value.getPort() < 0 ? "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80
                : value.getPort();
    }
}
