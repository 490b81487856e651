/*
 * Drives the browse screens of the native preview through an App harness started on a seeded stub:
 * each test opens a /__native/ route with screen, language, theme and entry parameters, taps or
 * types by visible label, then checks the rendered texts or the records the stub stored. What a
 * screen hands back to the page is read through newReturns(), and last() asserts on the newest
 * result's action. Every direct edit of seeded data is made inside synchronized(app.stub.store).
 * The helpers at the end walk the decor view tree to collect texts or find a view by text or
 * content description.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Browsing: the catalogue, search, the plaza feed and events, opened as
 * the page opens them, against the stub's browse endpoints with the seed seed/browse.json. Native
 * graphics, so post media really decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class BrowseTest {
  /**
   * The entry value sent with every route this file opens.
   */
  static final String ENTRY = "0123456789abcdef0123456789abcdef";
  static final String SEED = "/seed/browse.json";
  /**
   * Ids of the seed's audit and GPU rental posts, compared against returned results and saved-item
   * entries.
   */
  static final String AUDIT = "post-1700000000005";
  static final String GPU = "post-1700000000004";

  // ---- catalogue -------------------------------------------------------------------------

  @Test
  public void catalogueGridOpensACategoryWhoseListSavesAndUnsavesProducts() throws Exception {
    // App is closed by try-with-resources, so each test ends its own instance when the block
    // exits.
    try (App app = App.start(SEED)) {
      // The star and order taps below act for a signed-in account; the guest test further down
      // gets a sign-in result for the same star instead.
      App.signIn("1".repeat(64));
      app.open("/__native/catalogue?screen=C08&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("Resource categories") && app.shows("Security & infrastructure"));
      app.newReturns();
      // The category tap is checked only through the open-category result it hands back; the list
      // screen is then opened directly by its own route.
      app.tap("Hardware");
      assertEquals("hardware", last(app, "open-category").getString("categoryId"));

      app.open("/__native/catalogue?screen=C09&category=hardware&lang=en&theme=dark&entry=" + ENTRY);
      // The hardware category holds the GPU rental but not the audit, which shows up only once the
      // All filter widens the list.
      assertTrue(app.screen(), app.shows("GPU hashrate rental") && !app.shows("Smart contract audit"));
      // The seed has the GPU rental saved (revision 3): the star removes it, then saves it again.
      app.tap("Remove from saved items");
      // Each accepted write of the favourites record raises its revision by one: the seed's 3
      // becomes 4 after this removal.
      assertEquals(4, favorites(app).getInt("revision"));
      assertEquals(0, favorites(app).getJSONArray("items").length());
      // Saving again makes the GPU rental the only item, at index 0, and the star goes back to its
      // remove label.
      app.tap("Save item");
      assertEquals(GPU, favorites(app).getJSONArray("items").getJSONObject(0).getString("id"));
      assertTrue(app.screen(), app.shows("Remove from saved items"));

      app.tap("All");
      // All widens the list to the audit, while the retired bundle stays out of it.
      assertTrue(app.screen(), app.shows("Smart contract audit") && !app.shows("Retired audit bundle"));
      app.newReturns();
      app.tap("Smart contract audit");
      assertEquals(AUDIT, last(app, "open-product").getString("id"));
    }
  }

  @Test
  public void resourceDetailShowsMediaAndReviewsSavesAndOrders() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn("1".repeat(64));
      app.open("/__native/catalogue?screen=C38&post=" + AUDIT + "&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("Smart contract audit") && app.shows("1500 USD / project"));
      // The media bytes came from the stub and decoded into the stage.
      ImageView picture = (ImageView) byDescription(app.activity.getWindow().getDecorView(), "Image 1");
      assertTrue(picture.getDrawable() instanceof BitmapDrawable);
      // all() walks the whole tree, so rating rows scrolled below the visible area still count.
      List<String> all = all(app);
      assertTrue(all.toString(), all.contains("4.5 / 5 · 2 reviews") && all.contains("Thorough report, delivered early."));

      app.tap("Save item");
      // The seed's GPU rental stays at index 0 and the audit is appended after it, so the list now
      // has two entries.
      JSONArray items = favorites(app).getJSONArray("items");
      assertEquals(2, items.length());
      assertEquals(AUDIT, items.getJSONObject(1).getString("id"));
      app.newReturns();
      // Ordering is handed back to the page as an open-order result that names the post.
      app.tap("Review and order");
      JSONObject order = last(app, "open-order");
      assertEquals(AUDIT, order.getString("post"));
    }
  }

  @Test
  public void reviewsPageTwentyAtATime() throws Exception {
    try (App app = App.start(SEED)) {
      // Store edits are made under the store's monitor, like every other stub edit in this file.
      synchronized (app.stub.store) {
        // Adds 21 ratings of 3 with falling "at" values, so a higher index is an older entry.
        for (int index = 0; index < 21; index++) {
          app.stub.list("reviews").put(new JSONObject().put("kind", "product").put("id", AUDIT)
              .put("rating", 3).put("text", "Review number " + index).put("at", 1700000100000L - index));
        }
      }
      app.open("/__native/catalogue?screen=C38&post=" + AUDIT + "&lang=en&theme=dark&entry=" + ENTRY);
      List<String> first = all(app);
      // With the seed's two ratings averaging 4.5 (sum 9), 21 more threes give 63 + 9 = 72 over 23
      // entries, 72 / 23 ≈ 3.13, shown as 3.1; the first page ends at number 17.
      assertTrue(first.toString(), first.contains("3.1 / 5 · 23 reviews") && first.contains("Review number 17")
          && !first.contains("Review number 18"));
      // The second page brings the rest, numbers 18 to 20 and the seed's "Good findings.", and
      // offers no further page.
      app.tap("Load more reviews");
      List<String> second = all(app);
      assertTrue(second.toString(), second.contains("Review number 20") && second.contains("Good findings."));
      assertFalse(second.contains("Load more"));
    }
  }

  @Test
  public void catalogueLoadsMorePagesAndRetriesARevisionConflictOnce() throws Exception {
    try (App app = App.start(SEED)) {
      synchronized (app.stub.store) {
        // Ids are built by appending the index, so index 10 gives post-1700000000110 and index 30
        // gives post-1700000000130.
        for (int index = 10; index < 31; index++) {
          app.stub.list("posts").put(new JSONObject().put("id", "post-17000000001" + index).put("revision", 1)
              .put("kind", "product").put("status", "live").put("title", "Validator " + index).put("description", "")
              .put("categoryId", "node").put("country", "DE").put("unit", "按量报价").put("orderMode", "quote"));
        }
      }
      App.signIn("1".repeat(64));
      app.open("/__native/catalogue?screen=C09&category=hardware&lang=en&theme=dark&entry=" + ENTRY);
      // The first page reaches Validator 11 but not 10; the next page holds Validator 10 and the
      // seed's GPU rental, and offers no further page.
      assertTrue(all(app).contains("Validator 11") && !all(app).contains("Validator 10"));
      app.tap("Load more");
      assertTrue(all(app).toString(), all(app).contains("Validator 10") && all(app).contains("GPU hashrate rental"));
      assertFalse(all(app).contains("Load more"));

      // Another device saved something meanwhile: the first write meets a 409 and is sent again.
      synchronized (app.stub.store) { favorites(app).put("revision", 9); }
      app.tap("Remove from saved items");
      // The retried write lands on revision 9 and raises it to 10.
      assertEquals(10, favorites(app).getInt("revision"));
      assertEquals(0, favorites(app).getJSONArray("items").length());
    }
  }

  @Test
  public void catalogueRefusalsAndAGuestStarAskForTheRightThing() throws Exception {
    try (App app = App.start(SEED)) {
      // Not signed in, so the star below ends in a sign-in result.
      app.open("/__native/catalogue?screen=C09&category=hardware&lang=en&theme=dark&entry=" + ENTRY);
      app.newReturns();
      // last() asserts the newest result's action is sign-in; its return value is not needed.
      app.tap("Save item");
      last(app, "sign-in");

      // A post that is not live is a 404: unavailable, with no retry.
      app.open("/__native/catalogue?screen=C38&post=post-1700000000001&lang=en&theme=dark&entry=" + ENTRY);
      // The unavailable state offers no Retry, unlike the failure states elsewhere in this file.
      assertTrue(app.screen(), app.shows("Resource unavailable") && !app.shows("Retry"));
      app.back();

      // Without the catalogue feature the session read fails the list with a reconnect offer.
      synchronized (app.stub.store) {
        // put replaces the whole signed-out feature list with this one entry rather than adding to
        // it.
        app.stub.store.getJSONObject("features").put("signedOut", new JSONArray().put("plazaPublications"));
      }
      app.open("/__native/catalogue?screen=C08&lang=en&theme=dark&entry=" + ENTRY);
      // The list screen fails with a message and a Reconnect offer instead of an empty grid.
      assertTrue(app.screen(), app.shows("The resource catalogue is unavailable.") && app.shows("Reconnect"));
    }
  }

  // ---- search ----------------------------------------------------------------------------

  @Test
  public void searchFindsProductsShopsAndDiscoveryContentAndSavesAProduct() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn("1".repeat(64));
      // Signed in, so the Save tap below writes alice_01's favourites.
      app.open("/__native/search?screen=C60&lang=en&theme=dark&entry=" + ENTRY);
      app.type("Search across NO1", "audit");
      // One query returns three kinds at once: a product, a shop and a discovery item.
      assertTrue(app.screen(), app.shows("3 results") && app.shows("Smart contract audit") && app.shows("Audit Lab")
          && app.shows("Binance audit report published"));
      app.tap("Save");
      // The GPU rental from the seed keeps index 0, so the newly saved audit sits at index 1.
      assertEquals(AUDIT, favorites(app).getJSONArray("items").getJSONObject(1).getString("id"));
      assertTrue(app.screen(), app.shows("Unsave"));

      // The Plaza tab narrows results to the shop and drops the product.
      app.tap("Plaza");
      assertTrue(app.screen(), app.shows("Audit Lab") && !app.shows("Smart contract audit"));
      app.newReturns();
      app.tap("Audit Lab");
      // An opened search result carries its kind and id, here a shop with its SHP- id.
      JSONObject opened = last(app, "open-result");
      assertEquals("shop", opened.getString("kind"));
      assertEquals("SHP-0123456789ABCDEF01", opened.getString("id"));
    }
  }

  @Test
  public void searchMarksMissingSourcesPartialAndSendsAGuestStarToSignIn() throws Exception {
    try (App app = App.start(SEED)) {
      synchronized (app.stub.store) {
        // Removing these four seeded feeds leaves search with sources that cannot answer, so
        // results are marked partial.
        for (String feed : new String[] {"markets", "exchanges", "institutions", "news"}) app.stub.store.remove(feed);
      }
      app.open("/__native/search?screen=C60&lang=en&theme=dark&entry=" + ENTRY);
      app.type("Search across NO1", "validator");
      // The partial banner comes with Retry, while results from sources that did answer still
      // show, such as the demand post.
      assertTrue(app.screen(), app.shows("Some sources are unavailable") && app.shows("Need a node operator")
          && app.shows("Retry"));
      // The Explore tab leaves out the demand post; All brings it back.
      app.tap("Explore");
      assertFalse(app.screen(), app.shows("Need a node operator"));
      app.tap("All");
      app.newReturns();
      app.tap("Need a node operator");
      // A demand post opens as an open-result of kind demand.
      assertEquals("demand", last(app, "open-result").getString("kind"));

      // The same search opened without a session: the star asks for sign-in instead of saving.
      app.open("/__native/search?screen=C60&lang=en&theme=dark&entry=" + ENTRY);
      app.type("Search across NO1", "audit");
      app.newReturns();
      app.tap("Save");
      last(app, "sign-in");
    }
  }

  @Test
  public void aSaveTappedAsTheAppGoesToTheBackgroundStillLands() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn("1".repeat(64));
      app.open("/__native/search?screen=C60&lang=en&theme=dark&entry=" + ENTRY);
      app.type("Search across NO1", "audit");
      // The stub answers the save's session check only once the app has paused.
      synchronized (app.stub.store) {
        // The click and the pause both happen while the store monitor is held, before the stub can
        // answer any store read.
        byDescription(app.activity.getWindow().getDecorView(), "Save").performClick();
        app.controller.pause();
      }
      // Gives the app a second in the paused state before resuming.
      app.waitSeconds(1);
      app.controller.resume();
      // The save still completes after resume: the button turns to Unsave and the audit sits at
      // index 1 after the seed's item.
      app.waitFor("Unsave");
      assertEquals(AUDIT, favorites(app).getJSONArray("items").getJSONObject(1).getString("id"));
    }
  }

  // ---- plaza -----------------------------------------------------------------------------

  @Test
  public void plazaFeedFiltersSortsAndOpensPostsAndShops() throws Exception {
    try (App app = App.start(SEED)) {
      // Opened without signing in.
      app.open("/__native/plaza?screen=C36&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("Need a node operator") && app.shows("Wallet app developer"));
      app.tap("Region: All");
      // The region choice opens as a dialog whose ListView items are region codes.
      ListView regions = App.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
      for (int index = 0; index < regions.getAdapter().getCount(); index++) {
        // Clicks the row whose item equals SG; if none does, nothing is clicked and the assertion
        // below fails.
        if ("SG".equals(regions.getAdapter().getItem(index))) shadowOf(regions).performItemClick(index);
      }
      // Short wait for the filtered feed before its texts are checked.
      app.waitSeconds(0.2);
      assertTrue(app.screen(), app.shows("Need a node operator") && !app.shows("Wallet app developer"));

      // The Sell resources tab lists products, both the audit and the GPU rental.
      app.tap("Sell resources");
      assertTrue(app.screen(), app.shows("Smart contract audit") && app.shows("GPU hashrate rental"));
      // Category and sort open as popup windows, so choose() picks from the latest popup instead
      // of a dialog.
      app.tap("Category: Category");
      choose("Hashrate rental");
      app.tap("Choose sort order");
      choose("Newest");
      app.waitSeconds(0.2);
      // Under Hashrate rental sorted by Newest, only the GPU rental remains and the sort button
      // shows its choice.
      assertTrue(app.screen(), app.shows("Newest") && app.shows("GPU hashrate rental") && !app.shows("Smart contract audit"));
      app.newReturns();
      app.tap("GPU hashrate rental");
      assertEquals(GPU, last(app, "open-post").getString("id"));

      // Reopened fresh so the Providers tab starts from the default filters.
      app.open("/__native/plaza?screen=C36&lang=en&theme=dark&entry=" + ENTRY);
      app.tap("Providers");
      assertTrue(app.screen(), app.shows("Audit Lab") && app.shows("Node Works"));
      app.newReturns();
      app.tap("Node Works");
      // A provider row opens as an open-shop result carrying the shop id.
      assertEquals("SHP-ABCDEF0123456789AB", last(app, "open-shop").getString("id"));
    }
  }

  @Test
  public void plazaShowsAListingThatChangedUnderItsCursor() throws Exception {
    try (App app = App.start(SEED)) {
      synchronized (app.stub.store) {
        // Adds 25 live demand posts, ids post-1700000000210 to post-1700000000234.
        for (int index = 10; index < 35; index++) {
          app.stub.list("posts").put(new JSONObject().put("id", "post-17000000002" + index).put("revision", 1)
              .put("kind", "demand").put("status", "live").put("title", "Request " + index).put("description", "")
              .put("categoryId", "dev").put("country", "US"));
        }
      }
      app.open("/__native/plaza?screen=C36&lang=en&theme=dark&entry=" + ENTRY);
      // The 25th row is the cursor of the next page; it is taken down before "Load more".
      synchronized (app.stub.store) { app.stub.find("posts", "id", "post-1700000000210").put("status", "off"); }
      app.tap("Load more");
      // all() reads every row, so the notice is found even if it lies below the visible area.
      assertTrue(all(app).toString(), all(app).contains("Listings changed. Refresh the list."));
    }
  }

  // ---- events ----------------------------------------------------------------------------

  @Test
  public void eventsListDetailCityAndRegistrationLink() throws Exception {
    try (App app = App.start(SEED)) {
      // The list shows in-person events first; the online meetup appears only under its own tab.
      app.open("/__native/events?screen=C62&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("Web3 Builders Summit") && app.shows("London DeFi Night") && !app.shows("ZK Online Meetup"));
      // Online events swaps the list: the meetup shows and the London event does not.
      app.tap("Online events");
      assertTrue(app.screen(), app.shows("ZK Online Meetup") && !app.shows("London DeFi Night"));
      app.newReturns();
      app.tap("ZK Online Meetup");
      assertEquals("zk-online-meetup", last(app, "open-event").getString("id"));

      app.open("/__native/events?screen=C63&eventId=web3-builders-summit-dubai&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("Madinat Jumeirah") && app.shows("Two-day conference for builders."));
      app.tap("Register on official site");
      // getNextStartedActivity returns the activity the link tap started, so its data string is
      // the registration address.
      Intent link = shadowOf(app.activity).getNextStartedActivity();
      assertNotNull(link);
      assertEquals("https://summit.web3builders.org/tickets", link.getDataString());
      app.newReturns();
      // Explore Dubai hands the city back to the page as an open-city result.
      app.tap("Explore Dubai");
      assertEquals("dubai", last(app, "open-city").getString("id"));

      // The city view filters the list to London's events only.
      app.open("/__native/events?screen=C64&city=london&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("London DeFi Night") && !app.shows("Web3 Builders Summit"));
    }
  }

  @Test
  public void eventsRefuseABadListAndCheckTheLinkAgain() throws Exception {
    try (App app = App.start(SEED)) {
      // One event with a plain-http site rejects the whole list; Retry reads it again.
      synchronized (app.stub.store) { app.stub.find("events", "id", "zk-online-meetup").put("site", "http://zk-meetup.org/"); }
      // The detail of a different event fails too, because the detail is read from the same
      // refused list.
      app.open("/__native/events?screen=C63&eventId=web3-builders-summit-dubai&lang=en&theme=dark&entry=" + ENTRY);
      assertTrue(app.screen(), app.shows("Could not refresh events. Try again.") && !app.shows("Web3 Builders Summit"));
      // The https address is put back first, so the Retry below reads a list the screen accepts.
      synchronized (app.stub.store) { app.stub.find("events", "id", "zk-online-meetup").put("site", "https://zk-meetup.org/"); }
      app.tap("Retry");
      assertTrue(app.screen(), app.shows("Web3 Builders Summit") && !app.shows("Could not refresh events. Try again."));

      // Registration closes after the page was drawn: the fresh list no longer offers the link.
      synchronized (app.stub.store) { app.stub.find("events", "id", "web3-builders-summit-dubai").put("registrationClosed", true); }
      // The link tap reads the event list again before opening anything.
      app.tap("Register on official site");
      assertTrue(app.screen(), app.shows("The event or participation status changed. Check it before continuing."));
      // No activity is started, so no browser opens for a closed registration.
      assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
    }
  }

  @Test
  public void eventsShowPublishedTextWithCarriageReturnLineBreaks() throws Exception {
    try (App app = App.start(SEED)) {
      synchronized (app.stub.store) {
        // The content array holds two entries, and only the second one carries a CRLF line break.
        app.stub.find("events", "id", "web3-builders-summit-dubai").put("content",
            new JSONArray().put("面向开发者的两日大会。").put("Two-day conference\r\nfor builders."));
      }
      app.open("/__native/events?screen=C63&eventId=web3-builders-summit-dubai&lang=en&theme=dark&entry=" + ENTRY);
      // The CRLF arrives on screen as a single newline between the two parts.
      assertTrue(app.screen(), app.shows("Two-day conference\nfor builders.") && app.shows("Madinat Jumeirah"));
    }
  }

  // ---- helpers -------------------------------------------------------------------------------

  /** Signs alice_01 in with the seed's session. */
  private static JSONObject favorites(App app) throws Exception {
    // Finds alice_01's favourites record by its account field; tests also put into the object this
    // returns and expect the stub to see the change.
    return app.stub.find("favorites", "account", "alice_01");
  }

  /** The last result handed back to the page, which must carry this action. */
  private static JSONObject last(App app, String action) throws Exception {
    // Reads everything handed back since the previous newReturns() call; tests call newReturns()
    // right before a tap so what follows belongs to that tap.
    List<JSONObject> returns = app.newReturns();
    assertFalse("nothing handed back", returns.isEmpty());
    JSONObject result = returns.get(returns.size() - 1);
    // The message prints the whole result when the action is not the expected one.
    assertEquals(result.toString(), action, result.getString("action"));
    return result;
  }

  /** Taps a choice of the shown dropdown. */
  private static void choose(String label) {
    // The newest popup the application shadow has seen, which must still be showing.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup != null && popup.isShowing());
    // Found by exact text inside the popup's content view; a missing label fails with the label as
    // its message.
    View choice = byText(popup.getContentView(), label);
    assertNotNull(label, choice);
    choice.performClick();
  }

  /** The texts of every shown view, on screen or scrolled away. */
  private static List<String> all(App app) {
    // Starts at the decor view so dialogs are not included, only the activity window.
    return all(app.activity.getWindow().getDecorView());
  }

  private static List<String> all(View view) {
    List<String> texts = new ArrayList<>();
    // A view that is not VISIBLE is skipped together with all its children, so GONE or INVISIBLE
    // rows add nothing.
    if (view.getVisibility() != View.VISIBLE) return texts;
    // TextViews with empty text are left out, so the list holds only text a user could read.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      // Children are visited in order, so texts come out depth-first in layout order.
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts.addAll(all(((ViewGroup) view).getChildAt(index)));
    }
    return texts;
  }

  private static View byText(View view, String text) {
    // Exact match on the full text; the first match in depth-first order wins.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = byText(((ViewGroup) view).getChildAt(index), text);
        if (found != null) return found;
      }
    }
    // No match anywhere in the subtree gives null.
    return null;
  }

  private static View byDescription(View view, String text) {
    // A null content description is compared as an empty one, so views without a description never
    // match a non-empty label.
    if (text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = byDescription(((ViewGroup) view).getChildAt(index), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
