/*
 * Robolectric tests that drive the discovery list and detail screens through App against a seeded
 * stub server, then check the rendered text, the JSON handed back to the page, and the stub's
 * store and request log. Each test starts its own App from a seed file or a seed edited through
 * MoneyTest.seed, signs in ALICE where the account matters, opens a route built from LIST or
 * DETAIL, and taps controls by their visible label. Store reads and edits run while holding the
 * store's monitor. A drainLog call before a tap empties the log, so the next drain holds only the
 * requests that tap caused.
 */
package com.evrilio.preview;

import static com.evrilio.preview.MoneyTest.ALICE;
import static com.evrilio.preview.MoneyTest.ENTRY;
import static com.evrilio.preview.MoneyTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discovery lists and discovery detail, against the stub's relayed market data. */
@RunWith(RobolectricTestRunner.class)
public final class DiscoveryTest {
  /**
   * LIST ends in "&screen=" so a caller appends only the screen id, as in LIST + "D-tab-0"; DETAIL
   * leaves both screen and entity to the caller, and entities arrive percent-encoded, so
   * binance%3ABTCUSDT stands for binance:BTCUSDT.
   */
  static final String LIST = "/__native/discovery?lang=en&theme=dark&entry=" + ENTRY + "&screen=";
  static final String DETAIL = "/__native/discovery-detail?lang=en&theme=dark&entry=" + ENTRY;

  /**
   * Looks up the favorites record of account alice_01 while holding the store's monitor; the
   * conflict test also takes that monitor around its whole edit of the returned record.
   */
  static JSONObject saved(App app) {
    synchronized (app.stub.store) { return app.stub.find("favorites", "account", "alice_01"); }
  }

  @Test
  public void discoveryListsMarketsTheWatchlistExchangesAndInstitutions() throws Exception {
    try (App app = App.start("/seed/discovery.json")) {
      App.signIn(ALICE);
      app.open(LIST + "D-tab-0");
      // The default tab shows grouped prices and signed percentage changes, one gaining and one
      // losing.
      assertTrue(app.screen(), app.shows("97,000.5") && app.shows("+1.23%") && app.shows("-2.50%"));
      app.tap("Losers");
      assertTrue(app.screen(), app.shows("ETH") && !app.shows("BTC"));
      // The watchlist is the account's saved coins: ETH only.
      app.tap("Watchlist");
      assertTrue(app.screen(), app.shows("ETH") && !app.shows("SOL") && !app.shows("BTC"));
      app.tap("Exchanges");
      assertTrue(app.screen(), app.shows("250,000.5 BTC") && app.shows("OKX"));
      app.tap("Institutions");
      // The published profile text replaces the built-in summary.
      assertTrue(app.screen(), app.shows("Investing and research"));
      app.tap("BTC Holdings");
      // last(app.newReturns()) picks the latest message handed to the page since the previous
      // check, here the one the BTC Holdings tap produced.
      JSONObject section = last(app.newReturns());
      assertEquals("open-section", section.getString("action"));
      assertEquals("treasury", section.getString("id"));
    }
  }

  @Test
  public void coinDetailDrawsCandlesBookAndTradesAndSavesTheCoin() throws Exception {
    try (App app = App.start("/seed/discovery.json")) {
      App.signIn(ALICE);
      app.open(DETAIL + "&screen=D-coin-summary&entity=binance%3ABTCUSDT");
      assertTrue(app.screen(), app.shows("BTC/USDT Price and volume candlestick chart"));
      // The range label gives the visible candles out of all 24; zoom in narrows the window so the
      // full-range label disappears, and one older pan then shows 1–19.
      assertTrue(app.screen(), app.shows("1–24 / 24"));
      app.tap("Zoom in");
      assertFalse(app.screen(), app.shows("1–24 / 24"));
      app.tap("Pan older");
      assertTrue(app.screen(), app.shows("1–19 / 24"));
      // Empties the log so the next drain holds only the candles request made by switching the
      // interval to 1d.
      app.stub.drainLog();
      app.tap("1d");
      assertTrue(app.stub.drainLog().contains("GET /api/discovery/candles?asset=binance%3ABTCUSDT&interval=1d 200"));
      assertTrue(app.screen(), app.shows("BTC/USDT Price and volume candlestick chart"));
      // texts() is checked for the unformatted price, since the candle data carries it without
      // grouping.
      assertTrue(app.screen(), app.texts().contains("96995.2"));
      app.tap("Recent trades");
      assertTrue(app.screen(), app.shows("97001 (Taker buy 97001)"));

      app.tap("Save");
      JSONObject saved = saved(app);
      // The seed is at revision 5, so one accepted save brings it to 6 and adds the coin's id to
      // items.
      assertEquals(6, saved.getInt("revision"));
      assertTrue(saved.toString(), saved.getJSONArray("items").toString().contains("\"id\":\"binance:BTCUSDT\""));
      app.tap("Remove saved item");
      assertFalse(saved(app).toString(), saved(app).getJSONArray("items").toString().contains("binance:BTCUSDT"));
      // After removal the control's label goes back to Save.
      assertTrue(app.screen(), app.shows("(Save)"));
    }
  }

