/*
 * Checks a reports URL against the page origin and keeps the C32 route's values as strings, plus
 * zh and light flags. parse requires a matching origin and path, and a query of only letters,
 * digits, '=', '&' and '-', so no decoding is needed. It then requires each of the thirteen names
 * exactly once and checks the field combination allowed for the view. family, form, detail,
 * endpoint, listView and detailView derive the feedback family, API path and related views from
 * view. NativeReportsData reuses the static validators.
 */
package com.evrilio.preview;

import android.icu.util.ULocale;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Map;

final class NativeReportsRoute {
  final String page;
  final String entry;
  final String view;
  final String entity;
  final String target;
  final String sourceRevision;
  final String translationVersion;
  final String publicationVersion;
  final String language;
  final String issue;
  final String linkKind;
  final boolean chinese;
  final boolean light;

  private NativeReportsRoute(Map<String, String> values) {
    page = "C32";
    entry = values.get("entry");
    view = values.get("view");
    entity = values.get("entity");
    target = values.get("target");
    sourceRevision = values.get("sourceRevision");
    translationVersion = values.get("translationVersion");
    publicationVersion = values.get("publicationVersion");
    language = values.get("language");
    issue = values.get("issue");
    linkKind = values.get("linkKind");
    chinese = values.get("lang").equals("zh");
    light = values.get("theme").equals("light");
  }

  /**
   * Any line other than report or translation maps to the EFB prefix.
   */
  static boolean itemId(String value, String line) {
    return value != null && value.matches((line.equals("report") ? "RPT"
      : line.equals("translation") ? "TFB" : "EFB") + "-[A-F0-9]{18}");
  }

  /**
   * Accepts up to sixteen digits with no leading zero, at most 2^53-1. For example,
   * "9007199254740992" matches the pattern but exceeds the limit.
   */
  static boolean positive(String value) {
    if (value == null || !value.matches("[1-9][0-9]{0,15}")) {
      return false;
    }
    try {
      return Long.parseLong(value) <= 9_007_199_254_740_991L;
    } catch (NumberFormatException error) {
      return false;
    }
  }

  /**
   * Lower-case letter and digit runs joined by single hyphens, 3 to 100 characters long, so "a--b"
   * and "-ab" fail.
   */
  static boolean eventId(String value) {
    return value != null && value.length() >= 3 && value.length() <= 100
      && value.matches("[a-z0-9]+(?:-[a-z0-9]+)*");
  }

  /**
   * The regex screens length and shape first. Locale.Builder then applies the BCP 47
   * well-formedness rules that the regex does not capture.
   */
  static boolean language(String value) {
    if (value == null || value.length() > 40
      || !value.matches("[A-Za-z]{2,8}(?:-[A-Za-z0-9]{1,8})*")) {
      return false;
    }
    try {
      new Locale.Builder().setLanguageTag(value).build();
      return true;
    } catch (IllformedLocaleException ignored) {
      return false;
    }
  }

  /**
   * Normalises the tag through ICU, so "en-us" becomes "en-US". This lets equal tags written
   * differently compare equal.
   */
  static String canonicalLanguage(String value) {
    ULocale tag = ULocale.forLanguageTag(value);
    return ULocale.createCanonical(tag.toString()).toLanguageTag();
  }

  /**
   * Kind general needs an empty value. publication, shop and conversation each need their own id
   * pattern, and any other kind fails.
   */
  static boolean target(String kind, String value) {
    return kind != null && value != null && (kind.equals("general") ? value.isEmpty()
      : kind.equals("publication") ? value.matches("post-[0-9]{13}")
        : kind.equals("shop") ? value.matches("SHP-[A-F0-9]{18}")
          : kind.equals("conversation") && value.matches("CHT-[A-F0-9]{18}"));
  }

