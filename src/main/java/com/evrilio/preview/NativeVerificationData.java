/*
 * Checks verification (certification level) server responses and saved screen state, building
 * value objects only from coherent JSON. The helpers text, nullable and integer enforce value
 * type, length, the absence of NUL characters and a JSON-safe integer range. The Application and
 * Certification constructors throw JSONException whenever status, revision, timestamps and levels
 * disagree, so every constructed instance is consistent. Certification then works out which level
 * may be requested and the phase label for each level. State restores the account, session, scroll
 * offset and focus, and matches() decides whether that state belongs to the current identity.
 */
package com.evrilio.preview;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeVerificationData {
  static boolean applicationId(String value) {
    return value != null && value.matches("PROV-[A-F0-9]{18}");
  }

  static boolean level(String value) {
    return "basic".equals(value) || "advanced".equals(value);
  }

  static boolean validFocus(String value) {
    // The pattern opens with an empty alternative, so "" is a valid focus. matches() requires the
    // whole string to be one alternative.
    return value != null && value.matches(
        "|back|retry|sign-in|level:basic|level:advanced|submit|refresh-status|workspace|current");
  }

  /**
   * A request is allowed only when nothing is pending and the requested level ranks strictly above
   * the approved one. With approved "" (rank -1), both basic and advanced pass. With "basic", only
   * "advanced" passes. With "advanced", nothing does.
   */
  static boolean canApply(String approved, boolean pending, String requested) {
    return !pending && level(requested) && rank(requested) > rank(approved);
  }

  private static int rank(String value) {
    return "advanced".equals(value) ? 1 : "basic".equals(value) ? 0 : -1;
  }

  /**
   * json.get throws when the key is missing. A number or boolean is rejected rather than turned
   * into a string, and the limit counts UTF-16 chars.
   */
  static String text(JSONObject json, String key, int limit) throws JSONException {
    Object value = json.get(key);
    if (!(value instanceof String) || ((String) value).length() > limit
        || ((String) value).indexOf('\0') >= 0) throw new JSONException("Invalid " + key);
    return (String) value;
  }

  /**
   * JSON null maps to "", but a missing key still throws from get.
   */
  static String nullable(JSONObject json, String key, int limit) throws JSONException {
    Object value = json.get(key);
    return value == JSONObject.NULL ? "" : text(json, key, limit);
  }

  /**
   * The double and long views must agree, which rejects fractions: 3.5 gives a long of 3, and 3.5
   * != 3. The range is 0 to 9007199254740991 (2^53 - 1), the largest integer a double holds
   * exactly.
   */
  static long integer(Object value) throws JSONException {
    if (!(value instanceof Number)) throw new JSONException("Expected integer");
    double number = ((Number) value).doubleValue();
    long integer = ((Number) value).longValue();
    if (number != integer || integer < 0 || integer > 9007199254740991L) {
      throw new JSONException("Invalid integer");
    }
    return integer;
  }

  static void response(JSONObject json) throws JSONException {
    // opt returns null for a missing key, so only a real Boolean true passes; the string "true" or
    // the number 1 fails.
    if (!Boolean.TRUE.equals(json.opt("ok"))) throw new JSONException("Invalid response");
  }

  static final class Application {
    final String id;
    final String account;
    final String level;
    final String status;
    final String prior;
    final String reason;
    final long revision;
    final long submitted;
    final long decided;

    /**
     * A pending application needs revision 0, no decidedAt and an empty reason. A finished one
     * needs a revision of at least 1, a decidedAt of 0 or more and a non-blank reason. priorLevel
     * may be null (stored as "") or a valid level. && binds tighter than ||, so each clause stands
     * on its own.
     */
    Application(JSONObject item, String expectedAccount) throws JSONException {
      id = text(item, "id", 23);
      account = text(item, "accountId", 64);
      level = text(item, "level", 8);
      status = text(item, "status", 8);
      prior = nullable(item, "priorLevel", 8);
      reason = nullable(item, "reason", 200);
      revision = integer(item.get("revision"));
      submitted = integer(item.get("submittedAt"));
      Object at = item.get("decidedAt");
      // -1 marks "not decided", since integer() never returns a negative value.
      decided = at == JSONObject.NULL ? -1 : integer(at);
      if (!applicationId(id) || !account.equals(expectedAccount) || !level(level)
          || !status.matches("pending|approved|rejected") || !prior.isEmpty() && !level(prior)
          || status.equals("pending") && (revision != 0 || decided != -1 || !reason.isEmpty())
          || !status.equals("pending") && (revision < 1 || decided < 0 || reason.trim().isEmpty())) {
        throw new JSONException("Invalid verification application");
      }
    }

    boolean finished() {
      return !status.equals("pending");
    }

    /**
     * The response must describe the requested id and already be decided; a still-pending result
     * is refused as unavailable.
     */
    static Application parse(JSONObject json, String account, String id)
        throws JSONException {
      response(json);
      Application item = new Application(json.getJSONObject("application"), account);
      if (!item.id.equals(id) || !item.finished()) {
        throw new JSONException("Unavailable application result");
      }
      return item;
    }
  }

  static final class Certification {
    final String account;
    final String approved;
    final Application application;

    /**
     * The nested application is checked against the account just read, which itself must equal
     * expectedAccount. An approved application must match approvedLevel. An approved level with no
     * application at all is rejected.
     */
    Certification(JSONObject body, String expectedAccount) throws JSONException {
      account = text(body, "accountId", 64);
      approved = nullable(body, "approvedLevel", 8);
      Object item = body.get("application");
      application = item == JSONObject.NULL ? null
          : new Application(body.getJSONObject("application"), account);
      if (!account.equals(expectedAccount) || !approved.isEmpty() && !level(approved)
          || application != null && application.status.equals("approved")
              && !approved.equals(application.level)
          || application == null && !approved.isEmpty()) {
        throw new JSONException("Invalid verification certification");
      }
    }

    boolean pending() {
      return application != null && application.status.equals("pending");
    }

    boolean allows(String requested) {
      return canApply(approved, pending(), requested);
    }

    /**
     * The first matching case wins. For example, with approved "basic" and a pending "advanced",
     * phase("basic") is "approved" and phase("advanced") is "pending". With "advanced" approved,
     * every other level is "higher". A rejected application at this level gives "declined", a
     * pending application at another level gives "waiting", and anything else gives "available".
     */
    String phase(String level) {
      return approved.equals(level) ? "approved"
          : pending() && application.level.equals(level) ? "pending"
          : approved.equals("advanced") ? "higher"
          : application != null && application.status.equals("rejected")
              && application.level.equals(level) ? "declined"
          : pending() ? "waiting" : "available";
    }

    /**
     * Re-offers a rejected level if it is still allowed, otherwise the lowest allowed level. The
     * result is "" when nothing can be requested, as while pending or once advanced is approved.
     */
    String defaultChoice() {
      if (application != null && application.status.equals("rejected")
          && allows(application.level)) return application.level;
      return allows("basic") ? "basic" : allows("advanced") ? "advanced" : "";
    }

    static Certification parse(JSONObject json, String account) throws JSONException {
      response(json);
      return new Certification(json.getJSONObject("certification"), account);
    }
  }

  static final class State {
    final String account;
    final String session;
    final double scroll;
    final String focus;

    State(String account, String session, double scroll, String focus) {
      this.account = account;
      this.session = session;
      this.scroll = scroll;
      this.focus = focus;
    }

    /**
     * Exactly four keys are allowed, so any extra key fails. Account and session are either both
     * empty (signed out) or both well formed. scroll is a plain decimal string with up to 8
     * integer digits and 4 decimals, capped at 10000000: "120.5" passes, while "-1", "1e3" and
     * "99999999" fail.
     */
    static State parse(JSONObject item) throws JSONException {
      if (item.length() != 4) {
        throw new JSONException("Invalid verification state");
      }
      String account = text(item, "accountId", 64);
      String session = text(item, "sessionId", 22);
      String scroll = text(item, "scroll", 20);
      String focus = text(item, "focus", 80);
      if (!(account.isEmpty() && session.isEmpty()
              || account.matches("[A-Za-z0-9_-]{3,64}")
                  && session.matches("SES-[A-F0-9]{18}"))
          || !scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
          || Double.parseDouble(scroll) > 10_000_000 || !validFocus(focus)) {
        throw new JSONException("Invalid verification restoration");
      }
      return new State(account, session, Double.parseDouble(scroll), focus);
    }

    /**
     * A saved empty signed-out state matches only an identity whose account and session are also
     * empty.
     */
    boolean matches(NativeContactScreen.Identity identity) {
      return identity != null && account.equals(identity.account)
          && session.equals(identity.session);
    }
  }
}
