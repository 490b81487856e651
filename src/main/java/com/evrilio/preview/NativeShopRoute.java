/*
 * Accepts an in-app URL for a single shop's screen only when it points at the portal's host and
 * effective port with the same scheme, uses the fixed path, has no user info or fragment, and
 * carries exactly five query parameters. Besides entry, language and theme, it keeps an SHP-style
 * shop id. The scheme only has to match the portal's own, and any rejection returns null.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeShopRoute {
    final String entry, shop;
    final boolean chinese, light;

    private NativeShopRoute(String entry, String shop, boolean chinese, boolean light) {
        this.entry = entry; this.shop = shop; this.chinese = chinese; this.light = light;
    }

    static NativeShopRoute parse(String portal, String location) {
        if (portal == null || location == null) return null;
        try {
            URI base = new URI(portal), target = new URI(location);
            if (target.getUserInfo() != null || target.getHost() == null || base.getHost() == null
                    || base.getScheme() == null
                    || !base.getScheme().equalsIgnoreCase(target.getScheme())
                    || !base.getHost().equalsIgnoreCase(target.getHost())
                    || port(base) != port(target) || !"/__native/shop".equals(target.getRawPath())
                    || target.getRawFragment() != null) {
                return null;
            }
            String query = target.getRawQuery();
            // Only letters, digits, "=", "&" and "-" may appear, so percent-escapes, "+" and other
            // characters reject the route outright.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<String, String>();
            for (String part : query.split("&", -1)) {
                String[] item = part.split("=", -1);
                // Split with -1 keeps empty pieces; a part without exactly one "=", or a repeated
                // key, rejects the route.
                if (item.length != 2 || values.put(item[0], item[1]) != null) return null;
            }
            // Exactly five distinct keys are required, so any extra parameter fails even when all
            // expected ones are valid.
            if (values.size() != 5 || !"C61".equals(values.get("screen"))
                    || values.get("shop") == null
                    || !values.get("shop").matches("SHP-[A-F0-9]{18}")
                    || !("zh".equals(values.get("lang")) || "en".equals(values.get("lang")))
                    || !("dark".equals(values.get("theme")) || "light".equals(values.get("theme")))
                    || values.get("entry") == null
                    || !values.get("entry").matches("[0-9a-f]{32}")) return null;
            return new NativeShopRoute(values.get("entry"), values.get("shop"), "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
        } catch (URISyntaxException | IllegalArgumentException error) { return null; }
    }

    private static int port(URI uri) {
        // An absent port (-1) counts as 443 for https and 80 for any other scheme, so an explicit
        // default port matches an omitted one.
        return uri.getPort() == -1 ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80 : uri.getPort();
    }
}
