package com.evrilio.preview;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the WebView cookie store as a device keeps it. Robolectric's own store drops a
 * cookie's Path, so getCookie(url) would hand out cookies set for other paths as well (e.g. the
 * auth flow cookie, Path=/api/ops/auth, with /api/ops/session). This one keeps each cookie's path
 * and leaves out the cookies whose path does not cover the URL's (RFC 6265, 5.1.4).
 */
@Implements(CookieManager.class)
public final class WebCookies {
  private static CookieManager instance;
  private static Object owner;

  /** One store a test: each test has its own application. */
  @Implementation
  protected static synchronized CookieManager getInstance() {
    if (instance == null || owner != RuntimeEnvironment.getApplication()) instance = new Store();
    owner = RuntimeEnvironment.getApplication();
    return instance;
  }

  private static final class Store extends RoboCookieManager {
    /** The path of each cookie, by host and name. */
    private final Map<String, String> paths = new ConcurrentHashMap<>();

    @Override public void setCookie(String url, String value) {
      super.setCookie(url, value);
      Uri address = Uri.parse(url);
      String[] parts = value.split(";");
      String requested = address.getPath() == null ? "" : address.getPath();
      // Without a Path attribute the cookie belongs to the URL's directory.
      String path = requested.lastIndexOf('/') > 0 ? requested.substring(0, requested.lastIndexOf('/')) : "/";
      for (int index = 1; index < parts.length; index++) {
        String[] attribute = parts[index].trim().split("=", 2);
        if (attribute[0].equalsIgnoreCase("Path") && attribute.length == 2 && attribute[1].startsWith("/")) path = attribute[1];
      }
      paths.put(address.getHost() + " " + parts[0].split("=", 2)[0].trim(), path);
    }

    @Override public String getCookie(String url) {
      String all = super.getCookie(url);
      if (all == null) return null;
      Uri address = Uri.parse(url);
      String requested = address.getPath() == null || address.getPath().isEmpty() ? "/" : address.getPath();
      List<String> kept = new ArrayList<>();
      for (String part : all.split(";")) {
        String pair = part.trim();
        String path = paths.getOrDefault(address.getHost() + " " + pair.split("=", 2)[0], "/");
        if (requested.equals(path) || requested.startsWith(path) && (path.endsWith("/") || requested.charAt(path.length()) == '/')) kept.add(pair);
      }
      return kept.isEmpty() ? null : String.join("; ", kept);
    }
  }
}
