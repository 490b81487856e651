/*
 * Drives the reports screens end to end against the stub seeded from reports.json, signed in as
 * QuotesTest.ALICE. Each test opens a native route built by route, acts through visible labels,
 * and checks what the stub stored and what newReturns handed back to the page. The last
 * handed-back entry's targetView and id are what the next route opens, which ties filing to the
 * detail screens. Stub data is changed only while holding app.stub.store's lock, before the screen
 * reads it.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reports, translation feedback and event feedback: list, file, detail. */
@RunWith(RobolectricTestRunner.class)
public final class ReportsTest {
  /**
   * Fixes screen, language, theme and the entry shared with QuotesTest; route appends view, entity
   * and the seven optional keys after it.
   */
  static final String BASE = "/__native/reports?screen=C32&lang=en&theme=dark&entry=" + QuotesTest.ENTRY;

  /** A reports route: view, entity, then target, sourceRevision, translationVersion, publicationVersion, language, issue, linkKind. */
  static String route(String view, String entity, String... rest) {
    // Every name is always written, missing ones with an empty value, so each route carries the
    // same key set. For example route("new-report", "x", "publication") gives target=publication
    // and empty sourceRevision through linkKind. Any element of rest past the seventh is ignored.
    String[] names = {"target", "sourceRevision", "translationVersion", "publicationVersion", "language", "issue", "linkKind"};
    StringBuilder url = new StringBuilder(BASE + "&view=" + view + "&entity=" + entity);
    for (int index = 0; index < names.length; index++) url.append('&').append(names[index]).append('=').append(index < rest.length ? rest[index] : "");
    return url.toString();
  }

  @Test
  public void myReportsListOpensTheDetailWithTheStaffResponse() throws Exception {
    try (App app = App.start("/seed/reports.json")) {
      App.signIn(QuotesTest.ALICE);
      // An empty view and entity open the caller's own list.
      app.open(route("", ""));
      assertTrue(app.screen(), app.shows("RPT-0123456789ABCDEF01"));
      // Another account's report is not listed.
      assertFalse(app.screen(), app.shows("RPT-0123456789ABCDEF02"));
      // The row label joins the report id and its status.
      app.tap("RPT-0123456789ABCDEF01, Resolved");
      // Tapping a row hands a target back to the page instead of opening it, so the test opens the
      // detail route itself with the returned id.
      JSONObject returned = QuotesTest.last(app.newReturns());
      assertEquals("report-detail", returned.getString("targetView"));
      app.open(route("report-detail", returned.getString("id")));
      assertTrue(app.screen(), app.shows("The seller asked me to pay outside the platform."));
      assertTrue(app.screen(), app.shows("We removed the listing."));
    }
  }

  @Test
  public void aPublicationReportIsFiledWithItsReason() throws Exception {
    try (App app = App.start("/seed/reports.json")) {
      App.signIn(QuotesTest.ALICE);
      // The third argument fills target, which selects what kind of thing is reported.
      app.open(route("new-report", "post-1700000000001", "publication"));
      app.type("What happened?", "Asked to pay off-platform.");
      app.tap("Submit report");
      // Without a reason nothing is sent.
      assertTrue(app.screen(), app.shows("Select a reason."));
      // The seed holds two reports and there are still two, so the refused submit stored nothing.
      assertEquals(2, app.stub.list("reports").length());
      app.tap("Select a reason");
      app.tap("Suspected fraud");
      app.tap("Submit report");

      // The filed report is the third entry, at index 2, after the two seeded ones.
      JSONObject filed = app.stub.list("reports").getJSONObject(2);
      assertEquals("alice_01", filed.getString("account"));
      assertEquals("publication", filed.getString("kind"));
      assertEquals("post-1700000000001", filed.getString("targetId"));
      assertEquals("fraud", filed.getString("reason"));
      assertEquals("Asked to pay off-platform.", filed.getString("description"));
      JSONObject returned = QuotesTest.last(app.newReturns());
      assertEquals("report-detail", returned.getString("targetView"));
      assertEquals(filed.getString("id"), returned.getString("id"));
    }
  }

