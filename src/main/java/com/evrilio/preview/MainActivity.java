/*
 * Hosts the customer web page in a WebView and lays native screens over it whenever the page
 * navigates to a same-origin /__native path. Opening takes two steps: the route is parsed and
 * queued, then the page is asked through evaluateJavascript for that screen's state, and the
 * screen is added above the WebView only when the answer is valid; currentNative names the single
 * screen that is current. When a screen hands a result back, beginNativeReturn dispatches a return
 * event and polls a random window property until the page reports done or error. The return then
 * keeps the screen, reveals a prepared next screen, or fails and offers a retry. Generation
 * counters void the callbacks of superseded requests, per-screen memories outlive closing and
 * configuration changes, and the picker fields are checked against one another so a native picker
 * is refused while another request is pending.
 */
package com.evrilio.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request codes that onActivityResult uses to route results. Code 2 is not declared here but is
   * checked there for the chat attachment save picker, so a new code has to avoid every value from
   * 1 to 5 to keep results from reaching the wrong handler.
   */
  private static final int PICK_FILE = 1;
  private static final int PICK_THREAD_FILE = 3;
  private static final int SAVE_THREAD_FILE = 4;
  private static final int PICK_PRIMARY_FILE = 5;
  /**
   * Window, root and WebView background. rgb(24, 26, 32) is hex 18 1a 20, the same colour
   * setNativeTheme parses for the dark theme, so switching a screen to dark leaves the root
   * exactly as it started.
   */
  private static final int BACKGROUND = Color.rgb(24, 26, 32);
  /**
   * Top container: the WebView at the bottom, native screens added above it at full size, and the
   * error overlay on top. On API 30+ its padding carries the system bar, cutout and keyboard
   * insets, and finishNativeReturn subtracts that padding when it measures a prepared screen.
   */
  private FrameLayout root;
  private WebView web;
  /**
   * Error overlay while one is shown. A non-null value stops native routes from opening and the
   * attachment saver from connecting, turns page back handling into finish(), and makes showError
   * refuse to add a second overlay.
   */
  private View error;
  /**
   * Server origin read from resources and accepted only by validOrigin. sameOrigin compares every
   * page, link and intercepted request against its scheme, host and effective port, so it must not
   * change after onCreate.
   */
  private Uri origin;
  /**
   * Created only once the origin is valid; it is then paused, resumed and closed together with the
   * activity, and every call is guarded because it stays null after a configuration error.
   */
  private NativePresence presence;
  /**
   * Callback from the page's file input. It must be answered exactly once, so completeFilePicker
   * clears the field before invoking it, and onShowFileChooser answers an older one with null
   * before replacing it.
   */
  private ValueCallback<Uri[]> filePicker;
  /**
   * Primary panel waiting for a PICK_PRIMARY_FILE result; while it is non-null every other picker
   * is refused. primaryFileSelectionId is the tag that primaryFileChosen uses to pick the panel
   * method that gets the result, such as order-pick: followed by a ticket.
   */
  private NativePrimaryPanel primaryFilePicker;
  private String primaryFileSelectionId;
  /**
   * Camera output uri offered in the QR chooser. When that chooser returns OK with no document,
   * this uri is taken as the chosen image. Every replacement or teardown first passes the old
   * value to NativeScanProvider.discard.
   */
  private Uri primaryCaptureUri;
  /**
   * Thread screen waiting for an attachment pick. threadSavePicker and threadSaveTicket hold the
   * screen and ticket of a pending save destination request. All three are cleared before a result
   * is delivered, so a repeated result finds no target.
   */
  private NativeThreadScreen threadFilePicker;
  private NativeThreadScreen threadSavePicker;
  private String threadSaveTicket;
  private ChatAttachmentSave attachmentSave;
  /**
   * True between onResume and onPause. Document results that arrive while it is false are parked
   * in the pending runnables and run on the next resume; a screen created while it is false is
   * paused right after creation.
   */
  private boolean resumed;
  /**
   * Set while the page is being asked to handle back, so repeated back presses do not stack script
   * calls before the first answer arrives.
   */
  private boolean backPending;
  /**
   * Routes restored from the saved Bundle in onCreate. onPageFinished opens them once the restored
   * customer page has loaded, taking the catalogue route first, and clears each one before opening
   * it.
   */
  private NativeAccountRoute pendingNativeAccount;
  private boolean pendingNativeParent;
  private NativeCatalogueRoute pendingNativeCatalogue;
  private NativeAccountScreen nativeAccount;
  /**
   * Saved-items UI state kept while no account screen is open; createAccount restores it into the
   * next saved-items account screen, and returns and config changes refresh it from the live
   * screen.
   */
  private NativeAccountScreen.SavedUiState savedFavoritesUi;
  /**
   * Profile draft carried across a configuration change. onCreate keeps it only when it belongs to
   * the screen being restored, and createAccount consumes it once, so a second account screen
   * starts without it.
   */
  private NativeAccountScreen.RetainedProfile pendingProfileDraft;
  private NativeCatalogueScreen nativeCatalogue;
  /**
   * Catalogue state kept after its screen closes, together with the entry it belonged to.
   * openNativeCatalogue reuses it only for the same entry and only when the page reports the same
   * category.
   */
  private NativeCatalogueScreen.State catalogueMemory;
  private String catalogueMemoryEntry;
  private NativeContactScreen nativeContact;
  /**
   * Contact state kept after its screen closes. contactMemoryRetained is true only when that state
   * came through a configuration change; the next matching open then keeps the retained draft
   * instead of the page's, and the flag is cleared after the first successful read.
   */
  private NativeContactScreen.State contactMemory;
  private boolean contactMemoryRetained;
  private NativeInboxScreen nativeInbox;
  private NativeThreadScreen nativeThread;
  /**
   * Thread screen left in the view tree beneath a catalogue screen that it opened with
   * open-product; clearThreadParent closes it, and revealNativeReturn clears it before choosing a
   * new parent.
   */
  private NativeThreadScreen threadParent;
  private NativeHomeScreen nativeHome;
  /**
   * Home screen left beneath the WebView, which is then made transparent, after a return that
   * lands on the page or on a me panel. clearHomeParent closes it and restores the WebView
   * background.
   */
  private NativeHomeScreen homeParent;
  private NativePrimaryPanel nativePrimary;
  /**
   * Screen built and laid out by finishNativeReturn but not yet revealed. It sits just below the
   * returning owner until revealNativeReturn adopts it; discardNativeAccount closes and removes
   * it.
   */
  private View preparedNative;
  /**
   * True from beginNativeReturn until the return is kept, revealed, failed or discarded. While it
   * is true, open requests are queued instead of refused, while pickers, deferred document results
   * and primary background polls are refused.
   */
  private boolean nativeHandoff;
  /**
   * Posted runnable of the current return poll or timeout. accountReturnGeneration is bumped on
   * every clear, so stale callbacks see a mismatch. accountReturnKey names the window property
   * that the page script writes its status into.
   */
  private Runnable accountReturnPoll;
  private int accountReturnGeneration;
  private String accountReturnKey;
  /**
   * Bumped by every open request and by every return start, keep, failure or teardown. A
   * state-read callback compares the value it captured and drops itself when anything newer has
   * happened. It serves every native kind, not only the catalogue.
   */
  private int catalogueOpenGeneration;
  /**
   * Latest open request. Outside a return it is opened directly when its state read completes.
   * During a return, finishNativeReturn waits until it is ready and builds the next screen from
   * it.
   */
  private QueuedNative queuedNative;
  /**
   * Deferred thread and primary picker results. Each is set when a result arrives while the
   * activity is paused, and onResume runs it once.
   */
  private Runnable pendingThreadDocumentResult;
  private Runnable pendingPrimaryDocumentResult;
  /**
   * Font scale last seen. onConfigurationChanged compares the new value against it to tell a
   * text-size change from any other change.
   */
  private float nativeFontScale;
  /**
   * Per-screen memories that outlive single screens. They are passed into new screens, refreshed
   * from a closing screen by closeNative, and handed across configuration changes through
   * RetainedState. onDestroy closes the thread memory only when the activity is not being
   * recreated.
   */
  private NativeThreadModel.Memory threadMemory = new NativeThreadModel.Memory();
  private NativeOrdersScreen.Memory ordersMemory = new NativeOrdersScreen.Memory();
  private NativeShopOwnerScreen.Memory shopOwnerMemory = new NativeShopOwnerScreen.Memory();
  private NativePublishScreen.Memory publishMemory = new NativePublishScreen.Memory();
  private NativeSearchScreen.Memory searchMemory = new NativeSearchScreen.Memory();
  private NativeFriendsScreen.Memory friendsMemory = new NativeFriendsScreen.Memory();
  private NativeAuthScreen.Memory authMemory = new NativeAuthScreen.Memory();
  private NativeVerificationScreen.Memory verificationMemory = new NativeVerificationScreen.Memory();
  private NativeWalletScreen.Memory walletMemory = new NativeWalletScreen.Memory();
  private NativeNotificationsScreen.Memory notificationsMemory = new NativeNotificationsScreen.Memory();
  private NativeEventsScreen.Memory eventsMemory = new NativeEventsScreen.Memory();
  private NativeDiscoveryDetailScreen.Memory discoveryDetailMemory = new NativeDiscoveryDetailScreen.Memory();
  private NativePromotionsScreen.Memory promotionsMemory = new NativePromotionsScreen.Memory();
  private NativeSupportScreen.Memory supportMemory = new NativeSupportScreen.Memory();
  private NativeQuotesScreen.Memory quotesMemory = new NativeQuotesScreen.Memory();
  private NativeAftercareScreen.Memory aftercareMemory = new NativeAftercareScreen.Memory();
  private NativeReportsScreen.Memory reportsMemory = new NativeReportsScreen.Memory();
  private NativeLanguageScreen.Memory languageMemory = new NativeLanguageScreen.Memory();
  /**
   * Source page and entry of the current primary panel, kept so that onResume can restart that
   * panel's background-ready poll.
   */
  private String primarySource = "";
  private String primaryEntry = "";
  /**
   * Sets things up in this order: root view and insets, back callback, origin check, restoration
   * of pending routes and retained memories, the WebView and its clients, and finally the first
   * page. After an early return, following finish() or showError, web stays null, and the
   * lifecycle methods check for that.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    nativeFontScale = getResources().getConfiguration().fontScale;
    root = new FrameLayout(this);
    root.setBackgroundColor(BACKGROUND);
    setContentView(root);
    // A launch whose data is the auth return link continues only when retained auth memory knows
    // the returned flow. That memory exists only across a configuration change, so a cold start
    // from that link finishes at once.
    Uri startup = getIntent() == null ? null : getIntent().getData();
    if (startup != null && "no1".equals(startup.getScheme()) && "auth".equals(startup.getHost()) && "/return".equals(startup.getPath())) {
      String flow = NativeAuthData.oauthReturnFlow(startup.toString());
      Object retained = getLastNonConfigurationInstance();
      NativeAuthScreen.Memory rememberedAuth = retained instanceof RetainedState ? ((RetainedState) retained).auth : null;
      if (flow == null || rememberedAuth == null || !rememberedAuth.hasOAuthFlow(flow)) { finish(); return; }
    }
    // API 30+ draws edge to edge and pads root by the system bars, display cutout and keyboard, so
    // every child, native or web, is laid out inside them. The insets are returned unconsumed.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
      // Asks for a first inset pass right away so the padding is in place before the page or any
      // native screen lays out.
      root.requestApplyInsets();
    }
    // On API 33+ the system back gesture goes to goBack at default priority; older versions reach
    // it through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::goBack);
    // The debuggable flag and the lan-debug resource only widen what validOrigin accepts for plain
    // http. An invalid origin shows the non-retryable error and stops here, so no WebView and no
    // presence object are created.
    boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    origin = Uri.parse(getString(R.string.no1_origin));
    if (!validOrigin(origin, debug, getResources().getBoolean(R.bool.no1_lan_debug))) { showError(false); return; }
    presence = new NativePresence(origin);
    // Rebuilds an account route URL from the saved strings and parses it through
    // NativeAccountRoute.parse, so a restored route passes the same checks as one from the page. A
    // null parse drops the restore.
    if (state != null && state.containsKey("nativeAccountScreen")) {
      String routeUrl = origin.buildUpon().path("/__native/account")
        .appendQueryParameter("screen", state.getString("nativeAccountScreen"))
        .appendQueryParameter("lang", state.getString("nativeAccountLanguage"))
        .appendQueryParameter("theme", state.getString("nativeAccountTheme")).build().toString();
      pendingNativeAccount = NativeAccountRoute.parse(origin.toString(), routeUrl);
      // The parent flag survives only for screen C53 and only when the route parsed.
      pendingNativeParent = state.getBoolean("nativeAccountParent") && pendingNativeAccount != null && "C53".equals(pendingNativeAccount.screen);
      Object retained = getLastNonConfigurationInstance();
      if (pendingNativeAccount != null && retained instanceof RetainedState) {
        RetainedState values = (RetainedState) retained;
        // A retained profile draft is reused only when it belongs to the same screen as the
        // restored route.
        if (values.profile != null && pendingNativeAccount.screen.equals(values.profile.screen)) pendingProfileDraft = values.profile;
      }
    }
    // Adopts the memories carried across the configuration change. Each field keeps its fresh
    // default when its retained slot is null.
    if (getLastNonConfigurationInstance() instanceof RetainedState) {
      RetainedState values = (RetainedState) getLastNonConfigurationInstance();
      savedFavoritesUi = values.favorites;
      catalogueMemory = values.catalogue;
      catalogueMemoryEntry = values.catalogueEntry;
      contactMemory = values.contact;
      contactMemoryRetained = contactMemory != null;
      // The thread memory created by the field initializer is closed before the retained one
      // replaces it.
      if (values.thread != null) { threadMemory.close(); threadMemory = values.thread; }
      if (values.orders != null) ordersMemory = values.orders;
      if (values.shopOwner != null) shopOwnerMemory = values.shopOwner;
      if (values.publish != null) publishMemory = values.publish;
      if (values.search != null) searchMemory = values.search;
      if (values.friends != null) friendsMemory = values.friends;
      if (values.auth != null) authMemory = values.auth;
      if (values.verification != null) verificationMemory = values.verification;
      if (values.wallet != null) walletMemory = values.wallet;
      if (values.notifications != null) notificationsMemory = values.notifications;
      if (values.events != null) eventsMemory = values.events;
      if (values.discoveryDetail != null) discoveryDetailMemory = values.discoveryDetail;
      if (values.promotions != null) promotionsMemory = values.promotions;
      if (values.support != null) supportMemory = values.support;
      if (values.quotes != null) quotesMemory = values.quotes;
      if (values.aftercare != null) aftercareMemory = values.aftercare;
      if (values.reports != null) reportsMemory = values.reports;
      if (values.language != null) languageMemory = values.language;
    }
    // The catalogue route is rebuilt from saved strings and reparsed the same way as the account
    // route.
    if (state != null && state.containsKey("nativeCatalogueScreen")) {
      Uri.Builder routeUrl = origin.buildUpon().path("/__native/catalogue")
        .appendQueryParameter("screen", state.getString("nativeCatalogueScreen"))
        .appendQueryParameter("lang", state.getString("nativeCatalogueLanguage"))
        .appendQueryParameter("theme", state.getString("nativeCatalogueTheme"))
        .appendQueryParameter("entry", state.getString("nativeCatalogueEntry"));
      // Only screen C09 carries a category, and only C38 a post.
      if ("C09".equals(state.getString("nativeCatalogueScreen"))) {
        routeUrl.appendQueryParameter("category", state.getString("nativeCatalogueCategory"));
      } else if ("C38".equals(state.getString("nativeCatalogueScreen"))) {
        routeUrl.appendQueryParameter("post", state.getString("nativeCataloguePost"));
      }
      // A null parse leaves no catalogue route to restore, and onPageFinished then falls back to
      // any account route.
      pendingNativeCatalogue = NativeCatalogueRoute.parse(origin.toString(), routeUrl.build().toString());
    }
    web = new WebView(this);
    // Uses the same colour as root, so nothing else shows before the first page paints.
    web.setBackgroundColor(BACKGROUND);
    WebSettings settings = web.getSettings();
    // Appends capability tokens to the default agent string. Each following call reads back the
    // current string and adds one more token, so the order of these calls sets the token order the
    // page sees.
    settings.setUserAgentString(settings.getUserAgentString()
      + " NO1NativeAccount/3 NO1NativeCatalogue/2 NO1NativeContact/1 NO1NativeInbox/1 NO1NativeThread/1 NO1NativeHome/1 NO1NativeAssets/1 NO1NativePlaza/1 NO1NativeMe/1 NO1NativeDiscovery/1 NO1NativeShop/1 NO1NativeOrders/1 NO1NativeShopOwner/1 NO1NativePublish/1 NO1NativeSearch/1 NO1NativeFriends/1 NO1NativeAuth/1 NO1NativeVerification/1 NO1NativeWallet/1 NO1NativeNotifications/1 NO1NativeEvents/1 NO1NativeDiscoveryDetail/1 NO1NativePromotions/1 NO1NativeSupport/1 NO1NativeQuotes/1 NO1NativeAftercare/1 NO1NativeReports/1 NO1NativeLanguage/1 NO1NativeAuthReferral/1 NO1NativeChatFriends/1 NO1NativeChatPresence/1 NO1NativeContactOnlineFilter/1");
    settings.setUserAgentString(settings.getUserAgentString() + " NO1NativeInboxSearch/1");
    settings.setUserAgentString(settings.getUserAgentString() + " NO1NativeContacts/1");
    settings.setUserAgentString(settings.getUserAgentString() + " NO1NativeInboxFilter/1");
    settings.setUserAgentString(settings.getUserAgentString() + " NO1NativeInboxOrders/1");
    settings.setUserAgentString(settings.getUserAgentString() + " NO1NativeInboxSettings/1");
    settings.setUserAgentString(settings.getUserAgentString() + " NO1NativeOrderReviews/1");
    // JavaScript is needed for every evaluateJavascript exchange in this class. File and content
    // access are turned off, and mixed content is never allowed.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The attachment saver may act only on same-origin customer pages, and only while the page
    // file picker and the three native picker fields are all empty.
    attachmentSave = new ChatAttachmentSave(this, web, origin,
      uri -> sameOrigin(uri) && customerPage(uri),
      () -> filePicker == null && primaryFilePicker == null && threadFilePicker == null && threadSavePicker == null);
    web.setWebViewClient(new WebViewClient() {
      // Same-origin GET requests for /__pen are answered by NativePenSnapshot instead of the
      // network; every other request gets the default handling.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        if ("GET".equals(request.getMethod()) && sameOrigin(target) && "/__pen".equals(target.getPath())) return NativePenSnapshot.response(MainActivity.this);
        return super.shouldInterceptRequest(view, request);
      }
      // Any new page load disconnects the attachment saver and closes every native screen, because
      // their state reads, return tokens and source checks belong to the previous document.
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        attachmentSave.disconnect();
        discardNativeAccount();
      }
      // Only a finished customer page on this origin, with no error overlay, reconnects the saver
      // and opens a route restored in onCreate. Each restored route is cleared before it is
      // opened, so a later page load does not open it again.
      @Override public void onPageFinished(WebView view, String url) {
        Uri page = Uri.parse(url);
        if (view == web && error == null && sameOrigin(page) && customerPage(page)) {
          attachmentSave.connect();
          if (pendingNativeCatalogue != null) {
            NativeCatalogueRoute route = pendingNativeCatalogue;
            pendingNativeCatalogue = null;
            openNativeCatalogue(route);
          } else if (pendingNativeAccount != null) {
            NativeAccountRoute route = pendingNativeAccount;
            boolean parent = pendingNativeParent;
            pendingNativeAccount = null;
            pendingNativeParent = false;
            openNativeAccount(route, parent);
          }
        }
      }
      // Returning true stops the WebView from loading the URL. Sub-frame navigations are always
      // left to the WebView. Main-frame ones are sorted into native routes, same-origin pages and
      // external links, in that order.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (!request.isForMainFrame()) return false;
        Uri url = request.getUrl();
        // Paths that open a primary panel. The navigation is cancelled even when no panel opens,
        // so these paths never load as web pages.
        if (sameOrigin(url) && ("/__native/assets".equals(url.getPath()) || "/__native/plaza".equals(url.getPath())
          || "/__native/me".equals(url.getPath())
          || "/__native/discovery".equals(url.getPath()) || "/__native/shop".equals(url.getPath())
          || "/__native/orders".equals(url.getPath()) || "/__native/shop-owner".equals(url.getPath())
          || "/__native/publish".equals(url.getPath()) || "/__native/search".equals(url.getPath())
          || "/__native/friends".equals(url.getPath()) || "/__native/auth".equals(url.getPath())
          || "/__native/verification".equals(url.getPath()) || "/__native/wallet".equals(url.getPath())
          || "/__native/notifications".equals(url.getPath()) || "/__native/events".equals(url.getPath())
          || "/__native/discovery-detail".equals(url.getPath()) || "/__native/promotions".equals(url.getPath())
          || "/__native/support".equals(url.getPath()) || "/__native/quotes".equals(url.getPath())
          || "/__native/aftercare".equals(url.getPath()) || "/__native/reports".equals(url.getPath())
          || "/__native/language".equals(url.getPath()))) {
          // A panel may open only over this WebView's customer page with no error overlay; a
          // request made from any other page is swallowed.
          Uri currentPage = view.getUrl() == null ? null : Uri.parse(view.getUrl());
          if (view != web || error != null || currentPage == null || !sameOrigin(currentPage) || !customerPage(currentPage)) return true;
          // Every route parser runs. The first non-null result in the order of the if-chain below
          // wins, and when all are null nothing opens. Each request records web.getUrl() as its
          // source, which sameAccountDocument checks later.
          NativeAssetsRoute assets = NativeAssetsRoute.parse(origin.toString(), url.toString());
          NativePlazaRoute plaza = NativePlazaRoute.parse(origin.toString(), url.toString());
          NativeMeRoute me = NativeMeRoute.parse(origin.toString(), url.toString());
          NativeDiscoveryRoute discovery = NativeDiscoveryRoute.parse(origin.toString(), url.toString());
          NativeShopRoute shop = NativeShopRoute.parse(origin.toString(), url.toString());
          NativeOrdersRoute orders = NativeOrdersRoute.parse(origin.toString(), url.toString());
          NativeShopOwnerRoute shopOwner = NativeShopOwnerRoute.parse(origin.toString(), url.toString());
          NativePublishRoute publish = NativePublishRoute.parse(origin.toString(), url.toString());
          NativeSearchRoute search = NativeSearchRoute.parse(origin.toString(), url.toString());
          NativeFriendsRoute friends = NativeFriendsRoute.parse(origin.toString(), url.toString());
          NativeAuthRoute auth = NativeAuthRoute.parse(origin.toString(), url.toString());
          NativeVerificationRoute verification = NativeVerificationRoute.parse(origin.toString(), url.toString());
          NativeWalletRoute wallet = NativeWalletRoute.parse(origin.toString(), url.toString());
          NativeNotificationsRoute notifications = NativeNotificationsRoute.parse(origin.toString(), url.toString());
          NativeEventsRoute events = NativeEventsRoute.parse(origin.toString(), url.toString());
          NativeDiscoveryDetailRoute discoveryDetail = NativeDiscoveryDetailRoute.parse(origin.toString(), url.toString());
          NativePromotionsRoute promotions = NativePromotionsRoute.parse(origin.toString(), url.toString());
          NativeSupportRoute support = NativeSupportRoute.parse(origin.toString(), url.toString());
          NativeQuotesRoute quotes = NativeQuotesRoute.parse(origin.toString(), url.toString());
          NativeAftercareRoute aftercare = NativeAftercareRoute.parse(origin.toString(), url.toString());
          NativeReportsRoute reports = NativeReportsRoute.parse(origin.toString(), url.toString());
          NativeLanguageRoute language = NativeLanguageRoute.parse(origin.toString(), url.toString());
          // The queued request carries the current page URL, so every later callback can confirm
          // the page has not changed in the meantime.
          if (assets != null) openNativePrimary(new QueuedNative(assets, web.getUrl()));
          else if (plaza != null) openNativePrimary(new QueuedNative(plaza, web.getUrl()));
          else if (me != null) openNativePrimary(new QueuedNative(me, web.getUrl()));
          else if (discovery != null) openNativePrimary(new QueuedNative(discovery, web.getUrl()));
          else if (shop != null) openNativePrimary(new QueuedNative(shop, web.getUrl()));
          else if (orders != null) openNativePrimary(new QueuedNative(orders, web.getUrl()));
          else if (shopOwner != null) openNativePrimary(new QueuedNative(shopOwner, web.getUrl()));
          else if (publish != null) openNativePrimary(new QueuedNative(publish, web.getUrl()));
          else if (search != null) openNativePrimary(new QueuedNative(search, web.getUrl()));
          else if (friends != null) openNativePrimary(new QueuedNative(friends, web.getUrl()));
          else if (auth != null) openNativePrimary(new QueuedNative(auth, web.getUrl()));
          else if (verification != null) openNativePrimary(new QueuedNative(verification, web.getUrl()));
          else if (wallet != null) openNativePrimary(new QueuedNative(wallet, web.getUrl()));
          else if (notifications != null) openNativePrimary(new QueuedNative(notifications, web.getUrl()));
          else if (events != null) openNativePrimary(new QueuedNative(events, web.getUrl()));
          else if (discoveryDetail != null) openNativePrimary(new QueuedNative(discoveryDetail, web.getUrl()));
          else if (promotions != null) openNativePrimary(new QueuedNative(promotions, web.getUrl()));
          else if (support != null) openNativePrimary(new QueuedNative(support, web.getUrl()));
          else if (quotes != null) openNativePrimary(new QueuedNative(quotes, web.getUrl()));
          else if (aftercare != null) openNativePrimary(new QueuedNative(aftercare, web.getUrl()));
          else if (reports != null) openNativePrimary(new QueuedNative(reports, web.getUrl()));
          else if (language != null) openNativePrimary(new QueuedNative(language, web.getUrl()));
          return true;
        }
        // The remaining native paths follow one pattern: cancel the navigation, and open the
        // screen only when the current page qualifies and the route parses.
        if (sameOrigin(url) && "/__native/home".equals(url.getPath())) {
          Uri currentPage = view.getUrl() == null ? null : Uri.parse(view.getUrl());
          NativeHomeRoute route = NativeHomeRoute.parse(origin.toString(), url.toString());
          if (view == web && error == null && currentPage != null && sameOrigin(currentPage) && customerPage(currentPage) && route != null) {
            openNativeHome(route);
          }
          return true;
        }
        if (sameOrigin(url) && "/__native/thread".equals(url.getPath())) {
          Uri currentPage = view.getUrl() == null ? null : Uri.parse(view.getUrl());
          NativeThreadRoute route = NativeThreadRoute.parse(origin.toString(), url.toString());
          if (view == web && error == null && currentPage != null && sameOrigin(currentPage) && customerPage(currentPage) && route != null) {
            openNativeThread(route);
          }
          return true;
        }
        if (sameOrigin(url) && "/__native/inbox".equals(url.getPath())) {
          Uri currentPage = view.getUrl() == null ? null : Uri.parse(view.getUrl());
          NativeInboxRoute route = NativeInboxRoute.parse(origin.toString(), url.toString());
          if (view == web && error == null && currentPage != null && sameOrigin(currentPage) && customerPage(currentPage) && route != null) {
            openNativeInbox(route);
          }
          return true;
        }
        if (sameOrigin(url) && "/__native/contact".equals(url.getPath())) {
          Uri currentPage = view.getUrl() == null ? null : Uri.parse(view.getUrl());
          NativeContactRoute route = NativeContactRoute.parse(origin.toString(), url.toString());
          if (view == web && error == null && currentPage != null && sameOrigin(currentPage) && customerPage(currentPage) && route != null) {
            openNativeContact(route);
          }
          return true;
        }
        if (sameOrigin(url) && "/__native/catalogue".equals(url.getPath())) {
          Uri currentPage = view.getUrl() == null ? null : Uri.parse(view.getUrl());
          NativeCatalogueRoute route = NativeCatalogueRoute.parse(origin.toString(), url.toString());
          if (view == web && error == null && currentPage != null && sameOrigin(currentPage) && customerPage(currentPage) && route != null) {
            openNativeCatalogue(route);
          }
          return true;
        }
        if (sameOrigin(url) && "/__native/account".equals(url.getPath())) {
          Uri currentPage = view.getUrl() == null ? null : Uri.parse(view.getUrl());
          NativeAccountRoute route = NativeAccountRoute.parse(origin.toString(), url.toString());
          if (view == web && error == null && currentPage != null && sameOrigin(currentPage) && customerPage(currentPage) && route != null) {
            openNativeAccount(route);
          }
          return true;
        }
        // Same-origin navigation is allowed only to customer pages; any other same-origin path is
        // blocked.
        if (sameOrigin(url)) return !customerPage(url);
        // External links open in another app only when the user tapped them, they use https, have
        // a host and carry no user info. Script-driven and plain http links are dropped, and a
        // missing handler app is ignored.
        if (request.hasGesture() && "https".equals(url.getScheme()) && url.getHost() != null && url.getUserInfo() == null) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (ActivityNotFoundException ignored) {}
        }
        return true;
      }
      // Only failures of the main document show the retryable overlay; sub-resource failures are
      // ignored, and so are HTTP error statuses of sub-resources.
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError ignored) {
        if (request.isForMainFrame()) showError(true);
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse ignored) {
        if (request.isForMainFrame()) showError(true);
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // The page's file input is refused with null while a native picker or the attachment saver
      // is choosing. A still-pending earlier page request is answered with null before the new
      // callback replaces it, and a missing picker app completes the new one with null.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (attachmentSave.isChoosing() || primaryFilePicker != null || threadFilePicker != null || threadSavePicker != null) {
          callback.onReceiveValue(null);
          return true;
        }
        if (filePicker != null) filePicker.onReceiveValue(null);
        filePicker = callback;
        try { startActivityForResult(params.createIntent(), PICK_FILE); }
        catch (ActivityNotFoundException ignored) { completeFilePicker(null); }
        return true;
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(-1, -1));
    // restoreState returns null when the Bundle holds no WebView state, and then the home page is
    // loaded instead.
    if (state == null || web.restoreState(state) == null) openHome();
  }

  private static boolean validOrigin(Uri origin, boolean debug, boolean lanDebug) {
    String host = origin.getHost();
    boolean loopback = "localhost".equals(host) || "127.0.0.1".equals(host);
    boolean lan = lanDebug && host != null
      && host.matches("(?:10\\.[0-9]{1,3}|192\\.168|172\\.(?:1[6-9]|2[0-9]|3[01]))\\.[0-9]{1,3}\\.[0-9]{1,3}")
      && Arrays.stream(host.split("\\.")).allMatch(part -> Integer.parseInt(part) <= 255);
    return host != null && origin.getUserInfo() == null && origin.getQuery() == null && origin.getFragment() == null
      && (origin.getPath().isEmpty() || "/".equals(origin.getPath()))
      && ("https".equals(origin.getScheme()) || (debug && (loopback || lan) && "http".equals(origin.getScheme())));
  }

  /**
   * A missing port means the scheme default. An https uri with no port and one with port 443 both
   * give 443; any other scheme without a port gives 80.
   */
  private static int effectivePort(Uri uri) {
    return uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
  }

  /**
   * Scheme must match exactly, host ignoring case, and port after defaults. A uri with user info,
   * or with no host, never matches.
   */
  private boolean sameOrigin(Uri uri) {
    return uri.getUserInfo() == null && origin.getScheme().equals(uri.getScheme())
      && origin.getHost().equalsIgnoreCase(uri.getHost()) && effectivePort(origin) == effectivePort(uri);
  }

  /**
   * A customer page has path /live or /live/, surface=android and mode=app in its query, and a
   * fragment that is absent or starts with neither A nor D-admin-. For example fragment C07 passes
   * and A12 fails. Every native route and the attachment saver require this.
   */
  private static boolean customerPage(Uri uri) {
    if (!"/live".equals(uri.getPath()) && !"/live/".equals(uri.getPath())) return false;
    String fragment = uri.getFragment();
    return "android".equals(uri.getQueryParameter("surface")) && "app".equals(uri.getQueryParameter("mode"))
      && (fragment == null || !fragment.startsWith("A") && !fragment.startsWith("D-admin-"));
  }

  /**
   * Removes any error overlay first, so Retry brings back the page. The URL loaded here is itself
   * a customer page with fragment C07.
   */
  private void openHome() {
    if (error != null) { root.removeView(error); error = null; }
    web.loadUrl(origin.buildUpon().path("/live").appendQueryParameter("surface", "android")
      .appendQueryParameter("mode", "app").fragment("C07").build().toString());
  }

  /**
   * Builds the full-screen error overlay only once; later calls return while one is shown. The
   * text language follows the first configured locale: Chinese for zh, English otherwise.
   */
  private void showError(boolean retryable) {
    if (error != null) return;
    boolean chinese = "zh".equals(getResources().getConfiguration().getLocales().get(0).getLanguage());
    LinearLayout overlay = new LinearLayout(this);
    overlay.setOrientation(LinearLayout.VERTICAL);
    overlay.setGravity(Gravity.CENTER);
    overlay.setBackgroundColor(BACKGROUND);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.no1_brand_dark);
    logo.setContentDescription("NO1");
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The logo is 160 dp wide, with its height scaled by 620/1638. At density 2 that is 320 px
    // wide and round(320 × 620 / 1638) = 121 px high.
    int logoWidth = Math.round(160 * getResources().getDisplayMetrics().density);
    LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(logoWidth, Math.round(logoWidth * 620f / 1638f));
    logoLayout.bottomMargin = Math.round(24 * getResources().getDisplayMetrics().density);
    overlay.addView(logo, logoLayout);
    TextView message = new TextView(this);
    message.setGravity(Gravity.CENTER);
    message.setTextColor(Color.WHITE);
    message.setText(retryable ? (chinese ? "无法打开 NO1" : "Unable to open NO1") : (chinese ? "尚未配置 NO1 服务地址" : "NO1 server address is required"));
    overlay.addView(message);
    // Only retryable errors get a Retry button. The configuration error has none, since at that
    // point no WebView exists to reload.
    if (retryable) {
      Button retry = new Button(this);
      retry.setText(chinese ? "重试" : "Retry");
      retry.setOnClickListener(ignored -> openHome());
      overlay.addView(retry);
    }
    error = overlay;
    root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * Saves at most one native route: a live catalogue screen, else a live account screen, else an
   * account route still pending from an earlier restore.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (web != null) web.saveState(state);
    if (nativeCatalogue != null) {
      nativeCatalogue.saveState(state);
      // Removing the account key makes sure that a recreation restores only the catalogue.
      state.remove("nativeAccountScreen");
    } else if (nativeAccount != null) {
      nativeAccount.saveState(state);
    } else if (pendingNativeAccount != null) {
      // A route that never opened is written back in the same keys that onCreate reads, so it
      // survives a second recreation too.
      state.putString("nativeAccountScreen", pendingNativeAccount.screen);
      state.putString("nativeAccountLanguage", pendingNativeAccount.chinese ? "zh" : "en");
      state.putString("nativeAccountTheme", pendingNativeAccount.light ? "light" : "dark");
      state.putBoolean("nativeAccountParent", pendingNativeParent);
    }
  }

  /**
   * Builds the snapshot passed to the recreated activity. For each slot it takes the live screen's
   * current value when that screen is open, and the remembered one otherwise. The argument order
   * has to follow the RetainedState constructor, since every slot is positional.
   */
  @Override public Object onRetainNonConfigurationInstance() {
    return new RetainedState(nativeAccount == null ? pendingProfileDraft : nativeAccount.retainProfileDraft(),
      nativeAccount != null && nativeAccount.isSavedItems() ? nativeAccount.retainSavedUi() : savedFavoritesUi,
      nativeCatalogue == null ? catalogueMemory : nativeCatalogue.retain(),
      nativeCatalogue == null ? catalogueMemoryEntry : nativeCatalogue.route.entry,
      nativeContact == null ? contactMemory : nativeContact.retain(), threadMemory,
      nativePrimary instanceof NativeOrdersScreen ? ((NativeOrdersScreen) nativePrimary).retain() : ordersMemory,
      nativePrimary instanceof NativeShopOwnerScreen ? ((NativeShopOwnerScreen) nativePrimary).retain() : shopOwnerMemory,
      nativePrimary instanceof NativePublishScreen ? ((NativePublishScreen) nativePrimary).retain() : publishMemory,
      nativePrimary instanceof NativeSearchScreen ? ((NativeSearchScreen) nativePrimary).retain() : searchMemory,
      nativePrimary instanceof NativeFriendsScreen ? ((NativeFriendsScreen) nativePrimary).retain() : friendsMemory,
      nativePrimary instanceof NativeAuthScreen ? ((NativeAuthScreen) nativePrimary).retain() : authMemory,
      nativePrimary instanceof NativeVerificationScreen ? ((NativeVerificationScreen) nativePrimary).retain() : verificationMemory,
      nativePrimary instanceof NativeWalletScreen ? ((NativeWalletScreen) nativePrimary).retain() : walletMemory,
      nativePrimary instanceof NativeNotificationsScreen ? ((NativeNotificationsScreen) nativePrimary).retain() : notificationsMemory,
      nativePrimary instanceof NativeEventsScreen ? ((NativeEventsScreen) nativePrimary).retain() : eventsMemory,
      nativePrimary instanceof NativeDiscoveryDetailScreen ? ((NativeDiscoveryDetailScreen) nativePrimary).retain() : discoveryDetailMemory,
      nativePrimary instanceof NativePromotionsScreen ? ((NativePromotionsScreen) nativePrimary).retain() : promotionsMemory,
      nativePrimary instanceof NativeSupportScreen ? ((NativeSupportScreen) nativePrimary).retain() : supportMemory,
      nativePrimary instanceof NativeQuotesScreen ? ((NativeQuotesScreen) nativePrimary).retain() : quotesMemory,
      nativePrimary instanceof NativeAftercareScreen ? ((NativeAftercareScreen) nativePrimary).retain() : aftercareMemory,
      nativePrimary instanceof NativeReportsScreen ? ((NativeReportsScreen) nativePrimary).retain() : reportsMemory,
      nativePrimary instanceof NativeLanguageScreen ? ((NativeLanguageScreen) nativePrimary).retain() : languageMemory);
  }

  /**
   * Routes each result by request code, and each branch returns, so a result is handled once.
   * Pickers clear their pending fields before delivering, so a late or repeated result finds
   * nothing to deliver to.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK_PRIMARY_FILE) { primaryFileResult(result, data); return; }
    if (request == PICK_THREAD_FILE) { threadFileResult(result, data); return; }
    if (request == SAVE_THREAD_FILE) {
      NativeThreadScreen target = threadSavePicker;
      String ticket = threadSaveTicket;
      threadSavePicker = null;
      threadSaveTicket = null;
      // Only content uris are accepted as a save destination. Anything else, cancellation
      // included, reaches the thread screen as null; it is deferred while paused like a picked
      // file.
      Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
      if (uri != null && !"content".equals(uri.getScheme())) uri = null;
      Uri destination = uri;
      queueThreadDocumentResult(target, () -> target.attachmentDestination(ticket, destination));
      return;
    }
    // Request code 2 is the chat attachment save picker.
    if (request == 2 && attachmentSave != null) {
      attachmentSave.onActivityResult(result, data);
      return;
    }
    // Any other request code is ignored.
    if (request != PICK_FILE) return;
    // parseResult gives null on cancel. A list that holds any null or non-content uri is rejected
    // as a whole, so the page gets either only content uris or null.
    Uri[] values = WebChromeClient.FileChooserParams.parseResult(result, data);
    completeFilePicker(values == null || Arrays.stream(values).anyMatch(uri -> uri == null || !"content".equals(uri.getScheme()))
      ? null : values);
  }

  /**
   * Clears the field before invoking the callback, so a file input opened from inside the callback
   * is not taken as still pending. With no pending callback it does nothing.
   */
  private void completeFilePicker(Uri[] values) {
    if (filePicker == null) return;
    ValueCallback<Uri[]> picker = filePicker;
    filePicker = null;
    picker.onReceiveValue(values);
  }

  @Override public void onBackPressed() { goBack(); }

  /**
   * Offers back to the open native screen in precedence order. Primary, home and inbox screens may
   * decline and let back fall through; thread, contact, catalogue and account screens always
   * consume it. With no native screen, the page gets a cancelable back event.
   */
  private void goBack() {
    if (nativePrimary != null && nativePrimary.back()) return;
    if (nativeHome != null && nativeHome.back()) return;
    if (nativeThread != null) { nativeThread.back(); return; }
    if (nativeInbox != null && nativeInbox.back()) return;
    if (nativeContact != null) { nativeContact.back(); return; }
    if (nativeCatalogue != null) { nativeCatalogue.back(); return; }
    if (nativeAccount != null) { nativeAccount.back(); return; }
    // A back press while the page is still answering is dropped rather than queued.
    if (backPending) return;
    if (web != null && error == null) {
      backPending = true;
      // dispatchEvent returns false when a listener called preventDefault. That arrives here as
      // the string false and means the page handled back. Otherwise the WebView history goes back,
      // or the activity finishes when there is no history.
      web.evaluateJavascript("window.dispatchEvent(new Event('no1:native-back',{cancelable:true}))", value -> {
        backPending = false;
        if (isFinishing() || web == null || "false".equals(value)) return;
        if (web.canGoBack()) web.goBack(); else finish();
      });
      return;
    }
    // Reached only when there is no WebView or an error overlay is showing.
    finish();
  }

  /**
   * Tears down in this order: presence, all native screens, the page's pending file callback
   * (answered with null), the attachment saver, the thread memory unless it goes to a recreated
   * activity, and finally the WebView.
   */
  @Override protected void onDestroy() {
    if (presence != null) presence.close();
    discardNativeAccount();
    completeFilePicker(null);
    if (attachmentSave != null) attachmentSave.close();
    if (!isChangingConfigurations()) threadMemory.close();
    if (web != null) {
      root.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  /**
   * Refreshes every open screen, then restarts the background-ready poll for a primary panel,
   * whose earlier poll may have run out while paused. Deferred picker results run last, and each
   * is cleared before it runs, so it runs only once.
   */
  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (presence != null) presence.resume();
    if (nativeAccount != null) nativeAccount.refresh();
    if (nativeCatalogue != null) nativeCatalogue.refresh();
    if (nativeContact != null) nativeContact.refresh();
    if (nativeInbox != null) nativeInbox.refresh();
    if (nativeThread != null) nativeThread.refresh();
    if (nativeHome != null) nativeHome.refresh();
    if (nativePrimary != null) {
      nativePrimary.refresh();
      preparePrimaryParent(nativePrimary, primarySource, primaryEntry);
    }
    if (pendingThreadDocumentResult != null) {
      Runnable result = pendingThreadDocumentResult;
      pendingThreadDocumentResult = null;
      result.run();
    }
    if (pendingPrimaryDocumentResult != null) {
      Runnable result = pendingPrimaryDocumentResult;
      pendingPrimaryDocumentResult = null;
      result.run();
    }
  }

  /**
   * An auth return link that arrives while the activity is running reaches the auth panel only
   * when that panel is the open primary panel and its memory knows the flow. Any other intent is
   * ignored.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String flow = NativeAuthData.oauthReturnFlow(intent == null || intent.getData() == null ? null : intent.getData().toString());
    if (flow == null || !(nativePrimary instanceof NativeAuthScreen) || !authMemory.hasOAuthFlow(flow)) return;
    ((NativeAuthScreen) nativePrimary).oauthReturned(flow);
  }

  /**
   * Sets resumed to false first, so picker results that arrive from now on are deferred, then
   * pauses presence and every open screen.
   */
  @Override protected void onPause() {
    resumed = false;
    if (presence != null) presence.pause();
    if (nativeAccount != null) nativeAccount.pause();
    if (nativeCatalogue != null) nativeCatalogue.pause();
    if (nativeContact != null) nativeContact.pause();
    if (nativeInbox != null) nativeInbox.pause();
    if (nativeThread != null) nativeThread.pause();
    if (nativeHome != null) nativeHome.pause();
    if (nativePrimary != null) nativePrimary.pause();
    super.onPause();
  }

  /**
   * A font scale change is passed to every screen that exists, including the parents kept beneath
   * and a prepared screen. Any other change reflows only the first open screen in the order
   * primary, thread, catalogue, contact, inbox, home. Either way, a one-shot layout listener then
   * refreshes the current screen after the new layout pass.
   */
  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    boolean scaleChanged = Float.compare(nativeFontScale, configuration.fontScale) != 0;
    nativeFontScale = configuration.fontScale;
    if (scaleChanged) {
      if (nativePrimary != null) nativePrimary.fontScaleChanged();
      if (nativeHome != null) nativeHome.fontScaleChanged();
      if (homeParent != null) homeParent.fontScaleChanged();
      if (nativeThread != null) nativeThread.fontScaleChanged();
      if (threadParent != null) threadParent.fontScaleChanged();
      if (nativeInbox != null) nativeInbox.fontScaleChanged();
      if (nativeContact != null) nativeContact.fontScaleChanged();
      if (nativeCatalogue != null) nativeCatalogue.fontScaleChanged();
      if (nativeAccount != null) nativeAccount.fontScaleChanged();
      // Only one prepared screen can exist at a time, so at most one branch of this chain applies.
      if (preparedNative instanceof NativePrimaryPanel) ((NativePrimaryPanel) preparedNative).fontScaleChanged();
      else if (preparedNative instanceof NativeCatalogueScreen) ((NativeCatalogueScreen) preparedNative).fontScaleChanged();
      else if (preparedNative instanceof NativeAccountScreen) ((NativeAccountScreen) preparedNative).fontScaleChanged();
      else if (preparedNative instanceof NativeContactScreen) ((NativeContactScreen) preparedNative).fontScaleChanged();
      else if (preparedNative instanceof NativeInboxScreen) ((NativeInboxScreen) preparedNative).fontScaleChanged();
      else if (preparedNative instanceof NativeThreadScreen) ((NativeThreadScreen) preparedNative).fontScaleChanged();
      else if (preparedNative instanceof NativeHomeScreen) ((NativeHomeScreen) preparedNative).fontScaleChanged();
    } else if (nativePrimary != null) nativePrimary.reflow();
    else if (nativeThread != null) nativeThread.reflow();
    else if (nativeCatalogue != null) nativeCatalogue.reflow();
    else if (nativeContact != null) nativeContact.reflow();
    else if (nativeInbox != null) nativeInbox.reflow();
    else if (nativeHome != null) nativeHome.reflow();
    if (root != null) {
      root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() {
          // Removes itself on the first callback, so it runs once per configuration change.
          if (root.getViewTreeObserver().isAlive()) root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          if (nativePrimary != null) nativePrimary.refresh();
          else if (nativeThread != null) nativeThread.refresh();
          else if (nativeCatalogue != null) nativeCatalogue.refresh();
          else if (nativeContact != null) nativeContact.refresh();
          else if (nativeAccount != null) nativeAccount.refresh();
          else if (nativeInbox != null) nativeInbox.refresh();
          else if (nativeHome != null) nativeHome.refresh();
        }
      });
      // Requests layout and insets, so the listener fires and the padding is recomputed for the
      // new configuration.
      root.requestLayout();
      root.requestApplyInsets();
    }
  }

  private void openNativeAccount(NativeAccountRoute route) { openNativeAccount(route, false); }

  /**
   * Account screens need no page state, so one opens at once when no native screen is showing.
   * While another screen is returning, the route becomes the queued next screen, already ready,
   * and the generation bump voids any state read still in flight. In every other case the request
   * is dropped.
   */
  private void openNativeAccount(NativeAccountRoute route, boolean parent) {
    if (currentNative() != null) {
      if (nativeHandoff) {
        catalogueOpenGeneration++;
        queuedNative = new QueuedNative(route, null, parent, web.getUrl());
      }
      return;
    }
    nativeAccount = createAccount(route, parent, web.getUrl());
    showNative(nativeAccount, route.light);
  }

  /**
   * The one-element array lets the result callback compare against the screen it belongs to, which
   * does not exist yet when the lambda is written. A saved-items screen returns through the
   * animated beginNativeReturn path. Any other result closes every native screen and posts the
   * result straight to the page, but only if the WebView still shows the page the screen was
   * opened from.
   */
  private NativeAccountScreen createAccount(NativeAccountRoute route, boolean parent, String source) {
    NativeAccountScreen.RetainedProfile retainedProfile = pendingProfileDraft;
    pendingProfileDraft = null;
    NativeAccountScreen[] reference = new NativeAccountScreen[1];
    reference[0] = new NativeAccountScreen(this, origin, route, parent, retainedProfile, result -> {
      NativeAccountScreen screen = reference[0];
      if (screen != nativeAccount) return;
      if (screen.isSavedItems()) {
        savedFavoritesUi = screen.retainSavedUi();
        beginNativeReturn(screen, source, result, false);
        return;
      }
      discardNativeAccount();
      if (web != null && !isFinishing() && source != null && source.equals(web.getUrl())) {
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        web.requestFocus();
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('no1:native-account-return',{detail:"
          + result.toString() + "}))", null);
      }
    });
    // Saved-items screens start from the remembered UI state, and a screen created while paused is
    // paused at once.
    if (reference[0].isSavedItems()) reference[0].restoreSavedUi(savedFavoritesUi);
    if (!resumed) reference[0].pause();
    return reference[0];
  }

  /**
   * The current screen in fixed precedence, or null when none is open. It is used both to test
   * whether anything native is showing and to check that a callback's owner is still current.
   */
  private Object currentNative() {
    return nativePrimary != null ? nativePrimary : nativeThread != null ? nativeThread
      : nativeInbox != null ? nativeInbox : nativeContact != null ? nativeContact
      : nativeCatalogue != null ? nativeCatalogue : nativeAccount != null ? nativeAccount : nativeHome;
  }

  /**
   * Applies the theme, calls enter on the screen types that have one, hides the WebView from
   * accessibility services, and adds the view above everything else at full size.
   */
  private void showNative(View nativeView, boolean light) {
    setNativeTheme(light);
    if (nativeView instanceof NativeMeScreen) ((NativeMeScreen) nativeView).enter();
    else if (nativeView instanceof NativeLanguageScreen) ((NativeLanguageScreen) nativeView).enter();
    else if (nativeView instanceof NativeThreadScreen) ((NativeThreadScreen) nativeView).enter();
    else if (nativeView instanceof NativeCatalogueScreen) ((NativeCatalogueScreen) nativeView).enter();
    else if (nativeView instanceof NativeContactScreen) ((NativeContactScreen) nativeView).enter();
    web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    root.addView(nativeView, new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * Light theme: white root and dark status and navigation bar icons. Dark theme: #181a20 root,
   * equal to BACKGROUND, with the two light-bar flags cleared and all other flags kept.
   */
  private void setNativeTheme(boolean light) {
    root.setBackgroundColor(Color.parseColor(light ? "#ffffff" : "#181a20"));
    int flags = getWindow().getDecorView().getSystemUiVisibility();
    getWindow().getDecorView().setSystemUiVisibility(light
      ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }

  /**
   * Opening takes two steps: a queued request is created, then the page is asked for the entry's
   * state, and the screen appears only when the answer is valid. A request for the entry already
   * open is ignored, and so is any request while another screen is open, unless a return is in
   * progress.
   */
  private void openNativeCatalogue(NativeCatalogueRoute route) {
    if (nativeCatalogue != null && nativeCatalogue.route.entry.equals(route.entry)) return;
    if (currentNative() != null && !nativeHandoff) return;
    QueuedNative queued = new QueuedNative(null, route, false, web.getUrl());
    // Not ready until the page answers, so a return waiting on this request keeps polling instead
    // of building a screen without state.
    queued.ready = false;
    queuedNative = queued;
    // Captured generation. Any later open, return or teardown bumps the counter, and this
    // request's callback then drops itself.
    int generation = ++catalogueOpenGeneration;
    // JSONObject.quote yields a JSON string literal, which is also a valid JavaScript string, so
    // the entry cannot break out of the call. The script yields null when the page has no reader
    // function.
    String script = "(()=>{const read=window.no1NativeCatalogueState;return typeof read==='function'?read("
      + JSONObject.quote(route.entry) + "):null})()";
    web.evaluateJavascript(script, result -> {
      // Drops the answer when a newer request exists, the queue was replaced, the activity is
      // finishing, or the WebView has left the source page.
      if (generation != catalogueOpenGeneration || queuedNative != queued || isFinishing() || !sameAccountDocument(queued.source)) return;
      try {
        // evaluateJavascript delivers the JSON text of the value, so a missing reader arrives as
        // the string null. That case and any parse failure mark the request invalid.
        if (result == null || "null".equals(result)) throw new JSONException("Inactive catalogue owner");
        queued.state = NativeCatalogueScreen.State.parse(new JSONObject(result), route);
        // Screen C08 is accepted only with category all.
        if (route.screen.equals("C08") && !queued.state.category.equals("all")) throw new JSONException("Invalid category page state");
        // The remembered state replaces the page's only when the entry matches and the page
        // reports the same category as the remembered one.
        if (route.entry.equals(catalogueMemoryEntry) && catalogueMemory != null && queued.state.category.equals(catalogueMemory.category)) {
          queued.state = catalogueMemory;
        }
      } catch (JSONException invalid) { queued.invalid = true; }
      // Marked ready even when invalid, so a waiting return can go on and fail. During a return
      // the request stays queued for finishNativeReturn; otherwise it leaves the queue and, if
      // valid, is shown, activated, and paused again when the activity is not resumed.
      queued.ready = true;
      if (currentNative() != null) return;
      queuedNative = null;
      if (queued.invalid) return;
      nativeCatalogue = createCatalogue(queued);
      showNative(nativeCatalogue, route.light);
      nativeCatalogue.activate();
      if (!resumed) nativeCatalogue.pause();
    });
  }

  /**
   * Result events start the animated return with the catalogue flag set. State snapshots are
   * forwarded to the page as an event, but only while this screen is current and the page is
   * unchanged.
   */
  private NativeCatalogueScreen createCatalogue(QueuedNative queued) {
    NativeCatalogueScreen[] reference = new NativeCatalogueScreen[1];
    reference[0] = new NativeCatalogueScreen(this, origin, queued.catalogue, queued.state, new NativeCatalogueScreen.Listener() {
      @Override public void returned(JSONObject result) {
        if (reference[0] == nativeCatalogue) beginNativeReturn(reference[0], queued.source, result, true);
      }
      @Override public void state(JSONObject state) {
        if (reference[0] != nativeCatalogue || !sameAccountDocument(queued.source) || isFinishing()) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('no1:native-catalogue-state',{detail:"
          + state.toString() + "}))", null);
      }
    });
    return reference[0];
  }

  /**
   * Same two-step open as the catalogue, using the page's contact reader.
   */
  private void openNativeContact(NativeContactRoute route) {
    if (nativeContact != null && nativeContact.route.entry.equals(route.entry)) return;
    if (currentNative() != null && !nativeHandoff) return;
    QueuedNative queued = new QueuedNative(route, web.getUrl());
    queued.ready = false;
    queuedNative = queued;
    int generation = ++catalogueOpenGeneration;
    String script = "(()=>{const read=window.no1NativeContactState;return typeof read==='function'?read("
      + JSONObject.quote(route.entry) + "):null})()";
    web.evaluateJavascript(script, result -> {
      if (generation != catalogueOpenGeneration || queuedNative != queued || isFinishing() || !sameAccountDocument(queued.source)) return;
      try {
        if (result == null || "null".equals(result)) throw new JSONException("Inactive contact owner");
        queued.contactState = NativeContactScreen.State.parse(new JSONObject(result), route);
        // A remembered state is merged in only for the same target, account id and session id. The
        // ids and the attempt come from memory, backdropReady always comes from the page, and the
        // draft comes from memory only when that memory came across a configuration change.
        NativeContactScreen.State retained = contactMemory;
        if (retained != null && retained.target.equals(route.target)
          && retained.accountId.equals(queued.contactState.accountId)
          && retained.sessionId.equals(queued.contactState.sessionId)) {
          queued.contactState = new NativeContactScreen.State(retained.target, retained.accountId, retained.sessionId,
            contactMemoryRetained ? retained.draft : queued.contactState.draft, queued.contactState.backdropReady, retained.attempt);
        }
        // Cleared after the first successful read, whether it matched or not, so a retained draft
        // is offered only once.
        contactMemoryRetained = false;
      } catch (JSONException invalid) { queued.invalid = true; }
      queued.ready = true;
      if (currentNative() != null) return;
      queuedNative = null;
      if (queued.invalid) return;
      nativeContact = createContact(queued);
      showNative(nativeContact, route.light);
      nativeContact.activate();
      if (!resumed) nativeContact.pause();
    });
  }

  /**
   * Wired like createCatalogue, except that state snapshots go out as the contact state event; its
   * returns also pass the catalogue flag as true.
   */
  private NativeContactScreen createContact(QueuedNative queued) {
    NativeContactScreen[] reference = new NativeContactScreen[1];
    reference[0] = new NativeContactScreen(this, origin, queued.contact, queued.contactState,
      new NativeContactScreen.Listener() {
      @Override public void returned(JSONObject result) {
        if (reference[0] == nativeContact) beginNativeReturn(reference[0], queued.source, result, true);
      }
      @Override public void state(JSONObject snapshot) {
        if (reference[0] != nativeContact || !sameAccountDocument(queued.source) || isFinishing()) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('no1:native-contact-state',{detail:"
          + snapshot.toString() + "}))", null);
      }
    });
    return reference[0];
  }

  private void openNativePrimary(QueuedNative queued) {
    // Primary panels share one open path. The route's kind picks the page reader, the answer is
    // parsed into the state field of whichever route is set, and the panel opens when the answer
    // is valid.
    if (currentNative() != null && !nativeHandoff) return;
    queued.ready = false;
    queuedNative = queued;
    int generation = ++catalogueOpenGeneration;
    String source = queued.primaryKind(), entry = queued.primaryEntry();
    // Maps the kind to the page's reader name. The only kind not listed is me, which falls through
    // to the me reader.
    String reader = source.equals("assets") ? "no1NativeAssetsState"
      : source.equals("plaza") ? "no1NativePlazaState" : source.equals("discovery") ? "no1NativeDiscoveryState"
      : source.equals("shop") ? "no1NativeShopState"
      : source.equals("orders") ? "no1NativeOrdersState"
      : source.equals("shop-owner") ? "no1NativeShopOwnerState"
      : source.equals("publish") ? "no1NativePublishState"
      : source.equals("search") ? "no1NativeSearchState"
      : source.equals("friends") ? "no1NativeFriendsState"
      : source.equals("auth") ? "no1NativeAuthState"
      : source.equals("verification") ? "no1NativeVerificationState"
      : source.equals("wallet") ? "no1NativeWalletState"
      : source.equals("notifications") ? "no1NativeNotificationsState"
      : source.equals("events") ? "no1NativeEventsState"
      : source.equals("discovery-detail") ? "no1NativeDiscoveryDetailState"
      : source.equals("promotions") ? "no1NativePromotionsState"
      : source.equals("support") ? "no1NativeSupportState"
      : source.equals("quotes") ? "no1NativeQuotesState"
      : source.equals("aftercare") ? "no1NativeAftercareState"
      : source.equals("reports") ? "no1NativeReportsState"
      : source.equals("language") ? "no1NativeLanguageState" : "no1NativeMeState";
    web.evaluateJavascript("(()=>{const read=window." + reader + ";return typeof read==='function'?read("
      + JSONObject.quote(entry) + "):null})()", result -> {
      // Same staleness checks as the other open paths: generation, queue identity, finishing and
      // source page.
      if (generation != catalogueOpenGeneration || queuedNative != queued || isFinishing() || !sameAccountDocument(queued.source)) return;
      try {
        if (result == null || "null".equals(result)) throw new JSONException("Inactive primary owner");
        JSONObject value = new JSONObject(result);
        // The branch order follows QueuedNative.primaryKind, so the parser always matches the
        // reader that was called. Shop state also takes the shop from its route.
        if (queued.assets != null) queued.assetsState = NativeAssetsData.State.parse(value);
        else if (queued.plaza != null) queued.plazaState = NativePlazaData.State.parse(value);
        else if (queued.discovery != null) queued.discoveryState = NativeDiscoveryData.State.parse(value);
        else if (queued.shop != null) queued.shopState = NativeShopData.State.parse(value, queued.shop.shop);
        else if (queued.orders != null) queued.ordersState = NativeOrdersData.State.parse(value);
        else if (queued.shopOwner != null) queued.shopOwnerState = NativeShopOwnerData.State.parse(value);
        else if (queued.publish != null) queued.publishState = NativePublishData.State.parse(value);
        else if (queued.search != null) queued.searchState = NativeSearchData.State.parse(value);
        else if (queued.friends != null) queued.friendsState = NativeFriendsData.State.parse(value);
        else if (queued.auth != null) queued.authState = NativeAuthData.State.parse(value);
        else if (queued.verification != null) queued.verificationState = NativeVerificationData.State.parse(value);
        else if (queued.wallet != null) queued.walletState = NativeWalletData.State.parse(value);
        else if (queued.notifications != null) queued.notificationsState = NativeNotificationsData.State.parse(value);
        else if (queued.events != null) queued.eventsState = NativeEventsData.State.parse(value);
        else if (queued.discoveryDetail != null) queued.discoveryDetailState = NativeDiscoveryDetailData.State.parse(value);
        else if (queued.promotions != null) queued.promotionsState = NativePromotionsData.State.parse(value);
        else if (queued.support != null) queued.supportState = NativeSupportData.State.parse(value);
        else if (queued.quotes != null) queued.quotesState = NativeQuotesData.State.parse(value);
        else if (queued.aftercare != null) queued.aftercareState = NativeAftercareData.State.parse(value);
        else if (queued.reports != null) queued.reportsState = NativeReportsData.State.parse(value);
        else if (queued.language != null) queued.languageState = NativeLanguageData.State.parse(value);
        else queued.meState = NativeMeData.State.parse(value);
      } catch (JSONException invalid) { queued.invalid = true; }
      queued.ready = true;
      if (currentNative() != null) return;
      queuedNative = null;
      if (queued.invalid) return;
      // Opening a primary panel first closes a home screen kept as parent and restores the WebView
      // background.
      clearHomeParent();
      nativePrimary = createPrimary(queued);
      // Stored so that onResume can restart the background-ready poll for this panel.
      primarySource = queued.source;
      primaryEntry = queued.primaryEntry();
      showNative((View) nativePrimary, queued.primaryLight());
      nativePrimary.activate();
      if (!resumed) nativePrimary.pause();
      // Starts the background-ready poll, but only for the panel types that take part in it.
      preparePrimaryParent(nativePrimary, queued.source, queued.primaryEntry());
    });
  }

  /**
   * Builds the panel for whichever route is set. Every panel's returned and state callbacks go
   * through the two shared consumers, which check that the panel is still current. The extra
   * callbacks of some panels lead to the picker methods and pass the panel, so each picker can
   * check that it is still current too.
   */
  private NativePrimaryPanel createPrimary(QueuedNative queued) {
    NativePrimaryPanel[] reference = new NativePrimaryPanel[1];
    Consumer<JSONObject> result = value -> { if (reference[0] == nativePrimary) beginNativeReturn(reference[0], queued.source, value, true); };
    Consumer<JSONObject> state = snapshot -> {
      if (reference[0] != nativePrimary || !sameAccountDocument(queued.source) || isFinishing()) return;
      // The event name is built from the kind, so an orders panel posts the orders state event and
      // a shop-owner panel the shop-owner one.
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('no1:native-" + queued.primaryKind()
        + "-state',{detail:" + snapshot + "}))", null);
    };
    if (queued.assets != null) reference[0] = new NativeAssetsScreen(this, origin, queued.assets, queued.assetsState, new NativeAssetsScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.plaza != null) reference[0] = new NativePlazaScreen(this, origin, queued.plaza, queued.plazaState, new NativePlazaScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.discovery != null) reference[0] = new NativeDiscoveryScreen(this, origin, queued.discovery, queued.discoveryState, new NativeDiscoveryScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.shop != null) reference[0] = new NativeShopScreen(this, origin, queued.shop, queued.shopState, new NativeShopScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.orders != null) reference[0] = new NativeOrdersScreen(this, origin, queued.orders, queued.ordersState, ordersMemory, new NativeOrdersScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
      // Orders panels have four picker callbacks; each tags its request with its own prefix so the
      // single primary result path can route the answer back.
      @Override public void chooseDeliveryAttachment(String ticket) { pickOrderDeliveryFile(reference[0], ticket); }
      @Override public void saveDeliveryAttachment(String ticket, String name, String mime) { saveOrderDeliveryFile(reference[0], ticket, name, mime); }
      @Override public void chooseEvidenceAttachment(String ticket) { pickOrderEvidenceFile(reference[0], ticket); }
      @Override public void saveEvidenceAttachment(String ticket, String name, String mime) { saveOrderEvidenceFile(reference[0], ticket, name, mime); }
    });
    else if (queued.shopOwner != null) reference[0] = new NativeShopOwnerScreen(this, origin, queued.shopOwner, queued.shopOwnerState, shopOwnerMemory, new NativeShopOwnerScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
      @Override public void pickAvatar() { pickPrimaryFile(reference[0], true); }
    });
    else if (queued.publish != null) reference[0] = new NativePublishScreen(this, origin, queued.publish, queued.publishState, publishMemory, new NativePublishScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
      @Override public void chooseMedia(String selectionId) { pickPrimaryFile(reference[0], false, selectionId); }
    });
    else if (queued.search != null) reference[0] = new NativeSearchScreen(this, origin, queued.search, queued.searchState, searchMemory, new NativeSearchScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.friends != null) reference[0] = new NativeFriendsScreen(this, origin, queued.friends, queued.friendsState, friendsMemory, new NativeFriendsScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
      @Override public void chooseQrImage() { pickQrImage(reference[0]); }
      // QR destinations are tagged qr: plus the id; primaryFileChosen strips the tag and sends the
      // chosen uri to qrDestination.
      @Override public void chooseQrDestination(String id, String name) { savePrimaryImage(reference[0], "qr:" + id, name, "image/png"); }
    });
    else if (queued.auth != null) reference[0] = new NativeAuthScreen(this, origin, queued.auth, queued.authState, authMemory, new NativeAuthScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.verification != null) reference[0] = new NativeVerificationScreen(this, origin, queued.verification, queued.verificationState, verificationMemory, new NativeVerificationScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.wallet != null) reference[0] = new NativeWalletScreen(this, origin, queued.wallet, queued.walletState, walletMemory, new NativeWalletScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.notifications != null) reference[0] = new NativeNotificationsScreen(this, origin, queued.notifications, queued.notificationsState, notificationsMemory, new NativeNotificationsScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.events != null) reference[0] = new NativeEventsScreen(this, origin, queued.events, queued.eventsState, eventsMemory, new NativeEventsScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.discoveryDetail != null) reference[0] = new NativeDiscoveryDetailScreen(this, origin, queued.discoveryDetail, queued.discoveryDetailState, discoveryDetailMemory, new NativeDiscoveryDetailScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.promotions != null) reference[0] = new NativePromotionsScreen(this, origin, queued.promotions, queued.promotionsState, promotionsMemory, new NativePromotionsScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
      @Override public void chooseQrDestination(String id, String name) { savePrimaryImage(reference[0], "qr:" + id, name, "image/png"); }
    });
    else if (queued.support != null) reference[0] = new NativeSupportScreen(this, origin, queued.support, queued.supportState, supportMemory, new NativeSupportScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
      @Override public void chooseAttachment() { pickPrimaryFile(reference[0], true); }
      // Support saves are tagged support: plus the id, and must pass savePrimaryImage's image-only
      // checks.
      @Override public void saveAttachment(String id, String name, String mime) { savePrimaryImage(reference[0], "support:" + id, name, mime); }
    });
    else if (queued.quotes != null) reference[0] = new NativeQuotesScreen(this, origin, queued.quotes, queued.quotesState, quotesMemory, new NativeQuotesScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.aftercare != null) reference[0] = new NativeAftercareScreen(this, origin, queued.aftercare, queued.aftercareState, aftercareMemory, new NativeAftercareScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
      @Override public void chooseAttachment(String id) { pickAftercareFile(reference[0], id); }
      @Override public void saveAttachment(String ticket, String name, String mime) { saveAftercareFile(reference[0], ticket, name, mime); }
    });
    else if (queued.reports != null) reference[0] = new NativeReportsScreen(this, origin, queued.reports, queued.reportsState, reportsMemory, new NativeReportsScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else if (queued.language != null) reference[0] = new NativeLanguageScreen(this, origin, queued.language, queued.languageState, languageMemory, new NativeLanguageScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    else reference[0] = new NativeMeScreen(this, origin, queued.me, queued.meState, new NativeMeScreen.Listener() {
      @Override public void returned(JSONObject resultValue) { result.accept(resultValue); }
      @Override public void state(JSONObject stateSnapshot) { state.accept(stateSnapshot); }
    });
    return reference[0];
  }

  /**
   * Only the listed panel types take part in the background-ready exchange; assets, plaza,
   * discovery and me panels return here. The poll gets 20 seconds from now.
   */
  private void preparePrimaryParent(NativePrimaryPanel panel, String source, String entry) {
    if (!(panel instanceof NativeShopScreen) && !(panel instanceof NativeOrdersScreen)
      && !(panel instanceof NativeShopOwnerScreen) && !(panel instanceof NativePublishScreen)
      && !(panel instanceof NativeSearchScreen) && !(panel instanceof NativeFriendsScreen)
      && !(panel instanceof NativeAuthScreen) && !(panel instanceof NativeVerificationScreen)
      && !(panel instanceof NativeWalletScreen) && !(panel instanceof NativeNotificationsScreen)
      && !(panel instanceof NativeEventsScreen) && !(panel instanceof NativeDiscoveryDetailScreen)
      && !(panel instanceof NativePromotionsScreen) && !(panel instanceof NativeSupportScreen)
      && !(panel instanceof NativeQuotesScreen) && !(panel instanceof NativeAftercareScreen)
      && !(panel instanceof NativeReportsScreen) && !(panel instanceof NativeLanguageScreen)) return;
    pollPrimaryParent(panel, source, entry, SystemClock.uptimeMillis() + 20_000L);
  }

  /**
   * Asks the page every 32 ms whether the panel's background is ready. It stops when the page says
   * yes, when the 20 second deadline passes, or when the panel, the handoff state or the page
   * changes. The checks repeat in the callback because the answer arrives later. At most about 625
   * rounds fit in 20 seconds, fewer in practice because each round also waits for the script.
   */
  private void pollPrimaryParent(NativePrimaryPanel panel, String source, String entry, long deadline) {
    if (panel != nativePrimary || isFinishing() || nativeHandoff || !sameAccountDocument(source)) return;
    web.evaluateJavascript("window.no1NativePrimaryBackgroundReady?.(" + JSONObject.quote(entry) + ") === true", status -> {
      if (panel != nativePrimary || isFinishing() || nativeHandoff || !sameAccountDocument(source)) return;
      if ("true".equals(status)) {
        // The if-chain covers exactly the types let through by preparePrimaryParent, so the final
        // cast is reached only for the language panel.
        if (panel instanceof NativeShopScreen) ((NativeShopScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeOrdersScreen) ((NativeOrdersScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeShopOwnerScreen) ((NativeShopOwnerScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativePublishScreen) ((NativePublishScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeSearchScreen) ((NativeSearchScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeFriendsScreen) ((NativeFriendsScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeAuthScreen) ((NativeAuthScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeVerificationScreen) ((NativeVerificationScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeWalletScreen) ((NativeWalletScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeNotificationsScreen) ((NativeNotificationsScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeEventsScreen) ((NativeEventsScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeDiscoveryDetailScreen) ((NativeDiscoveryDetailScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativePromotionsScreen) ((NativePromotionsScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeSupportScreen) ((NativeSupportScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeQuotesScreen) ((NativeQuotesScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeAftercareScreen) ((NativeAftercareScreen) panel).backgroundRefreshed();
        else if (panel instanceof NativeReportsScreen) ((NativeReportsScreen) panel).backgroundRefreshed();
        else ((NativeLanguageScreen) panel).backgroundRefreshed();
      } else if (SystemClock.uptimeMillis() < deadline) {
        // Past the deadline the poll stops without telling the panel.
        root.postDelayed(() -> pollPrimaryParent(panel, source, entry, deadline), 32);
      }
    });
  }

  private void pickPrimaryFile(NativePrimaryPanel panel, boolean imageOnly) { pickPrimaryFile(panel, imageOnly, ""); }

  /**
   * Refusal paths still answer the panel with an empty result, so a panel never waits for a picker
   * that was never opened. Image-only requests allow one JPEG or PNG; other requests allow several
   * JPEG, PNG or MP4 files.
   */
  private void pickPrimaryFile(NativePrimaryPanel panel, boolean imageOnly, String selectionId) {
    if (panel != nativePrimary || nativeHandoff || primaryFilePicker != null || filePicker != null
      || threadFilePicker != null || threadSavePicker != null
      || (attachmentSave != null && attachmentSave.isChoosing())) {
      primaryFileChosen(panel, selectionId, new Uri[0]);
      return;
    }
    // Set before launching, so a result is matched to this panel and tag. Both are cleared again
    // if no picker app exists.
    primaryFilePicker = panel;
    primaryFileSelectionId = selectionId;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(imageOnly ? "image/*" : "*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, imageOnly
        ? new String[]{"image/jpeg", "image/png"}
        : new String[]{"image/jpeg", "image/png", "video/mp4"});
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !imageOnly);
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      primaryFileChosen(panel, selectionId, new Uri[0]);
    }
  }

  /**
   * Clears the pending fields before anything else, so only the first result counts, and drops the
   * result if the panel is no longer current.
   */
  private void primaryFileResult(int result, Intent data) {
    NativePrimaryPanel target = primaryFilePicker;
    String selectionId = primaryFileSelectionId;
    primaryFilePicker = null;
    primaryFileSelectionId = null;
    if (target == null || target != nativePrimary) return;
    ArrayList<Uri> values = new ArrayList<>();
    if (result == RESULT_OK && data != null) {
      ClipData clipData = data.getClipData();
      // Multiple selection arrives as ClipData. More than 128 items gives an empty result.
      // Duplicates and non-content uris are skipped, so two copies of one content uri plus a file
      // uri give one entry.
      if (clipData != null && clipData.getItemCount() <= 128) {
        for (int index = 0; index < clipData.getItemCount(); index++) {
          Uri uri = clipData.getItemAt(index).getUri();
          if (uri != null && "content".equals(uri.getScheme()) && !values.contains(uri)) values.add(uri);
        }
      }
      else if (clipData == null && data.getData() != null && "content".equals(data.getData().getScheme())) {
        values.add(data.getData());
      }
    }
    // For the QR chooser, an OK result with no document is taken as the camera option, and the
    // capture uri handed to the camera becomes the image.
    if (result == RESULT_OK && "qr-image".equals(selectionId) && values.isEmpty() && primaryCaptureUri != null) {
      values.add(primaryCaptureUri);
    }
    Uri[] uris = values.toArray(new Uri[0]);
    // While paused, delivery waits for onResume. When it runs, it checks again that the panel is
    // still current and that no return is running.
    Runnable complete = () -> {
      if (target == nativePrimary && !nativeHandoff) primaryFileChosen(target, selectionId, uris);
    };
    if (resumed) complete.run(); else pendingPrimaryDocumentResult = complete;
  }

  /**
   * A single uri is passed only when exactly one was chosen, so zero or several give null to the
   * single-uri handlers. The tag prefix and panel type pick the handler, and each substring length
   * equals its prefix length: order-save:t7 with 11 characters removed gives ticket t7.
   */
  private void primaryFileChosen(NativePrimaryPanel panel, String selectionId, Uri[] uris) {
    Uri uri = uris.length == 1 ? uris[0] : null;
    // An untagged or unmatched result falls to the last three branches. Avatar and support
    // attachment take the first uri, and publish takes all of them along with its selection id.
    // Any other panel gets nothing.
    if ("qr-image".equals(selectionId) && panel instanceof NativeFriendsScreen) {
      ((NativeFriendsScreen) panel).qrImageChosen(uri);
    } else if (selectionId != null && selectionId.startsWith("qr:")
      && panel instanceof NativeFriendsScreen) {
      ((NativeFriendsScreen) panel).qrDestination(selectionId.substring(3), uri);
    } else if (selectionId != null && selectionId.startsWith("qr:")
      && panel instanceof NativePromotionsScreen) {
      ((NativePromotionsScreen) panel).qrDestination(selectionId.substring(3), uri);
    } else if (selectionId != null && selectionId.startsWith("support:")
      && panel instanceof NativeSupportScreen) {
      ((NativeSupportScreen) panel).attachmentSaveChosen(selectionId.substring(8), uri);
    } else if (selectionId != null && selectionId.startsWith("order-pick:")
      && panel instanceof NativeOrdersScreen) {
      ((NativeOrdersScreen) panel).deliveryFileChosen(selectionId.substring(11), uri);
    } else if (selectionId != null && selectionId.startsWith("order-save:")
      && panel instanceof NativeOrdersScreen) {
      ((NativeOrdersScreen) panel).deliverySaveChosen(selectionId.substring(11), uri);
    } else if (selectionId != null && selectionId.startsWith("evidence-pick:")
      && panel instanceof NativeOrdersScreen) {
      ((NativeOrdersScreen) panel).evidenceFileChosen(selectionId.substring(14), uri);
    } else if (selectionId != null && selectionId.startsWith("evidence-save:")
      && panel instanceof NativeOrdersScreen) {
      ((NativeOrdersScreen) panel).evidenceSaveChosen(selectionId.substring(14), uri);
    } else if (selectionId != null && selectionId.startsWith("aftercare-pick:")
      && panel instanceof NativeAftercareScreen) {
      ((NativeAftercareScreen) panel).attachmentChosen(selectionId.substring(15), uri);
    } else if (selectionId != null && selectionId.startsWith("aftercare-save:")
      && panel instanceof NativeAftercareScreen) {
      ((NativeAftercareScreen) panel).attachmentSaveChosen(selectionId.substring(15), uri);
    } else if (panel instanceof NativeShopOwnerScreen) {
      ((NativeShopOwnerScreen) panel).avatarChosen(uris.length == 0 ? null : uris[0]);
    } else if (panel instanceof NativePublishScreen) {
      ((NativePublishScreen) panel).onMediaPicked(selectionId, uris);
    } else if (panel instanceof NativeSupportScreen) {
      ((NativeSupportScreen) panel).attachmentChosen(uris.length == 0 ? null : uris[0]);
    }
  }

  /**
   * True when the panel is current, no return is running, and no picker of any kind is pending.
   * Every primary picker method refuses with an empty result otherwise.
   */
  private boolean primaryPickerAvailable(NativePrimaryPanel panel) {
    return panel == nativePrimary && !nativeHandoff && primaryFilePicker == null
      && filePicker == null && threadFilePicker == null && threadSavePicker == null
      && (attachmentSave == null || !attachmentSave.isChoosing());
  }

  /**
   * Delivery files use the shared primary request code, so the result returns through
   * primaryFileResult, and the order-pick tag sends it to the orders panel. One file, with types
   * from NativeOrderDeliveryFile.TYPES.
   */
  private void pickOrderDeliveryFile(NativePrimaryPanel panel, String ticket) {
    String selectionId = "order-pick:" + ticket;
    if (!(panel instanceof NativeOrdersScreen) || !primaryPickerAvailable(panel)) {
      primaryFileChosen(panel, selectionId, new Uri[0]);
      return;
    }
    primaryFilePicker = panel;
    primaryFileSelectionId = selectionId;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, NativeOrderDeliveryFile.TYPES)
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      primaryFileChosen(panel, selectionId, new Uri[0]);
    }
  }

  /**
   * Save destinations use ACTION_CREATE_DOCUMENT with the suggested name and type. The mime type
   * and the name must pass NativeOrderDeliveryFile's checks; otherwise the panel gets an empty
   * result at once.
   */
  private void saveOrderDeliveryFile(NativePrimaryPanel panel, String ticket, String name, String mime) {
    String selectionId = "order-save:" + ticket;
    if (!(panel instanceof NativeOrdersScreen) || !primaryPickerAvailable(panel)
      || !NativeOrderDeliveryFile.mime(mime) || !NativeOrderDeliveryFile.name(name, mime)) {
      primaryFileChosen(panel, selectionId, new Uri[0]);
      return;
    }
    primaryFilePicker = panel;
    primaryFileSelectionId = selectionId;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(mime)
      .putExtra(Intent.EXTRA_TITLE, name);
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      primaryFileChosen(panel, selectionId, new Uri[0]);
    }
  }

  /**
   * Evidence picks reuse the delivery file types and differ only in the tag, which routes the
   * result to evidenceFileChosen.
   */
  private void pickOrderEvidenceFile(NativePrimaryPanel panel, String ticket) {
    String selectionId = "evidence-pick:" + ticket;
    if (!(panel instanceof NativeOrdersScreen) || !primaryPickerAvailable(panel)) {
      primaryFileChosen(panel, selectionId, new Uri[0]);
      return;
    }
    primaryFilePicker = panel;
    primaryFileSelectionId = selectionId;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, NativeOrderDeliveryFile.TYPES)
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      primaryFileChosen(panel, selectionId, new Uri[0]);
    }
  }

  /**
   * Evidence saves follow the delivery save checks under the evidence-save tag.
   */
  private void saveOrderEvidenceFile(NativePrimaryPanel panel, String ticket, String name, String mime) {
    String selectionId = "evidence-save:" + ticket;
    if (!(panel instanceof NativeOrdersScreen) || !primaryPickerAvailable(panel)
      || !NativeOrderDeliveryFile.mime(mime) || !NativeOrderDeliveryFile.name(name, mime)) {
      primaryFileChosen(panel, selectionId, new Uri[0]);
      return;
    }
    primaryFilePicker = panel;
    primaryFileSelectionId = selectionId;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(mime)
      .putExtra(Intent.EXTRA_TITLE, name);
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      primaryFileChosen(panel, selectionId, new Uri[0]);
    }
  }

  /**
   * Aftercare attachments also use the delivery file types; the aftercare-pick tag routes the
   * result back to the aftercare panel.
   */
  private void pickAftercareFile(NativePrimaryPanel panel, String ticket) {
    String selectionId = "aftercare-pick:" + ticket;
    if (!(panel instanceof NativeAftercareScreen) || !primaryPickerAvailable(panel)) {
      primaryFileChosen(panel, selectionId, new Uri[0]);
      return;
    }
    primaryFilePicker = panel;
    primaryFileSelectionId = selectionId;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, NativeOrderDeliveryFile.TYPES)
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      primaryFileChosen(panel, selectionId, new Uri[0]);
    }
  }

  /**
   * Aftercare saves use the delivery file checks under the aftercare-save tag.
   */
  private void saveAftercareFile(NativePrimaryPanel panel, String ticket, String name, String mime) {
    String selectionId = "aftercare-save:" + ticket;
    if (!(panel instanceof NativeAftercareScreen) || !primaryPickerAvailable(panel)
      || !NativeOrderDeliveryFile.mime(mime) || !NativeOrderDeliveryFile.name(name, mime)) {
      primaryFileChosen(panel, selectionId, new Uri[0]);
      return;
    }
    primaryFilePicker = panel;
    primaryFileSelectionId = selectionId;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(mime)
      .putExtra(Intent.EXTRA_TITLE, name);
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      primaryFileChosen(panel, selectionId, new Uri[0]);
    }
  }

  /**
   * Image saves accept only PNG or JPEG, and a name of 1 to 100 letters, digits, dots, underscores
   * or hyphens. A name such as qr-42.png passes; a name with a space fails and returns an empty
   * result.
   */
  private void savePrimaryImage(NativePrimaryPanel panel, String selectionId, String name, String mime) {
    if (!primaryPickerAvailable(panel) || !mime.matches("image/png|image/jpeg")
      || !name.matches("[A-Za-z0-9._-]{1,100}")) {
      primaryFileChosen(panel, selectionId, new Uri[0]);
      return;
    }
    primaryFilePicker = panel;
    primaryFileSelectionId = selectionId;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(mime)
      .putExtra(Intent.EXTRA_TITLE, name);
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      primaryFileChosen(panel, selectionId, new Uri[0]);
    }
  }

  /**
   * Offers a document picker for an image and, when a camera app is present, a capture option in
   * the same chooser. Any earlier capture uri is discarded first, so only one capture uri exists
   * at a time.
   */
  private void pickQrImage(NativePrimaryPanel panel) {
    if (!primaryPickerAvailable(panel)) {
      primaryFileChosen(panel, "qr-image", new Uri[0]);
      return;
    }
    NativeScanProvider.discard(this, primaryCaptureUri);
    primaryCaptureUri = null;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The capture intent gets read and write grants, with the uri also set as ClipData, so the
    // camera app may write to it. The chooser title follows the friends route language. If the
    // capture uri cannot be created, the plain picker is used.
    if (capture.resolveActivity(getPackageManager()) != null) try {
      primaryCaptureUri = NativeScanProvider.create(this);
      capture.putExtra(MediaStore.EXTRA_OUTPUT, primaryCaptureUri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      capture.setClipData(ClipData.newRawUri("QR photo", primaryCaptureUri));
      intent = Intent.createChooser(intent, panel instanceof NativeFriendsScreen
        && ((NativeFriendsScreen) panel).route.chinese ? "拍照或选择照片" : "Take or choose a photo")
        .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{capture});
    } catch (IOException ignored) {
      NativeScanProvider.discard(this, primaryCaptureUri);
      primaryCaptureUri = null;
    }
    // The tag qr-image makes primaryFileResult fall back to the capture uri, and makes
    // primaryFileChosen send the result to qrImageChosen.
    primaryFilePicker = panel;
    primaryFileSelectionId = "qr-image";
    try { startActivityForResult(intent, PICK_PRIMARY_FILE); }
    catch (ActivityNotFoundException ignored) {
      primaryFilePicker = null;
      primaryFileSelectionId = null;
      NativeScanProvider.discard(this, primaryCaptureUri);
      primaryCaptureUri = null;
      primaryFileChosen(panel, "qr-image", new Uri[0]);
    }
  }

  /**
   * Same two-step open as the catalogue, for home screens. A home kept as parent is closed before
   * the new home shows.
   */
  private void openNativeHome(NativeHomeRoute route) {
    if (nativeHome != null && nativeHome.route.entry.equals(route.entry)) return;
    if (currentNative() != null && !nativeHandoff) return;
    QueuedNative queued = new QueuedNative(route, web.getUrl());
    queued.ready = false;
    queuedNative = queued;
    int generation = ++catalogueOpenGeneration;
    String script = "(()=>{const read=window.no1NativeHomeState;return typeof read==='function'?read("
      + JSONObject.quote(route.entry) + "):null})()";
    web.evaluateJavascript(script, result -> {
      if (generation != catalogueOpenGeneration || queuedNative != queued || isFinishing() || !sameAccountDocument(queued.source)) return;
      try {
        if (result == null || "null".equals(result)) throw new JSONException("Inactive home owner");
        queued.homeState = NativeHomeData.State.parse(new JSONObject(result));
      } catch (JSONException invalid) { queued.invalid = true; }
      queued.ready = true;
      if (currentNative() != null) return;
      queuedNative = null;
      if (queued.invalid) return;
      clearHomeParent();
      nativeHome = createHome(queued);
      showNative(nativeHome, route.light);
      nativeHome.activate();
      if (!resumed) nativeHome.pause();
    });
  }

  private NativeHomeScreen createHome(QueuedNative queued) {
    NativeHomeScreen[] reference = new NativeHomeScreen[1];
    reference[0] = new NativeHomeScreen(this, origin, queued.home, queued.homeState, new NativeHomeScreen.Listener() {
      @Override public void returned(JSONObject result) {
        if (reference[0] == nativeHome) beginNativeReturn(reference[0], queued.source, result, true);
      }
      @Override public void state(JSONObject state) {
        if (reference[0] != nativeHome || !sameAccountDocument(queued.source) || isFinishing()) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('no1:native-home-state',{detail:"
          + state.toString() + "}))", null);
      }
    });
    return reference[0];
  }

  /**
   * Same two-step open, for the inbox, with the page state parsed against the route.
   */
  private void openNativeInbox(NativeInboxRoute route) {
    if (nativeInbox != null && nativeInbox.route.entry.equals(route.entry)) return;
    if (currentNative() != null && !nativeHandoff) return;
    QueuedNative queued = new QueuedNative(route, web.getUrl());
    queued.ready = false;
    queuedNative = queued;
    int generation = ++catalogueOpenGeneration;
    String script = "(()=>{const read=window.no1NativeInboxState;return typeof read==='function'?read("
      + JSONObject.quote(route.entry) + "):null})()";
    web.evaluateJavascript(script, result -> {
      if (generation != catalogueOpenGeneration || queuedNative != queued || isFinishing() || !sameAccountDocument(queued.source)) return;
      try {
        if (result == null || "null".equals(result)) throw new JSONException("Inactive inbox owner");
        queued.inboxState = NativeInboxScreen.State.parse(new JSONObject(result), route);
      } catch (JSONException invalid) { queued.invalid = true; }
      queued.ready = true;
      if (currentNative() != null) return;
      queuedNative = null;
      if (queued.invalid) return;
      nativeInbox = createInbox(queued);
      showNative(nativeInbox, route.light);
      nativeInbox.activate();
      if (!resumed) nativeInbox.pause();
    });
  }

  private NativeInboxScreen createInbox(QueuedNative queued) {
    NativeInboxScreen[] reference = new NativeInboxScreen[1];
    reference[0] = new NativeInboxScreen(this, origin, queued.inbox, queued.inboxState, new NativeInboxScreen.Listener() {
      @Override public void returned(JSONObject result) {
        if (reference[0] == nativeInbox) beginNativeReturn(reference[0], queued.source, result, true);
      }
      @Override public void state(JSONObject state) {
        if (reference[0] != nativeInbox || !sameAccountDocument(queued.source) || isFinishing()) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('no1:native-inbox-state',{detail:"
          + state.toString() + "}))", null);
      }
    });
    return reference[0];
  }

  /**
   * Same two-step open, for threads. The page state is checked by NativeThreadModel.validRestore
   * and kept as JSON.
   */
  private void openNativeThread(NativeThreadRoute route) {
    if (nativeThread != null && nativeThread.route.entry.equals(route.entry)) return;
    if (currentNative() != null && !nativeHandoff) return;
    QueuedNative queued = new QueuedNative(route, web.getUrl());
    queued.ready = false;
    queuedNative = queued;
    int generation = ++catalogueOpenGeneration;
    String script = "(()=>{const read=window.no1NativeThreadState;return typeof read==='function'?read("
      + JSONObject.quote(route.entry) + "):null})()";
    web.evaluateJavascript(script, result -> {
      if (generation != catalogueOpenGeneration || queuedNative != queued || isFinishing() || !sameAccountDocument(queued.source)) return;
      try {
        if (result == null || "null".equals(result)) throw new JSONException("Inactive thread owner");
        queued.threadState = NativeThreadModel.validRestore(new JSONObject(result));
      } catch (JSONException invalid) { queued.invalid = true; }
      queued.ready = true;
      if (currentNative() != null) return;
      queuedNative = null;
      if (queued.invalid) return;
      nativeThread = createThread(queued);
      showNative(nativeThread, route.light);
      nativeThread.activate();
      if (!resumed) nativeThread.pause();
    });
  }

  /**
   * Thread screens share threadMemory and handle their attachment picks through the thread request
   * codes, not the primary one.
   */
  private NativeThreadScreen createThread(QueuedNative queued) {
    NativeThreadScreen[] reference = new NativeThreadScreen[1];
    reference[0] = new NativeThreadScreen(this, origin, queued.thread, queued.threadState, threadMemory, new NativeThreadScreen.Listener() {
      @Override public void returned(JSONObject result) {
        if (reference[0] == nativeThread) beginNativeReturn(reference[0], queued.source, result, true);
      }
      @Override public void state(JSONObject state) {
        if (reference[0] != nativeThread || !sameAccountDocument(queued.source) || isFinishing()) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('no1:native-thread-state',{detail:"
          + state.toString() + "}))", null);
      }
      // A pick requested while anything else is pending is ignored with no callback. Without a
      // picker app, the screen gets an empty choice with size -1.
      @Override public void chooseAttachment() {
        NativeThreadScreen target = reference[0];
        if (target != nativeThread || primaryFilePicker != null || threadFilePicker != null
          || threadSavePicker != null || filePicker != null || attachmentSave.isChoosing()) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
          "image/jpeg", "image/png", "image/webp", "application/pdf", "text/plain"});
        // Set before launching, so threadFileResult can match the result to this screen.
        threadFilePicker = target;
        try { startActivityForResult(intent, PICK_THREAD_FILE); }
        catch (ActivityNotFoundException ignored) {
          threadFilePicker = null;
          target.attachmentChosen(null, "", "", -1);
        }
      }
      // Unlike a pick, a refused destination request is answered with null, so the screen can end
      // its save.
      @Override public void chooseAttachmentDestination(String ticket, String name, String mime) {
        NativeThreadScreen target = reference[0];
        if (target != nativeThread || primaryFilePicker != null || threadFilePicker != null
          || threadSavePicker != null || filePicker != null || attachmentSave.isChoosing()) {
          target.attachmentDestination(ticket, null);
          return;
        }
        threadSavePicker = target;
        threadSaveTicket = ticket;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(mime)
          .putExtra(Intent.EXTRA_TITLE, name);
        try { startActivityForResult(intent, SAVE_THREAD_FILE); }
        catch (ActivityNotFoundException ignored) {
          threadSavePicker = null;
          threadSaveTicket = null;
          target.attachmentDestination(ticket, null);
        }
      }
    });
    return reference[0];
  }

  /**
   * Reads the display name and size from the provider, and a provider error gives the screen an
   * empty choice. The size stays -1 and the name stays empty when the provider does not supply
   * them.
   */
  private void threadFileResult(int result, Intent data) {
    NativeThreadScreen target = threadFilePicker;
    threadFilePicker = null;
    // A result for a thread that is no longer current is dropped, even before the uri is checked.
    if (target == null || target != nativeThread) return;
    Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
    if (uri == null || !"content".equals(uri.getScheme())) {
      target.attachmentChosen(null, "", "", -1);
      return;
    }
    String type, name = "";
    long size = -1;
    try {
      type = getContentResolver().getType(uri);
      try (Cursor cursor = getContentResolver().query(uri,
        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
          if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
          if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
        }
      }
    } catch (RuntimeException ignored) {
      target.attachmentChosen(null, "", "", -1);
      return;
    }
    // Blank or generic types are replaced by a type from the extension. A provider type of
    // application/octet-stream with name Scan.PDF gives pdf, and so application/pdf. A name with
    // no dot is compared whole, since lastIndexOf gives -1 and adding 1 makes 0; no match gives an
    // empty type.
    String mime = type == null || type.isEmpty() || type.equals("application/octet-stream") ? null : type;
    // Fall back to the file extension when the provider reports no useful type.
    if (mime == null) switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
      case "jpg": case "jpeg": mime = "image/jpeg"; break;
      case "png": mime = "image/png"; break;
      case "webp": mime = "image/webp"; break;
      case "pdf": mime = "application/pdf"; break;
      case "txt": mime = "text/plain"; break;
      default: mime = ""; break;
    }
    // Effectively final copies, because the deferred lambda cannot capture variables that were
    // reassigned above.
    String displayName = name, attachmentMime = mime;
    long selectedSize = size;
    queueThreadDocumentResult(target, () -> target.attachmentChosen(uri, displayName,
      attachmentMime, selectedSize));
  }

  /**
   * Delivers a thread picker result now when resumed, or on the next resume otherwise. Either way
   * it runs only if the screen is still current and no return is running.
   */
  private void queueThreadDocumentResult(NativeThreadScreen target, Runnable result) {
    if (target == null || target != nativeThread) return;
    Runnable checked = () -> { if (target == nativeThread && !nativeHandoff) result.run(); };
    if (resumed) checked.run(); else pendingThreadDocumentResult = checked;
  }

  /**
   * Closes the thread kept under a catalogue screen, if there is one.
   */
  private void clearThreadParent() {
    if (threadParent == null) return;
    closeNative(threadParent);
    threadParent = null;
  }

  /**
   * Also restores the WebView background, which stays transparent while a home screen sits beneath
   * it.
   */
  private void clearHomeParent() {
    if (homeParent != null) { closeNative(homeParent); homeParent = null; }
    if (web != null) web.setBackgroundColor(BACKGROUND);
  }

  /**
   * Closes every native screen and forgets every pending exchange: the capture uri, deferred
   * results, the primary picker, the queued open (through the generation bump), the return poll
   * and the handoff. Catalogue and contact state are stored before their screens close, so a later
   * open can reuse them. The WebView becomes visible to accessibility again.
   */
  private void discardNativeAccount() {
    NativeScanProvider.discard(this, primaryCaptureUri);
    primaryCaptureUri = null;
    pendingThreadDocumentResult = null;
    pendingPrimaryDocumentResult = null;
    primaryFilePicker = null;
    primaryFileSelectionId = null;
    catalogueOpenGeneration++;
    queuedNative = null;
    nativeHandoff = false;
    clearAccountReturn();
    clearThreadParent();
    clearHomeParent();
    if (nativePrimary != null) { closeNative(nativePrimary); nativePrimary = null; }
    if (nativeHome != null) { closeNative(nativeHome); nativeHome = null; }
    if (nativeThread != null) { closeNative(nativeThread); nativeThread = null; }
    // A prepared screen was added to root by finishNativeReturn, and closeNative removes it too,
    // so the extra removeView is a no-op.
    if (preparedNative != null) { closeNative(preparedNative); root.removeView(preparedNative); preparedNative = null; }
    if (nativeCatalogue != null) {
      catalogueMemory = nativeCatalogue.retain();
      catalogueMemoryEntry = nativeCatalogue.route.entry;
      closeNative(nativeCatalogue);
      nativeCatalogue = null;
    }
    if (nativeContact != null) {
      contactMemory = nativeContact.retain();
      closeNative(nativeContact);
      nativeContact = null;
    }
    if (nativeInbox != null) { closeNative(nativeInbox); nativeInbox = null; }
    if (nativeAccount != null) { closeNative(nativeAccount); nativeAccount = null; }
    if (web != null) web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * Before closing, a screen with a memory writes it back to the activity's field. A pending
   * primary picker owned by this view is dropped along with its deferred result, and a friends
   * panel's capture uri is discarded. The view is then closed and removed from root.
   */
  private void closeNative(Object view) {
    if (view instanceof NativeOrdersScreen) ordersMemory = ((NativeOrdersScreen) view).retain();
    if (view instanceof NativeShopOwnerScreen) shopOwnerMemory = ((NativeShopOwnerScreen) view).retain();
    if (view instanceof NativePublishScreen) publishMemory = ((NativePublishScreen) view).retain();
    if (view instanceof NativeSearchScreen) searchMemory = ((NativeSearchScreen) view).retain();
    if (view instanceof NativeFriendsScreen) friendsMemory = ((NativeFriendsScreen) view).retain();
    if (view instanceof NativeAuthScreen) authMemory = ((NativeAuthScreen) view).retain();
    if (view instanceof NativeVerificationScreen) verificationMemory = ((NativeVerificationScreen) view).retain();
    if (view instanceof NativeWalletScreen) walletMemory = ((NativeWalletScreen) view).retain();
    if (view instanceof NativeNotificationsScreen) notificationsMemory = ((NativeNotificationsScreen) view).retain();
    if (view instanceof NativeEventsScreen) eventsMemory = ((NativeEventsScreen) view).retain();
    if (view instanceof NativeDiscoveryDetailScreen) discoveryDetailMemory = ((NativeDiscoveryDetailScreen) view).retain();
    if (view instanceof NativePromotionsScreen) promotionsMemory = ((NativePromotionsScreen) view).retain();
    if (view instanceof NativeSupportScreen) supportMemory = ((NativeSupportScreen) view).retain();
    if (view instanceof NativeQuotesScreen) quotesMemory = ((NativeQuotesScreen) view).retain();
    if (view instanceof NativeAftercareScreen) aftercareMemory = ((NativeAftercareScreen) view).retain();
    if (view instanceof NativeReportsScreen) reportsMemory = ((NativeReportsScreen) view).retain();
    if (view instanceof NativeLanguageScreen) languageMemory = ((NativeLanguageScreen) view).retain();
    if (view == primaryFilePicker) { primaryFilePicker = null; primaryFileSelectionId = null; pendingPrimaryDocumentResult = null; }
    if (view instanceof NativeFriendsScreen) { NativeScanProvider.discard(this, primaryCaptureUri); primaryCaptureUri = null; }
    if (view instanceof NativePrimaryPanel) ((NativePrimaryPanel) view).close();
    else if (view instanceof NativeHomeScreen) ((NativeHomeScreen) view).close();
    else if (view instanceof NativeThreadScreen) ((NativeThreadScreen) view).close();
    else if (view instanceof NativeCatalogueScreen) ((NativeCatalogueScreen) view).close();
    else if (view instanceof NativeContactScreen) ((NativeContactScreen) view).close();
    else if (view instanceof NativeInboxScreen) ((NativeInboxScreen) view).close();
    else if (view instanceof NativeAccountScreen) ((NativeAccountScreen) view).close();
    root.removeView((View) view);
  }

  /**
   * True while the WebView still shows a same-origin customer page with the same path as source.
   * Query and fragment are not compared, so a page whose fragment moved from C07 to C16 still
   * counts as the same.
   */
  private boolean sameAccountDocument(String source) {
    if (web == null || source == null || web.getUrl() == null) return false;
    Uri url = Uri.parse(web.getUrl());
    return sameOrigin(url) && customerPage(url) && Uri.parse(source).getPath().equals(url.getPath());
  }

  /**
   * Voids the current return. The generation bump makes pending callbacks stale, the posted
   * runnable is removed, and the window property that held the page's status is deleted.
   */
  private void clearAccountReturn() {
    accountReturnGeneration++;
    if (accountReturnPoll != null) root.removeCallbacks(accountReturnPoll);
    accountReturnPoll = null;
    String rememberedKey = accountReturnKey;
    accountReturnKey = null;
    if (web != null && rememberedKey != null) web.evaluateJavascript("delete window[" + JSONObject.quote(rememberedKey) + "]", null);
  }

  /**
   * Starts handing a result from the current native screen back to the page. It cancels any queued
   * open, marks the handoff, creates a fresh random window property, tells the screen to wait,
   * dispatches the return event, and then polls that property until the page reports done or
   * error, within 20 seconds. The catalogue flag is false only for account screens.
   */
  private void beginNativeReturn(Object owner, String source, JSONObject result, boolean catalogue) {
    if (owner != currentNative() || isFinishing() || !sameAccountDocument(source)) return;
    queuedNative = null;
    catalogueOpenGeneration++;
    nativeHandoff = true;
    clearAccountReturn();
    int generation = accountReturnGeneration;
    // A random name per attempt, so a status left by an earlier attempt can never be read as this
    // one's.
    String token = "__no1_native_" + UUID.randomUUID().toString().replace("-", "");
    accountReturnKey = token;
    long deadline = SystemClock.uptimeMillis() + 20_000;
    if (owner instanceof NativePrimaryPanel) ((NativePrimaryPanel) owner).awaitReturn(result.optString("action"));
    else if (owner instanceof NativeHomeScreen) ((NativeHomeScreen) owner).awaitReturn(result.optString("action"));
    else if (owner instanceof NativeThreadScreen) ((NativeThreadScreen) owner).awaitReturn(result.optString("action"));
    else if (owner instanceof NativeInboxScreen) ((NativeInboxScreen) owner).awaitReturn(result.optString("action"));
    else if (owner instanceof NativeContactScreen) ((NativeContactScreen) owner).awaitReturn(result.optString("action"));
    else if (catalogue) ((NativeCatalogueScreen) owner).awaitReturn(result.optString("action"));
    else ((NativeAccountScreen) owner).awaitSavedReturn(result.optString("action"));
    // The script chosen by owner type dispatches that type's return event and records the
    // completion outcome under the token.
    String script = owner instanceof NativePrimaryPanel
      ? primaryReturnScript(JSONObject.quote(token), result.toString(), primaryKind(result.optString("screen")))
      : owner instanceof NativeHomeScreen ? homeReturnScript(JSONObject.quote(token), result.toString())
      : owner instanceof NativeThreadScreen ? threadReturnScript(JSONObject.quote(token), result.toString())
      : owner instanceof NativeInboxScreen ? inboxReturnScript(JSONObject.quote(token), result.toString())
      : owner instanceof NativeContactScreen ? contactReturnScript(JSONObject.quote(token), result.toString())
      : catalogue
      ? catalogueReturnScript(JSONObject.quote(token), result.toString())
      : savedReturnScript(JSONObject.quote(token), result.toString());
    // Polling starts only after the dispatch script has run, and only if no newer return has begun
    // and the owner is still current.
    web.evaluateJavascript(script, ignored -> {
      if (generation != accountReturnGeneration || owner != currentNative()) return;
      pollNativeReturn(owner, source, result, token, generation, deadline, catalogue);
    });
  }

  /**
   * Kind used by the primary return and cancel events. It is taken from the open panel's type
   * first, and otherwise from the screen code: C58 gives assets, C36 plaza, C61 shop, C23, C25,
   * C26 or C27 orders, a D-tab- prefix discovery, and anything else me.
   */
  private String primaryKind(String screen) {
    return nativePrimary instanceof NativeLanguageScreen ? "language"
      : nativePrimary instanceof NativeReportsScreen ? "reports"
      : nativePrimary instanceof NativeQuotesScreen ? "quotes"
      : nativePrimary instanceof NativeAftercareScreen ? "aftercare"
      : nativePrimary instanceof NativePromotionsScreen ? "promotions"
      : nativePrimary instanceof NativeSupportScreen ? "support"
      : nativePrimary instanceof NativeDiscoveryDetailScreen ? "discovery-detail"
      : nativePrimary instanceof NativeEventsScreen ? "events"
      : nativePrimary instanceof NativeWalletScreen ? "wallet"
      : nativePrimary instanceof NativeNotificationsScreen ? "notifications"
      : nativePrimary instanceof NativeAuthScreen ? "auth"
      : nativePrimary instanceof NativeVerificationScreen ? "verification"
      : nativePrimary instanceof NativeSearchScreen ? "search"
      : nativePrimary instanceof NativeFriendsScreen ? "friends"
      : nativePrimary instanceof NativePublishScreen ? "publish"
      : nativePrimary instanceof NativeShopOwnerScreen ? "shop-owner"
      : "C58".equals(screen) ? "assets" : "C36".equals(screen) ? "plaza"
      : "C61".equals(screen) ? "shop"
      : screen.matches("C(?:23|25|26|27)") ? "orders" : screen.startsWith("D-tab-") ? "discovery" : "me";
  }

  /**
   * Page side of the return exchange. The event detail must carry a thenable completion, or error
   * is set at once. Resolving to exactly true sets done; any other value, or a rejection, sets
   * error. Each write first checks that window[k] is still this object, so nothing is recorded
   * after clearAccountReturn deletes it.
   */
  private static String primaryReturnScript(String token, String result, String kind) {
    return "(()=>{const k=" + token + ";const state={done:false,error:false};window[k]=state;"
      + "try{const e=new CustomEvent('no1:native-" + kind + "-return',{detail:" + result + "});"
      + "window.dispatchEvent(e);"
      + "if(!e.detail.completion||typeof e.detail.completion.then!=='function'){state.error=true;return;}"
      + "Promise.resolve(e.detail.completion).then(value=>{if(window[k]===state){if(value===true)state.done=true;else state.error=true}}).catch(()=>{if(window[k]===state)state.error=true});}"
      + "catch(error){if(window[k]===state)state.error=true}})()";
  }

  /**
   * Same exchange, using the home return event.
   */
  private static String homeReturnScript(String token, String result) {
    return "(()=>{const k=" + token + ";const state={done:false,error:false};window[k]=state;"
      + "try{const e=new CustomEvent('no1:native-home-return',{detail:" + result + "});"
      + "window.dispatchEvent(e);"
      + "if(!e.detail.completion||typeof e.detail.completion.then!=='function'){state.error=true;return;}"
      + "Promise.resolve(e.detail.completion).then(value=>{if(window[k]===state){if(value===true)state.done=true;else state.error=true}}).catch(()=>{if(window[k]===state)state.error=true});}"
      + "catch(error){if(window[k]===state)state.error=true}})()";
  }

  /**
   * Saved-items account returns count any resolution as done, not only true. A rejection or a
   * missing completion sets error.
   */
  private static String savedReturnScript(String token, String result) {
    return "(()=>{const k=" + token + ";const state={done:false,error:false};window[k]=state;"
      + "try{const e=new CustomEvent('no1:native-account-return',{detail:" + result + "});"
      + "window.dispatchEvent(e);"
      + "if(!e.detail.completion||typeof e.detail.completion.then!=='function'){state.error=true;return;}"
      + "Promise.resolve(e.detail.completion).then(()=>{if(window[k]===state)state.done=true}).catch(()=>{if(window[k]===state)state.error=true});}"
      + "catch(error){if(window[k]===state)state.error=true}})()";
  }

  /**
   * Same exchange, using the catalogue return event.
   */
  private static String catalogueReturnScript(String token, String result) {
    return "(()=>{const k=" + token + ";const state={done:false,error:false};window[k]=state;"
      + "try{const e=new CustomEvent('no1:native-catalogue-return',{detail:" + result + "});"
      + "window.dispatchEvent(e);"
      + "if(!e.detail.completion||typeof e.detail.completion.then!=='function'){state.error=true;return;}"
      + "Promise.resolve(e.detail.completion).then(value=>{if(window[k]===state){if(value===true)state.done=true;else state.error=true}}).catch(()=>{if(window[k]===state)state.error=true});}"
      + "catch(error){if(window[k]===state)state.error=true}})()";
  }

  /**
   * Same exchange, using the contact return event.
   */
  private static String contactReturnScript(String token, String result) {
    return "(()=>{const k=" + token + ";const state={done:false,error:false};window[k]=state;"
      + "try{const e=new CustomEvent('no1:native-contact-return',{detail:" + result + "});"
      + "window.dispatchEvent(e);"
      + "if(!e.detail.completion||typeof e.detail.completion.then!=='function'){state.error=true;return;}"
      + "Promise.resolve(e.detail.completion).then(value=>{if(window[k]===state){if(value===true)state.done=true;else state.error=true}}).catch(()=>{if(window[k]===state)state.error=true});}"
      + "catch(error){if(window[k]===state)state.error=true}})()";
  }

  /**
   * Same exchange, using the inbox return event.
   */
  private static String inboxReturnScript(String token, String result) {
    return "(()=>{const k=" + token + ";const state={done:false,error:false};window[k]=state;"
      + "try{const e=new CustomEvent('no1:native-inbox-return',{detail:" + result + "});"
      + "window.dispatchEvent(e);"
      + "if(!e.detail.completion||typeof e.detail.completion.then!=='function'){state.error=true;return;}"
      + "Promise.resolve(e.detail.completion).then(value=>{if(window[k]===state){if(value===true)state.done=true;else state.error=true}}).catch(()=>{if(window[k]===state)state.error=true});}"
      + "catch(error){if(window[k]===state)state.error=true}})()";
  }

  /**
   * Same exchange, using the thread return event.
   */
  private static String threadReturnScript(String token, String result) {
    return "(()=>{const k=" + token + ";const state={done:false,error:false};window[k]=state;"
      + "try{const e=new CustomEvent('no1:native-thread-return',{detail:" + result + "});"
      + "window.dispatchEvent(e);"
      + "if(!e.detail.completion||typeof e.detail.completion.then!=='function'){state.error=true;return;}"
      + "Promise.resolve(e.detail.completion).then(value=>{if(window[k]===state){if(value===true)state.done=true;else state.error=true}}).catch(()=>{if(window[k]===state)state.error=true});}"
      + "catch(error){if(window[k]===state)state.error=true}})()";
  }

  /**
   * One poll round. The page reports 2 for error, 1 for done and 0 for still pending. Pending
   * schedules another round 32 ms later through accountReturnPoll, so clearAccountReturn can
   * cancel it. The deadline is checked before each round.
   */
  private void pollNativeReturn(Object owner, String source, JSONObject result, String token,
    int generation, long deadline, boolean catalogue) {
    if (generation != accountReturnGeneration || owner != currentNative()
      || isFinishing() || !sameAccountDocument(source)) return;
    if (SystemClock.uptimeMillis() >= deadline) { failNativeReturn(owner, source, result, catalogue); return; }
    web.evaluateJavascript("(()=>{const state=window["+JSONObject.quote(token)+"];return state&&state.error?2:state&&state.done?1:0})()", status -> {
      if (generation != accountReturnGeneration || owner != currentNative() || !sameAccountDocument(source)) return;
      if ("2".equals(status)) failNativeReturn(owner, source, result, catalogue);
      else if ("1".equals(status)) finishNativeReturn(owner, source, result, generation, deadline, catalogue);
      else {
        accountReturnPoll = () -> pollNativeReturn(owner, source, result, token, generation, deadline, catalogue);
        root.postDelayed(accountReturnPoll, 32);
      }
    });
  }

  /**
   * Decides how a return that the page accepted ends. Refresh-type actions keep the current
   * screen: the return state is cleared and the screen is told it was kept or refreshed. Other
   * actions replace the screen with one built from the queued request, or with nothing when none
   * is queued.
   */
  private void finishNativeReturn(Object owner, String source, JSONObject result, int generation,
    long deadline, boolean catalogue) {
    String action = result.optString("action");
    if (owner instanceof NativePrimaryPanel && action.equals("refresh")) {
      clearAccountReturn();
      queuedNative = null;
      catalogueOpenGeneration++;
      nativeHandoff = false;
      NativePrimaryPanel panel = (NativePrimaryPanel) owner;
      panel.returnKept();
      // A kept primary panel restarts its background-ready poll for the entry named in the result.
      preparePrimaryParent(panel, source, result.optString("entry"));
      return;
    }
    if (owner instanceof NativeHomeScreen && action.equals("refresh")) {
      clearAccountReturn();
      queuedNative = null;
      catalogueOpenGeneration++;
      nativeHandoff = false;
      ((NativeHomeScreen) owner).returnKept();
      return;
    }
    // Threads keep their screen for both refresh and refresh-background; the action picks which
    // notice they get.
    if (owner instanceof NativeThreadScreen && (action.equals("refresh") || action.equals("refresh-background"))) {
      clearAccountReturn();
      queuedNative = null;
      catalogueOpenGeneration++;
      nativeHandoff = false;
      if (action.equals("refresh")) ((NativeThreadScreen) owner).returnKept();
      else ((NativeThreadScreen) owner).backgroundRefreshed();
      return;
    }
    if (owner instanceof NativeInboxScreen && action.equals("refresh")) {
      clearAccountReturn();
      queuedNative = null;
      catalogueOpenGeneration++;
      nativeHandoff = false;
      ((NativeInboxScreen) owner).returnKept();
      return;
    }
    // Contact screens are kept only for refresh-background.
    if (owner instanceof NativeContactScreen && action.equals("refresh-background")) {
      clearAccountReturn();
      queuedNative = null;
      catalogueOpenGeneration++;
      nativeHandoff = false;
      ((NativeContactScreen) owner).backgroundRefreshed();
      return;
    }
    // A catalogue with a kept thread parent first hides that parent and prepares it. Success shows
    // it again and keeps the catalogue; failure, or the timeout, fails the return. The timeout
    // delay is the time left until the deadline, and never negative.
    if (catalogue && action.equals("refresh-background") && threadParent != null) {
      NativeThreadScreen parent = threadParent;
      parent.setVisibility(View.INVISIBLE);
      accountReturnPoll = () -> {
        if (generation != accountReturnGeneration || owner != currentNative()) return;
        failNativeReturn(owner, source, result, catalogue);
      };
      root.postDelayed(accountReturnPoll, Math.max(0, deadline - SystemClock.uptimeMillis()));
      parent.prepareParent(() -> {
        if (generation != accountReturnGeneration || owner != currentNative() || parent != threadParent) return;
        parent.setVisibility(View.VISIBLE);
        clearAccountReturn();
        queuedNative = null;
        catalogueOpenGeneration++;
        nativeHandoff = false;
        ((NativeCatalogueScreen) owner).backgroundRefreshed();
      }, () -> {
        if (generation != accountReturnGeneration || owner != currentNative()) return;
        failNativeReturn(owner, source, result, catalogue);
      });
      return;
    }
    // Without a thread parent, a catalogue keeps its screen for both refresh actions.
    if (catalogue && (action.equals("refresh") || action.equals("refresh-background"))) {
      clearAccountReturn();
      queuedNative = null;
      catalogueOpenGeneration++;
      nativeHandoff = false;
      if (action.equals("refresh")) ((NativeCatalogueScreen) owner).returnKept();
      else ((NativeCatalogueScreen) owner).backgroundRefreshed();
      return;
    }
    // A state read for the next screen is still in flight, so the return waits in 32 ms steps
    // within the same deadline.
    if (queuedNative != null && !queuedNative.ready) {
      if (SystemClock.uptimeMillis() >= deadline) { failNativeReturn(owner, source, result, catalogue); return; }
      accountReturnPoll = () -> {
        if (generation != accountReturnGeneration || owner != currentNative()) return;
        finishNativeReturn(owner, source, result, generation, deadline, catalogue);
      };
      root.postDelayed(accountReturnPoll, 32);
      return;
    }
    QueuedNative queued = queuedNative;
    queuedNative = null;
    // An invalid read, or a page that changed in the meantime, fails the return instead of opening
    // the next screen.
    if (queued != null && (queued.invalid || !sameAccountDocument(queued.source))) {
      failNativeReturn(owner, source, result, catalogue);
      return;
    }
    // Builds the next screen of the queued kind. An account request uses its stored route and
    // parent flag, and no queued request gives null.
    View prepared = queued == null ? null : queued.isPrimary() ? (View) createPrimary(queued)
      : queued.home != null ? createHome(queued)
      : queued.thread != null ? createThread(queued) : queued.inbox != null ? createInbox(queued)
      : queued.contact != null ? createContact(queued)
      : queued.catalogue != null ? createCatalogue(queued) : createAccount(queued.account, queued.parent, queued.source);
    preparedNative = prepared;
    if (prepared != null) {
      // Hide the prepared screen from accessibility until it is revealed.
      prepared.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      // Lays the screen out by hand at root's inner size, minus padding and at least 1 px, so it
      // is ready before it shows. A 1080 px wide root with no side padding gives 1080.
      int width = Math.max(1, root.getWidth() - root.getPaddingLeft() - root.getPaddingRight());
      int height = Math.max(1, root.getHeight() - root.getPaddingTop() - root.getPaddingBottom());
      prepared.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      prepared.layout(0, 0, width, height);
      // Direct children stop any running animation and lose any horizontal offset, so the screen
      // appears in its laid-out place.
      if (prepared instanceof ViewGroup) {
        for (int index = 0; index < ((ViewGroup) prepared).getChildCount(); index++) {
          View child = ((ViewGroup) prepared).getChildAt(index);
          child.animate().cancel();
          child.setTranslationX(0);
        }
      }
      // Inserted at the owner's index, which puts it just below the owner. If the owner is not
      // found, the index of -1 becomes 0.
      root.addView(prepared, Math.max(0, root.indexOfChild((View) owner)), new FrameLayout.LayoutParams(-1, -1));
    }
    // Animation direction: owners with the catalogue flag, which is every owner except account
    // screens, go forward unless the action is back; account screens go forward unless it is
    // refresh.
    boolean forward = catalogue ? !action.equals("back") : !action.equals("refresh");
    // The owner runs its closing transition and then this task, which calls revealNativeReturn.
    Runnable reveal = new NativeReturnRevealTask(this, generation, owner, prepared, action, queued);
    if (owner instanceof NativePrimaryPanel) ((NativePrimaryPanel) owner).finishReturn(forward, reveal);
    else if (owner instanceof NativeHomeScreen) ((NativeHomeScreen) owner).finishReturn(forward, reveal);
    else if (owner instanceof NativeThreadScreen) ((NativeThreadScreen) owner).finishReturn(forward, reveal);
    else if (owner instanceof NativeInboxScreen) ((NativeInboxScreen) owner).finishReturn(forward, reveal);
    else if (owner instanceof NativeContactScreen) ((NativeContactScreen) owner).finishReturn(forward, reveal);
    else if (catalogue) ((NativeCatalogueScreen) owner).finishReturn(forward, reveal);
    else ((NativeAccountScreen) owner).finishSavedReturn(forward, reveal);
  }

  /** The reveal step of finishNativeReturn, run by NativeReturnRevealTask. */
  void revealNativeReturn(int generation, Object owner, View prepared,
    String action, QueuedNative queued) {
    // Ignored when a newer return has begun or the owner is no longer current, for example after a
    // page load has discarded everything.
    if (generation != accountReturnGeneration || owner != currentNative()) return;
    // Remembers saved-items, catalogue and contact state from the leaving owner, so a later open
    // can reuse it.
    if (owner instanceof NativeAccountScreen && ((NativeAccountScreen) owner).isSavedItems()) savedFavoritesUi = ((NativeAccountScreen) owner).retainSavedUi();
    if (owner instanceof NativeCatalogueScreen) {
      NativeCatalogueScreen screen = (NativeCatalogueScreen) owner;
      catalogueMemory = screen.retain();
      catalogueMemoryEntry = screen.route.entry;
    }
    if (owner instanceof NativeContactScreen) {
      NativeContactScreen screen = (NativeContactScreen) owner;
      contactMemory = screen.retain();
    }
    // Two cases keep the owner beneath the new view: a thread that opened a product in a
    // catalogue, and a home screen leaving for the page or for a me panel. Any other owner is
    // closed.
    boolean parentProduct = owner instanceof NativeThreadScreen && prepared instanceof NativeCatalogueScreen
      && action.equals("open-product");
    boolean parentAccount = owner instanceof NativeHomeScreen && (prepared == null || prepared instanceof NativeMeScreen);
    // A kept home parent is closed whenever home is involved, and a kept thread parent is always
    // closed, before a new parent is chosen.
    if (owner instanceof NativeHomeScreen || prepared instanceof NativeHomeScreen) clearHomeParent();
    clearThreadParent();
    if (parentProduct) {
      threadParent = (NativeThreadScreen) owner;
      root.removeView(threadParent);
      threadParent.resetParentVisual();
      threadParent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      // The thread goes just below the prepared catalogue, hidden from accessibility and reset to
      // its resting look.
      root.addView(threadParent, Math.max(0, root.indexOfChild(prepared)),
        new FrameLayout.LayoutParams(-1, -1));
    } else if (parentAccount) {
      homeParent = (NativeHomeScreen) owner;
      root.removeView(homeParent);
      homeParent.freezeParent();
      // The home goes just below the WebView, which turns transparent so the home shows through
      // wherever the page draws no background.
      root.addView(homeParent, Math.max(0, root.indexOfChild(web)), new FrameLayout.LayoutParams(-1, -1));
      web.setBackgroundColor(Color.TRANSPARENT);
    } else closeNative(owner);
    // Every current-screen field is cleared before the prepared screen, if any, is installed as
    // the one current screen.
    nativeAccount = null;
    nativeCatalogue = null;
    nativeContact = null;
    nativeInbox = null;
    nativeThread = null;
    nativeHome = null;
    nativePrimary = null;
    preparedNative = null;
    clearAccountReturn();
    nativeHandoff = false;
    // Installs the prepared screen as current for its kind, applies its theme, makes it visible to
    // accessibility and activates it. Account screens are not activated, as in openNativeAccount.
    // With nothing prepared, the WebView is visible to accessibility again and takes focus.
    if (prepared instanceof NativePrimaryPanel) {
      nativePrimary = (NativePrimaryPanel) prepared;
      primarySource = queued.source;
      primaryEntry = queued.primaryEntry();
      setNativeTheme(queued.primaryLight());
      prepared.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      nativePrimary.activate();
      if (!resumed) nativePrimary.pause();
      preparePrimaryParent(nativePrimary, queued.source, queued.primaryEntry());
    } else if (prepared instanceof NativeHomeScreen) {
      nativeHome = (NativeHomeScreen) prepared;
      setNativeTheme(queued.home.light);
      prepared.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      nativeHome.activate();
      if (!resumed) nativeHome.pause();
    } else if (prepared instanceof NativeThreadScreen) {
      nativeThread = (NativeThreadScreen) prepared;
      setNativeTheme(queued.thread.light);
      prepared.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      nativeThread.activate();
      if (!resumed) nativeThread.pause();
    } else if (prepared instanceof NativeCatalogueScreen) {
      nativeCatalogue = (NativeCatalogueScreen) prepared;
      setNativeTheme(queued.catalogue.light);
      prepared.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      nativeCatalogue.activate();
      if (!resumed) nativeCatalogue.pause();
    } else if (prepared instanceof NativeAccountScreen) {
      nativeAccount = (NativeAccountScreen) prepared;
      setNativeTheme(queued.account.light);
      prepared.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      if (!resumed) nativeAccount.pause();
    } else if (prepared instanceof NativeContactScreen) {
      nativeContact = (NativeContactScreen) prepared;
      setNativeTheme(queued.contact.light);
      prepared.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      nativeContact.activate();
      if (!resumed) nativeContact.pause();
    } else if (prepared instanceof NativeInboxScreen) {
      nativeInbox = (NativeInboxScreen) prepared;
      setNativeTheme(queued.inbox.light);
      prepared.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      nativeInbox.activate();
      if (!resumed) nativeInbox.pause();
    } else if (web != null) {
      web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      web.requestFocus();
    }
  }

  /**
   * Clears the handoff, tells the page to back out of the half-done return, and hands the owner a
   * retry that starts the whole return again with the same result.
   */
  private void failNativeReturn(Object owner, String source, JSONObject result, boolean catalogue) {
    clearAccountReturn();
    queuedNative = null;
    catalogueOpenGeneration++;
    nativeHandoff = false;
    cancelWebReturn(result, catalogue);
    if (owner instanceof NativePrimaryPanel) ((NativePrimaryPanel) owner).returnFailed(
      () -> beginNativeReturn(owner, source, result, catalogue));
    else if (owner instanceof NativeHomeScreen) ((NativeHomeScreen) owner).returnFailed(
      () -> beginNativeReturn(owner, source, result, catalogue));
    else if (owner instanceof NativeThreadScreen) ((NativeThreadScreen) owner).returnFailed(
      () -> beginNativeReturn(owner, source, result, catalogue));
    else if (owner instanceof NativeInboxScreen) ((NativeInboxScreen) owner).returnFailed(
      () -> beginNativeReturn(owner, source, result, catalogue));
    else if (owner instanceof NativeContactScreen) ((NativeContactScreen) owner).returnFailed(
      () -> beginNativeReturn(owner, source, result, catalogue));
    else if (catalogue) ((NativeCatalogueScreen) owner).returnFailed(
      () -> beginNativeReturn(owner, source, result, catalogue));
    else ((NativeAccountScreen) owner).savedReturnFailed(
      () -> beginNativeReturn(owner, source, result, catalogue));
  }

  /**
   * Sends the page a refresh form of the return event, so any page code still waiting settles.
   * Primary panels and screens C07, C19 and C16 copy the result with action set to refresh into
   * their own event; any other screen gets a minimal detail.
   */
  private void cancelWebReturn(JSONObject result, boolean catalogue) {
    if (web == null) return;
    if (nativePrimary != null) {
      try {
        JSONObject cancel = new JSONObject(result.toString());
        cancel.put("action", "refresh");
        web.evaluateJavascript("(()=>{const e=new CustomEvent('no1:native-"
          + primaryKind(result.optString("screen"))
          + "-return',{detail:" + cancel + "});"
          + "window.dispatchEvent(e);Promise.resolve(e.detail.completion).catch(()=>{})})()", null);
      } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
      return;
    }
    if ("C07".equals(result.optString("screen"))) {
      try {
        JSONObject cancel = new JSONObject(result.toString());
        cancel.put("action", "refresh");
        web.evaluateJavascript("(()=>{const e=new CustomEvent('no1:native-home-return',{detail:" + cancel + "});"
          + "window.dispatchEvent(e);Promise.resolve(e.detail.completion).catch(()=>{})})()", null);
      } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
      return;
    }
    if ("C19".equals(result.optString("screen"))) {
      try {
        JSONObject cancel = new JSONObject(result.toString());
        cancel.put("action", "refresh");
        web.evaluateJavascript("(()=>{const e=new CustomEvent('no1:native-thread-return',{detail:" + cancel + "});"
          + "window.dispatchEvent(e);Promise.resolve(e.detail.completion).catch(()=>{})})()", null);
      } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
      return;
    }
    if ("C16".equals(result.optString("screen"))) {
      try {
        JSONObject cancel = new JSONObject(result.toString());
        cancel.put("action", "refresh");
        web.evaluateJavascript("(()=>{const e=new CustomEvent('no1:native-inbox-return',{detail:" + cancel + "});"
          + "window.dispatchEvent(e);Promise.resolve(e.detail.completion).catch(()=>{})})()", null);
      } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
      return;
    }
    // Minimal detail: refresh-background with its target for contact screen C17, refresh
    // otherwise. The screen and entry come from the result for catalogue-flagged returns, and the
    // screen is C50 for an account return. The result must hold those keys.
    JSONObject cancel = new JSONObject();
    boolean contactBackground = "C17".equals(result.optString("screen"));
    try {
      cancel.put("action", contactBackground ? "refresh-background" : "refresh");
      cancel.put("screen", catalogue ? result.getString("screen") : "C50");
      if (catalogue) cancel.put("entry", result.getString("entry"));
      if (contactBackground) cancel.put("target", result.getString("target"));
    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    String event = contactBackground ? "no1:native-contact-return"
      : catalogue ? "no1:native-catalogue-return" : "no1:native-account-return";
    web.evaluateJavascript("(()=>{const e=new CustomEvent('" + event + "',{detail:" + cancel + "});"
      + "window.dispatchEvent(e);if(e.detail.completion&&typeof e.detail.completion.catch==='function')e.detail.completion.catch(()=>{})})()", null);
  }

  /**
   * One pending open request. Each call site sets one route field, and the page read fills the
   * state field for that kind. ready is false while the read is in flight, invalid marks a failed
   * read, and source is the page URL at request time.
   */
  static final class QueuedNative {
    final NativeAccountRoute account;
    final NativeCatalogueRoute catalogue;
    final NativeContactRoute contact;
    final NativeInboxRoute inbox;
    final NativeThreadRoute thread;
    final NativeHomeRoute home;
    NativeAssetsRoute assets;
    NativePlazaRoute plaza;
    NativeMeRoute me;
    NativeDiscoveryRoute discovery;
    NativeShopRoute shop;
    NativeOrdersRoute orders;
    NativeShopOwnerRoute shopOwner;
    NativePublishRoute publish;
    NativeSearchRoute search;
    NativeFriendsRoute friends;
    NativeAuthRoute auth;
    NativeVerificationRoute verification;
    NativeWalletRoute wallet;
    NativeNotificationsRoute notifications;
    NativeEventsRoute events;
    NativeDiscoveryDetailRoute discoveryDetail;
    NativePromotionsRoute promotions;
    NativeSupportRoute support;
    NativeQuotesRoute quotes;
    NativeAftercareRoute aftercare;
    NativeReportsRoute reports;
    NativeLanguageRoute language;
    NativeMeData.State meState;
    NativeAssetsData.State assetsState;
    NativePlazaData.State plazaState;
    NativeDiscoveryData.State discoveryState;
    NativeShopData.State shopState;
    NativeOrdersData.State ordersState;
    NativeShopOwnerData.State shopOwnerState;
    NativePublishData.State publishState;
    NativeSearchData.State searchState;
    NativeFriendsData.State friendsState;
    NativeAuthData.State authState;
    NativeVerificationData.State verificationState;
    NativeWalletData.State walletState;
    NativeNotificationsData.State notificationsState;
    NativeEventsData.State eventsState;
    NativeDiscoveryDetailData.State discoveryDetailState;
    NativePromotionsData.State promotionsState;
    NativeSupportData.State supportState;
    NativeQuotesData.State quotesState;
    NativeAftercareData.State aftercareState;
    NativeReportsData.State reportsState;
    NativeLanguageData.State languageState;
    NativeCatalogueScreen.State state;
    NativeContactScreen.State contactState;
    NativeInboxScreen.State inboxState;
    JSONObject threadState;
    NativeHomeData.State homeState;
    final boolean parent;
    /**
     * Page URL when the request was made. Every later step compares it against the current page
     * through sameAccountDocument.
     */
    final String source;
    /**
     * Starts as ready, so an account request queued during a return needs no page read; every open
     * path that reads state sets it to false first.
     */
    boolean ready = true, invalid;

    /**
     * Account or catalogue request. Call sites pass one of the two routes and null for the other;
     * primary constructors pass null for both.
     */
    QueuedNative(
      NativeAccountRoute account,
      NativeCatalogueRoute catalogue,
      boolean parent,
      String source
    ) {
      this.account = account;
      this.catalogue = catalogue;
      this.contact = null;
      this.inbox = null;
      this.thread = null;
      this.home = null;
      this.parent = parent;
      this.source = source;
    }

    QueuedNative(NativeContactRoute contact, String source) {
      this.contact = contact;
      account = null;
      catalogue = null;
      inbox = null;
      thread = null;
      home = null;
      parent = false;
      this.source = source;
    }

    QueuedNative(NativeHomeRoute home, String source) {
      this.home = home;
      thread = null;
      inbox = null;
      contact = null;
      account = null;
      catalogue = null;
      parent = false;
      this.source = source;
    }

    QueuedNative(NativeInboxRoute inbox, String source) {
      this.inbox = inbox;
      contact = null;
      account = null;
      catalogue = null;
      thread = null;
      home = null;
      parent = false;
      this.source = source;
    }

    QueuedNative(NativeThreadRoute thread, String source) {
      this.thread = thread;
      inbox = null;
      contact = null;
      account = null;
      catalogue = null;
      home = null;
      parent = false;
      this.source = source;
    }

    /**
     * Primary requests start as empty account requests and then set their own route.
     */
    QueuedNative(NativeAssetsRoute assets, String source) { this(null, null, false, source); this.assets = assets; }
    QueuedNative(NativePlazaRoute plaza, String source) { this(null, null, false, source); this.plaza = plaza; }
    QueuedNative(NativeMeRoute me, String source) { this(null, null, false, source); this.me = me; }
    QueuedNative(NativeDiscoveryRoute discovery, String source) { this(null, null, false, source); this.discovery = discovery; }
    QueuedNative(NativeShopRoute shop, String source) { this(null, null, false, source); this.shop = shop; }

    QueuedNative(NativeOrdersRoute orders, String source) { this(null, null, false, source); this.orders = orders; }

    QueuedNative(NativeShopOwnerRoute shopOwner, String source) { this(null, null, false, source); this.shopOwner = shopOwner; }

    QueuedNative(NativePublishRoute publish, String source) { this(null, null, false, source); this.publish = publish; }

    QueuedNative(NativeSearchRoute search, String source) { this(null, null, false, source); this.search = search; }

    QueuedNative(NativeFriendsRoute friends, String source) { this(null, null, false, source); this.friends = friends; }
    QueuedNative(NativeAuthRoute auth, String source) { this(null, null, false, source); this.auth = auth; }
    QueuedNative(NativeVerificationRoute verification, String source) { this(null, null, false, source); this.verification = verification; }
    QueuedNative(NativeWalletRoute wallet, String source) { this(null, null, false, source); this.wallet = wallet; }
    QueuedNative(NativeNotificationsRoute notifications, String source) {
      this(null, null, false, source); this.notifications = notifications;
    }
    QueuedNative(NativeEventsRoute events, String source) {
      this(null, null, false, source); this.events = events;
    }
    QueuedNative(NativeDiscoveryDetailRoute detail, String source) {
      this(null, null, false, source); discoveryDetail = detail;
    }
    QueuedNative(NativePromotionsRoute promotions, String source) {
      this(null, null, false, source); this.promotions = promotions;
    }
    QueuedNative(NativeSupportRoute support, String source) {
      this(null, null, false, source); this.support = support;
    }

    QueuedNative(NativeQuotesRoute quotes, String source) { this(null, null, false, source); this.quotes = quotes; }
    QueuedNative(NativeAftercareRoute aftercare, String source) {
      this(null, null, false, source); this.aftercare = aftercare;
    }
    QueuedNative(NativeReportsRoute reports, String source) { this(null, null, false, source); this.reports = reports; }
    QueuedNative(NativeLanguageRoute language, String source) { this(null, null, false, source); this.language = language; }

    /**
     * True for every kind that createPrimary turns into a primary panel.
     */
    boolean isPrimary() {
      return assets != null || plaza != null || me != null || discovery != null
        || shop != null || orders != null || shopOwner != null || publish != null
        || search != null || friends != null
        || auth != null || verification != null || wallet != null
        || notifications != null || events != null || discoveryDetail != null
        || promotions != null || support != null
        || quotes != null || aftercare != null
        || reports != null || language != null;
    }

    /**
     * Only one route is set, so the first non-null route in this order is that route, with me as
     * the fallback. The returned name is used both for the page reader and for the event names.
     */
    String primaryKind() {
      return assets != null ? "assets" : plaza != null ? "plaza" : discovery != null ? "discovery" : shop != null ? "shop" : orders != null ? "orders" : shopOwner != null ? "shop-owner" : publish != null ? "publish" : search != null ? "search" : friends != null ? "friends" : auth != null ? "auth" : verification != null ? "verification" : wallet != null ? "wallet" : notifications != null ? "notifications" : events != null ? "events" : discoveryDetail != null ? "discovery-detail" : promotions != null ? "promotions" : support != null ? "support" : quotes != null ? "quotes" : aftercare != null ? "aftercare" : reports != null ? "reports" : language != null ? "language" : "me";
    }

    /**
     * Entry of the set route, checked in the same order.
     */
    String primaryEntry() {
      return assets != null ? assets.entry : plaza != null ? plaza.entry : discovery != null ? discovery.entry : shop != null ? shop.entry : orders != null ? orders.entry : shopOwner != null ? shopOwner.entry : publish != null ? publish.entry : search != null ? search.entry : friends != null ? friends.entry : auth != null ? auth.entry : verification != null ? verification.entry : wallet != null ? wallet.entry : notifications != null ? notifications.entry : events != null ? events.entry : discoveryDetail != null ? discoveryDetail.entry : promotions != null ? promotions.entry : support != null ? support.entry : quotes != null ? quotes.entry : aftercare != null ? aftercare.entry : reports != null ? reports.entry : language != null ? language.entry : me.entry;
    }

    /**
     * Theme of the set route, checked in the same order.
     */
    boolean primaryLight() {
      return assets != null ? assets.light : plaza != null ? plaza.light : discovery != null ? discovery.light : shop != null ? shop.light : orders != null ? orders.light : shopOwner != null ? shopOwner.light : publish != null ? publish.light : search != null ? search.light : friends != null ? friends.light : auth != null ? auth.light : verification != null ? verification.light : wallet != null ? wallet.light : notifications != null ? notifications.light : events != null ? events.light : discoveryDetail != null ? discoveryDetail.light : promotions != null ? promotions.light : support != null ? support.light : quotes != null ? quotes.light : aftercare != null ? aftercare.light : reports != null ? reports.light : language != null ? language.light : me.light;
    }
  }

  /**
   * Everything carried to the recreated activity through onRetainNonConfigurationInstance.
   * onCreate reads it back with getLastNonConfigurationInstance, and null slots keep the new
   * activity's defaults.
   */
  private static final class RetainedState {
    final NativeAccountScreen.RetainedProfile profile;
    final NativeAccountScreen.SavedUiState favorites;
    final NativeCatalogueScreen.State catalogue;
    final String catalogueEntry;
    final NativeContactScreen.State contact;
    final NativeThreadModel.Memory thread;
    final NativeOrdersScreen.Memory orders;
    final NativeShopOwnerScreen.Memory shopOwner;
    final NativePublishScreen.Memory publish;
    final NativeSearchScreen.Memory search;
    final NativeFriendsScreen.Memory friends;
    final NativeAuthScreen.Memory auth;
    final NativeVerificationScreen.Memory verification;
    final NativeWalletScreen.Memory wallet;
    final NativeNotificationsScreen.Memory notifications;
    final NativeEventsScreen.Memory events;
    final NativeDiscoveryDetailScreen.Memory discoveryDetail;
    final NativePromotionsScreen.Memory promotions;
    final NativeSupportScreen.Memory support;
    final NativeQuotesScreen.Memory quotes;
    final NativeAftercareScreen.Memory aftercare;
    final NativeReportsScreen.Memory reports;
    final NativeLanguageScreen.Memory language;

    RetainedState(
      NativeAccountScreen.RetainedProfile profile,
      NativeAccountScreen.SavedUiState favorites,
      NativeCatalogueScreen.State catalogue,
      String catalogueEntry,
      NativeContactScreen.State contact,
      NativeThreadModel.Memory thread,
      NativeOrdersScreen.Memory orders,
      NativeShopOwnerScreen.Memory shopOwner,
      NativePublishScreen.Memory publish,
      NativeSearchScreen.Memory search,
      NativeFriendsScreen.Memory friends,
      NativeAuthScreen.Memory auth,
      NativeVerificationScreen.Memory verification,
      NativeWalletScreen.Memory wallet,
      NativeNotificationsScreen.Memory notifications,
      NativeEventsScreen.Memory events,
      NativeDiscoveryDetailScreen.Memory discoveryDetail,
      NativePromotionsScreen.Memory promotions,
      NativeSupportScreen.Memory support,
      NativeQuotesScreen.Memory quotes,
      NativeAftercareScreen.Memory aftercare,
      NativeReportsScreen.Memory reports,
      NativeLanguageScreen.Memory language
    ) {
      this.profile = profile;
      this.favorites = favorites;
      this.catalogue = catalogue;
      this.catalogueEntry = catalogueEntry;
      this.contact = contact;
      this.thread = thread;
      this.orders = orders;
      this.shopOwner = shopOwner;
      this.publish = publish;
      this.search = search;
      this.friends = friends;
      this.auth = auth;
      this.verification = verification;
      this.wallet = wallet;
      this.notifications = notifications;
      this.events = events;
      this.discoveryDetail = discoveryDetail;
      this.promotions = promotions;
      this.support = support;
      this.quotes = quotes;
      this.aftercare = aftercare;
      this.reports = reports;
      this.language = language;
    }
  }
}
