/*
 * Turns a target URL into a detail route only when it points at the egress base's own origin and
 * fixed path, and carries exactly five canonically encoded query keys whose values pass the page
 * and entity checks. Every failure yields null rather than an exception. parse calls validTarget
 * as its final gate on page and entity.
 */
package com.evrilio.preview;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class NativeDiscoveryDetailRoute {
    static final String USER_AGENT = "NO1NativeDiscoveryDetail/1";
    final String page;
    final String entity;
    final String entry;
    final boolean chinese;
    final boolean light;

    private NativeDiscoveryDetailRoute(String page, String entity, String entry, boolean chinese, boolean light) {
        this.page = page;
        this.entity = entity;
        this.entry = entry;
        this.chinese = chinese;
        this.light = light;
    }

    /**
     * Generic limits come first: a null page or entity, an empty entity, one over 2400 chars, or
     * one with a control character or U+FFFD fails. The page family then picks the entity pattern,
     * so D-coin-news with binance:BTCUSDT passes and an unlisted page returns false.
     */
    static boolean validTarget(String page, String entity) {
        if (page == null || entity == null || entity.isEmpty() || entity.length() > 2400) { return false; }
        if (entity.codePoints().anyMatch(codePoint -> Character.isISOControl(codePoint) || codePoint == 0xFFFD)) { return false; }
        if (page.matches("D-coin-(?:summary|news|holders)")) return entity.matches("binance:[\\p{L}\\p{N}]{1,60}USDT");
        if (page.matches("D-exchange-(?:summary|assets|coins|news)")) return entity.matches("coingecko:[a-z0-9][a-z0-9_-]{0,99}");
        // The treasury form only bounds the suffix after the prefix to 1 to 64 chars. Its
        // characters are limited solely by the earlier control-character test.
        if (page.equals("D-institution-detail")) return entity.matches("directory:[a-z0-9][a-z0-9-]{0,99}") || (entity.startsWith("coingecko:treasury:") && entity.length() > "coingecko:treasury:".length() && entity.substring("coingecko:treasury:".length()).length() <= 64);
        if (page.equals("D-twitter-detail") || page.equals("D-grayscale-detail")) return entity.matches("directory:[a-z0-9][a-z0-9-]{0,99}");
        if (page.equals("D-news-detail")) return entity.startsWith("bitcoin:https://") || entity.startsWith("ethereum:https://") || entity.matches("binance-api:[0-9]{4}-[0-9]{2}-[0-9]{2}");
        return false;
    }

    static NativeDiscoveryDetailRoute parse(String egressBase, String target) {
        if (egressBase == null || target == null) { return null; }
        try {
            URI base = new URI(egressBase);
            URI uri = new URI(target);
            // Scheme, host and effective port must match the base, and user info or a fragment
            // rejects the URL, so only the exact path on the base origin is accepted.
            if (base.getScheme() == null || base.getHost() == null || uri.getHost() == null || uri.getUserInfo() != null
                    || !(base.getScheme().equalsIgnoreCase("https") || base.getScheme().equalsIgnoreCase("http"))
                    || !base.getScheme().equalsIgnoreCase(uri.getScheme()) || !base.getHost().equalsIgnoreCase(uri.getHost())
                    || port(base) != port(uri) || !"/__native/discovery-detail".equals(uri.getRawPath())
                    || uri.getRawFragment() != null) { return null; }
            String query = uri.getRawQuery();
            if (query == null || query.length() > 9000) { return null; }
            Map<String, String> values = new HashMap<>();
            for (String pair : query.split("&", -1)) {
                final String[] part = pair.split("=", -1);
                if (part.length != 2 || !part[0].matches("screen|lang|theme|entry|entity")) { return null; }
                // Decoding then re-encoding must give back the raw text, so each value has only
                // one accepted spelling: a space must appear as + and %20 fails. A repeated key is
                // rejected when put returns an earlier value.
                String value = URLDecoder.decode(part[1], StandardCharsets.UTF_8.name());
                String normalized = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
                if (!normalized.equals(part[1]) || values.put(part[0], value) != null) { return null; }
            }
            String page = values.get("screen");
            String entity = values.get("entity");
            String entry = values.get("entry");
            String lang = values.get("lang");
            String theme = values.get("theme");
            // Every key was already limited to the five allowed names, so a size of five means
            // each one appears exactly once.
            if (values.size() != 5 || !validTarget(page, entity) || entry == null || !entry.matches("[0-9a-f]{32}")
                    || (!"zh".equals(lang) && !"en".equals(lang)) || (!"dark".equals(theme) && !"light".equals(theme))) { return null; }
            return new NativeDiscoveryDetailRoute(page, entity, entry, "zh".equals(lang), "light".equals(theme));
        } catch (URISyntaxException | IllegalArgumentException | UnsupportedEncodingException exception) {
            return null;
        }
    }

    private static int port(URI uri) { return uri.getPort() < 0 ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort(); }
}
