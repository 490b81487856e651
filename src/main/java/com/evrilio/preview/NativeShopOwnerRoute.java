/*
 * Accepts an in-app URL for the shop owner screen only when it has the portal's scheme, host and
 * effective port, the fixed path, no user info or fragment, and exactly four expected query
 * parameters. On success it keeps the entry token and the language and theme flags; any failure,
 * including a URI syntax error, returns null.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeShopOwnerRoute {
    final String entry; final boolean chinese, light;
    private NativeShopOwnerRoute(String entry, boolean chinese, boolean light) { this.entry = entry; this.chinese = chinese; this.light = light; }
    static NativeShopOwnerRoute parse(String portal, String location) {
        if (portal == null || location == null) return null;
        try {
            URI base = new URI(portal), target = new URI(location);
            // The portal scheme must be http or https, and the target must match it
            // case-insensitively; a missing port is compared as 443 or 80.
            if (base.getScheme() == null || base.getHost() == null || target.getHost() == null || target.getUserInfo() != null || !(base.getScheme().equalsIgnoreCase("http") || base.getScheme().equalsIgnoreCase("https")) || !base.getScheme().equalsIgnoreCase(target.getScheme()) || !base.getHost().equalsIgnoreCase(target.getHost()) || port(base) != port(target) || !"/__native/shop-owner".equals(target.getRawPath()) || target.getRawFragment() != null) return null;
            String query = target.getRawQuery(); if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<String, String>();
            // Splitting with -1 keeps empty pieces, so "a=1&&b=2" yields an empty part with no "="
            // and fails; "a=" gives an empty value; a repeated key returns null.
            for (String part : query.split("&", -1)) { String[] item = part.split("=", -1); if (item.length != 2 || values.put(item[0], item[1]) != null) return null; }
            if (values.size() != 4 || !"C61".equals(values.get("screen")) || (!"zh".equals(values.get("lang")) && !"en".equals(values.get("lang"))) || (!"light".equals(values.get("theme")) && !"dark".equals(values.get("theme"))) || values.get("entry") == null || !values.get("entry").matches("[0-9a-f]{32}")) return null;
            return new NativeShopOwnerRoute(values.get("entry"), "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
        } catch (URISyntaxException | IllegalArgumentException e) { return null; }
    }
    private static int port(URI uri) { return uri.getPort() < 0 ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80 : uri.getPort(); }
}
