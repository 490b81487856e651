/*
 * Validates favorite identifiers and list filters. validId picks an id pattern by item type,
 * validFilter accepts four fixed filter names, and matches decides whether an item with given
 * unavailable and custom flags belongs under a filter.
 */
package com.evrilio.preview;

import java.util.Arrays;
import java.util.regex.Pattern;

final class NativeFavoriteRules {
    private static final Pattern PRODUCT = Pattern.compile("post-\\d{13}");
    private static final Pattern COIN = Pattern.compile("binance:[\\p{L}\\p{N}]{1,60}USDT");
    private static final Pattern EXCHANGE =
            Pattern.compile("coingecko:[a-z0-9][a-z0-9_-]{0,99}");
    private static final Pattern DIRECTORY =
            Pattern.compile("directory:[a-z0-9][a-z0-9-]{0,99}");

    /**
     * A null type or id, or an unlisted type, gives false; institution, profile and fund share the
     * directory pattern.
     */
    static boolean validId(String type, String id) {
        if (type == null || id == null) return false;
        return switch (type) {
            case "institution", "profile", "fund" -> DIRECTORY.matcher(id).matches();
            case "product" -> PRODUCT.matcher(id).matches();
            case "coin" -> COIN.matcher(id).matches();
            case "exchange" -> EXCHANGE.matcher(id).matches();
            default -> false;
        };
    }

    static boolean validFilter(String filter) {
        return Arrays.asList("all", "direct-order", "custom", "unavailable").contains(filter);
    }

    /**
     * Unavailable items pass only all and unavailable. For example, an unavailable custom item
     * fails custom, while an available one passes custom but not direct-order. An unknown filter
     * gives false.
     */
    static boolean matches(String filter, boolean unavailable, boolean custom) {
        if ("all".equals(filter)) return true;
        if ("unavailable".equals(filter)) return unavailable;
        if (unavailable) return false;
        if ("custom".equals(filter)) return custom;
        return "direct-order".equals(filter) && !custom;
    }

    static boolean related(String status) {
        return !"archived".equals(status);
    }
}
