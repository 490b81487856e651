/*
 * Parses an in-app navigation URL for the My account screen into its entry id, language and theme,
 * returning null for any mismatch. The checks mirror the language route, except that the origin
 * scheme is not limited to http or https, the path must be /__native/me and the screen code must
 * be C39.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeMeRoute {
    final String entry;
    final boolean chinese;
    final boolean light;

    private NativeMeRoute(String entry, boolean chinese, boolean light) {
        this.entry = entry;
        this.chinese = chinese;
        this.light = light;
    }

    static NativeMeRoute parse(String origin, String targetUrl) {
        if (origin == null || targetUrl == null) return null;
        try {
            URI base = new URI(origin);
            URI target = new URI(targetUrl);
            // The scheme, host and effective port must equal the origin's, and the raw path must be
            // exactly /__native/me.
            if (target.getUserInfo() != null || target.getHost() == null ||
                base.getHost() == null || base.getScheme() == null ||
                !base.getScheme().equalsIgnoreCase(target.getScheme()) ||
                !base.getHost().equalsIgnoreCase(target.getHost()) ||
                port(base) != port(target) ||
                !"/__native/me".equals(target.getRawPath()) ||
                target.getRawFragment() != null) return null;
            String query = target.getRawQuery();
            // A query containing '%', '.', '_' or spaces is refused, so values are used exactly as
            // written without decoding.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<>();
            String[] pairs = query.split("&", -1);
            for (String pair : pairs) {
                String[] part = pair.split("=", -1);
                // Each pair needs exactly one '='; empty values pass here but fail the checks
                // below, and a repeated key makes put return non-null.
                if (part.length != 2 || values.put(part[0], part[1]) != null)
                    return null;
            }
            if (values.size() != 4 || !"C39".equals(values.get("screen")) ||
                !"zh".equals(values.get("lang")) && !"en".equals(values.get("lang")) ||
                !"dark".equals(values.get("theme")) && !"light".equals(values.get("theme")) ||
                values.get("entry") == null || !values.get("entry").matches("[0-9a-f]{32}")) {
                return null;
            }
            return new NativeMeRoute(values.get("entry"), "zh".equals(values.get("lang")),
                "light".equals(values.get("theme")));
        } catch (URISyntaxException | IllegalArgumentException error) {
            return null;
        }
    }

    private static int port(URI value) {
        return value.getPort() == -1 ? "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80 : value.getPort();
    }
}
