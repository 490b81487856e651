/*
 * Robolectric tests of the wallet, assets and promotions screens against the stub, signed in as
 * the ALICE value unless a test stays signed out. Seeds come either from the money resource or
 * from seed(), which copies that resource with an Edit applied into a temporary file for
 * App.start. Tests tap and type by visible label or hint. They then read the screen's texts, the
 * objects handed back to the page, the stub's request log or its store records. last and
 * application are small helpers for reading those results.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Assets, wallet and promotions: the screens against the stub, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public final class MoneyTest {
  static final String ENTRY = "0123456789abcdef0123456789abcdef";
  static final String ALICE = "1111111111111111111111111111111111111111111111111111111111111111";
  static final String WALLET = "/__native/wallet?lang=en&theme=dark&entry=" + ENTRY;

  static JSONObject last(List<JSONObject> returns) {
    // Fails with "nothing handed back" when the list is empty; otherwise the newest hand-back is
    // the last item.
    assertFalse("nothing handed back", returns.isEmpty());
    return returns.get(returns.size() - 1);
  }

  /** A seed resource with a change, as a seed file. */
  static String seed(String resource, Edit edit) throws Exception {
    // Reads the classpath resource as UTF-8 JSON, lets edit change it, then writes it to a
    // temporary file removed at JVM exit; the returned path is given to App.start in place of a
    // resource name. A missing resource makes getResourceAsStream return null, and readAllBytes
    // then throws NullPointerException.
    JSONObject seed;
    try (InputStream input = MoneyTest.class.getResourceAsStream(resource)) {
      seed = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
    edit.apply(seed);
    File file = File.createTempFile("money", ".json");
    file.deleteOnExit();
    Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  /**
   * Lets the lambdas throw checked exceptions, such as the JSONException that org.json's put and
   * get methods declare.
   */
  interface Edit { void apply(JSONObject seed) throws Exception; }

  @Test
  public void walletListsTheLedgerAndPagesOnOneHundredAtATime() throws Exception {
    String seed = seed("/seed/money.json", store -> {
      // Only the first wallet's entries and balance are replaced.
      JSONObject wallet = store.getJSONArray("wallets").getJSONObject(0);
      JSONArray entries = new JSONArray();
      // 105 grants of 10, newest first: the first page ends at the 100th, the second holds 5.
      for (int index = 0; index < 105; index++) {
        // Worked ids and balances: index 0 gets id …000000000069 (105) and balance 1050; index 99
        // gets …000000000006 and 60; index 104 gets …000000000001 and 10.
        entries.put(new JSONObject().put("id", String.format("FND-00000000-0000-4000-8000-%012x", 105 - index))
            .put("kind", "grant").put("currency", "NO1").put("deltaMinor", "10")
            .put("balanceAfterMinor", Integer.toString(10 * (105 - index))).put("originalId", JSONObject.NULL)
            .put("at", 1735689600000L - index * 60_000L));
      }
      // The balance 1050 equals the newest entry's balanceAfterMinor and is shown with grouping as
      // "1,050".
      wallet.put("no1", "1050").put("entries", entries);
    });
    try (App app = App.start(seed)) {
      App.signIn(ALICE);
      app.open(WALLET + "&screen=C39&view=account-credits");
      assertTrue(app.screen(), app.shows("NO1 activity"));
      assertTrue(app.screen(), app.shows("1,050"));
      // Empties the request log, so the next drain holds only what Load more requested.
      app.stub.drainLog();
      app.tap("Load more");
      // The cursor is the 100th entry's id: index 99, and 105 − 99 = 6, gives …000000000006.
      assertTrue(app.stub.drainLog().contains("GET /api/ops/wallet?before=FND-00000000-0000-4000-8000-000000000006 200"));
      // The second page opens with index 100, whose balance is 10 × (105 − 100) = 50.
      assertTrue(app.screen(), app.texts().contains("Balance 50"));
      // With only five entries on the second page, there is no further page to offer.
      assertFalse(app.screen(), app.shows("Load more"));
    }
  }

  @Test
  public void walletSwapsTheConversionAndChoosesTheAsset() throws Exception {
    try (App app = App.start("/seed/money.json")) {
      App.signIn(ALICE);
      app.open(WALLET + "&screen=C58&view=convert");
      List<String> shown = app.texts();
      // texts() lists labels in screen order, so each value follows its label.
      assertEquals("NO1", shown.get(shown.indexOf("From") + 1));
      assertEquals("USDT", shown.get(shown.indexOf("To") + 1));
      app.tap("Swap conversion direction");
      shown = app.texts();
      assertEquals("USDT", shown.get(shown.indexOf("From") + 1));
      assertEquals("NO1", shown.get(shown.indexOf("To") + 1));
      app.tap("History");
      // The History tap hands back a request to open another view, carrying the swapped "from"
      // asset.
      JSONObject open = last(app.newReturns());
      assertEquals("open-view", open.getString("action"));
      assertEquals("history", open.getString("targetView"));
      assertEquals("USDT", open.getString("from"));

      app.open(WALLET + "&screen=C58&view=history");
      assertTrue(app.screen(), app.shows("Contact refund") && app.shows("As sender"));
      app.tap("USDT");
      // Tapping an asset chip switches the history to that asset, which here has no entries.
      assertTrue(app.screen(), app.shows("USDT is not connected, so there are no entries.") && !app.shows("Contact refund"));
    }
  }

  @Test
  public void walletRefusesALedgerEntryThatBreaksItsRulesWhileAssetsKeepTheBalance() throws Exception {
    String seed = seed("/seed/money.json", store ->
        // A contact debit is made as sender or recipient only.
        store.getJSONArray("wallets").getJSONObject(0).getJSONArray("entries").getJSONObject(1).put("side", "observer"));
    try (App app = App.start(seed)) {
      App.signIn(ALICE);
      app.open(WALLET + "&screen=C39&view=account-credits");
      // One entry that breaks a rule makes the whole ledger fail; no balance is shown.
      assertTrue(app.screen(), app.shows("Balance could not be loaded.") && !app.shows("1,250"));
      app.back();
      app.open("/__native/assets?screen=C58&lang=en&theme=dark&entry=" + ENTRY);
      // The assets screen still shows the balance, so the rule check applies to the wallet ledger
      // only.
      assertTrue(app.screen(), app.shows("1,250"));
    }
  }

  @Test
  public void signedOutAssetsAndWalletAskForSignIn() throws Exception {
    try (App app = App.start("/seed/money.json")) {
      app.open("/__native/assets?screen=C58&lang=en&theme=dark&entry=" + ENTRY);
      // Signed out, the messages badge with its unread count is not shown either.
      assertTrue(app.screen(), app.shows("Sign in to see balances and entries.") && !app.shows("unread"));
      app.tap("Sign in");
      assertEquals("sign-in", last(app.newReturns()).getString("action"));
      app.open(WALLET + "&screen=C39&view=account-credits");
      assertTrue(app.screen(), app.shows("Sign in to see balances and entries."));
    }
  }

  @Test
  public void assetsShowBalanceHideItAndBadgeAndHandActionsBack() throws Exception {
    try (App app = App.start("/seed/money.json")) {
      App.signIn(ALICE);
      app.open("/__native/assets?screen=C58&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("1,250"));
      // The unread count is read out in the badge's label.
      assertTrue(app.screen(), app.shows("(Messages, 3 unread)"));
      app.tap("Hide balances");
      assertFalse(app.screen(), app.shows("1,250"));
      app.tap("Deposit");
      JSONObject action = last(app.newReturns());
      assertEquals("open-action", action.getString("action"));
      assertEquals("deposit", action.getString("id"));
      // concealed is true because the balances were hidden before Deposit was tapped.
      assertEquals(true, action.getBoolean("concealed"));
    }
  }

  static final String PROMOTIONS = "/__native/promotions?lang=en&theme=dark&entry=" + ENTRY;

  static JSONObject application(App app, String id) throws Exception {
    synchronized (app.stub.store) { return app.stub.find("promotions", "id", id); }
  }

  @Test
  public void promotionsApplyForAListingAndWithdrawIt() throws Exception {
    try (App app = App.start("/seed/money.json")) {
      App.signIn(ALICE);
      app.open(PROMOTIONS + "&screen=C44&view=overview&entity=");
      assertTrue(app.screen(), app.shows("(Logo design, Returned)"));
      app.tap("Promote a listing");
      JSONObject open = last(app.newReturns());
      // The tap hands back the next page's id instead of navigating, so the test opens that page
      // itself.
      assertEquals("C46", open.getString("pageId"));
      app.open(PROMOTIONS + "&screen=C46&view=listing&entity=");
      // Only my live products are offered: not the demand, not another account's product.
      assertFalse(app.screen(), app.shows("Need a printer") || app.shows("Bob's widget"));
      app.tap("Brand audit");
      app.type("For example: new product launch", "Summer launch");
      app.type("What to promote, when, and the result you expect", "Two weeks on the front page.");
      app.tap("Submit application");
      JSONObject plan = last(app.newReturns());
      assertEquals("listing-plan", plan.getString("targetView"));
      // The hand-back id names the stored application record.
      JSONObject stored = application(app, plan.getString("id"));
      assertEquals("submitted", stored.getString("status"));
      assertEquals("post-1735689400000", stored.getJSONObject("target").getString("id"));
      assertEquals("Summer launch", stored.getString("purpose"));

      app.open(PROMOTIONS + "&screen=C47&view=listing-plan&entity=" + plan.getString("id"));
      assertTrue(app.screen(), app.shows("Under review"));
      // Withdrawal takes two taps: one to ask and one to confirm.
      app.tap("Withdraw application");
      app.tap("Confirm withdrawal");
      assertTrue(app.screen(), app.shows("Application withdrawn."));
      assertEquals("withdrawn", application(app, plan.getString("id")).getString("status"));
      assertFalse(app.screen(), app.shows("Withdraw application"));
    }
  }

  @Test
  public void promotionsPromoteTheShopAndShareItsReferralQr() throws Exception {
    try (App app = App.start("/seed/money.json")) {
      App.signIn(ALICE);
      app.open(PROMOTIONS + "&screen=C61&view=shop&entity=");
      assertTrue(app.screen(), app.shows("Alice Studio"));
      app.type("For example: new product launch", "Shop launch");
      app.type("What to promote, when, and the result you expect", "Feature my shop.");
      app.tap("Submit application");
      JSONObject receipt = last(app.newReturns());
      assertEquals("shop", receipt.getString("targetView"));
      assertEquals("SHP-0123456789ABCDEF01", application(app, receipt.getString("id")).getJSONObject("target").getString("id"));

      app.open(PROMOTIONS + "&screen=C45&view=share&entity=SHP-0123456789ABCDEF01");
      // The share link carries the shop id and its current referral code.
      String link = App.origin() + "/app/web?mode=app&state=shop&shop=SHP-0123456789ABCDEF01&ref=REF-0123456789ABCDEF01234567#C61";
      assertTrue(app.screen(), app.shows(link));
      app.tap("Save QR code");
      File poster = File.createTempFile("poster", ".png");
      // save supplies the destination file; waitFor is needed because the confirmation text
      // appears only after writing ends.
      app.save(poster);
      app.waitFor("QR code saved.");
      Bitmap image = BitmapFactory.decodeFile(poster.getPath());
      // decodeFile returns null for anything that is not a decodable image.
      assertTrue("a PNG poster", image != null && image.getWidth() > 100);

      app.tap("Replace link");
      app.tap("Confirm replacement");
      assertTrue(app.screen(), app.shows("Referral link replaced. The old link no longer works."));
      JSONObject stored;
      synchronized (app.stub.store) { stored = app.stub.find("referralLinks", "shopId", "SHP-0123456789ABCDEF01"); }
      // One replacement raises the link's version from 1 to 2 and issues a new code.
      assertEquals(2, stored.getInt("version"));
      assertFalse(app.screen(), app.shows(link));
      assertTrue(app.screen(), app.shows(stored.getString("code")));
    }
  }

  @Test
  public void promotionsRefuseASecondPendingApplicationAStaleWithdrawalAndAnotherOwnersRecord() throws Exception {
    // The toString round trip makes an independent copy of the first promotion; only its id and
    // owning account change, giving a record owned by bob_02.
    String seed = seed("/seed/money.json", store -> store.getJSONArray("promotions").put(new JSONObject(
        store.getJSONArray("promotions").getJSONObject(0).toString()).put("id", "PRM-0123456789ABCDEF09").put("account", "bob_02")));
    try (App app = App.start(seed)) {
      App.signIn(ALICE);
      // The same application is submitted twice; the second submission meets the first one still
      // under review.
      for (int attempt = 0; attempt < 2; attempt++) {
        app.open(PROMOTIONS + "&screen=C46&view=listing&entity=post-1735689400000");
        app.type("For example: new product launch", "Summer launch");
        app.type("What to promote, when, and the result you expect", "Two weeks on the front page.");
        app.tap("Submit application");
      }
      assertTrue(app.screen(), app.shows("This target already has an application under review. Refresh to check."));
      app.back();

      app.open(PROMOTIONS + "&screen=C47&view=listing-plan&entity=PRM-0123456789ABCDEF01");
      // Raising the record's version to 3 leaves the screen holding an older version.
      application(app, "PRM-0123456789ABCDEF01").put("version", 3);
      app.tap("Withdraw application");
      app.tap("Confirm withdrawal");
      assertTrue(app.screen(), app.shows("This record changed. Refresh and try again."));
      // The refused withdrawal leaves the record as it was, "returned".
      assertEquals("returned", application(app, "PRM-0123456789ABCDEF01").getString("status"));
      app.back();

      app.open(PROMOTIONS + "&screen=C47&view=listing-plan&entity=PRM-0123456789ABCDEF09");
      // Another account's record is reported as unavailable, with a way back to the list.
      assertTrue(app.screen(), app.shows("This promotion application is unavailable.") && app.shows("All applications"));
    }
  }

  @Test
  public void promotionsNeedAVerifiedPublishedShop() throws Exception {
    // Without providerApplications the shop has no verified level.
    String seed = seed("/seed/money.json", store -> store.remove("providerApplications"));
    try (App app = App.start(seed)) {
      App.signIn(ALICE);
      app.open(PROMOTIONS + "&screen=C61&view=shop&entity=");
      assertTrue(app.screen(), app.shows("Your shop must be verified and published before it can be promoted."));
      app.tap("Open seller workspace");
      assertEquals("open-workspace", last(app.newReturns()).getString("action"));
      // Without a level the active link can still be disabled, but not replaced.
      app.open(PROMOTIONS + "&screen=C61&view=share&entity=");
      assertTrue(app.screen(), app.shows("Referral links are available once your shop is verified and published."));
      assertFalse(app.screen(), app.shows("Replace link"));
      app.tap("Disable link");
      app.tap("Confirm disabling");
      // Disabling needs a confirming tap and stores the state "disabled" on the link record.
      assertTrue(app.screen(), app.shows("Referral link disabled."));
      synchronized (app.stub.store) {
        assertEquals("disabled", app.stub.find("referralLinks", "shopId", "SHP-0123456789ABCDEF01").getString("state"));
      }
      // Disabled, with no verified level, the screen offers no new link either.
      assertFalse(app.screen(), app.shows("Create referral link"));
    }
  }
}
