/*
 * Drives the native support screens against the support seed and checks both what they show and
 * what they write to the stub's store. Each test starts an App, mostly signs in as
 * QuotesTest.ALICE, and opens a screen through open(), which builds the native support URL from a
 * screen code, a view and an entity id. It acts on the screen by label (tap, type, pick, save,
 * back) and then reads the stub's lists under its store lock. It also reads the results the page
 * received from newReturns(). Where a screen hands off to another view, the test reopens that view
 * itself from the returned target and id.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Support: help, status, tickets with an image, supplement, reopen, block-trading
 * qualifications. Native graphics, as on a device, so saved images decode with their type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class SupportTest {
  /**
   * Every support route shares language, theme and entry; open() appends screen, view and entity,
   * each of which may be empty.
   */
  static final String BASE = "/__native/support?lang=en&theme=dark&entry=" + QuotesTest.ENTRY;
  static final String TICKET = "SUP-0123456789ABCDEF01";

  static void open(App app, String screen, String view, String entity) {
    app.open(BASE + "&screen=" + screen + "&view=" + view + "&entity=" + entity);
  }

  /**
   * Test files come from the classpath folder /files, so they are found however the tests are run.
   */
  static File file(String name) throws Exception {
    return new File(SupportTest.class.getResource("/files/" + name).toURI());
  }

  /**
   * Reads under the same store lock the stub's handlers take, so a record is not read while a
   * request is changing it.
   */
  static JSONObject ticket(App app, String id) {
    synchronized (app.stub.store) { return app.stub.find("tickets", "id", id); }
  }

  @Test
  public void helpSearchAndServiceStatusNeedNoSignIn() throws Exception {
    try (App app = App.start("/seed/support.json")) {
      open(app, "C54", "", "");
      // A query in capitals still lists "Reset password", so the search ignores case.
      app.type("Search help", "RESET");
      app.tap("Reset password");
      assertTrue(app.screen(), app.shows("Go to settings."));
      app.type("Search help", "refund");
      // The second query replaces the first, and the earlier match leaves the list.
      assertFalse(app.screen(), app.shows("Reset password"));
      app.back();
      open(app, "C55", "", "");
      assertTrue(app.screen(), app.shows("Degraded performance"));
      assertTrue(app.screen(), app.shows("Some delays"));
    }
  }

  @Test
  public void aTicketWithAnImageIsSubmittedAndTheImageSavedBack() throws Exception {
    try (App app = App.start("/seed/support.json")) {
      App.signIn(QuotesTest.ALICE);
      open(app, "C54", "new-ticket", "");
      app.tap("Choose a topic");
      app.tap("Orders and delivery");
      app.type("Issue description", "The seller never delivered.");
      app.tap("Add image (optional)");
      app.pick(file("receipt.png"));
      assertTrue(app.screen(), app.shows("Image selected"));
      app.tap("Submit ticket");

      // The seed holds one ticket (the refused-input test sees a count of 1), so the new ticket is
      // at index 1.
      JSONObject made = app.stub.list("tickets").getJSONObject(1);
      assertEquals("order", made.getString("topic"));
      assertEquals("The seller never delivered.", made.getString("description"));
      JSONObject attachment = made.getJSONObject("workflow").getJSONObject("attachment");
      assertEquals("image/png", attachment.getString("mime"));
      // Submitting hands the page a target view and the new ticket's id; the test then opens that
      // view itself.
      JSONObject returned = QuotesTest.last(app.newReturns());
      assertEquals("ticket-detail", returned.getString("targetView"));
      assertEquals(made.getString("id"), returned.getString("id"));

      open(app, "C54", "ticket-detail", made.getString("id"));
      assertTrue(app.screen(), app.shows("The seller never delivered."));
      app.tap("Download image");
      File saved = File.createTempFile("support", ".png");
      app.save(saved);
      assertTrue(app.screen(), app.shows("Image saved."));
      // The saved file must match the picked PNG byte for byte, so the image passes through the
      // stub and back unchanged.
      assertArrayEquals(Files.readAllBytes(file("receipt.png").toPath()), Files.readAllBytes(saved.toPath()));
    }
  }

  @Test
  public void aResolvedTicketIsReopenedThenSupplemented() throws Exception {
    try (App app = App.start("/seed/support.json")) {
      App.signIn(QuotesTest.ALICE);
      open(app, "C54", "tickets", "");
      // A ticket row is tapped by its topic and status label, and it hands back the seeded
      // ticket's id.
      app.tap("Orders and delivery, Resolved");
      assertEquals(TICKET, QuotesTest.last(app.newReturns()).getString("id"));
      open(app, "C54", "ticket-detail", TICKET);
      assertTrue(app.screen(), app.shows("We refunded the order."));
      app.tap("Reopen ticket");
      app.type("Reason for reopening", "The refund never arrived.");
      app.tap("Confirm reopen");
      JSONObject reopened = ticket(app, TICKET);
      assertEquals("submitted", reopened.getString("status"));
      // Each follow-up raises the workflow version by one: 4 after the reopen here and 5 after the
      // supplement below.
      assertEquals(4, reopened.getJSONObject("workflow").getInt("version"));
      // The reopen event is appended after the seeded event at index 0, and the supplement follows
      // at index 2.
      assertEquals("reopen", reopened.getJSONObject("workflow").getJSONArray("events").getJSONObject(1).getString("kind"));

      open(app, "C54", "ticket-detail", TICKET);
      app.tap("Add information");
      app.type("Additional details", "Bank reference 4411.");
      app.tap("Send additional information");
      JSONArray events = ticket(app, TICKET).getJSONObject("workflow").getJSONArray("events");
      assertEquals("supplement", events.getJSONObject(2).getString("kind"));
      assertEquals("Bank reference 4411.", events.getJSONObject(2).getString("text"));
      assertEquals(5, ticket(app, TICKET).getJSONObject("workflow").getInt("version"));
    }
  }

  @Test
  public void aQualificationApplicationIsSubmittedThenWithdrawn() throws Exception {
    try (App app = App.start("/seed/support.json")) {
      App.signIn(QuotesTest.ALICE);
      open(app, "C36", "block-trading", "");
      app.tap("View eligibility applications");
      assertEquals("block-qualification", QuotesTest.last(app.newReturns()).getString("targetView"));
      open(app, "C54", "block-qualification-apply", "");
      app.tap("Submit application");
      // The seed has no qualifications, so the submitted application is at index 0.
      JSONObject application = app.stub.list("qualifications").getJSONObject(0);
      assertEquals("submitted", application.getString("status"));
      // The application opens a linked ticket.
      JSONObject linked = ticket(app, application.getString("ticketId"));
      assertEquals(application.getString("id"), linked.getString("qualificationId"));
      assertEquals("block-qualification-detail", QuotesTest.last(app.newReturns()).getString("targetView"));

      open(app, "C54", "block-qualification-detail", application.getString("id"));
      assertTrue(app.screen(), app.shows(application.getString("ticketId")));
      app.tap("Withdraw application");
      app.tap("Confirm withdrawal");
      // The application object was taken from the stub's list before the withdrawal, so these
      // checks pass only if the stub changes that record in place: status withdrawn, version 1 to
      // 2.
      assertEquals("withdrawn", application.getString("status"));
      assertEquals(2, application.getInt("version"));
    }
  }

  @Test
  public void refusedInputAndASecondOpenApplicationShowTheirReasons() throws Exception {
    try (App app = App.start("/seed/support.json")) {
      App.signIn(QuotesTest.ALICE);
      open(app, "C54", "new-ticket", "");
      app.tap("Choose a topic");
      app.tap("Something else");
      app.tap("Submit ticket");
      // With a topic chosen but no description, submitting is refused with the length rule.
      assertTrue(app.screen(), app.shows("Enter an issue description of 1–300 characters."));
      // A file that only claims to be an image is not attached.
      File fake = File.createTempFile("fake", ".png");
      // The file is named .png but holds plain text, so its content and not its name is checked.
      Files.write(fake.toPath(), "not an image at all, just text!".getBytes());
      app.tap("Add image (optional)");
      app.pick(fake);
      assertTrue(app.screen(), app.shows("Choose a valid PNG or JPEG image up to 512 KB."));
      // Neither refused attempt added a ticket; the seeded one is still the only one.
      assertEquals(1, app.stub.list("tickets").length());
      app.back();

      synchronized (app.stub.store) {
        // A second application in reviewing status for the same account counts as open, so the
        // apply view shows a refusal instead of a form.
        app.stub.list("qualifications").put(new JSONObject().put("id", "BQA-0123456789ABCDEF01").put("account", "alice_01")
            .put("ticketId", TICKET).put("status", "reviewing").put("version", 1).put("createdAt", 1735689600000L)
            .put("updatedAt", 1735689600000L).put("followUpReason", JSONObject.NULL).put("observation", JSONObject.NULL));
      }
      open(app, "C54", "block-qualification-apply", "");
      assertTrue(app.screen(), app.shows("You already have an open application"));
    }
  }

  @Test
  public void aSessionEndingMidFollowUpClearsTheTicketAndAsksToSignIn() throws Exception {
    try (App app = App.start("/seed/support.json")) {
      App.signIn(QuotesTest.ALICE);
      open(app, "C54", "ticket-detail", TICKET);
      app.tap("Reopen ticket");
      app.type("Reason for reopening", "Still waiting.");
      // Removing the session after the form is filled makes the confirm request the first to find
      // it gone.
      synchronized (app.stub.store) { app.stub.list("sessions").remove(0); }
      app.tap("Confirm reopen");
      assertTrue(app.screen(), app.shows("Your session has expired. Sign in again."));
      assertFalse(app.screen(), app.shows("We refunded the order."));
      assertFalse(app.screen(), app.shows(TICKET));
      // The reopen did not go through, so the stored ticket keeps its resolved status and the
      // screen drops its details.
      assertEquals("resolved", ticket(app, TICKET).getString("status"));
      app.tap("Go to sign-in");
      assertEquals("sign-in", QuotesTest.last(app.newReturns()).getString("action"));
    }
  }

  @Test
  public void aRefusedHandOffOffersRetryOnlyUntilTheNextNotice() throws Exception {
    try (App app = App.start("/seed/support.json")) {
      App.signIn(QuotesTest.ALICE);
      open(app, "C54", "new-ticket", "");
      // While the page refuses returns, going back fails to hand off and the screen offers a retry
      // notice.
      app.page.refuseReturns = true;
      app.back();
      assertTrue(app.screen(), app.shows("Could not open the page. Tap to retry."));
      app.page.refuseReturns = false;
      // Discards the results collected so far, so the empty check further on sees only what the
      // later taps produce.
      app.newReturns();
      // Submitting with no topic replaces the retry notice with the "Choose a topic." message.
      app.tap("Submit ticket");
      // The new notice is only a message: tapping it must not resend the earlier hand-off.
      app.tap("Choose a topic.");
      // No result reached the page, and the form is still shown.
      assertTrue(app.newReturns().isEmpty());
      assertTrue(app.screen(), app.shows("Submit a support ticket"));
    }
  }
}
