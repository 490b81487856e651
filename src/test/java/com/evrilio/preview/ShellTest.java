/*
 * Tests the activity's WebView wiring against the stub seeded from start.json, or browse.json in
 * one case. The WebViewClient's navigation, error and interception hooks are called directly with
 * requests made by Page.request, and the WebChromeClient's file chooser with hand-built params.
 * Back presses, native screens and return hand-offs go through the App harness, whose page fake
 * can refuse hand-offs or cancel back. Each test asserts what the user sees or what the WebView
 * shadow and activity shadow recorded.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shell's jobs: start, error overlay, back, the return hand-off, the page's file chooser, /__pen. */
@RunWith(RobolectricTestRunner.class)
public final class ShellTest {
  /**
   * A native auth route reused as the screen that must be kept away while the error overlay shows
   * and must open once the page loads again.
   */
  private static final String AUTH = "/__native/auth?screen=C01&lang=en&theme=dark&entry=" + StartTest.ENTRY;

  @Test
  public void startLoadsTheCustomerPageAndKeepsOtherPagesOut() throws Exception {
    try (App app = App.start("/seed/start.json")) {
      // The first load is the customer page with a fragment screen and the app-mode query.
      assertEquals(App.origin() + "/live?surface=android&mode=app#C07", shadowOf(app.web).getLastLoadedUrl());
      String agent = app.web.getSettings().getUserAgentString();
      // The user agent carries the two native capability tokens, one in the middle and one at the
      // end.
      assertTrue(agent, agent.contains(" NO1NativeAuth/1 ") && agent.endsWith(" NO1NativeOrderReviews/1"));
      // Same-origin customer pages load; other same-origin pages and other origins don't.
      assertFalse(navigate(app, App.origin() + "/live?surface=android&mode=app#C36", true));
      // A true result means the client took over the navigation, so the WebView does not load it.
      assertTrue(navigate(app, App.origin() + "/live?surface=android&mode=app#A01", true));
      assertTrue(navigate(app, App.origin() + "/admin", true));
      // A tapped https link goes to another app; an untapped one or plain http goes nowhere.
      assertTrue(navigate(app, "https://example.com/terms", false));
      assertTrue(navigate(app, "http://example.com/terms", true));
      // Neither the untapped https link nor the tapped http one started an activity.
      assertNull(shadowOf(app.activity).getNextStartedActivity());
      assertTrue(navigate(app, "https://example.com/terms", true));
      // Only a tapped https link is handed to another app as an ACTION_VIEW intent with the same
      // URL.
      Intent handed = shadowOf(app.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, handed.getAction());
      assertEquals("https://example.com/terms", handed.getDataString());
    }
  }

  /**
   * Asks the client whether to override a top-level load of url; gesture stands for a user tap.
   */
  private static boolean navigate(App app, String url, boolean gesture) {
    return app.web.getWebViewClient().shouldOverrideUrlLoading(app.web, Page.request(Uri.parse(url), gesture));
  }

  @Test
  public void plainHttpOriginIsRefusedOnAReleaseBuild() {
    ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
    // The debuggable flag is cleared before the activity is built, so its setup runs as a release
    // build.
    info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<String> screen = App.texts(activity);
    assertTrue(screen.toString(), screen.contains("NO1 server address is required"));
    // No Retry is offered, since retrying cannot change the origin.
    assertFalse(screen.contains("Retry"));
    // The refusal comes before any WebView is added to the window.
    assertNull(App.find(activity.getWindow().getDecorView(), WebView.class));
  }

