/*
 * Accepts a navigation URL as an aftercare route only if it has the same scheme, host and
 * effective port as the web base URL, targets /__native/aftercare and carries exactly the six
 * expected query parameters. Any other input returns null rather than throwing. orderId and caseId
 * are the id format checks that NativeAftercareData also calls.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/** Verified same-origin C28 aftercare navigation intent. */
final class NativeAftercareRoute {
    final String page;
    final String entity;
    final String caseId;
    final String entry;
    final boolean chinese;
    final boolean light;

    private NativeAftercareRoute(String entity, String caseId,
                                 String entry, boolean chinese, boolean light) {
        this.page = "C28";
        this.entity = entity;
        this.caseId = caseId;
        this.entry = entry;
        this.chinese = chinese;
        this.light = light;
    }

    static boolean orderId(String value) {
        return value != null && value.matches("ORD-[A-F0-9]{18}");
    }

    static boolean caseId(String value) {
        return value != null && value.matches("ASC-[A-F0-9]{18}");
    }

    static NativeAftercareRoute parse(String webBaseUrl, String routeUrl) {
        if (webBaseUrl == null || routeUrl == null) return null;
        try {
            URI web = new URI(webBaseUrl);
            URI route = new URI(routeUrl);
            // The route must have a host and no user info; the base must be http or https, and
            // both URLs must agree on scheme, host and port, ignoring case.
            if (web.getScheme() == null || web.getHost() == null || route.getHost() == null
                    || route.getUserInfo() != null
                    || (!web.getScheme().equalsIgnoreCase("http")
                    && !web.getScheme().equalsIgnoreCase("https"))
                    || !web.getScheme().equalsIgnoreCase(route.getScheme())
                    || !web.getHost().equalsIgnoreCase(route.getHost())
                    || port(web) != port(route)
                    || !"/__native/aftercare".equals(route.getRawPath())
                    || route.getRawFragment() != null) return null;
            String query = route.getRawQuery();
            // Only letters, digits, '=', '&' and '-' are allowed, so percent-escapes and other
            // characters fail.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<>();
            // The -1 limit keeps empty parts, so "caseId=" yields an empty value and "a&&b" leaves
            // an empty item that fails the pair test; put returning non-null marks a repeated key.
            for (String item : query.split("&", -1)) {
                String[] pair = item.split("=", -1);
                if (pair.length != 2 || values.put(pair[0], pair[1]) != null) return null;
            }
            String entity = values.get("entity");
            String caseId = values.get("caseId");
            String entry = values.get("entry");
            // The six keys must be screen, entity, caseId, entry, lang and theme; caseId must be
            // present but may be empty.
            if (values.size() != 6 || !"C28".equals(values.get("screen"))
                    || !orderId(entity) || caseId == null
                    || !(caseId.isEmpty() || caseId(caseId)) || entry == null
                    || !entry.matches("[0-9a-f]{32}")
                    || !("zh".equals(values.get("lang")) || "en".equals(values.get("lang")))
                    || !("light".equals(values.get("theme")) || "dark".equals(values.get("theme")))) {
                return null;
            }
            return new NativeAftercareRoute(entity, caseId, entry,
                    "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private static int port(URI value) {
        int port = value.getPort();
        return port >= 0 ? port : "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80;
    }
}
