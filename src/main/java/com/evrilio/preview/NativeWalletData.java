/*
 * Parses pages of the NO1 wallet ledger and saved wallet screen state from JSON, throwing
 * JSONException on anything malformed. Amounts arrive as minor-unit decimal strings and become
 * BigInteger values bounded by Long.MAX_VALUE. Page hands the balance fields to
 * NativeAssetsData.Wallet, then reads up to 100 entries with unique ids and an optional
 * continuation cursor. Each Entry enforces how its kind, the sign of its delta and its reference
 * fields fit together. State carries account, session, scroll and focus plus the selected asset,
 * the conversion source and the concealment flag.
 */
package com.evrilio.preview;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWalletData {
  static final BigInteger MAX = BigInteger.valueOf(Long.MAX_VALUE);

  static boolean currency(String value) {
    return "USDT".equals(value) || "NO1".equals(value);
  }

  /**
   * Any value other than "USDT", including "NO1", maps to "USDT". A null value throws
   * NullPointerException, so pass a value already checked by currency().
   */
  static String opposite(String value) {
    return value.equals("USDT") ? "NO1" : "USDT";
  }

  static boolean validFocus(String value) {
    return value != null && value.matches(
        "|back|retry|sign-in|visibility|more|swap|asset:(?:USDT|NO1)"
            + "|open:(?:deposit|withdraw|convert|history|visa|apply|topup|transfer)");
  }

  static boolean recordId(String value) {
    return value != null && value.matches(
        "FND-[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
  }

  /**
   * The signed form allows a minus but not zero, so "0" and "-0" fail, while the unsigned form
   * allows "0". Up to 19 digits pass the pattern, and the abs check rejects anything above
   * 9223372036854775807: for example, "9300000000000000000" matches but overflows.
   */
  static BigInteger minor(String value, boolean signed) throws JSONException {
    if (value == null || !value.matches(signed
            ? "-?[1-9][0-9]{0,18}" : "(?:0|[1-9][0-9]{0,18})")) {
      throw new JSONException("Invalid NO1 integer");
    }
    BigInteger number = new BigInteger(value);
    if (number.abs().compareTo(MAX) > 0) throw new JSONException("NO1 integer overflow");
    return number;
  }

  static String text(JSONObject json, String key, int limit) throws JSONException {
    Object value = json.get(key);
    if (!(value instanceof String) || ((String) value).length() > limit
        || ((String) value).indexOf('\0') >= 0) throw new JSONException("Invalid " + key);
    return (String) value;
  }

  static final class Page {
    final NativeAssetsData.Wallet wallet;
    final String next;
    final List<Entry> entries;

    /**
     * An id repeated within the page, or equal to the cursor used to request it, is rejected so
     * pagination cannot loop.
     */
    Page(JSONObject json, String account, String cursor) throws JSONException {
      wallet = new NativeAssetsData.Wallet(json, account);
      JSONArray values = json.getJSONArray("entries");
      if (values.length() > 100) throw new JSONException("Too many ledger entries");
      List<Entry> parsed = new ArrayList<>();
      Set<String> ids = new HashSet<>();
      for (int index = 0; index < values.length(); index++) {
        Entry item = new Entry(values.getJSONObject(index));
        if (!ids.add(item.id) || item.id.equals(cursor)) {
          throw new JSONException("Duplicate ledger cursor");
        }
        parsed.add(item);
      }
      // A continuation exists only for a full page of exactly 100 entries, and it must equal the
      // last entry's id. The length check comes before parsed.get, so an empty page that claims a
      // cursor throws JSONException rather than IndexOutOfBoundsException.
      next = json.isNull("nextBefore") ? null : text(json, "nextBefore", 40);
      if (next != null && (!recordId(next) || next.equals(cursor)
          || values.length() != 100 || !next.equals(parsed.get(parsed.size() - 1).id))) {
        throw new JSONException("Invalid ledger continuation");
      }
      entries = Collections.unmodifiableList(parsed);
    }
  }

  static final class Entry {
    final String id;
    final String kind;
    final BigInteger delta;
    final BigInteger balance;
    final String original;
    final String contact;
    final String side;
    final long at;

    /**
     * Each entry must be in NO1. deltaMinor allows 20 chars, a minus plus 19 digits; the unsigned
     * balance allows 19.
     */
    Entry(JSONObject json) throws JSONException {
      id = text(json, "id", 40);
      kind = text(json, "kind", 20);
      if (!recordId(id) || !"NO1".equals(text(json, "currency", 3))
          || !kind.matches("grant|reversal|contact-debit|contact-refund")) {
        throw new JSONException("Invalid ledger entry");
      }
      delta = minor(text(json, "deltaMinor", 20), true);
      balance = minor(text(json, "balanceAfterMinor", 19), false);
      if (delta.signum() == 0) throw new JSONException("Zero ledger entry");
      // isNull is true for a missing key as well as JSON null, so an absent originalId becomes "".
      // contactId and side are optional by presence but must be strings when present.
      original = json.isNull("originalId") ? "" : text(json, "originalId", 40);
      contact = json.has("contactId") ? text(json, "contactId", 22) : "";
      side = json.has("side") ? text(json, "side", 9) : "";
      Object value = json.get("at");
      // at must be a finite whole number from 0 to 8640000000000000, the largest millisecond
      // timestamp a JavaScript Date accepts.
      if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
          || ((Number) value).doubleValue() != ((Number) value).longValue()
          || ((Number) value).longValue() < 0
          || ((Number) value).longValue() > 8_640_000_000_000_000L) {
        throw new JSONException("Invalid ledger time");
      }
      at = ((Number) value).longValue();
      if (!original.isEmpty() && !recordId(original)
          || !contact.isEmpty() && !contact.matches("CHT-[A-F0-9]{18}")) {
        throw new JSONException("Invalid ledger reference");
      }
      // A grant is positive with no references. A reversal is negative with an original and no
      // contact or side. A contact-debit is negative with a contact, a side of sender or recipient
      // and no original. The final branch covers contact-refund, the only remaining kind:
      // positive, with original and contact, and only the sender side.
      boolean valid = kind.equals("grant")
          ? delta.signum() > 0 && original.isEmpty() && contact.isEmpty()
              && side.isEmpty()
          : kind.equals("reversal")
              ? delta.signum() < 0 && !original.isEmpty()
                  && contact.isEmpty() && side.isEmpty()
              : kind.equals("contact-debit")
                  ? delta.signum() < 0 && original.isEmpty()
                      && !contact.isEmpty() && side.matches("sender|recipient")
                  : delta.signum() > 0 && !original.isEmpty()
                      && !contact.isEmpty() && side.equals("sender");
      if (!valid) throw new JSONException("Invalid ledger relationship");
    }
  }

  static final class State {
    final String account;
    final String session;
    final double scroll;
    final String focus;
    final String asset;
    final String from;
    final boolean concealed;

    State(String account, String session, double scroll, String focus,
        String asset, String from, boolean concealed) {
      this.account = account;
      this.session = session;
      this.scroll = scroll;
      this.focus = focus;
      this.asset = asset;
      this.from = from;
      this.concealed = concealed;
    }

    /**
     * Exactly seven keys are allowed. concealed must be a real Boolean, and asset and from must
     * each be USDT or NO1. The identity and scroll rules match the verification state: "120.5"
     * passes, while "-1" or "99999999" fail.
     */
    static State parse(JSONObject json) throws JSONException {
      if (json == null || json.length() != 7) {
        throw new JSONException("Invalid wallet state");
      }
      String account = text(json, "accountId", 64);
      String session = text(json, "sessionId", 22);
      String scroll = text(json, "scroll", 20);
      String focus = text(json, "focus", 80);
      String asset = text(json, "asset", 4);
      String from = text(json, "from", 4);
      Object concealed = json.get("concealed");
      if (!(account.isEmpty() && session.isEmpty()
          || account.matches("[A-Za-z0-9_-]{3,64}")
              && session.matches("SES-[A-F0-9]{18}"))) {
        throw new JSONException("Invalid wallet identity");
      }
      if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
          || Double.parseDouble(scroll) > 10_000_000 || !validFocus(focus)
          || !NativeWalletData.currency(asset) || !NativeWalletData.currency(from)
          || !(concealed instanceof Boolean)) {
        throw new JSONException("Invalid wallet restoration");
      }
      return new State(
          account, session, Double.parseDouble(scroll), focus, asset, from, (Boolean) concealed);
    }

    /**
     * An empty signed-out state matches only an identity whose account and session are also empty.
     */
    boolean matches(NativeContactScreen.Identity identity) {
      return identity != null && account.equals(identity.account)
          && session.equals(identity.session);
    }
  }
}
