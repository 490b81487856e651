/*
 * Parses a notifications screen URL into its entry token, optional announcement id, language and
 * theme. It returns null when anything about the origin, path or query does not match exactly. The
 * static parse method is the only way to build an instance, and port supplies the scheme's default
 * port so that an explicit and an implicit port compare equal.
 */
package com.evrilio.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class NativeNotificationsRoute {
	/**
	 * Always C31; parse admits only URLs whose screen value is C31.
	 */
	final String page = "C31";
	final String entry;
	/**
	 * Empty when the URL has no announcementId.
	 */
	final String announcementId;
	final boolean chinese;
	final boolean light;

	private NativeNotificationsRoute(String entry, String announcementId, boolean chinese, boolean light) {
		this.entry = entry;
		this.announcementId = announcementId;
		this.chinese = chinese;
		this.light = light;
	}

	static NativeNotificationsRoute parse(String origin, String url) {
		if (origin == null || url == null) return null;
		URI base;
		URI route;
		try {
			base = new URI(origin);
			route = new URI(url);
		} catch (IllegalArgumentException | URISyntaxException error) {
			return null;
		}
		// origin only needs to share url's scheme, host and effective port. The path and query
		// are read from url.
		if (base.getScheme() == null || base.getHost() == null || route.getHost() == null
			|| route.getUserInfo() != null
			|| !(base.getScheme().equalsIgnoreCase("http") || base.getScheme().equalsIgnoreCase("https"))
			|| !base.getScheme().equalsIgnoreCase(route.getScheme())
			|| !base.getHost().equalsIgnoreCase(route.getHost()) || port(base) != port(route)
			|| !"/__native/notifications".equals(route.getRawPath()) || route.getRawFragment() != null)
			return null;
		String query = route.getRawQuery();
		// The character whitelist rules out percent-escapes, so no value needs decoding. split
		// with -1 keeps empty parts, so a trailing & or a part like a==b gives the wrong item
		// count and fails.
		if (query == null || !query.matches("[A-Za-z0-9=&-]+")) return null;
		Map<String, String> values = new HashMap<>();
		for (String part : query.split("&", -1)) {
			String[] item = part.split("=", -1);
			// put returns any earlier value, so a repeated key rejects the URL.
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

	private static int port(URI uri) {
		return uri.getPort() >= 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
	}
}
