/*
 * Parses and validates server JSON for the plaza screen: pages of shops, pages of public posts,
 * and a saved screen state to restore. Shared helpers require an "ok": true envelope, typed
 * strings with length limits, and integers within a safe range. ShopPage and PublicPage reject
 * oversize pages, malformed cursors and repeated ids, and build a Shop or Item from each row. Any
 * failure throws JSONException, so a page is accepted whole or not at all. Shop also checks an
 * inline avatar image and chooses a localized name and description. State.parse checks eight
 * restoration strings against allow-lists that depend on the tab.
 */
package com.evrilio.preview;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePlazaData {
  private static final String FINE_CATEGORIES = "dev|source|data|oracle|ai|miner|hashrate|node|power|goods|compliance|legal|tax|transfer|brand|growth|content|media|listing|institution|rebate|liquidity|custody|payment|audit|infra|security|talent|mice|ground|interpret|event";

  /**
   * Empty focus is allowed. Otherwise the whole string must be one fixed token or a prefixed id,
   * such as "post:" followed by "post-" and 13 digits, or "shop:" followed by a shop id. The
   * length cap is checked before the regex runs.
   */
  static boolean validFocus(String focus) {
    return focus != null && focus.length() <= 200 && (focus.isEmpty() ||
        focus.matches("search|publish|retry|more|category|country|sort|" +
            "block:apply|tab:(?:demand|product|providers|block)|post:post-[0-9]{13}|" +
            "contact:post-[0-9]{13}|shop:SHP-[A-F0-9]{18}|nav:(?:D-tab-0|C07|C36|C16|C58)"));
  }

  /**
   * Exact membership test against NativeCatalogueRoute.CATEGORIES.
   */
  private static boolean group(String id) {
    for (String category : NativeCatalogueRoute.CATEGORIES) {
      if (category.equals(id)) return true;
    }
    return false;
  }

  private static void response(JSONObject value) throws JSONException {
    // opt gives null for a missing key, so only a Boolean true passes; "true" as a string or 1
    // fails.
    if (!Boolean.TRUE.equals(value.opt("ok"))) throw new JSONException("Invalid plaza response");
  }

  private static String cursor(JSONObject value) throws JSONException {
    // "nextBefore" must be present. A JSON null marks the last page and returns null; otherwise it
    // must be a string of at most 403 characters.
    return value.get("nextBefore") == JSONObject.NULL ? null : text(value, "nextBefore", 403);
  }

  /**
   * The key is required and the value must already be a string, because numbers are not converted.
   * It is also bounded by max and must contain no NUL.
   */
  private static String text(JSONObject value, String key, int max) throws JSONException {
    Object field = value.get(key);
    if (!(field instanceof String)) throw new JSONException("Invalid " + key);
    String result = (String) field;
    if (result.length() > max || result.indexOf('\0') >= 0) throw new JSONException("Invalid " + key);
    return result;
  }

  /**
   * The value must lie between 0, or 1 when positive, and 2^53−1, and must equal its double form.
   * That rejects fractions: 12.5 has longValue 12, and 12.5 ≠ 12.0.
   */
  private static long integer(Object value, boolean positive) throws JSONException {
    if (!(value instanceof Number)) throw new JSONException("Expected integer");
    Number number = (Number) value;
    long result = number.longValue();
    if (result < (positive ? 1 : 0) || result > 9007199254740991L ||
        number.doubleValue() != (double) result) {
      throw new JSONException("Invalid integer");
    }
    return result;
  }

  /**
   * A missing translations object, language or field, a non-string value, or a value that is too
   * long or contains NUL all give "". localized then treats "" as having no translation.
   */
  private static String translated(JSONObject translations, String language, String field, int max) {
    JSONObject language_ = translations == null ? null : translations.optJSONObject(language);
    Object value = language_ == null ? null : language_.opt(field);
    if (!(value instanceof String)) return "";
    String result = (String) value;
    return result.length() <= max && result.indexOf('\0') < 0 ? result.trim() : "";
  }

  static final class Shop {
    final String id, name, description, categoryId, approvedLevel, country, sourceLanguage,
        avatar, signature;
    final boolean selected;
    final NativeOrderReviewsData.Summary reviewSummary;
    final long completedOrderCount;
    private final String nameZh;
    private final String nameEn;
    private final String descriptionZh;
    private final String descriptionEn;

    Shop(JSONObject value) throws JSONException {
      id = text(value, "id", 22);
      name = text(value, "name", 80);
      description = text(value, "description", 1200);
      categoryId = text(value, "categoryId", 20);
      approvedLevel = text(value, "approvedLevel", 10);
      // Country is optional, but if present it must be a string, and it is checked below as empty
      // or two uppercase letters.
      country = value.has("country") ? text(value, "country", 2) : "";
      // A missing or null source language is treated as untranslated.
      sourceLanguage = value.isNull("sourceLanguage") ? "" : text(value, "sourceLanguage", 2);
      avatar = value.has("avatar") ? text(value, "avatar", 90000) : "";
      Object flag = value.get("selected");
      // Rejects an id that is not "SHP-" plus 18 uppercase hex digits, and a blank name or
      // description. Also rejects a category outside the catalogue groups, a level other than
      // basic or advanced, and a non-Boolean selected. The language pattern "|zh|en" allows "",
      // "zh" or "en".
      if (!id.matches("SHP-[A-F0-9]{18}") || name.trim().isEmpty() || description.trim().isEmpty() ||
          !group(categoryId) || !approvedLevel.matches("basic|advanced") ||
          !(flag instanceof Boolean) ||
          !country.isEmpty() && !country.matches("[A-Z]{2}") ||
          !sourceLanguage.matches("|zh|en")) {
        throw new JSONException("Invalid public shop");
      }
      selected = (Boolean) flag;
      // Optional fields: a missing summary stays null and a missing count is -1.
      reviewSummary = value.has("reviewSummary")
          ? new NativeOrderReviewsData.Summary(value.getJSONObject("reviewSummary")) : null;
      completedOrderCount = value.has("completedOrderCount")
          ? NativeOrderReviewsData.number(value.get("completedOrderCount")) : -1;
      // The image bytes are decoded only after every cheaper field check has passed.
      if (!avatar.isEmpty()) validateAvatar(avatar);
      JSONObject translations = value.optJSONObject("translations");
      nameZh = translated(translations, "zh", "name", 80);
      nameEn = translated(translations, "en", "name", 80);
      descriptionZh = translated(translations, "zh", "description", 1200);
      descriptionEn = translated(translations, "en", "description", 1200);
      // Keeps the whole row as serialised by JSONObject.toString, including fields not stored
      // separately.
      signature = value.toString();
    }

    String name(boolean chinese) {
      return localized(chinese, nameZh, nameEn, name);
    }

    String description(boolean chinese) {
      return localized(chinese, descriptionZh, descriptionEn, description);
    }

    /**
     * Chinese display uses the first translation and English uses the second. The source text wins
     * when the display language equals sourceLanguage or when the translation is empty. For
     * example, English display with sourceLanguage "zh" and nameEn "Foo" gives "Foo", but with
     * sourceLanguage "en" it gives name.
     */
    private String localized(
        boolean chinese, String selected, String opposite, String source) {
      String active = chinese ? "zh" : "en";
      String translation = chinese ? selected : opposite;
      return active.equals(sourceLanguage) || translation.isEmpty() ? source : translation;
    }
  }

  private static void validateAvatar(String value) throws JSONException {
    if (!value.matches("data:image/(?:png|jpeg);base64,[A-Za-z0-9+/]+={0,2}")) {
      throw new JSONException("Invalid shop avatar");
    }
    try {
      // Only the text after the first comma is base64; malformed input throws
      // IllegalArgumentException, which the catch below converts.
      byte[] bytes = Base64.decode(value.substring(value.indexOf(',') + 1), Base64.NO_WRAP);
      if (bytes.length > 64 * 1024) throw new JSONException("Invalid shop avatar size");
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Only the header is read, so the size and MIME type are known without allocating pixels; an
      // unreadable header leaves both bounds below 1.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      String expected = value.startsWith("data:image/png;") ? "image/png" : "image/jpeg";
      // Each side must be 1 to 512 pixels, and the decoded MIME type must match the declared one,
      // so a JPEG labelled image/png fails.
      if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 512 ||
          options.outHeight > 512 || !expected.equals(options.outMimeType)) {
        throw new JSONException("Invalid shop avatar image");
      }
    } catch (IllegalArgumentException invalid) {
      throw new JSONException("Invalid shop avatar bytes");
    }
  }

  static final class ShopPage {
    final List<Shop> shops;
    final String next;

    private ShopPage(List<Shop> shops, String next) {
      this.shops = Collections.unmodifiableList(shops);
      this.next = next;
    }

    static ShopPage parse(JSONObject value) throws JSONException {
      response(value);
      JSONArray rows = value.getJSONArray("shops");
      // The size cap is applied before any row is built.
      if (rows.length() > 100) throw new JSONException("Invalid shop page size");
      String next = cursor(value);
      // The shop cursor has the same form as a shop id.
      if (next != null && !next.matches("SHP-[A-F0-9]{18}")) {
        throw new JSONException("Invalid shop cursor");
      }
      List<Shop> shops = new ArrayList<>();
      Set<String> ids = new HashSet<>();
      for (int index = 0; index < rows.length(); index += 1) {
        Shop shop = new Shop(rows.getJSONObject(index));
        // A repeated shop id rejects the whole page rather than just dropping the row.
        if (!ids.add(shop.id)) throw new JSONException("Duplicate public shop");
        shops.add(shop);
      }
      return new ShopPage(shops, next);
    }
  }

  static final class Item {
    final NativeResourceDetail.Post post;
    final String categoryId, orderMode, placement, image;
    final long placementExpiresAt;

    Item(JSONObject value) throws JSONException {
      post = new NativeResourceDetail.Post(value, text(value, "id", 18));
      categoryId = text(value, "categoryId", 40);
      // Posts use the fine category list, unlike shops, which use catalogue groups.
      if (!categoryId.matches("dev|source|data|oracle|ai|miner|hashrate|node|power|goods|compliance|legal|tax|transfer|brand|growth|content|media|listing|institution|rebate|liquidity|custody|payment|audit|infra|security|talent|mice|ground|interpret|event")) {
        throw new JSONException("Invalid public category");
      }
      // Demand posts carry no order mode.
      orderMode = post.demand ? "" : text(value, "orderMode", 10);
      placement = value.has("placement") ? text(value, "placement", 20) : "";
      if (!placement.isEmpty() && !placement.matches("pinned|recommended")) {
        throw new JSONException("Invalid placement");
      }
      // A missing expiry becomes -1, and a present one must be at least 1.
      placementExpiresAt = value.has("placementExpiresAt")
          ? integer(value.get("placementExpiresAt"), true) : -1L;
      // Placement and expiry must appear together: "pinned" with a positive expiry, or neither
      // one.
      if (placement.isEmpty() != (placementExpiresAt == -1L)) {
        throw new JSONException("Invalid placement expiry");
      }
      String cover = post.cover;
      // With no explicit cover, the first PNG or JPEG media path is used; if there is none, image
      // stays "".
      if (cover.isEmpty()) {
        for (NativeResourceDetail.Asset media : post.media) {
          if (media.mime.equals("image/png") || media.mime.equals("image/jpeg")) {
            cover = media.path;
            break;
          }
        }
      }
      image = cover;
    }
  }

  static final class PublicPage {
    final List<Item> items;
    final String next;
    final long asOf;

    private PublicPage(List<Item> items, String next, long asOf) {
      this.items = Collections.unmodifiableList(items);
      this.next = next;
      this.asOf = asOf;
    }

    static PublicPage parse(JSONObject value) throws JSONException {
      response(value);
      JSONArray rows = value.getJSONArray("posts");
      if (rows.length() > 200) throw new JSONException("Invalid public page size");
      // "asOf" is optional and non-negative; -1 means it was absent and selects the older cursor
      // form below.
      long asOf = value.has("asOf") ? integer(value.get("asOf"), false) : -1;
      String next = cursor(value);
      // With asOf, the cursor is "r1." plus 45–400 letters, digits, "_" or "-"; without it, the
      // cursor is "post-" plus 13 digits.
      if (next != null && (asOf >= 0 ? !next.matches("r1\\.[A-Za-z0-9_-]{45,400}")
          : !next.matches("post-[0-9]{13}"))) {
        throw new JSONException("Invalid public cursor");
      }
      List<Item> posts = new ArrayList<>();
      Set<String> ids = new HashSet<>();
      for (int index = 0; index < rows.length(); index += 1) {
        Item item = new Item(rows.getJSONObject(index));
        if (!ids.add(item.post.id)) throw new JSONException("Duplicate public item");
        posts.add(item);
      }
      return new PublicPage(posts, next, asOf);
    }
  }

  static final class State {
    final String account, session, focus, tab, categoryId, country, sort;
    final double scroll;

    State(String account, String session, double scroll, String focus, String tab,
          String categoryId, String country, String sort) {
      this.account = account;
      this.session = session;
      this.scroll = scroll;
      this.focus = focus;
      this.tab = tab;
      this.categoryId = categoryId;
      this.country = country;
      this.sort = sort;
    }

    static State parse(JSONObject value) throws JSONException {
      // Exactly the eight restoration keys are accepted; a renamed or additional key fails.
      if (value.length() != 8) throw new JSONException("Invalid plaza state");
      // Every field, including scroll, arrives as a string.
      String account = text(value, "accountId", 64);
      String session = text(value, "sessionId", 22);
      String scroll = text(value, "scroll", 20);
      String focus = text(value, "focus", 200);
      String tab = text(value, "tab", 10);
      String categoryId = text(value, "categoryId", 40);
      String country = text(value, "country", 8);
      String sort = text(value, "sort", 20);
      // Account and session must both be empty or both be well-formed; one empty and the other set
      // fails.
      if ((!account.isEmpty() || !session.isEmpty()) && (!account.matches("[A-Za-z0-9_-]{3,64}") ||
          !session.matches("SES-[A-F0-9]{18}"))) {
        throw new JSONException("Invalid plaza owner");
      }
      // Every restored value must match its allow-list for the selected tab.
      if (!tab.matches("demand|product|providers|block") ||
          !sort.matches("recommended|latest") ||
          !scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") ||
          Double.parseDouble(scroll) > 10_000_000 || !validFocus(focus) ||
          !categoryId.isEmpty() && (
              "providers".equals(tab) ? !group(categoryId)
                  : !categoryId.matches("dev|source|data|oracle|ai|miner|hashrate|node|power|goods|compliance|legal|tax|transfer|brand|growth|content|media|listing|institution|rebate|liquidity|custody|payment|audit|infra|security|talent|mice|ground|interpret|event")) ||
          !country.isEmpty() && !country.matches(
              "providers".equals(tab) ? "[A-Z]{2}" : "[A-Z0-9-]{1,8}") ||
          "block".equals(tab) && (!categoryId.isEmpty() || !country.isEmpty())) {
        // Reached when scroll is not a decimal of up to 8 integer and 4 fractional digits, or
        // exceeds 10,000,000. Also reached when the providers tab has a non-group category or a
        // country other than two letters, or another tab has a non-fine category or a country
        // outside 1–8 of [A-Z0-9-]. The block tab additionally rejects any category or country.
        throw new JSONException("Invalid plaza restoration");
      }
      // Parsing again is safe because the scroll regex has already passed.
      return new State(account, session, Double.parseDouble(scroll), focus, tab,
          categoryId, country, sort);
    }

    /**
     * A null identity never matches; an anonymous state, with empty owner fields, matches only an
     * identity with empty account and session.
     */
    boolean matches(NativeContactScreen.Identity identity) {
      return identity != null && account.equals(identity.account) &&
          session.equals(identity.session);
    }
  }
}
