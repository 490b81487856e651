/*
 * Robolectric tests of the notifications feed from the notifications seed, reusing ENTRY, ALICE
 * and last from QuotesTest. read() reports a notice's stored read flag, so the tests can check
 * what each tap wrote. Some tests change the store before signing in, by adding notices or
 * replacing the signed-in feature list, to reach the paging, missing-history and refused-feed
 * cases. The announcement test runs both signed out and signed in.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Notifications: feed, open and mark read, mark all, announcement. */
@RunWith(RobolectricTestRunner.class)
public final class NotificationsTest {
  static final String FEED = "/__native/notifications?screen=C31&lang=en&theme=dark&entry=" + QuotesTest.ENTRY;

  static boolean read(App app, String id) {
    // optBoolean gives false when "read" is absent, so such a notice counts as unread here.
    synchronized (app.stub.store) { return app.stub.find("notifications", "id", id).optBoolean("read"); }
  }

  @Test
  public void openingAnUnreadNoticeMarksItReadFirst() throws Exception {
    try (App app = App.start("/seed/notifications.json")) {
      App.signIn(QuotesTest.ALICE);
      app.open(FEED);
      assertTrue(app.screen(), app.shows("2 unread"));
      // The seeded feed holds four notices, two of them unread.
      assertTrue(app.screen(), app.shows("4 of 4 notifications"));
      app.tap("Support");
      assertTrue(app.screen(), app.shows("Support replied"));
      assertFalse(app.screen(), app.shows("New order received"));
      app.tap("All");
      // The row's label joins the title, the target id and its unread state.
      app.tap("New order received, ORD-0123456789ABCDEF01, Unread");
      assertTrue(read(app, "order:ORD-0123456789ABCDEF01:created:1"));
      // Only the notice opened is marked; the other unread one stays unread.
      assertFalse(read(app, "chat:CHT-0123456789ABCDEF01"));
      JSONObject returned = QuotesTest.last(app.newReturns());
      assertEquals("open-notice", returned.getString("action"));
      assertEquals("order:ORD-0123456789ABCDEF01:created:1", returned.getString("id"));
      // group is "all" because the All tab was chosen before opening.
      assertEquals("all", returned.getString("group"));
    }
  }

  @Test
  public void markAllAsReadClearsTheUnreadCount() throws Exception {
    try (App app = App.start("/seed/notifications.json")) {
      App.signIn(QuotesTest.ALICE);
      app.open(FEED);
      app.tap("Mark all as read");
      assertTrue(app.screen(), app.shows("0 unread"));
      assertTrue(read(app, "chat:CHT-0123456789ABCDEF01"));
      assertTrue(read(app, "order:ORD-0123456789ABCDEF01:created:1"));
    }
  }

  @Test
  public void theAnnouncementOpensFromTheFeedAndForSignedOutVisitors() throws Exception {
    try (App app = App.start("/seed/notifications.json")) {
      app.open(FEED);
      assertTrue(app.screen(), app.shows("Sign in to view your notifications."));
      app.tap("Maintenance, Maintenance tonight.");
      JSONObject returned = QuotesTest.last(app.newReturns());
      assertEquals("open-announcement", returned.getString("action"));
      assertEquals("announcement-42", returned.getString("id"));
      // The announcementId parameter opens that announcement within the feed screen.
      app.open(FEED + "&announcementId=announcement-42");
      assertTrue(app.screen(), app.shows("Maintenance tonight."));
      app.back();

      App.signIn(QuotesTest.ALICE);
      app.open(FEED + "&announcementId=announcement-42");
      assertTrue(app.screen(), app.shows("Maintenance tonight."));
      app.back();
      // An announcement that is no longer current is not shown.
      app.open(FEED + "&announcementId=announcement-41");
      assertTrue(app.screen(), app.shows("This notice is currently unavailable."));
    }
  }

  @Test
  public void withoutHistoryTheWholeListIsMarkedByIds() throws Exception {
    try (App app = App.start("/seed/notifications.json")) {
      // Replaces the whole signed-in feature list with one naming only notifications, so the feed
      // runs without history and shows no "x of y" count.
      synchronized (app.stub.store) { app.stub.store.getJSONObject("features").put("signedIn", new JSONArray().put("notifications")); }
      App.signIn(QuotesTest.ALICE);
      app.open(FEED);
      assertTrue(app.screen(), app.shows("2 unread"));
      assertFalse(app.screen(), app.shows("4 of 4 notifications"));
      app.stub.drainLog();
      app.tap("Mark all as read");
      assertTrue(app.screen(), app.shows("0 unread"));
      // Marking all sends a single PUT to the notifications endpoint.
      assertTrue(app.stub.drainLog().contains("PUT /api/ops/notifications 200"));
      assertTrue(read(app, "chat:CHT-0123456789ABCDEF01"));
    }
  }

  @Test
  public void earlierHistoryLoadsAPageAtATime() throws Exception {
    try (App app = App.start("/seed/notifications.json")) {
      synchronized (app.stub.store) {
        // Adds 26 read reports, RPT-…01 to RPT-…1A; "at" rises with index, so RPT-…01 is the
        // oldest. Because they are read, the unread count stays 2.
        for (int index = 1; index <= 26; index++) {
          String report = String.format("RPT-0123456789ABCDEF%02X", index);
          app.stub.list("notifications").put(new JSONObject().put("account", "alice_01").put("type", "report")
              .put("id", "report:" + report + ":1").put("targetId", report).put("status", "reviewing").put("read", true)
              .put("at", 1735600000000L + index));
        }
      }
      App.signIn(QuotesTest.ALICE);
      app.open(FEED);
      assertTrue(app.screen(), app.shows("2 unread"));
      app.tap("Load earlier notifications");
      // Scrolls to the bottom and settles, so the rows of the second page are laid out before the
      // screen text is read.
      App.find(app.activity.getWindow().getDecorView(), ScrollView.class).fullScroll(View.FOCUS_DOWN);
      app.settle();
      // The oldest row is on the second page.
      assertTrue(app.screen(), app.shows("RPT-0123456789ABCDEF01"));
    }
  }

  @Test
  public void aFeedWithAnUnknownNoticeTypeIsRefused() throws Exception {
    try (App app = App.start("/seed/notifications.json")) {
      synchronized (app.stub.store) {
        // A single notice of an unknown type makes the whole feed fail, so even known rows are not
        // shown.
        app.stub.list("notifications").put(new JSONObject().put("account", "alice_01").put("id", "promo:1").put("type", "promo")
            .put("read", false).put("at", 1735689800000L));
      }
      App.signIn(QuotesTest.ALICE);
      app.open(FEED);
      assertTrue(app.screen(), app.shows("Could not load notifications."));
      assertFalse(app.screen(), app.shows("New order received"));
    }
  }
}
