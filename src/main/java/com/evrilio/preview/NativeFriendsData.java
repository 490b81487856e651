/*
 * Checks identifiers and parses server JSON into immutable records for the friends and contacts
 * screens. Most record constructors first require ok to be true, then read fields through text and
 * integer, which throw JSONException on a missing, mistyped, oversized or out-of-range value, so a
 * bad response fails as a whole instead of yielding a partial record. Paged responses are tied to
 * their rows: a cursor must name the last row returned. State restores saved screen data and is
 * matched against the current account and session.
 */
package com.evrilio.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeFriendsData {
    static boolean accountId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{3,64}");
    }

    static boolean friendshipId(String value) {
        return value != null && value.matches("FRD-[A-F0-9]{18}");
    }

    static boolean friendCode(String value) {
        return value != null && value.matches("NO1-FRIEND:FRQ-[A-F0-9]{32}");
    }

    /**
     * The pattern opens with an empty alternative, so an empty focus is valid; prefixed ids must
     * carry exactly 18 uppercase hex digits.
     */
    static boolean validFocus(String value) {
        return value != null && value.matches(
                "|back|retry|sign-in|add|contacts|account-id|find|qr-text|find-qr|scan|my-code|refresh-code|save-qr|copy-id|copy-code|scanner|request|retry-attempt|more|directory-query|directory-more|directory-retry|directory-filter:(?:all|online|locked|open)|directory:(?:CHT|FRD)-[A-F0-9]{18}|(?:contact|accept|reject):FRD-[A-F0-9]{18}"
        );
    }

    /**
     * Anything not allowed falls back to all, and online is allowed only when authenticated.
     */
    static String supportedFilter(String value, boolean authenticated) {
        return value == null || !value.matches(
                authenticated ? "all|online|locked|open" : "all|locked|open"
        ) ? "all" : value;
    }

    /**
     * get throws when the key is absent, so the key is required; a non-string, a string longer
     * than limit or one holding a NUL character is rejected.
     */
    static String text(JSONObject object, String key, int limit)
            throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String) ||
                ((String) value).length() > limit ||
                ((String) value).indexOf('\0') >= 0) {
            throw new JSONException("Invalid " + key);
        }
        return (String) value;
    }

    /**
     * Comparing the double and long views rejects fractions: 1.5 is compared against 1 and fails,
     * while 2.0 passes as 2. Negative values and values above 9,007,199,254,740,991 also fail.
     */
    static long integer(Object value) throws JSONException {
        if (!(value instanceof Number)) throw new JSONException("Expected integer");
        double number = ((Number) value).doubleValue();
        long whole = ((Number) value).longValue();
        if (number != whole || whole < 0 || whole > 9_007_199_254_740_991L) {
            throw new JSONException("Invalid integer");
        }
        return whole;
    }

    static void response(JSONObject object) throws JSONException {
        // Only a Boolean true passes; a missing key, false or the string "true" throws.
        if (!Boolean.TRUE.equals(object.opt("ok"))) {
            throw new JSONException("Invalid response");
        }
    }

    /**
     * Returns null for invalid input, an empty string when trimming leaves nothing, and otherwise
     * the normalized query, so callers can tell rejected input from blank input.
     */
    static String directoryQuery(String value) {
        if (value == null || value.length() > 200 ||
                value.indexOf('\0') >= 0) return null;
        if (NativeContactRules.trim(value).isEmpty()) return "";
        return NativeInboxSearch.normalize(value);
    }

    static final class Relationship {
        final String id;
        final String status;
        final String direction;
        final Peer peer;
        final long updated;

        /**
         * Limits match the accepted forms: an id of length 22 is FRD- plus 18 hex digits. Status
         * must be pending, accepted or rejected, and direction incoming or outgoing.
         */
        Relationship(JSONObject object) throws JSONException {
            id = text(object, "id", 22);
            status = text(object, "status", 10);
            direction = text(object, "direction", 8);
            peer = new Peer(object.getJSONObject("peer"));
            updated = integer(object.get("updatedAt"));
            if (!friendshipId(id) || !status.matches("pending|accepted|rejected") ||
                    !direction.matches("incoming|outgoing")) {
                throw new JSONException("Invalid relationship");
            }
        }

        boolean incoming() {
            return status.equals("pending") && direction.equals("incoming");
        }

        /**
         * With expected null the id check is skipped; otherwise a response for another friendship
         * is rejected as a wrong receipt.
         */
        static Relationship parse(JSONObject response, String expected)
                throws JSONException {
            response(response);
            Relationship relationship = new Relationship(response.getJSONObject("relationship"));
            if (expected != null && !relationship.id.equals(expected)) {
                throw new JSONException("Wrong friendship receipt");
            }
            return relationship;
        }
    }

    static final class Page {
        final List<Relationship> rows;
        final String next;

        /**
         * At most 100 rows are allowed; isNull treats a missing nextBefore like null, meaning no
         * further page.
         */
        Page(JSONObject response) throws JSONException {
            response(response);
            JSONArray array = response.getJSONArray("relationships");
            if (array.length() > 100) throw new JSONException("Too many relationships");
            next = response.isNull("nextBefore")
                    ? null
                    : text(response, "nextBefore", 22);
            if (next != null && !friendshipId(next)) {
                throw new JSONException("Invalid friendship cursor");
            }
            ArrayList<Relationship> parsed = new ArrayList<>();
            HashSet<String> ids = new HashSet<>();
            for (int index = 0; index < array.length(); index += 1) {
                Relationship relationship = new Relationship(array.getJSONObject(index));
                // HashSet.add returns false on a repeated id, which rejects the page.
                if (!ids.add(relationship.id)) throw new JSONException("Duplicate friendship");
                parsed.add(relationship);
            }
            // A cursor must equal the last row's id, so a page with a cursor but no rows fails.
            if (next != null && (parsed.isEmpty() ||
                    !next.equals(parsed.get(parsed.size() - 1).id))) {
                throw new JSONException("Mismatched friendship cursor");
            }
            rows = Collections.unmodifiableList(parsed);
        }
    }

    static final class DirectoryPage {
        final List<Contact> rows;
        final String next;

        /**
         * The response must echo the requested query and filter exactly, so a reply for a
         * different search is rejected; limit is the caller's cap on rows.
         */
        DirectoryPage(JSONObject response, String query, String filter, int limit)
                throws JSONException {
            response(response);
            if (!filter.matches("all|online|locked|open") ||
                    !query.equals(text(response, "query", 200)) ||
                    !filter.equals(text(response, "filter", 6))) {
                throw new JSONException("Mismatched contact query");
            }
            JSONArray array = response.getJSONArray("contacts");
            if (array.length() > limit) {
                throw new JSONException("Too many contacts");
            }
            ArrayList<Contact> parsed = new ArrayList<>();
            HashSet<String> ids = new HashSet<>();
            for (int index = 0; index < array.length(); index += 1) {
                JSONObject object = array.getJSONObject(index);
                Contact contact = new Contact(object);
                // Duplicate ids fail, and each row must agree with the filter. Locked rows have no
                // conversation and open rows have one. Online rows need a conversation, a true
                // online flag and a peer object without its own online key.
                if (!ids.add(contact.id) || (filter.equals("locked") &&
                        contact.conversationId != null) ||
                        (filter.equals("open") &&
                                contact.conversationId == null) ||
                        (filter.equals("online") &&
                                (contact.conversationId == null ||
                                        !contact.online ||
                                        object.getJSONObject("peer").has("online")))) {
                    throw new JSONException("Invalid contact page");
                }
                parsed.add(contact);
            }
            // Unlike Page, get requires nextBefore to be present, holding either JSON null or a
            // string.
            next = response.get("nextBefore") == JSONObject.NULL
                    ? null
                    : text(response, "nextBefore", 71);
            // The cursor is CTC1., then a 22-character target id, then a 43-character token, 71
            // characters in all. substring(5, 27) extracts that id, which must equal the last
            // row's id.
            if (next != null &&
                    (!next.matches("CTC1\\.(?:CHT|FRD)-[A-F0-9]{18}\\.[A-Za-z0-9_-]{43}") ||
                            parsed.isEmpty() ||
                            !next.substring(5, 27).equals(parsed.get(parsed.size() - 1).id))) {
                throw new JSONException("Invalid contact cursor");
            }
            rows = Collections.unmodifiableList(parsed);
        }
    }

    static final class Code {
        final String text;
        final long expires;

        /**
         * The 47-character limit equals NO1-FRIEND:FRQ- (15 characters) plus 32 hex digits;
         * expiresAt must be positive.
         */
        Code(JSONObject response) throws JSONException {
            response(response);
            text = text(response, "qrCode", 47);
            expires = integer(response.get("expiresAt"));
            if (!friendCode(text) || expires <= 0) {
                throw new JSONException("Invalid friend code");
            }
        }
    }

    static final class Contact {
        final String id;
        final String conversationId;
        final String friendshipId;
        final boolean online;
        final Peer peer;

        /**
         * get makes conversationId and friendshipId required keys, each JSON null or a string. id
         * must equal conversationId when present and friendshipId otherwise, so a row with both
         * null fails.
         */
        Contact(JSONObject object) throws JSONException {
            id = text(object, "id", 22);
            Object conversation = object.get("conversationId");
            Object friendship = object.get("friendshipId");
            conversationId = conversation == JSONObject.NULL
                    ? null
                    : text(object, "conversationId", 22);
            this.friendshipId = friendship == JSONObject.NULL
                    ? null
                    : text(object, "friendshipId", 22);
            if ((conversationId != null &&
                    !conversationId.matches("CHT-[A-F0-9]{18}")) ||
                    (this.friendshipId != null &&
                            !friendshipId(this.friendshipId)) ||
                    !id.equals(conversationId == null
                            ? this.friendshipId
                            : conversationId)) {
                throw new JSONException("Invalid contact target");
            }
            // The conversation flag goes to NativePresence.online and also lets Peer accept a
            // blank display name.
            online = NativePresence.online(object, conversationId != null);
            peer = new Peer(object.getJSONObject("peer"), conversationId != null);
        }
    }

    static final class Lookup {
        final Target target;
        final Peer peer;
        final Relationship relationship;

        /**
         * relationship may be absent or null; when present, its peer must match the top-level peer
         * in every field.
         */
        Lookup(JSONObject response, Target target) throws JSONException {
            response(response);
            this.target = target;
            peer = new Peer(response.getJSONObject("peer"));
            relationship = response.isNull("relationship")
                    ? null : new Relationship(response.getJSONObject("relationship"));
            if (relationship != null && !peer.same(relationship.peer)) {
                throw new JSONException("Mismatched lookup identity");
            }
        }

        /**
         * Builds a lookup from an already parsed relationship, reusing its peer without further
         * checks.
         */
        Lookup(Relationship relationship, Target target) {
            this.target = target;
            this.relationship = relationship;
            peer = relationship.peer;
        }
    }

    static final class Peer {
        final String name;
        final String avatar;
        final String country;
        final String businessSummary;

        Peer(JSONObject object) throws JSONException {
            this(object, false);
        }

        /**
         * countryCode and businessSummary are optional and default to empty, and a present country
         * code must be two uppercase letters. A blank name fails unless allowBlankName is set.
         */
        Peer(JSONObject object, boolean allowBlankName) throws JSONException {
            name = text(object, "displayName", 64);
            avatar = text(object, "avatarId", 32);
            country = object.has("countryCode")
                    ? text(object, "countryCode", 2) : "";
            businessSummary = object.has("businessSummary")
                    ? text(object, "businessSummary", 240) : "";
            if ((!allowBlankName && name.trim().isEmpty()) ||
                    (object.has("countryCode") &&
                            !country.matches("[A-Z]{2}"))) {
                throw new JSONException("Invalid friend identity");
            }
        }

        /**
         * Compares all four fields, so Lookup treats any differing field as a different person.
         */
        boolean same(Peer other) {
            return other != null && name.equals(other.name) &&
                    avatar.equals(other.avatar) &&
                    country.equals(other.country) &&
                    businessSummary.equals(other.businessSummary);
        }
    }

    static final class Target {
        final String key;
        final String value;
        final String body;

        /**
         * Only accountId with a valid account id, or qrCode with a valid friend code, is accepted.
         * body is the one-field JSON object, e.g. {"accountId":"abc"}.
         */
        Target(String key, String value) throws JSONException {
            if (!(key.equals("accountId") && accountId(value)) &&
                    !(key.equals("qrCode") && friendCode(value))) {
                throw new JSONException("Invalid friend target");
            }
            this.key = key;
            this.value = value;
            body = new JSONObject().put(key, value).toString();
        }

        boolean same(Target other) {
            return other != null && key.equals(other.key) &&
                    value.equals(other.value);
        }
    }

    static final class State {
        final String account;
        final String session;
        final double scroll;
        final String focus;
        final String directoryQuery;
        final String directoryFilter;
        final int directoryLoadedCount;

        State(String account, String session, double scroll, String focus) {
            this(account, session, scroll, focus, "", "all", 0);
        }

        State(String account, String session, double scroll, String focus,
              String directoryQuery, String directoryFilter,
              int directoryLoadedCount) {
            this.account = account;
            this.session = session;
            this.scroll = scroll;
            this.focus = focus;
            this.directoryQuery = directoryQuery;
            this.directoryFilter = directoryFilter;
            this.directoryLoadedCount = directoryLoadedCount;
        }

        /**
         * Saved state has either 4 keys or 7 with the directory fields; the short form defaults to
         * an empty query, filter all and count 0. Account and session may both be empty, but once
         * either is set, both must be valid.
         */
        static State parse(JSONObject data) throws JSONException {
            if (data.length() != 4 && data.length() != 7) {
                throw new JSONException("Invalid friends state");
            }
            String account = text(data, "accountId", 64);
            String session = text(data, "sessionId", 22);
            String scrollText = text(data, "scroll", 20);
            String focus = text(data, "focus", 120);
            // Scroll is kept as text so its format can be checked: up to eight integer digits and
            // four decimals, then at most 10,000,000. For example, "12345678" matches the pattern
            // yet exceeds the limit.
            if ((!account.isEmpty() || !session.isEmpty()) &&
                    (!accountId(account) || !session.matches("SES-[A-F0-9]{18}")) ||
                    !scrollText.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") ||
                    Double.parseDouble(scrollText) > 10_000_000D ||
                    !validFocus(focus)) {
                throw new JSONException("Invalid friends restoration");
            }
            String query = data.length() == 7
                    ? text(data, "directoryQuery", 200) : "";
            String filter = data.length() == 7
                    ? text(data, "directoryFilter", 6) : "all";
            long count = data.length() == 7
                    ? integer(data.get("directoryLoadedCount")) : 0L;
            // The count is read as a long and checked against Integer.MAX_VALUE before the int
            // cast, so it cannot wrap.
            if (directoryQuery(query) == null ||
                    !filter.matches("all|online|locked|open") ||
                    count > Integer.MAX_VALUE) {
                throw new JSONException("Invalid contacts restoration");
            }
            return new State(account, session, Double.parseDouble(scrollText),
                    focus, query, filter, (int) count);
        }

        /**
         * A restored state applies only when the current identity has the same account and
         * session.
         */
        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account) &&
                    session.equals(identity.session);
        }
    }
}
