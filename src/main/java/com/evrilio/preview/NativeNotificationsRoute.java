package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeNotificationsRoute {
	final String page = "C31";
	final String entry;
	final String announcementId;
	final boolean chinese;
	final boolean light;

	private NativeNotificationsRoute(String entry, String announcementId, boolean chinese, boolean light) {
		this.entry = entry;
		this.announcementId = announcementId;
		this.chinese = chinese;
		this.light = light;
	}

	/**
	 * Every mismatch returns null; this method never throws.
	 */
	static NativeNotificationsRoute parse(String value, String origin) {
		if (value == null || origin == null) return null;
		URI uri;
		URI expected;
		try {
			uri = new URI(value);
			expected = new URI(origin);
		} catch (IllegalArgumentException | URISyntaxException error) {
			return null;
		}
		// value only needs to share origin's scheme, host and effective port. The path and query
		// are read from origin.
		if (uri.getScheme() == null || uri.getHost() == null || expected.getHost() == null
			|| expected.getUserInfo() != null
			|| !(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
			|| !uri.getScheme().equalsIgnoreCase(expected.getScheme())
			|| !uri.getHost().equalsIgnoreCase(expected.getHost()) || port(uri) != port(expected)
			|| !"/__native/notifications".equals(expected.getRawPath()) || expected.getRawFragment() != null)
			return null;
		String query = expected.getRawQuery();
		// With no "%" allowed, no value can be percent-encoded. Splitting with -1 keeps empty
		// pieces, so "a=1&&b=2" fails, and a repeated key fails as well.
		if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
		Map<String, String> values = new HashMap<>();
		for (String part : query.split("&", -1)) {
			String[] item = part.split("=", -1);
			if (item.length != 2 || values.put(item[0], item[1]) != null) return null;
		}
		String screen = values.get("screen");
		String entry = values.get("entry");
		String language = values.get("lang");
		String theme = values.get("theme");
		String target = values.get("announcementId");
		if (!"C31".equals(screen) || entry == null || !entry.matches("[0-9a-f]{32}")
			|| (!"zh".equals(language) && !"en".equals(language))
			|| (!"dark".equals(theme) && !"light".equals(theme))
			|| values.size() != (target == null ? 4 : 5)
			|| (target != null && !target.matches("announcement-[1-9][0-9]{0,15}"))) return null;
		return new NativeNotificationsRoute(entry, target == null ? "" : target,
			"zh".equals(language), "light".equals(theme));
	}

	/**
	 * An omitted port maps to the scheme default, so ":443" on https equals no port at all.
	 */
	private static int port(URI uri) {
		return uri.getPort() >= 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
	}
}
