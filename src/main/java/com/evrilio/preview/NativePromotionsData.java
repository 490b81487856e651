/*
 * Validates JSON payloads for the promotions screen and turns them into immutable value objects.
 * It throws JSONException on the first rule any field breaks rather than repairing data. Each
 * nested class parses one response shape. The paged ones (Candidates, Referrals, Applications)
 * first require ok to be true through response, cap their page size, reject duplicate ids, and
 * accept a nextBefore cursor only on a full page whose last id it equals. Shared helpers text,
 * optional, nullable, integer and timestamp enforce types and bounds, and the id predicates fix
 * each identifier format.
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

/** Strict native promotions data parsing. */
final class NativePromotionsData {
    /**
     * Saved screen position for restoring the promotions view, tied to one account and session.
     */
    static final class State {
        final String account, session, focus; final double scroll;
        State(String a, String s, double y, String f) { account = a; session = s; scroll = y; focus = f; }
        static State parse(JSONObject o) throws JSONException {
            // Exactly four keys are allowed, so an extra or missing field fails before any value
            // is read.
            if (o == null || o.length() != 4) throw new JSONException("Invalid promotions state");
            String a = text(o, "accountId", 64), s = text(o, "sessionId", 22), y = text(o, "scroll", 20), f = text(o, "focus", 90);
            // Account and session may both be empty together; otherwise both must match their
            // formats. Scroll must be a plain decimal string with no leading zeros and at most
            // four fraction digits, e.g. "12.5" passes while "012" or "1.23456" fail, and its
            // value may not exceed 10,000,000.
            if (!(a.isEmpty() && s.isEmpty()) && (!a.matches("[A-Za-z0-9_-]{3,64}") || !s.matches("SES-[A-F0-9]{18}"))
                || !y.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") || Double.parseDouble(y) > 10_000_000
                || !validFocus(f)) throw new JSONException("Invalid promotions restoration");
            return new State(a, s, Double.parseDouble(y), f);
        }
        /**
         * Restoration applies only when both account and session equal the given identity; a null
         * identity never matches.
         */
        boolean matches(NativeContactScreen.Identity i) { return i != null && account.equals(i.account) && session.equals(i.session); }
    }
    /**
     * Something an application can promote: a listed post or a shop, with an optional owning shop
     * id.
     */
    static final class Target {
        final String id, title, shop; final long revision;
        Target(JSONObject o, String mode) throws JSONException {
            id = text(o, "id", 23); title = text(o, "title", 160); shop = optional(o, "shopId", 22);
            // An absent revision becomes -1, which the listing check below then rejects.
            revision = o.has("revision") ? integer(o.get("revision"), true) : -1;
            // In listing mode the id must be a post id with revision at least 1; in any other mode
            // the mode must be shop and the id a shop id. A non-empty shopId must also be a valid
            // shop id.
            if (title.trim().isEmpty() || (mode.equals("listing") ? !postId(id) || revision < 1 : !mode.equals("shop")
                || !shopId(id)) || !shop.isEmpty() && !shopId(shop)) throw new JSONException("Invalid promotion target");
        }
        /**
         * Unchecked constructor for candidate rows; its callers validate id and title before
         * calling it.
         */
        Target(String id, String title) { this.id = id; this.title = title; shop = ""; revision = -1; }
    }
    /**
     * One page of products that can be promoted, filtered down to the eligible ones.
     */
    static final class Candidates {
        final List<Target> rows; final String next;
        Candidates(JSONObject o) throws JSONException {
            response(o); JSONArray a = o.getJSONArray("posts"); if (a.length() > 50) throw new JSONException("Too many products");
            ArrayList<Target> r = new ArrayList<>(); Set<String> ids = new HashSet<>(); String last = "";
            for (int i = 0; i < a.length(); i++) {
                // Every post's id is checked and deduplicated before filtering, so a duplicate
                // fails even when candidate would drop that post.
                JSONObject p = a.getJSONObject(i); last = text(p, "id", 18);
                if (!postId(last) || !ids.add(last)) throw new JSONException("Invalid product identity");
                Target t = candidate(p); if (t != null) r.add(t);
            }
            next = nullable(o, "nextBefore", 18);
            // A cursor is accepted only on a full page of 50 and must equal the last raw post id,
            // even one that candidate filtered out; e.g. 50 posts ending in post-0000000000050
            // need that exact nextBefore.
            if (next != null && (!postId(next) || a.length() != 50 || !next.equals(last)))
                throw new JSONException("Invalid product cursor");
            rows = Collections.unmodifiableList(r);
        }
    }
    /**
     * Referral link owned by the shop named in shopID; its state is active or disabled, and
     * updatedAt may not precede createdAt.
     */
    static final class Link {
        final String id, shop, state, code; final long version, created, updated;
        Link(JSONObject o, String shopID) throws JSONException {
            id = text(o, "id", 28); shop = text(o, "shopId", 22); code = text(o, "code", 28); state = text(o, "state", 8);
            version = integer(o.get("version"), true); created = timestamp(o.get("createdAt")); updated = timestamp(o.get("updatedAt"));
            if (!id.matches("RFL-[A-F0-9]{24}") || !shop.equals(shopID) || !code.matches("REF-[A-F0-9]{24}")
                || !state.matches("active|disabled") || updated < created) throw new JSONException("Invalid referral link");
        }
    }
    /**
     * One binding to a referral link, which must belong to the same shop as the snapshot.
     */
    static final class Binding {
        final String id, shop, link; final long version, at;
        Binding(JSONObject o, String shopID) throws JSONException {
            id = text(o, "id", 28); shop = text(o, "shopId", 22); link = text(o, "linkId", 28);
            version = integer(o.get("linkVersion"), true); at = timestamp(o.get("boundAt"));
            if (!id.matches("RFB-[A-F0-9]{24}") || !shop.equals(shopID) || !link.matches("RFL-[A-F0-9]{24}"))
                throw new JSONException("Invalid binding");
        }
    }
    static final class Referrals {
        final String shop, next; final boolean eligible; final Link link; final List<Binding> bindings;
        Referrals(JSONObject o, String expected) throws JSONException {
            response(o); shop = text(o, "shopId", 22); Object e = o.get("eligible");
            // When expected is null or empty the shop is not compared. eligible must be a real
            // JSON boolean, so a string "true" is rejected.
            if (!shopId(shop) || expected != null && !expected.isEmpty() && !shop.equals(expected) || !(e instanceof Boolean))
                throw new JSONException("Wrong referral shop");
            // A null link means none exists yet; a present link is checked against this snapshot's
            // shop.
            eligible = (Boolean) e; link = o.isNull("link") ? null : new Link(o.getJSONObject("link"), shop);
            JSONArray a = o.getJSONArray("bindings"); if (a.length() > 25) throw new JSONException("Too many bindings");
            ArrayList<Binding> rows = new ArrayList<>(); Set<String> ids = new HashSet<>();
            for (int i = 0; i < a.length(); i++) { Binding b = new Binding(a.getJSONObject(i), shop);
                if (!ids.add(b.id)) throw new JSONException("Duplicate binding"); rows.add(b); }
            // At most 25 bindings per page; a cursor needs a full page and must repeat the last
            // binding id.
            next = nullable(o, "nextBefore", 28); if (next != null && (!next.matches("RFB-[A-F0-9]{24}") || rows.size() != 25
                || !next.equals(rows.get(rows.size() - 1).id))) throw new JSONException("Invalid binding cursor");
            bindings = Collections.unmodifiableList(rows);
        }
        /**
         * The link is usable only when the shop is eligible and holds a link in the active state.
         */
        boolean active() { return eligible && link != null && link.state.equals("active"); }
        /**
         * Reports 0 when there is no link; parsed link versions are at least 1.
         */
        long version() { return link == null ? 0 : link.version; }
    }
    static final class Application {
        final String id, kind, status, purpose, details, reason; final long version, created, updated, reviewed; final Target target;
        /**
         * Parses one application record and checks its lifecycle rules together.
         */
        Application(JSONObject a) throws JSONException {
            id = text(a, "id", 22); kind = text(a, "kind", 7); status = text(a, "status", 10); purpose = text(a, "purpose", 80);
            details = text(a, "details", 1000); reason = optional(a, "reason", 200); version = integer(a.get("version"), true);
            created = timestamp(a.get("createdAt")); updated = timestamp(a.get("updatedAt"));
            // A null reviewedAt becomes -1. The target is parsed with kind as its mode, so a kind
            // other than listing or shop already fails inside Target.
            reviewed = a.isNull("reviewedAt") ? -1 : timestamp(a.get("reviewedAt")); target = new Target(a.getJSONObject("target"), kind);
            // A submitted application may not carry a review time; accepted and returned ones must
            // have one, a returned one also needs a non-blank reason, and no review may predate
            // creation.
            if (!applicationId(id) || !kind.matches("listing|shop") || !status.matches("submitted|accepted|returned|withdrawn")
                || updated < created || reviewed >= 0 && reviewed < created || status.equals("submitted") && reviewed != -1
                || status.equals("returned") && reason.trim().isEmpty() || status.matches("accepted|returned") && reviewed < 0)
                throw new JSONException("Invalid promotion application");
        }
        /**
         * Unwraps a single-application response and confirms it has the requested kind and, when
         * id is given, that exact id.
         */
        static Application parse(JSONObject p, String kind, String id) throws JSONException {
            response(p); Application a = new Application(p.getJSONObject("application"));
            if (!a.kind.equals(kind) || id != null && !id.equals(a.id)) throw new JSONException("Wrong application identity");
            return a;
        }
    }
    static final class Applications {
        final List<Application> rows; final String next;
        Applications(JSONObject p, String kind) throws JSONException {
            response(p); JSONArray a = p.getJSONArray("applications"); if (a.length() > 25) throw new JSONException("Too many applications");
            ArrayList<Application> r = new ArrayList<>(); Set<String> ids = new HashSet<>();
            // All rows must share the requested kind and have distinct ids.
            for (int i = 0; i < a.length(); i++) { Application x = new Application(a.getJSONObject(i)); if (!x.kind.equals(kind) || !ids.add(x.id)) throw new JSONException("Mixed application page"); r.add(x); }
            // Same cursor rule as the other pages: the page must be full at 25, and the cursor
            // must equal the last application id.
            next = nullable(p, "nextBefore", 22); if (next != null && (!applicationId(next) || r.size() != 25 || !next.equals(r.get(r.size() - 1).id))) throw new JSONException("Invalid application cursor");
            rows = Collections.unmodifiableList(r);
        }
    }

