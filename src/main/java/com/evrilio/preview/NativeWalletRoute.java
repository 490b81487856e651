/*
 * Validates a wallet link URL against an app origin and, if it passes, yields an immutable route
 * holding page, view, entry id and language and theme flags. parse requires the same http(s)
 * scheme, host and effective port as the origin, the exact path /__native/wallet, and no user info
 * or fragment. It then splits the raw query into key=value pairs and checks each expected key.
 * validView limits which views each screen code allows. Rejected input returns null.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeWalletRoute {
    final String page;
    final String view;
    final String entry;
    final boolean chinese;
    final boolean light;

    private NativeWalletRoute(String page, String view, String entry, boolean chinese, boolean light) {
        this.page = page;
        this.view = view;
        this.entry = entry;
        this.chinese = chinese;
        this.light = light;
    }

    /**
     * Any screen other than C39, C58 or C59 is refused. For C59 the pattern starts with an empty
     * branch, so an empty view is accepted, as in "screen=C59&view=".
     */
    static boolean validView(String page, String view) {
        return page != null && view != null && (page.equals("C39")
                ? view.equals("account-credits")
                : page.equals("C58") ? view.matches("deposit|withdraw|convert|history") : page.equals("C59")
                && view.matches("|apply|topup|transfer|history"));
    }

    // Accepts only same-origin wallet routes carrying exactly the five expected query parameters.
    static NativeWalletRoute parse(String origin, String requestUrl) {
        if (origin == null || requestUrl == null) return null;
        try {
            URI base = new URI(origin);
            URI request = new URI(requestUrl);
            if (base.getScheme() == null || base.getHost() == null || request.getHost() == null || request.getUserInfo() != null
                    || (!base.getScheme().equalsIgnoreCase("https") && !base.getScheme().equalsIgnoreCase("http"))
                    || !base.getScheme().equalsIgnoreCase(request.getScheme())
                    || !base.getHost().equalsIgnoreCase(request.getHost()) || port(base) != port(request)
                    || !"/__native/wallet".equals(request.getRawPath()) || request.getRawFragment() != null) {
                return null;
            }
            String query = request.getRawQuery();
            // Percent signs and other punctuation fall outside this class, so encoded values are
            // refused before splitting.
            if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
            Map<String, String> values = new HashMap<>();
            for (String pair : query.split("&", -1)) {
                String[] parts = pair.split("=", -1);
                // The -1 limit keeps empty parts, so "view=" gives two parts while "view" gives
                // one and is refused. put returns the earlier value for a repeated key, so
                // "lang=en&lang=zh" fails.
                if (parts.length != 2 || values.put(parts[0], parts[1]) != null) return null;
            }
            // Five entries, all five named keys present, so no extra key can slip through.
            if (values.size() != 5 || !validView(values.get("screen"), values.get("view"))
                    || (!"zh".equals(values.get("lang")) && !"en".equals(values.get("lang")))
                    || (!"light".equals(values.get("theme")) && !"dark".equals(values.get("theme")))
                    || values.get("entry") == null || !values.get("entry").matches("[0-9a-f]{32}")) return null;
            return new NativeWalletRoute(values.get("screen"), values.get("view"), values.get("entry"),
                    "zh".equals(values.get("lang")), "light".equals(values.get("theme")));
        } catch (URISyntaxException exception) {
            return null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static int port(URI uri) {
        int port = uri.getPort();
        if (port >= 0) return port;
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
