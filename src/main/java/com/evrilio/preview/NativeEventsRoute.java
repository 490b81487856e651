/*
 * Parses a native events route URL against an origin, returning null unless the URL names one of
 * three screens in a strict form. It first compares scheme, host and effective port with the
 * origin, then splits the query into unique key/value pairs and checks which keys each screen
 * allows. A valid result holds the page, entry token, optional event id or city, and language and
 * theme flags.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeEventsRoute {
    final String page; final String entry; final String eventId; final String city;
    final boolean chinese; final boolean light;
    private NativeEventsRoute(String page, String entry, String eventId, String city, boolean chinese, boolean light) {
        this.page = page; this.entry = entry; this.eventId = eventId; this.city = city;
        this.chinese = chinese; this.light = light;
    }
    static boolean eventId(String value) {
        return value != null && value.length() >= 3 && value.length() <= 100 && value.matches("[a-z0-9]+(?:-[a-z0-9]+)*");
    }
    static NativeEventsRoute parse(String origin, String url) {
        if (origin == null || url == null) return null;
        try {
            URI base = new URI(origin); URI route = new URI(url);
            // The origin only has to match url's scheme, host and effective port; path, fragment
            // and the route query are all checked and read from url.
            if (base.getScheme() == null || base.getHost() == null || route.getHost() == null || route.getUserInfo() != null
                || !base.getScheme().equalsIgnoreCase("https") && !base.getScheme().equalsIgnoreCase("http")
                || !base.getScheme().equalsIgnoreCase(route.getScheme()) || !base.getHost().equalsIgnoreCase(route.getHost())
                || port(base) != port(route) || !"/__native/events".equals(route.getRawPath()) || route.getRawFragment() != null) return null;
            String query = route.getRawQuery();
            // The character whitelist leaves out percent escapes, so raw values need no decoding.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<>();
            for (String item : query.split("&", -1)) {
                String[] pair = item.split("=", -1);
                // Splitting with -1 keeps empty parts, so "a=" gives two parts while "a=b=c" gives
                // three and is rejected; a repeated key also fails because put returns the earlier
                // value.
                if (pair.length != 2 || values.put(pair[0], pair[1]) != null) return null;
            }
            String page = values.get("screen"); String entry = values.get("entry");
            String eventId = values.get("eventId"); String city = values.get("city");
            if (page == null || !page.matches("C62|C63|C64") || entry == null || !entry.matches("[0-9a-f]{32}")
                || !"zh".equals(values.get("lang")) && !"en".equals(values.get("lang"))
                || !"light".equals(values.get("theme")) && !"dark".equals(values.get("theme"))) return null;
            // Sizes count screen, entry, lang and theme: C62 allows only those four, C63 may add
            // eventId for five, and C64 needs city london or dubai for five.
            boolean validQuery = page.equals("C62") ? values.size() == 4
                : page.equals("C63") ? city == null && values.size() == (eventId != null ? 5 : 4)
                    && (eventId == null || eventId(eventId))
                    : eventId == null && values.size() == 5 && city != null && city.matches("london|dubai");
            if (!validQuery) return null;
            return new NativeEventsRoute(page, entry, eventId == null ? "" : eventId, city == null ? "" : city,
                "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
        } catch (URISyntaxException | IllegalArgumentException ignored) { return null; }
    }
    private static int port(URI value) { return value.getPort() >= 0 ? value.getPort() : "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80; }
}
