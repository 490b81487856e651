/*
 * Turns an in-app navigation URL for the language screen into its entry id, language and theme, or
 * null when anything does not fit. parse first checks the target against the origin, then requires
 * a query holding exactly the keys screen, lang, theme and entry; port supplies default ports so
 * an explicit :443 on an https URL equals an omitted one.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeLanguageRoute {
    final String entry;
    final boolean chinese;
    final boolean light;

    private NativeLanguageRoute(String entry, boolean chinese,
                                boolean light) {
        this.entry = entry;
        this.chinese = chinese;
        this.light = light;
    }

    static NativeLanguageRoute parse(String origin, String targetUrl) {
        if (origin == null || targetUrl == null) return null;
        try {
            URI base = new URI(origin);
            URI target = new URI(targetUrl);
            // The target must share the origin's scheme, host and effective port, and the origin
            // must be http or https. User info and fragments are refused.
            if (base.getScheme() == null || base.getHost() == null
                || target.getHost() == null || target.getUserInfo() != null
                || !base.getScheme().equalsIgnoreCase("https")
                    && !base.getScheme().equalsIgnoreCase("http")
                || !base.getScheme().equalsIgnoreCase(target.getScheme())
                || !base.getHost().equalsIgnoreCase(target.getHost())
                || port(base) != port(target)
                || !"/__native/language".equals(target.getRawPath())
                || target.getRawFragment() != null) return null;
            String query = target.getRawQuery();
            // Only letters, digits, '=', '&' and '-' are allowed, so percent-escapes, dots or
            // underscores make the route null and the raw query can be split without decoding.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<>();
            for (String pair : query.split("&", -1)) {
                // The -1 limit keeps empty pieces: "theme=" gives two parts with an empty value,
                // while "theme" or "a=b=c" give one or three parts and fail; a repeated key fails
                // because put returns the earlier value.
                String[] part = pair.split("=", -1);
                if (part.length != 2 || values.put(part[0], part[1]) != null)
                    return null;
            }
            // Example: screen=C07&lang=zh&theme=dark&entry= followed by 32 lowercase hex digits
            // yields chinese true and light false.
            if (values.size() != 4 || !"C07".equals(values.get("screen"))
                || (!"zh".equals(values.get("lang"))
                    && !"en".equals(values.get("lang")))
                || (!"light".equals(values.get("theme"))
                    && !"dark".equals(values.get("theme")))
                || values.get("entry") == null
                || !values.get("entry").matches("[0-9a-f]{32}"))
                return null;
            return new NativeLanguageRoute(values.get("entry"),
                "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
        } catch (URISyntaxException | IllegalArgumentException error) {
            return null;
        }
    }

    private static int port(URI value) {
        return value.getPort() < 0
            ? "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80
            : value.getPort();
    }
}
