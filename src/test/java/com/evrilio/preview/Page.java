package com.evrilio.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: a stand-in for the customer page, which is a web app of the real server and
 * cannot run in Robolectric's WebView. It reports the /live page as loaded, navigates to
 * /__native/... URLs through the WebViewClient as the page does, and answers the scripts that
 * MainActivity evaluates:
 * - no1Native<Kind>State(entry): the kind's starting state from page/<Kind>.json (test resources;
 *   page/<Kind>-<screen>.json first, for the opened URL's screen), with ${accountId} and
 *   ${sessionId} as GET /api/ops/session reports them with the WebView's cookies (both empty when
 *   signed out), ${entry} and ${q:KEY} from the opened URL;
 * - no1NativePrimaryBackgroundReady: true;
 * - a return hand-off: recorded and accepted (refused while {@link #refuseReturns} is set);
 * - the back event: not cancelled; other scripts: null.
 */
public final class Page {
  /** The page's shadow of the WebView: it hands every script to the page. */
  @Implements(WebView.class)
  public static final class Shadow extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      String answer = current == null ? "null" : current.answer(script);
      if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }
  }

  /**
   * The WebView's own answer to a file chooser's result, which Robolectric's WebView lacks: the
   * picked document, or the clip of several.
   */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static final class Chooser {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      if (resultCode != Activity.RESULT_OK || data == null) return null;
      if (data.getClipData() != null) {
        Uri[] values = new Uri[data.getClipData().getItemCount()];
        for (int index = 0; index < values.length; index++) values[index] = data.getClipData().getItemAt(index).getUri();
        return values;
      }
      return data.getData() == null ? null : new Uri[] {data.getData()};
    }
  }

  private static final Pattern READER = Pattern.compile("const read=window\\.no1Native(\\w+)State;.*read\\((\"[0-9a-f]*\")\\)");
  private static final Pattern RETURN = Pattern.compile("const k=(\"[^\"]+\");.*new CustomEvent\\('no1:native-([a-z-]+)-return',\\{detail:");
  private static final Pattern POLL = Pattern.compile("const state=window\\[(\"[^\"]+\")\\]");
  static Page current;

  final String origin;
  final WebView web;
  /** Every result a screen handed back to the page, in order. */
  final List<JSONObject> returned = Collections.synchronizedList(new ArrayList<>());
  /** State templates a test gives for a kind, in place of page/<Kind>.json (e.g. a page holding a referral). */
  final Map<String, String> templates = new HashMap<>();
  private final Map<String, Boolean> tokens = new HashMap<>();
  Uri opened = Uri.EMPTY;
  boolean refuseReturns;
  boolean cancelBack;

  Page(String origin, WebView web) {
    this.origin = origin;
    this.web = web;
    current = this;
  }

  /** The page load of /live, as the WebView reports it. */
  void load(String url) {
    web.getWebViewClient().onPageStarted(web, url, null);
    web.getWebViewClient().onPageFinished(web, url);
  }

  /** The page navigates the main frame to a same-origin /__native/... path or a full URL. */
  boolean open(String path) {
    Uri url = Uri.parse(path.startsWith("/") ? origin + path : path);
    opened = url;
    return web.getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
  }

  static WebResourceRequest request(Uri url, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return url; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  String answer(String script) {
    try {
      Matcher reader = READER.matcher(script);
      if (reader.find()) return state(reader.group(1), (String) new JSONTokener(reader.group(2)).nextValue());
      if (script.contains("no1NativePrimaryBackgroundReady")) return "true";
      Matcher hand = RETURN.matcher(script);
      if (hand.find()) {
        returned.add((JSONObject) new JSONTokener(script.substring(hand.end())).nextValue());
        synchronized (tokens) { tokens.put((String) new JSONTokener(hand.group(1)).nextValue(), !refuseReturns); }
        return "null";
      }
      Matcher poll = POLL.matcher(script);
      if (poll.find()) {
        Boolean accepted;
        synchronized (tokens) { accepted = tokens.get((String) new JSONTokener(poll.group(1)).nextValue()); }
        return accepted == null ? "0" : accepted ? "1" : "2";
      }
      int plain = script.indexOf("new CustomEvent('no1:native-account-return',{detail:");
      if (plain >= 0) {
        returned.add((JSONObject) new JSONTokener(script.substring(plain + "new CustomEvent('no1:native-account-return',{detail:".length())).nextValue());
        return "true";
      }
      if (script.contains("'no1:native-back'")) return cancelBack ? "false" : "true";
      return "null";
    } catch (Exception error) {
      throw new IllegalStateException("page stand-in cannot answer " + script, error);
    }
  }

  /** The kind's starting state, or null when the page has none for it. */
  private String state(String kind, String entry) throws Exception {
    // A screen whose starting state differs has its own template, page/<Kind>-<screen>.json.
    String screen = opened.getQueryParameter("screen");
    InputStream template = screen == null ? null : Page.class.getResourceAsStream("/page/" + kind + "-" + screen + ".json");
    if (template == null) template = Page.class.getResourceAsStream("/page/" + kind + ".json");
    if (template == null && !templates.containsKey(kind)) return "null";
    String text = templates.containsKey(kind) ? templates.get(kind) : new String(template.readAllBytes(), StandardCharsets.UTF_8);
    JSONObject session = session();
    JSONObject signedIn = session.optJSONObject("session");
    text = text.replace("${accountId}", signedIn == null ? "" : signedIn.getString("subject"))
        .replace("${sessionId}", signedIn == null ? "" : session.getString("sessionId"))
        .replace("${entry}", entry);
    Matcher key = Pattern.compile("\\$\\{q:(\\w+)\\}").matcher(text);
    StringBuilder filled = new StringBuilder();
    while (key.find()) {
      String value = opened.getQueryParameter(key.group(1));
      key.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value));
    }
    key.appendTail(filled);
    return new JSONObject(filled.toString()).toString();
  }

  /** GET /api/ops/session with the WebView's cookies, as the page's own fetch sends them. */
  JSONObject session() throws IOException, org.json.JSONException {
    String address = origin + "/api/ops/session";
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    String cookie = CookieManager.getInstance().getCookie(address);
    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    try (InputStream input = connection.getInputStream()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      input.transferTo(bytes);
      return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    } finally {
      connection.disconnect();
    }
  }
}
