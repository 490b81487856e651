package com.evrilio.preview;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeInboxSearch {
    static String normalize(String value) {
        if (value == null || value.indexOf('\u0000') >= 0) return null;
        String text = NativeContactRules.trim(value);
        if (text.isEmpty() || text.length() > 200) return null;
        String folded = Normalizer.normalize(text, Normalizer.Form.NFKC)
            .toLowerCase(Locale.ROOT);
        return folded.isEmpty() || folded.length() > 200 ? null : folded;
    }

    static boolean input(String value) {
        return value != null && value.length() <= 200 && value.indexOf('\u0000') < 0;
    }

    static boolean cursor(String value) {
        return value != null && value.matches("CSC1\\.CHT-[A-F0-9]{18}\\.[A-Za-z0-9_-]{43}");
    }

    static boolean filter(String filter) {
        return "all".equals(filter) || "unread".equals(filter) || "orders".equals(filter);
    }

    static String supportedFilter(String filter, boolean searchBundle,
                                  boolean thisBundle) {
        if (!filter(filter)) return "all";
        if (filter.equals("unread") && !searchBundle) return "all";
        return filter.equals("orders") && (!searchBundle || !thisBundle) ? "all" : filter;
    }

    static boolean filterCursor(String value) {
        return value != null && value.matches("CFC1\\.CHT-[A-F0-9]{18}\\.[A-Za-z0-9_-]{43}");
    }

    static final class Page {
        final List<NativeInboxScreen.Row> rows;
        final String next;
        Page(List<NativeInboxScreen.Row> rows, String next) {
            this.rows = rows;
            this.next = next;
        }
        static Page parse(JSONObject payload, String query, int max)
            throws JSONException {
            if (!Boolean.TRUE.equals(payload.opt("ok"))
                || !(payload.opt("query") instanceof String)
                || !query.equals(payload.getString("query")) || !payload.has("nextBefore"))
                throw new JSONException("Search contract unavailable");
            JSONArray values = payload.getJSONArray("conversations");
            if (values.length() > max) throw new JSONException("Too many search results");
            List<NativeInboxScreen.Row> rows = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < values.length(); index++) {
                NativeInboxScreen.Row row = NativeInboxScreen.Row.parse(values.getJSONObject(index));
                if (!row.state.equals("unlocked") || !ids.add(row.id)) {
                    throw new JSONException("Invalid unlocked search result");
                }
                rows.add(row);
            }
            Object value = payload.get("nextBefore");
            String next = value == JSONObject.NULL ? null
                : value instanceof String ? (String) value : "";
            if (next != null && (!cursor(next) || rows.isEmpty()
                || !next.substring(5, 27).equals(
                    rows.get(rows.size() - 1).id))) {
                throw new JSONException("Invalid search cursor");
            }
            return new Page(rows, next);
        }
    }

    static final class FilterPage {
        final List<NativeInboxScreen.Row> rows;
        final String next;

        FilterPage(List<NativeInboxScreen.Row> rows, String next) {
            this.rows = rows;
            this.next = next;
        }

        static FilterPage parse(JSONObject payload, String filter, int max)
            throws JSONException {
            if (!filter(filter) || !Boolean.TRUE.equals(payload.opt("ok"))
                || !filter.equals(payload.opt("filter"))
                || !payload.has("nextBefore")) {
                throw new JSONException("Filter contract unavailable");
            }
            JSONArray values = payload.getJSONArray("conversations");
            if (values.length() > max) {
                throw new JSONException("Too many filtered conversations");
            }
            List<NativeInboxScreen.Row> rows = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < values.length(); index++) {
                NativeInboxScreen.Row row =
                    NativeInboxScreen.Row.parse(values.getJSONObject(index));
                if (!ids.add(row.id)
                    || filter.equals("unread") && !row.state.equals(
                    "locked") && (!row.state.equals("unlocked")
                    || row.unread <= 0)
                    || filter.equals("orders") && !row.state.equals(
                    "unlocked")) {
                    throw new JSONException("Invalid filtered conversation");
                }
                rows.add(row);
            }
            Object value = payload.get("nextBefore");
            String next;
            if (value == JSONObject.NULL) {
                next = null;
            } else if (value instanceof String) {
                next = (String) value;
            } else {
                next = "";
            }
            if (next != null && (!filterCursor(next) || rows.isEmpty()
                || !next.substring(5, 27).equals(
                    rows.get(rows.size() - 1).id))) {
                throw new JSONException("Invalid filter cursor");
            }
            return new FilterPage(rows, next);
        }
    }
}
