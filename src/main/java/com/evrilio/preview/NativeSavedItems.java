package com.evrilio.preview;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved items list (C50) inside NativeAccountScreen. The host loads and writes
 * /api/ops/favorites and drives this view; the view only shows the list, its filter chips and the
 * loading, guest, unavailable and failed states, and hands taps back through the callbacks.
 */
final class NativeSavedItems extends LinearLayout {
    // The chip order; the values are the filters NativeFavoriteRules.validFilter accepts.
    private static final String[] FILTERS = {"all", "direct-order", "custom", "unavailable"};

    private final NativeAccountScreen host;
    private final Runnable browseItems;
    private final Runnable signIn;
    private final Runnable retry;
    private final Consumer<String> open;
    private final Consumer<String> remove;
    private final HorizontalScrollView chipScroll;
    private final LinearLayout chips;
    private final LinearLayout notice;
    private final TextView noticeText;
    private final LinearLayout list;
    private final Set<String> pending = new LinkedHashSet<>();
    private Snapshot snapshot;
    private String filter = "all";
    // Without a snapshot the view shows one state: loading, guest, unavailable or failed.
    private String state = "loading";
    private boolean refreshFailed;
    private boolean sessionKnown;
    private boolean waiting;

    NativeSavedItems(NativeAccountScreen host, Runnable browseItems, Runnable signIn,
            Runnable retry, Consumer<String> open, Consumer<String> remove) {
        super(host.getContext());
        this.host = host;
        this.browseItems = browseItems;
        this.signIn = signIn;
        this.retry = retry;
        this.open = open;
        this.remove = remove;
        setOrientation(VERTICAL);
        // The host's swipe-back leaves horizontal drags that start on this scroller to it.
        chipScroll = new HorizontalScrollView(getContext());
        chipScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(getContext());
        chips.setOrientation(HORIZONTAL);
        for (String value : FILTERS) {
            TextView chip = host.text(filterLabel(value), 13, 600, host.strong);
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(host.dp(36));
            chip.setPadding(host.dp(14), host.dp(8), host.dp(14), host.dp(8));
            chip.setTag(value);
            chip.setFocusable(true);
            chip.setOnClickListener(view -> {
                if (waiting || value.equals(filter)) return;
                filter = value;
                render();
            });
            LayoutParams layout = new LayoutParams(-2, -2);
            if (chips.getChildCount() > 0) layout.setMarginStart(host.dp(8));
            chips.addView(chip, layout);
        }
        chipScroll.addView(chips);
        LayoutParams chipLayout = new LayoutParams(-1, -2);
        chipLayout.bottomMargin = host.dp(8);
        addView(chipScroll, chipLayout);
        notice = new LinearLayout(getContext());
        notice.setGravity(Gravity.CENTER_VERTICAL);
        noticeText = host.text("", 12, 450, host.muted);
        noticeText.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.addView(noticeText, new LayoutParams(0, -2, 1));
        notice.addView(host.button(host.copy("重试", "Retry"), false, () -> {
            if (!waiting) retry.run();
        }));
        addView(notice, new LayoutParams(-1, -2));
        list = new LinearLayout(getContext());
        list.setOrientation(VERTICAL);
        addView(list, new LayoutParams(-1, -2));
        render();
    }

    Snapshot snapshot() {
        return snapshot;
    }

    String filter() {
        return filter;
    }

    /**
     * A restored filter outside the four known ones is ignored.
     */
    void filter(String value) {
        if (!NativeFavoriteRules.validFilter(value)) return;
        filter = value;
        render();
    }

    /**
     * While the host hands a result back to the page, every chip, row and button is disabled.
     */
    void returnWaiting(boolean waiting) {
        this.waiting = waiting;
        render();
    }

    void cancelPending() {
        pending.clear();
        render();
    }

    /**
     * The host has already refreshed the text metrics of every FontText in this view.
     */
    void fontScaleChanged() {
        requestLayout();
    }

    /**
     * The list, its pending marks and any failure are dropped. mode is "loading" or "guest".
     */
    void clear(String mode) {
        snapshot = null;
        pending.clear();
        refreshFailed = false;
        state = mode;
        render();
    }

    /**
     * A shown list stays while it reloads; without one the loading state is shown.
     */
    void loading() {
        refreshFailed = false;
        if (snapshot == null) state = "loading";
        render();
    }

    void unavailable() {
        snapshot = null;
        pending.clear();
        refreshFailed = false;
        state = "unavailable";
        render();
    }

