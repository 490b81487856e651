/*
 * Turns server JSON for order-scoped aftercare cases into immutable value objects, and throws
 * JSONException when a field is missing, has the wrong type, is too long, falls outside its
 * allowed set or disagrees with its parent. Page parses an order plus up to 25 case summaries and
 * a continuation id. Detail extends Summary with the order, an optional attachment, an ordered
 * entry timeline and refunds, and checks each nested object against that order and the viewer's
 * role. The static helpers text, optional, integer and epoch do the typed field reads the
 * constructors build on. State restores saved scroll and focus, and matches ties it to the current
 * account and session.
 */
package com.evrilio.preview;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict order-scoped public aftercare DTO boundary. */
final class NativeAftercareData {
    /**
     * String.matches must cover the whole string, so "payment" passes but "payments" or a null
     * value fails; the same holds for open and form below.
     */
    static boolean category(String value) { return value != null && value.matches("payment|delivery|other"); }
    static boolean open(String value) { return value != null && value.matches("submitted|reviewing|needs-info"); }
    static boolean form(String value) { return value != null && value.matches("open|add-evidence|report-refund"); }
    /**
     * Converts typed input with 1 to 13 whole digits and up to 2 decimals into integer cents, for
     * example "12.5" becomes 1250 and "0" becomes 0; any other format returns null, and
     * toBigIntegerExact cannot fail because at most two decimals exist.
     */
    static BigInteger inputCents(String value) {
        if (value == null || !value.matches("[0-9]{1,13}(?:\\.[0-9]{1,2})?")) return null;
        return new BigDecimal(value).movePointRight(2).toBigIntegerExact();
    }

