package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Quotes: create, revise, withdraw, decline and accept into an order. */
@RunWith(RobolectricTestRunner.class)
public final class QuotesTest {
  static final String ENTRY = "0123456789abcdef0123456789abcdef";
  /** Session tokens of the seeds: alice_01 (the buyer here) and bob_02 (the seller). */
  static final String ALICE = "1111111111111111111111111111111111111111111111111111111111111111";
  static final String BOB = "2222222222222222222222222222222222222222222222222222222222222222";
  static final String CONVERSATION = "CHT-0123456789ABCDEF01";
  static final String QUOTE = "QTE-0123456789ABCDEF01";

  static void open(App app, String screen, String entity) {
    app.open("/__native/quotes?screen=" + screen + "&lang=en&theme=dark&entry=" + ENTRY + "&entity=" + entity);
  }

  static JSONObject quote(App app, String id) {
    synchronized (app.stub.store) { return app.stub.find("quotes", "id", id); }
  }

  static JSONObject last(List<JSONObject> returns) {
    assertFalse("nothing was handed back", returns.isEmpty());
    return returns.get(returns.size() - 1);
  }

  @Test
  public void sellerPublishesAQuoteForOneOfHisLiveProducts() throws Exception {
    try (App app = App.start("/seed/quotes.json")) {
      App.signIn(BOB);
      open(app, "C20", CONVERSATION);
      assertTrue(app.screen(), app.shows("Sent · Version 2"));
      app.tap("New quote");
      app.tap("Choose a product");
      // Only the live quote-mode product is offered, not the draft.
      assertFalse(app.screen(), app.shows("Draft offer"));
      app.tap("Mining rig setup · 000001");
      app.type("Amount (USD)", "250");
      app.type("Scope", "Set up 12 rigs.");
      app.type("Delivery terms", "Within 3 days.");
      app.tap("Choose date and time");
      ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2099, 0, 31);
      app.tap("OK");
      app.tap("OK");
      assertTrue(app.screen(), app.shows("2099-01-31"));
      app.tap("Publish quote");

      JSONArray quotes = app.stub.list("quotes");
      assertEquals(2, quotes.length());
      JSONObject made = quotes.getJSONObject(1);
      assertEquals("bob_02", made.getString("seller"));
      assertEquals("alice_01", made.getString("buyer"));
      JSONObject terms = made.getJSONArray("versions").getJSONObject(0);
      assertEquals("250.00", terms.getString("amount"));
      assertEquals("Set up 12 rigs.", terms.getString("scope"));
      assertEquals(3, terms.getInt("publicationRevision"));
      JSONObject returned = last(app.newReturns());
      assertEquals("open-view", returned.getString("action"));
      assertEquals("C21", returned.getString("pageId"));
      assertEquals(made.getString("id"), returned.getString("id"));
    }
  }

  @Test
  public void sellerRevisesAQuoteThenWithdrawsIt() throws Exception {
    try (App app = App.start("/seed/quotes.json")) {
      App.signIn(BOB);
      open(app, "C21", QUOTE);
      assertTrue(app.screen(), app.shows("150.00"));
      app.tap("Revise quote");
      app.type("Amount (USD)", "175.5");
      app.tap("Publish revised quote");
      assertTrue(app.screen(), app.shows("The revised quote was published."));
      assertTrue(app.screen(), app.shows("175.50"));
      JSONArray versions = quote(app, QUOTE).getJSONArray("versions");
      assertEquals(3, versions.length());
      assertEquals(3, versions.getJSONObject(0).getInt("version"));
      assertEquals("175.50", versions.getJSONObject(0).getString("amount"));
      assertEquals("Set up 10 rigs.", versions.getJSONObject(0).getString("scope"));

      app.tap("Withdraw quote");
      assertTrue(app.screen(), app.shows("Withdraw this quote?"));
      app.tap("Withdraw quote");
      assertEquals("withdrawn", quote(app, QUOTE).getString("status"));
      assertTrue(app.screen(), app.shows("Quote withdrawn."));
      assertFalse(app.screen(), app.shows("Revise quote"));
    }
  }

  @Test
  public void buyerDeclinesAQuote() throws Exception {
    try (App app = App.start("/seed/quotes.json")) {
      App.signIn(ALICE);
      open(app, "C21", QUOTE);
      assertFalse(app.screen(), app.shows("Revise quote"));
      app.tap("Previous versions");
      assertTrue(app.screen(), app.shows("Version 1") && app.shows("120.00 USD"));
      app.tap("Decline quote");
      app.tap("Decline quote");
      assertEquals("rejected", quote(app, QUOTE).getString("status"));
      assertTrue(app.screen(), app.shows("Quote declined."));
    }
  }

  @Test
  public void buyerAcceptsAQuoteIntoAnOrderAwaitingPayment() throws Exception {
    try (App app = App.start("/seed/quotes.json")) {
      App.signIn(ALICE);
      open(app, "C21", QUOTE);
      app.tap("Review and accept");
      JSONObject review = last(app.newReturns());
      assertEquals("C22", review.getString("pageId"));
      open(app, "C22", review.getString("id"));
      app.tap("Confirm and create order");

      JSONObject accepted = quote(app, QUOTE);
      assertEquals("accepted", accepted.getString("status"));
      JSONObject order = app.stub.find("orders", "id", accepted.getString("orderId"));
      assertEquals("alice_01", order.getString("buyer"));
      assertEquals("awaiting-payment", order.getString("status"));
      assertEquals("150.00", order.getString("amount"));
      assertEquals(2, order.getJSONObject("snapshot").getJSONObject("quote").getInt("version"));
      JSONObject returned = last(app.newReturns());
      assertEquals("open-order", returned.getString("action"));
      assertEquals(order.getString("id"), returned.getString("id"));
    }
  }

  @Test
  public void aStaleAcceptIsRefusedUntilTheNewVersionLoads() throws Exception {
    try (App app = App.start("/seed/quotes.json")) {
      App.signIn(ALICE);
      open(app, "C22", QUOTE);
      // The seller revises while the buyer reviews version 2.
      synchronized (app.stub.store) {
        JSONArray versions = quote(app, QUOTE).getJSONArray("versions");
        JSONObject third = new JSONObject(versions.getJSONObject(0).toString()).put("version", 3).put("amount", "990.00");
        JSONArray history = new JSONArray().put(third).put(versions.get(0)).put(versions.get(1));
        quote(app, QUOTE).put("versions", history);
      }
      app.tap("Confirm and create order");
      assertEquals("published", quote(app, QUOTE).getString("status"));
      assertEquals(0, app.stub.list("orders").length());
      assertTrue(app.screen(), app.shows("The quote or product has changed. Review the current version."));
      // The conflict reloads the quote, so the buyer now reviews version 3.
      assertTrue(app.screen(), app.shows("990.00"));
    }
  }

  @Test
  public void refusedFormsAndForeignConversationsShowTheirReasons() throws Exception {
    try (App app = App.start("/seed/quotes.json")) {
      App.signIn(BOB);
      open(app, "C20", CONVERSATION);
      app.tap("New quote");
      app.tap("Choose a product");
      app.tap("Mining rig setup · 000001");
      app.type("Amount (USD)", "0");
      app.tap("Publish quote");
      assertTrue(app.screen(), app.shows("Enter a positive USD amount with up to two decimal places."));
      app.type("Amount (USD)", "20");
      app.type("Scope", "Tune fans.");
      app.type("Delivery terms", "Today.");
      // A past expiry passes the screen's own check; the server refuses it.
      app.tap("Choose date and time");
      ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2001, 0, 1);
      app.tap("OK");
      app.tap("OK");
      app.tap("Publish quote");
      assertTrue(app.screen(), app.shows("Choose an expiration time in the future."));
      assertEquals(1, app.stub.list("quotes").length());
      app.back();

      open(app, "C20", "CHT-0123456789ABCDEF02");
      assertTrue(app.screen(), app.shows("Quotes unavailable"));
    }
  }

  @Test
  public void signedOutAndMalformedQuotesAreNotShown() throws Exception {
    try (App app = App.start("/seed/quotes.json")) {
      open(app, "C21", QUOTE);
      assertTrue(app.screen(), app.shows("Sign in to view quotes"));
      app.tap("Sign in");
      assertEquals("sign-in", last(app.newReturns()).getString("action"));

      App.signIn(ALICE);
      // An amount that is not in canonical two-decimal form is refused whole.
      synchronized (app.stub.store) { quote(app, QUOTE).getJSONArray("versions").getJSONObject(0).put("amount", "150.0"); }
      open(app, "C21", QUOTE);
      assertTrue(app.screen(), app.shows("Could not load the quote"));
      assertFalse(app.screen(), app.shows("150.0"));
    }
  }
}