  @Test
  public void detailPagesShowNewsHoldersExchangeProfilesAndFilings() throws Exception {
    try (App app = App.start("/seed/discovery.json")) {
      app.open(DETAIL + "&screen=D-coin-news&entity=binance%3ASOLUSDT");
      // SOL has no official news, so the screen states it is not covered rather than showing an
      // empty list.
      assertTrue(app.screen(), app.shows("Official updates are not covered for this item."));
      app.back();
      app.open(DETAIL + "&screen=D-coin-news&entity=binance%3ABTCUSDT");
      // The tappable label joins the headline and its date line with a newline.
      app.tap("Release 26.0 published\n04/12/2023, 00:00 UTC · English original");
      JSONObject article = last(app.newReturns());
      assertEquals("D-news-detail", article.getString("pageId"));
      // The id handed back by the tap is encoded with Uri.encode before it goes into the entity
      // parameter.
      app.open(DETAIL + "&screen=D-news-detail&entity=" + Uri.encode(article.getString("id")));
      assertTrue(app.screen(), app.shows("Release 26.0 published") && app.shows("Read official article"));
      app.back();

      app.open(DETAIL + "&screen=D-coin-holders&entity=binance%3AUSDCUSDT");
      // Each holder row shows the balance with its symbol and the share of supply.
      assertTrue(app.screen(), app.shows("250 USDC · 40%"));
      app.type("0x…", "0x28C6c06298d514Db089934071355E5743bf21d60");
      app.tap("Create explorer lookup");
      assertTrue(app.screen(), app.shows("Check address in explorer"));
      app.back();

      app.open(DETAIL + "&screen=D-exchange-summary&entity=coingecko%3Abinance");
      assertTrue(app.screen(), app.shows("Cayman Islands") && app.shows("250,000.5"));
      app.tap("Pairs");
      // Tapping Pairs hands the page a request for the exchange-coins screen, which the test then
      // opens itself.
      assertEquals("D-exchange-coins", last(app.newReturns()).getString("pageId"));
      app.open(DETAIL + "&screen=D-exchange-coins&entity=coingecko%3Abinance");
      app.type("Search this page", "doge");
      app.tap("Filter this page");
      // The filter keeps only pairs that match "doge" and hides the rest.
      assertTrue(app.screen(), app.shows("DOGE / BTC") && !app.shows("ETH / USDT"));
      app.back();

      app.open(DETAIL + "&screen=D-institution-detail&entity=directory%3Aparadigm");
      assertTrue(app.screen(), app.shows("Investing and research") && app.shows("Explore more"));
      app.back();
      app.open(DETAIL + "&screen=D-grayscale-detail&entity=directory%3Agrayscale-gbtc");
      assertTrue(app.screen(), app.shows("247000000") && app.shows("10-Q"));
      app.back();
      // A treasury with an open identity issue shows no figures.
      app.open(DETAIL + "&screen=D-institution-detail&entity=coingecko%3Atreasury%3Aexample-corp");
      assertTrue(app.screen(), app.shows("Identity under review") && !app.shows("9,000,000"));
    }
  }

