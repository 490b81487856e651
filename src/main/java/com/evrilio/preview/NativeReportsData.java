/*
 * Reads JSON from the reports API and from saved screen state, throwing JSONException for any
 * field that is absent, mistyped, too long or out of range. Item parses one report,
 * translation-feedback or event-feedback entry, choosing its fields by the family line, and can
 * compare itself with a NativeReportsRoute. Page gathers up to 25 list items with an optional
 * continuation id. State restores account, session, scroll, focus and selected messages. The
 * static helpers hold the limits that all three share.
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

final class NativeReportsData {
  /**
   * The pattern opens with an empty alternative, so an empty focus is valid. Item focus takes an
   * RPT, TFB or EFB id.
   */
  static boolean validFocus(String value) {
    return value != null && value.matches("|back|refresh|retry|sign-in|new|"
      + "support|translation|events|reason|description|include-evidence|submit|more|source|list|"
      + "item:(?:RPT|TFB|EFB)-[A-F0-9]{18}");
  }

  static boolean reason(String value) {
    return value != null && value.matches("spam|fraud|abuse|other");
  }

  /**
   * A null array or one with more than three entries throws. Each entry must be a distinct MSG id
   * string, and the returned list cannot be modified.
   */
  static List<String> messageIds(JSONArray values) throws JSONException {
    if (values == null || values.length() > 3) {
      throw new JSONException("Invalid selected messages");
    }
    List<String> result = new ArrayList<>();
    for (int i = 0; i < values.length(); i++) {
      Object value = values.get(i);
      if (!(value instanceof String) || !((String) value).matches("MSG-[A-F0-9]{18}")
        || result.contains(value)) {
        throw new JSONException("Invalid selected message");
      }
      result.add((String) value);
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * object.get throws when the name is absent. A non-string, a string longer than limit, or one
   * containing a NUL character is rejected.
   */
  static String text(JSONObject object, String name, int limit) throws JSONException {
    Object value = object.get(name);
    if (!(value instanceof String) || ((String) value).length() > limit
      || ((String) value).indexOf(0) >= 0) {
      throw new JSONException("Invalid " + name);
    }
    return (String) value;
  }

  /**
   * An absent field or a JSON null becomes the empty string, so callers cannot tell it apart from
   * an explicit empty value.
   */
  static String optional(JSONObject object, String name, int limit) throws JSONException {
    return !object.has(name) || object.isNull(name) ? "" : text(object, name, limit);
  }

  /**
   * The upper bound is 2^53-1, the largest integer a double holds exactly. The comparison with the
   * long rejects fractions: 2.5 gives longValue 2, and 2.5 != 2, so it throws. NaN and infinities
   * fail the finiteness check.
   */
  static long integer(JSONObject object, String name, long minimum) throws JSONException {
    Object value = object.get(name);
    if (!(value instanceof Number)) {
      throw new JSONException("Invalid " + name);
    }
    double decimal = ((Number) value).doubleValue();
    long result = ((Number) value).longValue();
    if (!Double.isFinite(decimal) || decimal != result || result < minimum
      || result > 9_007_199_254_740_991L) {
      throw new JSONException("Invalid " + name);
    }
    return result;
  }

  /**
   * Times must be whole numbers from 0 to 8,640,000,000,000,000. A fraction or a negative value
   * fails in integer first, with that method's message.
   */
  static long epoch(JSONObject object, String name) throws JSONException {
    long value = integer(object, name, 0L);
    if (value > 8_640_000_000_000_000L) {
      throw new JSONException("Invalid report time");
    }
    return value;
  }

  static final class Item {
    final String family;
    final String id;
    final String kind;
    final String target;
    final String title;
    final String reason;
    final String status;
    final String description;
    final String response;
    final String linkKind;
    final String language;
    final long sourceRevision;
    final long publicationVersion;
    final long translationVersion;
    final long version;
    final long created;
    final long updated;

    /**
     * line chooses which fields are read. With detail false, description and response stay empty,
     * which is how Page builds list entries.
     */
    Item(JSONObject value, String line, boolean detail) throws JSONException {
      family = line;
      id = text(value, "id", 22);
      status = text(value, "status", 10);
      version = integer(value, "version", 1L);
      created = epoch(value, "createdAt");
      updated = epoch(value, "updatedAt");
      // itemId ties the id prefix to the family, so an RPT id in a translation page fails.
      if (!NativeReportsRoute.itemId(id, line)
        || !status.matches("submitted|reviewing|resolved")) {
        throw new JSONException("Invalid feedback item");
      }
      // The mere presence of any of these names fails the item, even when its value is null.
      String[] staff = {"evidence", "reporter", "sourceLang", "sourceTitle",
        "sourceDescription", "translatedTitle", "translatedDescription"};
      for (String name : staff) {
        if (value.has(name)) {
          throw new JSONException("Staff-only report projection");
        }
      }
      description = detail ? text(value, "description", 1_000) : "";
      response = detail ? optional(value, "response", 1_000) : "";
      if (line.equals("report")) {
        kind = text(value, "kind", 12);
        target = optional(value, "targetId", 100);
        title = optional(value, "targetTitle", 160);
        reason = text(value, "reason", 8);
        if (!NativeReportsRoute.target(kind, target) || !reason(reason)) {
          throw new JSONException("Invalid report target");
        }
        // A present targetRevision must be at least 1, so 0 marks that it was absent.
        sourceRevision = value.has("targetRevision")
          ? integer(value, "targetRevision", 1L)
          : 0L;
        // Fields that this family does not use get 0 or an empty string, so every final field is
        // assigned on each path.
        publicationVersion = translationVersion = 0L;
        linkKind = language = "";
      } else if (line.equals("translation")) {
        kind = "translation";
        target = text(value, "postId", 18);
        sourceRevision = integer(value, "revision", 1L);
        translationVersion = integer(value, "translationVersion", 1L);
        publicationVersion = 0L;
        language = text(value, "language", 2);
        if (!target.matches("post-[0-9]{13}") || !language.matches("zh|en")) {
          throw new JSONException("Invalid translation feedback");
        }
        linkKind = reason = title = "";
      } else {
        // Any line other than report or translation is read as event feedback.
        kind = text(value, "kind", 11);
        target = text(value, "eventId", 100);
        publicationVersion = integer(value, "publicationVersion", 1L);
        translationVersion = 0L;
        sourceRevision = 0L;
        language = optional(value, "language", 40);
        linkKind = optional(value, "linkKind", 12);
        // Event feedback of kind translation needs a well-formed language tag and no link kind.
        // Any other kind must be link, with no language and one of four link kinds.
        if (!NativeReportsRoute.eventId(target) || (kind.equals("translation")
          ? !NativeReportsRoute.language(language) || !linkKind.isEmpty()
          : !kind.equals("link") || !language.isEmpty() || !linkKind.matches(
            "site|registration|contact|cover"))) {
          throw new JSONException("Invalid event feedback");
        }
        reason = title = "";
      }
    }

    /**
     * For reports, the route's target field holds the kind and its entity holds the target id.
     * This follows from how NativeReportsRoute.parse calls target(target, entity).
     */
    boolean sameTarget(NativeReportsRoute route) {
      if (!family.equals(route.family())) {
        return false;
      }
      if (family.equals("report")) {
        return kind.equals(route.target) && target.equals(route.entity);
      }
      if (family.equals("translation")) {
        // The route keeps versions as strings, so they are parsed here and compared as numbers.
        return target.equals(route.entity)
          && sourceRevision == Long.parseLong(route.sourceRevision)
          && translationVersion == Long.parseLong(route.translationVersion)
          && language.equals(route.language);
      }
      return target.equals(route.entity)
        && publicationVersion == Long.parseLong(route.publicationVersion)
        && kind.equals(route.issue) && (kind.equals("translation")
          ? NativeReportsRoute.canonicalLanguage(language).equals(
            NativeReportsRoute.canonicalLanguage(route.language))
          : language.isEmpty() && route.language.isEmpty())
        && linkKind.equals(route.linkKind);
    }
  }

  static final class Page {
    final List<Item> items;
    final String next;

    /**
     * Reports sit under "reports" and the other families under "items". An item whose id equals
     * sentTo is rejected the same way as a duplicate.
     */
    Page(JSONObject value, String line, String sentTo) throws JSONException {
      JSONArray data = value.getJSONArray(line.equals("report") ? "reports" : "items");
      if (data.length() > 25) {
        throw new JSONException("Too many reports");
      }
      List<Item> loaded = new ArrayList<>();
      Set<String> seen = new HashSet<>();
      for (int i = 0; i < data.length(); i++) {
        Item item = new Item(data.getJSONObject(i), line, false);
        if (!seen.add(item.id) || item.id.equals(sentTo)) {
          throw new JSONException("Duplicate report");
        }
        loaded.add(item);
      }
      next = optional(value, "nextBefore", 22);
      // A continuation is accepted only on a full page of 25 items, and it must equal the id of
      // the last item.
      if (!next.isEmpty() && (!NativeReportsRoute.itemId(next, line) || loaded.size() != 25
        || !next.equals(loaded.get(loaded.size() - 1).id))) {
        throw new JSONException("Invalid reports continuation");
      }
      items = Collections.unmodifiableList(loaded);
    }
  }

  static final class State {
    final String account;
    final String session;
    final double scroll;
    final String focus;
    final List<String> messageIds;

    State(String account, String session, double scroll, String focus, List<String> messages) {
      this.account = account;
      this.session = session;
      this.scroll = scroll;
      this.focus = focus;
      messageIds = messages;
    }

    /**
     * Exactly five keys are required. Account and session must be both empty or both well-formed.
     * Scroll is a decimal string with up to eight integer digits and four decimals, such as
     * "1234.5", and is capped at 10,000,000.
     */
    static State parse(JSONObject value) throws JSONException {
      if (value == null || value.length() != 5) {
        throw new JSONException("Invalid reports state");
      }
      String account = text(value, "accountId", 64);
      String session = text(value, "sessionId", 22);
      String scroll = text(value, "scroll", 20);
      String focus = text(value, "focus", 40);
      if (!((account.isEmpty() && session.isEmpty()) || (account.matches("[A-Za-z0-9_-]{3,64}")
        && session.matches("SES-[A-F0-9]{18}"))) || !scroll.matches("(?:0|[1-9][0-9]{0,7})"
        + "(?:\\.[0-9]{1,4})?") || Double.parseDouble(scroll) > 10_000_000
        || !validFocus(focus)) {
        throw new JSONException("Invalid reports restoration");
      }
      return new State(account, session, Double.parseDouble(scroll), focus,
        messageIds(value.getJSONArray("messageIds")));
    }

    /**
     * A null identity fails, and both account and session must match.
     */
    boolean matches(NativeContactScreen.Identity identity) {
      return identity != null && account.equals(identity.account)
        && session.equals(identity.session);
    }
  }
}
