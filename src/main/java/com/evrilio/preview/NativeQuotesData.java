/*
 * Validates JSON responses about quotes and about products that can be quoted, plus a saved
 * screen-restoration state, and holds helpers for amounts, local times and identifier formats.
 * Each response must first pass response(). Page and Targets then build rows through the Quote and
 * Target constructors, which rely on text, required, integer, time, money and titleCopy. Any
 * malformed field aborts the whole parse with JSONException, except translation objects, which
 * titleCopy drops to null. Quote extends Version so that the current terms and each history entry
 * share one parser.
 */
package com.evrilio.preview;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeQuotesData {
    static final class State {
        final String account;
        final String session;
        final double scroll;
        final String focus;

        State(
                String account, String session, double scroll, String focus) {
            this.account = account;
            this.session = session;
            this.scroll = scroll;
            this.focus = focus;
        }

        static State parse(JSONObject object) throws JSONException {
            // Exactly four keys are required, so extra or missing keys are rejected.
            if (object == null || object.length() != 4)
                throw new JSONException("Invalid quote state");
            String account = text(object, "accountId", 64);
            String session = text(object, "sessionId", 22);
            String scrollText = text(object, "scroll", 20);
            String focus = text(object, "focus", 90);
            // Account and session may both be empty; if either is set, both must match their
            // formats, so a lone empty one fails. Scroll is a decimal string: "12.5" passes, "012"
            // fails the pattern, and "99999999" fails the 10,000,000 bound.
            if ((!account.isEmpty() || !session.isEmpty())
                    && (!account.matches("[A-Za-z0-9_-]{3,64}")
                    || !session.matches("SES-[A-F0-9]{18}"))
                    || !scrollText.matches(
                    "(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
                    || Double.parseDouble(scrollText) > 10_000_000d
                    || !validFocus(focus))
                throw new JSONException("Invalid quote restoration");
            return new State(account, session,
                    Double.parseDouble(scrollText), focus);
        }

        boolean matches(NativeContactScreen.Identity identity) {
            // Both the account and the session must equal the identity's values exactly.
            return identity != null && account.equals(identity.account)
                    && session.equals(identity.session);
        }
    }

    static final class Page {
        final List<Quote> rows;
        final String next;

        Page(JSONObject root, String conversationId) throws JSONException {
            // Rows are parsed without history. Each row must belong to the requested conversation,
            // and duplicate quote ids are rejected.
            response(root);
            JSONArray values = root.getJSONArray("quotes");
            if (values.length() > 25) throw new JSONException("Too many quotes");
            List<Quote> parsed = new ArrayList<>();
            Set<String> identities = new HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                Quote quote = new Quote(values.getJSONObject(i), false);
                if (!quote.conversationId.equals(conversationId)
                        || !identities.add(quote.id))
                    throw new JSONException("Wrong conversation quote");
                parsed.add(quote);
            }
            next = root.isNull("nextBefore")
                    ? null : text(root, "nextBefore", 22);
            // A cursor is allowed only on a full page of 25 and must equal the last row's id.
            // Example: 24 rows with a nextBefore are rejected.
            if (next != null && (!quoteId(next) || parsed.size() != 25
                    || !next.equals(parsed.get(parsed.size() - 1).id)))
                throw new JSONException("Invalid quote cursor");
            rows = Collections.unmodifiableList(parsed);
        }
    }

    static final class Targets {
        final List<Target> rows;
        final String next;

        Targets(JSONObject root) throws JSONException {
            // Every post id is validated and deduplicated, even for ineligible posts. Only
            // eligible posts become rows, so rows may be fewer than the posts received.
            response(root);
            JSONArray values = root.getJSONArray("posts");
            if (values.length() > 50)
                throw new JSONException("Too many products");
            List<Target> parsed = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            String last = "";
            for (int i = 0; i < values.length(); i++) {
                JSONObject object = values.getJSONObject(i);
                last = text(object, "id", 18);
                if (!postId(last) || !ids.add(last))
                    throw new JSONException("Invalid product identity");
                if (eligible(object)) parsed.add(new Target(object));
            }
            next = root.isNull("nextBefore")
                    ? null : text(root, "nextBefore", 18);
            // The cursor is checked against the raw post count and the last raw id, not against
            // the filtered rows.
            if (next != null && (!postId(next) || values.length() != 50
                    || !next.equals(last)))
                throw new JSONException("Invalid product cursor");
            rows = Collections.unmodifiableList(parsed);
        }
    }

    static class Version {
        final long version;
        final long publicationRevision;
        final long expiresAt;
        final long publishedAt;
        final String title;
        final String scope;
        final String delivery;
        final String amount;
        /**
         * Not final, because Quote clears it when the current history entry lacks a matching copy.
         */
        NativeResourceDetail.Translation translation;

        Version(JSONObject object) throws JSONException {
            // Version, revision and expiry must be at least 1, while publishedAt may be 0. The
            // listing copy must have exactly four keys.
            version = integer(object.get("version"), true);
            publicationRevision = integer(object.get("publicationRevision"), true);
            expiresAt = time(object.get("expiresAt"), true);
            publishedAt = time(object.get("publishedAt"), false);
            title = required(object, "listingTitle", 160);
            scope = required(object, "scope", 1000);
            delivery = required(object, "delivery", 500);
            amount = money(object);
            translation = titleCopy(object, "listingTranslation",
                    publicationRevision, 4);
        }

        String primaryTitle(boolean chinese) {
            // If the copy's sourceLang equals the requested language ("zh" when chinese is true,
            // otherwise "en"), the listing title is returned; otherwise the copy's title is.
            if (translation == null
                    || translation.source.equals(chinese ? "zh" : "en"))
                return title;
            return translation.title;
        }
    }

    static final class Quote extends Version {
        final String id;
        final String publicationId;
        final String conversationId;
        final String role;
        final String status;
        final String orderId;
        final long createdAt;
        final long updatedAt;
        final List<Version> versions;

        Quote(JSONObject object, boolean versionsRequired)
                throws JSONException {
            // The superclass parses the current terms first, so the history checks below can
            // compare against them.
            super(object);
            id = text(object, "id", 22);
            publicationId = text(object, "publicationId", 18);
            conversationId = text(object, "conversationId", 22);
            role = text(object, "role", 6);
            status = text(object, "status", 9);
            orderId = object.isNull("orderId")
                    ? "" : text(object, "orderId", 22);
            createdAt = time(object.get("createdAt"), false);
            updatedAt = time(object.get("updatedAt"), false);
            // The equality check means an accepted quote needs a valid order id and any other
            // status needs a non-valid one; the next line then leaves only "". Example:
            // "withdrawn" with an ORD- id gives false != true and is rejected. The times must run
            // createdAt ≤ publishedAt ≤ updatedAt.
            if (!quoteId(id) || !postId(publicationId)
                    || !conversationId(conversationId)
                    || !role.matches("buyer|seller")
                    || !status.matches("published|accepted|withdrawn|rejected|expired")
                    || status.equals("accepted") != orderId(orderId)
                    || (!orderId.isEmpty() && !orderId(orderId))
                    || createdAt > updatedAt || createdAt > publishedAt
                    || publishedAt > updatedAt)
                throw new JSONException("Invalid quote projection");
            List<Version> history = new ArrayList<>();
            if (versionsRequired) {
                // History must be newest first with strictly falling, unique numbers, none above
                // the current version.
                JSONArray values = object.getJSONArray("versions");
                Set<Long> seen = new HashSet<>();
                long previous = Long.MAX_VALUE;
                boolean current = false;
                for (int i = 0; i < values.length(); i++) {
                    Version version = new Version(values.getJSONObject(i));
                    if (!seen.add(version.version)
                            || version.version >= previous
                            || version.version > this.version)
                        throw new JSONException("Invalid quote history");
                    previous = version.version;
                    if (version.version == this.version) {
                        // The entry for the current version must repeat the current terms exactly.
                        if (version.publicationRevision != publicationRevision
                                || version.expiresAt != expiresAt
                                || version.publishedAt != publishedAt
                                || !version.title.equals(title)
                                || !version.amount.equals(amount)
                                || !version.scope.equals(scope)
                                || !version.delivery.equals(delivery))
                            throw new JSONException("Wrong current quote version");
                        // If either side lacks a copy, both are cleared so that the quote and its
                        // entry agree; otherwise the version, source and title must match.
                        if (translation == null || version.translation == null) {
                            version.translation = translation = null;
                        } else if (translation.version
                                != version.translation.version
                                || !translation.source.equals(
                                version.translation.source)
                                || !translation.title.equals(
                                version.translation.title))
                            throw new JSONException("Wrong current quote copy");
                        current = true;
                    }
                    history.add(version);
                }
                // Together with the falling order, this forces exactly N entries ending at 1.
                // Example: version 3 needs 3, 2, 1.
                if (!current || history.size() != this.version || previous != 1)
                    throw new JSONException("Incomplete quote history");
            }
            versions = Collections.unmodifiableList(history);
        }

        static Quote parse(JSONObject root, String expectedId)
                throws JSONException {
            response(root);
            // The "quote" object is parsed with full history; a null expectedId skips the identity
            // check.
            Quote quote = new Quote(root.getJSONObject("quote"), true);
            if (expectedId != null && !quote.id.equals(expectedId))
                throw new JSONException("Wrong quote identity");
            return quote;
        }
    }

    static final class Target {
        final String id;
        final String title;
        final long revision;
        final NativeResourceDetail.Translation translation;

        Target(JSONObject object) throws JSONException {
            id = text(object, "id", 18);
            title = required(object, "title", 160);
            // Revision must be at least 1. The copy uses the five-key form, which includes a
            // description.
            revision = integer(object.get("revision"), true);
            if (!postId(id) || !eligible(object))
                throw new JSONException("Unavailable quote product");
            translation = titleCopy(object, "translation", revision, 5);
        }

        String primaryTitle(boolean chinese) {
            if (translation == null
                    || translation.source.equals(chinese ? "zh" : "en"))
                return title;
            return translation.title;
        }
    }

    static boolean validFocus(String name) {
        // The leading empty alternative makes "" valid. Otherwise the whole name must be one of
        // the listed names, or "quote:" followed by a quote id.
        return name != null && name.matches(
                "|back|retry|sign-in|refresh|new-quote|target|amount"
                        + "|scope|delivery|expiry|submit|cancel-edit|revise|withdraw"
                        + "|reject|accept|confirm|cancel|more|more-targets|history"
                        + "|order|conversation|details|quote:QTE-[A-F0-9]{18}");
    }

    static String amount(String value) {
        // The value may have up to nine integer digits and two decimals and must be above zero. It
        // is normalised to two places: "5" becomes "5.00", and "0.00" is rejected. setScale never
        // rounds here, since there are at most two decimals.
        if (value == null
                || !value.matches("(?:0|[1-9][0-9]{0,8})(?:\\.[0-9]{1,2})?"))
            throw new IllegalArgumentException("invalid_amount");
        BigDecimal amount = new BigDecimal(value);
        if (amount.signum() <= 0)
            throw new IllegalArgumentException("invalid_amount");
        return amount.setScale(2).toPlainString();
    }

    static long expiry(String value) {
        try {
            // The STRICT resolver with "uuuu" rejects impossible dates such as February 30. The
            // value is read in the device's time zone. Every failure, including null, becomes
            // invalid_expiry.
            LocalDateTime parsed = LocalDateTime.parse(value,
                    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm")
                            .withResolverStyle(ResolverStyle.STRICT));
            long result = parsed.atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli();
            if (result <= 0 || result
                    > 8_640_000_000_000_000L)
                throw new IllegalArgumentException();
            return result;
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("invalid_expiry");
        }
    }

    static String localTime(long value) {
        try {
            LocalDateTime time = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(value), ZoneId.systemDefault());
            // Uses the same pattern as expiry. Years above 9999 and conversion errors yield "".
            return time.getYear() > 9999
                    ? "" : time.format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm"));
        } catch (RuntimeException invalid) {
            return "";
        }
    }

    static boolean eligible(JSONObject object) {
        // opt lookups make missing fields fail the check rather than throw. shopVisible excludes a
        // post only when it is the Boolean false; absent or true passes.
        return postId(object.optString("id"))
                && object.optString("kind").equals("product")
                && object.optString("status").equals("live")
                && object.optString("orderMode").equals("quote")
                && !Boolean.FALSE.equals(object.opt("shopVisible"));
    }

    static boolean allows(Quote quote, String action) {
        // Only published quotes allow actions. The seller may revise or withdraw, and any other
        // role may accept or reject.
        return quote != null && quote.status.equals("published")
                && (quote.role.equals("seller")
                ? action.equals("revise") || action.equals("withdraw")
                : action.equals("accept") || action.equals("reject"));
    }

    static boolean sameOrder(
            Quote quote,
            NativeOrdersData.Order order) {
        // The quote must match the buyer order's snapshot term for term. Amounts are compared with
        // compareTo, so "5.00" and "5.0" are equal.
        return quote != null && quote.status.equals("accepted")
                && order != null && quote.orderId.equals(order.id)
                && order.role.equals("buyer")
                && order.snapshot.quote != null
                && quote.id.equals(order.snapshot.quote.id)
                && quote.version == order.snapshot.quote.version
                && quote.publicationId.equals(order.snapshot.publicationId)
                && quote.publicationRevision == order.snapshot.revision
                && quote.scope.equals(order.snapshot.quote.scope)
                && quote.delivery.equals(order.snapshot.quote.delivery)
                && quote.expiresAt == order.snapshot.quote.expiresAt
                && new BigDecimal(quote.amount)
                .compareTo(new BigDecimal(order.amount)) == 0;
    }

    static boolean conversationId(String value) {
        // String.matches must cover the whole value, so these id checks reject any prefix or
        // suffix. Each expects its prefix followed by 18 uppercase hex digits.
        return value != null
                && value.matches("CHT-[A-F0-9]{18}");
    }

    static boolean orderId(String value) {
        return value != null
                && value.matches("ORD-[A-F0-9]{18}");
    }

    static boolean quoteId(String value) {
        return value != null
                && value.matches("QTE-[A-F0-9]{18}");
    }

    static boolean postId(String value) {
        // A post id is "post-" followed by exactly 13 decimal digits.
        return value != null && value.matches("post-[0-9]{13}");
    }

    private static NativeResourceDetail.Translation titleCopy(
            JSONObject object,
            String field,
            long revision,
            int allowed) {
        JSONObject copy = object.optJSONObject(field);
        // The copy needs exactly the expected key count. Any field error returns null instead of
        // failing the parent, and so does a revision that differs from the parent's.
        if (copy == null || copy.length() != allowed) return null;
        try {
            long copyRevision = integer(copy.get("revision"), true);
            long version = integer(copy.get("version"), true);
            String source = text(copy, "sourceLang", 2);
            String title = required(copy, "title", 160);
            if (copyRevision != revision || !source.matches("zh|en")) return null;
            // In the five-key form, when the parent has a description, the copy's description must
            // be empty exactly when the parent's is.
            if (allowed == 5) {
                String description = text(copy, "description", 1500);
                if (object.has("description") && text(
                        object, "description", 2000).isEmpty()
                        != description.isEmpty()) return null;
            }
            return new NativeResourceDetail.Translation(version, source, title, "");
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static String money(JSONObject object) throws JSONException {
        // Only USD is accepted, and the amount must already be in normalised form: "5.00" passes,
        // while "5" fails because amount() turns it into "5.00".
        if (!"USD".equals(text(object, "currency", 3)))
            throw new JSONException("Wrong quote currency");
        String value = text(object, "amount", 12);
        try {
            if (!value.equals(amount(value)))
                throw new IllegalArgumentException();
        } catch (IllegalArgumentException error) {
            throw new JSONException("Invalid quote amount");
        }
        return value;
    }

    static String required(
            JSONObject object, String field, int max) throws JSONException {
        String value = text(object, field, max);
        // Whitespace-only values count as missing.
        if (value.trim().isEmpty())
            throw new JSONException("Invalid " + field);
        return value;
    }

    static String text(
            JSONObject object, String field, int max) throws JSONException {
        Object value = object.get(field);
        // The value must be a real JSON string, since numbers are not coerced, with at most max
        // UTF-16 units and no NUL characters.
        if (!(value instanceof String) || ((String) value).length() > max
                || ((String) value).indexOf('\0') >= 0)
            throw new JSONException("Invalid " + field);
        return (String) value;
    }

    static long integer(Object value, boolean positive) throws JSONException {
        if (!(value instanceof Number)) throw new JSONException("Expected integer");
        Number number = (Number) value;
        long result = number.longValue();
        // Rejects NaN, infinities and fractions such as 1.5, whose double differs from their long.
        // The upper bound is 2^53−1, the largest integer a double holds exactly; the lower bound
        // is 1 when positive and 0 otherwise.
        if (!Double.isFinite(number.doubleValue())
                || number.doubleValue() != result
                || result < (positive ? 1 : 0)
                || result > 9_007_199_254_740_991L)
            throw new JSONException("Invalid integer");
        return result;
    }

    static long time(Object value, boolean positive) throws JSONException {
        long result = integer(value, positive);
        // 8.64e15 ms is the same upper bound that expiry enforces.
        if (result > 8_640_000_000_000_000L)
            throw new JSONException("Invalid quote time");
        return result;
    }

    static void response(JSONObject object) throws JSONException {
        // "ok" must be the Boolean true; a string "true" fails.
        if (!Boolean.TRUE.equals(object.opt("ok")))
            throw new JSONException("Invalid response");
    }
}
