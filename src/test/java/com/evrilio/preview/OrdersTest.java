/*
 * Robolectric tests of checkout, the order list, order detail, payment evidence and listing
 * reviews, run against the orders seed. They sign in as ALICE (buyer) or BOB (seller) and often
 * change the store mid-test to make a record stale or out of rule. Some results arrive after a
 * step settles, so waitFor polls for text and holds searches every visible view, including rows
 * scrolled out of sight. Files for upload are written into the per-test TemporaryFolder, and
 * downloads are saved there and compared byte for byte.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Orders: checkout (C23), my orders (C25), order detail (C26), payment evidence (C27), public reviews. */
@RunWith(RobolectricTestRunner.class)
public final class OrdersTest {
  static final String ENTRY = "0123456789abcdef0123456789abcdef";
  static final String ALICE = "1".repeat(64);
  static final String BOB = "2".repeat(64);
  /**
   * A small PDF header and trailer; the same bytes must come back from the download.
   */
  static final byte[] PDF = "%PDF-1.4\ndelivery notes\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);

  /**
   * JUnit creates a fresh folder for each test and deletes it afterward.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  static String orders(String screen, String entity) {
    // A null entity leaves the parameter out of the path entirely.
    return "/__native/orders?screen=" + screen + "&entry=" + ENTRY + "&lang=en&theme=dark" + (entity == null ? "" : "&entity=" + entity);
  }

  /** Background reads that do not reach the stub end later than a step settles: wait for their text. */
  static void waitFor(App app, String text) throws Exception {
    // Tries up to 100 times at 0.1 s, about 10 seconds, accepting either a shown text or one held
    // by a view out of view.
    for (int tries = 0; tries < 100 && !app.shows(text) && !holds(app, text); tries++) app.waitSeconds(0.1);
    assertTrue(app.screen(), app.shows(text) || holds(app, text));
  }

  /** True when a shown view of the screen, scrolled into view or not, has text. */
  static boolean holds(App app, String text) {
    return holds(app.activity.getWindow().getDecorView(), text);
  }

