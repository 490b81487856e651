package com.evrilio.preview;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NativeThreadScreen extends FrameLayout {
  private final Activity activity;
  final NativeThreadRoute route;
  private final NativeThreadModel model;
  private final Listener listener;
  private final int bg, strong, bodyInk, muted;
  private final FrameLayout content;
  private final ScrollView transcript;
  private final EditText input;
  private final Map<String, View> messageViews = new LinkedHashMap<>();
  private boolean active, closed;
  private int overlayVersion;
  private String overlayKind = "", focus = "", locating = "";
  private String lastError = "";
  private boolean picking, returning;
  private LinearLayout overlayBody;
  private ScrollView overlayScroll;
  // The profile sheet keeps its first child; only the product rows after it are rebuilt.
  private LinearLayout peerProductsView;
  private NativeThreadData.Products paintedPeerProducts;
  private NativeThreadData.Failure paintedPeerFailure;
  private boolean paintedPeerLoading;
  private boolean returnToLatest;
  private boolean profileRestoring;
  private int profileRender;
  private Toggle muteSwitch;
  private View muteRow;
  private Toggle bilingualSwitch;
  private View bilingualRow;
  private TextView resetBilingual;
  private TextView settingsSource;
  private TextView settingsStatus;
  private TextView settingsRetry;
  private EditText searchInput;
  private View searchSubmit;
  private TextView searchStatus;
  private LinearLayout searchResults;
  private TextView searchMore;
  private boolean searchSubmitted;

  private void paintPeerProducts(NativeThreadData.Peer peer) {
    if (peerProductsView == null || peer.shop == null || !overlayKind.equals("peer")) return;
    NativeThreadData.Products products = model.peerProducts();
    NativeThreadData.Failure failure = model.peerProductsFailure();
    boolean loading = model.peerProductsLoading();
    // Compared by reference, so an unchanged snapshot rebuilds nothing and leaves the scroll
    // alone.
    if (products == paintedPeerProducts && failure == paintedPeerFailure
        && loading == paintedPeerLoading) return;
    // Only the inner list changes; keep the vertical page where the visitor is.
    rememberProfilePosition();
    paintedPeerProducts = products;
    paintedPeerFailure = failure;
    paintedPeerLoading = loading;
    while (peerProductsView.getChildCount() > 1) peerProductsView.removeViewAt(1);
    // A product page that belongs to a different shop is not drawn.
    if (products != null && peer.shop.id.equals(products.shopId)) {
      for (NativeThreadData.Product product : products.items) {
        LinearLayout item = profileItem(product.title(route.chinese), productPrice(product) + "  ›",
            () -> {
              // The tap rechecks the model at click time; a row whose product was removed or given
              // a new revision, or whose shop is no longer current, does nothing.
              NativeThreadData.Products current = model.peerProducts();
              boolean present = false;
              if (current != null && peer.shop.id.equals(current.shopId)) {
                for (NativeThreadData.Product candidate : current.items) {
                  if (candidate.id.equals(product.id)
                      && candidate.revision == product.revision) present = true;
                }
              }
              if (present && currentPeerShop(peer.shop.id)) {
                // Saved before navigating so the profile reopens at the same place.
                rememberProfilePosition();
                navigate("open-product", idFields(product.id));
              }
            });
        item.setBackground(thinRule(false));
        spaceAdd(peerProductsView, item, 0);
      }
    }
    if (loading) {
      spaceAdd(peerProductsView, note(copy("正在读取商品…", "Loading products…")), 8);
    } else if (failure != null) {
      spaceAdd(peerProductsView, note(copy(failure.code.equals("chat_shop_unavailable")
          ? "店铺当前不可用。" : "暂时无法读取商品，请重试。",
          failure.code.equals("chat_shop_unavailable")
          ? "The shop is currently unavailable." : "Could not load products. Try again.")), 8);
      spaceAdd(peerProductsView,
          flat(copy("重试", "Retry"), () -> model.peerProducts(false)), 8);
    } else if (products == null || products.items.isEmpty()) {
      spaceAdd(peerProductsView,
          note(copy("暂无公开商品。", "No public products yet.")), 8);
    }
    // "Load more" appears only once a page has loaded cleanly and it carries a before cursor.
    if (!loading && failure == null && products != null && products.before != null) {
      spaceAdd(peerProductsView, flat(copy("加载更多", "Load more"),
          () -> model.peerProducts(true)), 8);
    }
    restorePeerScroll(overlayVersion);
  }

  private LinearLayout profileItem(String title, String value, Runnable action) {
    LinearLayout row = column(false);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(10), 0, dp(10));
    row.setMinimumHeight(dp(48));
    TextView label = text(title, 14, 600, bodyInk, 20.3f);
    row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
    TextView val = text(value, 13, 400, muted, 18.85f);
    val.setGravity(Gravity.END);
    val.setMaxWidth(dp(150));
    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-2, -2);
    vp.leftMargin = dp(12);
    row.addView(val, vp);
    transparentPress(row, 0);
    row.setClickable(true);
    row.setFocusable(true);
    // TalkBack announces the whole row as a single labelled button.
    row.setContentDescription(title + ", " + value);
    row.setOnClickListener(v -> action.run());
    return row;
  }

  private void restorePeerScroll(int version) {
    if (overlayScroll == null || overlayBody == null) return;
    LinearLayout body = overlayBody;
    // Each call bumps the counter, so listeners from earlier calls see a newer render and drop out
    // without scrolling.
    int render = ++profileRender;
    // Apply the remembered position once the sheet has been measured.
    body.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override public boolean onPreDraw() {
        // A listener whose overlay was closed, replaced or switched away from the profile removes
        // itself instead of scrolling the wrong sheet.
        if (closed || version != overlayVersion || render != profileRender
            || !overlayKind.equals("peer") || overlayScroll == null) {
          remove();
          return true;
        }
        // Returning true without removing keeps the listener until a later pass, when both views
        // have a measured height.
        if (body.getHeight() == 0 || overlayScroll.getHeight() == 0) return true;
        // Removed before the loading check, so each call scrolls at most once; a later paint must
        // call again.
        remove();
        // The model keeps the offset in dp; at density 2.5, 120 dp becomes 300 px.
        int desired = (int) Math.round(model.peerProfileScroll()
            * getResources().getDisplayMetrics().density);
        // A body 1800 px tall in a 1200 px viewport can scroll at most 600 px; a short body gives
        // 0.
        int maximum = Math.max(0, body.getHeight() - overlayScroll.getHeight());
        // While restoring, leave the position to the paint that follows the first product page.
        if (profileRestoring && model.peerProductsLoading()
            && model.peerProducts() == null) return true;
        overlayScroll.scrollTo(0, Math.min(desired, maximum));
        profileRestoring = false;
        // Re-derive from where the list could really go.
        model.setPeerProfileScroll((double) overlayScroll.getScrollY()
            / getResources().getDisplayMetrics().density);
        return true;
      }
      private void remove() {
        if (body.getViewTreeObserver().isAlive()) {
          body.getViewTreeObserver().removeOnPreDrawListener(this);
        }
      }
    });
    // Forces a draw pass so the pre-draw listener runs even when nothing else on screen changes.
    body.invalidate();
  }

  private LinearLayout profileSection(String heading) {
    LinearLayout section = column(true); section.setPadding(0, dp(12), 0, 0);
    section.setBackground(thinRule(false)); section.addView(text(heading, 14, 650, strong, 18.9f));
    return section;
  }

  private void dismissOverlay() {
    // Only the peer overlay has profile state in the model to release.
    if (overlayKind.equals("peer")) model.closePeerProfile();
    closeOverlay(false);
  }

  private void openSettings() {
    hideKeyboard(); setTool(""); openOverlay("settings", copy("会话设置", "Conversation settings"));
    // Each toggle reads the preferences at tap time and sends null for the field it leaves
    // unchanged; taps are ignored while the conversation is locked.
    muteSwitch = new Toggle(copy("消息免打扰", "Mute conversation"), () -> {
      NativeThreadData.Preferences p = preferences(); if (p != null) model.setPreferences(!p.muted, null, false);
    });
    muteRow = settingRow(copy("消息免打扰", "Mute conversation"), copy("不影响未读计数。", "Unread counts still update."), muteSwitch);
    spaceAdd(overlayBody, muteRow, 0);
    bilingualSwitch = new Toggle(copy("双语阅读", "Bilingual reading"), () -> {
      NativeThreadData.Preferences p = preferences(); if (p != null) model.setPreferences(null, !p.effectiveBilingual, false);
    });
    bilingualRow = settingRow(copy("双语阅读", "Bilingual reading"),
        copy("有译文时，与原文一起显示。", "When available, show translations alongside the original."), bilingualSwitch);
    spaceAdd(overlayBody, bilingualRow, 10);
    settingsSource = note(""); spaceAdd(overlayBody, settingsSource, 10);
    // Both values null with the reset flag drops the conversation's own bilingual value.
    resetBilingual = settingAction(copy("恢复账户默认", "Use account default"), () -> model.setPreferences(null, null, true));
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2); rp.topMargin = dp(10);
    overlayBody.addView(resetBilingual, rp);
    settingsStatus = note(""); spaceAdd(overlayBody, settingsStatus, 10);
    settingsRetry = settingAction(copy("重试", "Try again"), () -> model.retryPreferences());
    rp = new LinearLayout.LayoutParams(-2, -2); rp.topMargin = dp(10); overlayBody.addView(settingsRetry, rp);
    paintSettings(model.snapshot());
  }

  private NativeThreadData.Preferences preferences() {
    NativeThreadData.Snapshot snapshot = model.snapshot();
    // Preferences exist only for an unlocked conversation; callers treat null as nothing to show
    // or change.
    return snapshot.unlocked() ? snapshot.conversation.preferences : null;
  }

  private View settingRow(String title, String detail, Toggle toggle) {
    LinearLayout row = column(false); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(6), 0, dp(6)); row.setMinimumHeight(dp(44));
    LinearLayout text = column(true);
    text.addView(text(title, 14, 700, strong, 18.2f));
    spaceAdd(text, text(detail, 12, 500, muted, 16.2f), 4);
    // The text is hidden from accessibility because the row's content description already speaks
    // both lines.
    text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(34), dp(20));
    tp.leftMargin = dp(12); row.addView(toggle, tp);
    // Keep TalkBack on one switch node: the row speaks for the toggle.
    toggle.setClickable(false); toggle.setFocusable(false);
    toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    press(row, 8);
    row.setOnClickListener(view -> {
      // The toggle is not clickable itself; the row forwards taps only while it is enabled.
      if (toggle.isEnabled()) toggle.performClick();
    });
    row.setContentDescription(title + "\n" + detail);
    row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // Reported as a checkable Switch so TalkBack announces the on or off state on the row.
        info.setClassName(Switch.class.getName());
        info.setCheckable(true); info.setChecked(toggle.checked);
      }
    });
    return row;
  }

  private void paintSettings(NativeThreadData.Snapshot snapshot) {
    // Does nothing until the settings sheet has built its views.
    NativeThreadData.Preferences p = preferences(); if (p == null || muteSwitch == null) return;
    // Controls lock while returning, while a save is in flight, or while the latest preferences
    // are still needed.
    boolean enabled = !returning && !snapshot.preferenceSaving && !snapshot.preferenceNeedsLatest;
    muteSwitch.value(p.muted); bilingualSwitch.value(p.effectiveBilingual);
    muteSwitch.setEnabled(enabled); bilingualSwitch.setEnabled(enabled); muteRow.setEnabled(enabled); bilingualRow.setEnabled(enabled);
    // Reset is available only when the conversation overrides the account default.
    resetBilingual.setEnabled(enabled && p.bilingual != null); resetBilingual.setVisibility(View.VISIBLE);
    // A conflict offers no retry; the visitor must look at the newer state first.
    settingsRetry.setVisibility(snapshot.preferenceFailure != null
        && !snapshot.preferenceFailure.code.equals("chat_preferences_conflict") ? View.VISIBLE : View.GONE);
    settingsRetry.setEnabled(!snapshot.preferenceSaving);
    settingsSource.setText(copy(
        p.bilingual == null ? "沿用账户设置。" : "此会话使用独立设置。",
        p.bilingual == null ? "Using account settings." : "This conversation has its own setting."));
    // Saving outranks failures; a conflict gets its own message rather than the generic error
    // text.
    String status = snapshot.preferenceSaving ? copy("正在保存…", "Saving…")
        : snapshot.preferenceFailure == null ? feedbackCopy(snapshot.feedback)
        : !snapshot.preferenceFailure.code.equals("chat_preferences_conflict") ? errorCopy(snapshot.preferenceFailure)
        : copy("其他设备已修改设置，请核对最新状态后再操作。",
        "Another device changed these settings. Review the latest state before changing them.");
    settingsStatus.setText(status); settingsStatus.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void openSearch() {
    // Search opens only when the snapshot has the chatHistory capability.
    if (!model.snapshot().has("chatHistory")) return;
    hideKeyboard(); setTool(""); picking = false;
    openOverlay("search", copy("搜索本会话", "Search conversation"));
    LinearLayout row = column(false); row.setGravity(Gravity.CENTER_VERTICAL);
    searchInput = new EditText(activity); styleInput(searchInput);
    searchInput.setBackground(outline(bg, 999, color(route.light ? "#7b8493" : "#414a58")));
    searchInput.setSingleLine(true); searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
    searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchInput.setHint(copy("输入消息关键词", "Enter a message keyword"));
    searchInput.setContentDescription(copy("输入消息关键词", "Enter a message keyword"));
    searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
    // Prefilled before the watcher is attached, so restoring the old query does not clear results
    // or reset searchSubmitted.
    searchInput.setText(model.snapshot().historyQuery);
    row.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1));
    searchSubmit = icon("search", copy("搜索", "Search"), () -> find(false));
    searchSubmit.setBackground(shape(bg, 999, true));
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(48), dp(48)); sp.leftMargin = dp(8);
    row.addView(searchSubmit, sp); overlayBody.addView(row);
    searchStatus = note(""); spaceAdd(overlayBody, searchStatus, 12);
    searchResults = column(true); overlayBody.addView(searchResults);
    searchMore = flat(copy("更多结果", "More results"), () -> find(true)); overlayBody.addView(searchMore);
    searchSubmitted = false;
    searchInput.setOnEditorActionListener((v, action, event) -> {
      if (action == EditorInfo.IME_ACTION_SEARCH) { find(false); return true; } return false;
    });
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
      @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
        // Editing invalidates the shown results; the model searches only on an explicit query.
        searchSubmitted = false;
        searchResults.removeAllViews(); searchStatus.setText(""); searchMore.setVisibility(View.GONE);
        searchSubmit.setEnabled(!NativeThreadData.trim(s.toString()).isEmpty());
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    paintSearch(model.snapshot());
  }

  private void find(boolean more) {
    // Whitespace-only queries are ignored; the model receives the text untrimmed.
    if (searchInput != null && !NativeThreadData.trim(searchInput.getText().toString()).isEmpty()) {
      searchSubmitted = true;
      hideKeyboard();
      model.search(searchInput.getText().toString(), more);
    }
  }

  private List<NativeThreadData.Message> paintedSearch;

  private void paintSearch(NativeThreadData.Snapshot snapshot) {
    if (searchInput == null || searchResults == null) return;
    searchSubmit.setEnabled(!snapshot.searchLoading && !snapshot.posting && !NativeThreadData.trim(searchInput.getText().toString()).isEmpty());
    // "More results" needs a submitted query and a before cursor.
    searchMore.setVisibility(searchSubmitted && snapshot.searchBefore != null ? View.VISIBLE : View.GONE);
    searchMore.setEnabled(!snapshot.searchLoading && !snapshot.posting);
    // Until a query is submitted, status and result rows stay as the text watcher left them.
    if (!searchSubmitted) return;
    // A failure outranks loading, and search outranks history, so only one status line shows.
    searchStatus.setText(snapshot.searchFailure != null
        ? copy("暂时无法搜索，请重试。", "Search is unavailable. Try again.")
        : snapshot.historyFailure != null
        ? copy("原消息已不可用，请重试。", "The original message is unavailable. Try again.")
        : snapshot.searchLoading
        ? copy("正在搜索…", "Searching…")
        : snapshot.historyLoading
        ? copy("正在查找消息…", "Finding message…")
        : snapshot.search.isEmpty() ? copy("没有匹配的消息。", "No matching messages.") : "");
    if (snapshot.search == paintedSearch) return;
    int append = 0;
    // When the new list is at least as long and starts with the same message objects, only the
    // tail is added; for example 20 painted and 35 new with the first 20 identical gives append =
    // 20 and 15 new rows.
    if (paintedSearch != null && snapshot.search.size() >= paintedSearch.size()) {
      while (append < paintedSearch.size() && snapshot.search.get(append) == paintedSearch.get(append)) append++;
    }
    // Any other change, such as a shorter list or a replaced entry, clears the results and
    // repaints from the first row.
    if (paintedSearch == null || append < paintedSearch.size()) { searchResults.removeAllViews(); append = 0; }
    paintedSearch = snapshot.search;
    boolean hadResult = append > 0;
    for (int index = append; index < snapshot.search.size(); index++) {
      NativeThreadData.Message message = snapshot.search.get(index);
      LinearLayout row = column(true);
      row.setMinimumHeight(dp(44));
      row.setPadding(0, dp(10), 0, dp(10));
    // Only rows after the first get the rule, so a divider separates results but never sits above
    // the first.
    if (hadResult) row.setBackground(ruleBackground());
    row.addView(new SearchMeta(
        copy(message.own ? "你" : "对方", message.own ? "You" : "Other participant"),
        date(message.at)));
    TextView body = text(message.text, 14, 650, strong, 18.2f); body.setMaxLines(2); spaceAdd(row, body, 5);
    row.setClickable(true); row.setFocusable(true); row.setOnClickListener(v -> locate(message.id));
      searchResults.addView(row); hadResult = true;
    }
  }

  private void locate(String id) {
    locating = id; hideKeyboard(); model.history("around", id);
  }

  private void showLatest() {
    focus = ""; returnToLatest = true; hideKeyboard(); input.clearFocus(); model.latest(); transcript.requestFocus();
  }

  private void locateView(String id) {
    View v = messageViews.get(id); if (v == null) return;
    // Centers the message vertically; with top 900, viewport 1000 and row 200 this scrolls to 500,
    // clamped at 0 near the top.
    transcript.scrollTo(0, Math.max(0, v.getTop() - (transcript.getHeight() - v.getHeight()) / 2));
    // Message views are made focusable here so focus can land on the located row.
    v.setFocusable(true); v.requestFocus(); focus = id; modelPosition();
  }

  private void saveAttachment(NativeThreadData.Message message) {
    // No attachment is prepared while returning or while a picker is open.
    if (returning || picking) return;
    localFeedback(copy("正在准备附件…", "Preparing attachment…"));
    model.prepareAttachment(message, (ticket, failure) -> {
      // A closed screen ignores the result; an inactive one still shows a failure but never opens
      // the destination chooser.
      if (closed) return;
      if (failure != null) {
        localFeedback(errorCopy(failure));
        return;
      }
      if (!active || returning) return;
      lastError = "";
      listener.chooseAttachmentDestination(ticket.id, ticket.name, ticket.mime);
    });
  }

}