  @Test
  public void loadErrorsShowTheOverlayAndRetryReloads() throws Exception {
    try (App app = App.start("/seed/start.json")) {
      Uri live = Uri.parse(shadowOf(app.web).getLastLoadedUrl());
      // A subframe error is not the page's; a main-frame one is.
      app.web.getWebViewClient().onReceivedError(app.web, subframe(live), (WebResourceError) null);
      app.settle();
      assertFalse(app.shows("Unable to open NO1"));
      // A 502 on the main-frame request counts as a load failure.
      app.web.getWebViewClient().onReceivedHttpError(app.web, Page.request(live, false),
          new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, new ByteArrayInputStream(new byte[0])));
      app.settle();
      assertTrue(app.screen(), app.shows("Unable to open NO1"));
      // No native screen opens over the overlay.
      app.open(AUTH);
      assertFalse(app.shows("Welcome back"));
      shadowOf(app.web).getLastLoadedUrl();
      // Retry hides the overlay and loads the same live URL again, as the next assertion checks.
      app.tap("Retry");
      assertFalse(app.shows("Unable to open NO1"));
      assertEquals(live.toString(), shadowOf(app.web).getLastLoadedUrl());
      // Once the page has loaded again, native screens open as usual.
      app.page.load(live.toString());
      app.open(AUTH);
      assertTrue(app.screen(), app.shows("Welcome back"));
    }
  }

  /**
   * Wraps a main-frame request for the same URL and reports it as a subframe, reusing only its
   * method and headers.
   */
  private static android.webkit.WebResourceRequest subframe(Uri url) {
    android.webkit.WebResourceRequest main = Page.request(url, false);
    return new android.webkit.WebResourceRequest() {
      @Override public Uri getUrl() { return url; }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return main.getMethod(); }
      @Override public java.util.Map<String, String> getRequestHeaders() { return main.getRequestHeaders(); }
    };
  }

  @Test
  public void backGoesToTheScreenThenThePageThenTheHistory() throws Exception {
    try (App app = App.start("/seed/start.json")) {
      app.open(AUTH);
      app.back();
      List<JSONObject> returned = app.newReturns();
      // Back on a native screen closes it and hands a back action to the page instead of moving
      // the WebView.
      assertEquals("back", returned.get(0).getString("action"));
      assertFalse(app.shows("Welcome back"));
      // Now the page gets the back event first; a page that cancels it keeps the activity.
      app.page.cancelBack = true;
      app.back();
      // A cancelled back keeps the activity running.
      assertFalse(app.activity.isFinishing());
      app.page.cancelBack = false;
      shadowOf(app.web).setCanGoBack(true);
      app.back();
      // With history available, back goes back once in the WebView and the activity stays.
      assertEquals(1, shadowOf(app.web).getGoBackInvocations());
      assertFalse(app.activity.isFinishing());
      shadowOf(app.web).setCanGoBack(false);
      app.back();
      // With no history left and no screen open, back finishes the activity.
      assertTrue(app.activity.isFinishing());
    }
  }

  @Test
  public void aCatalogueDetailComesBackAfterTheActivityIsRecreated() throws Exception {
    try (App app = App.start("/seed/browse.json")) {
      app.open("/__native/catalogue?screen=C38&post=post-1700000000005&lang=en&theme=dark&entry=" + StartTest.ENTRY);
      assertTrue(app.screen(), app.shows("Smart contract audit"));
      // The detail must be rebuilt after recreation, not only survive while the activity lives.
      app.recreate();
      assertTrue(app.screen(), app.shows("Smart contract audit"));
    }
  }

  @Test
  public void aFailedReturnHandOffOffersRetry() throws Exception {
    try (App app = App.start("/seed/start.json")) {
      app.open(AUTH);
      app.page.refuseReturns = true;
      app.tap("Back");
      // A refused hand-off shows a retry notice and leaves the native screen open.
      assertTrue(app.screen(), app.shows("Could not open the page. Tap to retry."));
      assertTrue(app.shows("Welcome back"));
      app.page.refuseReturns = false;
      app.tap("Could not open the page. Tap to retry.");
      List<JSONObject> returned = app.newReturns();
      // Two returns are recorded, and the later one is the resent back for screen C01.
      assertEquals(2, returned.size());
      assertEquals("back", returned.get(1).getString("action"));
      assertEquals("C01", returned.get(1).getString("screen"));
      // Once the resent hand-off is accepted, the native screen closes.
      assertFalse(app.screen(), app.shows("Welcome back"));
    }
  }

  @Test
  public void thePageFileChooserTakesContentDocumentsOnly() throws Exception {
    try (App app = App.start("/seed/start.json")) {
      // One slot per chooser call, so each callback's answer can be checked separately.
      Uri[][] chosen = new Uri[2][];
      WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
      // Returning true means the chrome client handles the chooser itself.
      assertTrue(chrome.onShowFileChooser(app.web, value -> chosen[0] = value, chooser()));
      File file = File.createTempFile("receipt", ".png");
      Files.write(file.toPath(), new byte[] {1, 2, 3});
      // Picking a real file yields exactly one content URI.
      app.pick(file);
      assertEquals(1, chosen[0].length);
      assertEquals("content", chosen[0][0].getScheme());
      // A file: answer is refused as a whole.
      chrome.onShowFileChooser(app.web, value -> chosen[1] = new Uri[] {Uri.EMPTY}, chooser());
      // Answers the started picker directly with a file URI.
      shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
          android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
      app.settle();
      assertArrayEquals(new Uri[] {Uri.EMPTY}, chosen[1]);
    }
  }

  /**
   * File chooser params for a single image: open mode, image types, no capture.
   */
  private static WebChromeClient.FileChooserParams chooser() {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
  }

  @Test
  public void penIsAnsweredFromTheBundledAssets() throws Exception {
    try (App app = App.start("/seed/start.json")) {
      // A same-origin /__pen request is answered from the bundled assets without going to the
      // server.
      WebResourceResponse pen = app.web.getWebViewClient().shouldInterceptRequest(app.web, Page.request(Uri.parse(App.origin() + "/__pen"), false));
      assertEquals(200, pen.getStatusCode());
      // The response must not be cached.
      assertEquals("no-store", pen.getResponseHeaders().get("Cache-Control"));
      JSONObject body = new JSONObject(new String(pen.getData().readAllBytes(), StandardCharsets.UTF_8));
      assertEquals("current", body.getString("status"));
      // The top-level version is a string and the document's version an integer, both 4.
      assertEquals("4", body.getString("version"));
      assertEquals(4, body.getJSONObject("document").getInt("version"));
      // A null answer for another origin lets the WebView load that request itself.
      assertNull(app.web.getWebViewClient().shouldInterceptRequest(app.web, Page.request(Uri.parse("https://example.com/__pen"), false)));
    }
  }
}