  static NativeReportsRoute parse(String origin, String candidate) {
    try {
      if (origin == null || candidate == null) {
        return null;
      }
      URI base = new URI(origin);
      URI route = new URI(candidate);
      if (base.getScheme() == null || base.getHost() == null || route.getHost() == null
        || route.getUserInfo() != null || !(base.getScheme().equalsIgnoreCase("http")
        || base.getScheme().equalsIgnoreCase("https"))
        || !base.getScheme().equalsIgnoreCase(route.getScheme())
        || !base.getHost().equalsIgnoreCase(route.getHost())
        || port(base) != port(route) || !"/__native/reports".equals(route.getRawPath())
        || route.getRawFragment() != null) {
        return null;
      }
      String raw = route.getRawQuery();
      // With this character set no percent-escapes can appear, so values are used raw.
      if (raw == null || !raw.matches("[A-Za-z0-9=&-]+")) {
        return null;
      }
      Map<String, String> values = new HashMap<>();
      for (String part : raw.split("&", -1)) {
        String[] item = part.split("=", -1);
        // A part without exactly one '=' fails, and so does a repeated name. Empty values such as
        // "view=" are allowed.
        if (item.length != 2 || values.put(item[0], item[1]) != null) {
          return null;
        }
      }
      String[] names = {"screen", "lang", "theme", "entry", "view", "entity", "target",
        "sourceRevision", "translationVersion", "publicationVersion", "language",
        "issue", "linkKind"};
      // The size check plus the presence check mean the key set is exactly names.
      if (values.size() != names.length) {
        return null;
      }
      for (String name : names) {
        if (!values.containsKey(name)) {
          return null;
        }
      }
      if (!"C32".equals(values.get("screen")) || !values.get("entry").matches("[0-9a-f]{32}")
        || !values.get("lang").matches("zh|en")
        || !values.get("theme").matches("light|dark")) {
        return null;
      }
      String view = values.get("view");
      String entity = values.get("entity");
      String target = values.get("target");
      String source = values.get("sourceRevision");
      String translation = values.get("translationVersion");
      String publication = values.get("publicationVersion");
      String language = values.get("language");
      String issue = values.get("issue");
      String link = values.get("linkKind");
      // For a new report, target carries the kind and entity the target id. All version, language,
      // issue and link fields must be empty.
      if (view.equals("new-report")) {
        if (!NativeReportsRoute.target(target, entity)
          || !empty(source, translation, publication, language, issue, link)) {
          return null;
        }
      } else if (view.equals("new-translation-feedback")) {
        if (!entity.matches("post-[0-9]{13}") || !positive(source) || !positive(translation)
          || !language.matches("zh|en")
          || !empty(target, publication, issue, link)) {
          return null;
        }
      } else if (view.equals("new-event-feedback")) {
        // Follows the same issue rules as event feedback items in NativeReportsData: translation
        // needs a valid tag and no link kind, and link needs no language and one of four link
        // kinds.
        if (!eventId(entity) || !positive(publication)
          || !empty(target, source, translation) || (issue.equals("translation")
            ? !NativeReportsRoute.language(language) || !link.isEmpty()
            : !issue.equals("link") || !language.isEmpty() || !link.matches(
              "site|registration|contact|cover"))) {
          return null;
        }
      } else if (empty(target, source, translation, publication, language, issue, link)) {
        if (view.matches("|translation-feedback|event-feedback")) {
          if (!entity.isEmpty()) {
            return null;
          }
        } else if (view.equals("report-detail")) {
          if (!itemId(entity, "report")) {
            return null;
          }
        } else if (view.equals("translation-feedback-detail")) {
          if (!itemId(entity, "translation")) {
            return null;
          }
        } else if (view.equals("event-feedback-detail")) {
          if (!itemId(entity, "event")) {
            return null;
          }
        } else {
          return null;
        }
      } else {
        return null;
      }
      return new NativeReportsRoute(values);
    } catch (URISyntaxException | IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * A null counts as non-empty. With no arguments the result is true.
   */
  static boolean empty(String... values) {
    for (String value : values) {
      if (value == null || !value.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  String family() {
    // event-feedback is tested first, so "new-event-feedback" maps to event. An empty view or any
    // report view falls through to report.
    return view.contains("event-feedback") ? "event"
      : view.contains("translation-feedback") ? "translation" : "report";
  }

  boolean form() {
    return view.startsWith("new-");
  }

  boolean detail() {
    return view.endsWith("-detail");
  }

  /**
   * For example, view "translation-feedback-detail" gives "/api/ops/translation-feedback".
   */
  String endpoint() {
    return "/api/ops/" + (family().equals("report") ? "reports"
      : family().equals("event") ? "event-feedback" : "translation-feedback");
  }

  /**
   * The report list is the empty view string, which parse accepts.
   */
  String listView() {
    return family().equals("report") ? "" : family().equals("event")
      ? "event-feedback" : "translation-feedback";
  }

  String detailView() {
    return family().equals("report") ? "report-detail"
      : family().equals("event") ? "event-feedback-detail" : "translation-feedback-detail";
  }

  private static int port(URI uri) {
    return uri.getPort() < 0
      ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80)
      : uri.getPort();
  }
}
