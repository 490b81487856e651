package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Home (C07): the public home content and event, the signed-in avatar, and the tiles it hands to
 * the page, run through MainActivity with the page stand-in and the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public final class HomeTest {
  static final String SEED = "/seed/home.json";
  static final String ALICE = MeTest.ALICE;
  static final String HOME = "/__native/home?screen=C07&lang=en&theme=dark&entry=" + MeTest.ENTRY;

  /** Opens home, taps text and gives back what was handed to the page. */
  static JSONObject tile(App app, String text) throws Exception {
    app.open(HOME);
    app.waitFor("Audit week");
    app.tap(text);
    return app.returns().get(0);
  }

  @Test
  public void homeShowsTheContentInForceAndHandsEachTileToThePage() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(HOME);
      app.waitFor("Audit week");
      // The avatar comes from the profile, in the load's last step.
      app.waitFor("◉");
      assertTrue(app.screen(), app.shows("Security audits") && app.shows("Audit Lab") && app.shows("Become a provider"));
      // The in-person event comes before the earlier online one.
      assertTrue(app.screen(), app.shows("Web3 Builders Summit") && !app.shows("ZK Online Meetup"));
      // A slot that ended and one that has not started are not shown.
      assertFalse(app.screen(), app.shows("Last year's sale") || app.shows("Next year's fair"));

      JSONObject shop = tile(app, "Audit Lab, Contract audits");
      assertEquals("open-shop", shop.getString("action"));
      assertEquals("SHP-0123456789ABCDEF01", shop.getString("id"));
      assertEquals("alice_01", shop.getString("accountId"));
      assertEquals("SES-0123456789ABCDEF01", shop.getString("sessionId"));
      JSONObject hot = tile(app, "Suggested search: Security audits");
      assertEquals("open-hot", hot.getString("action"));
      assertEquals("hot-1", hot.getString("id"));
      JSONObject campaign = tile(app, "View details →");
      assertEquals("open-campaign", campaign.getString("action"));
      assertEquals("hero-1", campaign.getString("id"));
      JSONObject event = tile(app, "Web3 Builders Summit");
      assertEquals("open-event", event.getString("action"));
      assertEquals("web3-builders-summit-dubai", event.getString("id"));
      assertEquals("open-onboarding", tile(app, "Apply").getString("action"));
      assertEquals("open-account", tile(app, "Open My account").getString("action"));
      JSONObject plaza = tile(app, "Plaza");
      assertEquals("open-main", plaza.getString("action"));
      assertEquals("C36", plaza.getString("pageId"));
    }
  }

  @Test
  public void homeBadgesCountUnreadNoticesAndMessages() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(HOME);
      app.waitFor("(Platform notifications, 3 unread)");
      app.waitFor("(Messages, 2 unread)");
      // Reading the notices elsewhere clears the bell on the next load; the messages stay.
      synchronized (app.stub.store) {
        JSONArray notices = app.stub.store.getJSONArray("notifications");
        for (int index = 0; index < notices.length(); index++) notices.getJSONObject(index).put("read", true);
      }
      app.page.load(App.origin() + "/live?surface=android&mode=app#C07");
      app.open(HOME);
      app.waitFor("(Messages, 2 unread)");
      assertFalse(app.screen(), app.shows("Platform notifications, 3 unread"));
    }
  }

  @Test
  public void homeRefusesMalformedContentAndDropsTheAccountOnceSignedOut() throws Exception {
    try (App app = App.start(SEED)) {
      JSONObject broken = new JSONObject("{\"id\":\"hot-3\",\"kind\":\"hot\",\"version\":1,\"content\":{\"text\":"
          + "{\"zh\":\"火箭\",\"en\":\"Rockets\"},\"icon\":\"rocket\",\"target\":{\"kind\":\"search\",\"id\":null}}}");
      synchronized (app.stub.store) { app.stub.list("homeContent").put(broken); }
      App.signIn(ALICE);
      app.open(HOME);
      // One slot out of shape refuses the whole content; the account still loads.
      app.waitFor("Home content is temporarily unavailable.");
      app.waitFor("◉");
      assertFalse(app.shows("Audit week") || app.shows("Rockets"));
      synchronized (app.stub.store) {
        JSONArray slots = app.stub.list("homeContent");
        slots.remove(slots.length() - 1);
      }
      app.tap("Try again");
      app.waitFor("Audit week");

      // The session ends elsewhere: the next refresh finds no account and clears the avatar.
      synchronized (app.stub.store) { app.stub.list("sessions").remove(0); }
      for (int round = 0; round < 40 && app.shows("◉"); round++) app.waitSeconds(0.25);
      assertFalse(app.screen(), app.shows("◉"));
      assertTrue(app.shows("Audit week"));
      assertEquals("", tile(app, "Open My account").getString("accountId"));
    }
  }
}
