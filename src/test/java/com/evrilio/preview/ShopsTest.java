/*
 * Runs the shop, shop owner, publishing and my posts screens as a person would, against the stub
 * seeded from shops.json. A test signs in with a seed token or clears cookies to act as a guest,
 * opens a native route, types and taps by visible label, then checks the stub's stored records,
 * its request log, or the action handed back to the page through newReturns. The screens load over
 * the network in the background, so helpers poll the view tree instead of checking once: until and
 * awaitReturn retry for up to about ten seconds. Stub data is changed while holding
 * app.stub.store's lock to stage conflicts and refusals. A final test feeds hand-built replies to
 * the reply parsers and expects each mismatch to raise JSONException.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Shops and publishing (the shop page, the shop owner with the order-receiving QR section,
 * publishing and my posts), run as a person uses them against the stub with seed/shops.json:
 * alice_01 (advanced provider) owns the published shop SHP-0123456789ABCDEF01 with 21 reviews and
 * a referral code; bob_02 is a basic provider without a shop; carol_03 is not a provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class ShopsTest {
  /**
   * The entry value put in every route below.
   */
  static final String E = "0123456789abcdef0123456789abcdef";
  static final String SHOP = "SHP-0123456789ABCDEF01";
  /**
   * The shop page for the seeded published shop.
   */
  static final String SHOP_PAGE = "/__native/shop?screen=C61&shop=" + SHOP + "&lang=en&theme=dark&entry=" + E;
  /**
   * The owner route carries no shop id; the signed-in account decides which shop it shows.
   */
  static final String OWNER = "/__native/shop-owner?screen=C61&lang=en&theme=dark&entry=" + E;
  /**
   * The referral code the guest test puts in the page state template.
   */
  static final String REFERRAL = "REF-0123456789ABCDEF01234567";

  // ---- shop page ----------------------------------------------------------------------------

  @Test
  public void shopPageShowsProductsPagesReviewsAndOpensAProduct() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      app.open(SHOP_PAGE);
      // Waiting for one product means the first products page has loaded.
      until(app, "Smart contract audit");
      assertTrue(app.screen(), app.shows("Audit Lab") && app.shows("Penetration test") && app.shows("4.4 / 5 · 21 reviews"));
      app.tap("Reviews");
      // With 21 reviews and a page limit of 20, the first page reaches down to Review 2, so Review
      // 1 is missing until Load more fetches the next page.
      until(app, "Review 21: Clear report");
      assertFalse(shown(app, "Review 1: "));
      app.tap("Load more");
      until(app, "Review 1: Clear report");
      // The next page is requested with limit 20 and before set to the last review shown, as the
      // stub's request log records.
      assertTrue(app.stub.drainLog().contains("GET /api/ops/shops/public/" + SHOP + "/reviews?limit=20&before=RVW-000000000000000002 200"));
      app.tap("Products");
      app.tap("Smart contract audit");
      // Opening a product hands an open-post action with the post id back to the page.
      JSONObject open = last(app.newReturns());
      assertEquals("open-post", open.getString("action"));
      assertEquals("post-1700000000001", open.getString("id"));
    }
  }

  @Test
  public void aGuestsReferralIsCheckedAgainstTheShopBeforeSignIn() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      // Page state for a guest: empty account and session, plus a referral naming this shop and
      // code.
      app.page.templates.put("Shop", "{\"accountId\":\"\",\"sessionId\":\"\",\"scroll\":\"0\",\"focus\":\"\",\"readerLanguage\":\"en\","
          + "\"referral\":{\"shopId\":\"" + SHOP + "\",\"code\":\"" + REFERRAL + "\"}}");
      app.open(SHOP_PAGE);
      until(app, "Sign in to continue");
      app.tap("Sign in to continue");
      // The sign-in action carries the shop intent and the referral code along.
      JSONObject signIn = last(app.newReturns());
      assertEquals("referral-sign-in", signIn.getString("action"));
      assertEquals("shop", signIn.getString("intent"));
      assertEquals(REFERRAL, signIn.getJSONObject("referral").getString("code"));

      // A code the server does not know for this shop offers nothing.
      synchronized (app.stub.store) { app.stub.store.getJSONArray("referralLinks").getJSONObject(0).put("shopId", "SHP-FFFFFFFFFFFFFFFFFF"); }
      app.page.templates.put("Shop", app.page.templates.get("Shop").replace(REFERRAL, "REF-FFFFFFFFFFFFFFFFFFFFFFFF"));
      app.open(SHOP_PAGE);
      until(app, "Smart contract audit");
      // A missing prompt cannot be polled for, so the test waits a fixed half second to let the
      // referral check finish first.
      app.waitSeconds(0.5);
      assertFalse(app.screen(), shown(app, "Sign in to continue"));
    }
  }

  @Test
  public void anUnpublishedShopIsUnavailable() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      // A shop in draft with no published version is unavailable to visitors.
      synchronized (app.stub.store) { app.stub.store.getJSONArray("shops").getJSONObject(0).put("state", "draft").put("published", JSONObject.NULL); }
      app.open(SHOP_PAGE);
      until(app, "Shop unavailable");
      assertFalse(shown(app, "Smart contract audit"));
    }
  }

  // ---- shop owner ---------------------------------------------------------------------------

  @Test
  public void ownerEditsTheShopWithAnAvatarPublishesAndUnpublishes() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      // The token of 64 ones is the seed session for alice_01, owner of the shop, as the draft
      // checks below confirm.
      App.signIn("1".repeat(64));
      app.open(OWNER);
      until(app, "Edit shop profile");
      app.tap("Edit shop profile");
      app.tap("Upload avatar");
      app.pick(image("avatar.png", "png", 300, 200));
      // The avatar must finish uploading before the draft is saved.
      until(app, "Avatar is ready.");
      app.type("Shop name", "Audit Lab Pro");
      app.tap("Save draft");
      until(app, "Shop draft saved.");
      JSONObject shop = shop(app);
      assertEquals("Audit Lab Pro", shop.getJSONObject("draft").getString("name"));
      // The avatar is stored in the draft as a PNG data URL.
      assertTrue(shop.getJSONObject("draft").getString("avatar").startsWith("data:image/png;base64,"));
      // Saving a draft leaves the published name as it was, which is why Unpublished changes
      // shows.
      assertEquals("Audit Lab", shop.getJSONObject("published").getString("name"));
      assertTrue(app.screen(), app.shows("Unpublished changes"));

      app.tap("Publish changes");
      app.tap("Confirm publication");
      until(app, "Your shop is live.");
      assertEquals("Audit Lab Pro", shop(app).getJSONObject("published").getString("name"));

      app.tap("Unpublish shop");
      app.tap("Confirm unpublish");
      until(app, "The shop is unpublished.");
      // Unpublishing puts the shop back in draft state.
      assertEquals("draft", shop(app).getString("state"));
      app.tap("Add product");
      JSONObject add = last(app.newReturns());
      // Add product hands the shop id back with open-add-product.
      assertEquals("open-add-product", add.getString("action"));
      assertEquals(SHOP, add.getString("id"));
    }
  }

  @Test
  public void aBasicProviderCreatesAShopAndANonProviderIsSentToVerification() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      App.signIn("2".repeat(64));
      app.open(OWNER);
      until(app, "Create shop profile");
      app.tap("Create shop profile");
      app.tap("Choose a category");
      app.tap("Payments");
      app.type("Shop name", "Pay Desk");
      app.type("Description", "Card and stablecoin payment setup.");
      app.tap("Save draft");
      until(app, "Shop draft saved.");
      // The new shop is found by owner account, since its id is assigned by the stub.
      JSONObject created = own(app, "bob_02");
      assertEquals("draft", created.getString("state"));
      // The tapped Payments category is stored as the id payments.
      assertEquals("payments", created.getJSONObject("draft").getString("categoryId"));
      assertTrue(app.screen(), app.shows("Publish shop"));
    }
    try (App app = App.start("/seed/shops.json")) {
      // The account with this token is not a provider, so the owner screen offers verification
      // instead of creating a shop.
      App.signIn("3".repeat(64));
      app.open(OWNER);
      until(app, "Provider verification");
      assertFalse(shown(app, "Create shop profile"));
      app.tap("Provider verification");
      assertEquals("open-verification", last(app.newReturns()).getString("action"));
    }
  }

  @Test
  public void aStaleShopWriteKeepsTheEditsAndAGuestIsAskedToSignIn() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      App.signIn("1".repeat(64));
      app.open(OWNER);
      until(app, "Edit shop profile");
      app.tap("Edit shop profile");
      app.type("Shop name", "Audit Lab Two");
      // Someone else saved the shop meanwhile.
      synchronized (app.stub.store) { shop(app).put("version", 9); }
      app.tap("Save draft");
      until(app, "The shop changed. Your edits are retained.");
      // The refused save wrote nothing.
      assertEquals("Audit Lab", shop(app).getJSONObject("draft").getString("name"));
      app.tap("Save draft");
      until(app, "Shop draft saved.");
      // The second save succeeds with the kept edit.
      assertEquals("Audit Lab Two", shop(app).getJSONObject("draft").getString("name"));
    }
    try (App app = App.start("/seed/shops.json")) {
      // With cookies removed, no session goes with the requests, so the owner screen treats the
      // user as a guest.
      CookieManager.getInstance().removeAllCookies(null);
      app.open(OWNER);
      until(app, "Sign in to continue.");
      app.tap("Sign in");
      assertEquals("sign-in", last(app.newReturns()).getString("action"));
    }
  }

  @Test
  public void ownerSavesOrderPaymentDetailsWithAQrImage() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      App.signIn("1".repeat(64));
      app.open(OWNER);
      until(app, "Order payment details");
      app.tap("Order payment details");
      until(app, "Upload QR code");
      // Saving with nothing filled in asks for instructions first; once they are entered, the next
      // save asks for a QR code.
      app.tap("Save payment details");
      until(app, "Enter the original payment instructions.");
      app.type("English payment instructions", "Pay by bank transfer to the account in the QR.");
      app.tap("Save payment details");
      until(app, "Upload a payment QR code.");
      app.tap("Upload QR code");
      app.pick(image("qr.png", "png", 64, 64));
      until(app, "QR code uploaded.");
      // The settings were changed elsewhere meanwhile: the save is refused and the draft kept.
      synchronized (app.stub.store) {
        // Adds a record for the same account at version 4, newer than the one the screen loaded.
        app.stub.list("orderReceiving").put(new JSONObject().put("account", "alice_01").put("version", 4).put("profile", JSONObject.NULL));
      }
      app.tap("Save payment details");
      until(app, "Payment settings changed.");
      // Gives the screen time to reload the settings after the refusal before saving again.
      app.waitSeconds(0.5);
      app.tap("Save payment details");
      until(app, "Payment details saved.");
      JSONObject record = app.stub.find("orderReceiving", "account", "alice_01");
      // The accepted save is one past the version 4 record: 5.
      assertEquals(5, record.getInt("version"));
      JSONObject profile = record.getJSONObject("profile");
      assertEquals("en", profile.getString("sourceLanguage"));
      assertEquals("Pay by bank transfer to the account in the QR.", profile.getJSONObject("instructions").getString("en"));
      // The saved profile points to the QR image uploaded above.
      assertEquals(app.stub.list("receivingQr").getJSONObject(0).getString("id"), profile.getJSONObject("qr").getString("id"));
    }
  }

  // ---- publish and my posts -------------------------------------------------------------------

  @Test
  public void publishesAProductWithMediaCategoryAndRegionForReview() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      App.signIn("1".repeat(64));
      app.open("/__native/publish?screen=C37&kind=product&lang=en&theme=dark&entry=" + E);
      until(app, "Continue to pricing & media");
      app.type("Title", "GPU cluster rental");
      app.tap("Category: Choose category");
      app.tap("Hashrate rental");
      app.tap("Region: Choose region");
      app.tap("Japan");
      app.tap("Continue to pricing & media");
      until(app, "Step 2 of 2");
      app.type("Reference price USD (optional)", "120");
      app.tap("Add media");
      app.pick(image("rack.png", "png", 320, 240));
      // The media list shows one item of the picked image's type.
      until(app, "1 · image/png");
      app.tap("Submit for review");
      // Submitting hands back open-mine with the new post id, which is then looked up in the stub.
      JSONObject done = awaitReturn(app);
      assertEquals("open-mine", done.getString("action"));
      JSONObject post = app.stub.find("posts", "id", done.getString("id"));
      assertEquals("pending", post.getString("status"));
      assertEquals("GPU cluster rental", post.getString("title"));
      // The tapped labels are stored as ids: Hashrate rental as hashrate and Japan as JP; the
      // price stays the typed string.
      assertEquals("hashrate", post.getString("categoryId"));
      assertEquals("JP", post.getString("country"));
      assertEquals("120", post.getString("price"));
      JSONArray media = post.getJSONArray("media");
      assertEquals(1, media.length());
      assertEquals("image/png", app.stub.find("media", "id", media.getString(0)).getString("mime"));
    }
  }

  @Test
  public void aShopProductNeedsItsDeliveryScopeAndCarriesItsTemplate() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      App.signIn("1".repeat(64));
      app.open("/__native/publish?screen=C37&kind=product&shop=" + SHOP + "&lang=en&theme=dark&entry=" + E);
      until(app, "Continue to pricing & media");
      app.type("Title", "Company setup");
      app.tap("Category: Choose category");
      app.tap("Legal");
      app.tap("Region: Choose region");
      app.tap("Japan");
      app.tap("Continue to pricing & media");
      app.tap("Order type: By quotation");
      app.tap("Standard order");
      app.tap("Self-service template (optional): No template");
      app.tap("Company details");
      app.type("Fixed unit price USD", "900");
      app.tap("Pricing unit: Choose unit");
      app.tap("per project");
      app.tap("Submit for review");
      until(app, "Describe exactly what a standard order includes.");
      // The missing delivery scope stops the submit before anything is handed back.
      assertTrue(app.newReturns().isEmpty());
      app.type("Delivery scope", "Incorporation filing and registered agent for one year.");
      // After the scope is typed, the form is stepped forward again before resubmitting.
      app.tap("Continue to pricing & media");
      app.tap("Submit for review");
      JSONObject post = app.stub.find("posts", "id", awaitReturn(app).getString("id"));
      assertEquals(SHOP, post.getString("shopId"));
      assertEquals("standard", post.getString("orderMode"));
      // The stored unit is not the English label that was tapped, so the form stores its own unit
      // value rather than the shown text.
      assertEquals("/ 项目", post.getString("unit"));
      // Company details is stored as the template id company.
      assertEquals("company", post.getString("selfServiceTemplateId"));
    }
  }

  @Test
  public void aDemandDraftIsSavedAndStaysWhileAGuestIsAskedToSignIn() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      App.signIn("2".repeat(64));
      app.open("/__native/publish?screen=C37&kind=demand&lang=en&theme=dark&entry=" + E);
      until(app, "Continue to budget & region");
      app.type("Title", "Audit for a bridge contract");
      app.tap("Category: Choose category");
      app.tap("Node operations");
      app.tap("Continue to budget & region");
      app.type("Minimum budget USD (optional)", "5000");
      // A maximum of 2000 below the minimum of 5000 must be refused on submit.
      app.type("Maximum budget USD (optional)", "2000");
      app.tap("Submit for review");
      until(app, "The maximum cannot be below the minimum.");
      app.type("Maximum budget USD (optional)", "9000");
      // Saving a draft is allowed even though submitting was refused, and it hands nothing back.
      app.tap("Save draft");
      until(app, "Draft saved.");
      assertTrue(app.newReturns().isEmpty());
      JSONObject draft = null;
      JSONArray posts = app.stub.list("posts");
      // The draft's id is not known, so it is found by its title; if no post matches, draft stays
      // null and the next line fails.
      for (int index = 0; index < posts.length(); index++) {
        if (posts.getJSONObject(index).getString("title").equals("Audit for a bridge contract")) draft = posts.getJSONObject(index);
      }
      assertEquals("bob_02", draft.getString("account"));
      assertEquals("draft", draft.getString("status"));
      assertEquals("5000", draft.getString("min"));
      assertEquals("9000", draft.getString("max"));
    }
    try (App app = App.start("/seed/shops.json")) {
      CookieManager.getInstance().removeAllCookies(null);
      // The my posts screen opened as a guest asks for sign-in.
      app.open("/__native/publish?screen=C39&lang=en&theme=dark&entry=" + E);
      until(app, "Sign in to post and manage resources");
      app.tap("Sign in");
      assertEquals("sign-in", last(app.newReturns()).getString("action"));
    }
  }

  @Test
  public void myPostsWithdrawRelistAndDelistWhichHidesItFromTheShop() throws Exception {
    try (App app = App.start("/seed/shops.json")) {
      App.signIn("1".repeat(64));
      app.open("/__native/publish?screen=C39&lang=en&theme=dark&entry=" + E);
      until(app, "Withdraw submission");
      app.tap("Withdraw submission");
      app.tap("Confirm");
      until(app, "Post status updated.");
      // The withdrawn post is the seeded one in review.
      assertEquals("withdrawn", app.stub.find("posts", "id", "post-1700000000004").getString("status"));
      // A stale version is refused and the list reloads.
      synchronized (app.stub.store) { app.stub.find("posts", "id", "post-1700000000005").put("version", 7); }
      app.tap("Relist");
      app.tap("Confirm");
      until(app, "The post changed.");
      // The refused relist left the post off.
      assertEquals("off", app.stub.find("posts", "id", "post-1700000000005").getString("status"));
      // Gives the list time to reload so the next relist uses the current version.
      app.waitSeconds(0.5);
      app.tap("Relist");
      app.tap("Confirm");
      until(app, "Post status updated.");
      assertEquals("live", app.stub.find("posts", "id", "post-1700000000005").getString("status"));
    }
    try (App app = App.start("/seed/shops.json")) {
      App.signIn("1".repeat(64));
      // A route with a post id opens that post's management view.
      app.open("/__native/publish?screen=C39&post=post-1700000000001&lang=en&theme=dark&entry=" + E);
      until(app, "Delist");
      app.tap("Delist");
      app.tap("Confirm");
      until(app, "Off sale");
      assertEquals("off", app.stub.find("posts", "id", "post-1700000000001").getString("status"));
      app.back();
      // Drains the back hand-off so it does not mix with later returns.
      app.newReturns();
      app.open(SHOP_PAGE);
      until(app, "Penetration test");
      // A delisted product no longer appears on its shop page, while another product still does.
      assertFalse(app.screen(), shown(app, "Smart contract audit"));
    }
  }

  // ---- parsers the jobs rest on -------------------------------------------------------------------

  @Test
  public void parsersRefuseRepliesThatDoNotFitTheRequest() throws Exception {
    JSONObject product = new JSONObject("{\"id\":\"post-1700000000001\",\"revision\":1,\"kind\":\"product\",\"status\":\"live\","
        + "\"title\":\"A\",\"description\":\"B\",\"categoryId\":\"audit\",\"catalogueCategoryId\":\"security\",\"country\":\"SG\","
        + "\"location\":\"\",\"currency\":\"USD\",\"unit\":\"\",\"price\":\"\",\"min\":\"\",\"max\":\"\",\"orderMode\":\"quote\",\"shopId\":\"" + SHOP + "\"}");
    JSONObject page = new JSONObject().put("ok", true).put("posts", new JSONArray().put(product)).put("nextBefore", JSONObject.NULL);
    // A products page whose posts all belong to the requested shop is accepted.
    assertEquals(1, new NativeShopData.Page(page, SHOP).products.size());
    // The same reply checked against another shop is refused.
    refused(() -> new NativeShopData.Page(page, "SHP-FFFFFFFFFFFFFFFFFF"));
    // A reply with a next-page cursor given here is refused.
    refused(() -> new NativeShopData.Page(new JSONObject(page.toString()).put("nextBefore", "post-1700000000000"), SHOP));

    JSONObject reviews = new JSONObject().put("ok", true).put("kind", "shop").put("id", SHOP)
        .put("summary", new JSONObject().put("count", 1).put("rating", "5.0"))
        .put("reviews", new JSONArray().put(new JSONObject().put("rating", 5).put("text", "Great"))).put("nextBefore", JSONObject.NULL);
    // A reviews page whose kind and id match the request is accepted.
    assertEquals(1, new NativeOrderReviewsData.Page(reviews, "shop", SHOP).reviews.size());
    refused(() -> new NativeOrderReviewsData.Page(new JSONObject(reviews.toString()).put("nextBefore", "RVW-1"), "shop", SHOP));
    refused(() -> new NativeOrderReviewsData.Page(reviews, "shop", "SHP-FFFFFFFFFFFFFFFFFF"));
    // A summary with a count of 0 and a rating of 4.0 is refused.
    refused(() -> new NativeOrderReviewsData.Summary(new JSONObject().put("count", 0).put("rating", "4.0")));

    JSONObject profile = new JSONObject().put("name", "N").put("description", "D").put("categoryId", "security");
    JSONObject owner = new JSONObject().put("ok", true).put("approvedLevel", "basic").put("shop", new JSONObject().put("id", SHOP)
        .put("version", 1).put("state", "published").put("selected", false).put("draft", profile).put("published", JSONObject.NULL));
    // A shop in state published with no published profile is refused.
    refused(() -> new NativeShopOwnerData.Snapshot(owner));
    // A profile with a translation into its own source language is refused.
    refused(() -> new NativeShopOwnerData.Profile(new JSONObject(profile.toString()).put("sourceLanguage", "en")
        .put("translations", new JSONObject().put("en", new JSONObject().put("name", "X")))));

    JSONObject receiving = new JSONObject().put("ok", true).put("version", 2).put("profile", new JSONObject().put("enabled", true)
        .put("sourceLanguage", "zh").put("instructions", new JSONObject().put("zh", "").put("en", "Pay"))
        .put("qr", new JSONObject().put("id", "ORQ-0123456789ABCDEF01").put("mime", "image/png").put("size", 10)));
    // An enabled profile whose source-language instructions are empty is refused.
    refused(() -> new NativeOrderReceivingData.Snapshot(receiving));
  }

  // ---- helpers ----------------------------------------------------------------------------------

  private interface Parse { Object run() throws JSONException; }

  /**
   * Passes only if parse throws JSONException; fail throws AssertionError, which the catch does
   * not take, so an accepted reply fails the test.
   */
  private static void refused(Parse parse) {
    try {
      parse.run();
      fail("accepted a reply that does not fit");
    } catch (JSONException expected) {
      // refused
    }
  }

  /** Signs in as the seed session whose token is 64 times the digit. */
  /** Waits (bounded) until the screen shows text, on screen or scrolled off it. */
  private static void until(App app, String text) throws InterruptedException {
    // Checks up to 50 times, 0.2 seconds apart, so about ten seconds at most; the assertion then
    // reports the whole screen text.
    for (int tries = 0; tries < 50 && !shown(app, text); tries++) app.waitSeconds(0.2);
    assertTrue("no \"" + text + "\" on:\n" + app.screen(), shown(app, text));
  }

  private static boolean shown(App app, String text) {
    return shown(app.activity.getWindow().getDecorView(), text);
  }

  /**
   * Walks the view tree depth first; any view not VISIBLE hides its whole subtree, and a text view
   * matches if its text contains the string anywhere.
   */
  private static boolean shown(View view, String text) {
    if (view.getVisibility() != View.VISIBLE) return false;
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) if (shown(((ViewGroup) view).getChildAt(index), text)) return true;
    }
    return false;
  }

  /**
   * Polls newReturns like until, returning the last entry of the first non-empty batch; last fails
   * the test if none arrives.
   */
  private static JSONObject awaitReturn(App app) throws InterruptedException {
    List<JSONObject> returns = app.newReturns();
    for (int tries = 0; tries < 50 && returns.isEmpty(); tries++) {
      app.waitSeconds(0.2);
      returns = app.newReturns();
    }
    return last(returns);
  }

  /**
   * Fails with a message when nothing was handed back instead of throwing an index error.
   */
  private static JSONObject last(List<JSONObject> returns) {
    assertFalse("nothing handed back to the page", returns.isEmpty());
    return returns.get(returns.size() - 1);
  }

  /**
   * The seeded shop's record in the stub, looked up fresh on each call.
   */
  private static JSONObject shop(App app) {
    return app.stub.find("shops", "id", SHOP);
  }

  /**
   * The first shop record owned by the given account.
   */
  private static JSONObject own(App app, String account) {
    return app.stub.find("shops", "account", account);
  }

  /** A real image file of the format, as a person picks it. */
  private static File image(String name, String format, int width, int height) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // Fills the image with 8-pixel squares in two alternating colours, so it has real content for
    // any format.
    for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, ((x / 8 + y / 8) % 2) == 0 ? 0xffffff : 0x1e2329);
    // The nanoTime prefix keeps files from separate calls apart in the shared temp directory.
    File file = new File(System.getProperty("java.io.tmpdir"), "shops-" + System.nanoTime() + "-" + name);
    file.deleteOnExit();
    ImageIO.write(image, format, file);
    return file;
  }
}
