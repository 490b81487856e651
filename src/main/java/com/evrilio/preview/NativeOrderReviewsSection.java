/*
 * Builds a vertical review panel for one product or shop target. It fetches pages of up to twenty
 * public reviews from the configured origin on a single background worker and renders them as
 * rows. Each request captures a generation number and the current cursor. A result posted back is
 * dropped when the generation has moved on or the panel is paused or closed. The worker reads only
 * captured values, final fields and the volatile flags, and all list and paint state changes
 * happen in the runnable it posts back to the view. Loading continues page by page until the
 * wanted page count is reached, the list ends or a request fails.
 */
package com.evrilio.preview;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrderReviewsSection extends LinearLayout {
    /**
     * Callbacks to the host: changed fires after a layout pass that follows a load result, and
     * focused receives the tag of the reload or load-more control when it gains focus or is
     * clicked.
     */
    interface Listener { void changed(); void focused(String id); }

    private final Activity activity; private final Uri origin; private final String kind, id; private final Listener listener;
    /**
     * chinese selects the copy language; cursorFailed marks a list that changed under paging and
     * forces a full reload before any more pages.
     */
    private boolean chinese, cursorFailed;
    private final int strong, muted, line; private final Typeface font;
    private final TextView heading, summary, status, reload, more; private final LinearLayout rows;
    /**
     * items holds every loaded review in page order; cursors records each cursor already
     * requested, so a page pointing back to one of them is treated as a changed list.
     */
    private final List<NativeOrderReviewsData.Review> items = new ArrayList<>(); private final Set<String> cursors = new HashSet<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * observed is the last summary pushed by the host and is used to ignore repeats; facts is what
     * the panel shows and is replaced by each loaded page's summary.
     */
    private NativeOrderReviewsData.Summary observed, facts;
    /**
     * generation is bumped by every load, pause and reset so stale worker results can be told
     * apart; wanted is the page depth to keep loading toward.
     */
    private String next; private int pages, wanted; private volatile HttpURLConnection connection; private volatile int generation;
    private boolean loading, failed, exhausted; private volatile boolean closed, foreground = true;

    NativeOrderReviewsSection(Activity host, Uri correctOrigin, String targetKind, String targetId, boolean zh, int text,
                              int secondary, int divider, Typeface typeface, NativeOrderReviewsData.Summary snapshot,
                              int recoveredPages, Listener callback) {
        super(host);
        // recoveredPages must lie in 0 to 5000, the same cap that load applies to paging.
        if (!NativeOrderReviewsData.validTarget(targetKind, targetId) || recoveredPages < 0 || recoveredPages > 5000) throw new IllegalArgumentException("Invalid review target");
        activity = host; origin = correctOrigin; kind = targetKind; id = targetId; chinese = zh; strong = text; muted = secondary; line = divider;
        // wanted is at least 1, so a fresh panel fetches the first page; restoring 3 pages sets
        // wanted to 3, and the chained loads then fetch three pages in turn.
        font = typeface; observed = snapshot; facts = snapshot; wanted = Math.max(1, recoveredPages); listener = callback; setOrientation(VERTICAL);
        heading = text("", 16, 680, strong, 22); if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true); addView(heading);
        summary = text("", 20, 700, strong, 27); add(summary, 10);
        status = text("", 13, 400, muted, 20); status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); add(status, 8);
        rows = new LinearLayout(host); rows.setOrientation(VERTICAL); add(rows, 8);
        reload = control("reviews-reload", () -> load(true)); add(reload, 8);
        // paintCopy runs before the first request so the heading and status line are filled before
        // any result arrives.
        more = control("reviews-more", () -> load(false)); add(more, 8); paintCopy(); load(false);
    }

    int pages() { return pages; }
    NativeOrderReviewsData.Summary summary() { return facts; }

    /**
     * Only raises the target depth, so a lower recovered value never drops loaded pages; loading
     * resumes here only when idle and not stopped by a failure or the end of the list.
     */
    void restorePages(int recovered) {
        wanted = Math.max(wanted, recovered);
        if (!loading && !failed && !exhausted && pages < wanted) load(false);
    }

    /**
     * Reloads from the first page when the host's count or rating differs from the last one seen,
     * and ignores an identical summary. An in-flight request is cancelled by bumping the
     * generation and disconnecting, and wanted keeps the current depth so the reload refetches as
     * many pages as were shown.
     */
    void snapshot(NativeOrderReviewsData.Summary latest) {
        if (latest == null || (observed != null && latest.count == observed.count && Objects.equals(latest.rating, observed.rating))) return;
        facts = latest; observed = latest; wanted = Math.max(wanted, pages);
        if (loading) { generation++; loading = false; HttpURLConnection old = connection; if (old != null) old.disconnect(); }
        load(true);
    }
    /**
     * True when nothing is loading and paging has either stopped for good or reached the wanted
     * depth.
     */
    boolean ready() { return !loading && (failed || exhausted || pages >= wanted); }

    void language(boolean zh) { if (chinese == zh) return; chinese = zh; paintCopy(); paintRows(); }

    /**
     * Stops work without clearing data: the generation bump makes any pending result be discarded,
     * and disconnecting interrupts a blocking read on the worker.
     */
    void pause() {
        foreground = false; generation++; loading = false; HttpURLConnection old = connection; if (old != null) old.disconnect();
    }

    /**
     * Continues toward wanted after a pause, since pause left loading false with the page count
     * unchanged.
     */
    void resume() { if (closed) return; foreground = true; if (!failed && !exhausted && pages < wanted) load(false); }

    /**
     * Terminal: closed blocks every later load and result, and shutdownNow interrupts the worker.
     */
    void close() { closed = true; pause(); worker.shutdownNow(); items.clear(); rows.removeAllViews(); }

    /**
     * A reset wipes the list, cursors and paging state and starts from the first page; a plain
     * load appends the next page and is refused once the list ended, the cursor failed or 5000
     * pages are loaded. The loading flag keeps at most one request running.
     */
    private void load(boolean reset) {
        if (closed || !foreground || loading || (!reset && (exhausted || cursorFailed || pages >= 5000))) return;
        if (reset) { items.clear(); cursors.clear(); rows.removeAllViews(); pages = 0; next = null; exhausted = false; cursorFailed = false; wanted = Math.max(1, wanted); }
        // The cursor is captured here so the worker and the posted result both refer to the page
        // actually requested.
        loading = true; failed = false; paintCopy(); int nested = ++generation; String cursor = next;
        worker.execute(() -> { String error = ""; boolean changed = false; NativeOrderReviewsData.Page page = null; HttpURLConnection opened = null;
                              try {
                                  // For example, product p1 with cursor c gives
                                  // /api/ops/plaza/public/p1/reviews?limit=20&before=c, with the
                                  // cursor URL-encoded.
                                  String path = (kind.equals("product") ? "/api/ops/plaza/public/" : "/api/ops/shops/public/") + id + "/reviews?limit=20"
                                      + (cursor == null ? "" : "&before=" + Uri.encode(cursor));
                                  // Checked before and after opening so a pause or newer load
                                  // during this work turns it into a failure that the result
                                  // handler then drops.
                                  if (closed || !foreground || nested != generation) throw new IOException("Inactive reviews");
                                  // A trailing slash on the origin is stripped so the path joins
                                  // with exactly one slash; the connection is published so pause
                                  // can disconnect it.
                                  opened = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection(); connection = opened;
                                  opened.setInstanceFollowRedirects(false); opened.setRequestMethod("GET"); opened.setConnectTimeout(8000); opened.setReadTimeout(8000);
                                  opened.setRequestProperty("Accept", "application/json"); opened.setRequestProperty("Accept-Encoding", "identity");
                                  if (closed || !foreground || nested != generation) throw new IOException("Inactive reviews");
                                  int status = opened.getResponseCode();
                                  // 400 and 409 mark the cursor as no longer valid, which later
                                  // clears the list and offers a reload instead of a retry.
                                  if (status != 200) { if (status == 400 || status == 409) changed = true; throw new IOException("Reviews unavailable"); }
                                  if (opened.getContentType() == null || !opened.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json"))
                                      throw new IOException("Invalid review response");
                                  page = new NativeOrderReviewsData.Page(new JSONObject(new String(read(opened.getInputStream()), StandardCharsets.UTF_8)), kind, id);
                                  // A page that hands back the cursor it was asked for counts as a changed list
                                  if (cursor != null && cursor.equals(page.next)) { changed = true; throw new JSONException("Repeated review cursor"); }
                              } catch (IOException | JSONException ignored) { error = "unavailable"; } finally {
                                  // The shared field is cleared only while it still points at this
                                  // connection, so a newer request's connection is left in place.
                                  if (opened != null) { if (connection == opened) connection = null; opened.disconnect(); }
                              }
                              String result = error; boolean moved = changed; NativeOrderReviewsData.Page loaded = page;
                              // Runs on the UI thread; a result from an old generation, or one
                              // arriving while paused or closed, is dropped without touching
                              // loading, because the newer load or pause already reset it.
                              post(() -> { if (closed || !foreground || nested != generation) return; loading = false;
                                  if (!result.isEmpty()) { failed = true; cursorFailed = moved; }
                                  else if (loaded.next != null && (loaded.next.equals(cursor) || cursors.contains(loaded.next))) { cursorFailed = true; failed = true; }
                                  else {
                                      // The requested cursor is remembered only after its page is
                                      // accepted, and a null next marks the end of the list.
                                      if (cursor != null) cursors.add(cursor); facts = loaded.summary; items.addAll(loaded.reviews); next = loaded.next;
                                      pages++; exhausted = next == null; paintRows();
                                  }
                                  // A changed list drops everything shown, including the summary,
                                  // so stale and fresh pages are never mixed.
                                  if (cursorFailed) { facts = null; items.clear(); cursors.clear(); pages = 0; next = null; paintRows(); }
                                  // Chains the next page until wanted is reached, so a recovered
                                  // depth loads one page per round trip.
                                  paintCopy(); changedAfterLayout(); if (!failed && !exhausted && pages < wanted) load(false); });
        });
    }

    /**
     * Refreshes all fixed copy from current state: the reload control shows only after a failure,
     * load more only when a next cursor exists and nothing failed, and a zero count swaps the
     * status line for an explanation of when reviews appear.
     */
    private void paintCopy() {
        heading.setText(copy("公开订单评价", "Public order reviews"));
        summary.setText(facts == null ? "" : facts.label(chinese)); summary.setVisibility(facts == null ? GONE : VISIBLE);
        status.setText(copy(loading ? "正在读取评价…" : failed ? (cursorFailed ? "评价列表已变化，请重新读取。" : "暂时无法读取评价，请重试。") : facts != null && facts.count == 0 ? "买家验收订单并同意公开后，评价会显示在这里。" : "匿名评价 · 保留原文",
            loading ? "Loading reviews…" : failed ? (cursorFailed ? "The review list changed. Reload to continue." : "Could not load reviews. Please retry.") : facts != null && facts.count == 0 ? "Reviews appear after buyers accept delivery and agree to publish them." : "Anonymous reviews · Original text"));
        reload.setText(copy(cursorFailed ? "重新读取" : "重试", cursorFailed ? "Reload reviews" : "Retry")); reload.setVisibility(failed ? VISIBLE : GONE); reload.setEnabled(!loading);
        more.setText(copy("加载更多", "Load more")); more.setContentDescription(copy("加载更多评价", "Load more reviews"));
        more.setVisibility(next != null && !cursorFailed && !failed ? VISIBLE : GONE); more.setEnabled(!loading && pages < 5000);
    }

    /**
     * Rebuilds every row from items, each with its rating out of five, an accepted-order label,
     * the review text and a 1 dp divider.
     */
    private void paintRows() {
        rows.removeAllViews(); for (NativeOrderReviewsData.Review item : items) {
            LinearLayout box = new LinearLayout(activity); box.setOrientation(VERTICAL); box.setPadding(0, dp(12), 0, dp(12));
            LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(text(item.rating + " / 5", 14, 680, strong, 20));
            TextView order = text(copy("已验收订单", "Accepted order"), 12, 400, muted, 18);
            LinearLayout.LayoutParams orderWidth = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            orderWidth.setMarginStart(dp(12)); top.addView(order, orderWidth); box.addView(top);
            TextView body = text(item.text, 14, 400, strong, 22); body.setTextDirection(TEXT_DIRECTION_FIRST_STRONG);
            LinearLayout.LayoutParams bodyWidth = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT); bodyWidth.topMargin = dp(6);
            box.addView(body, bodyWidth); rows.addView(box, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            View divider = new View(activity); divider.setBackgroundColor(line); rows.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        }
    }

    /**
     * The listener is notified once, on the first draw after the requested layout, so the host
     * sees the new size; the draw listener removes itself and stays silent when paused or closed.
     */
    private void changedAfterLayout() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() { if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);
                                                     if (!closed && foreground) listener.changed(); return true; }
        }); requestLayout();
    }

    /**
     * Builds a centered, focusable text control at least 44 dp tall tagged with the given id; a
     * click reports focus before running the action.
     */
    private TextView control(String id, Runnable action) {
        TextView view = text("", 14, 650, strong, 21); view.setTag(id); view.setGravity(Gravity.CENTER); view.setMinHeight(dp(44));
        view.setFocusable(true); view.setOnFocusChangeListener((ignored, focused) -> { if (focused) listener.focused(id); });
        view.setOnClickListener(ignored -> { listener.focused(id); action.run(); }); return view;
    }

    /**
     * On API 28 and up the exact weight is used; older versions fall back to bold for weights of
     * 600 and above.
     */
    private TextView text(String value, float size, int weight, int color, float line) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity); view.setText(value); view.setTextSize(size);
        view.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false) : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.setTextColor(color); view.setIncludeFontPadding(false); view.lineHeight(line);
        view.setTextDirection(TEXT_DIRECTION_FIRST_STRONG); return view;
    }

    private void add(View view, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(top); addView(view, params); }
    /**
     * Converts dp to pixels with rounding, for example 12 dp at density 2.0 gives 24.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String copy(String zh, String en) { return chinese ? zh : en; }

    /**
     * Reads the whole body and closes the stream, failing as soon as the total would pass 262144
     * bytes so an oversized response is rejected before parsing.
     */
    private static byte[] read(InputStream input) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int read;
             while ((read = input.read(buffer)) >= 0) { if (output.size() + read > 262144) throw new IOException("Reviews too large"); output.write(buffer, 0, read); }
             return output.toByteArray(); }
    }
}