  private static boolean holds(View view, String text) {
    // An invisible view ends the search for its whole subtree; TextViews match only on their
    // complete text, not on part of it.
    if (view.getVisibility() != View.VISIBLE) return false;
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) if (holds(group.getChildAt(index), text)) return true;
    }
    return false;
  }

  static JSONObject order(App app, String id) {
    return app.stub.find("orders", "id", id);
  }

  static File file(TemporaryFolder folder, String name, byte[] bytes) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** The buyer orders two of a listing, sees the order with its payment details, then cancels it. */
  @Test
  public void createsAnOrderFromAListing() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      App.signIn(ALICE);
      app.open(orders("C23", "post-1700000000001"));
      assertTrue(app.screen(), app.shows("Logo design") && app.shows("12.50 USD"));
      app.tap("Increase quantity");
      // One increase makes the quantity 2: 12.50 × 2 = 25.00.
      assertTrue(app.screen(), app.shows("25.00 USD"));
      app.tap("Create order");
      List<JSONObject> returns = app.newReturns();
      assertEquals("open-order", returns.get(returns.size() - 1).getString("action"));
      String id = returns.get(returns.size() - 1).getString("id");
      JSONObject created = order(app, id);
      assertEquals("alice_01", created.getString("buyer"));
      assertEquals("25.00", created.getString("amount"));
      assertEquals(2, created.getInt("quantity"));
      // The seller's payment details in force are frozen into the order and shown with it.
      app.open(orders("C26", id));
      // The order shows the seller's payment details that were in force when it was created.
      assertTrue(app.screen(), app.shows("Awaiting payment") && app.shows("Pay to Bob Studio, account 12345."));
      app.tap("Cancel order");
      app.tap("Confirm cancellation");
      assertEquals("cancelled", order(app, id).getString("status"));
      assertTrue(app.screen(), app.shows("Order cancelled."));
    }
  }

  @Test
  public void listsFiltersAndLoadsMoreOrders() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      // 25 more completed orders make two pages of all orders.
      synchronized (app.stub.store) {
        // Each copy is independent of the model; ids run from …B000 to …B018 (0xB000 + 24), with
        // createdAt rising by index.
        JSONArray list = app.stub.list("orders");
        JSONObject model = order(app, "ORD-0000000000000000A4");
        for (int index = 0; index < 25; index++) {
          list.put(new JSONObject(model.toString()).put("id", String.format("ORD-00000000000000%04X", 0xB000 + index))
              .put("createdAt", 1735000000000L + index));
        }
      }
      App.signIn(ALICE);
      app.open(orders("C25", null));
      assertTrue(app.screen(), app.shows("ORD-0000000000000000A7"));
      app.tap("Load more");
      // holds rather than shows, because the added row may lie below the visible area.
      assertTrue(holds(app, "ORD-00000000000000B000"));
      assertFalse(holds(app, "Load more"));
      app.tap("Order status: All statuses");
      app.tap("Awaiting payment");
      assertTrue(app.screen(), app.shows("Order status: Awaiting payment") && app.shows("ORD-0000000000000000A3"));
      // Under the filter only awaiting-payment orders remain, and they fit on one page.
      assertFalse(app.screen(), app.shows("ORD-0000000000000000A4") || app.shows("Load more"));
      app.tap("Logo design, Bob Studio, 12.50 USD");
      List<JSONObject> returns = app.newReturns();
      assertEquals("open-order", returns.get(returns.size() - 1).getString("action"));
    }
  }

  /** A sign-out while the list reloads ends that load on the signed-out panel, not on "Loading…". */
  @Test
  public void endsAReloadWhoseSessionEndedMeanwhile() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      App.signIn(ALICE);
      app.open(orders("C25", null));
      assertTrue(app.screen(), app.shows("ORD-0000000000000000A7"));
      ArrayList<View> refresh = new ArrayList<>();
      // The refresh control is found by content description and clicked directly, so the cookies
      // can be removed before the screen settles.
      app.activity.getWindow().getDecorView().findViewsWithText(refresh, "Refresh order", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      // The reload starts under Alice's cookie, which is gone before its answer is taken.
      refresh.get(0).performClick();
      // The null callback means nothing waits for the removal to finish.
      CookieManager.getInstance().removeAllCookies(null);
      app.settle();
      assertTrue(app.screen(), app.shows("Sign in to continue."));
      assertFalse(app.screen(), app.shows("ORD-0000000000000000A7"));
    }
  }

  /**
   * The seller confirms payment and delivers with a file; the buyer downloads it, accepts and
   * reviews; the review then shows among the listing's public reviews.
   */
  @Test
  public void runsAnOrderFromPaymentToReview() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      String id = "ORD-0000000000000000A3";
      App.signIn(BOB);
      app.open(orders("C26", id));
      app.tap("Confirm payment received");
      // The acknowledgement box must be ticked before the receipt can be confirmed.
      app.tap("I have verified receipt of the full amount.");
      app.tap("Confirm receipt");
      assertEquals("confirmed", order(app, id).getString("status"));
      app.type("Delivery notes", "Files are in the shared folder.");
      app.tap("Add a private attachment (optional)");
      app.pick(file(folder, "logo-files.pdf", PDF));
      // The picked file's name appears only once its background read finishes.
      waitFor(app, "logo-files.pdf");
      app.tap("Submit delivery");
      waitFor(app, "Delivery submitted.");
      assertEquals("delivered", order(app, id).getString("status"));
      assertEquals("logo-files.pdf", order(app, id).getJSONObject("deliveryAttachment").getString("name"));
      app.back();

      App.signIn(ALICE);
      app.open(orders("C26", id));
      app.tap("Download delivery attachment");
      File saved = folder.newFile("saved.pdf");
      app.save(saved);
      waitFor(app, "Attachment saved.");
      assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
      app.tap("Accept delivery");
      app.tap("I have checked this delivery.");
      // The first Accept opens the confirmation with its checkbox; the second confirms.
      app.tap("Accept delivery");
      assertEquals("completed", order(app, id).getString("status"));
      app.tap("Choose a rating");
      app.tap("5 / 5");
      app.type("Review text", "Quick and careful work.");
      app.tap("Review public content");
      app.tap("I allow this rating and text to be displayed anonymously.");
      app.tap("Submit review");
      assertEquals(5, order(app, id).getJSONObject("fulfillment").getJSONObject("review").getInt("rating"));
      assertTrue(app.screen(), app.shows("Quick and careful work."));
      app.back();

      app.open("/__native/catalogue?screen=C38&lang=en&theme=dark&entry=" + ENTRY + "&post=post-1700000000001");
      waitFor(app, "Quick and careful work.");
      // Two reviews averaging 4.5 with the new 5 means the other is 4: (5 + 4) / 2 = 4.5.
      assertTrue(app.screen(), app.shows("4.5 / 5 · 2 reviews"));
    }
  }

  /** A returned submission is resubmitted with a private file and downloaded again; earlier reviews page. */
  @Test
  public void submitsPaymentEvidenceByFileOrReference() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      String id = "ORD-0000000000000000A2";
      // 22 returned submissions before the current one (attempt 23) fill two history pages.
      synchronized (app.stub.store) {
        JSONArray history = new JSONArray();
        // Attempts 1 to 22, each returned with its own reason and a rising reviewedAt.
        for (int attempt = 1; attempt <= 22; attempt++) {
          history.put(new JSONObject().put("attempt", attempt).put("reviewedAt", 1735689600000L + attempt)
              .put("status", "returned").put("reason", "Reason " + attempt + "."));
        }
        order(app, id).put("evidenceHistory", history).getJSONObject("evidence").put("attempt", 23);
      }
      App.signIn(ALICE);
      app.open(orders("C27", id));
      // The first page reaches "Reason 20." but not "Reason 21."; Load more brings the rest up to
      // 22.
      assertTrue(holds(app, "Reason 20.") && !holds(app, "Reason 21."));
      app.tap("Load more reviews");
      assertTrue(holds(app, "Reason 22."));
      app.type("Payment notes (optional)", "Paid by bank transfer.");
      app.tap("Choose payment evidence (required)");
      // A small PNG image whose bytes must come back unchanged from the download.
      byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");
      app.pick(file(folder, "receipt.png", png));
      waitFor(app, "receipt.png");
      app.tap("Resubmit evidence");
      waitFor(app, "Payment evidence submitted. Payment still requires separate confirmation.");
      JSONObject evidence = order(app, id).getJSONObject("evidence");
      // Resubmitting raises the attempt from 23 to 24.
      assertEquals(24, evidence.getInt("attempt"));
      assertEquals("Paid by bank transfer.", evidence.getString("note"));
      assertEquals("receipt.png", evidence.getJSONObject("attachment").getString("name"));
      app.tap("Download private evidence");
      File saved = folder.newFile("saved.png");
      app.save(saved);
      waitFor(app, "Evidence saved.");
      assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
      app.back();

      // Without private evidence files the buyer gives a payment reference.
      app.stub.store.getJSONObject("features").getJSONArray("signedIn").put(2, "orders");
      app.open(orders("C27", "ORD-0000000000000000A1"));
      app.type("Payment reference", "  TX-4242 ");
      app.tap("Submit evidence");
      // The reference is stored without its surrounding spaces.
      assertEquals("TX-4242", order(app, "ORD-0000000000000000A1").getJSONObject("evidence").getString("reference"));
      assertTrue(app.screen(), app.shows("TX-4242"));
    }
  }

  /** Signed out, a listing's reviews show with their summary and page by "Load more". */
  @Test
  public void pagesTheReviewsOfAListing() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      synchronized (app.stub.store) {
        JSONArray list = app.stub.list("orders");
        JSONObject model = order(app, "ORD-0000000000000000A4");
        for (int index = 0; index < 24; index++) {
          // Ids run from …C000 to …C017; review times rise with index, so "Review 23." is the
          // newest.
          JSONObject copy = new JSONObject(model.toString()).put("id", String.format("ORD-00000000000000%04X", 0xC000 + index));
          JSONObject review = new JSONObject().put("at", 1736000000000L + index).put("rating", 5).put("text", "Review " + index + ".");
          copy.getJSONObject("fulfillment").put("review", review);
          list.put(copy);
          // Each order review is also a public review of the listing.
          app.stub.list("reviews").put(new JSONObject(review.toString()).put("kind", "product").put("id", "post-1700000000001"));
        }
      }
      app.open("/__native/catalogue?screen=C38&lang=en&theme=dark&entry=" + ENTRY + "&post=post-1700000000001");
      // 24 added reviews plus the seed's one make 25, all rated 5, giving 5.0; the first page runs
      // from Review 23 down to Review 4, twenty rows.
      assertTrue(holds(app, "5.0 / 5 · 25 reviews") && holds(app, "Review 23.") && holds(app, "Review 4."));
      assertFalse(holds(app, "Review 3."));
      app.tap("Load more reviews");
      // The second page holds Review 3 to Review 0 and the seed's own review, after which nothing
      // is left to load.
      assertTrue(holds(app, "Clear communication.") && holds(app, "Review 0."));
      assertFalse(holds(app, "Load more"));
    }
  }

  /** The buyer of a self-service order completes every intake field before the details are sent. */
  @Test
  public void submitsServiceDetailsOnlyWhenComplete() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      String id = "ORD-0000000000000000A5";
      App.signIn(ALICE);
      app.open(orders("C26", id));
      app.type("Company name", "Alice Trading Ltd");
      app.tap("Submit details");
      assertTrue(app.screen(), app.shows("Complete every field, up to 500 characters each."));
      // An incomplete form writes nothing: intake stays null.
      assertTrue(order(app, id).getJSONObject("fulfillment").isNull("intake"));
      app.type("Business activities", " Import and export ");
      app.tap("Submit details");
      JSONObject values = order(app, id).getJSONObject("fulfillment").getJSONObject("intake").getJSONObject("values");
      assertEquals("Alice Trading Ltd", values.getString("company_name"));
      // Values are stored without their leading and trailing spaces.
      assertEquals("Import and export", values.getString("activities"));
      assertTrue(app.screen(), app.shows("Details submitted"));
    }
  }

  /** Listings that cannot be ordered directly, the seller's own listing, and signed-out visitors. */
  @Test
  public void checkoutRefusesWhatCannotBeOrdered() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      app.open(orders("C23", "post-1700000000001"));
      assertTrue(app.screen(), app.shows("Sign in to continue"));
      app.back();

      App.signIn(ALICE);
      app.open(orders("C23", "post-1700000000002"));
      assertTrue(app.screen(), app.shows("Direct ordering unavailable"));
      app.back();

      // The listing changes after it was read: the order is refused and the new price shown.
      app.open(orders("C23", "post-1700000000001"));
      // The listing's revision and price change after the screen read it.
      app.stub.find("posts", "id", "post-1700000000001").put("revision", 3).put("price", "14.00");
      app.tap("Create order");
      assertTrue(app.screen(), app.shows("14.00 USD"));
      // The seed's seven orders are unchanged, so the refused order was never created.
      assertEquals(7, app.stub.list("orders").length());
      app.back();

      App.signIn(BOB);
      app.open(orders("C23", "post-1700000000001"));
      app.tap("Create order");
      assertTrue(app.screen(), app.shows("You cannot purchase your own listing."));
      assertEquals(7, app.stub.list("orders").length());
    }
  }

  /** An order whose amount is not its unit price times its quantity is refused, not shown. */
  @Test
  public void refusesAnOrderWhoseAmountDoesNotAddUp() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      // The stored amount no longer equals unit price × quantity.
      order(app, "ORD-0000000000000000A1").put("amount", "26.00");
      App.signIn(ALICE);
      app.open(orders("C26", "ORD-0000000000000000A1"));
      assertTrue(app.screen(), app.shows("Could not load. Retry."));
      // The order is refused as a whole, so the wrong amount never reaches the screen.
      assertFalse(app.screen(), app.shows("26.00"));
    }
  }

  /** A stale write is refused and the order reloaded; a picked file of another type is not uploaded. */
  @Test
  public void showsWhyAWriteOrAFileIsRefused() throws Exception {
    try (App app = App.start("/seed/orders.json")) {
      String id = "ORD-0000000000000000A7";
      App.signIn(BOB);
      app.open(orders("C26", id));
      app.tap("Add a private attachment (optional)");
      app.pick(file(folder, "notes.txt", "plain text".getBytes(StandardCharsets.UTF_8)));
      // A text file is refused before any upload.
      waitFor(app, "Choose a valid PDF, JPG, PNG or WebP file up to 5 MB.");
      // Meanwhile the order moved on elsewhere.
      order(app, id).put("version", 3);
      app.type("Delivery notes", "Sent by courier.");
      app.tap("Submit delivery");
      assertTrue(app.screen(), app.shows("The order or offer changed. Review it again. Your draft is retained."));
      assertEquals("confirmed", order(app, id).getString("status"));
      // The refused file left no upload record.
      assertEquals(0, app.stub.list("orderUploads").length());
      // The first refusal reloaded the order at version 3 and kept the draft notes, so the same
      // tap now succeeds.
      app.tap("Submit delivery");
      assertEquals("delivered", order(app, id).getString("status"));
    }
  }
}