    /**
     * Allows no leading zeros and at most 11 whole digits, and the value must be positive, so
     * "0.01" passes while "0.00" and "01" fail.
     */
    static boolean refundAmount(String value) {
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,10})(?:\\.[0-9]{1,2})?")) return false;
        return new BigDecimal(value).signum() > 0;
    }
    /**
     * Requires 3 to 80 characters in total, beginning with a letter or digit.
     */
    static boolean reference(String value) { return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9._-]{2,79}"); }
    /**
     * The empty first alternative accepts "" as a valid focus.
     */
    static boolean validFocus(String value) {
        return value != null && value.matches("|back|refresh|retry|sign-in|open-order|open-orders|case-select|load-more|open|add-evidence|report-refund|withdraw|withdraw-confirm|category|text|amount|reference|submit|close-form|aftercare-attachment|aftercare-attachment-clear|aftercare-download");
    }

    /**
     * Parsed by both Page and Detail; cents is the ceiling that Refund amounts are checked
     * against.
     */
    static final class Order {
        final String id;
        final String title;
        final String status;
        final String amount;
        final String currency;
        final String role;
        final BigInteger cents;

        Order(JSONObject value, String expectedId) throws JSONException {
            id = text(value, "id", 22);
            title = text(value, "title", 160);
            status = text(value, "status", 20);
            amount = text(value, "amount", 40);
            currency = text(value, "currency", 3);
            role = text(value, "role", 6);
            // The id must equal the order id the caller expects, and the amount allows up to 35
            // whole digits but must be above zero.
            if (!id.equals(expectedId) || !NativeAftercareRoute.orderId(id) || title.isEmpty()
                    || !status.matches("awaiting-payment|cancelled|confirmed|delivered|completed")
                    || !"USD".equals(currency) || !role.matches("buyer|seller")
                    || !amount.matches("[0-9]{1,35}(?:\\.[0-9]{1,2})?")
                    || new BigDecimal(amount).signum() <= 0) {
                throw new JSONException("Invalid aftercare order");
            }
            // For example "19.99" gives 1999.
            cents = new BigDecimal(amount).movePointRight(2).toBigIntegerExact();
        }
    }

    /**
     * Left non-final so that Detail can reuse these checks through super.
     */
    static class Summary {
        final String id;
        final String orderId;
        final String category;
        final String status;
        final String waitingFor;
        final long version;
        final long created;
        final long updated;

        Summary(JSONObject value, String expectedOrderId) throws JSONException {
            this(value, expectedOrderId, false);
        }

        /**
         * Queue rows pass false, so any attachment key in a list row fails; only Detail passes
         * true.
         */
        Summary(JSONObject value, String expectedOrderId, boolean allowAttachment) throws JSONException {
            if (!allowAttachment && (value.has("hasAttachment") || value.has("attachment"))) {
                throw new JSONException("Private attachment in aftercare queue");
            }
            id = text(value, "id", 22);
            orderId = text(value, "orderId", 22);
            category = text(value, "category", 8);
            status = text(value, "status", 10);
            // An absent or JSON-null waitingFor becomes "".
            waitingFor = optional(value, "waitingFor", 6);
            version = integer(value, "version", 1);
            created = epoch(value, "createdAt");
            updated = epoch(value, "updatedAt");
            // The last test ties needs-info to a party being named: needs-info with "" fails, and
            // so does reviewing with "buyer".
            if (!NativeAftercareRoute.caseId(id) || !orderId.equals(expectedOrderId) || !category(category)
                    || !status.matches("submitted|reviewing|needs-info|resolved|withdrawn")
                    || !waitingFor.matches("|buyer|seller") || status.equals("needs-info") == waitingFor.isEmpty()) {
                throw new JSONException("Invalid aftercare case");
            }
        }
    }


    /**
     * Accepts two shapes: an upload result of exactly four keys with no url, and a case attachment
     * of exactly five keys whose url is bound to the owning case.
     */
    static final class Attachment {
        final String id;
        final String name;
        final String mime;
        final int size;
        final String url;

        private Attachment(JSONObject value, String ownerCaseId) throws JSONException {
            id = text(value, "id", 22);
            name = text(value, "name", 255);
            mime = text(value, "mime", 20);
            long rawSize = integer(value, "size", 1);
            // value.length() counts keys, so an extra or missing key changes the count and fails.
            int expected = ownerCaseId == null ? 4 : 5;
            if (value.length() != expected || !id.matches("ACA-[A-F0-9]{18}")
                    || !NativeOrderDeliveryFile.mime(mime) || !NativeOrderDeliveryFile.name(name, mime)
                    || rawSize > 5242880L) {
                throw new JSONException("Invalid aftercare attachment");
            }
            size = (int) rawSize;
            url = ownerCaseId == null ? "" : text(value, "url", 100);
            if (ownerCaseId != null && (!NativeAftercareRoute.caseId(ownerCaseId)
                    || !url.equals("/api/ops/aftercare/" + ownerCaseId + "/attachment"))) {
                throw new JSONException("Wrong aftercare attachment URL");
            }
        }

        static Attachment parseUpload(JSONObject value) throws JSONException { return new Attachment(value, null); }
        /**
         * Compares every field, so an upload result (url "") never equals a case attachment with a
         * url.
         */
        boolean same(Attachment other) {
            return other != null && id.equals(other.id) && name.equals(other.name)
                    && mime.equals(other.mime) && size == other.size && url.equals(other.url);
        }
    }

    static final class Detail extends Summary {
        final Order order;
        final boolean attachmentFields;
        final boolean hasAttachment;
        final Attachment attachment;
        final List<Entry> entries;
        final List<Refund> refunds;

        /**
         * A null expectedCaseId skips the case id check; the order must still match orderId.
         */
        Detail(JSONObject value, String orderId, String expectedCaseId) throws JSONException {
            super(value, orderId, true);
            if (expectedCaseId != null && !id.equals(expectedCaseId)) throw new JSONException("Wrong aftercare case");
            order = new Order(value.getJSONObject("order"), orderId);
            attachmentFields = value.has("hasAttachment");
            // && binds tighter than ||: a seller may never receive hasAttachment, and
            // hasAttachment and attachment keys must appear together or not at all.
            if (order.role.equals("seller") && attachmentFields || value.has("attachment") != attachmentFields) {
                throw new JSONException("Private aftercare attachment projection");
            }
            // When the keys are absent, presence is taken as false.
            Object rawPresence = attachmentFields ? value.get("hasAttachment") : Boolean.FALSE;
            if (!(rawPresence instanceof Boolean)) throw new JSONException("Invalid attachment presence");
            hasAttachment = (Boolean) rawPresence;
            attachment = value.has("attachment") && !value.isNull("attachment")
                    ? new Attachment(value.getJSONObject("attachment"), id) : null;
            // The flag must agree with whether an attachment parsed, and an attachment is allowed
            // only once the order is confirmed, delivered or completed.
            if (hasAttachment != (attachment != null)
                    || hasAttachment && !order.status.matches("confirmed|delivered|completed")) {
                throw new JSONException("Unbound aftercare attachment");
            }
            JSONArray rawEntries = value.getJSONArray("entries");
            List<Entry> loadedEntries = new ArrayList<>();
            // Entry ids must rise strictly, starting above 0 and ending no higher than the case
            // version; with version 3, [1, 3] passes but [2, 2] or [4] fails.
            long previous = 0;
            for (int index = 0; index < rawEntries.length(); index++) {
                Entry entry = new Entry(rawEntries.getJSONObject(index), order.role);
                if (entry.id <= previous || entry.id > version) throw new JSONException("Invalid entry sequence");
                previous = entry.id;
                loadedEntries.add(entry);
            }
            entries = Collections.unmodifiableList(loadedEntries);
            JSONArray rawRefunds = value.getJSONArray("refunds");
            List<Refund> loadedRefunds = new ArrayList<>();
            // Refund ids must be unique, and at most one refund may still be in the reported
            // state.
            Set<String> ids = new HashSet<>();
            int pending = 0;
            for (int index = 0; index < rawRefunds.length(); index++) {
                Refund refund = new Refund(rawRefunds.getJSONObject(index), order);
                if (!ids.add(refund.id)) throw new JSONException("Duplicate refund");
                if (refund.status.equals("reported")) pending++;
                loadedRefunds.add(refund);
            }
            if (pending > 1) throw new JSONException("Multiple pending refunds");
            refunds = Collections.unmodifiableList(loadedRefunds);
        }

        /**
         * Returns true when a refund is still reported; the constructor guarantees there is at
         * most one.
         */
        boolean pendingRefund() {
            for (Refund refund : refunds) {
                if (refund.status.equals("reported")) return true;
            }
            return false;
        }
    }

    static final class Entry {
        final long id;
        final long at;
        final String kind;
        final String role;
        final String requestedRole;
        final String text;

        /**
         * viewerRole is the order role of the person viewing the case.
         */
        Entry(JSONObject value, String viewerRole) throws JSONException {
            id = integer(value, "id", 1);
            at = epoch(value, "at");
            kind = text(value, "kind", 14);
            role = text(value, "role", 6);
            requestedRole = optional(value, "requestedRole", 6);
            text = optional(value, "text", 1000);
            if (!kind.matches("open|start|request-info|add-evidence|report-refund|review-refund|resolve|withdraw")
                    || !role.matches("buyer|seller|staff") || !requestedRole.matches("|buyer|seller")
                    || kind.equals("request-info") == requestedRole.isEmpty()) {
                throw new JSONException("Invalid aftercare entry");
            }
            // A request-info note belongs to the requested party, an open or add-evidence note to
            // its author, and any other kind has no owner. For example, a buyer receiving a
            // request-info entry addressed to the seller with non-empty text throws.
            String visibleRole = !requestedRole.isEmpty() ? requestedRole
                    : kind.matches("open|add-evidence") ? role : "";
            if (!text.isEmpty() && !visibleRole.isEmpty() && !visibleRole.equals(viewerRole)) {
                throw new JSONException("Private aftercare note exposed");
            }
        }
    }

    static final class Refund {
        final String id;
        final String status;
        final String amount;
        final String currency;
        final String reference;
        final String note;
        final long reported;
        final Long reviewed;

        /**
         * order supplies the currency, the cents ceiling and the viewer role that the refund is
         * checked against.
         */
        Refund(JSONObject value, Order order) throws JSONException {
            id = text(value, "id", 22);
            status = text(value, "status", 12);
            amount = text(value, "amount", 15);
            currency = text(value, "currency", 3);
            reference = optional(value, "reference", 80);
            note = optional(value, "reviewNote", 1000);
            reported = epoch(value, "reportedAt");
            // org.json isNull is true for an absent key too, so a missing reviewedAt reads as
            // null.
            reviewed = value.isNull("reviewedAt") ? null : epoch(value, "reviewedAt");
            // Stays null when the format check fails, which the test below rejects.
            BigInteger amountCents = refundAmount(amount) ? new BigDecimal(amount).movePointRight(2).toBigIntegerExact() : null;
            // A refund may not exceed the order, so an order of 19.99 allows "19.99" but not
            // "20.00". Buyers must never see a reference key, sellers need a valid one, and only
            // reported refunds lack reviewedAt.
            if (!id.matches("RFR-[A-F0-9]{18}") || !status.matches("reported|recorded|unverifiable")
                    || amountCents == null || !currency.equals(order.currency)
                    || amountCents.compareTo(order.cents) > 0
                    || order.role.equals("buyer") && value.has("reference")
                    || order.role.equals("seller") && !reference(reference)
                    || status.equals("reported") != (reviewed == null)) {
                throw new JSONException("Invalid refund projection");
            }
        }
    }

    static final class Page {
        final Order order;
        final List<Summary> cases;
        final String next;

        /**
         * excludedCaseId may be null, since equals(null) is simply false; a listed case equal to
         * it is rejected like a duplicate.
         */
        Page(JSONObject value, String expectedOrderId, String excludedCaseId) throws JSONException {
            order = new Order(value.getJSONObject("order"), expectedOrderId);
            JSONArray rawCases = value.getJSONArray("cases");
            if (rawCases.length() > 25) throw new JSONException("Too many cases");
            List<Summary> loadedCases = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < rawCases.length(); index++) {
                Summary summary = new Summary(rawCases.getJSONObject(index), expectedOrderId);
                if (!ids.add(summary.id) || summary.id.equals(excludedCaseId)) {
                    throw new JSONException("Duplicate case");
                }
                loadedCases.add(summary);
            }
            // A continuation is valid only on a full page of 25 and must equal the id of the last
            // case on that page.
            next = optional(value, "nextBefore", 22);
            if (!next.isEmpty() && (!NativeAftercareRoute.caseId(next) || loadedCases.size() != 25
                    || !next.equals(loadedCases.get(loadedCases.size() - 1).id))) {
                throw new JSONException("Invalid aftercare continuation");
            }
            cases = Collections.unmodifiableList(loadedCases);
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

        static State parse(JSONObject value) throws JSONException {
            // Exactly four keys; text then requires all four names to be present.
            if (value == null || value.length() != 4) throw new JSONException("Invalid aftercare state");
            String account = text(value, "accountId", 64);
            String session = text(value, "sessionId", 22);
            String rawScroll = text(value, "scroll", 20);
            String focus = text(value, "focus", 40);
            // An empty account and session together are accepted; once either one is set, both
            // must have the right format.
            if (!account.isEmpty() || !session.isEmpty()) {
                if (!account.matches("[A-Za-z0-9_-]{3,64}")
                        || !session.matches("SES-[A-F0-9]{18}")) {
                    throw new JSONException("Invalid aftercare restoration");
                }
            }
            // scroll is non-negative with up to 8 whole digits and 4 decimals, and at most
            // 10,000,000.
            if (!rawScroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
                    || Double.parseDouble(rawScroll) > 10_000_000d || !validFocus(focus)) {
                throw new JSONException("Invalid aftercare restoration");
            }
            return new State(account, session, Double.parseDouble(rawScroll), focus);
        }

        /**
         * Restoration applies only when both account and session equal the current identity.
         */
        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account) && session.equals(identity.session);
        }
    }

    /**
     * get throws JSONException for a missing key; the limit counts UTF-16 chars, and embedded NUL
     * chars are rejected.
     */
    static String text(JSONObject object, String key, int limit) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).length() > limit || ((String) value).indexOf('\0') >= 0) {
            throw new JSONException("Invalid " + key);
        }
        return (String) value;
    }

    static String optional(JSONObject object, String key, int limit) throws JSONException {
        return !object.has(key) || object.isNull(key) ? "" : text(object, key, limit);
    }

    /**
     * Numeric strings fail the instanceof test, and fractions fail the double-to-long comparison,
     * for example 2.5 becomes 2, which is not 2.5. The cap of 2^53 − 1 keeps the value exact as a
     * JavaScript number.
     */
    static long integer(JSONObject object, String key, long minimum) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Number)) throw new JSONException("Invalid " + key);
        double number = ((Number) value).doubleValue();
        long exact = ((Number) value).longValue();
        if (!Double.isFinite(number) || number != exact || exact < minimum
                || exact > 9007199254740991L) {
            throw new JSONException("Invalid " + key);
        }
        return exact;
    }

    /**
     * The cap is 8.64e15, the largest millisecond value a JavaScript Date accepts.
     */
    static long epoch(JSONObject object, String key) throws JSONException {
        long value = integer(object, key, 0);
        if (value > 8_640_000_000_000_000d) throw new JSONException("Invalid timestamp");
        return value;
    }
}
