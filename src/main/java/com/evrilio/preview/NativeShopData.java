/*
 * Validates the JSON a shop screen restores from or receives from the server, throwing
 * JSONException for anything unexpected. State checks saved screen state. Shop and Page check a
 * shop envelope and one page of its products against the expected shop id, and verifyReferral
 * checks a referral reply. Shop.shown picks the translated or original name or description for a
 * reader language. Strings are read through text, which throws, or optional, which falls back to
 * an empty string.
 */
package com.evrilio.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeShopData {
    static final class State {
        final String account;
        final String session;
        final double scroll;
        final String focus;
        final String readerLanguage;
        final NativeAuthData.Referral referral;
        final String section;
        final int reviewPages;

        State(String account, String session, double scroll, String focus,
                String readerLanguage, NativeAuthData.Referral referral) {
            // State in the shorter shape defaults to the shop section with no review pages loaded.
            this(account, session, scroll, focus, readerLanguage, referral, "shop", 0);
        }

        State(String account, String session, double scroll, String focus,
                String readerLanguage, NativeAuthData.Referral referral,
                String section, int reviewPages) {
            this.account = account;
            this.session = session;
            this.scroll = scroll;
            this.focus = focus;
            this.readerLanguage = readerLanguage;
            this.referral = referral;
            this.section = section;
            this.reviewPages = reviewPages;
        }

        static State parse(JSONObject value) throws JSONException {
            if (value == null) throw new JSONException("Invalid shop state");
            // "section" and "reviewPages" are only ever stored together.
            boolean extendedReview = value.has("section") || value.has("reviewPages");
            // The count pins the exact key set: five required keys, plus referral when present,
            // plus both section and reviewPages. An unknown key that pads the count makes a later
            // required read fail, so referral together with the review pair needs exactly eight
            // keys.
            if (value.length() != 5 + (value.has("referral") ? 1 : 0)
                    + (extendedReview ? 2 : 0)) {
                throw new JSONException("Invalid shop state");
            }
            String account = text(value, "accountId", 64);
            String session = text(value, "sessionId", 22);
            String scroll = text(value, "scroll", 20);
            String focus = text(value, "focus", 80);
            String language = text(value, "readerLanguage", 2);
            // Account and session are either both empty, meaning no owner, or both well formed;
            // one empty and one set fails the pattern check.
            if (!account.isEmpty() || !session.isEmpty()) {
                if (!account.matches("[A-Za-z0-9_-]{3,64}")
                        || !session.matches("SES-[A-F0-9]{18}")) {
                    throw new JSONException("Invalid shop owner");
                }
            }
            // Scroll is a decimal string of up to eight integer digits and four decimals, such as
            // "1250.5". "99999999" passes the pattern but exceeds the 10 000 000 cap.
            if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
                    || Double.parseDouble(scroll) > 10_000_000D
                    || !validFocus(focus) || !language.matches("zh|en")) {
                throw new JSONException("Invalid shop restoration");
            }
            String section = extendedReview ? text(value, "section", 10) : "shop";
            long reviewPages = extendedReview
                    ? NativeOrderReviewsData.number(value.get("reviewPages")) : 0;
            // The upper bound on reviewPages is checked before the value is narrowed to int below.
            if (!section.matches("shop|about|reviews") || reviewPages > 5_000) {
                throw new JSONException("Invalid shop section");
            }
            return new State(account, session, Double.parseDouble(scroll), focus,
                    language, value.has("referral")
                            ? NativeAuthData.Referral.parse(value.get("referral")) : null,
                    section, (int) reviewPages);
        }

        /**
         * For state tied to a known shop, a stored referral naming another shop is rejected.
         */
        static State parse(JSONObject value, String shopId) throws JSONException {
            State state = parse(value);
            if (state.referral != null && !state.referral.shopId.equals(shopId)) {
                throw new JSONException("Foreign shop referral");
            }
            return state;
        }

        /**
         * Both account and session must match, and a null identity never matches.
         */
        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account)
                    && session.equals(identity.session);
        }
    }

    /**
     * Empty means no saved focus. Otherwise it must be a fixed control name, a section tab, or a
     * thirteen-digit post id prefixed by post: or contact:.
     */
    static boolean validFocus(String value) {
        return value != null && (value.isEmpty()
                || value.matches("back|retry|more|language|contact|report|"
                        + "referral-sign-in|reviews-more|reviews-reload|"
                        + "section:(?:shop|about|reviews)|"
                        + "(?:post|contact):post-[0-9]{13}"));
    }

    static final class Shop {
        final NativePlazaData.Shop info;
        final boolean hasTheme;
        final String theme;
        final String signature;

        private final JSONObject raw;

        Shop(JSONObject envelope, String expectedId) throws JSONException {
            // Only a JSON boolean true passes; a string "true" or a missing flag fails.
            if (!Boolean.TRUE.equals(envelope.opt("ok"))) {
                throw new JSONException("Invalid shop response");
            }
            raw = envelope.getJSONObject("shop");
            info = new NativePlazaData.Shop(raw);
            if (!expectedId.equals(info.id)) {
                throw new JSONException("Mismatched shop");
            }
            // The theme is optional, but when present it must be one of the cover shapes
            // NativeShopCover accepts.
            hasTheme = raw.has("theme");
            theme = hasTheme ? text(raw, "theme", 10) : "";
            if (hasTheme && !theme.matches("grid|mint|blue")) {
                throw new JSONException("Invalid shop cover");
            }
            signature = raw.toString();
        }

        /**
         * Looks up translations[language][field] first and, for names only, then
         * localizedNames[language]. If the reader language is the source language or nothing
         * usable is found, the trimmed source text is returned, marked original. For example, an
         * "en" reader of a "zh" shop with no English description gets the description in "zh" with
         * original true. Any field other than "name" falls back to the description.
         */
        Shown shown(String field, String language) {
            JSONObject translations = raw.optJSONObject("translations");
            JSONObject selected = translations == null ? null
                    : translations.optJSONObject(language);
            int limit = field.equals("name") ? 80 : 1_200;
            String value = selected == null ? ""
                    : optional(selected, field, limit);
            if (value.isEmpty() && field.equals("name")) {
                JSONObject names = raw.optJSONObject("localizedNames");
                value = names == null ? "" : optional(names, language, limit);
            }
            if (language.equals(info.sourceLanguage) || value.isEmpty()) {
                return new Shown((field.equals("name") ? info.name : info.description).trim(),
                        info.sourceLanguage, true);
            }
            return new Shown(value, language, false);
        }
    }

    static final class Page {
        final List<NativeCatalogueScreen.Product> products;
        final String next;

        Page(JSONObject envelope, String shopId) throws JSONException {
            if (!Boolean.TRUE.equals(envelope.opt("ok"))) {
                throw new JSONException("Invalid shop products response");
            }
            JSONArray posts = envelope.getJSONArray("posts");
            if (posts.length() > 25) throw new JSONException("Invalid shop page size");
            ArrayList<NativeCatalogueScreen.Product> values = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < posts.length(); ++index) {
                JSONObject post = posts.getJSONObject(index);
                // Every post must carry this shop's id, and ids must be unique within the page.
                if (!shopId.equals(text(post, "shopId", 22))) {
                    throw new JSONException("Foreign shop product");
                }
                NativeCatalogueScreen.Product product =
                        new NativeCatalogueScreen.Product(post);
                if (!seen.add(product.id)) {
                    throw new JSONException("Duplicate shop product");
                }
                values.add(product);
            }
            // get throws when nextBefore is absent, so the key is required even on the last page,
            // where it is JSON null.
            next = envelope.get("nextBefore") == JSONObject.NULL ? null
                    : text(envelope, "nextBefore", 18);
            // A cursor must equal the id of the last product on a non-empty page: a page ending in
            // post-0000000000042 must carry that same value.
            if (next != null && (!next.matches("post-[0-9]{13}") || values.isEmpty()
                    || !next.equals(values.get(values.size() - 1).id))) {
                throw new JSONException("Invalid shop product cursor");
            }
            products = Collections.unmodifiableList(values);
        }
    }

    static final class Shown {
        final String value;
        final String language;
        final boolean original;
        Shown(String value, String language, boolean original) {
            this.value = value;
            this.language = language;
            this.original = original;
        }
    }

    static void verifyReferral(JSONObject response, String shopId)
            throws JSONException {
        // The reply must hold exactly two keys, ok set to true and the expected shopId.
        if (response == null || response.length() != 2
                || !Boolean.TRUE.equals(response.opt("ok"))
                || !shopId.equals(text(response, "shopId", 22))) {
            throw new JSONException("Invalid shop referral response");
        }
    }

    /**
     * Strict read: throws if the key is missing, is not a string, is longer than limit UTF-16
     * units or contains NUL. The value is returned untrimmed.
     */
    private static String text(JSONObject value, String key, int limit)
            throws JSONException {
        Object raw = value.get(key);
        if (!(raw instanceof String) || ((String) raw).length() > limit
                || ((String) raw).indexOf('\0') >= 0) {
            throw new JSONException("Invalid " + key);
        }
        return (String) raw;
    }

    /**
     * Lenient counterpart: each of those failures yields "" instead, and an accepted value is
     * trimmed after the length check.
     */
    private static String optional(JSONObject value, String key, int limit) {
        Object raw = value.opt(key);
        if (!(raw instanceof String) || ((String) raw).length() > limit
                || ((String) raw).indexOf('\0') >= 0) return "";
        return ((String) raw).trim();
    }
}
