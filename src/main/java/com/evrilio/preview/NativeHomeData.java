/*
 * Turns home-screen JSON into checked holder objects, and rejects the whole payload with a
 * JSONException as soon as any field has the wrong type, format or range. Home checks the list of
 * slots in a home response and sorts them into four lists by kind. Event checks one event, and
 * highlight picks one event from a list by calling NativeHomeEventTime. State checks a saved
 * restore record. All of these go through the string, integer and pair helpers at the bottom,
 * while localized and shopName choose zh or en text for display.
 */
package com.evrilio.preview;

import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeHomeData {
  /**
   * Both constants are used as regex alternations with matches(), so a value passes only when it
   * equals one whole name; a partial name such as "cpu-x" fails.
   */
  static final String ICONS = "code-xml|shield-check|cpu|credit-card|building-2|megaphone|network|users-round";
  static final String CATEGORIES =
      "technology|hardware|business|marketing|channels|payments|security|talent";

  static final class Home {
    final List<Item> hot = new ArrayList<>();
    final List<Item> hero = new ArrayList<>();
    final List<Item> featured = new ArrayList<>();
    final List<Item> onboarding = new ArrayList<>();
    /**
     * asOf is a non-negative integer, and nextChange is -1 when nextChangeAt is JSON null; any
     * other value must be strictly greater than asOf.
     */
    final long asOf;
    final long nextChange;
    /**
     * Holds the items array serialized as received.
     */
    final String signature;

    Home(JSONObject value) throws JSONException {
      // Only a JSON boolean true passes; a string "true", a missing key or false all reject the
      // response.
      if (!Boolean.TRUE.equals(value.opt("ok"))) {
        throw new JSONException("Invalid home response");
      }
      asOf = integer(value.get("asOf"));
      nextChange =
          value.isNull("nextChangeAt") ? -1 : integer(value.get("nextChangeAt"));
      // An equal value is rejected as well: asOf 1000 with nextChangeAt 1000 throws.
      if (nextChange != -1 && nextChange <= asOf) {
        throw new JSONException("Invalid home window");
      }
      JSONArray items = value.getJSONArray("items");
      // Fourteen is the number of distinct ids the slot pattern allows: six hot, three hero, four
      // featured and one onboarding.
      if (items.length() > 14) {
        throw new JSONException("Too many home slots");
      }
      Set<String> seen = new HashSet<>();
      for (int order = 0; order < items.length(); order += 1) {
        JSONObject item = items.getJSONObject(order);
        JSONObject content = item.getJSONObject("content");
        String id = string(item.get("id"));
        String kind = string(item.get("kind"));
        // The id must fit the slot pattern, and its text before the first hyphen must equal kind,
        // so "hero-2" needs kind "hero" and "onboarding" needs kind "onboarding". The seen set
        // rejects a repeated id, and version must be at least 1.
        if (!id.matches("hot-[1-6]|hero-[1-3]|featured-[1-4]|onboarding")
            || !id.split("-")[0].equals(kind)
            || !seen.add(id)
            || integer(item.get("version")) < 1) {
          throw new JSONException("Invalid home slot");
        }
        // The id check limits kind to four values, so the final else branch handles only
        // onboarding.
        if (kind.equals("hot")) {
          pair(content.getJSONObject("text"));
          if (!string(content.get("icon")).matches(ICONS)) {
            throw new JSONException("Invalid icon");
          }
          // Passing true lets a hot slot point to a search with a null id, while hero slots, which
          // pass false, need a concrete target.
          target(content.getJSONObject("target"), true);
          hot.add(new Item(id, kind, content));
        } else if (kind.equals("hero")) {
          pair(content.getJSONObject("tag"));
          pair(content.getJSONObject("title"));
          pair(content.getJSONObject("note"));
          if (!string(content.get("artId")).matches("audit|nodes|growth")) {
            throw new JSONException("Invalid art");
          }
          target(content.getJSONObject("target"), false);
          hero.add(new Item(id, kind, content));
        } else if (kind.equals("featured")) {
          JSONArray shops = content.getJSONArray("shops");
          // featured-1 may hold one to three shops, and every other featured slot must hold
          // exactly one.
          if (shops.length() < 1
              || shops.length() > (id.equals("featured-1") ? 3 : 1)) {
            throw new JSONException("Invalid provider slot");
          }
          for (int shopOrder = 0; shopOrder < shops.length(); shopOrder += 1) {
            JSONObject shop = shops.getJSONObject(shopOrder);
            if (!string(shop.get("id")).matches("SHP-[A-F0-9]{18}")
                || !string(shop.get("categoryId")).matches(CATEGORIES)
                || !string(shop.get("approvedLevel")).matches("basic|advanced")
                || string(shop.get("name")).trim().isEmpty()) {
              throw new JSONException("Invalid provider");
            }
            pair(shop.getJSONObject("summary"));
          }
          featured.add(new Item(id, kind, content));
        } else {
          pair(content.getJSONObject("title"));
          pair(content.getJSONObject("note"));
          onboarding.add(new Item(id, kind, content));
        }
      }
      // Ids compare as strings, which keeps numeric order because each suffix is one digit.
      // Onboarding is not sorted because it holds at most one item.
      Comparator<Item> byId = (left, right) -> left.id.compareTo(right.id);
      Collections.sort(hot, byId);
      Collections.sort(hero, byId);
      Collections.sort(featured, byId);
      signature = items.toString();
    }

    /**
     * A search target with a JSON null id is accepted only when allowNullSearch is true. In every
     * other case the id must be a string that fits its kind: a category name, "post-" plus 13
     * digits, or "SHP-" plus 18 uppercase hex digits. Any other kind, and a search with a string
     * id, throws.
     */
    private static void target(JSONObject value, boolean allowNullSearch)
        throws JSONException {
      String kind = string(value.get("kind"));
      Object id = value.get("id");
      if (kind.equals("search") && allowNullSearch && id == JSONObject.NULL) {
        return;
      }
      String targetId = string(id);
      if ((!kind.equals("category") || !targetId.matches(CATEGORIES))
          && (!kind.equals("product") || !targetId.matches("post-[0-9]{13}"))
          && (!kind.equals("shop") || !targetId.matches("SHP-[A-F0-9]{18}"))) {
        throw new JSONException("Invalid home target");
      }
    }
  }

  static final class Item {
    final String id;
    final String kind;
    final JSONObject content;

    Item(String id, String kind, JSONObject content) {
      this.id = id;
      this.kind = kind;
      this.content = content;
    }
  }

  static final class Event {
    final JSONObject raw;
    final String id;
    final String name;
    final String city;
    final String format;
    final String start;
    final String end;
    final String poster;
    final String signature;

    Event(JSONObject value) throws JSONException {
      raw = value;
      id = string(value.get("id"));
      name = string(value.get("name"));
      // city is optional and defaults to empty, while the other string fields must be present and
      // be strings.
      city = value.optString("city", "");
      format = string(value.get("format"));
      if (!id.matches("[A-Za-z0-9._:-]{1,120}")
          || name.trim().isEmpty()
          || integer(value.get("publicationVersion")) < 1
          || !format.matches("in-person|hybrid|online")) {
        throw new JSONException("Invalid event");
      }
      JSONArray dates = value.getJSONArray("dates");
      // Both entries are read before the length check, so an array with fewer than two entries
      // throws from get. The check then rejects arrays with extra entries.
      start = string(dates.get(0));
      end = string(dates.get(1));
      if (dates.length() != 2
          || !start.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
          || !end.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
        throw new JSONException("Invalid event dates");
      }
      // poster is empty both when posterUrl is JSON null and when the key is missing.
      poster = value.isNull("posterUrl") ? "" : value.optString("posterUrl", "");
      signature = value.toString();
    }

    /**
     * Reads each item leniently with opt calls, so a missing format or phase becomes an empty
     * string and a missing start or dates becomes null. Only the chosen item is then fully checked
     * by the Event constructor. The method returns null when no item qualifies. A start that fails
     * to parse surfaces as a JSONException.
     */
    static Event highlight(JSONObject value) throws JSONException {
      JSONArray items = value.getJSONArray("items");
      String[] formats = new String[items.length()];
      String[] phases = new String[items.length()];
      String[] starts = new String[items.length()];
      String[] dates = new String[items.length()];
      for (int index = 0; index < formats.length; index += 1) {
        JSONObject item = items.getJSONObject(index);
        formats[index] = item.optString("format");
        phases[index] = item.optString("phase");
        starts[index] = item.isNull("start") ? null : item.optString("start", null);
        JSONArray itemDates = item.optJSONArray("dates");
        // The first entry of dates serves as the fallback start when start is null or empty.
        dates[index] = itemDates == null ? null : itemDates.optString(0, null);
      }
      try {
        int index = NativeHomeEventTime.highlightedIndex(formats, phases, starts, dates);
        return index < 0 ? null : new Event(items.getJSONObject(index));
      } catch (DateTimeException error) {
        throw new JSONException("Invalid event start");
      }
    }
  }

  static final class State {
    final String account;
    final String session;
    final double scroll;
    final String focus;
    final String hot;
    final String slide;
    final int featured;

    State(
        String account,
        String session,
        double scroll,
        String focus,
        String hot,
        String slide,
        int featured) {
      this.account = account;
      this.session = session;
      this.scroll = scroll;
      this.focus = focus;
      this.hot = hot;
      this.slide = slide;
      this.featured = featured;
    }

    static State parse(JSONObject value) throws JSONException {
      // Exactly seven keys are required, so a record with an extra key is rejected even when all
      // seven expected fields are valid.
      if (value.length() != 7) {
        throw new JSONException("Invalid home state");
      }
      String account = string(value.get("accountId"));
      String session = string(value.get("sessionId"));
      String scroll = string(value.get("scroll"));
      String focus = string(value.get("focus"));
      String hot = string(value.get("hotId"));
      String slide = string(value.get("slideId"));
      long featured = integer(value.get("featured"));
      // A guest has both ids empty. If only one of the two is empty, the other pattern check fails
      // and the record is rejected.
      boolean guest = account.isEmpty() && session.isEmpty();
      if (!guest
          && (!account.matches("[A-Za-z0-9_-]{3,64}")
              || !session.matches("SES-[A-F0-9]{18}"))) {
        throw new JSONException("Invalid owner");
      }
      // scroll is a decimal string with no leading zeros, up to eight integer digits and four
      // fraction digits, and at most 10000000: "12.5" passes, while "012" and "1.12345" fail. hot
      // and slide may be empty or name a slot, and featured must be 0 to 2 because integer already
      // rejects negatives.
      if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
          || Double.parseDouble(scroll) > 10000000
          || !validFocus(focus)
          || !hot.matches("|hot-[1-6]")
          || !slide.matches("|hero-[1-3]")
          || featured > 2) {
        throw new JSONException("Invalid home restoration");
      }
      return new State(
          account,
          session,
          Double.parseDouble(scroll),
          focus,
          hot,
          slide,
          (int) featured);
    }

    /**
     * A null user never matches. Otherwise both account and session must be equal.
     */
    boolean matches(NativeContactScreen.Identity user) {
      return user != null && account.equals(user.account) && session.equals(user.session);
    }
  }

  /**
   * The 200-character cap is checked before the regex. An empty focus is accepted.
   */
  static boolean validFocus(String focus) {
    return focus.length() <= 200
        && (focus.isEmpty()
            || focus.matches(
                "account|visa|notices|search|hot|plaza|providers:(?:all|next|onboarding)|events:all|campaign:all|content:retry|nav:(?:D-tab-0|C36|C16|C58)|campaign:hero-[1-3]|shop:SHP-[A-F0-9]{18}|event:[A-Za-z0-9._:-]{1,120}"));
  }

  /**
   * Throws if the chosen language key is missing or not a string.
   */
  static String localized(JSONObject value, boolean chinese) throws JSONException {
    return string(value.get(chinese ? "zh" : "en"));
  }

  /**
   * Uses the localizedNames entry only when the requested language differs from sourceLanguage and
   * that entry is a non-blank string. For example, with sourceLanguage "zh" and chinese set to
   * true, the trimmed name is returned.
   */
  static String shopName(JSONObject value, boolean chinese) throws JSONException {
    String source = value.optString("sourceLanguage", "");
    JSONObject localized = value.optJSONObject("localizedNames");
    String language = chinese ? "zh" : "en";
    if (!language.equals(source) && localized != null) {
      Object override = localized.opt(language);
      if (override instanceof String && !((String) override).trim().isEmpty()) {
        return ((String) override).trim();
      }
    }
    return string(value.get("name")).trim();
  }

  /**
   * Both the zh and en texts must be non-blank after trimming.
   */
  private static void pair(JSONObject value) throws JSONException {
    if (string(value.get("zh")).trim().isEmpty()
        || string(value.get("en")).trim().isEmpty()) {
      throw new JSONException("Empty home copy");
    }
  }

  static String string(Object value) throws JSONException {
    if (!(value instanceof String)) {
      throw new JSONException("Expected string");
    }
    return (String) value;
  }

  /**
   * Accepts any Number whose value is a whole number from 0 to 9007199254740991, the largest
   * integer a double can hold exactly. For example, 3.0 gives longValue 3 and doubleValue 3.0, so
   * it passes. 2.5 gives longValue 2 but doubleValue 2.5, so it throws.
   */
  static long integer(Object value) throws JSONException {
    if (!(value instanceof Number)) {
      throw new JSONException("Expected integer");
    }
    Number number = (Number) value;
    long result = number.longValue();
    if (result < 0
        || result > 9007199254740991L
        || number.doubleValue() != (double) result) {
      throw new JSONException("Invalid integer");
    }
    return result;
  }
}
