/*
 * Accepts a navigation URL for the native promotions screen only when it shares the base URL's
 * origin, targets the exact promotions path with no fragment, and carries exactly the six known
 * query parameters in canonical encoding. parse returns null on any deviation, including any
 * exception, and otherwise returns a route whose page, view and entity pass target.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Exact same-origin route contract for the native promotions screen. */
final class NativePromotionsRoute {
    static final String USER_AGENT = "NO1NativePromotions/1";
    final String page, view, entity, entry; final boolean chinese, light;
    private NativePromotionsRoute(String page, String view, String entity, String entry, boolean chinese, boolean light) {
        this.page = page; this.view = view; this.entity = entity; this.entry = entry; this.chinese = chinese; this.light = light;
    }
    /**
     * Each view is allowed only on fixed screen codes with its own entity format; e.g.
     * listing-plan needs page C47 and an application id, while overview needs C44 and no entity.
     */
    static boolean target(String page, String view, String entity) {
        if (page == null || view == null || entity == null) return false;
        switch (view) { case "overview": return page.equals("C44") && entity.isEmpty();
            case "listing": return page.equals("C46") && (entity.isEmpty() || entity.matches("post-[0-9]{13}"));
            case "listing-plan": return page.equals("C47") && entity.matches("PRM-[A-F0-9]{18}");
            case "shop": return page.equals("C61") && (entity.isEmpty() || entity.matches("(?:SHP|PRM)-[A-F0-9]{18}"));
            case "share": return page.matches("C61|C45") && (entity.isEmpty() || entity.matches("SHP-[A-F0-9]{18}"));
            default: return false; }
    }
    static NativePromotionsRoute parse(String base, String raw) {
        if (base == null || raw == null) return null;
        try {
            URI b = new URI(base), u = new URI(raw);
            // Scheme, host and effective port must equal the base's, the base must be http or
            // https, and user info is refused.
            if (b.getScheme() == null || b.getHost() == null || u.getHost() == null || u.getUserInfo() != null
                || !(b.getScheme().equalsIgnoreCase("http") || b.getScheme().equalsIgnoreCase("https")) || !b.getScheme().equalsIgnoreCase(u.getScheme())
                || !b.getHost().equalsIgnoreCase(u.getHost()) || port(b) != port(u) || !"/__native/promotions".equals(u.getRawPath())
                || u.getRawFragment() != null) return null;
            String q = u.getRawQuery(); if (q == null || q.length() > 1000) return null;
            // Splitting with limit -1 keeps empty pieces, so a trailing or doubled & yields a part
            // that fails the two-piece check.
            Map<String, String> m = new HashMap<>(); for (String part : q.split("&", -1)) {
                String[] part2 = part.split("=", -1); if (part2.length != 2 || !part2[0].matches("screen|lang|theme|entry|view|entity")) return null;
                // Re-encoding the decoded value must reproduce the raw text, so only URLEncoder's
                // own form passes: a value written as %61 decodes to a, re-encodes to a, and is
                // rejected. A repeated key also fails because put returns the earlier value.
                String value = URLDecoder.decode(part2[1], StandardCharsets.UTF_8.name()); if (!URLEncoder.encode(value, StandardCharsets.UTF_8.name()).equals(part2[1])
                    || m.put(part2[0], value) != null) return null;
            }
            String p = m.get("screen"), view = m.get("view"), e = m.get("entity"), entry = m.get("entry"), l = m.get("lang"), theme = m.get("theme");
            // A map size of six, with only six names allowed, means every parameter is present
            // exactly once.
            if (m.size() != 6 || !target(p, view, e) || entry == null || !entry.matches("[0-9a-f]{32}")
                || !("zh".equals(l) || "en".equals(l)) || !("light".equals(theme) || "dark".equals(theme))) return null;
            return new NativePromotionsRoute(p, view, e, entry, l.equals("zh"), theme.equals("light"));
        } catch (Exception error) { return null; }
    }
    /**
     * Fills in the scheme's default port so an explicit :443 matches an implicit one.
     */
    private static int port(URI u) { return u.getPort() >= 0 ? u.getPort() : "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80; }
}