  @Test
  public void translationFeedbackIsFiledThenListed() throws Exception {
    try (App app = App.start("/seed/reports.json")) {
      App.signIn(QuotesTest.ALICE);
      // The arguments give target empty, sourceRevision 3, translationVersion 2,
      // publicationVersion empty and language zh, which the stored revision, translationVersion
      // and language below must echo.
      app.open(route("new-translation-feedback", "post-1700000000001", "", "3", "2", "", "zh"));
      app.type("Feedback details", "The price unit is mistranslated.");
      app.tap("Submit feedback");
      JSONObject filed = app.stub.list("translationFeedback").getJSONObject(0);
      assertEquals("post-1700000000001", filed.getString("postId"));
      assertEquals(3, filed.getInt("revision"));
      assertEquals(2, filed.getInt("translationVersion"));
      assertEquals("zh", filed.getString("language"));
      assertEquals("translation-feedback-detail", QuotesTest.last(app.newReturns()).getString("targetView"));

      // The list opened afterwards must include the id the stub gave the new entry.
      app.open(route("translation-feedback", ""));
      assertTrue(app.screen(), app.shows(filed.getString("id")));
    }
  }

  @Test
  public void eventFeedbackOnALinkAndOnATranslation() throws Exception {
    try (App app = App.start("/seed/reports.json")) {
      App.signIn(QuotesTest.ALICE);
      // The arguments give publicationVersion 4, language empty, issue link and linkKind
      // registration, all asserted on the stored entry.
      app.open(route("new-event-feedback", "spring-expo-2025", "", "", "", "4", "", "link", "registration"));
      app.type("Feedback details", "The registration link is broken.");
      app.tap("Submit feedback");
      JSONObject link = app.stub.list("eventFeedback").getJSONObject(0);
      assertEquals("link", link.getString("kind"));
      assertEquals("registration", link.getString("linkKind"));
      assertEquals(4, link.getInt("publicationVersion"));
      JSONObject returned = QuotesTest.last(app.newReturns());
      assertEquals("event-feedback-detail", returned.getString("targetView"));

      // A language tag the server writes in canonical case still matches the route's.
      app.open(route("new-event-feedback", "spring-expo-2025", "", "", "", "4", "zh-hant", "translation"));
      app.type("Feedback details", "The schedule is in the wrong order.");
      app.tap("Submit feedback");
      // The second feedback entry is at index 1, after the link one.
      JSONObject translation = app.stub.list("eventFeedback").getJSONObject(1);
      // The route carried zh-hant; the stub stores zh-Hant, and filing still succeeds.
      assertEquals("zh-Hant", translation.getString("language"));
      assertEquals(translation.getString("id"), QuotesTest.last(app.newReturns()).getString("id"));

      app.open(route("event-feedback-detail", link.getString("id")));
      assertTrue(app.screen(), app.shows("The registration link is broken."));
    }
  }

  @Test
  public void staffOnlyProjectionsAndMissingFeaturesAreNotShown() throws Exception {
    try (App app = App.start("/seed/reports.json")) {
      App.signIn(QuotesTest.ALICE);
      // A detail that carries a staff-only field is refused whole.
      synchronized (app.stub.store) { app.stub.find("reports", "id", "RPT-0123456789ABCDEF01").put("reporter", "alice_01"); }
      app.open(route("report-detail", "RPT-0123456789ABCDEF01"));
      assertTrue(app.screen(), app.shows("Could not load feedback. Try again."));
      assertFalse(app.screen(), app.shows("We removed the listing."));
      // Closes the error screen before the second case.
      app.back();

      // Signed-in accounts now have only reports enabled, so translation feedback counts as a
      // missing feature.
      synchronized (app.stub.store) { app.stub.store.getJSONObject("features").put("signedIn", new JSONArray().put("reports")); }
      app.open(route("translation-feedback", ""));
      assertTrue(app.screen(), app.shows("Feedback is temporarily unavailable."));
    }
  }

  @Test
  public void aRefusedHandOffOffersRetryOnlyUntilTheNextNotice() throws Exception {
    try (App app = App.start("/seed/reports.json")) {
      App.signIn(QuotesTest.ALICE);
      // Opens a general report with no entity.
      app.open(route("new-report", "", "general"));
      app.page.refuseReturns = true;
      app.back();
      assertTrue(app.screen(), app.shows("Could not open the page. Tap to retry."));
      app.page.refuseReturns = false;
      // Drains the returns so the isEmpty check below counts only what the later taps hand back.
      app.newReturns();
      app.tap("Submit report");
      assertTrue(app.screen(), app.shows("Select a reason."));
      // The new notice is only a message: tapping it must not resend the earlier hand-off.
      app.tap("Select a reason.");
      assertTrue(app.newReturns().isEmpty());
      assertTrue(app.screen(), app.shows("Submit report"));
    }
  }
}
