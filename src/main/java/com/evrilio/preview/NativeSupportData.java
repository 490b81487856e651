/*
 * Validates JSON payloads for support screens and turns them into objects with final fields.
 * Malformed input makes the whole parse throw JSONException, so no partial result is returned. The
 * static helpers (bool, integer, epoch, text, nullable) each read one key and enforce its type and
 * range. The nested classes build on those helpers: Help owns Articles and Pairs, and Ticket owns
 * Events and Attachments. Applications and ApplicationDetail parse Thresholds first, because each
 * Application and its Observation are checked against them. State restores saved screen state, and
 * its focus value is checked with validFocus.
 */
package com.evrilio.preview;

import java.math.BigInteger;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSupportData {
  /**
   * The pattern starts with an empty alternative, so the empty string is accepted. It also accepts
   * fixed names and a few prefixed forms that carry an id or a lowercase hyphen-separated slug.
   * String.matches requires the whole value to match, and null is rejected before matching.
   */
  static boolean validFocus(String value) {
    return value != null && value.matches("|back|refresh|retry|help-search|apply|topic|description|submit|"
        + "follow-up|withdraw|withdraw-confirm|service-status|reports|sign-in|load-more|supplement|"
        + "reopen|new-ticket|tickets|qualification|attachment|attachment-remove|attachment-save:TFA-[A-F0-9]{18}|"
        + "faq:[a-z0-9]+(?:-[a-z0-9]+)*|qualification:BQA-[A-F0-9]{18}|ticket:SUP-[A-F0-9]{18}");
  }

  /**
   * Whole-string match against the five supported topic names; null is rejected.
   */
  static boolean topic(String value) {
    return value != null && value.matches("account|order|credits|block-trading-access|other");
  }

  /**
   * Only these three statuses return true; resolved, any unknown value and null all return false.
   */
  static boolean open(String status) {
    return status != null && status.matches("submitted|reviewing|needs-info");
  }

  /**
   * Null becomes the empty string. NFKC folds compatibility forms, such as full-width letters,
   * into their standard forms before lowercasing with the Chinese or English locale.
   */
  static String normalized(String value, boolean chinese) {
    return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
        .toLowerCase(chinese ? Locale.CHINA : Locale.ENGLISH);
  }

  /**
   * Each ticket is built without detail, so description and reply stay empty and workflow extras
   * are not read. A duplicate id or a non-null nextBefore fails the whole payload instead of
   * returning a partial list.
   */
  static List<Ticket> tickets(JSONObject payload, String identity) throws JSONException {
    JSONArray source = payload.getJSONArray("tickets");
    List<Ticket> result = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < source.length(); i++) {
      Ticket ticket = new Ticket(source.getJSONObject(i), identity, false);
      if (!ids.add(ticket.id)) throw new JSONException("Duplicate ticket");
      result.add(ticket);
    }
    // A missing key and an explicit JSON null are both accepted; only a real continuation value is
    // an error.
    if (payload.has("nextBefore") && !payload.isNull("nextBefore")) {
      throw new JSONException("Customer tickets cannot paginate");
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Requires an actual JSON boolean, so a string such as "true" or a number is rejected; a missing
   * key throws from get.
   */
  static boolean bool(JSONObject value, String key) throws JSONException {
    Object raw = value.get(key);
    if (!(raw instanceof Boolean)) throw new JSONException("Invalid " + key);
    return (Boolean) raw;
  }

  /**
   * Accepts whole numbers from 0 up to 8.64e15 inclusive; fractions and non-numbers fail inside
   * integer.
   */
  static long epoch(JSONObject value, String key) throws JSONException {
    return integer(value, key, 0L, 8_640_000_000_000_000L);
  }

  /**
   * isNull is true for a missing key as well as for JSON null, so both give a Java null rather
   * than an exception.
   */
  static Long nullableEpoch(JSONObject value, String key) throws JSONException {
    return value.isNull(key) ? null : epoch(value, key);
  }

  /**
   * Reads the number both as a double and as a long and requires the two to agree. For example,
   * 12.5 (double 12.5, long 12) is rejected, as are NaN and infinity, while 12.0 passes as 12. The
   * result must then lie in the inclusive range from minimum to maximum, and a numeric string such
   * as "12" fails the type check.
   */
  static long integer(JSONObject value, String key, long minimum, long maximum) throws JSONException {
    Object raw = value.get(key);
    if (!(raw instanceof Number)) throw new JSONException("Invalid " + key);
    Number number = (Number) raw;
    double source = number.doubleValue();
    long result = number.longValue();
    if (!Double.isFinite(source) || source != result || result < minimum || result > maximum) {
      throw new JSONException("Invalid " + key);
    }
    return result;
  }

  /**
   * Length counts UTF-16 units, so a limit of 22 fits an id made of SUP- plus 18 hex digits
   * exactly. Strings containing a NUL character are refused.
   */
  static String text(JSONObject value, String key, int maximum) throws JSONException {
    Object raw = value.get(key);
    if (!(raw instanceof String) || ((String) raw).length() > maximum || ((String) raw).indexOf('\0') >= 0) {
      throw new JSONException("Invalid " + key);
    }
    return (String) raw;
  }

  /**
   * Absent and null keys both map to the empty string, so callers test isEmpty rather than null; a
   * present value still goes through every check in text.
   */
  static String nullable(JSONObject value, String key, int maximum) throws JSONException {
    return !value.has(key) || value.isNull(key) ? "" : text(value, key, maximum);
  }

  /**
   * Holds either an unpublished placeholder, where every published field is zero, empty or null,
   * or a published status, article list and optional maintenance window; localized labels are
   * parsed in both cases.
   */
  static final class Help {
    final boolean published;
    final long revision;
    final long publishedAt;
    final String state;
    final Pair description;
    final List<Article> articles;
    final String phase;
    final long start;
    final long end;
    final Pair maintenanceTitle;
    final Pair maintenanceDescription;
    /**
     * Filled only from localePack, in the order the keys are iterated; it stays empty when no pack
     * is sent, whether or not the content is published.
     */
    final Map<String, Pair> labels = new LinkedHashMap<>();
    final long asOf;

    Help(JSONObject payload) throws JSONException {
      asOf = epoch(payload, "asOf");
      // optJSONObject returns null for an absent key, a JSON null and a non-object value alike, so
      // the has check is what separates a malformed pack from no pack.
      JSONObject pack = payload.optJSONObject("localePack");
      if (payload.has("localePack") && pack == null) throw new JSONException("Invalid locale pack");
      if (pack != null) {
        // The version is range-checked but not kept.
        integer(pack, "version", 1, 9007199254740991L);
        JSONObject labels = pack.getJSONObject("labels");
        Iterator<String> keys = labels.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // Only these three label keys are allowed, and each value must be a zh/en Pair of at
          // most 1200 characters.
          if (!key.matches("faq-title|current-status|help-search")) throw new JSONException("Unknown help label");
          this.labels.put(key, new Pair(labels.getJSONObject(key), 1_200));
        }
      }
      // A missing key and JSON null both mean unpublished.
      published = !payload.isNull("published");
      phase = nullable(payload, "maintenancePhase", 8);
      // An unpublished payload may not carry a maintenance phase. Every remaining final field gets
      // a placeholder here, because Java requires all of them to be assigned before the early
      // return.
      if (!published) {
        if (!phase.isEmpty()) throw new JSONException("Invalid maintenance");
        revision = 0;
        publishedAt = 0;
        state = "";
        description = null;
        articles = Collections.emptyList();
        start = 0;
        end = 0;
        maintenanceTitle = null;
        maintenanceDescription = null;
        return;
      }
      JSONObject value = payload.getJSONObject("published");
      revision = integer(value, "revision", 1, 9007199254740991L);
      publishedAt = epoch(value, "publishedAt");
      JSONObject status = value.getJSONObject("status");
      state = text(status, "state", 8);
      if (!state.matches("normal|degraded|outage")) throw new JSONException("Invalid published status");
      description = new Pair(status.getJSONObject("description"), 500);
      JSONArray source = value.getJSONArray("articles");
      // Caps the list at 12 articles with unique ids; the size check runs first, so an oversized
      // array fails before any Article is built.
      if (source.length() > 12) throw new JSONException("Too many articles");
      List<Article> parsed = new ArrayList<>();
      Set<String> ids = new HashSet<>();
      for (int i = 0; i < source.length(); i++) {
        Article article = new Article(source.getJSONObject(i));
        if (!ids.add(article.id)) throw new JSONException("Duplicate article");
        parsed.add(article);
      }
      articles = Collections.unmodifiableList(parsed);
      // With no maintenance window the phase must be empty; isNull also treats a missing key as no
      // window.
      if (value.isNull("maintenance")) {
        if (!phase.isEmpty()) throw new JSONException("Invalid maintenance phase");
        start = 0;
        end = 0;
        maintenanceTitle = null;
        maintenanceDescription = null;
      } else {
        JSONObject maintenance = value.getJSONObject("maintenance");
        start = epoch(maintenance, "startAt");
        end = epoch(maintenance, "endAt");
        // A window needs start strictly before end and one of the three phase names. For example,
        // startAt 100 with endAt 100 fails, while startAt 100 with endAt 200 and phase active
        // passes.
        if (start >= end || !phase.matches("upcoming|active|ended")) {
          throw new JSONException("Invalid maintenance window");
        }
        maintenanceTitle = new Pair(maintenance.getJSONObject("title"), 80);
        maintenanceDescription = new Pair(maintenance.getJSONObject("description"), 500);
      }
    }
  }

  /**
   * Both languages are required: each is length-limited by text and must still be non-empty after
   * NativeContactRules.trim.
   */
  static final class Pair {
    final String zh;
    final String en;

    Pair(JSONObject value, int maximum) throws JSONException {
      zh = text(value, "zh", maximum);
      en = text(value, "en", maximum);
      if (NativeContactRules.trim(zh).isEmpty() || NativeContactRules.trim(en).isEmpty()) {
        throw new JSONException("Empty published copy");
      }
    }

    String get(boolean chinese) {
      return chinese ? zh : en;
    }
  }

  static final class Article {
    final String id;
    final Pair title;
    final Pair body;

    Article(JSONObject value) throws JSONException {
      // The limit of 69 is the five-character help- prefix plus the pattern's maximum of 64
      // characters.
      id = text(value, "id", 69);
      if (!id.matches("help-[a-z0-9-]{1,64}")) throw new JSONException("Invalid help article");
      title = new Pair(value.getJSONObject("title"), 80);
      body = new Pair(value.getJSONObject("body"), 1_200);
    }
  }

  /**
   * With detail false, only the summary fields are read, so description and reply stay empty, both
   * flags stay false, the attachment is null and the event list is empty.
   */
  static final class Ticket {
    final String id;
    final String topic;
    final String status;
    final String qualification;
    final long created;
    final long updated;
    final String description;
    final String reply;
    final boolean workflow;
    final long version;
    final Long due;
    final Long responded;
    final boolean supplement;
    final boolean reopen;
    final Attachment attachment;
    final List<Event> events;

    Ticket(JSONObject value, String identity, boolean detail) throws JSONException {
      id = text(value, "id", 22);
      topic = text(value, "topic", 32);
      status = text(value, "status", 12);
      qualification = nullable(value, "qualificationId", 22);
      // Status is limited to submitted, reviewing or resolved, and the qualification is either
      // empty or a BQA id.
      if (!NativeSupportRoute.ticketId(id) || !topic(topic) || !status.matches("submitted|reviewing|resolved")
          || !(qualification.isEmpty() || NativeSupportRoute.qualificationId(qualification))) {
        throw new JSONException("Invalid support ticket");
      }
      // An explicit accountId must equal identity. Without one, a ticket tied to a qualification
      // is assumed to belong to identity, while a ticket with no qualification gets owner "" and
      // passes only if identity is also "". Example: no accountId, an empty qualificationId and
      // identity "user_1" give owner "", so the ticket is rejected.
      String owner = value.has("accountId") ? text(value, "accountId", 64)
          : qualification.isEmpty() ? "" : identity;
      if (!owner.equals(identity)) throw new JSONException("Wrong support owner");
      created = epoch(value, "createdAt");
      updated = epoch(value, "updatedAt");
      description = detail ? text(value, "description", 300) : "";
      reply = detail ? text(value, "reply", 300) : "";
      // Workflow data is read only for tickets without a qualification, and a missing or
      // non-object value just means no workflow. In that case version is -1 and due and responded
      // are null.
      JSONObject flow = qualification.isEmpty() ? value.optJSONObject("workflow") : null;
      workflow = flow != null;
      version = workflow ? integer(flow, "version", 0, 9007199254740991L) : -1;
      due = workflow ? nullableEpoch(flow, "responseDueAt") : null;
      responded = workflow ? nullableEpoch(flow, "firstResponseAt") : null;
      // Because of short-circuiting, canSupplement and canReopen are only required in detail
      // payloads that have a workflow.
      supplement = detail && workflow && bool(flow, "canSupplement");
      reopen = detail && workflow && bool(flow, "canReopen");
      this.attachment = detail && workflow && flow.has("attachment") && !flow.isNull("attachment")
          ? new Attachment(flow.getJSONObject("attachment"), id) : null;
      List<Event> timeline = new ArrayList<>();
      if (detail && workflow) {
        JSONArray source = flow.getJSONArray("events");
        // Events are capped at 100. Each one receives the ticket id, so that its attachment path
        // is checked against this ticket.
        if (source.length() > 100) throw new JSONException("Too many ticket events");
        for (int i = 0; i < source.length(); i++) timeline.add(new Event(source.getJSONObject(i), id));
      }
      events = Collections.unmodifiableList(timeline);
    }
  }

  static final class Event {
    final String kind;
    final String text;
    final Attachment attachment;
    final long at;

    /**
     * kind is checked only after text and at are read, so a missing field throws before an unknown
     * kind does. The attachment is null when the key is absent or JSON null.
     */
    Event(JSONObject value, String ticket) throws JSONException {
      kind = text(value, "kind", 10);
      text = text(value, "text", 300);
      at = epoch(value, "at");
      if (!kind.matches("supplement|reopen|reply")) throw new JSONException("Invalid ticket event");
      attachment = value.has("attachment") && !value.isNull("attachment")
          ? new Attachment(value.getJSONObject("attachment"), ticket) : null;
    }
  }

  static final class Attachment {
    final String id;
    final String mime;
    final int size;
    final String path;

    /**
     * size must be between 1 and 524288, which also keeps the int cast lossless. The url must be
     * exactly this ticket's attachment path: for ticket SUP-X and id TFA-Y it must read
     * /api/ops/tickets/SUP-X/attachments/TFA-Y.
     */
    Attachment(JSONObject value, String ticket) throws JSONException {
      id = text(value, "id", 22);
      mime = text(value, "mime", 10);
      size = (int) integer(value, "size", 1, 524_288);
      path = text(value, "url", 100);
      if (!id.matches("TFA-[A-F0-9]{18}") || !mime.matches("image/png|image/jpeg")
          || !path.equals("/api/ops/tickets/" + ticket + "/attachments/" + id)) {
        throw new JSONException("Invalid private attachment");
      }
    }
  }

  static final class Thresholds {
    final BigInteger cents;
    final long seconds;

    /**
     * The cent minimum arrives as a decimal string of up to 24 digits, which can exceed a long, so
     * it is held as a BigInteger; leading zeros are allowed here. Observation requires settled
     * seconds to be strictly greater than seconds.
     */
    Thresholds(JSONObject value) throws JSONException {
      String raw = text(value, "minimumUsdCents", 24);
      if (!raw.matches("[0-9]{1,24}")) throw new JSONException("Invalid threshold");
      cents = new BigInteger(raw);
      seconds = integer(value, "strictlyMoreThanSeconds", 0, 9007199254740991L);
    }
  }

  static final class Application {
    final String id;
    final String ticket;
    final String status;
    final long version;
    final long created;
    final long updated;
    final String reason;
    final Observation observation;

    /**
     * thresholds are used only to check an embedded observation.
     */
    Application(JSONObject value, Thresholds thresholds) throws JSONException {
      id = text(value, "id", 22);
      ticket = text(value, "ticketId", 22);
      status = text(value, "status", 16);
      if (!NativeSupportRoute.qualificationId(id) || !NativeSupportRoute.ticketId(ticket)
          || !status.matches("submitted|reviewing|needs-info|observed|withdrawn")) {
        throw new JSONException("Invalid qualification");
      }
      version = integer(value, "version", 1, 9007199254740991L);
      created = epoch(value, "createdAt");
      updated = epoch(value, "updatedAt");
      // followUpReason is optional, but when present it must be one of the three listed names.
      reason = nullable(value, "followUpReason", 24);
      if (!reason.isEmpty() && !reason.matches(
          "settlement-method|valuation-method|consultation-follow-up")) {
        throw new JSONException("Invalid follow-up");
      }
      observation = value.isNull("observation") ? null
          : new Observation(value.getJSONObject("observation"), thresholds);
      // An observation must be present exactly when status is observed; observed with no
      // observation is rejected, and so is reviewing with one.
      if (status.equals("observed") != (observation != null)) throw new JSONException("Invalid observation state");
    }
  }

  static final class Observation {
    final BigInteger cents;
    final long seconds;
    final long at;
    final boolean value;
    final boolean settlement;
    final boolean both;

    /**
     * The valuation string allows no leading zeros and at most 19 digits. Since 19 digits can
     * still exceed Long.MAX_VALUE, that bound is checked on the BigInteger afterwards.
     */
    Observation(JSONObject source, Thresholds thresholds) throws JSONException {
      String raw = text(source, "valuationUsdCents", 19);
      if (!raw.matches("0|[1-9][0-9]{0,18}")) throw new JSONException("Invalid observation");
      cents = new BigInteger(raw);
      if (cents.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) throw new JSONException("Invalid observation value");
      seconds = integer(source, "settledSeconds", 0, 9007199254740991L);
      at = epoch(source, "recordedAt");
      value = bool(source, "meetsValue");
      settlement = bool(source, "meetsSettlement");
      both = bool(source, "meetsBoth");
      // The three flags in the payload must match values recomputed here. Example: with thresholds
      // of 100000 cents and 3600 seconds, an observation of 100000 cents and 3600 seconds needs
      // meetsValue true (the comparison is >=), meetsSettlement false (it needs more than 3600)
      // and meetsBoth false; any other combination throws.
      if (value != cents.compareTo(thresholds.cents) >= 0 || settlement != seconds > thresholds.seconds
          || both != (value && settlement)) {
        throw new JSONException("Inconsistent observation");
      }
    }
  }

  static final class Applications {
    final Thresholds thresholds;
    final List<Application> rows;
    final String next;

    /**
     * A page holds at most 25 applications with unique ids; an id equal to the ticket argument is
     * also treated as a duplicate.
     */
    Applications(JSONObject value, String ticket) throws JSONException {
      thresholds = new Thresholds(value.getJSONObject("thresholds"));
      JSONArray source = value.getJSONArray("applications");
      if (source.length() > 25) throw new JSONException("Invalid qualification page");
      List<Application> parsed = new ArrayList<>();
      Set<String> known = new HashSet<>();
      for (int i = 0; i < source.length(); i++) {
        Application row = new Application(source.getJSONObject(i), thresholds);
        if (!known.add(row.id) || row.id.equals(ticket)) throw new JSONException("Duplicate application");
        parsed.add(row);
      }
      // A continuation is allowed only on a full page of exactly 25 rows and must repeat the 25th
      // row's id. Fewer rows with any nextBefore, or a nextBefore naming a different row, throws.
      next = nullable(value, "nextBefore", 22);
      if (!next.isEmpty() && (!NativeSupportRoute.qualificationId(next) || parsed.size() != 25
          || !next.equals(parsed.get(parsed.size() - 1).id))) {
        throw new JSONException("Invalid application continuation");
      }
      rows = Collections.unmodifiableList(parsed);
    }
  }

  static final class ApplicationDetail {
    final Application application;
    final Thresholds thresholds;

    ApplicationDetail(JSONObject value, String ticket) throws JSONException {
      // Thresholds are parsed first because the Application constructor checks against them; a
      // null ticket skips the id match.
      thresholds = new Thresholds(value.getJSONObject("thresholds"));
      application = new Application(value.getJSONObject("application"), thresholds);
      if (ticket != null && !ticket.equals(application.id)) throw new JSONException("Wrong application");
    }
  }

  /**
   * Saved screen position and focus together with the account and session they were saved under;
   * matches compares those two values with a current identity.
   */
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

    static State parse(JSONObject state) throws JSONException {
      // The state must have exactly four keys, so any extra or missing key fails; scroll arrives
      // as a string, not a number.
      if (state == null || state.length() != 4) throw new JSONException("Invalid support state");
      String account = text(state, "accountId", 64);
      String session = text(state, "sessionId", 22);
      String rawScroll = text(state, "scroll", 20);
      String focus = text(state, "focus", 100);
      // Account and session must be both empty or both well-formed. Scroll must be a plain decimal
      // with up to 8 integer digits and up to 4 decimals, no sign or exponent, and at most
      // 10000000. For example, 1234.5 passes, while 01.5 and 1e3 fail.
      if (!((account.isEmpty() && session.isEmpty())
          || (account.matches("[A-Za-z0-9_-]{3,64}") && session.matches("SES-[A-F0-9]{18}")))
          || !rawScroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
          || Double.parseDouble(rawScroll) > 10_000_000 || !validFocus(focus)) {
        throw new JSONException("Invalid support restoration");
      }
      return new State(account, session, Double.parseDouble(rawScroll), focus);
    }

    /**
     * A null identity never matches; a saved state with an empty account and session matches only
     * an identity whose fields are also empty.
     */
    boolean matches(NativeContactScreen.Identity identity) {
      return identity != null && account.equals(identity.account) && session.equals(identity.session);
    }
  }
}
