package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Account screens (security C52, devices C53, profile C04, privacy C05/C40, saved items C50) and
 * provider verification (C61, C06 with an application id), run through MainActivity with the page
 * stand-in and the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public final class AccountTest {
  static final String SEED = "/seed/account.json";
  static final String ALICE = "1111111111111111111111111111111111111111111111111111111111111111";
  static final String ALICE_IOS = "2222222222222222222222222222222222222222222222222222222222222222";
  static final String BOB = "4444444444444444444444444444444444444444444444444444444444444444";
  static final String ENTRY = "0123456789abcdef0123456789abcdef";

  static String account(String screen) {
    return "/__native/account?screen=" + screen + "&lang=en&theme=dark";
  }

  static String verification(String screen, String application) {
    return "/__native/verification?screen=" + screen + "&lang=en&theme=dark&entry=" + ENTRY
        + (application == null ? "" : "&applicationId=" + application);
  }

  static void signOutCookies() {
    CookieManager.getInstance().removeAllCookies(null);
  }

  /** Waits, bounded, until the screen shows text (a request may start after the screen settled). */
  static List<String> sessionsOf(App app, String account) {
    List<String> ids = new ArrayList<>();
    synchronized (app.stub.store) {
      JSONArray sessions = app.stub.list("sessions");
      for (int index = 0; index < sessions.length(); index++) {
        JSONObject session = sessions.optJSONObject(index);
        if (account.equals(session.optString("account"))) ids.add(session.optString("id"));
      }
    }
    return ids;
  }

  static JSONObject profile(App app) {
    return app.stub.find("profiles", "account", "alice_01");
  }

  static List<String> saved(App app) {
    List<String> ids = new ArrayList<>();
    synchronized (app.stub.store) {
      JSONArray items = app.stub.find("favorites", "account", "alice_01").optJSONArray("items");
      for (int index = 0; index < items.length(); index++) ids.add(items.optJSONObject(index).optString("id"));
    }
    return ids;
  }

  // ---- Security ---------------------------------------------------------------------------

  @Test
  public void securityRecoversThePasswordAfterSigningOutAndSignsOut() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(account("C52"));
      app.waitFor("alice_01");
      app.tap("Recover login password");
      assertTrue(app.screen(), app.shows("Sign out to recover your password?"));
      app.tap("Sign out and continue");
      assertEquals("{\"action\":\"recover-password\",\"screen\":\"C52\"}", app.returns().get(0).toString());
      assertFalse(sessionsOf(app, "alice_01").contains("SES-0123456789ABCDEF01"));

      // Another of the account's sessions signs out with the plain row, after confirming; signed out, Sign in goes to the page.
      App.signIn(ALICE_IOS);
      app.open(account("C52"));
      app.waitFor("alice_01");
      app.tap("Sign out");
      assertTrue(app.screen(), app.shows("Sign out of this device?"));
      app.tap("Sign out");
      app.waitFor("You’re signed out.");
      assertFalse(sessionsOf(app, "alice_01").contains("SES-AAAAAAAAAAAAAAAAAA"));
      app.tap("Sign in");
      assertEquals("sign-in", app.returns().get(0).getString("action"));
    }
  }

  // ---- Devices ----------------------------------------------------------------------------

  @Test
  public void devicesListTheAccountsSessionsAndSignOutOneTheCurrentAndAll() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(account("C53"));
      app.waitFor("Other devices");
      assertTrue(app.screen(), app.shows("Android") && app.shows("iOS") && app.shows("Device details unavailable"));
      assertFalse("another account's session is listed", app.shows("Windows"));

      app.tap("Sign out of Device details unavailable, Sign-in time unavailable");
      app.tap("Sign out");
      app.waitFor("Signed out of that device.");
      assertFalse(app.shows("Device details unavailable"));
      assertEquals(List.of("SES-0123456789ABCDEF01", "SES-AAAAAAAAAAAAAAAAAA"), sessionsOf(app, "alice_01"));

      app.tap("Sign out of this device");
      app.tap("Sign out");
      app.waitFor("You’re signed out.");
      assertTrue("the signed-out state shows on Account security", app.shows("Account security"));
      assertEquals(List.of("SES-AAAAAAAAAAAAAAAAAA"), sessionsOf(app, "alice_01"));
      app.back();
      app.returns();

      App.signIn(ALICE_IOS);
      app.open(account("C53"));
      app.waitFor("No other devices are signed in.");
      app.tap("Sign out of all devices");
      app.tap("Sign out of all devices");
      app.waitFor("Signed out of all devices.");
      assertTrue(sessionsOf(app, "alice_01").isEmpty());
      assertEquals(List.of("SES-CCCCCCCCCCCCCCCCCC"), sessionsOf(app, "bob_02"));
    }
  }

  // ---- Profile and privacy ----------------------------------------------------------------

  @Test
  public void profileAndPrivacySaveTheChangedFields() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(account("C04"));
      app.waitFor("Audits");
      assertTrue(app.screen(), app.shows("United States"));
      app.type("In-app display name", "Alice Liddell");
      app.tap("Spark");
      app.tap("United States");
      app.tap("Not set");
      app.tap("Save");
      app.waitFor("Saved");
      JSONObject saved = profile(app);
      assertTrue("a cleared country is sent as null", saved.getJSONObject("profile").has("countryCode") && saved.getJSONObject("profile").isNull("countryCode"));
      assertEquals(4, saved.getLong("revision"));
      assertEquals("Alice Liddell", saved.getJSONObject("profile").getString("displayName"));
      assertEquals("spark", saved.getJSONObject("profile").getString("avatarId"));
      assertEquals("Audits", saved.getJSONObject("profile").getString("interests"));
      app.back();
      app.returns();

      app.open(account("C05"));
      app.waitFor("Use interface language");
      app.tap("Show bio. Visible to unlocked chat partners");
      app.tap("Reading language: Use interface language");
      app.tap("Simplified Chinese");
      app.tap("Save");
      app.waitFor("Saved");
      JSONObject privacy = profile(app).getJSONObject("profile");
      assertFalse(privacy.getBoolean("showBio"));
      assertEquals("zh", privacy.getString("chatReadingLanguage"));
      assertEquals("Alice Liddell", privacy.getString("displayName"));
      assertEquals(5, profile(app).getLong("revision"));
      app.back();
      app.returns();

      // A profile made on first read takes the account's own avatar and country.
      App.signIn(BOB);
      app.open(account("C04"));
      app.waitFor("United Kingdom");
      assertEquals("wave", app.stub.find("profiles", "account", "bob_02").getJSONObject("profile").getString("avatarId"));
    }
  }

  // ---- Saved items ------------------------------------------------------------------------

  @Test
  public void savedItemsListFilterRemoveAndOpen() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(account("C50"));
      app.waitFor("(post-1700000000001, Direct order)");
      assertTrue(app.screen(), app.shows("(post-1700000000002, Custom quote)") && app.shows("(post-1700000000003, Archived)"));
      assertFalse("only products are listed", app.shows("BTCUSDT"));
      app.tap("Custom quote");
      assertFalse(app.shows("post-1700000000001"));
      app.tap("All");

      app.tap("Remove post-1700000000001");
      app.waitFor("Removed from saved items");
      for (int round = 0; round < 20 && app.shows("post-1700000000001,"); round++) app.waitSeconds(0.25);
      assertFalse(app.screen(), app.shows("post-1700000000001,"));
      assertEquals(List.of("post-1700000000002", "post-1700000000003", "binance:BTCUSDT"), saved(app));
      assertEquals(6, app.stub.find("favorites", "account", "alice_01").getLong("revision"));

      app.tap("post-1700000000002, Custom quote");
      JSONObject opened = app.returns().get(0);
      assertEquals("open-saved-item", opened.getString("action"));
      assertEquals("post-1700000000002", opened.getString("id"));
      assertEquals("C50", opened.getString("screen"));
      assertEquals("all", opened.getString("savedFilter"));
      assertFalse("the screen closes once the page took the result", app.shows("Saved items"));
    }
  }

  // ---- Provider verification --------------------------------------------------------------

  @Test
  public void verificationShowsTheStatusAppliesAndShowsTheApplication() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(verification("C61", null));
      app.waitFor("Review note Documents unclear");
      assertTrue(app.screen(), app.shows("Declined · You can reapply") && app.shows("Unverified"));
      app.tap("Level 2 verification, Available to apply");
      app.tap("Submit application");
      app.waitFor("Application submitted.");
      assertTrue(app.screen(), app.shows("Under review"));
      JSONObject application = app.stub.find("providerApplications", "level", "advanced");
      assertNotNull(application);
      assertEquals("pending", application.getString("status"));
      assertEquals("alice_01", application.getString("accountId"));
      assertTrue(app.shows("Application ID " + application.getString("id")));
      app.back();
      assertEquals("back", app.returns().get(0).getString("action"));

      app.open(verification("C06", "PROV-0123456789ABCDEF01"));
      app.waitFor("Verification declined");
      assertTrue(app.screen(), app.shows("Documents unclear"));
      app.tap("View current verification");
      JSONObject current = app.returns().get(0);
      assertEquals("open-current", current.getString("action"));
      assertEquals("PROV-0123456789ABCDEF01", current.getString("applicationId"));
    }
  }

  // ---- rules, branches and error paths --------------------------------------------------------

  @Test
  public void signedOutScreensOfferSignIn() throws Exception {
    try (App app = App.start(SEED)) {
      signOutCookies();
      app.open(account("C53"));
      app.waitFor("Sign in to view and manage your devices.");
      app.tap("Sign in");
      assertEquals("sign-in", app.returns().get(0).getString("action"));

      app.open(account("C04"));
      app.waitFor("Sign in to manage your profile.");
      app.tap("Sign in");
      assertEquals("sign-in", app.returns().get(0).getString("action"));

      app.open(account("C50"));
      app.waitFor("Sign in to see your saved items.");
      app.tap("Sign in");
      JSONObject saved = app.returns().get(0);
      assertEquals("sign-in", saved.getString("action"));
      assertEquals("C50", saved.getString("screen"));

      app.open(verification("C61", null));
      app.waitFor("Sign in to apply and check the review outcome.");
      app.tap("Sign in for verification");
      assertEquals("sign-in", app.returns().get(0).getString("action"));
    }
  }

  @Test
  public void screensWithoutTheirFeatureSayUnavailable() throws Exception {
    try (App app = App.start(SEED)) {
      synchronized (app.stub.store) {
        app.stub.store.getJSONObject("features").put("signedIn", new JSONArray());
      }
      App.signIn(ALICE);
      app.open(account("C52"));
      app.waitFor("Could not load this page. Try again.");
      assertFalse(app.shows("alice_01"));
      app.back();
      app.returns();

      app.open(account("C04"));
      app.waitFor("Profile settings are unavailable.");
      app.back();
      app.returns();

      app.open(account("C50"));
      app.waitFor("Saved items are unavailable.");
      app.back();
      assertEquals("refresh", app.returns().get(0).getString("action"));

      app.open(verification("C61", null));
      app.waitFor("Provider verification is currently unavailable.");
      assertFalse(app.shows("Submit application"));
    }
  }

  @Test
  public void profileRefusesBadTextAndKeepsEditsOverAnotherDevicesSave() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(account("C04"));
      app.waitFor("Audits");

      // A control character is refused on the device, and nothing is sent.
      app.type("In-app display name", "Alice\u0007");
      app.tap("Save");
      assertTrue(app.screen(), app.shows("Check the length or remove unsupported control characters."));

      // The server refuses contact details; the edit stays.
      app.type("In-app display name", "Alice L");
      app.type("Bio", "Write to alice@example.com");
      app.tap("Save");
      app.waitFor("Remove contact details or external links.");
      assertEquals(3, profile(app).getLong("revision"));
      assertEquals("Alice", profile(app).getJSONObject("profile").getString("displayName"));

      // Another device saves first: the 409 brings its profile in under the kept edits.
      synchronized (app.stub.store) {
        profile(app).put("revision", 4).getJSONObject("profile").put("interests", "Security");
      }
      app.type("Bio", "Reads audit reports.");
      app.tap("Save");
      app.waitFor("Another device updated the profile. Your edits are kept. Review them before saving.");
      assertTrue(app.screen(), app.shows("Security") && app.shows("Alice L") && app.shows("Reads audit reports."));
      app.tap("Save");
      app.waitFor("Saved");
      JSONObject merged = profile(app).getJSONObject("profile");
      assertEquals(5, profile(app).getLong("revision"));
      assertEquals("Alice L", merged.getString("displayName"));
      assertEquals("Reads audit reports.", merged.getString("bio"));
      assertEquals("Security", merged.getString("interests"));
    }
  }

  @Test
  public void savedItemsRetryARevisionConflictOnceAndOfferBrowsingWhenEmpty() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(account("C50"));
      app.waitFor("(post-1700000000003, Archived)");
      // Another device saved something meanwhile: the list's revision is behind.
      synchronized (app.stub.store) {
        app.stub.find("favorites", "account", "alice_01").put("revision", 9);
      }
      app.stub.drainLog();
      app.tap("Remove post-1700000000003");
      for (int round = 0; round < 20 && saved(app).contains("post-1700000000003"); round++) app.waitSeconds(0.25);
      assertEquals(List.of("post-1700000000001", "post-1700000000002", "binance:BTCUSDT"), saved(app));
      assertEquals(10, app.stub.find("favorites", "account", "alice_01").getLong("revision"));
      List<String> log = app.stub.drainLog();
      assertTrue(log.toString(), log.contains("PUT /api/ops/favorites 409") && log.contains("PUT /api/ops/favorites 200"));
      app.back();
      app.returns();

      App.signIn(BOB);
      app.open(account("C50"));
      app.waitFor("No saved items yet.");
      app.tap("Browse items");
      assertEquals("browse-items", app.returns().get(0).getString("action"));
    }
  }

  @Test
  public void verificationHandlesAPendingApplicationOtherAccountsAndAnApprovedLevel() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(verification("C61", null));
      app.waitFor("Submit application");
      // An application from another device arrives before this one is sent.
      synchronized (app.stub.store) {
        app.stub.list("providerApplications").put(new JSONObject().put("id", "PROV-CCCCCCCCCCCCCCCC03")
            .put("accountId", "alice_01").put("level", "basic").put("status", "pending").put("priorLevel", JSONObject.NULL)
            .put("reason", JSONObject.NULL).put("revision", 0).put("submittedAt", 1735862400000L).put("decidedAt", JSONObject.NULL));
      }
      app.tap("Submit application");
      app.waitFor("Your application is under review. Refresh to check its status.");
      app.waitFor("Wait for current review");
      assertNull(app.stub.find("providerApplications", "level", "advanced"));
      app.back();
      app.returns();

      // A pending application and another account's one have no result page.
      app.open(verification("C06", "PROV-CCCCCCCCCCCCCCCC03"));
      app.waitFor("This verification record is unavailable.");
      app.back();
      app.returns();
      app.open(verification("C06", "PROV-BBBBBBBBBBBBBBBB02"));
      app.waitFor("This verification record is unavailable.");
      assertFalse(app.shows("Documents verified"));
      app.back();
      app.returns();

      App.signIn(BOB);
      app.open(verification("C61", null));
      app.waitFor("Open seller workspace");
      assertTrue(app.screen(), app.shows("Approved") && app.shows("Available to apply"));
      app.tap("Open seller workspace");
      assertEquals("open-workspace", app.returns().get(0).getString("action"));
    }
  }

  @Test
  public void verificationSignedOutWhileItsStatusLoadsLoadsAgain() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(verification("C61", null));
      app.waitFor("Review note Documents unclear");
      // A refresh starts, and the session ends elsewhere before its answer is shown.
      ArrayList<View> refresh = new ArrayList<>();
      app.activity.getWindow().getDecorView().findViewsWithText(refresh, "Refresh verification status", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      refresh.get(0).performClick();
      signOutCookies();
      app.waitFor("Sign in to apply and check the review outcome.");
      assertFalse(app.screen(), app.shows("Review note Documents unclear"));
    }
  }
}
