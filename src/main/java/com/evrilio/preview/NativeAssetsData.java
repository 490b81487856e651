/*
 * Validates the JSON behind the native assets screen. Wallet checks a wallet response for a named
 * owner and keeps its NO1 balance. State rebuilds a saved screen state, and validFocus lists the
 * focus targets that state may hold. Both classes throw JSONException at the first rule that
 * fails, so a built object has passed every check. number and string are the type checks they
 * share.
 */
package com.evrilio.preview;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/** Type-strict DTOs for the native assets screen. */
final class NativeAssetsData {
  /**
   * An empty focus means nothing is focused. focus must be non-null; State.parse passes only
   * values that string has already checked.
   */
  static boolean validFocus(String focus) {
    return focus.isEmpty() || focus.matches("visibility|refresh|retry|sign-in|deposit|withdraw|convert|history|filter:(?:all|spot|funding)|trend:(?:7|30)|nav:(?:C07|D-tab-0|C36|C16)");
  }

  static final class Wallet {
    final BigInteger balance;

    Wallet(JSONObject root, String owner) throws JSONException {
      // ok must be the boolean true, so a string "true" fails. owner must fit the account pattern
      // and must equal the member string of the response.
      if (root == null || !Boolean.TRUE.equals(root.opt("ok"))
          || owner == null || !owner.matches("[A-Za-z0-9_-]{3,64}")
          || !owner.equals(string(root.get("member")))) {
        throw new JSONException("Invalid wallet owner");
      }
      JSONObject balances = root.getJSONObject("balances");
      JSONObject no1 = balances.getJSONObject("NO1");
      JSONObject usdt = balances.getJSONObject("USDT");
      String minor = string(no1.get("minor"));
      // minor is a decimal string with no leading zeros and at most 19 digits. scale must be a
      // Number equal to 0.
      if (!"available".equals(no1.get("status")) || !number(no1.get("scale"), 0)
          || !minor.matches("(?:0|[1-9][0-9]{0,18})")) {
        throw new JSONException("Invalid NO1 balance");
      }
      balance = new BigInteger(minor);
      // Nineteen digits can exceed a long. 9999999999999999999 passes the pattern but is above
      // Long.MAX_VALUE and has bitLength 64, so it is reported as a NO1 balance error. A balance
      // that fits but fails a later check is reported as a USDT error. USDT must be not_connected,
      // with scale 6 and an explicit JSON null minor.
      if (balance.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0
          || !"not_connected".equals(usdt.get("status")) || !number(usdt.get("scale"), 6)
          || usdt.get("minor") != JSONObject.NULL) {
        throw new JSONException("Invalid " + (balance.bitLength() > 63 ? "NO1 balance" : "USDT state"));
      }
    }
  }

  static final class State {
    final String account, session, focus, filter;
    final double scroll; final boolean concealed; final int trendDays;
    State(String account, String session, double scroll, String focus, String filter, boolean concealed, int trendDays) {
      this.account = account; this.session = session; this.scroll = scroll; this.focus = focus;
      this.filter = filter; this.concealed = concealed; this.trendDays = trendDays;
    }

    boolean matches(NativeContactScreen.Identity owner) {
      // The comparison is exact, and a null owner never matches.
      return owner != null && account.equals(owner.account) && session.equals(owner.session);
    }

    static State parse(JSONObject value) throws JSONException {
      // Exactly seven keys are required, so an extra or a missing field rejects the state.
      if (value == null || value.length() != 7) throw new JSONException("Invalid assets state");
      String account = string(value.get("accountId")), session = string(value.get("sessionId"));
      String scroll = string(value.get("scroll")), focus = string(value.get("focus")), filter = string(value.get("filter"));
      Object concealed = value.get("concealed"), trend = value.get("trendDays");
      // Both ids empty is allowed; otherwise both must match their patterns.
      if ((!account.isEmpty() || !session.isEmpty()) && (!account.matches("[A-Za-z0-9_-]{3,64}") || !session.matches("SES-[A-F0-9]{18}")))
        throw new JSONException("Invalid owner");
      // scroll is a string with up to eight integer digits and up to four decimals. 99999999
      // passes the pattern but fails the 10,000,000 cap. trendDays must be a Number equal to 7 or
      // 30.
      if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") || Double.parseDouble(scroll) > 10_000_000 || !validFocus(focus)
          || !filter.matches("all|spot|funding") || !(concealed instanceof Boolean)
          || !(number(trend, 7) || number(trend, 30))) {
        throw new JSONException("Invalid assets restoration");
      }
      return new State(account, session, Double.parseDouble(scroll), focus, filter, (Boolean) concealed, ((Number) trend).intValue());
    }
  }

  private static boolean number(Object value, int expected) {
    // The comparison is on the double value, so 7 and 7.0 both match 7, while 7.5 matches neither
    // 7 nor 30.
    return value instanceof Number && ((Number) value).doubleValue() == expected;
  }

  private static String string(Object value) throws JSONException {
    // JSON null, numbers and booleans all fail here.
    if (!(value instanceof String)) throw new JSONException("Expected string");
    return (String) value;
  }
}