    static boolean applicationId(String v) { return v != null && v.matches("PRM-[A-F0-9]{18}"); }
    static boolean shopId(String v) { return v != null && v.matches("SHP-[A-F0-9]{18}"); }
    static boolean postId(String v) { return v != null && v.matches("post-[0-9]{13}"); }
    /**
     * Allowed focus targets; the empty first alternative lets an empty focus pass, and an
     * application focus carries its id.
     */
    static boolean validFocus(String v) { return v != null && v.matches("|back|retry|sign-in|refresh|listing|shop|share|posts|owner|target|purpose|details|submit|withdraw|confirm|cancel|link|copy|qr|create-link|rotate-link|disable-link|copy-link|save-qr|more-targets|more|more-history|more-bindings|view:(?:overview|listing|listing-plan|shop|share)|application:PRM-[A-F0-9]{18}"); }
    /**
     * create needs eligibility and no active link; rotate needs eligibility and an active link;
     * disable needs only an active link. Any other action, or a null snapshot, yields false.
     */
    static boolean referralAction(String action, Referrals snapshot) {
        if (snapshot == null) return false; boolean active = snapshot.link != null && snapshot.link.state.equals("active");
        return action.equals("create") ? snapshot.eligible && !active : action.equals("rotate") ? snapshot.eligible && active : action.equals("disable") && active;
    }
    static String shareURL(String origin, String shop, String code) {
        if (origin == null || !shopId(shop) || code == null || !code.matches("REF-[A-F0-9]{24}")) throw new IllegalArgumentException("Invalid referral identity");
        // One trailing slash is stripped from the origin so the appended path does not double it.
        return origin.replaceAll("/$", "") + "/app/web?mode=app&state=shop&shop=" + shop + "&ref=" + code + "#C61";
    }
    static Target candidate(JSONObject p) throws JSONException {
        // Returns null to skip posts that are not live products or whose shopVisible is explicitly
        // false. A missing shopVisible is kept, while a missing kind or status reads as an empty
        // string and is skipped.
        if (!"product".equals(p.optString("kind")) || !"live".equals(p.optString("status")) || Boolean.FALSE.equals(p.opt("shopVisible"))) return null;
        String id = text(p, "id", 18), title = text(p, "title", 160); if (!postId(id) || title.trim().isEmpty()) throw new JSONException("Invalid candidate");
        return new Target(id, title);
    }
    static Target shopCandidate(JSONObject p) throws JSONException {
        NativeShopOwnerData.Snapshot s = new NativeShopOwnerData.Snapshot(p);
        // Offers the shop only when the owner snapshot shows it published with a non-empty level
        // and published details, using the published name as the title.
        return s.shop == null || !s.shop.state.equals("published") || s.level.isEmpty() || s.shop.published == null ? null : new Target(s.shop.id, s.shop.published.name);
    }
    /**
     * Requires ok to be the boolean true; a missing key or any other value fails.
     */
    static void response(JSONObject o) throws JSONException { if (!Boolean.TRUE.equals(o.opt("ok"))) throw new JSONException("Invalid response"); }
    static String text(JSONObject o, String key, int max) throws JSONException {
        // The value must be a JSON string, not a number or null, no longer than max and free of
        // NUL characters.
        Object v = o.get(key); if (!(v instanceof String) || v.toString().length() > max || v.toString().indexOf('\0') >= 0) throw new JSONException("Invalid " + key);
        return (String) v;
    }
    /**
     * Absent or null values become an empty string.
     */
    static String optional(JSONObject o, String key, int max) throws JSONException { return !o.has(key) || o.isNull(key) ? "" : text(o, key, max); }
    /**
     * org.json's isNull is also true for a missing key, so an absent cursor reads as null.
     */
    static String nullable(JSONObject o, String key, int max) throws JSONException { return o.isNull(key) ? null : text(o, key, max); }
    static long integer(Object value, boolean positive) throws JSONException {
        if (!(value instanceof Number)) throw new JSONException("Expected integer"); Number n = (Number) value; long l = n.longValue();
        // Rejects fractions by comparing the double with its long truncation, e.g. 3.5 truncates
        // to 3 and fails. The upper bound 9,007,199,254,740,991 is 2^53−1, the largest integer a
        // double holds exactly. positive sets the floor to 1, otherwise it is 0.
        if (!Double.isFinite(n.doubleValue()) || n.doubleValue() != l || l < (positive ? 1 : 0) || l > 9_007_199_254_740_991L)
            throw new JSONException("Invalid integer"); return l;
    }
    /**
     * Caps at 8,640,000,000,000,000 milliseconds, the largest time value an ECMAScript Date
     * accepts.
     */
    static long timestamp(Object value) throws JSONException { long v = integer(value, false); if (v > 8_640_000_000_000_000L) throw new JSONException("Invalid timestamp"); return v; }
}