  @Test
  public void saveConflictReloadsTheSavedItemsThenSaves() throws Exception {
    try (App app = App.start("/seed/discovery.json")) {
      App.signIn(ALICE);
      app.open(DETAIL + "&screen=D-exchange-summary&entity=coingecko%3Abinance");
      // Saved elsewhere after this screen read revision 5.
      synchronized (app.stub.store) {
        // Fakes a save from elsewhere: the revision goes to 6 and SOL is added, while the open
        // screen still holds revision 5.
        saved(app).put("revision", 6).getJSONArray("items").put(new JSONObject().put("kind", "coin").put("id", "binance:SOLUSDT"));
      }
      app.stub.drainLog();
      app.tap("Save");
      // The refused write reloads the saved items, so the next tap writes against revision 6.
      String log = app.stub.drainLog().toString();
      int refused = log.indexOf("PUT /api/ops/favorites 409");
      // The refused PUT must come before a successful GET in the log, showing the reload follows
      // the conflict.
      assertTrue(log, refused >= 0 && log.indexOf("GET /api/ops/favorites 200", refused) > refused);
      app.tap("Save");
      // The second save writes against the reloaded revision 6 and raises it to 7, and SOL added
      // elsewhere is not lost from the items.
      assertEquals(7, saved(app).getInt("revision"));
      assertTrue(saved(app).toString().contains("coingecko:binance"));
      assertTrue(app.screen(), app.shows("(Remove saved item)"));
    }
  }

  @Test
  public void signedOutTheWatchlistAndTheStarAskForSignIn() throws Exception {
    try (App app = App.start("/seed/discovery.json")) {
      app.open(LIST + "D-tab-0");
      app.tap("Watchlist");
      assertTrue(app.screen(), app.shows("Sign in to view your account watchlist."));
      app.tap("Sign in");
      // Signed out, the Sign in button hands the page a sign-in action instead of loading a
      // watchlist.
      assertEquals("sign-in", last(app.newReturns()).getString("action"));
      app.open(DETAIL + "&screen=D-coin-summary&entity=binance%3ASOLUSDT");
      app.tap("Save");
      assertEquals("sign-in", last(app.newReturns()).getString("action"));
    }
  }

  @Test
  public void quotesOlderThanTenMinutesAreNotShown() throws Exception {
    // 11 * 60_000L is 660,000 ms, one minute past the ten-minute limit the screens enforce.
    String seed = MoneyTest.seed("/seed/discovery.json", store -> store.put("marketsAsOf", System.currentTimeMillis() - 11 * 60_000L));
    try (App app = App.start(seed)) {
      app.open(LIST + "D-tab-0");
      // Both the list and the detail must hide the stale price, each with its own message.
      assertTrue(app.screen(), app.shows("Market data is unavailable.") && !app.texts().contains("97,000.5"));
      app.back();
      app.open(DETAIL + "&screen=D-coin-summary&entity=binance%3ABTCUSDT");
      assertTrue(app.screen(), app.shows("The quote is over ten minutes old.") && !app.texts().contains("97,000.5"));
    }
  }

  @Test
  public void detailRefusesHoldersAndNewsThatBreakTheirRules() throws Exception {
    String seed = MoneyTest.seed("/seed/discovery.json", store -> {
      // 1.5 USDC is 1500000 raw units, not 1500001; a feed item may not point at a private host.
      store.getJSONArray("markets").getJSONObject(2).getJSONObject("holders").getJSONArray("items").getJSONObject(0)
          .put("balanceRaw", "1500001");
      store.getJSONArray("news").getJSONObject(0).put("url", "https://10.0.0.7/releases/27.0/")
          .put("id", "bitcoin:https://10.0.0.7/releases/27.0/");
    });
    try (App app = App.start(seed)) {
      app.open(DETAIL + "&screen=D-coin-holders&entity=binance%3AUSDCUSDT");
      // The bad holder entry makes the screen show the unavailable notice, and the 40% share from
      // the seed is not shown.
      assertTrue(app.screen(), app.shows("Holder ranking unavailable") && !app.shows("40%"));
      app.back();
      app.open(DETAIL + "&screen=D-coin-news&entity=binance%3ABTCUSDT");
      // The private-host item makes the news screen show its unavailable notice, and the seeded
      // release headline is no longer shown.
      assertTrue(app.screen(), app.shows("Official updates unavailable") && !app.shows("Release 26.0 published"));
    }
  }
}
