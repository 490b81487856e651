/*
 * Validates JSON payloads for a shop owner's screen and turns them into immutable value objects,
 * throwing JSONException at the first field that breaks a type, length or pattern rule. The static
 * helpers text, optional and integer are the shared checks that every nested parser calls. State
 * parses restoration data. Snapshot wraps a response holding an optional Shop, which has draft and
 * published Profile objects that are compared through their rebuilt JSON. Page collects up to 25
 * Product entries plus a pagination cursor, and each constructor either finishes every check or
 * throws.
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

final class NativeShopOwnerData {
    /**
     * Whitelist scanned by category() with plain equality, so order is irrelevant and a null value
     * never matches.
     */
    static final String[] CATEGORY_IDS = {"technology", "hardware", "business", "marketing", "channels", "payments", "security", "talent"};

    static boolean category(String value) { for (String id : CATEGORY_IDS) if (id.equals(value)) return true; return false; }
    /**
     * The leading empty alternative accepts "" as no focus; String.matches must consume the whole
     * string, so "save" passes and "save2" fails. Product focus needs exactly 13 digits after
     * "product:post-", the same id shape Product enforces.
     */
    static boolean validFocus(String value) {
        return value != null && value.matches("|back|retry|sign-in|create|edit|save|preview|publish|unpublish|avatar|remove-avatar|category|country|source|language|name|description|more|add-product|verification|share|promotion|receiving|shop|cover:(?:grid|mint|blue)|product:post-[0-9]{13}");
    }

    /**
     * JSONObject.get throws when the key is missing, and a number or null value fails the
     * instanceof test. Values longer than maximum characters or containing a NUL character are
     * rejected; with maximum 2, "USA" fails while "" passes.
     */
    static String text(JSONObject object, String key, int maximum) throws JSONException {
        Object raw = object.get(key); if (!(raw instanceof String)) throw new JSONException("Invalid " + key);
        String value = (String)raw; if (value.length() <= maximum && value.indexOf(0) < 0) return value;
        throw new JSONException("Invalid " + key);
    }

    /**
     * isNull is true both for a missing key and for JSON null, and either yields ""; any other
     * value must pass the text rules.
     */
    static String optional(JSONObject object, String key, int maximum) throws JSONException {
        return object.isNull(key) ? "" : text(object, key, maximum);
    }

    /**
     * Accepts only a JSON Number holding a whole value from 1 to 2^53−1, the largest integer a
     * double stores exactly. For 3.5, longValue gives 3 and 3.0 != 3.5, so it throws. The same
     * check serves Product revisions, even though the messages say version.
     */
    static long integer(Object raw) throws JSONException {
        if (!(raw instanceof Number)) throw new JSONException("Expected version");
        Number number = (Number)raw; long value = number.longValue();
        if (value < 1L || value > 9_007_199_254_740_991L || number.doubleValue() != (double)value) throw new JSONException("Invalid version");
        return value;
    }

    /**
     * Only a real JSON boolean passes; the string "true" is rejected.
     */
    private static boolean bool(JSONObject object, String key) throws JSONException {
        Object raw = object.get(key); if (raw instanceof Boolean) return (Boolean)raw; throw new JSONException("Invalid flag");
    }

    static final class State {
        final String account, session, focus; final double scroll;
        State(String account, String session, double scroll, String focus) { this.account = account; this.session = session; this.scroll = scroll; this.focus = focus; }
        static State parse(JSONObject object) throws JSONException {
            // Exactly four keys are required, so an extra or missing key fails before any field is
            // read.
            if (object == null || object.length() != 4) throw new JSONException("Invalid owner state");
            String account = text(object, "accountId", 64), session = text(object, "sessionId", 22), scroll = text(object, "scroll", 20), focus = text(object, "focus", 80);
            // Account and session must be both empty (no identity) or both well formed; if one is
            // empty and the other set, the pattern test on the empty one fails.
            if ((!account.isEmpty() || !session.isEmpty()) && (!account.matches("[A-Za-z0-9_-]{3,64}") || !session.matches("SES-[A-F0-9]{18}"))) throw new JSONException("Invalid owner identity");
            // Scroll arrives as text: up to 8 integer digits without a leading zero and up to 4
            // decimals. For example "1234.5" passes, while "01" or "1e3" fails, and anything above
            // 10,000,000 is refused.
            if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") || Double.parseDouble(scroll) > 10_000_000D || !validFocus(focus)) throw new JSONException("Invalid owner restoration");
            return new State(account, session, Double.parseDouble(scroll), focus);
        }
        /**
         * Returns false for a null identity; otherwise both account and session must be equal.
         */
        boolean matches(NativeContactScreen.Identity identity) { return identity != null && account.equals(identity.account) && session.equals(identity.session); }
    }

    static final class Snapshot {
        final String level; final Shop shop;
        Snapshot(JSONObject object) throws JSONException {
            // ok must be the Boolean true; a missing key or the string "true" fails.
            if (!Boolean.TRUE.equals(object.opt("ok"))) throw new JSONException("Invalid owner response");
            level = optional(object, "approvedLevel", 10); if (!level.matches("|basic|advanced")) throw new JSONException("Invalid approval");
            // A missing or null shop key leaves shop null instead of failing.
            shop = object.isNull("shop") ? null : new Shop(object.getJSONObject("shop"));
        }
    }

    static final class Shop {
        final String id, state, moderation; final long version; final boolean selected; final Profile draft, published;
        Shop(JSONObject object) throws JSONException {
            id = text(object, "id", 22); version = integer(object.get("version")); state = text(object, "state", 12); moderation = optional(object, "moderationReason", 200); selected = bool(object, "selected");
            if (!id.matches("SHP-[A-F0-9]{18}") || !state.matches("draft|published|suspended")) throw new JSONException("Invalid owner shop");
            draft = new Profile(object.getJSONObject("draft")); published = object.isNull("published") ? null : new Profile(object.getJSONObject("published"));
            // Draft and suspended shops may lack a published profile, but a published shop must
            // have one.
            if (state.equals("published") && published == null) throw new JSONException("Missing public profile");
        }
        /**
         * Never-published shops always count as dirty; otherwise the serialized text of both
         * rebuilt profiles is compared.
         */
        boolean dirty() throws JSONException { return published == null || !draft.json().toString().equals(published.json().toString()); }
    }

    static final class Profile {
        final String name, description, category, country, avatar, source, theme; final boolean hasTheme; final JSONObject translations;
        Profile(JSONObject object) throws JSONException {
            name = text(object, "name", 80); description = text(object, "description", 1200); category = text(object, "categoryId", 40); country = optional(object, "country", 2); avatar = optional(object, "avatar", 90000); source = optional(object, "sourceLanguage", 2);
            // When theme is absent it defaults to "grid" and hasTheme stays false, so json() omits
            // it again.
            hasTheme = object.has("theme"); theme = hasTheme ? text(object, "theme", 4) : "grid";
            if (!theme.matches("grid|mint|blue")) throw new JSONException("Invalid shop theme");
            // Blank name or description, an unknown category, a lowercase or partial country code,
            // a source other than zh/en, or a non-base64 PNG/JPEG data URL avatar all fail; empty
            // country, source and avatar are allowed.
            if (name.trim().isEmpty() || description.trim().isEmpty() || !category(category) || !country.matches("|[A-Z]{2}") || !source.matches("|zh|en") || (!avatar.isEmpty() && !avatar.matches("data:image/(?:png|jpeg);base64,[A-Za-z0-9+/]+={0,2}"))) throw new JSONException("Invalid shop profile");
            translations = object.has("translations") ? object.getJSONObject("translations") : new JSONObject(); JSONArray names = translations.names();
            // names() returns null for an empty translations object, which leaves nothing to
            // check.
            if (names == null) return;
            for (int index = 0; index < names.length(); index++) {
                // Each language key must be zh or en and differ from the source language; with an
                // empty source both are allowed.
                String language = names.getString(index); if (!language.matches("zh|en") || language.equals(source)) throw new JSONException("Invalid shop translation");
                JSONObject item = translations.getJSONObject(language); JSONArray fields = item.names(); if (fields == null) continue;
                for (int field = 0; field < fields.length(); field++) {
                    // Only name and description keys are permitted, checked with the same length
                    // limits as the base fields; text is called only for its checks.
                    String key = fields.getString(field); if (!key.equals("name") && !key.equals("description")) throw new JSONException("Invalid translation field"); text(item, key, key.equals("name") ? 80 : 1200);
                }
            }
        }
        String shown(String key, String language) {
            JSONObject item = translations.optJSONObject(language); String translated = item == null ? "" : item.optString(key, "").trim();
            // Falls back to the base field when the language is the source or the translation is
            // missing or blank after trim. With source "zh", a request for "en" where name is " "
            // returns the base name. Any key other than "name" returns description.
            return language.equals(source) || translated.isEmpty() ? key.equals("name") ? name : description : translated;
        }
        /**
         * Rebuilds the profile in its accepted form, leaving out empty optional fields and a
         * defaulted theme so absent keys stay absent.
         */
        JSONObject json() throws JSONException {
            JSONObject out = new JSONObject().put("name", name).put("description", description).put("categoryId", category);
            if (hasTheme) out.put("theme", theme);
            if (!source.isEmpty()) out.put("sourceLanguage", source);
            if (!country.isEmpty()) out.put("country", country);
            if (!avatar.isEmpty()) out.put("avatar", avatar);
            // The toString round-trip gives the output its own translations object instead of
            // sharing this one.
            if (translations.length() > 0) out.put("translations", new JSONObject(translations.toString()));
            return out;
        }
    }

    static final class Page {
        final List<Product> products; final String next;
        Page(JSONObject object, String shopId) throws JSONException {
            if (!Boolean.TRUE.equals(object.opt("ok"))) throw new JSONException("Invalid product response");
            // More than 25 posts rejects the whole response.
            JSONArray array = object.getJSONArray("posts"); if (array.length() > 25) throw new JSONException("Invalid page size");
            List<Product> items = new ArrayList<Product>(); Set<String> identifiers = new HashSet<String>();
            for (int index = 0; index < array.length(); index++) {
                Product product = new Product(array.getJSONObject(index), shopId);
                // A repeated product id anywhere in the page rejects the whole page.
                if (!identifiers.add(product.id)) throw new JSONException("Duplicate product"); items.add(product);
            }
            next = object.isNull("nextBefore") ? null : text(object, "nextBefore", 18);
            // The cursor must equal the last product's id, so an empty page may not carry one.
            if (next != null && (!next.matches("post-[0-9]{13}") || items.isEmpty() || !next.equals(items.get(items.size() - 1).id))) throw new JSONException("Invalid cursor");
            products = Collections.unmodifiableList(items);
        }
    }

    static final class Product {
        final String id, title, price, status, mode, image; final boolean visible, selfService;
        Product(JSONObject object, String shopId) throws JSONException {
            id = text(object, "id", 18); title = text(object, "title", 160); price = optional(object, "price", 40); status = text(object, "status", 12); mode = optional(object, "orderMode", 10);
            // Each post must be a product of the shop whose id was passed in; price allows up to 9
            // integer digits and 2 decimals, or empty.
            if (!id.matches("post-[0-9]{13}") || !text(object, "kind", 10).equals("product") || !shopId.equals(text(object, "shopId", 22)) || !status.matches("draft|pending|live|returned|off|withdrawn") || !price.matches("|[0-9]{1,9}(?:\\.[0-9]{1,2})?") || !mode.matches("|standard|quote")) throw new JSONException("Invalid own product");
            // visible is set only for a Boolean true, and selfService only when that key holds a
            // JSON object.
            visible = Boolean.TRUE.equals(object.opt("shopVisible")); selfService = object.opt("selfService") instanceof JSONObject;
            // A cover that is not a base64 PNG/JPEG data URL is reset to "" instead of failing the
            // product.
            long revision = integer(object.get("revision")); String cover = optional(object, "cover", 550_000); if (!cover.matches("data:image/(?:png|jpeg);base64,[A-Za-z0-9+/]+={0,2}")) cover = "";
            JSONArray media = object.optJSONArray("media");
            // Without a usable cover, the first PNG/JPEG media entry whose URL embeds this
            // product's id and revision is used. For revision 3 this means a path ending in
            // /media/3/MED- plus 24 hex digits; if nothing matches, image stays "".
            if (cover.isEmpty() && media != null) for (int index = 0; index < media.length(); index++) {
                JSONObject item = media.getJSONObject(index); String mime = item.optString("mime", ""), url = item.optString("url", "");
                if (mime.matches("image/(?:png|jpeg)") && url.matches("/api/ops/plaza/posts/" + id + "/media/" + revision + "/MED-[A-F0-9]{24}")) { cover = url; break; }
            }
            image = cover;
        }
    }
}
