package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IllformedLocaleException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeEventsData {
    static final String ENDPOINT = "/api/ops/event-publications/public";
    static boolean section(String value) { return value != null && value.matches("in-person|online|nomad"); }
    static boolean period(String value) { return value != null && value.matches("all|7|30"); }
    static boolean cityFilter(String value) { return value != null && value.length() <= 100 && value.matches("[a-z0-9]+(?:-[a-z0-9]+)*"); }
    static boolean language(String value) {
        if (value == null || value.length() > 40 || !value.matches("[A-Za-z]{2,8}(?:-[A-Za-z0-9]{1,8})*")) return false;
        try { new Locale.Builder().setLanguageTag(value).build(); return true; }
        catch (IllformedLocaleException ignored) { return false; }
    }
    static boolean validFocus(String value) {
        return value != null && value.length() <= 130 && value.matches("|back|retry|period|city|reset|language|links|section:(?:in-person|online|nomad)|event:[a-z0-9]+(?:-[a-z0-9]+)*|city:(?:london|dubai)|link:(?:site|registration|contact)|feedback:(?:translation|site|registration|contact|cover)|place:(?:encode-hub|superteam-uk|the-bureau|dmcc-crypto-centre)");
    }
    static long parseInstant(String value) {
        return (value.length() == 10 ? LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC) : OffsetDateTime.parse(value).toInstant()).toEpochMilli();
    }

    static boolean date(String value) {
        try { return value != null && value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && LocalDate.parse(value).toString().equals(value); }
        catch (DateTimeException ignored) { return false; }
    }

    static boolean https(String value) {
        if (value == null || value.length() > 1500 || value.contains("\\") || value.matches("(?s).*[\\x00-\\x20\\x7f].*")) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null && uri.getPort() == -1
                && host != null
                && host.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")
                && !host.matches("[0-9]+(?:\\.[0-9]+){3}")
                && !host.matches("(?i).*(?:^|\\.)(?:localhost|local|localdomain|internal|onion|test|invalid|example|home\\.arpa)$");
        } catch (URISyntaxException ignored) { return false; }
    }

    static boolean contact(String value) {
        return https(value)
            || (value != null && value.matches("(?i)mailto:[a-z0-9._+-]+@[a-z0-9-]+(?:\\.[a-z0-9-]+)+")
                && https("https://" + value.substring(value.indexOf('@') + 1)));
    }

    static boolean poster(String value) {
        return https(value) && (
            value.equals("https://bchblaze.cash/assets/social/hero-coder.jpg")
                || value.equals("https://blockchain-life.com/images/2026/BL_sharing_logo1.png")
                || value.startsWith("https://images.lumacdn.com/cdn-cgi/image/"));
    }

    static List<String> languageList(JSONArray values) throws JSONException {
        List<String> result = new ArrayList<>();
        if (values == null) return result;
        if (values.length() > 16) throw new JSONException("Too many event languages");
        for (int index = 0; index < values.length(); index++) {
            Object value = values.get(index);
            if (!(value instanceof String) || !language((String) value) || result.contains(value)) {
                throw new JSONException("Invalid event language list");
            }
            result.add((String) value);
        }
        return result;
    }

    static long integer(Object value) throws JSONException {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (number.doubleValue() == number.longValue()
                && number.longValue() >= 0 && number.longValue() <= 9007199254740991L) {
                return number.longValue();
            }
        }
        throw new JSONException("Invalid event version");
    }

    static String[] pair(JSONObject object, String name, int limit) throws JSONException {
        if (object.isNull(name)) return null;
        JSONArray value = object.getJSONArray(name);
        if (value.length() != 2) throw new JSONException("Invalid event bilingual pair");
        return new String[]{clean(text(value, 0, limit), limit, true), clean(text(value, 1, limit), limit, true)};
    }

    static String text(JSONArray array, int index, int limit) throws JSONException {
        Object value = array.get(index);
        if (!(value instanceof String)) throw new JSONException("Invalid event text");
        String text = (String) value;
        if (text.length() > limit || text.indexOf('\u0000') >= 0) throw new JSONException("Invalid event text");
        return text;
    }

    static String text(JSONObject object, String name, int limit) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new JSONException("Invalid " + name);
        String text = (String) value;
        if (text.length() > limit || text.indexOf('\u0000') >= 0) throw new JSONException("Invalid " + name);
        return text;
    }

    static String optional(JSONObject object, String name, int limit) throws JSONException {
        return object.isNull(name) ? "" : text(object, name, limit);
    }

    static String clean(String value, int maximum, boolean allowLineBreaks) throws JSONException {
        if (value.length() > maximum) throw new JSONException("Event text too long");
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            int type = Character.getType(codePoint);
            if ((type == Character.CONTROL && !(allowLineBreaks && (codePoint == '\n' || codePoint == '\r' || codePoint == '\t')))
                || type == Character.SURROGATE
                || codePoint == 0x061C || codePoint == 0x200E || codePoint == 0x200F
                || codePoint >= 0x2028 && codePoint <= 0x202E
                || codePoint >= 0x2066 && codePoint <= 0x2069) {
                throw new JSONException("Unsafe event text");
            }
        }
        return NativeContactRules.trim(value.replace("\r\n", "\n").replace('\r', '\n'));
    }

    static final class Snapshot {
        final List<Event> events; final String signature;
        Snapshot(JSONObject body) throws JSONException {
            if (!Boolean.TRUE.equals(body.opt("ok"))) throw new JSONException("Invalid event response");
            JSONArray items = body.getJSONArray("items");
            if (items.length() > 5000) throw new JSONException("Too many published events");
            List<Event> parsed = new ArrayList<>(); Set<String> ids = new HashSet<>();
            for (int index = 0; index < items.length(); index++) {
                Event event = new Event(items.getJSONObject(index));
                if (!ids.add(event.id)) throw new JSONException("Duplicate event ID");
                parsed.add(event);
            }
            Collections.sort(parsed, Comparator.comparingLong(event -> event.starts));
            events = Collections.unmodifiableList(parsed); signature = items.toString();
        }
        Event find(String id) { for (Event event : events) if (event.id.equals(id)) return event; return null; }
        Event highlighted() {
            Event fallback = null;
            for (Event event : events) {
                if (event.format.equals("nomad") || !event.upcoming()) continue;
                if (fallback == null) fallback = event;
                if (event.format.equals("in-person")) return event;
            }
            return fallback;
        }
    }

    static final class Event {
        final String id;
        final String name;
        final String format;
        final String phase;
        final String sourceStatus;
        final long version;
        final String[] dates;
        final String start;
        final String end;
        final String zone;
        final long starts;
        final String[] type;
        final String city;
        final String[] cityName;
        final String country;
        final String venue;
        final String organizer;
        final String[] time;
        final String[] content;
        final String site;
        final String registration;
        final String contact;
        final String poster;
        final boolean registrationClosed;
        final boolean registrationAvailable;
        final String registrationKind;
        final String sourceLanguage;
        final String[] languageNote;
        final boolean editorial;
        final List<Reading> readings;
        final List<String> spoken;
        final List<String> interpretation;

        Event(JSONObject event) throws JSONException {
            id = text(event, "id", 100); name = clean(text(event, "name", 220), 220, false);
            format = text(event, "format", 9); phase = text(event, "phase", 9);
            sourceStatus = text(event, "sourceStatus", 12); version = integer(event.get("publicationVersion"));
            if (!NativeEventsRoute.eventId(id) || name.isEmpty() || version < 1
                || !format.matches("in-person|online|hybrid|nomad")
                || !phase.matches("upcoming|ongoing|ended|cancelled|current")
                || !sourceStatus.matches("current|stale|unavailable|missing|changed|cancelled")) {
                throw new JSONException("Invalid published event");
            }
            dates = pair(event, "dates", 10); start = optional(event, "start", 40);
            end = optional(event, "end", 40); zone = optional(event, "zone", 80);
            try {
                if (format.equals("nomad")) {
                    if (dates != null || !start.isEmpty() || !end.isEmpty()) throw new JSONException("Dated nomad base");
                    starts = Long.MAX_VALUE;
                } else {
                    if (dates == null || !date(dates[0]) || !date(dates[1])
                        || dates[1].compareTo(dates[0]) < 0 || start.isEmpty()) throw new JSONException("Invalid event dates");
                    starts = NativeHomeEventTime.startMillis(start, dates[0]);
                    if (!end.isEmpty()) NativeEventsData.parseInstant(end);
                }
            } catch (DateTimeException ignored) { throw new JSONException("Invalid event instant"); }
            type = pair(event, "type", 120); city = optional(event, "city", 100);
            if (!city.isEmpty() && !cityFilter(city)) throw new JSONException("Invalid event city");
            cityName = pair(event, "cityName", 220); country = optional(event, "countryCode", 2);
            if (!country.isEmpty() && !country.matches("[A-Z]{2}")) throw new JSONException("Invalid event country");
            venue = clean(optional(event, "venue", 220), 220, false);
            organizer = clean(optional(event, "organizer", 120), 120, false);
            time = pair(event, "time", 120); content = pair(event, "content", 4000);
            site = optional(event, "site", 1500);
            if (!NativeEventsData.https(site)) throw new JSONException("Invalid event site");
            registration = optional(event, "registration", 1500); contact = optional(event, "contactUrl", 1500);
            poster = optional(event, "posterUrl", 1500);
            if (!registration.isEmpty() && !NativeEventsData.https(registration)
                || !contact.isEmpty() && !NativeEventsData.contact(contact)
                || !poster.isEmpty() && !NativeEventsData.poster(poster)) throw new JSONException("Invalid published event link");
            Object closed = event.get("registrationClosed"); Object available = event.get("registrationAvailable");
            if (!(closed instanceof Boolean) || !(available instanceof Boolean)) throw new JSONException("Invalid registration state");
            registrationClosed = (Boolean) closed; registrationAvailable = (Boolean) available;
            if (registrationAvailable && (registration.isEmpty() || registrationClosed
                || !sourceStatus.equals("current") || phase.matches("ended|cancelled"))) {
                throw new JSONException("Invalid registration availability");
            }
            JSONObject participation = event.optJSONObject("participation");
            JSONObject registrationDescriptor = participation == null ? null : participation.optJSONObject("registration");
            JSONObject languages = participation == null ? null : participation.optJSONObject("languages");
            registrationKind = registrationDescriptor == null ? "" : optional(registrationDescriptor, "kind", 30);
            sourceLanguage = participation == null ? "" : optional(participation, "sourceLanguage", 40);
            if (!sourceLanguage.isEmpty() && !language(sourceLanguage)) throw new JSONException("Invalid source language");
            languageNote = languages == null ? null : pair(languages, "note", 4000);
            JSONObject editorialDescriptor = event.optJSONObject("editorial");
            JSONObject original = editorialDescriptor == null ? null : editorialDescriptor.optJSONObject("original");
            List<Reading> parsedReadings = new ArrayList<>(); List<String> parsedSpoken = new ArrayList<>();
            List<String> parsedInterpretation = new ArrayList<>(); editorial = original != null;
            if (editorial) {
                parsedReadings.add(new Reading(text(original, "language", 35), text(original, "text", 4000), "original"));
                JSONArray translations = editorialDescriptor.getJSONArray("translations");
                if (translations.length() > 16) throw new JSONException("Too many event translations");
                for (int index = 0; index < translations.length(); index++) {
                    JSONObject translation = translations.getJSONObject(index);
                    parsedReadings.add(new Reading(text(translation, "language", 35), text(translation, "text", 4000), "translation"));
                }
            } else {
                if (content != null) {
                    if (!content[0].isEmpty()) parsedReadings.add(new Reading("zh", content[0], "summary"));
                    if (!content[1].isEmpty()) parsedReadings.add(new Reading("en", content[1], "summary"));
                }
                JSONObject summaries = participation == null ? null : participation.optJSONObject("summaries");
                if (summaries != null) {
                    if (summaries.length() > 16) throw new JSONException("Too many event summaries");
                    Iterator<String> fields = summaries.keys();
                    while (fields.hasNext()) {
                        String language = fields.next();
                        Reading replacement = new Reading(language, text(summaries, language, 4000), "summary");
                        for (int index = parsedReadings.size() - 1; index >= 0; index--)
                            if (parsedReadings.get(index).language.equals(language)) parsedReadings.remove(index);
                        parsedReadings.add(replacement);
                    }
                }
            }
            Set<String> languagesSeen = new HashSet<>();
            for (Reading reading : parsedReadings) if (!languagesSeen.add(reading.language)) throw new JSONException("Duplicate event language");
            JSONObject metadata = editorialDescriptor != null ? editorialDescriptor : languages;
            if (metadata != null) {
                parsedSpoken.addAll(languageList(metadata.optJSONArray("spoken")));
                parsedInterpretation.addAll(languageList(metadata.optJSONArray("interpretation")));
            }
            readings = Collections.unmodifiableList(parsedReadings);
            spoken = Collections.unmodifiableList(parsedSpoken);
            interpretation = Collections.unmodifiableList(parsedInterpretation);
        }
        boolean current() { return sourceStatus.equals("current") && !phase.equals("cancelled"); }
        boolean upcoming() { return phase.equals("upcoming") || phase.equals("ongoing"); }
        boolean feedback() { return current(); }
        boolean signup() { return current() && !phase.equals("ended") && !registrationClosed
            && registrationAvailable && !registration.isEmpty() && !registrationKind.equals("free"); }
        String link(String target) {
            return target.equals("site") && current() ? site
                : target.equals("registration") && signup() ? registration
                : target.equals("contact") && current() ? contact : "";
        }
        Reading reading(String locale) {
            for (Reading reading : readings) if (reading.language.equals(locale)) return reading;
            String primary = locale.split("-", 2)[0];
            for (Reading reading : readings) if (reading.language.split("-", 2)[0].equals(primary)) return reading;
            return readings.isEmpty() ? null : readings.get(0);
        }
        String location(boolean chinese) {
            return cityName != null ? cityName[chinese ? 0 : 1]
                : city.equals("london") ? chinese ? "\u4f26\u6566" : "London"
                    : city.equals("dubai") ? chinese ? "\u8fea\u62dc" : "Dubai"
                        : !city.isEmpty() ? city : format.equals("online")
                            ? chinese ? "\u7ebf\u4e0a" : "Online" : chinese ? "\u5730\u70b9\u89c1\u5b98\u7f51" : "Venue on event site";
        }
    }

    static final class Reading {
        final String language; final String text; final String kind;
        Reading(String language, String value, String kind) throws JSONException {
            if (!language(language)) throw new JSONException("Invalid event language");
            this.language = language; this.text = clean(value, 4000, true);
            if (this.text.isEmpty()) throw new JSONException("Empty event reading");
            this.kind = kind;
        }
    }

    static final class State {
        final String account; final String session; final double scroll; final String focus;
        final String section; final String inPersonPeriod; final String onlinePeriod;
        final String cityFilter; final String readerLanguage;
        State(String account, String session, double scroll, String focus, String section,
              String inPersonPeriod, String onlinePeriod, String cityFilter, String readerLanguage) {
            this.account = account; this.session = session; this.scroll = scroll; this.focus = focus;
            this.section = section; this.inPersonPeriod = inPersonPeriod; this.onlinePeriod = onlinePeriod;
            this.cityFilter = cityFilter; this.readerLanguage = readerLanguage;
        }
        static State parse(JSONObject raw) throws JSONException {
            if (raw == null || raw.length() != 9) throw new JSONException("Invalid events state");
            String account = text(raw, "accountId", 64); String session = text(raw, "sessionId", 22);
            String scroll = text(raw, "scroll", 20); String focus = text(raw, "focus", 130);
            String section = text(raw, "section", 9); String inPersonPeriod = text(raw, "inPersonPeriod", 3);
            String onlinePeriod = text(raw, "onlinePeriod", 3); String cityFilter = text(raw, "cityFilter", 100);
            String language = text(raw, "readerLanguage", 40);
            if (!(account.isEmpty() && session.isEmpty()) && !(account.matches("[A-Za-z0-9_-]{3,64}") && session.matches("SES-[A-F0-9]{18}"))) {
                throw new JSONException("Invalid event identity");
            }
            if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") || Double.parseDouble(scroll) > 10000000
                || !validFocus(focus) || !section(section) || !period(inPersonPeriod)
                || !period(onlinePeriod) || !cityFilter(cityFilter) || !language(language)) {
                throw new JSONException("Invalid event restoration");
            }
            return new State(account, session, Double.parseDouble(scroll), focus, section,
                inPersonPeriod, onlinePeriod, cityFilter, language);
        }
        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account) && session.equals(identity.session);
        }
    }
}