    /**
     * A failed load keeps a shown list with a note and Retry above it; without a list the failed
     * state offers Retry. sessionKnown is false when the session itself could not be read.
     */
    void failed(boolean sessionKnown) {
        this.sessionKnown = sessionKnown;
        if (snapshot == null) state = "failed";
        else refreshFailed = true;
        render();
    }

    /**
     * A removal failed. The host has already cleared the item's pending mark and shows its own
     * notice, so the rows are drawn again as they stand.
     */
    void failed() {
        render();
    }

    void apply(Snapshot snapshot) {
        this.snapshot = snapshot;
        refreshFailed = false;
        render();
    }

    /**
     * A pending item keeps its row, but the row cannot be opened or removed again until the host
     * clears the mark.
     */
    void pending(String id, boolean value) {
        if (value) pending.add(id);
        else pending.remove(id);
        render();
    }

    private void render() {
        list.removeAllViews();
        boolean listed = snapshot != null;
        chipScroll.setVisibility(listed ? VISIBLE : GONE);
        for (int index = 0; index < chips.getChildCount(); index++) {
            TextView chip = (TextView) chips.getChildAt(index);
            boolean selected = chip.getTag().equals(filter);
            chip.setBackground(selected
                    ? host.surface(host.yellow, 999, false)
                    : host.surface(host.background, 999, true));
            chip.setTextColor(selected ? host.onYellow() : host.strong);
            chip.setSelected(selected);
            enable(chip, !waiting);
        }
        notice.setVisibility(listed && refreshFailed ? VISIBLE : GONE);
        noticeText.setText(sessionKnown
                ? host.copy("收藏未能刷新，当前显示上次的列表。",
                "Could not refresh saved items. Showing the last loaded list.")
                : host.copy("暂时无法确认登录状态，当前显示上次的列表。",
                "Could not verify your session. Showing the last loaded list."));
        for (int index = 0; index < notice.getChildCount(); index++) {
            if (notice.getChildAt(index) != noticeText) enable(notice.getChildAt(index), !waiting);
        }
        if (!listed) {
            switch (state) {
                case "guest":
                    message(host.copy("登录后可查看收藏。", "Sign in to see your saved items."),
                            host.copy("登录", "Sign in"), true, signIn);
                    break;
                case "unavailable":
                    message(host.copy("收藏暂不可用。", "Saved items are unavailable."),
                            null, false, null);
                    break;
                case "failed":
                    message(sessionKnown
                                    ? host.copy("收藏加载失败，请重试。",
                                    "Could not load saved items. Try again.")
                                    : host.copy("暂时无法确认登录状态，请重试。",
                                    "Could not verify your session. Try again."),
                            host.copy("重试", "Retry"), false, retry);
                    break;
                default:
                    message(host.copy("正在加载收藏…", "Loading saved items…"), null, false, null);
                    break;
            }
            return;
        }
        if (snapshot.products.isEmpty()) {
            message(host.copy("还没有收藏。", "No saved items yet."),
                    host.copy("去逛逛", "Browse items"), true, browseItems);
            return;
        }
        int shown = 0;
        for (Item item : snapshot.products) {
            if (!NativeFavoriteRules.matches(filter, unavailable(item), item.custom)) continue;
            if (shown > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(host.line);
                list.addView(divider, new LayoutParams(-1, host.dp(1)));
            }
            list.addView(row(item), new LayoutParams(-1, -2));
            shown++;
        }
        if (shown == 0) {
            message(host.copy("没有符合筛选条件的收藏。", "No saved items match this filter."),
                    null, false, null);
        }
    }

    private void message(String value, String action, boolean primary, Runnable run) {
        TextView text = host.text(value, 14, 400, host.muted);
        text.setGravity(Gravity.CENTER);
        text.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        LayoutParams textLayout = new LayoutParams(-1, -2);
        textLayout.topMargin = host.dp(32);
        list.addView(text, textLayout);
        if (action == null) return;
        TextView button = host.button(action, primary, () -> {
            if (!waiting) run.run();
        });
        if (primary) button.setTextColor(host.onYellow());
        enable(button, !waiting);
        LayoutParams buttonLayout = new LayoutParams(-2, -2);
        buttonLayout.gravity = Gravity.CENTER_HORIZONTAL;
        buttonLayout.topMargin = host.dp(16);
        list.addView(button, buttonLayout);
    }

