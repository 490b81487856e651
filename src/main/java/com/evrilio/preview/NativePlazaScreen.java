/*
 * Builds a native Plaza screen with a search bar, tabs, filters, a paged list of listings or
 * shops, a status footer and a bottom navigation bar. Calls to activate or refresh start two
 * background fetches: one for the session identity and category registry, and one for a page of
 * listings. Each fetch posts its result back to the UI thread. There it is dropped unless the
 * generation counter captured at request time still matches, so pause, close, tab changes and
 * filter changes silently cancel pending work. Every change in tab, filter, focus or scroll is
 * reported through Listener.state. Navigation requests go out through Listener.returned via
 * action. While a return is pending (awaitReturn through returnKept or returnFailed), input is
 * disabled and network calls refuse to start.
 */
package com.evrilio.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePlazaScreen extends FrameLayout implements NativePrimaryPanel {
  /**
   * Order defines both the tab strip order and swipe navigation, since PlazaScroll moves to the
   * neighbouring index.
   */
  private static final String[] TABS = {"demand", "product", "providers", "block"};
  /**
   * state receives the snapshot built by stateDetail; returned receives the same snapshot plus an
   * "action" key and, when given, an id or pageId.
   */
  interface Listener { void state(JSONObject detail); void returned(JSONObject detail); }
  /**
   * Carries the HTTP status out of json() so load can show a distinct message for 409.
   */
  private static final class Failure extends IOException {
    final int status;
    Failure(int status) { this.status = status; }
  }
  final NativePlazaRoute route;
  private final Activity activity;
  private final Uri origin;
  private final Listener listener;
  private final Typeface font;
  private final int yellow = Color.rgb(252, 213, 53);
  private final int background;
  private final int strong;
  private final int muted;
  private final int line;
  private final int surface;
  private final LinearLayout page;
  private final LinearLayout header;
  private final HorizontalScrollView tabScroller;
  private final LinearLayout tabStrip;
  private final TextView publish;
  private final LinearLayout filters;
  private final TextView categoryButton;
  private final TextView countryButton;
  private final TextView sortButton;
  private final PlazaScroll scroll;
  private final LinearLayout content;
  private final LinearLayout footer;
  private final TextView status;
  private final TextView retry;
  private final TextView cancel;
  private final LinearLayout navigation;
  /**
   * Maps a focus key (for example "tab:product", "post:<id>", "more" or a filter kind) to the view
   * bound under it. restorePosition uses it to refocus. Repaints remove their own key prefixes so
   * detached views are not kept.
   */
  private final Map<String, View> controls = new LinkedHashMap<>();
  /**
   * Child categories keyed by id; each value is a two-label array read as [0] when route.chinese
   * is true and [1] otherwise. Only adoptCategories fills it.
   */
  private final Map<String, String[]> categories = new LinkedHashMap<>();
  /**
   * Top-level category groups, same label layout as categories; the providers tab filters and
   * labels shops by these ids.
   */
  private final Map<String, String[]> groups = new LinkedHashMap<>();
  private final List<NativePlazaData.Item> items = new ArrayList<>();
  private final List<NativePlazaData.Shop> shops = new ArrayList<>();
  /**
   * Page loads and metadata run on separate single-thread executors, so a slow list request does
   * not hold up the session check, and each kind stays in order.
   */
  private final ExecutorService dataNetwork = Executors.newSingleThreadExecutor();
  private final ExecutorService metadataNetwork = Executors.newSingleThreadExecutor();
  /**
   * Two threads decode covers and avatars; results are dropped when imageGeneration changes.
   */
  private final ExecutorService images = Executors.newFixedThreadPool(2);
  /**
   * Connections are added by worker threads and removed when they finish, so disconnect() on the
   * UI thread can abort whatever is open; a concurrent set makes both sides safe to iterate and
   * modify.
   */
  private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * closed and returning are volatile because connection() and readBytes read them on worker
   * threads.
   */
  private volatile boolean closed;
  private volatile boolean returning;
  /**
   * active is set once by activate; foreground is cleared by pause and set again by refresh.
   */
  private boolean active;
  private boolean foreground = true;
  private String tab = "demand";
  private String categoryId = "";
  private String country = "";
  private String sort = "recommended";
  /**
   * Cursor for the next page; null means no more pages, and load(true) then returns without a
   * request.
   */
  private String next;
  private String focus = "";
  /**
   * offset is the current scroll position in dp; restoreOffset is the dp position to scroll back
   * to while restoring is true.
   */
  private double offset;
  private double restoreOffset;
  private boolean restoring;
  /**
   * Saved state from a previous instance, applied only after loadMetadata confirms the same
   * identity, then cleared.
   */
  private NativePlazaData.State restore;
  private NativeContactScreen.Identity actor;
  private PopupWindow dropdown;
  private AlertDialog regionDialog;
  private NativePublicationRegions publicationRegions;
  private AlertDialog publishDialog;
  private boolean loading;
  private boolean settling;
  /**
   * Each async result compares the counter value it captured; incrementing a counter invalidates
   * every pending result of that kind.
   */
  private int generation;
  private int imageGeneration;
  private int identityGeneration;
  /**
   * rendered counts items already turned into views so appends add only new ones; painted is the
   * signature of the last full paint.
   */
  private int rendered;
  private String painted = "";
  /**
   * Server time of the current listing page, or -1 for shop pages; addPlacement hides placement
   * badges when it is negative.
   */
  private long asOf = -1L;
  /**
   * Kept as one instance so removeCallbacks can cancel the previous pending notice, which
   * debounces scroll reports.
   */
  private final Runnable stateNotice = this::publishState;

  /**
   * Builds the whole view tree once but fetches nothing; activate must be called before any data
   * loads.
   */
  NativePlazaScreen(Activity activity, Uri origin, NativePlazaRoute route, NativePlazaData.State restore, Listener listener) {
    super(activity);
    this.activity = activity;
    this.origin = origin;
    this.route = route;
    this.restore = restore;
    this.listener = listener;
    font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
    background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
    strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
    muted = Color.parseColor(route.light ? "#667080" : "#969eac");
    line = Color.parseColor(route.light ? "#eaecef" : "#303743");
    surface = Color.parseColor(route.light ? "#f5f5f5" : "#222833");
    setBackgroundColor(background);
    // Tab and filters are taken from the saved state immediately so the first paint shows them;
    // focus and scroll wait until loadMetadata has checked the identity.
    if (restore != null) {
      tab = restore.tab;
      categoryId = restore.categoryId;
      country = restore.country;
      sort = restore.sort;
    }
    page = column();
    page.setBackgroundColor(background);
    addView(page, new FrameLayout.LayoutParams(-1, -1));
    header = column();
    header.setPadding(dp(16), dp(10), dp(16), 0);
    page.addView(header, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout search = row();
    search.setGravity(Gravity.CENTER_VERTICAL);
    search.setPadding(dp(12), 0, dp(12), 0);
    search.setBackground(shape(background, line, 99));
    search.addView(icon("search", muted, 18), new LinearLayout.LayoutParams(dp(18), dp(18)));
    TextView searchText = text(copy("搜索广场资源", "Search Plaza resources"), 13, 400, muted, 19.5F);
    LinearLayout.LayoutParams searchTextParams = new LinearLayout.LayoutParams(0, -2, 1);
    searchTextParams.setMarginStart(dp(8));
    search.addView(searchText, searchTextParams);
    // The search bar is a control that emits "open-search" rather than searching in place.
    bind(search, "search", copy("搜索广场资源", "Search Plaza resources"), () -> action("open-search", null));
    header.addView(search, new LinearLayout.LayoutParams(-1, dp(44)));
    LinearLayout tabs = row();
    tabs.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(tabs, new LinearLayout.LayoutParams(-1, dp(56)));
    tabScroller = new HorizontalScrollView(activity);
    tabScroller.setHorizontalScrollBarEnabled(false);
    tabScroller.setFillViewport(false);
    tabStrip = row();
    tabStrip.setGravity(Gravity.CENTER_VERTICAL);
    tabScroller.addView(tabStrip, new FrameLayout.LayoutParams(-2, -1));
    tabs.addView(tabScroller, new LinearLayout.LayoutParams(0, -1, 1));
    publish = button(copy("＋ 发布", "+ Publish"), true);
    bind(publish, "publish", copy("发布资源", "Publish a listing"), this::publishChoice);
    LinearLayout.LayoutParams publishParams = new LinearLayout.LayoutParams(-2, dp(44));
    publishParams.setMarginStart(dp(8));
    tabs.addView(publish, publishParams);
    filters = row();
    filters.setPadding(0, 0, 0, dp(4));
    header.addView(filters, new LinearLayout.LayoutParams(-1, -2));
    // Filter buttons are created in the order category, country, sort; filterButton gives every
    // one after the first a start margin.
    categoryButton = filterButton("category", () -> choose("category"));
    countryButton = filterButton("country", () -> choose("country"));
    sortButton = filterButton("sort", () -> choose("sort"));
    scroll = new PlazaScroll();
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setPadding(dp(16), 0, dp(16), dp(20));
    content = column();
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    // Pixel positions are stored as dp so the state is density independent; for example y = 300 at
    // density 2.0 gives offset 150.0. Reports are debounced by 120 ms and skipped while restoring,
    // so a scroll made by the code during restore is not reported as user state.
    scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> {
      if (restoring) return;
      offset = (double) y / getResources().getDisplayMetrics().density;
      removeCallbacks(stateNotice);
      postDelayed(stateNotice, 120);
    });
    footer = column();
    footer.setPadding(dp(16), dp(4), dp(16), dp(8));
    footer.setGravity(Gravity.CENTER_HORIZONTAL);
    status = text("", 13, 400, muted, 19.5F);
    status.setGravity(Gravity.CENTER);
    // A polite live region makes screen readers announce each new status message.
    status.setAccessibilityLiveRegion(1);
    footer.addView(status, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout recovery = row();
    recovery.setGravity(Gravity.CENTER);
    retry = button(copy("重试", "Retry"), false);
    // showStatus replaces this listener with load(false) on every call, and returnFailed replaces
    // it again.
    bind(retry, "retry", copy("重试读取", "Retry loading"), () -> load(false));
    recovery.addView(retry);
    cancel = button(copy("取消", "Cancel"), false);
    // Cancel emits "refresh", the only action that action() lets through while returning.
    cancel.setOnClickListener(v -> action("refresh", null));
    recovery.addView(cancel);
    footer.addView(recovery);
    page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    navigation = row();
    navigation.setGravity(Gravity.CENTER);
    navigation.setPadding(dp(4), dp(3), dp(4), dp(8));
    navigation.setBackground(shape(background, line, 0));
    page.addView(navigation, new LinearLayout.LayoutParams(-1, -2));
    // The entry with a null target is the current page; nav draws it highlighted and does not make
    // it clickable.
    nav("house", copy("首页", "Home"), "C07");
    nav("compass", copy("发现", "Discover"), "D-tab-0");
    nav("clipboard", copy("广场", "Plaza"), null);
    nav("message-circle", copy("消息", "Messages"), "C16");
    nav("wallet-cards", copy("资产", "Assets"), "C58");
    paintTabs();
    paintFilters();
    showStatus(copy("正在读取广场…", "Loading Plaza…"), false);
  }

  /**
   * Starts work only the first time; later calls do nothing until refresh.
   */
  @Override public void activate() {
    if (closed || active) return;
    active = true;
    loadMetadata();
    load(false);
  }

  /**
   * foreground is set before the guard, so a refresh after pause re-enables loading even when the
   * reload itself is skipped.
   */
  @Override public void refresh() {
    foreground = true;
    if (closed || !active || returning) return;
    loadMetadata();
    load(false);
  }

  /**
   * Bumping both counters makes in-flight list and identity results be ignored. Resetting loading
   * lets the next refresh start a new load. disconnect aborts open requests, and the final state
   * is reported before going to the background.
   */
  @Override public void pause() {
    foreground = false;
    generation++;
    identityGeneration++;
    loading = false;
    dismissDropdown();
    dismissPublish();
    disconnect();
    publishState();
  }

  /**
   * Idempotent teardown. shutdownNow interrupts workers, and readBytes checks the interrupt flag.
   * imageGeneration is also bumped so no decoded bitmap is applied after close.
   */
  @Override public void close() {
    if (closed) return;
    closed = true;
    generation++;
    identityGeneration++;
    imageGeneration++;
    dismissDropdown();
    dismissPublish();
    removeCallbacks(stateNotice);
    disconnect();
    dataNetwork.shutdownNow();
    metadataNetwork.shutdownNow();
    images.shutdownNow();
    items.clear();
    shops.clear();
    actor = null;
    restore = null;
  }

  @Override public void fontScaleChanged() {
    NativeAccountScreen.refreshTextMetrics(this);
    reflow();
  }

  /**
   * The scroll position is read before the layout pass and reapplied after it through post,
   * because relayout can change content height and move the scroll.
   */
  @Override public void reflow() {
    int position = scroll.getScrollY();
    page.requestLayout();
    post(() -> { if (!closed) scroll.scrollTo(0, position); });
  }

  /**
   * Dismisses popups first, then the publish dialog, and only then navigates. While returning it
   * emits the cancel action instead of going home. It always consumes the back press.
   */
  @Override public boolean back() {
    if (dropdown != null || regionDialog != null) dismissDropdown();
    else if (publishDialog != null) dismissPublish();
    else action(returning ? "refresh" : "open-main", returning ? null : "C07");
    return true;
  }

  /**
   * Invalidates pending loads and identity checks, closes popups, aborts requests and disables
   * every clickable view in header, content and navigation. It then shows a preparing status with
   * the cancel button.
   */
  @Override public void awaitReturn(String generation) {
    this.generation++;
    identityGeneration++;
    returning = true;
    loading = false;
    dismissDropdown();
    dismissPublish();
    disconnect();
    enabled(header, false);
    enabled(content, false);
    enabled(navigation, false);
    showStatus(copy("正在准备页面…", "Preparing page…"), false);
    cancel.setVisibility(View.VISIBLE);
  }

  /**
   * Re-enables input and clears the status. It reloads only when nothing is cached and the tab has
   * a list; otherwise paintTail restores the load-more button and footer.
   */
  @Override public void returnKept() {
    if (closed) return;
    settling = false;
    returning = false;
    enabled(page, true);
    showStatus("", false);
    loadMetadata();
    if (items.isEmpty() && shops.isEmpty() && !tab.equals("block")) load(false);
    else paintTail();
  }

  /**
   * showStatus runs first because it resets retry to load(false); the retry listener set
   * afterwards runs cancelAction instead.
   */
  @Override public void returnFailed(Runnable cancelAction) {
    if (closed) return;
    settling = false;
    returning = false;
    enabled(page, true);
    showStatus(copy("暂时无法打开，请重试或取消。", "Could not open this page. Retry or cancel."), true);
    retry.setOnClickListener(v -> cancelAction.run());
    cancel.setVisibility(View.VISIBLE);
  }

  /**
   * settling makes action() ignore every request until returnKept or returnFailed clears it.
   */
  @Override public void finishReturn(boolean kept, Runnable afterSettle) {
    settling = true;
    afterSettle.run();
  }

  /**
   * Fetches identity and category registry, then applies saved focus and scroll only when the
   * identity matches the saved state.
   */
  private void loadMetadata() {
    if (closed || returning || !foreground) return;
    // The request number and cookie are captured now so the callback can tell whether a newer
    // request or a session change has made this result stale.
    int request = ++identityGeneration;
    String expected = cookie();
    // A cached identity from a different cookie means another session, so its focus, scroll and
    // pending restore are dropped rather than reused.
    if (actor != null && !actor.cookie.equals(expected)) {
      actor = null;
      focus = "";
      offset = 0;
      restore = null;
      restoring = false;
    }
    // Both requests run one after the other on the metadata worker. A failure of either leaves its
    // result null without affecting the other. Only the session request sends the cookie.
    metadataNetwork.execute(() -> {
      NativeContactScreen.Identity identity = null;
      JSONObject catalogue = null;
      try {
        identity = NativeContactScreen.Identity.parse(json("/api/ops/session", expected), expected);
      } catch (IOException | JSONException ignored) {}
      try {
        catalogue = json("/api/ops/catalogue/categories", null);
      } catch (IOException | JSONException ignored) {}
      NativeContactScreen.Identity result = identity;
      JSONObject registry = catalogue;
      post(() -> {
        if (closed || returning || !foreground || request != identityGeneration || !expected.equals(cookie())) return;
        // A confirmed identity that differs from the previous one resets focus and scroll. A
        // pending restore is applied only if it matches this identity, and it is consumed either
        // way.
        if (result != null) {
          if (actor != null && !actor.same(result)) {
            focus = "";
            offset = 0;
            restoring = false;
          }
          actor = result;
          if (restore != null) {
            if (restore.matches(result)) {
              focus = restore.focus;
              restoreOffset = restore.scroll;
              restoring = true;
            }
            restore = null;
          }
        } else {
          restore = null;
          restoring = false;
        }
        // A rejected registry leaves the previous category maps in place, because adoptCategories
        // replaces them only after full validation.
        if (registry != null) {
          try {
            adoptCategories(registry);
          } catch (JSONException ignored) {}
        }
        paintFilters();
        restorePosition();
        publishState();
      });
    });
  }

  /**
   * Parses into temporary maps and replaces both fields only when every entry is valid, so any
   * JSONException leaves the current maps untouched. Group ids must pass
   * NativeCatalogueRoute.category and must not be "all". Child ids must be 1 to 40 lowercase
   * letters and unique across all groups. A repeated group id overwrites its map entry, so the
   * group count drops below 8 and the registry is rejected by the size check.
   */
  private void adoptCategories(JSONObject registry) throws JSONException {
    JSONArray source = registry.getJSONArray("categories");
    Map<String, String[]> parsedGroups = new LinkedHashMap<>();
    Map<String, String[]> parsedCategories = new LinkedHashMap<>();
    for (int index = 0; index < source.length(); index++) {
      JSONObject item = source.getJSONObject(index);
      String id = item.getString("id");
      if (!NativeCatalogueRoute.category(id) || id.equals("all")) throw new JSONException("Invalid category");
      parsedGroups.put(id, pair(item.getJSONArray("title")));
      JSONArray children = item.getJSONArray("children");
      for (int childIndex = 0; childIndex < children.length(); childIndex++) {
        JSONObject child = children.getJSONObject(childIndex);
        String childId = child.getString("id");
        if (!childId.matches("[a-z]{1,40}") || parsedCategories.containsKey(childId)) {
          throw new JSONException("Invalid child category");
        }
        parsedCategories.put(childId, pair(child.getJSONArray("title")));
      }
    }
    if (parsedGroups.size() != 8 || parsedCategories.size() != 32) throw new JSONException("Invalid category registry");
    groups.clear();
    groups.putAll(parsedGroups);
    categories.clear();
    categories.putAll(parsedCategories);
  }

  /**
   * Requires exactly two labels, stored in the [Chinese, English] order that route.chinese
   * indexes.
   */
  private static String[] pair(JSONArray values) throws JSONException {
    if (values.length() != 2) throw new JSONException("Invalid labels");
    return new String[] {values.getString(0), values.getString(1)};
  }

  /**
   * Fetches one page for the current tab and filters. A fresh load replaces the list; an append
   * adds the page after the cursor. The block tab has no list, so it only paints its static panel.
   */
  private void load(boolean append) {
    if (closed || returning || loading || !foreground || !active || (append && next == null)) return;
    if (tab.equals("block")) {
      paintBlock();
      return;
    }
    loading = true;
    // Filter values are captured so the callback validates items against the values this request
    // used, not any changed since.
    int request = ++generation;
    String currentTab = tab;
    String currentCategory = categoryId;
    String currentCountry = country;
    String currentSort = sort;
    String cursor = append ? next : null;
    showStatus(copy("正在读取…", "Loading…"), false);
    // The providers tab uses the shop endpoint without kind or sort; other tabs pass the tab name
    // as kind. For example, the product tab sorted by latest requests
    // /api/ops/plaza/public?limit=25&kind=product&sort=latest.
    Uri.Builder uri = Uri.parse(currentTab.equals("providers") ? "/api/ops/shops/public" : "/api/ops/plaza/public").buildUpon()
        .appendQueryParameter("limit", "25");
    if (!currentTab.equals("providers")) uri.appendQueryParameter("kind", currentTab).appendQueryParameter("sort", currentSort);
    if (!currentCategory.isEmpty()) uri.appendQueryParameter("categoryId", currentCategory);
    if (!currentCountry.isEmpty()) uri.appendQueryParameter("country", currentCountry);
    if (cursor != null) uri.appendQueryParameter("before", cursor);
    String path = uri.toString();
    dataNetwork.execute(() -> {
      NativePlazaData.PublicPage parsed = null;
      NativePlazaData.ShopPage parsedShops = null;
      String error = "";
      try {
        JSONObject response = json(path, null);
        if (currentTab.equals("providers")) parsedShops = NativePlazaData.ShopPage.parse(response);
        else parsed = NativePlazaData.PublicPage.parse(response);
      } catch (Failure failure) {
        error = failure.status == 409
            ? copy("列表已更新，请重新读取。", "Listings changed. Refresh the list.")
            : copy("暂时无法读取，请重试。", "Could not load this list. Retry.");
      } catch (IOException | JSONException failure) {
        error = copy("暂时无法读取，请重试。", "Could not load this list. Retry.");
      }
      NativePlazaData.PublicPage resultPage = parsed;
      NativePlazaData.ShopPage resultShops = parsedShops;
      String resultError = error;
      post(() -> {
        // Stale results are dropped before loading is reset, so a newer request still owns the
        // loading flag.
        if (closed || returning || !foreground || request != generation) return;
        loading = false;
        if (!resultError.isEmpty()) {
          restoring = false;
          showStatus(resultError, true);
          return;
        }
        // For appends, ids already on screen are pre-seeded, so an id repeated across pages counts
        // as a mismatch. Any duplicate item, or any item whose demand flag, category or country
        // differs from the request, rejects the whole page and leaves the current list unchanged.
        Set<String> seen = new HashSet<>();
        if (append) {
          for (NativePlazaData.Item item : items) seen.add(item.post.id);
          for (NativePlazaData.Shop shop : shops) seen.add(shop.id);
        }
        if (resultPage != null) {
          for (NativePlazaData.Item item : resultPage.items) {
            if (!seen.add(item.post.id) || item.post.demand != currentTab.equals("demand")
                || (!currentCategory.isEmpty() && !currentCategory.equals(item.categoryId))
                || (!currentCountry.isEmpty() && !currentCountry.equals(item.post.country))) {
              showStatus(copy("列表范围已变化，请刷新。", "List scope changed. Refresh."), true);
              return;
            }
          }
        }
        if (resultShops != null) {
          for (NativePlazaData.Shop shop : resultShops.shops) {
            if (!seen.add(shop.id) || (!currentCategory.isEmpty() && !currentCategory.equals(shop.categoryId))
                || (!currentCountry.isEmpty() && !currentCountry.equals(shop.country))) {
              showStatus(copy("列表范围已变化，请刷新。", "List scope changed. Refresh."), true);
              return;
            }
          }
        }
        // A fresh load with no pending restore records the current offset so the reload scrolls
        // back to it; for example offset 150 sets restoreOffset 150 and restoring true, while
        // offset 0 leaves restoring false.
        if (!append) {
          if (restore == null && !restoring) {
            restoreOffset = offset;
            restoring = offset > 0;
          }
          items.clear();
          shops.clear();
        }
        // Shop pages carry no server time, so asOf is reset to -1 and placement badges stay
        // hidden.
        if (resultPage != null) {
          items.addAll(resultPage.items);
          next = resultPage.next;
          asOf = resultPage.asOf;
        } else {
          shops.addAll(resultShops.shops);
          next = resultShops.next;
          asOf = -1L;
        }
        // Order matters: rows first, then paintTail (load-more button and cleared status), then
        // restorePosition, which may request another page, and only then the state report.
        paintRows(append);
        paintTail();
        restorePosition();
        publishState();
      });
    });
  }

  /**
   * Switching tabs clears country and category but keeps sort. The old rows and pending loads are
   * dropped before repainting. Publish is hidden on the block tab but keeps its space, and the
   * block tab also emits "open-block".
   */
  private void changeTab(String value) {
    if (returning || closed || value.equals(tab)) return;
    tab = value;
    country = "";
    categoryId = "";
    focus = "tab:" + tab;
    resetRows();
    paintTabs();
    paintFilters();
    publish.setVisibility(tab.equals("block") ? View.INVISIBLE : View.VISIBLE);
    if (tab.equals("block")) {
      paintBlock();
      action("open-block", null);
    } else load(false);
  }

  /**
   * Bumping generation and imageGeneration discards pending list and image results. Clearing
   * painted ensures the next paintRows is not skipped as unchanged. Scroll and restore state go
   * back to the top.
   */
  private void resetRows() {
    generation++;
    imageGeneration++;
    loading = false;
    next = null;
    items.clear();
    shops.clear();
    painted = "";
    rendered = 0;
    productRow = null;
    content.removeAllViews();
    restoreOffset = 0;
    offset = 0;
    restoring = false;
    restore = null;
    scroll.scrollTo(0, 0);
  }

  /**
   * Old tab keys are removed before rebuilding so controls never points at detached tab views. The
   * selected tab is drawn bold with a yellow underline.
   */
  private void paintTabs() {
    for (String key : new ArrayList<>(controls.keySet())) if (key.startsWith("tab:")) controls.remove(key);
    tabStrip.removeAllViews();
    String[] titles = {copy("找资源", "Find resources"), copy("卖资源", "Sell resources"), copy("服务商", "Providers"), copy("大宗交易", "Block trading")};
    for (int index = 0; index < TABS.length; index++) {
      String value = TABS[index];
      LinearLayout tab = column();
      tab.setGravity(Gravity.CENTER);
      tab.setPadding(dp(2), 0, dp(2), 0);
      TextView label = text(titles[index], 14, value.equals(this.tab) ? 700 : 500,
          value.equals(this.tab) ? strong : muted, 18.2F);
      label.setSingleLine(true);
      if (value.equals("block")) {
        TextView badge = text(copy("稀缺资源", "Scarce resources"), 8, 700, background, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(3), 0, dp(3), 0);
        badge.setBackground(shape(Color.rgb(46, 189, 133), 0, 6));
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tab.addView(badge, new LinearLayout.LayoutParams(-2, dp(11)));
      }
      tab.addView(label, new LinearLayout.LayoutParams(-2, -2));
      View rule = new View(activity);
      rule.setBackground(shape(value.equals(this.tab) ? yellow : Color.TRANSPARENT, Color.TRANSPARENT, 2));
      LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(dp(16), dp(2));
      ruleParams.topMargin = dp(6);
      tab.addView(rule, ruleParams);
      bind(tab, "tab:" + value, titles[index], () -> changeTab(value));
      tab.setSelected(value.equals(this.tab));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
      params.setMarginEnd(dp(index == TABS.length - 1 ? 2 : 10));
      tabStrip.addView(tab, params);
    }
    // Posted because child positions are only known after layout; the strip then scrolls just far
    // enough to bring the selected tab fully into view.
    View selected = controls.get("tab:" + tab);
    tabScroller.post(() -> {
      if (closed || selected == null) return;
      int start = selected.getLeft();
      int end = selected.getRight();
      if (start < tabScroller.getScrollX()) tabScroller.smoothScrollTo(start, 0);
      else if (end > tabScroller.getScrollX() + tabScroller.getWidth()) {
        tabScroller.smoothScrollTo(end - tabScroller.getWidth(), 0);
      }
    });
  }

  /**
   * The inset background draws the visible box 5 dp inside the 44 dp touch height. The filter kind
   * doubles as the focus key and as the view refocused when the popup closes.
   */
  private TextView filterButton(String key, Runnable action) {
    TextView view = button("", false);
    view.setTextSize(13);
    view.setGravity(Gravity.CENTER);
    view.setBackground(new InsetDrawable(shape(background, line, 10), 0, dp(5), 0, dp(5)));
    bind(view, key, key, action);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
    if (filters.getChildCount() > 0) params.setMarginStart(dp(8));
    filters.addView(view, params);
    return view;
  }

  /**
   * Providers label categories from groups, other tabs from categories. An id missing from the map
   * shows as the raw id, and an empty id shows the placeholder.
   */
  private void paintFilters() {
    filters.setVisibility(tab.equals("block") ? View.GONE : View.VISIBLE);
    sortButton.setVisibility(tab.equals("providers") ? View.GONE : View.VISIBLE);
    String[] selected = (tab.equals("providers") ? groups : categories).get(categoryId);
    String title = selected == null ? (categoryId.isEmpty() ? copy("类别", "Category") : categoryId) : selected[route.chinese ? 0 : 1];
    categoryButton.setText(title + "  ⌄");
    countryButton.setText((country.isEmpty() ? copy("地区", "Region") : countryName(country)) + "  ⌄");
    sortButton.setText(copy(sort.equals("latest") ? "最新发布" : "推荐", sort.equals("latest") ? "Newest" : "Featured") + "  ⌄");
    categoryButton.setContentDescription(copy("选择类别：", "Category: ") + title);
    countryButton.setContentDescription(copy("选择地区：", "Region: ")
        + (country.isEmpty() ? copy("全部", "All") : countryName(country)));
    sortButton.setContentDescription(copy("选择排序", "Choose sort order"));
    categoryButton.setTextColor(categoryId.isEmpty() ? muted : strong);
    countryButton.setTextColor(country.isEmpty() ? muted : strong);
  }

  /**
   * Country opens the region dialog; sort and category build a two-column popup list with the
   * current value highlighted.
   */
  private void choose(String kind) {
    if (kind.equals("country")) {
      chooseCountry();
      return;
    }
    if (returning || closed) return;
    List<String> values = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    String current;
    if (kind.equals("sort")) {
      Collections.addAll(values, "recommended", "latest");
      labels.add(copy("推荐", "Featured"));
      labels.add(copy("最新发布", "Newest"));
      current = sort;
    } else if (kind.equals("category")) {
      values.add("");
      labels.add(copy("全部类别", "All categories"));
      for (Map.Entry<String, String[]> entry : (tab.equals("providers") ? groups : categories).entrySet()) {
        values.add(entry.getKey());
        labels.add(entry.getValue()[route.chinese ? 0 : 1]);
      }
      current = categoryId;
    } else return;
    String title = copy(kind.equals("sort") ? "排序" : kind.equals("category") ? "类别" : "地区",
        kind.equals("sort") ? "Sort" : kind.equals("category") ? "Category" : "Region");
    dismissDropdown();
    LinearLayout panel = column();
    panel.setPadding(dp(12), dp(8), dp(12), dp(12));
    panel.setBackground(shape(background, line, 16));
    TextView heading = text(title, 13, 650, strong, 18.2F);
    heading.setPadding(dp(6), dp(6), dp(6), dp(10));
    panel.addView(heading, new LinearLayout.LayoutParams(-1, -2));
    ScrollView choices = new ScrollView(activity);
    LinearLayout rows = column();
    choices.addView(rows, new FrameLayout.LayoutParams(-1, -2));
    // The list height is half the screen height clamped to 132..360 dp; for example 1000 px at
    // density 2.5 gives 500 px, within 330..900 px.
    panel.addView(choices, new LinearLayout.LayoutParams(-1, Math.min(dp(360), Math.max(dp(132), getHeight() / 2))));
    // The popup is the screen width minus 32 dp, but never narrower than 240 dp.
    PopupWindow popup = new PopupWindow(panel, Math.max(dp(240), getWidth() - dp(32)), -2, true);
    popup.setBackgroundDrawable(shape(background, line, 16));
    popup.setOutsideTouchable(true);
    popup.setElevation(dp(8));
    LinearLayout row = null;
    // Even indexes start a new row and odd ones get a 6 dp gap. With an odd count, for example 33
    // values ("all" plus 32 categories), the last choice at index 32 gets an empty filler so it
    // keeps half width.
    for (int index = 0; index < values.size(); index++) {
      String value = values.get(index);
      if (index % 2 == 0) {
        row = row();
        rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
      }
      TextView choice = button(labels.get(index), false);
      choice.setTextSize(13);
      choice.setGravity(Gravity.CENTER_VERTICAL);
      choice.setTextColor(value.equals(current) ? strong : muted);
      choice.setBackground(shape(value.equals(current) ? surface : background, Color.TRANSPARENT, 8));
      choice.setSelected(value.equals(current));
      // A pick stores the value, records the filter as focus, drops the old rows and reloads from
      // the first page.
      choice.setOnClickListener(v -> {
        if (kind.equals("sort")) sort = value;
        else if (kind.equals("category")) categoryId = value;
        else country = value;
        focus = kind;
        popup.dismiss();
        resetRows();
        paintFilters();
        load(false);
        publishState();
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
      if (index % 2 == 1) params.setMarginStart(dp(6));
      row.addView(choice, params);
      if (index % 2 == 0 && index == values.size() - 1) {
        row.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1));
      }
    }
    dropdown = popup;
    // Clears the field only if it still refers to this popup, then returns focus to the filter
    // button that opened it.
    popup.setOnDismissListener(() -> {
      if (dropdown == popup) dropdown = null;
      View source = controls.get(kind);
      if (source != null && !closed) source.requestFocus();
    });
    popup.showAsDropDown(filters, 0, dp(4));
  }

  /**
   * Each field is cleared before dismiss so dismiss listeners comparing against it see it already
   * gone.
   */
  private void dismissDropdown() {
    if (dropdown != null) {
      PopupWindow value = dropdown;
      dropdown = null;
      value.dismiss();
    }
    if (regionDialog != null) {
      AlertDialog value = regionDialog;
      regionDialog = null;
      value.dismiss();
    }
  }

  /**
   * Reads the asset on first use; after a read failure the field stays null and the next call
   * tries again.
   */
  private NativePublicationRegions publicationRegions() {
    if (publicationRegions == null) {
      try {
        publicationRegions = NativePublicationRegions.read(activity.getAssets().open("publication-regions.json"));
      } catch (IOException ignored) {}
    }
    return publicationRegions;
  }

  /**
   * The dialog receives a predicate that reports whether the page is still active and the
   * generation, tab, country and cookie are unchanged since opening. It also receives a callback
   * that applies a selection and one that clears the field and refocuses the country button on
   * dismiss.
   */
  private void chooseCountry() {
    if (closed || !foreground || returning) return;
    NativePublicationRegions regions = publicationRegions();
    if (regions == null) {
      showStatus(copy("地区列表暂不可用，请重新打开。现有筛选已保留。",
          "The region list is unavailable. Reopen to retry. Your current filter is retained."), false);
      return;
    }
    dismissDropdown();
    int request = generation;
    String currentTab = tab;
    String currentCountry = country;
    String session = cookie();
    regionDialog = regions.choose(activity, route.chinese, font, background, strong, muted, line,
        currentCountry, true,
        () -> !closed && foreground && !returning && request == generation && currentTab.equals(tab)
            && currentCountry.equals(country) && session.equals(cookie()),
        selected -> {
          country = selected;
          focus = "country";
          resetRows();
          paintFilters();
          load(false);
          publishState();
        }, dialog -> {
          if (regionDialog == dialog) regionDialog = null;
          if (!closed && foreground && !returning && currentTab.equals(tab)) {
            countryButton.requestFocus();
          }
        });
  }

  /**
   * Same clear-then-dismiss order as dismissDropdown, so the dismiss listener finds the field
   * already null.
   */
  private void dismissPublish() {
    if (publishDialog != null) {
      AlertDialog value = publishDialog;
      publishDialog = null;
      value.dismiss();
    }
  }

  /**
   * On a listing tab the publish kind is the tab itself. Otherwise a two-item dialog lets the user
   * pick; item 0 maps to demand and item 1 to product.
   */
  private void publishChoice() {
    if (tab.equals("demand") || tab.equals("product")) {
      action("open-publish", tab);
      return;
    }
    publishDialog = new AlertDialog.Builder(activity)
        .setItems(new String[] {copy("找资源", "Find resources"), copy("卖资源", "Sell resources")}, (dialog, which) -> {
          action("open-publish", which == 0 ? "demand" : "product");
        }).create();
    publishDialog.setOnDismissListener(dialog -> publishDialog = null);
    publishDialog.show();
  }

  /**
   * Current row of the product grid, kept across appends so a trailing single card can be paired
   * with the first card of the next page.
   */
  private LinearLayout productRow;

  /**
   * The signature joins the tab and every item or shop signature. A full repaint with an unchanged
   * signature is skipped, so an identical refresh keeps views and loaded images. A real full
   * repaint bumps imageGeneration and drops per-row control keys.
   */
  private void paintRows(boolean append) {
    StringBuilder signature = new StringBuilder(tab);
    for (NativePlazaData.Item item : items) signature.append(item.post.signature);
    for (NativePlazaData.Shop shop : shops) signature.append(shop.signature);
    if (!append && signature.toString().equals(painted)) return;
    painted = signature.toString();
    if (!append) {
      imageGeneration++;
      content.removeAllViews();
      productRow = null;
      rendered = 0;
      for (String key : new ArrayList<>(controls.keySet())) {
        if (key.startsWith("post:") || key.startsWith("contact:") || key.startsWith("shop:") || key.equals("more")) controls.remove(key);
      }
    }
    // The load-more button is removed so new rows follow the last card; paintTail adds it back
    // when a cursor exists.
    View old = content.findViewWithTag("more");
    if (old != null) content.removeView(old);
    int total = tab.equals("providers") ? shops.size() : items.size();
    for (int index = rendered; index < total; index++) {
      if (tab.equals("providers")) {
        content.addView(shopCard(shops.get(index)), new LinearLayout.LayoutParams(-1, -2));
      } else if (tab.equals("product")) {
        // For example, a first page of 25 ends with index 24 in column 0, which gets a filler. The
        // next page's index 25 lands in column 1 of that same row, and the filler is removed.
        int column = index % 2;
        if (column == 0) {
          productRow = row();
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
          params.topMargin = dp(8);
          content.addView(productRow, params);
        }
        View card = productCard(items.get(index));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (column == 1) params.setMarginStart(dp(8));
        productRow.addView(card, params);
        if (column == 0 && index == total - 1) {
          View filler = new View(activity);
          filler.setTag("grid-gap");
          LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(0, 0, 1);
          fillerParams.setMarginStart(dp(8));
          productRow.addView(filler, fillerParams);
        } else if (column == 1) {
          View filler = productRow.findViewWithTag("grid-gap");
          if (filler != null) productRow.removeView(filler);
        }
      } else {
        content.addView(demandCard(items.get(index)), new LinearLayout.LayoutParams(-1, -2));
      }
    }
    // The empty message appears only when no rows exist at all.
    rendered = total;
    if (total == 0) {
      TextView empty = text(copy("暂无符合条件的公开内容。", "No public listings match these filters."), 14, 400, muted, 21);
      empty.setPadding(0, dp(28), 0, dp(28));
      content.addView(empty, new LinearLayout.LayoutParams(-1, -2));
    }
  }

  /**
   * The button appears only while a cursor exists, and the status is cleared because the list is
   * now showing.
   */
  private void paintTail() {
    View old = content.findViewWithTag("more");
    if (old != null) content.removeView(old);
    if (next != null) {
      TextView more = button(copy("加载更多", "Load more"), false);
      more.setTag("more");
      bind(more, "more", copy("加载更多", "Load more"), () -> load(true));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = dp(12);
      content.addView(more, params);
    }
    showStatus("", false);
  }

  /**
   * The whole card opens the post, and the contact button opens contact. The accessible
   * description joins title and price.
   */
  private View demandCard(NativePlazaData.Item item) {
    NativeResourceDetail.Post post = item.post;
    LinearLayout layout = column();
    layout.setPadding(0, dp(13), 0, dp(13));
    add(layout, text(post.primaryTitle(route.chinese), 16, 650, strong, 22.1F), 0);
    addPlacement(layout, item);
    add(layout, text(post.category[route.chinese ? 0 : 1] + "  ·  " + countryName(post.country), 12, 400, muted, 17.4F), 6);
    if (!post.primaryDescription(route.chinese).isEmpty()) {
      add(layout, text(post.primaryDescription(route.chinese), 13, 400, muted, 19.5F), 5);
    }
    LinearLayout footer = row();
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.addView(text(post.priceText(route.chinese), 18, 750, strong, 23.4F), new LinearLayout.LayoutParams(0, -2, 1));
    TextView contact = button(copy("沟通", "Contact"), false);
    bind(contact, "contact:" + post.id, copy("沟通", "Contact"), () -> action("open-contact", post.id));
    footer.addView(contact);
    add(layout, footer, 8);
    divider(layout);
    bind(layout, "post:" + post.id, post.primaryTitle(route.chinese) + ", " + post.priceText(route.chinese),
        () -> action("open-post", post.id));
    return layout;
  }

  private View productCard(NativePlazaData.Item item) {
    NativeResourceDetail.Post post = item.post;
    LinearLayout layout = column();
    layout.setBackground(shape(background, line, 16));
    layout.setClipToOutline(true);
    ImageFrame cover = new ImageFrame();
    layout.addView(cover, new LinearLayout.LayoutParams(-1, -2));
    // The current imageGeneration is captured so a later repaint discards this cover; without an
    // image the first two characters of the title stand in.
    if (!item.image.isEmpty()) loadImage(cover, item.image, imageMime(item), imageGeneration);
    else cover.label.setText(initials(post.primaryTitle(route.chinese)));
    LinearLayout body = column();
    body.setPadding(dp(9), dp(9), dp(9), dp(12));
    layout.addView(body, new LinearLayout.LayoutParams(-1, -2));
    addPlacement(body, item);
    add(body, text(copy(post.standard ? "标准直购" : "按需报价", post.standard ? "Standard offer" : "On request"), 11, 500, muted, 15.4F), 0);
    add(body, text(post.primaryTitle(route.chinese), 14, 650, strong, 18.9F), 6);
    add(body, text(post.category[route.chinese ? 0 : 1], 11, 400, muted, 15.4F), 6);
    add(body, text(countryName(post.country), 11, 400, muted, 15.4F), 3);
    LinearLayout footer = row();
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.addView(text(post.priceText(route.chinese), 16, 750, strong, 21.6F), new LinearLayout.LayoutParams(0, -2, 1));
    TextView contact = button(copy("咨询", "Consult"), false);
    bind(contact, "contact:" + post.id, copy("咨询", "Consult"), () -> action("open-contact", post.id));
    footer.addView(contact);
    add(body, footer, 10);
    bind(layout, "post:" + post.id, post.primaryTitle(route.chinese) + ", " + post.priceText(route.chinese), () -> action("open-post", post.id));
    return layout;
  }

  /**
   * A badge appears only under recommended sort, for a non-empty placement, on a page with a
   * server time, and while expiry is after that time; for example asOf 1000 with expiry 1000 shows
   * nothing.
   */
  private void addPlacement(LinearLayout parent, NativePlazaData.Item item) {
    if (!sort.equals("recommended") || item.placement.isEmpty() || asOf < 0
        || item.placementExpiresAt <= asOf) return;
    boolean pinned = item.placement.equals("pinned");
    TextView badge = text(copy(pinned ? "置顶" : "推荐", pinned ? "Pinned" : "Featured"), 10, 650,
        pinned ? Color.rgb(24, 26, 32) : muted, 14);
    badge.setPadding(dp(5), dp(2), dp(5), dp(2));
    badge.setBackground(shape(pinned ? yellow : background, pinned ? Color.TRANSPARENT : line, 4));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.topMargin = dp(4);
    parent.addView(badge, params);
  }

  /**
   * The initials sit under the avatar image, so they remain visible when the avatar is missing or
   * fails to decode.
   */
  private View shopCard(NativePlazaData.Shop shop) {
    LinearLayout layout = row();
    layout.setGravity(Gravity.TOP);
    layout.setPadding(0, dp(12), 0, dp(12));
    FrameLayout avatar = new FrameLayout(activity);
    avatar.setBackground(shape(surface, Color.TRANSPARENT, 12));
    avatar.setClipToOutline(true);
    TextView fallback = text(initials(shop.name(route.chinese)), 14, 700, strong, 19);
    fallback.setGravity(Gravity.CENTER);
    avatar.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
    if (!shop.avatar.isEmpty()) {
      ImageView image = new ImageView(activity);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      avatar.addView(image, new FrameLayout.LayoutParams(-1, -1));
      decodeAvatar(image, shop.avatar, imageGeneration);
    }
    layout.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
    LinearLayout copy = column();
    LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
    copyParams.setMarginStart(dp(12));
    layout.addView(copy, copyParams);
    if (shop.selected) {
      TextView pick = text(copy("平台严选", "Platform pick"), 10, 650, strong, 14);
      pick.setPadding(dp(5), dp(2), dp(5), dp(2));
      pick.setBackground(shape(surface, line, 4));
      copy.addView(pick, new LinearLayout.LayoutParams(-2, -2));
    }
    LinearLayout title = row();
    title.setGravity(Gravity.CENTER_VERTICAL);
    title.addView(text(shop.name(route.chinese), 16, 700, strong, 20.8F), new LinearLayout.LayoutParams(0, -2, 1));
    ImageView badge = icon("provider", shop.approvedLevel.equals("advanced") ? yellow : muted, 16);
    LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(dp(16), dp(16));
    badgeParams.setMarginStart(dp(5));
    title.addView(badge, badgeParams);
    title.addView(text(shop.approvedLevel.equals("advanced") ? "II" : "I", 10, 700, muted, 14));
    add(copy, title, shop.selected ? 4 : 0);
    String[] categoryTitle = groups.get(shop.categoryId);
    String category = categoryTitle == null ? copy("类别暂不可用", "Category unavailable") : categoryTitle[route.chinese ? 0 : 1];
    String description = shop.description(route.chinese);
    add(copy, text(copy("主营  ", "Business  ") + category, 13, 500, strong, 19.5F), 5);
    if (!description.isEmpty()) {
      add(copy, text(copy("优势  ", "Strengths  ") + description, 13, 400, muted, 19.5F), 4);
    }
    add(copy, text(copy(shop.approvedLevel.equals("advanced") ? "二级认证" : "一级认证",
        shop.approvedLevel.equals("advanced") ? "Level 2 verified" : "Level 1 verified"), 12, 400, muted, 16.8F), 4);
    String review = shop.reviewSummary == null ? "" : shop.reviewSummary.label(route.chinese);
    // A negative completed count is left out. With an empty review label and a count of 12, the
    // line reads "Completed 12"; with a non-empty label, " · " joins the two parts.
    String completed = shop.completedOrderCount >= 0
        ? review + (review.isEmpty() ? "" : " · ") + copy("已完成 ", "Completed ") + shop.completedOrderCount
        : review;
    if (!completed.isEmpty()) {
      add(copy, text(completed, 12, 500, muted, 18), 5);
    }
    // The accessible description joins name, category, description and, when present, the
    // completion line; the wrapper adds the divider below the card.
    bind(layout, "shop:" + shop.id, shop.name(route.chinese) + ", " + category + ", " + description
        + (completed.isEmpty() ? "" : ", " + completed), () -> action("open-shop", shop.id));
    LinearLayout wrapper = column();
    wrapper.addView(layout, new LinearLayout.LayoutParams(-1, -2));
    View rule = new View(activity);
    rule.setBackgroundColor(line);
    wrapper.addView(rule, new LinearLayout.LayoutParams(-1, dp(1)));
    return wrapper;
  }

  /**
   * Replaces the content with a static intro. Cached items, shops and the render counters are left
   * untouched.
   */
  private void paintBlock() {
    content.removeAllViews();
    TextView title = text(copy("大宗交易", "Block trading"), 22, 700, strong, 28.6F);
    add(content, title, 24);
    add(content, text(copy("稀缺资源 · 邀请制 · 验资可入", "Scarce resources · Invitation only · Funding verification"), 14, 500, muted, 21), 12);
    TextView cta = button(copy("查看准入说明", "View access requirements"), true);
    bind(cta, "block:apply", copy("查看大宗准入说明", "View block trading access"), () -> action("open-block", null));
    add(content, cta, 20);
    showStatus("", false);
  }

  /**
   * Posted so heights reflect the latest layout. For example, restoreOffset 2000 at density 2
   * wants 4000 px, but content 3000, viewport 1500 and padding 40 allow 1540, so another page is
   * loaded. load's callback calls back here, repeating until the offset fits or pages run out.
   */
  private void restorePosition() {
    if (!restoring || loading || getHeight() == 0 || restore != null) return;
    scroll.post(() -> {
      if (closed || returning || !restoring) return;
      int wanted = (int) Math.round(restoreOffset * getResources().getDisplayMetrics().density);
      int maximum = Math.max(0, content.getHeight() - scroll.getHeight() + scroll.getPaddingBottom());
      // Keep paging until the saved offset fits inside the loaded content.
      if (wanted > maximum && next != null) {
        load(true);
        return;
      }
      // The saved focus is requested before scrolling, so the final scroll position is the one
      // recorded in offset.
      View control = controls.get(focus);
      if (control != null) control.requestFocus();
      scroll.scrollTo(0, Math.min(wanted, maximum));
      restoring = false;
      offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
      publishState();
    });
  }

  /**
   * Offset is formatted with four decimals in Locale.ROOT so the decimal separator is always a
   * dot. Account and session are empty strings until an identity is confirmed.
   */
  private JSONObject stateDetail() throws JSONException {
    return new JSONObject()
        .put("entry", route.entry)
        .put("screen", "C36")
        .put("accountId", actor == null ? "" : actor.account)
        .put("sessionId", actor == null ? "" : actor.session)
        .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
        .put("focus", focus)
        .put("tab", tab)
        .put("categoryId", categoryId)
        .put("country", country)
        .put("sort", sort);
  }

  /**
   * Suppressed while a restore is pending or running, so intermediate positions are never
   * reported. A JSONException is rethrown unchecked.
   */
  private void publishState() {
    if (closed || restoring || restore != null) return;
    try {
      listener.state(stateDetail());
    } catch (JSONException failure) {
      throw new IllegalStateException(failure);
    }
  }

  /**
   * && binds tighter than ||, so while returning only "refresh" gets through, and while settling
   * nothing does. The id goes under "pageId" for open-main and "id" otherwise. The state snapshot
   * is sent before the return event.
   */
  private void action(String reason, String id) {
    if (closed || settling || returning && !reason.equals("refresh")) return;
    try {
      JSONObject detail = stateDetail().put("action", reason);
      if (id != null) detail.put(reason.equals("open-main") ? "pageId" : "id", id);
      publishState();
      listener.returned(detail);
    } catch (JSONException failure) {
      throw new IllegalStateException(failure);
    }
  }

  /**
   * An empty message hides the whole footer. Every call resets retry to load(false) and hides
   * cancel, so callers needing a different retry or a visible cancel set them afterwards.
   */
  private void showStatus(String message, boolean canRetry) {
    status.setText(message);
    footer.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    retry.setVisibility(canRetry ? View.VISIBLE : View.GONE);
    retry.setOnClickListener(v -> load(false));
    cancel.setVisibility(View.GONE);
  }

  /**
   * Data URLs are decoded inline and paths are fetched through media; the bitmap is capped at 4096
   * px per side and sampled toward 640 px. On failure the label becomes a retry control that
   * reuses the same request number, so a retry after a repaint is still discarded.
   */
  private void loadImage(ImageFrame cover, String value, String type, int request) {
    cover.label.setText(copy("图片加载中…", "Loading image…"));
    cover.label.setOnClickListener(null);
    images.execute(() -> {
      Bitmap bitmap = null;
      try {
        byte[] bytes = value.startsWith("data:")
            ? Base64.decode(value.substring(value.indexOf(',') + 1), Base64.NO_WRAP)
            : media(value, type);
        bitmap = decode(bytes, type, 4096, 640);
      } catch (IOException | IllegalArgumentException ignored) {}
      Bitmap result = bitmap;
      post(() -> {
        if (closed || request != imageGeneration || !cover.isAttachedToWindow()) return;
        if (result != null) {
          cover.image.setImageBitmap(result);
          cover.label.setVisibility(View.GONE);
        } else {
          cover.label.setText(copy("图片未能加载 · 重试", "Image unavailable · Retry"));
          cover.label.setClickable(true);
          cover.label.setFocusable(true);
          cover.label.setOnClickListener(v -> {
            if (!returning) loadImage(cover, value, type, request);
          });
        }
      });
    });
  }

  /**
   * Data URLs count as PNG only with the PNG prefix and as JPEG otherwise. Paths take the mime of
   * the media asset with the same path, or an empty string when none matches.
   */
  private String imageMime(NativePlazaData.Item item) {
    if (item.image.startsWith("data:")) {
      return item.image.startsWith("data:image/png;") ? "image/png" : "image/jpeg";
    }
    for (NativeResourceDetail.Asset asset : item.post.media) {
      if (asset.path.equals(item.image)) return asset.mime;
    }
    return "";
  }

  /**
   * Avatars are always read as data URLs and limited to 512 px per side, sampled toward 128 px.
   * Any failure leaves the initials showing.
   */
  private void decodeAvatar(ImageView image, String value, int request) {
    images.execute(() -> {
      Bitmap bitmap = null;
      try {
        byte[] bytes = Base64.decode(value.substring(value.indexOf(',') + 1), Base64.NO_WRAP);
        bitmap = decode(bytes, value.startsWith("data:image/png;") ? "image/png" : "image/jpeg", 512, 128);
      } catch (IllegalArgumentException ignored) {}
      Bitmap result = bitmap;
      post(() -> {
        if (!closed && request == imageGeneration && image.isAttachedToWindow() && result != null) {
          image.setImageBitmap(result);
        }
      });
    });
  }

  /**
   * A bounds-only pass runs first. It rejects empty or oversized images and any whose detected
   * mime differs from type. Only then is the image fully decoded.
   */
  private Bitmap decode(byte[] bytes, String type, int maximum, int target) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > maximum
        || bounds.outHeight > maximum || !type.equals(bounds.outMimeType)) return null;
    // For example, a 4000x3000 image with target 640 has a limit of 1280. Sample sizes 1 and 2
    // give 4000 and 2000, which are too large; size 4 gives 1000x750.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    // Halve the sample size until both sides are within twice the target size.
    while (bounds.outWidth / options.inSampleSize > target * 2
        || bounds.outHeight / options.inSampleSize > target * 2) options.inSampleSize *= 2;
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
  }

  /**
   * The path must match the public media pattern before any connection opens. The response must be
   * 200 with a content type exactly equal to type, and at most 2 MiB is read.
   */
  private byte[] media(String path, String type) throws IOException {
    if (!path.matches("/api/ops/plaza/public/post-[0-9]{13}/media/[1-9][0-9]*/MED-[A-F0-9]{24}")) {
      throw new IOException("Invalid public image");
    }
    HttpURLConnection connection = connection(path, null);
    try {
      if (connection.getResponseCode() != 200 || !type.equals(connection.getContentType())) {
        throw new IOException("Image unavailable");
      }
      return readBytes(connection.getInputStream(), 2_097_152);
    } finally {
      // Removing from the set before disconnecting keeps the set to connections that are still
      // open, whether the request succeeded or threw.
      connections.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * A non-200 status throws Failure with the code. The content type must start with
   * application/json, case-insensitively. At most 4 MiB is read as UTF-8, and the top-level "ok"
   * must be Boolean true.
   */
  private JSONObject json(String path, String session) throws IOException, JSONException {
    HttpURLConnection connection = connection(path, session);
    try {
      int status = connection.getResponseCode();
      if (status != 200) throw new Failure(status);
      if (connection.getContentType() == null || !connection.getContentType()
          .toLowerCase(Locale.ROOT).startsWith("application/json")) throw new IOException("Invalid response type");
      JSONObject result = new JSONObject(new String(readBytes(connection.getInputStream(), 4_194_304), StandardCharsets.UTF_8));
      if (!Boolean.TRUE.equals(result.opt("ok"))) throw new JSONException("Invalid response");
      return result;
    } finally {
      connections.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * Refuses to open while inactive. A trailing slash on the origin is removed so the path's
   * leading slash is not doubled. Redirects are not followed, both timeouts are 8 s, and the
   * Cookie header is sent only with a non-empty session.
   */
  private HttpURLConnection connection(String path, String session) throws IOException {
    if (closed || !foreground || returning) throw new IOException("Inactive page");
    HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
    connections.add(connection);
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setRequestMethod("GET");
    // Identity encoding asks for an uncompressed body, so the size limit in readBytes applies to
    // the raw bytes.
    connection.setRequestProperty("Accept-Encoding", "identity");
    if (session != null && !session.isEmpty()) connection.setRequestProperty("Cookie", session);
    return connection;
  }

  /**
   * Checks before each chunk whether the page is still active, the worker has been interrupted (as
   * shutdownNow does), or the total would pass maximum. Any of these aborts with IOException.
   */
  private byte[] readBytes(InputStream rawInput, int maximum) throws IOException {
    try (InputStream input = rawInput; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (closed || !foreground || returning || Thread.currentThread().isInterrupted()
            || output.size() + read > maximum) {
          throw new IOException("Invalid response size");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Called on the UI thread. A worker blocked in a read then fails, but its result is dropped
   * because the caller bumped the generation first.
   */
  private void disconnect() {
    for (HttpURLConnection connection : connections) connection.disconnect();
  }

  /**
   * Reads the WebView cookie store for the session endpoint URL. It returns an empty string when
   * there is none, so comparisons never see null.
   */
  private String cookie() {
    String value = CookieManager.getInstance().getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
    return value == null ? "" : value;
  }

  private LinearLayout row() {
    LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.HORIZONTAL);
    return value;
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  /**
   * API 28 and later take the numeric weight directly; older versions can only choose bold for
   * weights of 600 or more, otherwise normal.
   */
  private TextView text(String value, float size, int weight, int color, float spacing) {
    NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
    view.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false)
        : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
    view.lineHeight(spacing);
    view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    return view;
  }

  /**
   * Primary buttons are a yellow pill inset 6 dp vertically. Both kinds keep at least a 44 dp
   * touch target.
   */
  private TextView button(String value, boolean primary) {
    TextView view = text(value, 13, 650, primary ? Color.rgb(24, 26, 32) : strong, 18.2F);
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(dp(44));
    view.setMinWidth(dp(44));
    view.setPadding(dp(10), dp(6), dp(10), dp(6));
    view.setBackground(primary ? new InsetDrawable(shape(yellow, Color.TRANSPARENT, 99), 0, dp(6), 0, dp(6))
        : shape(background, line, 10));
    return view;
  }

  /**
   * Makes a view an accessible button. A click is ignored while returning; otherwise it records
   * the key as focus and runs the action. Gaining focus records the key and reports state. Binding
   * the same key again replaces the earlier entry in controls.
   */
  private void bind(View view, String key, String description, Runnable action) {
    view.setTag(key);
    view.setFocusable(true);
    view.setClickable(true);
    view.setMinimumHeight(dp(44));
    view.setMinimumWidth(dp(44));
    view.setContentDescription(description);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName("android.widget.Button");
      }
    });
    view.setOnClickListener(v -> {
      if (!returning) {
        focus = key;
        action.run();
      }
    });
    view.setOnFocusChangeListener((v, focused) -> {
      if (focused) {
        focus = key;
        publishState();
      }
    });
    controls.put(key, view);
  }

  /**
   * Only entries with a target are bound and emit "open-main"; the entry without a target is the
   * selected one.
   */
  private void nav(String asset, String title, String target) {
    LinearLayout item = column();
    item.setGravity(Gravity.CENTER);
    item.setPadding(0, dp(6), 0, dp(6));
    item.addView(icon(asset, target == null ? yellow : muted, 22), new LinearLayout.LayoutParams(dp(22), dp(22)));
    TextView label = text(title, 11, target == null ? 650 : 400, target == null ? (route.light ? strong : yellow) : muted, 14.3F);
    label.setGravity(Gravity.CENTER);
    add(item, label, 5);
    if (target != null) bind(item, "nav:" + target, title, () -> action("open-main", target));
    else {
      item.setContentDescription(title);
      item.setSelected(true);
    }
    navigation.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
  }

  private ImageView icon(String name, int color, int size) {
    ImageView view = new ImageView(activity);
    // The drawable is found by name, with hyphens turned into underscores; for example
    // "message-circle" resolves to no1_home_message_circle.
    view.setImageResource(getResources().getIdentifier("no1_home_" + name.replace('-', '_'), "drawable", activity.getPackageName()));
    view.setColorFilter(color);
    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  /**
   * The corner radius is in dp, and a transparent stroke color means no outline.
   */
  private GradientDrawable shape(int fill, int stroke, int radius) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(fill);
    value.setCornerRadius(dp(radius));
    if (stroke != Color.TRANSPARENT) value.setStroke(dp(1), stroke);
    return value;
  }

  private void add(LinearLayout parent, View child, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(top);
    parent.addView(child, params);
  }

  private void divider(LinearLayout parent) {
    View rule = new View(activity);
    rule.setBackgroundColor(line);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
    params.topMargin = dp(13);
    parent.addView(rule, params);
  }

  /**
   * Walks the whole subtree and changes only clickable views, so plain text and containers keep
   * their state.
   */
  private void enabled(View view, boolean value) {
    if (view.isClickable()) view.setEnabled(value);
    if (!(view instanceof ViewGroup)) return;
    for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
      enabled(((ViewGroup) view).getChildAt(index), value);
    }
  }

  /**
   * Falls back to the raw code when the region list cannot be read.
   */
  private String countryName(String code) {
    NativePublicationRegions regions = publicationRegions();
    return regions == null ? code : regions.label(code, route.chinese);
  }

  /**
   * Takes the first two code points, so a surrogate pair is never split. A one-character name
   * returns itself and an empty name returns an empty string.
   */
  private static String initials(String value) {
    return value.substring(0, value.offsetByCodePoints(0, Math.min(2, value.codePointCount(0, value.length()))));
  }

  private String copy(String zh, String en) { return route.chinese ? zh : en; }
  /**
   * Rounds to whole pixels; for example 44 dp at density 2.75 gives 121 px.
   */
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Cover for product cards, with the image underneath and a status or initials label on top.
   */
  private final class ImageFrame extends FrameLayout {
    final ImageView image;
    final TextView label;
    ImageFrame() {
      super(NativePlazaScreen.this.activity);
      setBackgroundColor(surface);
      image = new ImageView(NativePlazaScreen.this.activity);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      addView(image, new FrameLayout.LayoutParams(-1, -1));
      label = text("", 12, 500, muted, 18);
      label.setGravity(Gravity.CENTER);
      label.setPadding(dp(6), dp(6), dp(6), dp(6));
      addView(label, new FrameLayout.LayoutParams(-1, -1));
    }

    // Fixed 16:9 aspect ratio based on the measured width.
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      // For example, a width of 320 px gives a height of 180 px, whatever height the parent
      // offers.
      super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.round(
          MeasureSpec.getSize(widthSpec) * 9F / 16F), MeasureSpec.EXACTLY));
    }
  }

  private final class PlazaScroll extends ScrollView {
    private float downX;
    private float downY;
    private boolean sideways;

    PlazaScroll() { super(NativePlazaScreen.this.activity); }

    // A mostly horizontal drag is taken over as a swipe between tabs.
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
      // While returning, every touch is intercepted and then swallowed by onTouchEvent.
      if (returning) return true;
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        downX = event.getX();
        downY = event.getY();
        sideways = false;
        // A new touch cancels any pending scroll restore, so a user drag is never overridden by a
        // later automatic scroll.
        restoring = false;
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // The drag must pass 24 dp horizontally and be more than 1.4 times its vertical movement;
        // for example dx 80 with dy 50 qualifies, but dx 80 with dy 60 does not.
        if (Math.abs(dx) > dp(24) && Math.abs(dx) > Math.abs(dy) * 1.4F) {
          sideways = true;
          return true;
        }
      }
      return super.onInterceptTouchEvent(event);
    }

    /**
     * After a sideways drag, a release more than 48 dp away from the start moves one tab. A
     * leftward swipe moves to the next tab and a rightward one to the previous; there is no wrap
     * at either end. Moves are consumed, and a cancel simply clears the flag.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
      if (returning) return true;
      if (sideways) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          float dx = event.getX() - downX;
          if (Math.abs(dx) > dp(48)) {
            int selected = 0;
            for (int index = 0; index < TABS.length; index++) {
              if (TABS[index].equals(tab)) selected = index;
            }
            int next = selected + (dx < 0 ? 1 : -1);
            if (next >= 0 && next < TABS.length) changeTab(TABS[next]);
          }
        } else if (event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
        sideways = false;
        return true;
      }
      return super.onTouchEvent(event);
    }
  }
}
