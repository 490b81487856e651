/*
 * Starts the app from the start seed and checks the customer page URL the WebView loaded. It then
 * sets an ops session cookie, reads the session through the page and opens the native auth screen.
 * Last, it checks that the screen shows the session's subject and that the stub logged the session
 * request made while opening it.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the app under Robolectric with the page stand-in and the stub server. */
@RunWith(RobolectricTestRunner.class)
public final class StartTest {
  /**
   * Passed as the entry query parameter of the native auth route below.
   */
  static final String ENTRY = "0123456789abcdef0123456789abcdef";

  @Test
  public void loadsTheCustomerPageAndANativeScreenReadsTheStubSession() throws Exception {
    try (App app = App.start("/seed/start.json")) {
      assertEquals(App.origin() + "/live?surface=android&mode=app#C07", shadowOf(app.web).getLastLoadedUrl());
      // The cookie's Path=/api/ops covers /api/ops/session, so it is sent with the session
      // requests that follow.
      CookieManager.getInstance().setCookie(App.origin() + "/api/ops/session",
          "no1_ops_session=1111111111111111111111111111111111111111111111111111111111111111; Path=/api/ops");
      JSONObject session = app.page.session();
      assertEquals("alice_01", session.getJSONObject("session").getString("subject"));
      // Emptying the log here leaves only the lines written while the native screen opens, so the
      // check after it cannot be met by the request page.session() made.
      app.stub.drainLog();
      app.open("/__native/auth?screen=C01&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("alice_01"));
      assertTrue(app.stub.drainLog().contains("GET /api/ops/session 200"));
    }
  }
}
