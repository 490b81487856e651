package com.evrilio.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strict parsers for public order reviews of a product or shop. The section reads pages from
 * GET /api/ops/plaza/public/{post}/reviews?limit=20[&before=cursor] or
 * GET /api/ops/shops/public/{shop}/reviews?limit=20[&before=cursor].
 *
 * No caller fixes the keys, so they are chosen here:
 * a summary (also "reviewSummary" in public post and shop objects) is {"count":12,"rating":"4.8"}
 * with "rating" null when count is 0; a page is {"ok":true,"kind":"product","id":"post-…",
 * "summary":{…},"reviews":[{"rating":5,"text":"…"}, … up to 20],"nextBefore":null|"cursor"}.
 */
final class NativeOrderReviewsData {
    /**
     * Products are public posts ("post-" and 13 digits) and shops are "SHP-" and 18 hex digits;
     * the id goes straight into the reviews path.
     */
    static boolean validTarget(String kind, String id) {
        return id != null && ("product".equals(kind) ? id.matches("post-[0-9]{13}") : "shop".equals(kind) && id.matches("SHP-[A-F0-9]{18}"));
    }

    /**
     * A whole JSON number from 0 up to 2^53-1, the largest integer a double holds exactly. The
     * double comparison rejects fractions: 2.5 gives longValue 2 but doubleValue 2.5.
     */
    static long number(Object raw) throws JSONException {
        if (!(raw instanceof Number)) throw new JSONException("Expected integer");
        Number value = (Number)raw; long result = value.longValue();
        if (result < 0 || result > 9_007_199_254_740_991L || value.doubleValue() != (double)result) throw new JSONException("Invalid integer");
        return result;
    }

    private static String text(JSONObject object, String key, int maximum) throws JSONException {
        Object raw = object.get(key); if (!(raw instanceof String)) throw new JSONException("Invalid " + key);
        // Non-strings are rejected rather than coerced, as are strings over the limit or with a
        // NUL character.
        String value = (String)raw; if (value.length() <= maximum && value.indexOf(0) < 0) return value;
        throw new JSONException("Invalid " + key);
    }

    static final class Summary {
        final long count; final String rating;
        /**
         * Exactly "count" and "rating". The rating is the average as a decimal string with one
         * decimal, "1.0" to "5.0", and null exactly when there are no reviews yet; summaries are
         * compared by count and rating.
         */
        Summary(JSONObject object) throws JSONException {
            if (object.length() != 2 || !object.has("rating")) throw new JSONException("Invalid review summary fields");
            count = number(object.get("count")); rating = object.isNull("rating") ? null : text(object, "rating", 3);
            if ((count == 0) != (rating == null) || (rating != null && !rating.matches("[1-4]\\.[0-9]|5\\.0"))) throw new JSONException("Invalid review summary");
        }
        /**
         * For example "4.8 / 5 · 12 reviews", or a plain "no reviews" line when the count is 0.
         */
        String label(boolean chinese) {
            if (count == 0) return chinese ? "暂无评价" : "No reviews yet";
            return rating + " / 5 · " + count + (chinese ? " 条评价" : count == 1 ? " review" : " reviews");
        }
    }

    static final class Review {
        final int rating; final String text;
        /**
         * Reviews are anonymous, so exactly "rating" and "text" and nothing that could name a
         * buyer or order. Same limits as an order's own review: rating 1 to 5, text at most 1000
         * characters, non-empty and already trimmed.
         */
        Review(JSONObject object) throws JSONException {
            if (object.length() != 2) throw new JSONException("Invalid review fields");
            long stored = number(object.get("rating")); text = text(object, "text", 1000);
            if (stored < 1 || stored > 5 || NativeContactRules.trim(text).isEmpty() || !text.equals(NativeContactRules.trim(text))) throw new JSONException("Invalid review");
            rating = (int)stored;
        }
    }

    static final class Page {
        final String next; final Summary summary; final List<Review> reviews;
        /**
         * Exactly six keys. Only a JSON boolean true passes as "ok", and the page must name the
         * requested target. At most 20 reviews, the requested limit. nextBefore is required: null
         * marks the last page, and a cursor (URL-safe, up to 512 characters) is only valid on a full
         * page of 20.
         */
        Page(JSONObject response, String kind, String id) throws JSONException {
            if (response.length() != 6 || !response.has("nextBefore") || !Boolean.TRUE.equals(response.opt("ok"))) throw new JSONException("Invalid review page");
            if (!validTarget(kind, id) || !kind.equals(text(response, "kind", 7)) || !id.equals(text(response, "id", 22))) throw new JSONException("Wrong review target");
            summary = new Summary(response.getJSONObject("summary"));
            JSONArray array = response.getJSONArray("reviews"); if (array.length() > 20) throw new JSONException("Too many reviews");
            List<Review> out = new ArrayList<>(); for (int index = 0; index < array.length(); index++) out.add(new Review(array.getJSONObject(index)));
            reviews = Collections.unmodifiableList(out);
            next = response.isNull("nextBefore") ? null : text(response, "nextBefore", 512);
            if (next != null && (!next.matches("[A-Za-z0-9._-]+") || reviews.size() != 20)) throw new JSONException("Invalid review cursor");
        }
    }
}
