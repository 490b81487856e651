/*
 * Drives the after-sales screen through App, as a signed-in buyer or seller, and checks both what
 * the screen shows and the cases the stub stores. Each test starts the app and stub from the
 * orders seed in try-with-resources, so the stub stops even when an assertion fails. The URL
 * helper builds the screen address, and latest reads back the stub's stored case for an order
 * after each action.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After-sales cases of an order (C28). */
@RunWith(RobolectricTestRunner.class)
public final class AftercareTest {
  /**
   * Encoded in ISO-8859-1, one byte per character, so the downloaded file can be compared byte for
   * byte with what was picked.
   */
  static final byte[] PDF = "%PDF-1.4\nmissing files\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);

  /**
   * Holds the picked and saved files; JUnit deletes the folder after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  static String aftercare(String order, String caseId) {
    // Order and case ids go into the query unencoded, so they must be URL-safe.
    return "/__native/aftercare?screen=C28&entity=" + order + "&caseId=" + caseId + "&entry=" + OrdersTest.ENTRY + "&lang=en&theme=dark";
  }

  static JSONObject latest(App app, String order) throws Exception {
    JSONObject found = null;
    JSONArray cases = app.stub.list("aftercareCases");
    for (int index = 0; index < cases.length(); index++) {
      // There is no break, so a later match overwrites an earlier one: the last matching case in
      // the stub's list wins, and null is returned if none matches.
      if (cases.getJSONObject(index).getString("orderId").equals(order)) found = cases.getJSONObject(index);
    }
    return found;
  }

  /** The buyer opens a case with a file, adds information, downloads the file and withdraws. */
  @Test
  public void opensACaseWithAFileAndWithdrawsIt() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      String order = "ORD-0000000000000000A6";
      App.signIn(OrdersTest.ALICE);
      app.open(aftercare(order, ""));
      assertTrue(app.screen(), app.shows("The seller sent the source files."));
      app.tap("Open a case");
      app.tap("Issue type");
      app.tap("Delivery issue");
      app.type("Describe the issue", "The vector source is missing.");
      app.tap("Add a private attachment (optional)");
      app.pick(OrdersTest.file(folder, "delivery.pdf", PDF));
      // The pick may still be in progress after pick settles, so the file name is waited for
      // before submitting.
      OrdersTest.waitFor(app, "delivery.pdf");
      app.tap("Submit case");
      OrdersTest.waitFor(app, "After-sales record updated.");
      // Kept for its id, which the withdrawal label repeats later.
      JSONObject opened = latest(app, order);
      assertEquals("delivery", opened.getString("category"));
      assertEquals("delivery.pdf", opened.getJSONObject("attachment").getString("name"));
      assertEquals("submitted", opened.getString("status"));

      app.tap("Add information");
      app.type("Describe the issue", "Order placed on the first of the month.");
      app.tap("Submit information");
      OrdersTest.waitFor(app, "Order placed on the first of the month.");
      // Two entries: the opening description and the added information.
      assertEquals(2, latest(app, order).getJSONArray("entries").length());

      app.tap("Download case attachment");
      File saved = folder.newFile("saved.pdf");
      // Answers the create-document request that the download tap started, so the bytes land in
      // saved.
      app.save(saved);
      OrdersTest.waitFor(app, "Attachment saved.");
      assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));

      app.tap("Withdraw case");
      app.tap("Confirm withdrawal");
      OrdersTest.waitFor(app, "Withdrawn · " + opened.getString("id"));
      assertEquals("withdrawn", latest(app, order).getString("status"));
      // After withdrawal the order offers a new case again.
      assertTrue(app.screen(), app.shows("Open a case"));
    }
  }

  /** The seller answers support and reports an external refund; refunds over the total are refused. */
  @Test
  public void sellerAddsInformationAndReportsARefund() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      String order = "ORD-0000000000000000A7";
      App.signIn(OrdersTest.BOB);
      // Opens one case directly, as the seller, rather than the order's case list.
      app.open(aftercare(order, "ASC-0000000000000000C2"));
      assertTrue(app.screen(), app.shows("Please share a delivery date.") && app.shows("Support is waiting for information from you."));
      app.tap("Add information");
      app.type("Describe the issue", "Delivery on Friday.");
      app.tap("Submit information");
      OrdersTest.waitFor(app, "Delivery on Friday.");
      // Answering support's request moves the case to reviewing.
      assertEquals("reviewing", latest(app, order).getString("status"));

      app.tap("Report external refund");
      app.type("Refund amount (USD)", "12.51");
      app.type("Refund reference", "RF-1001");
      app.tap("Submit refund report");
      // 12.51 is positive and has two decimals, so the refusal comes from the order-total limit.
      assertTrue(app.screen(), app.shows("Enter a positive USD amount up to the order total with at most two decimal places."));
      // Replaces the amount only; the reference typed before stays in its field.
      app.type("Refund amount (USD)", "5");
      app.tap("Submit refund report");
      OrdersTest.waitFor(app, "5 USD");
      JSONObject refund = latest(app, order).getJSONArray("refunds").getJSONObject(0);
      assertEquals("reported", refund.getString("status"));
      assertEquals("RF-1001", refund.getString("reference"));
      // A pending refund report allows no second one.
      assertFalse(app.screen(), app.shows("Report external refund"));
    }
  }

  /** Signed out nothing is shown; a case that cannot be read leaves the order's other cases. */
  @Test
  public void showsNothingPrivateToOthers() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      app.open(aftercare("ORD-0000000000000000A6", ""));
      assertTrue(app.screen(), app.shows("Sign in to view after-sales support"));
      app.back();

      App.signIn(OrdersTest.ALICE);
      // The case cannot be read, and the screen falls back to the order's case list.
      app.open(aftercare("ORD-0000000000000000A6", "ASC-0000000000000000FF"));
      assertTrue(app.screen(), app.shows("This case could not be opened.") && app.shows("Choose a case"));
    }
  }

  @Test
  public void aRefusedHandOffOffersRetryOnlyUntilTheNextNotice() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      App.signIn(OrdersTest.ALICE);
      app.open(aftercare("ORD-0000000000000000A6", ""));
      app.tap("Open a case");
      // From here the page refuses handed-back results, so the back step's hand-off fails and
      // shows a retry notice.
      app.page.refuseReturns = true;
      app.back();
      assertTrue(app.screen(), app.shows("Could not open the page. Tap to retry."));
      app.page.refuseReturns = false;
      // Drains the results reported so far, so the later emptiness check sees only what follows.
      app.newReturns();
      // Submitting without a description gives a field error and a new notice, which ends the
      // retry offer.
      app.tap("Submit case");
      // Typing clears the field's error; the notice stays.
      app.type("Describe the issue", "The vector source is missing.");
      // The new notice is only a message: a tap on it finds no control and resends nothing.
      assertThrows(AssertionError.class, () -> app.tap("Describe the issue."));
      // Nothing was handed back since the drain, so the failed hand-off was not sent again.
      assertTrue(app.newReturns().isEmpty());
      // The form is still shown.
      assertTrue(app.screen(), app.shows("Submit case"));
    }
  }
}