    private View row(Item item) {
        boolean removing = pending.contains(item.id);
        boolean usable = !waiting && !removing;
        String status = statusLabel(item);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(host.dp(64));
        row.setPadding(0, host.dp(10), 0, host.dp(10));
        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(VERTICAL);
        labels.addView(host.text(item.id, 14, 600, unavailable(item) ? host.muted : host.strong));
        TextView detail = host.text(status, 12, 450, host.muted);
        LayoutParams detailLayout = new LayoutParams(-1, -2);
        detailLayout.topMargin = host.dp(3);
        labels.addView(detail, detailLayout);
        labels.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        row.addView(labels, new LayoutParams(0, -2, 1));
        TextView action = host.button(removing ? host.copy("正在移除…", "Removing…")
                : host.copy("移除", "Remove"), false, () -> {
            if (!waiting && !pending.contains(item.id)) remove.accept(item.id);
        });
        action.setTextColor(host.accent);
        action.setContentDescription(host.copy("移除 ", "Remove ") + item.id);
        enable(action, usable);
        LayoutParams actionLayout = new LayoutParams(-2, -2);
        actionLayout.setMarginStart(host.dp(8));
        row.addView(action, actionLayout);
        StateListDrawable pressed = new StateListDrawable();
        pressed.addState(new int[] {android.R.attr.state_pressed}, host.surface(
                Color.parseColor(host.isLight() ? "#f5f5f5" : "#202630"), 0, false));
        pressed.addState(new int[0], host.surface(0, 0, false));
        row.setBackground(pressed);
        row.setFocusable(true);
        row.setContentDescription(item.id + ", " + status);
        row.setOnClickListener(view -> {
            if (!waiting && !pending.contains(item.id)) open.accept(item.id);
        });
        row.setEnabled(usable);
        return row;
    }

    private void enable(View view, boolean value) {
        view.setEnabled(value);
        view.setAlpha(value ? 1f : 0.55f);
    }

    /**
     * Any status other than "active" ("archived" or "unavailable") counts as unavailable for the
     * filters.
     */
    private static boolean unavailable(Item item) {
        return !"active".equals(item.status);
    }

    private String statusLabel(Item item) {
        if ("archived".equals(item.status)) return host.copy("已归档", "Archived");
        if (unavailable(item)) return host.copy("暂不可用", "Unavailable");
        return item.custom ? host.copy("定制报价", "Custom quote") : host.copy("直接下单", "Direct order");
    }

    private String filterLabel(String value) {
        switch (value) {
            case "direct-order":
                return host.copy("直接下单", "Direct order");
            case "custom":
                return host.copy("定制报价", "Custom quote");
            case "unavailable":
                return host.copy("暂不可用", "Unavailable");
            default:
                return host.copy("全部", "All");
        }
    }

    /**
     * The saved products of one favorites reply, as read from the body of GET or PUT
     * /api/ops/favorites:
     * {"ok":true,"revision":3,"items":[{"kind":"product","id":"post-1700000000001","status":"active","orderMode":"quote"}]}
     */
    static final class Snapshot {
        final long revision;
        final List<Item> products;

        private Snapshot(long revision, List<Item> products) {
            this.revision = revision;
            this.products = products;
        }

        /**
         * The whole reply is checked by NativeDiscoveryData.Favorites.parse, so the discovery
         * screens and this list accept one wire format (ok, revision, at most 200 unique items of
         * every kind with status active, archived or unavailable). Only "product" items are kept;
         * each needs a post id, and its optional "orderMode" ("standard" or "quote", or null) marks
         * a custom quote.
         */
        static Snapshot parse(JSONObject response) throws JSONException {
            long revision = NativeDiscoveryData.Favorites.parse(response).revision;
            JSONArray values = response.getJSONArray("items");
            List<Item> products = new ArrayList<>();
            for (int index = 0; index < values.length(); index++) {
                JSONObject value = values.getJSONObject(index);
                if (!"product".equals(value.getString("kind"))) continue;
                String id = value.getString("id");
                Object mode = value.isNull("orderMode") ? null : value.get("orderMode");
                if (!NativeFavoriteRules.validId("product", id)
                        || mode != null && !"standard".equals(mode) && !"quote".equals(mode)) {
                    throw new JSONException("Invalid saved item");
                }
                products.add(new Item(id, value.getString("status"), "quote".equals(mode)));
            }
            return new Snapshot(revision, Collections.unmodifiableList(products));
        }
    }

    static final class Item {
        final String id;
        final String status;
        final boolean custom;

        Item(String id, String status, boolean custom) {
            this.id = id;
            this.status = status;
            this.custom = custom;
        }
    }
}
