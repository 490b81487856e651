/*
 * Holds the validation helpers and parsed records behind the My account screen: allowed entry
 * names, restoration focus tokens, avatar symbols, a session's feature flags and a saved
 * scroll-and-focus state. string is the shared type check that each JSON read here passes through,
 * and NativeLanguageData reuses it as well.
 */
package com.evrilio.preview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMeData {
    /**
     * Used as a regex alternation matched against the whole string, so "orders" is valid while
     * "order" or "orders|saved" is not.
     */
    static final String ENTRIES = "profile|level|credits|security|orders|" +
        "posts|saved|provider|promotion|alerts|help|privacy|language|theme|" +
        "update";

    static boolean validEntry(String value) {
        return value != null && value.matches(ENTRIES);
    }

    static boolean validFocus(String value) {
        // A focus is empty, one of three fixed tokens, or "entry:" followed by a valid entry name
        // such as "entry:help"; a bare "entry:" fails.
        return value.isEmpty() || value.matches("back|sign-in|retry") ||
            value.startsWith("entry:") && validEntry(value.substring(6));
    }

    static String string(Object value) throws JSONException {
        if (!(value instanceof String)) throw new JSONException("Expected string");
        return (String) value;
    }

    static String avatar(String value) {
        // Any name other than the three known ones maps to the empty string.
        return value.equals("orbit") ? "◉" : value.equals("spark") ? "✦" :
            value.equals("wave") ? "≈" : "";
    }

    static final class Session {
        final NativeContactScreen.Identity identity;
        final boolean profile;
        final boolean favorites;

        Session(JSONObject value, String fallback) throws JSONException {
            identity = NativeContactScreen.Identity.parse(value, fallback);
            JSONArray features = value.getJSONArray("features");
            boolean profileFeature = false;
            boolean favoritesFeature = false;
            // Every feature must be a string or parsing throws; a flag turns true when any element
            // equals its name, so order and duplicates do not matter.
            for (int index = 0; index < features.length(); index++) {
                String feature = string(features.get(index));
                profileFeature |= feature.equals("accountProfile");
                favoritesFeature |= feature.equals("favorites");
            }
            profile = profileFeature;
            favorites = favoritesFeature;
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
            if (value == null || value.length() != 4)
                throw new JSONException("Invalid My account state");
            // The accountId value ends up in the account field and sessionId in the session field,
            // the two fields matches compares.
            String sessionId = string(value.get("accountId"));
            String sessionDescriptor = string(value.get("sessionId"));
            String scroll = string(value.get("scroll"));
            String focus = string(value.get("focus"));
            boolean anonymous = sessionId.isEmpty() && sessionDescriptor.isEmpty();
            if (!anonymous && (!sessionId.matches("[A-Za-z0-9_-]{3,64}") ||
                !sessionDescriptor.matches("SES-[A-F0-9]{18}"))) {
                throw new JSONException("Invalid owner");
            }
            // Same scroll rule as the language state: up to eight integer and four fractional
            // digits, no sign or leading zeros, and at most 10000000.
            if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") ||
                Double.parseDouble(scroll) > 10000000 || !validFocus(focus)) {
                throw new JSONException("Invalid My account restoration");
            }
            return new State(sessionId, sessionDescriptor,
                Double.parseDouble(scroll), focus);
        }

        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account) &&
                session.equals(identity.session);
        }
    }
}
