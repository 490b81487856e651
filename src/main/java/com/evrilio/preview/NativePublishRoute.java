/*
 * Checks a publish URL against the page origin and returns an immutable route, or null on any
 * mismatch. After the origin check, the raw query must use a narrow character set and have unique
 * key=value pairs. It must also carry a valid screen, entry, lang and theme, and only the keys
 * allowed for that screen. Absent kind, post and shop become empty strings.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativePublishRoute {
    final String page, entry, kind, post, shop;
    final boolean chinese, light;

    private NativePublishRoute(String page, String entry, String kind, String post, String shop,
                               boolean chinese, boolean light) {
        this.page = page; this.entry = entry; this.kind = kind; this.post = post; this.shop = shop;
        this.chinese = chinese; this.light = light;
    }

    static NativePublishRoute parse(String origin, String url) {
        if (origin == null || url == null) return null;
        try {
            URI base = new URI(origin), route = new URI(url);
            // The route must share the origin's scheme, host and effective port, and be exactly
            // /__native/publish with no user info or fragment. Any mismatch yields null.
            if (base.getScheme() == null || base.getHost() == null || route.getHost() == null
                    || route.getUserInfo() != null
                    || (!base.getScheme().equalsIgnoreCase("http") && !base.getScheme().equalsIgnoreCase("https"))
                    || !base.getScheme().equalsIgnoreCase(route.getScheme())
                    || !base.getHost().equalsIgnoreCase(route.getHost())
                    || port(base) != port(route)
                    || !"/__native/publish".equals(route.getRawPath())
                    || route.getRawFragment() != null) return null;
            String query = route.getRawQuery();
            // The character class shuts out percent signs, so values are compared raw without
            // decoding, and a missing or empty query fails.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<>();
            // Splitting with limit -1 keeps empty pieces, so "a=1&&b=2" yields an empty pair with
            // one part and is rejected; "lang=zh&lang=en" fails because put returns the earlier
            // value.
            for (String pair : query.split("&", -1)) {
                String[] parts = pair.split("=", -1);
                if (parts.length != 2 || values.put(parts[0], parts[1]) != null) return null;
            }
            String screen = values.get("screen"), entry = values.get("entry");
            String language = values.get("lang"), mode = values.get("theme");
            if (screen == null || !screen.matches("C37|C39") || entry == null || !entry.matches("[0-9a-f]{32}")
                    || (!"zh".equals(language) && !"en".equals(language))
                    || (!"dark".equals(mode) && !"light".equals(mode))) return null;
            String kind = values.get("kind"), post = values.get("post"), shop = values.get("shop");
            // Only C37 accepts kind and shop; on C39 either key makes the route null, while post
            // is allowed on both screens.
            for (String key : values.keySet()) {
                if (!key.matches("screen|entry|lang|theme|post")
                        && (!screen.equals("C37") || !key.matches("kind|shop"))) return null;
            }
            // A shop is accepted only with kind product or no kind at all.
            if ((kind != null && !kind.matches("demand|product"))
                    || (post != null && !post.matches("post-[0-9]{13}"))
                    || (shop != null && !shop.matches("SHP-[A-F0-9]{18}"))
                    || (shop != null && "demand".equals(kind))) return null;
            return new NativePublishRoute(screen, entry, kind == null ? "" : kind, post == null ? "" : post,
                    shop == null ? "" : shop, "zh".equals(language), "light".equals(mode));
        } catch (URISyntaxException | IllegalArgumentException error) { return null; }
    }

    private static int port(URI uri) { return uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80; }
}
