package com.evrilio.preview;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen conversation page: a header, a scrolling transcript, a dock holding the draft rows,
 * composer and tool panel, and a footer. close() releases the model, the image thread and the
 * layout listener it owns.
 *
 * Thread screen that shows either a passive state panel (sign-in, loading, locked, pending,
 * expired) or the message transcript. Both repaint paths compare a string key with the last one
 * painted and skip the rebuild when nothing relevant changed.
 */
final class NativeThreadScreen extends FrameLayout {
  interface Listener {
    void returned(JSONObject state);
    void state(JSONObject state);
    void chooseAttachment();
    void chooseAttachmentDestination(String id, String localUri, String mime);
  }
  /**
   * Per-message state for one inline image: the decoded bitmap, the failure if any, and whether a
   * load is in flight.
   */
  private static final class InlineImage {
    final NativeThreadData.Message message;
    Bitmap bitmap;
    NativeThreadData.Failure failure;
    boolean loading;

    InlineImage(NativeThreadData.Message message) { this.message = message; }
  }
  private final class ComposerInput extends EditText {
    ComposerInput() { super(NativeThreadScreen.this.activity); }

    // Forces the send action and keeps the enter key bound to it.
    @Override public InputConnection onCreateInputConnection(EditorInfo attributes) {
      InputConnection connection = super.onCreateInputConnection(attributes);
      // This runs after super, so it replaces what super wrote. A multi-line EditText normally
      // gets IME_FLAG_NO_ENTER_ACTION, and clearing that flag lets the keyboard show Send instead
      // of a newline key.
      attributes.imeOptions = attributes.imeOptions & ~EditorInfo.IME_MASK_ACTION
          & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_SEND;
      return connection;
    }

    @Override public boolean onKeyPreIme(int code, KeyEvent event) {
      // Only the ACTION_UP of Back is consumed, so one press closes the keyboard and drops focus
      // without also leaving the page. Other keys pass through to super.
      if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        hideKeyboard();
        clearFocus();
        return true;
      }
      return super.onKeyPreIme(code, event);
    }
  }
  /**
   * Byte cap for inline images: 8 × 1024 × 1024 = 8,388,608 bytes.
   */
  private static final long INLINE_IMAGE_LIMIT = 8L * 1024L * 1024L;
  private static final int MAX_CONTENT_WIDTH_DP = 720;
  final NativeThreadRoute route;
  private final Activity activity;
  private final Listener listener;
  private final NativeThreadModel model;
  private final int bg, strong, bodyInk, muted, line, panelColor, mine, yellow;
  private final Typeface font;
  private final DragPage page;
  private final LinearLayout head, dock, composer, transcriptRows, replyDraft, attachmentDraft, historyBar, pickBar, footer, toolsSlot;
  private LinearLayout passive, productList, searchResults;
  private final FrameLayout replyCopy, content;
  private final TextView heading, footerText, footerRetry;
  private View bilingualRow, muteRow;
  private TextView expiryText;
  private TextView resetBilingual, settingsStatus, settingsRetry, settingsSource;
  private final TextView attachmentCopy;
  private final TextView attachmentStatus, feedback, historyFeedback;
  private TextView productStatus, productSend, searchStatus, searchMore;
  private TextView historyLatest;
  private final View quoteButton, refreshButton, moreButton, emojiButton, toolsButton, sendButton, backButton, peerButton;
  private final EditText input;
  private final View attachmentSend, attachmentRemove, replyRemove;
  private View searchSubmit;
  private EditText searchInput, productQuery;
  private Spinner productShopSelect;
  private Toggle bilingualSwitch, muteSwitch;
  private final ImageView attachmentThumb;
  private final Map<String, View> messageViews = new LinkedHashMap<>(), focusViews = new LinkedHashMap<>();
  private final Map<String, TextView> receiptViews = new LinkedHashMap<>();
  private final ScrollView transcript;
  private ScrollView passiveScroll;
  /**
   * A single worker thread, so image decodes run one at a time off the UI thread. close() shuts it
   * down.
   */
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  /**
   * Access order is on (third argument true), so each get moves an entry to the end and iteration
   * starts at the least recently used image.
   * Eviction relies on this order. Calling get() on this map while iterating it would throw
   * ConcurrentModificationException.
   */
  private final Map<String, InlineImage> inlineImages = new LinkedHashMap<>(16, 0.75f, true);
  private final Map<String, ImageBubble> inlineViews = new LinkedHashMap<>();
  private final List<NativeThreadData.Shop> pickerShops = new ArrayList<>();
  // The profile sheet keeps its first child; only the product rows after it are rebuilt.
  private LinearLayout peerProductsView;
  private ScrollView overlayScroll;
  private DragPage overlayPage;
  private LinearLayout overlayBody;
  private FrameLayout overlay;
  private PopupWindow moreMenu;
  private String overlayKind = "";
  private int overlayVersion;
  private int closingLayers;
  private String tool = "";
  /**
   * Last keys painted by paintPassive and paintMessages. An empty value forces the first paint
   * to build its views.
   */
  private String contentKey = "";
  private String rowsKey = "";
  private String identityKey = "";
  private String focus = "";
  private String pendingAction = "";
  private String locating = "";
  private String selectedProductId = "";
  private NativeThreadData.Product selectedProduct;
  private String productShop = "";
  private String lastError = "";
  /**
   * True until the first transcript render. That render restores the saved scroll offset and
   * focus instead of keeping the current position.
   */
  private boolean initialPosition = true;
  private boolean compactHead = true;
  private boolean editing;
  private boolean restoring;
  private boolean settling;
  private boolean active;
  private boolean picking;
  private boolean peerOnline;
  private boolean presenceFresh;
  private boolean presenceReading;
  private boolean adoptingShop;
  private boolean profileRestoring;
  private boolean searchSubmitted;
  private boolean imeVisible;
  private boolean backgroundReady;
  private boolean backgroundWaiting;
  private int backgroundVersion;
  /**
   * renderVersion, textLayoutVersion and viewportVersion are counters that posted callbacks
   * compare against to detect later changes.
   */
  private int viewportVersion;
  private int renderVersion;
  private int textLayoutVersion;
  private int inlineLayoutVersion;
  private int inlineGeneration;
  private long inlineImageBytes;
  private Object inlineOwner;
  private int selectionStart;
  private int selectionEnd;
  private Bitmap previewBitmap;
  private Bitmap draftBitmap;
  private String draftImageId = "";
  private int draftImageVersion;
  private String replyDraftKey = "";
  private String headerPeerKey = "";
  private Runnable navigationRetry;
  private boolean viewportBottom;
  private boolean returnToLatest;
  private int lastImeHeight;
  private boolean returning;
  private final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = this::keyboardLayout;
  /**
   * Skipped while restoring so a scroll made by position restore is not saved as the reader's own
   * position. Also skipped after close.
   */
  private final Runnable savePosition = () -> {
    if (!this.closed && !restoring) modelPosition();
  };
  /**
   * These are held as fields so removeCallbacks can cancel the same instances that were posted.
   */
  private final Runnable checkRead = this::reportVisible, loadInlineImages = this::loadVisibleImages;
  private final Runnable productSearch = this::searchProducts;
  private boolean closed;
  private NativeThreadData.Failure paintedProductsFailure;
  private NativeThreadData.Failure paintedPeerFailure;
  private boolean paintedPeerLoading;
  private boolean paintedProductsEnabled;
  private String paintedProductSelection;
  private NativeThreadData.Products paintedProducts;
  private NativeThreadData.Products paintedPeerProducts;
  private List<NativeThreadData.Message> paintedSearch;
  private int profileRender;
  private String profilePeerKey = "";

  NativeThreadScreen(Activity activity, Uri root, NativeThreadRoute route, JSONObject account, NativeThreadModel.Memory memory, Listener listener) {
    super(activity);
    this.activity = activity;
    this.route = route;
    this.listener = listener;
    // Light and dark palettes. Some lines test !route.light with the values swapped, which gives
    // the same result.
    bg = color(route.light ? "#ffffff" : "#181a20");
    strong = color(route.light ? "#1e2329" : "#ffffff");
    bodyInk = color(!route.light ? "#eaecef" : "#1e2329");
    muted = color(route.light ? "#667080" : "#969eac");
    line = color(!route.light ? "#303743" : "#eaecef");
    panelColor = color(route.light ? "#f5f5f5" : "#262d38");
    mine = color(route.light ? "#fff8df" : "#35372b");
    yellow = Color.rgb(252, 213, 53);
    font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
    model = new NativeThreadModel(activity, root, route, account, memory, new NativeThreadModel.Listener() {
      @Override public void changed() { paint(); }
      // Results are forwarded only while open. changed() still repaints after close.
      @Override public void returned(JSONObject response) { if (!closed) listener.returned(response); }
      @Override public void state(JSONObject state) { if (!closed) listener.state(state); }
    });
    // The root stays transparent and only the page paints bg, so whatever lies behind shows
    // through while the page slides in.
    setBackgroundColor(0);
    setFocusable(true);
    setFocusableInTouchMode(true);

    page = new DragPage(false);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(bg);
    addView(page, new FrameLayout.LayoutParams(-1, -1));

    head = new ThreadHead();
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setMinimumHeight(dp(52));
    backButton = icon("main-back", copy("返回", "Back"), this::back);
    head.addView(backButton, square());
    bindFocus(backButton, "back");
    peerButton = column(false);
    ((LinearLayout) peerButton).setGravity(Gravity.CENTER_VERTICAL);
    peerButton.setMinimumHeight(dp(44));
    press(peerButton, 8);
    heading = text(copy("消息", "Messages"), 17, 700, strong, 22.1f);
    if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
    ((LinearLayout) peerButton).addView(heading, new LinearLayout.LayoutParams(-1, -2));
    peerButton.setOnClickListener(v -> openProfile());
    head.addView(peerButton, new LinearLayout.LayoutParams(0, -2, 1));
    bindFocus(peerButton, "peer");
    quoteButton = flat(copy("报价", "Quotes"), () -> navigate("open-quotes", null));
    NativeAccountScreen.FontText quoteText = (NativeAccountScreen.FontText) quoteButton;
    quoteText.setTextSize(13);
    quoteText.setFontVariationSettings("'wght' 570");
    quoteText.lineHeight(16.9f);
    head.addView(quoteButton);
    bindFocus(quoteButton, "quotes");
    // Clears the previous error and keeps focus on Refresh before the reload starts.
    refreshButton = icon("refresh", copy("刷新", "Refresh"), () -> { focus = "refresh"; lastError = ""; model.refresh(); });
    ((Icon) refreshButton).ink = muted;
    head.addView(refreshButton, square());
    bindFocus(refreshButton, "refresh");
    moreButton = icon("more", copy("会话选项", "Conversation options"), this::openMore);
    ((Icon) moreButton).ink = muted;
    head.addView(moreButton, square());
    bindFocus(moreButton, "more");
    bounded(page, head);
    feedback = note("");
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    feedback.setPadding(0, dp(8), 0, 0);
    feedback.setVisibility(GONE);

    content = new FrameLayout(activity);
    page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout conversation = column(true);
    content.addView(conversation, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_HORIZONTAL));
    conversation.setTag("conversation");

    historyBar = column(false);
    historyBar.setGravity(Gravity.CENTER_VERTICAL);
    historyBar.setPadding(dp(16), 0, dp(16), 0);
    historyBar.setBackground(bottomRuleBackground());
    historyFeedback = note("");
    historyBar.addView(historyFeedback, new LinearLayout.LayoutParams(0, -2, 1));
    historyLatest = flat(copy("回到最新", "Return to latest"), this::showLatest);
    ((NativeAccountScreen.FontText) historyLatest).setTextSize(13);
    ((NativeAccountScreen.FontText) historyLatest).lineHeight(16.9f);
    historyBar.addView(historyLatest);
    conversation.addView(historyBar);

    pickBar = column(false);
    pickBar.setGravity(Gravity.CENTER_VERTICAL);
    pickBar.setPadding(dp(16), 0, dp(16), 0);
    pickBar.addView(note(copy("选择一条收到的消息。", "Choose a message you received.")), new LinearLayout.LayoutParams(0, -2, 1));
    pickBar.addView(flat(copy("取消选择", "Cancel selection"), () -> setPicking(false)));
    conversation.addView(pickBar);

    transcript = new TranscriptScroll();
    // Makes a short transcript still fill the viewport height.
    transcript.setFillViewport(true);
    transcript.setClipToPadding(false);
    transcript.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    transcript.setContentDescription(copy("会话消息", "Conversation messages"));
    conversation.addView(transcript, new LinearLayout.LayoutParams(-1, 0, 1));
    transcriptRows = column(true);
    transcriptRows.setPadding(dp(19), dp(12), dp(19), dp(12));
    transcript.addView(transcriptRows, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
    transcript.setOnScrollChangeListener((v, newX, scrollY, oldX, oldY) -> {
      // Debounced: each scroll cancels the pending save and reposts it, so the position is saved
      // only after 120 ms without scrolling. Nothing is saved during a restore.
      if (!restoring) { removeCallbacks(savePosition); postDelayed(savePosition, 120); }
      scheduleRead();
    });
    transcript.setOnTouchListener((v, event) -> {
      // A finger down hands the viewport to the user. It bumps viewportVersion and clears the
      // bottom pin, and if a restore is running it ends it and bumps renderVersion.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        viewportVersion++;
        viewportBottom = false;
        if (restoring) { restoring = false; renderVersion++; }
      }
      // Returns false so the ScrollView still receives and handles the touch.
      return false;
    });

    dock = column(true);
    dock.setPadding(dp(16), 0, dp(16), 0);
    bounded(conversation, dock);

    attachmentDraft = column(false);
    attachmentDraft.setGravity(Gravity.CENTER_VERTICAL);
    attachmentDraft.setPadding(0, dp(7), 0, 0);
    attachmentDraft.setBackground(ruleBackground());
    LinearLayout attachmentPreview = column(false);
    attachmentPreview.setGravity(Gravity.CENTER_VERTICAL);
    attachmentThumb = new ImageView(activity);
    attachmentThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
    attachmentThumb.setBackground(shape(bg, 6, false));
    attachmentThumb.setClipToOutline(true);
    attachmentThumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    attachmentThumb.setVisibility(GONE);
    attachmentPreview.addView(attachmentThumb, new LinearLayout.LayoutParams(dp(38), dp(38)));
    LinearLayout attachmentText = column(true);
    attachmentCopy = text("", 14, 700, strong, 18.9f);
    attachmentCopy.setSingleLine(true);
    attachmentCopy.setEllipsize(TextUtils.TruncateAt.END);
    attachmentText.addView(attachmentCopy);
    attachmentStatus = note("");
    spaceAdd(attachmentText, attachmentStatus, 2);
    LinearLayout.LayoutParams attachmentTextParams = new LinearLayout.LayoutParams(0, -2, 1);
    attachmentTextParams.leftMargin = dp(8);
    attachmentPreview.addView(attachmentText, attachmentTextParams);
    attachmentDraft.addView(attachmentPreview, new LinearLayout.LayoutParams(0, -2, 1));
    attachmentSend = button(copy("发送附件", "Send file"), true, () -> model.sendAttachment());
    ((TextView) attachmentSend).setPadding(dp(12), dp(8), dp(12), dp(8));
    LinearLayout.LayoutParams attachmentSendParams = new LinearLayout.LayoutParams(-2, -2);
    attachmentSendParams.leftMargin = dp(4);
    attachmentDraft.addView(attachmentSend, attachmentSendParams);
    attachmentRemove = icon("close", copy("移除附件", "Remove attachment"), () -> model.removeAttachment());
    LinearLayout.LayoutParams attachmentRemoveParams = square();
    attachmentRemoveParams.leftMargin = dp(4);
    attachmentDraft.addView(attachmentRemove, attachmentRemoveParams);
    dock.addView(attachmentDraft);

    replyDraft = column(false);
    replyDraft.setPadding(0, dp(7), 0, 0);
    replyDraft.setGravity(Gravity.CENTER_VERTICAL);
    replyDraft.setBackground(ruleBackground());
    replyCopy = new FrameLayout(activity);
    replyDraft.addView(replyCopy, new LinearLayout.LayoutParams(0, -2, 1));
    replyRemove = icon("close", copy("取消引用", "Remove quote"), () -> { model.clearReply(); showKeyboard(); });
    LinearLayout.LayoutParams replyRemoveParams = square();
    replyRemoveParams.leftMargin = dp(4);
    replyDraft.addView(replyRemove, replyRemoveParams);
    dock.addView(replyDraft);

    composer = column(false);
    composer.setGravity(Gravity.BOTTOM);
    composer.setPadding(0, dp(9), 0, dp(8));
    composer.setBackground(composerRule());
    ComposerInput compose = new ComposerInput();
    input = compose;
    styleInput(compose);
    compose.setHint(copy("消息", "Message"));
    compose.setContentDescription(copy("消息", "Message"));
    compose.setMinLines(1);
    compose.setMaxLines(3);
    compose.setMaxHeight(dp(90));
    compose.setHorizontallyScrolling(false);
    // Multi-line input, with Enter routed to send by the overrides and listeners below.
    compose.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    composerTextMetrics();
    compose.setMinimumHeight(dp(48));
    // NO_EXTRACT_UI keeps the IME from covering the screen with its full-screen editor in
    // landscape.
    compose.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // Rejects any inserted text that contains a NUL character.
    compose.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000), (source, start, end, destination, dstart, dend) -> {
      // Returning "" drops the whole inserted span, and returning null accepts it unchanged.
      for (int index = start; index < end; index++) if (source.charAt(index) == 0) return "";
      return null;
    } });
    composer.addView(compose, new LinearLayout.LayoutParams(0, -2, 1));
    bindFocus(compose, "composer");
    compose.setOnClickListener(v -> showKeyboard());
    compose.setOnFocusChangeListener((v, focused) -> {
      // The editing flag marks changes made by code. Only real focus gain closes any open tool
      // panel and records the position.
      if (focused && !editing) {
        focus = "composer";
        if (!tool.isEmpty()) setTool("");
        modelPosition();
      }
    });
    compose.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence v, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence value, int a, int b, int c) {
        // Programmatic text changes made under the editing flag are not written back into the
        // model draft.
        if (!editing) { model.setDraft(value.toString()); updateComposer(model.snapshot()); }
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    compose.setOnEditorActionListener((v, action, event) -> {
      if (action == EditorInfo.IME_ACTION_SEND) { sendText(); return true; }
      return false;
    });
    // Enter sends unless Shift is held or the IME is still composing.
    compose.setOnKeyListener((v, key, event) -> {
      if (key != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN || event.isShiftPressed()) return false;
      // A composing span start of 0 or more means a composition is still open, so Enter is left to
      // the IME to commit it.
      if (BaseInputConnection.getComposingSpanStart(compose.getText()) >= 0) return false;
      sendText();
      return true;
    });
    LinearLayout actions = column(false);
    actions.setGravity(Gravity.BOTTOM);
    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-2, -2);
    actionsParams.leftMargin = dp(8);
    composer.addView(actions, actionsParams);
    // Pressing Emoji again while the emoji panel is open switches back to the keyboard.
    emojiButton = icon("emoji", copy("表情", "Emoji"), () -> { if (tool.equals("emoji")) showKeyboard(); else setTool("emoji"); });
    actions.addView(emojiButton, square());
    // Closes the panel if Tools or Product is showing, otherwise opens Tools.
    toolsButton = icon("plus", copy("更多聊天工具", "More chat tools"), () -> setTool(tool.equals("tools") || tool.equals("product") ? "" : "tools"));
    LinearLayout.LayoutParams toolsParams = square();
    toolsParams.leftMargin = dp(2);
    actions.addView(toolsButton, toolsParams);
    sendButton = button(copy("发送", "Send"), true, this::sendText);
    ((TextView) sendButton).setMinHeight(dp(44));
    ((TextView) sendButton).setPadding(dp(12), dp(8), dp(12), dp(8));
    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-2, -2);
    sendParams.leftMargin = dp(2);
    actions.addView(sendButton, sendParams);
    dock.addView(feedback);
    dock.addView(composer);
    toolsSlot = column(true);
    toolsSlot.setVisibility(GONE);
    // The tool panel has a fixed 208dp height and stays hidden until a tool is chosen.
    dock.addView(toolsSlot, new LinearLayout.LayoutParams(-1, dp(208)));

    footer = column(true);
    footer.setPadding(dp(16), dp(10), dp(16), dp(12));
    footerText = note("");
    footerText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    footer.addView(footerText);
    LinearLayout footerActions = column(false);
    // Does nothing until a navigation failure has set navigationRetry.
    footerRetry = flat(copy("重试", "Retry"), () -> { if (navigationRetry != null) navigationRetry.run(); });
    footerActions.addView(footerRetry);
    footerActions.addView(flat(copy("取消", "Cancel"), () -> navigate("refresh", null)));
    footer.addView(footerActions);
    footer.setVisibility(GONE);
    bounded(page, footer);

    // Watches layout to track keyboard height. close() removes it.
    getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    // Runs last, so every view it touches already exists.
    paint();
  }

  /**
   * Unlike refresh(), this also schedules a read check.
   */
  void activate() { if (!closed) { active = true; model.activate(); scheduleRead(); } }
  void enter() {
    if (closed) return;
    // Posted so getWidth() is measured before the page is moved one full width right. The closed
    // check inside the post covers a close that comes before it runs.
    if (motion()) page.post(() -> { if (closed) return; page.setTranslationX(getWidth()); page.animate().translationX(0).setDuration(220).setInterpolator(new PathInterpolator(.2f, .7f, .3f, 1)).start(); });
  }
  void refresh() { if (!closed) { active = true; model.activate(); } }
  /**
   * Pending read and save callbacks are cancelled, then the position is saved directly so the
   * latest scroll is not lost.
   */
  void pause() { active = false; peerOnline = false; presenceReading = false; presenceFresh = false; NativePresence.hideDots(this); pauseInlineImages(); dismissMore(); removeCallbacks(checkRead); removeCallbacks(savePosition); modelPosition(); hideKeyboard(); model.pause(); }
  void close() {
    if (closed) return;
    // pause and closeOverlay run before closed is set. savePosition and the model listeners ignore
    // calls once closed is true.
    pause();
    closeOverlay(true);
    closed = true;
    clearInlineImages();
    // Bumping these counters makes values captured by callbacks that are still pending no longer
    // match.
    overlayVersion++;
    draftImageVersion++;
    page.animate().cancel();
    removeCallbacks(productSearch);
    // Removing a listener from an observer that is no longer alive throws IllegalStateException.
    if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
    // shutdownNow drops queued decodes and interrupts the one running.
    images.shutdownNow();
    model.close();
    receiptViews.clear();
    recyclePreview();
    clearDraftBitmap();
  }

    void fontScaleChanged() {
        int scroll = transcript.getScrollY();
        // The reader counts as at the latest message only in latest mode and when the bottom is
        // within 60dp; otherwise the reading position is kept by anchor.
        boolean wasAtLatest = model.snapshot().historyMode.equals("latest")
                && transcriptRows.getHeight() - transcript.getHeight() - scroll <= dp(60);
        String anchorId = "";
        int anchorTop = 0;
        for (Map.Entry<String, View> entry : messageViews.entrySet()) {
            // The anchor is the first message whose bottom is below the scroll top. anchorTop is
            // how far it is scrolled past: with scroll 500 and top 460 it is 40, and the restore
            // puts the reflowed top plus 40 at the top.
            if (entry.getValue().getBottom() > scroll) {
                anchorId = entry.getKey();
                anchorTop = scroll - entry.getValue().getTop();
                break;
            }
        }
        String preservedAnchorId = anchorId;
        int preservedAnchorTop = anchorTop;
        final boolean preserveAtLatest = wasAtLatest;
        // Each call bumps this version, and the deferred restore below checks it and
        // renderVersion. A later font change or a re-render in between makes the restore give up,
        // so it never scrolls to an outdated anchor.
        final int preservedVersion = ++textLayoutVersion;
        int contentVersion = renderVersion;
        NativeAccountScreen.refreshTextMetrics(this);
        composerTextMetrics();
        if (searchInput != null) searchInput.setTextSize(16);
        if (productQuery != null) productQuery.setTextSize(16);
        paintReceipts(model.snapshot());
        reflow();
        // Posting twice waits until after the layout that reflow() requests, so getTop() and
        // getHeight() reflect the new text size.
        post(() -> post(() -> {
            if (closed || preservedVersion != textLayoutVersion
                    || contentVersion != renderVersion) return;
            View anchor = messageViews.get(preservedAnchorId);
            if (preserveAtLatest) transcript.scrollTo(0, transcriptRows.getHeight());
            else if (anchor != null) transcript.scrollTo(0, anchor.getTop() + preservedAnchorTop);
            modelPosition();
        }));
    }
    void reflow() {
        int scroll = transcript.getScrollY();
        requestLayout();
        post(() -> {
            if (closed) return;
            // The old scroll offset is put back after layout so the relayout does not leave the
            // transcript at a different position.
            transcript.scrollTo(0, scroll);
            if (overlayPage != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayPage.getLayoutParams();
                // The overlay is as wide as this screen, up to 440dp.
                params.width = Math.min(getWidth(), dp(440));
                overlayPage.setLayoutParams(params);
            }
        });
    }
    void backgroundRefreshed() {
        if (closed) return;
        pauseInlineImages();
        // Bumping the version drops results from earlier prepareParent calls. awaitReturn bumps it
        // too, so a pending check cannot mark the background ready once a return has begun.
        int version = ++backgroundVersion;
        backgroundReady = false;
        backgroundWaiting = true;
        model.prepareParent(() -> {
            // Success is ignored while returning, but failure is still reported so the waiting
            // flag clears.
            if (closed || version != backgroundVersion || returning) return;
            backgroundWaiting = false;
            backgroundReady = true;
            if (active) model.activate();
        }, () -> {
            if (closed || version != backgroundVersion) return;
            backgroundReady = false;
            backgroundWaiting = false;
            localFeedback(copy("返回页面暂时无法核对，请稍后重试。",
                    "Could not verify the return page. Try again shortly."));
            if (active) model.activate();
        });
    }
    void prepareParent(Runnable ready, Runnable failed) {
        active = false;
        pauseInlineImages();
        hideKeyboard();
        setTool("");
        closeOverlay(true);
        model.pause();
        // The screen is repainted before the caller's ready callback runs.
        model.prepareParent(() -> { paint(); ready.run(); }, failed);
    }
    void resetParentVisual() {
        animate().cancel();
        setTranslationX(0);
        page.animate().cancel();
        page.setTranslationX(0);
        settling = false;
        returning = false;
        backgroundWaiting = false;
        backgroundReady = false;
        footer.setVisibility(GONE);
        hideKeyboard();
        setTool("");
        closeOverlay(true);
        active = false;
        pauseInlineImages();
        model.pause();
    }
    void attachmentChosen(Uri source, String name, String type, long size) {
        // Attachments are only staged while this screen is active and not returning.
        if (closed || source == null || !active || returning) return;
        model.stageAttachment(source, name, type, size);
    }
    void attachmentDestination(String source, Uri destination) {
        if (closed) return;
        model.saveAttachment(source, destination, (status, failure) -> {
            if (closed) return;
            String message = failure != null ? errorCopy(failure)
                    : status.equals("saved") ? copy("已保存", "Saved")
                    : status.equals("cancelled") ? ""
                    : copy("暂时无法保存附件，请重试。", "Could not save this attachment. Try again.");
            localFeedback(message);
        });
    }
    boolean back() {
        // Every back press is consumed. Each press undoes only the innermost state, in this order:
        // menu, keyboard, overlay, picking, tool. Only then does it navigate back.
        if (closed || settling) return true;
        // While a return is pending, back retries it as a refresh.
        if (returning) { navigate("refresh", null); return true; }
        if (moreMenu != null) { dismissMore(); return true; }
        if (imeVisible) { hideKeyboard(); input.clearFocus(); if (searchInput != null) searchInput.clearFocus(); return true; }
        if (!overlayKind.isEmpty()) { dismissOverlay(); return true; }
        if (picking) { setPicking(false); return true; }
        if (!tool.isEmpty()) { setTool(""); return true; }
        navigate("back", null);
        return true;
    }
    void awaitReturn(String action) {
        if (closed) return;
        // A background refresh only marks the parent as not yet ready. Presence, overlays and the
        // composer are left as they are.
        if (action.equals("refresh-background")) {
            backgroundWaiting = true;
            backgroundReady = false;
            return;
        }
        // The position is saved before the screen is paused so the model holds the last scroll and
        // focus.
        modelPosition();
        peerOnline = false;
        presenceReading = false;
        presenceFresh = false;
        NativePresence.hideDots(this);
        ++backgroundVersion;
        backgroundWaiting = false;
        backgroundReady = false;
        returning = true;
        pendingAction = action;
        pauseInlineImages();
        model.pause();
        dismissMore();
        hideKeyboard();
        setTool("");
        closeOverlay(true);
        footerText.setText(copy("正在准备页面…", "Preparing page…"));
        footerRetry.setVisibility(GONE);
        footer.setVisibility(VISIBLE);
        updateComposer(model.snapshot());
    }
    void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        page.setTranslationX(0);
        footer.setVisibility(GONE);
        navigationRetry = null;
        active = true;
        model.activate();
        paint();
    }
    void returnFailed(Runnable retry) {
        if (closed) return;
        settling = false;
        returning = false;
        page.animate().cancel();
        page.setTranslationX(0);
        navigationRetry = retry;
        footerText.setText(copy("暂时无法打开，请重试或取消。",
                "Could not open this page. Retry or cancel."));
        footerRetry.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);
        active = true;
        model.activate();
        paint();
    }
    void finishReturn(boolean leftward, Runnable done) {
        // done still runs when closed so the caller's navigation is never left waiting.
        if (closed) { done.run(); return; }
        settling = true;
        hideKeyboard();
        pauseInlineImages();
        model.pause();
        float target = leftward ? -getWidth() : getWidth();
        page.animate().cancel();
        // Without motion the page jumps off screen and done runs at once instead of after the
        // 220ms slide.
        if (!motion()) {
            page.setTranslationX(target);
            done.run();
            return;
        }
        page.animate().translationX(target).setDuration(220)
                .setInterpolator(new PathInterpolator(0.40f, 0f, 0.68f, 1f))
                .withEndAction(done).start();
    }
    private void navigate(String action, JSONObject payload) {
        if (closed || settling) return;
        modelPosition();
        model.requestReturn(action, payload);
    }
    private JSONObject idFields(String id) {
        JSONObject value = new JSONObject();
        try { value.put("id", id); } catch (JSONException ignored) {}
        return value;
    }

    private void modelPosition() {
        // Nothing is written while restoring, so a restore cannot overwrite the position it is
        // applying.
        if (model == null || closed || restoring) return;
        // The scroll is stored in dp, for example 300px at density 2 becomes 150.
        model.setUiPosition(transcript.getScrollY() / (double) getResources().getDisplayMetrics().density, focus);
    }

    private void paint() {
        if (closed) return;
        NativeThreadData.Snapshot snapshot = model.snapshot();
        String identity = snapshot.identity == null ? "" : snapshot.identity.account + "/" + snapshot.identity.session;
        Object imageOwner = model.imageScope();
        // A new image scope drops the inline images and clears rowsKey so the rows are rebuilt
        // against the new owner.
        if (imageOwner != inlineOwner) {
            clearInlineImages();
            inlineOwner = imageOwner;
            rowsKey = "";
        }
        // A new account or session resets all per-conversation view state. editing is true only
        // for the duration of this programmatic setText.
        if (!identity.equals(identityKey)) {
            identityKey = identity;
            presenceFresh = false;
            presenceReading = snapshot.loading;
            initialPosition = true;
            profilePeerKey = "";
            headerPeerKey = "";
            contentKey = "";
            rowsKey = "";
            setPicking(false);
            setTool("");
            closeOverlay(true);
            editing = true;
            input.setText("");
            editing = false;
        }
        NativeThreadData.Conversation conversation = snapshot.conversation;
        boolean unlocked = snapshot.unlocked();
        if (!unlocked) receiptViews.clear();
        // Presence becomes fresh only when a load finishes with no failure, in the ready phase and
        // with nothing posting.
        if (snapshot.loading) {
            presenceReading = true;
        } else if (presenceReading) {
            presenceFresh = snapshot.failure == null && snapshot.phase.equals("ready") && !snapshot.posting;
            presenceReading = false;
        }
        // Presence is never fresh while locked, failed or without the chatPresence capability.
        if (snapshot.failure != null || !snapshot.has("chatPresence") || !unlocked) {
            presenceFresh = false;
        }
        // The peer is shown online only while this screen is active.
        peerOnline = active && presenceFresh && conversation != null && conversation.online;
        heading.setText(conversation == null ? copy("消息", "Messages")
                : conversation.state.equals("locked") ? copy("有人发来消息", "Someone sent you a message")
                : conversation.listingTitle.isEmpty() ? copy("站内会话", "Conversation") : conversation.listingTitle);
        NativeThreadData.Peer peer = unlocked ? conversation.peer : null;
        LinearLayout peerSlot = (LinearLayout) peerButton;
        String peerHeaderIdentity = peer == null ? "anonymous" : peerKey(peer);
        // The header is rebuilt only when the peer key changes. With no peer the key is
        // "anonymous" and the heading takes the slot.
        if (!peerHeaderIdentity.equals(headerPeerKey)) {
            headerPeerKey = peerHeaderIdentity;
            peerSlot.removeAllViews();
            if (peer != null) {
                View peerAvatar = avatar(peer, 32);
                peerSlot.addView(peerAvatar, new LinearLayout.LayoutParams(dp(32), dp(32)));
                LinearLayout.LayoutParams peerText = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                peerText.leftMargin = dp(8);
                peerSlot.addView(new PeerLabel(peer), peerText);
                String description = copy("查看公开名片", "View public profile")
                        + (peer.displayName.isEmpty() ? "" : " · " + peer.displayName);
                peerButton.setContentDescription(description);
                NativePresence.describe(peerAvatar.findViewWithTag("no1-presence-dot"),
                        peerButton, description, route.chinese);
            } else {
                peerSlot.addView(heading, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                peerButton.setContentDescription(null);
            }
        }
        if (overlayKind.equals("peer")) {
            // An open profile is redrawn when the peer changes and otherwise only its products are
            // refreshed. The model's open-profile flag restores the overlay once loading ends in
            // the ready phase.
            if (peer == null || !model.peerProfileOpen()) closeOverlay(true);
            else if (!peerKey(peer).equals(profilePeerKey)) drawProfile(peer);
            else paintPeerProducts(peer);
        } else if (overlayKind.isEmpty() && model.peerProfileOpen() && peer != null && !returning
                && !settling && !snapshot.loading && snapshot.phase.equals("ready")) {
            restorePeerProfile(peer);
        }
        peerButton.setEnabled(peer != null && !returning);
        peerButton.setClickable(peer != null && !returning);
        quoteButton.setVisibility(unlocked && snapshot.has("chat") && snapshot.has("orders")
                && snapshot.has("quotes") ? VISIBLE : GONE);
        moreButton.setVisibility(unlocked && (snapshot.has("chatFriends")
                || snapshot.has("reports") || snapshot.has("chatHistory")
                || conversation.preferences != null) ? VISIBLE : GONE);
        refreshButton.setEnabled(!snapshot.loading && !snapshot.posting && !returning);
        quoteButton.setEnabled(!snapshot.posting && !returning);
        moreButton.setEnabled(!snapshot.posting && !returning);

        // Feedback priority: the snapshot failure first, then the local error, then the model
        // feedback. Preference feedback shows nothing here.
        String feedbackText = snapshot.failure != null ? errorCopy(snapshot.failure)
                : !lastError.isEmpty() ? lastError
                : snapshot.feedback.startsWith("preferences-") ? ""
                : feedbackCopy(snapshot.feedback);
        feedback.setText(feedbackText);
        feedback.setVisibility(feedbackText.isEmpty() ? GONE : VISIBLE);

        content.findViewWithTag("conversation").setVisibility(unlocked ? VISIBLE : GONE);

        if (unlocked) {
            if (passiveScroll != null) passiveScroll.setVisibility(GONE);
            contentKey = "unlocked";
            // The shared feedback view moves into the dock directly above the composer while
            // unlocked.
            if (feedback.getParent() != dock) {
                if (feedback.getParent() != null) ((ViewGroup) feedback.getParent()).removeView(feedback);
                dock.addView(feedback, dock.indexOfChild(composer));
            }
            feedback.setPadding(0, dp(8), 0, 0);
            // The draft is applied only when it differs, and the old selection is clamped to the
            // new length. A selection at 10 on a 4-character draft becomes 4.
            if (!input.getText().toString().equals(snapshot.draft)) {
                editing = true;
                int start = input.getSelectionStart(), end = input.getSelectionEnd();
                input.setText(snapshot.draft);
                input.setSelection(Math.min(Math.max(0, start), input.length()),
                        Math.min(Math.max(0, end), input.length()));
                editing = false;
            }
            paintMessages(snapshot);
            updateComposer(snapshot);
            historyBar.setVisibility(snapshot.historyMode.equals("history") || snapshot.historyLoading
                    || snapshot.historyFailure != null ? VISIBLE : GONE);
            historyLatest.setVisibility(snapshot.historyMode.equals("history") ? VISIBLE : GONE);
            historyFeedback.setText(snapshot.historyFailure != null
                    ? copy("暂时无法读取消息，请重试。", "Could not load messages. Try again.")
                    : snapshot.historyLoading ? copy("正在查找消息…", "Finding message…") : "");
            pickBar.setVisibility(picking ? VISIBLE : GONE);
            if (overlayKind.equals("settings")) paintSettings(snapshot);
            if (overlayKind.equals("search")) paintSearch(snapshot);
            if (tool.equals("product")) paintProducts(snapshot);
            // Locating waits until history mode has loaded around this exact anchor. After two
            // frames it scrolls only if no re-render happened and the target is still the one
            // being located.
            if (!locating.isEmpty() && !snapshot.historyLoading && snapshot.historyMode.equals("history")
                    && snapshot.historyAnchor.equals(locating)) {
                String target = locating;
                int version = renderVersion;
                if (overlayKind.equals("search")) closeOverlay(true);
                post(() -> post(() -> {
                    if (!closed && version == renderVersion && target.equals(locating)) {
                        locating = "";
                        locateView(target);
                    }
                }));
            }
        } else {
            dismissMore();
            setTool("");
            closeOverlay(true);
            picking = false;
            paintPassive(snapshot);
        }
        scheduleRead();
    }

    /**
     * Rebuilds the passive panel only when the phase, conversation state, expiry, refund, message
     * count, posting flag or fee policy changes.
     */
    private void paintPassive(NativeThreadData.Snapshot snapshot) {
        NativeThreadData.Conversation conversation = snapshot.conversation;
        String key = snapshot.phase + "/" + (conversation == null ? "" : conversation.state + conversation.expiresAt
                + conversation.refunded + conversation.messages.size()) + "/" + snapshot.posting + "/" + (snapshot.policy == null ? "" : snapshot.policy.version + ":" + snapshot.policy.effectiveFee());
        // The expiry countdown is not part of the key, so it is refreshed on every call, even when
        // the panel is otherwise reused.
        if (conversation != null && conversation.state.equals("pending") && expiryText != null) {
            expiryText.setText(expiryCopy(conversation.expiresAt));
        }
        if (key.equals(contentKey)) {
            if (passiveScroll != null) {
                passiveScroll.setVisibility(View.VISIBLE);
            }
            return;
        }
        contentKey = key;
        // The old expiry view is about to be removed. Only the pending branch sets it again, so
        // other states never update a detached view.
        expiryText = null;
        // The scroll container is created once and reused. Later rebuilds only replace its
        // children.
        if (passiveScroll == null) {
            passiveScroll = new ScrollView(activity);
            passive = column(true);
            passive.setPadding(dp(16), dp(12), dp(16), dp(20));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL);
            passiveScroll.addView(passive, params);
            content.addView(passiveScroll, new FrameLayout.LayoutParams(-1, -1));
        }
        passiveScroll.setVisibility(View.VISIBLE);
        passive.removeAllViews();
        if (conversation == null) {
            String signedOut = snapshot.phase.equals("sign-in") ? "\u767b\u5f55\u540e\u4f7f\u7528\u6d88\u606f" : snapshot.phase.equals("unavailable")
                    ? "\u6d88\u606f\u6682\u4e0d\u53ef\u7528" : snapshot.phase.equals("failed") ? "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6" : "\u6b63\u5728\u8bfb\u53d6\u4f1a\u8bdd\u2026";
            String signedOutEnglish = snapshot.phase.equals("sign-in") ? "Sign in to use messages" : snapshot.phase.equals("unavailable")
                    ? "Messages are unavailable" : snapshot.phase.equals("failed") ? "Could not load" : "Loading conversation\u2026";
            String heading = copy(signedOut, signedOutEnglish);
            passive.addView(text(heading, 18, 680, strong, 24.3f));
            // Sign-in gets a primary button. Every other phase except loading offers a retry.
            if (snapshot.phase.equals("sign-in")) {
                spaceAdd(passive, button(copy("\u767b\u5f55", "Sign in"),
                        true, () -> navigate("sign-in", null)), 12);
            } else if (!snapshot.phase.equals("loading")) {
                naturalAdd(passive, button(copy("\u91cd\u8bd5",
                        "Retry"), false, () -> model.refresh()), 12);
            }
            return;
        }
        if (conversation.state.equals("locked")) {
            passive.addView(text(copy("\u89e3\u9501\u4f1a\u8bdd",
                    "Unlock conversation"), 18, 680, strong, 24.3f));
            LinearLayout fee = column(true);
            fee.setPadding(0, dp(10), 0, dp(10));
            fee.setBackground(thinRule(true));
            fee.addView(note(copy("\u672c\u6b21\u89e3\u9501\u8d39\u7528", "Unlock fee")));
            String amount = snapshot.policy == null ? "\u2014" : NumberFormat.getIntegerInstance(route.chinese ? Locale.CHINA
                    : Locale.ENGLISH).format(snapshot.policy.effectiveFee());
            // Fee text scales with the view width in dp and is clamped to 25..33. For example,
            // 360dp gives 28.8, 300dp gives 24, raised to 25, and 500dp gives 40, capped at 33.
            // Before layout the width is 0, so the size is 25.
            float feeSize = Math.max(25f, Math.min(33f, getWidth() / getResources().getDisplayMetrics().density * 0.08f));
            spaceAdd(fee, text(amount + " NO1", feeSize, 710, strong, feeSize * 1.2f), 3);
            spaceAdd(passive, fee, 12);
            addText(passive, copy("\u786e\u8ba4\u540e\u53ef\u67e5\u770b\u6765\u4fe1\uff0c\u5e76\u5728\u5e73\u53f0\u5185\u56de\u590d\u3002", "Confirm to read the message and reply in the app."),
                    13, 500, muted, 12);
            // The feedback view is shared and can have only one parent. It must be detached before
            // it is added here, or addView throws.
            if (feedback.getParent() != null) {
                ((ViewGroup) feedback.getParent()).removeView(feedback);
            }
            feedback.setPadding(0, 0, 0, 0);
            feedback.setBackground(null);
            spaceAdd(passive, feedback, 12);
            String label = snapshot.posting ? "\u6b63\u5728\u89e3\u9501\u2026"
                    : snapshot.policy != null && snapshot.policy.effectiveFee() > 0
                    ? "\u786e\u8ba4\u6263\u8d39\u5e76\u89e3\u9501" : "\u786e\u8ba4\u89e3\u9501";
            String englishLabel = snapshot.posting ? "Unlocking\u2026"
                    : snapshot.policy != null && snapshot.policy.effectiveFee() > 0
                    ? "Confirm charge and unlock" : "Confirm unlock";
            View unlock = button(copy(label, englishLabel), true, () -> { lastError = ""; model.unlock(); });
            // Unlocking needs a known fee policy. It stays disabled while a request is in flight
            // or the screen is returning.
            unlock.setEnabled(snapshot.policy != null && !snapshot.posting && !returning);
            spaceAdd(passive, unlock, 12);
        } else if (conversation.state.equals("pending")) {
            passive.addView(text(copy("\u7b49\u5f85\u5bf9\u65b9\u89e3\u9501",
                    "Waiting for the recipient to unlock"), 18, 680, strong, 24.3f));
            expiryText = note(expiryCopy(conversation.expiresAt));
            spaceAdd(passive, expiryText, 12);
            boolean first = true;
            for (NativeThreadData.Message message : conversation.messages) {
                spaceAdd(passive, messageRow(message, snapshot), first ? 12 : 9);
                first = false;
            }
        } else {
            passive.addView(text(copy("\u4f1a\u8bdd\u5df2\u8fc7\u671f", "Conversation expired"), 18, 680, strong, 24.3f));
            String expired = copy(conversation.role.equals("sender")
                    ? conversation.refunded ? "\u5bf9\u65b9\u672a\u5728\u65f6\u9650\u5185\u89e3\u9501\uff0c\u672c\u6b21\u6263\u9664\u7684 NO1 \u5df2\u9000\u56de\u3002"
                    : "\u5bf9\u65b9\u672a\u5728\u65f6\u9650\u5185\u89e3\u9501\uff0c\u4f1a\u8bdd\u5df2\u5173\u95ed\u3002"
                    : "\u8fd9\u6761\u6765\u4fe1\u5df2\u8d85\u8fc7\u89e3\u9501\u65f6\u9650\u3002",
                    conversation.role.equals("sender")
                    ? conversation.refunded ? "The recipient did not unlock in time. The NO1 charge was refunded."
                    : "The recipient did not unlock before the deadline. This conversation is closed."
                    : "This message is past its unlock deadline.");
            addText(passive, expired, 13, 400, muted, 12);
            naturalAdd(passive, button(copy("\u8fd4\u56de\u6d88\u606f",
                    "Back to messages"), false, () -> navigate("back", null)), 12);
        }
        if (snapshot.has("reports")) {
            naturalAdd(passive, flat(copy(conversation.state.equals("locked")
                    ? "\u4e3e\u62a5\u6b64\u6765\u4fe1" : "\u4e3e\u62a5\u4f1a\u8bdd",
                    conversation.state.equals("locked")
                            ? "Report this message" : "Report conversation"),
                    () -> report(null)), 12);
        }
    }

    private void paintMessages(NativeThreadData.Snapshot snapshot) {
        // Read receipts are not part of the row key. They are updated in place first, so a change
        // to read state alone does not rebuild the rows.
        paintReceipts(snapshot);
        StringBuilder key = new StringBuilder(snapshot.historyMode).append(snapshot.historyAnchor)
                .append(picking).append(snapshot.posting).append(snapshot.historyBefore).append(snapshot.historyAfter);
        for (NativeThreadData.Message message : snapshot.messages) {
            key.append(message.id).append(message.text).append(message.productUnavailable)
                    .append(message.product == null ? "" : message.product.title + message.product.revision + message.product.price)
                    .append(message.attachment == null ? "" : message.attachment.name + message.attachment.mime + message.attachment.size)
                    .append(message.replyTo == null ? "" : message.replyTo.id + message.replyTo.text);
        }
        for (NativeThreadData.SendJob job : snapshot.pending) {
            key.append(job.key).append(job.state).append(job.failure == null ? "" : job.failure.code);
        }
        if (key.toString().equals(rowsKey)) {
            return;
        }
        rowsKey = key.toString();
        // Decided before the rows are cleared, using the old layout height. Within 60dp of the
        // bottom counts as being at the bottom. Only latest mode can stick; a history window keeps
        // its position.
        boolean stickToBottom = snapshot.historyMode.equals("latest") && (returnToLatest
                || initialPosition && snapshot.scroll == 0
                || transcript.getChildAt(0).getHeight() - transcript.getHeight()
                - transcript.getScrollY() < dp(60));
        if (snapshot.historyMode.equals("latest")) {
            returnToLatest = false;
        }
        // Captured before the rows are removed, because clearing them can shrink the content and
        // clamp the scroll.
        int previous = transcript.getScrollY();
        detachInlineViews();
        pruneInlineImages(snapshot);
        transcriptRows.removeAllViews();
        messageViews.clear();
        receiptViews.clear();
        if (snapshot.has("chatHistory") && snapshot.historyBefore != null) {
            spaceAdd(transcriptRows, flat(copy("\u66f4\u65e9\u7684\u6d88\u606f", "Earlier messages"),
                    () -> model.history("before", snapshot.historyBefore)), 0);
        }
        for (NativeThreadData.Message message : snapshot.messages) {
            View row = messageRow(message, snapshot);
            messageViews.put(message.id, row);
            spaceAdd(transcriptRows, row, transcriptRows.getChildCount() == 0 ? 0 : 9);
        }
        // Unsent jobs belong after the newest message, so they appear only in latest mode.
        if (snapshot.historyMode.equals("latest")) {
            for (NativeThreadData.SendJob job : snapshot.pending) {
                spaceAdd(transcriptRows, pendingRow(job), transcriptRows.getChildCount() == 0 ? 0 : 9);
            }
        }
        if (snapshot.has("chatHistory") && snapshot.historyAfter != null) {
            spaceAdd(transcriptRows, flat(copy("\u8f83\u65b0\u7684\u6d88\u606f",
                    "Newer messages"), () -> model.history("after", snapshot.historyAfter)), 9);
        }
        // Each render bumps the version. A deferred scroll from an older render sees a mismatch
        // and does nothing, so only the newest render positions the list.
        int version = ++renderVersion;
        boolean firstPosition = initialPosition;
        initialPosition = false;
        // Stays true until the deferred scroll below has been applied.
        restoring = true;
        // Wait two frames so the new rows are laid out before scrolling.
        post(() -> post(() -> {
            if (closed || version != renderVersion) {
                return;
            }
            transcript.scrollTo(0, stickToBottom ? transcriptRows.getHeight()
                    : firstPosition ? dp((float) snapshot.scroll) : previous);
            restoring = false;
            if (firstPosition) {
                restoreFocus(snapshot.focus);
            }
            scheduleRead();
        }));
    }

    /**
     * Builds one message row: an optional quote, then one body (product, unavailable note,
     * attachment or text), then the time and receipt meta line. An optional reply icon sits beside
     * the bubble.
     */
    private View messageRow(NativeThreadData.Message message, NativeThreadData.Snapshot snapshot) {
        LinearLayout row = new MessageRow();
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(message.own ? Gravity.RIGHT | Gravity.BOTTOM : Gravity.LEFT | Gravity.BOTTOM);
        row.setTag(message.id);
        LinearLayout bubble = new Bubble();
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(11), dp(8), dp(11), dp(8));
        bubble.setBackground(shape(message.own ? mine : panelColor, 12, false));
        // The history anchor message is outlined so it stands out after a jump. An empty anchor
        // never matches.
        if (!snapshot.historyAnchor.isEmpty() && snapshot.historyAnchor.equals(message.id)) {
            bubble.setBackground(outline(message.own ? mine : panelColor, 12, yellow));
        }
        bubble.setFocusable(true);
        bubble.setOnFocusChangeListener((view, hasFocus) -> { if (hasFocus) { focus = message.id; modelPosition(); } });
        if (snapshot.has("chatHistory") && message.replyTo != null) {
            View quote = quote(message.replyTo);
            quote.setMinimumHeight(dp(44));
            quote.setOnClickListener(view -> { if (!snapshot.posting && !picking) locate(message.replyTo.id); });
            quote.setEnabled(!snapshot.posting && !picking);
            spaceAdd(bubble, quote, 0);
        }
        // The body is spaced from the quote only when a quote was added.
        int copyGap = bubble.getChildCount() == 0 ? 0 : 4;
        if (message.product != null) {
            LinearLayout product = productCopy(message.product);
            product.setMinimumHeight(dp(44));
            transparentPress(product, 8);
            product.setOnClickListener(view -> { if (!picking) navigate("open-product", idFields(message.product.id)); });
            product.setEnabled(!picking);
            product.setContentDescription(copy("\u67e5\u770b\u5546\u54c1 ", "View product ") + message.product.title(route.chinese));
            spaceAdd(bubble, product, copyGap);
        } else if (message.productUnavailable) {
            spaceAdd(bubble, note(copy("\u5546\u54c1\u5f53\u524d\u4e0d\u53ef\u7528", "Product unavailable")), copyGap);
        } else if (message.attachment != null && snapshot.has("chatAttachments")) {
            if (message.attachment.image()) {
                spaceAdd(bubble, imageBubble(message), copyGap);
            } else {
                LinearLayout attachment = column(false);
                attachment.setGravity(Gravity.CENTER_VERTICAL);
                attachment.setPadding(0, dp(4), 0, dp(4));
                Icon icon = glyph(message.attachment.image() ? "image" : "download", muted);
                icon.drawingSize = 18;
                attachment.addView(icon, new LinearLayout.LayoutParams(dp(26), dp(26)));
                LinearLayout words = attachmentWords(message.attachment);
                LinearLayout.LayoutParams wordsParams = new LinearLayout.LayoutParams(0, -2, 1);
                wordsParams.leftMargin = dp(8);
                attachment.addView(words, wordsParams);
                attachment.setMinimumHeight(dp(44));
                transparentPress(attachment, 8);
                attachment.setOnClickListener(view -> {
                    if (!picking) {
                        if (message.attachment.image()) {
                            openImage(message);
                        } else {
                            saveAttachment(message);
                        }
                    }
                });
                attachment.setEnabled(!picking);
                attachment.setContentDescription(copy(message.attachment.image() ? "\u9884\u89c8\u56fe\u7247 " : "\u4e0b\u8f7d\u9644\u4ef6 ",
                        message.attachment.image() ? "Preview image " : "Download attachment ") + message.attachment.name);
                spaceAdd(bubble, attachment, copyGap);
            }
        } else {
            TextView body = text(message.text, 15, 400, bodyInk, 22.5f);
            body.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            body.setTextIsSelectable(true);
            spaceAdd(bubble, body, copyGap);
        }
        MetaFlow meta = new MetaFlow();
        meta.addView(text(time(message.at), 11, 400, muted, 13.2f));
        if (message.own) {
            // Only own messages get a receipt. The view is registered so paintReceipts can update
            // it without a rebuild.
            TextView receipt = text("", 11, 400, muted, 14.85f);
            paintReceipt(receipt, message);
            receiptViews.put(message.id, receipt);
            meta.addView(receipt);
        }
        spaceAdd(bubble, meta, 4);
        // While picking messages for a report, only the other party's reportable messages offer to
        // be included.
        if (picking && !message.own && message.reportable()) {
            spaceAdd(bubble, flat(copy("\u9644\u4e0a\u8fd9\u6761\u6d88\u606f", "Include this message"), () -> report(message.id)), 4);
        }
        View quickReply = snapshot.unlocked() && snapshot.has("chatHistory") ? icon("reply", copy("\u5f15\u7528\u56de\u590d", "Reply"),
                () -> { if (!model.snapshot().posting && !picking) { setTool(""); model.setReply(message); showKeyboard(); } }) : null;
        if (quickReply != null) quickReply.setEnabled(!snapshot.posting && !picking);
        // The reply icon sits on the inner side of the bubble: left of own messages and right of
        // the other party's.
        if (message.own && quickReply != null) { LinearLayout.LayoutParams replyParams = square(); replyParams.rightMargin = dp(3); row.addView(quickReply, replyParams); }
        row.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        if (!message.own && quickReply != null) { LinearLayout.LayoutParams replyParams = square(); replyParams.leftMargin = dp(3); row.addView(quickReply, replyParams); }
        return row;
    }

    private void paintReceipts(NativeThreadData.Snapshot snapshot) {
        for (NativeThreadData.Message message : snapshot.messages) {
            TextView receipt = receiptViews.get(message.id);
            if (receipt != null && message.own) {
                paintReceipt(receipt, message);
            }
        }
    }

    private void paintReceipt(TextView receipt, NativeThreadData.Message message) {
        String label = copy(message.read ? "\u5df2\u8bfb" : "\u5df2\u53d1\u9001", message.read ? "Read" : "Sent");
        String description = copy(message.read ? "\u5bf9\u65b9\u5df2\u8bfb" : "\u5df2\u53d1\u9001\uff0c\u670d\u52a1\u5668\u5df2\u63a5\u6536",
                message.read ? "Read by the recipient" : "Sent, accepted by the server");
        // The minimum width is the wider of the two labels. Switching from sent to read then does
        // not shift the meta line.
        int box = (int) Math.ceil(Math.max(receipt.getPaint().measureText(copy("\u5df2\u53d1\u9001", "Sent")),
                receipt.getPaint().measureText(copy("\u5df2\u8bfb", "Read"))));
        // Each setter runs only when the value differs, which avoids needless relayouts on every
        // receipt pass.
        if (receipt.getMinWidth() != box) receipt.setMinWidth(box);
        if (!TextUtils.equals(receipt.getText(), label)) receipt.setText(label);
        if (!TextUtils.equals(receipt.getContentDescription(), description)) receipt.setContentDescription(description);
    }

    private final class MessageRow extends LinearLayout {
        int contentWidth;
        MessageRow() { super(activity); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Recorded before super.onMeasure, because the child Bubble reads it while being
            // measured inside that call.
            contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final class Bubble extends LinearLayout {
        Bubble() { super(activity); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Cap the bubble width relative to the row, leaving room for the reply icon.
            int available = getParent() instanceof MessageRow ? ((MessageRow) getParent()).contentWidth
                    : MeasureSpec.getSize(widthMeasureSpec);
            // The width is the smaller of 86% of the row and the row minus 48dp, at least 60dp, at
            // most the parent spec and 520dp. A 400dp row gives 344dp (86%). A 300dp row gives
            // 252dp (the 48dp reserve wins). The two limits cross near 343dp.
            int width = Math.min(dp(520), Math.min(Math.max(dp(60), Math.min((int) (available * .86f), available - dp(48))), MeasureSpec.getSize(widthMeasureSpec)));
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
        }
    }

    // Chat thread screen: the composer, its tool panels (emoji, tools, product picker),
    // keyboard handling and pending-send rows.

    /**
     * Builds the right-aligned bubble for a send that is in flight or has failed. It shows the
     * quote, then the file card or text, then the status line.
     */
    private View pendingRow(NativeThreadData.SendJob job) {
        MessageRow row = new MessageRow();
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.RIGHT);
        Bubble bubble = new Bubble();
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(11), dp(8), dp(11), dp(8));
        bubble.setBackground(shape(mine, 12, false));
        if (job.reply != null) {
            bubble.addView(quote(job.reply));
        }
        if (job.attachment != null) {
            LinearLayout card = column(true);
            card.addView(text(job.attachment.name, 14, 700, strong, 18.9f));
            spaceAdd(card, text(fileSize(job.attachment.size), 12, 400, muted, 16.2f), 2);
            spaceAdd(bubble, card, job.reply == null ? 0 : 4);
        } else {
            addText(bubble, job.kind.equals("text") ? job.text : copy("商品卡片", "Product card"), 15, 400, bodyInk, job.reply == null ? 0 : 4);
        }
        spaceAdd(bubble, text(
                job.state.equals("sending") ? copy("正在发送…", "Sending…") : errorCopy(job.failure), 12, 400, muted, 16.2f), 4);
        // A failed job whose product or file must be chosen again gets a "choose again" action
        // that drops the job first. Other failures retry the same job.
        if (job.state.equals("failed")) {
            MetaFlow actions = new MetaFlow();
            TextView retry = sendAction(copy(
                    job.reselectProduct ? "重新选择商品" : job.reselectAttachment ? "重新选择文件" : "重试发送",
                    job.reselectProduct ? "Choose product again" : job.reselectAttachment ? "Choose file again" : "Retry send"),
                    () -> {
                        if (job.reselectProduct) {
                            model.dismissSend(job.key);
                            setTool("product");
                        } else if (job.reselectAttachment) {
                            model.dismissSend(job.key);
                            pickAttachment();
                        } else {
                            model.retrySend(job.key);
                        }
                    });
            // Retry and dismiss stay disabled while any post is running, so a job cannot be
            // changed mid-send.
            retry.setEnabled(!model.snapshot().posting);
            actions.addView(retry);
            TextView dismiss = sendAction(copy("关闭提示", "Dismiss"), () -> model.dismissSend(job.key));
            dismiss.setEnabled(!model.snapshot().posting);
            actions.addView(dismiss);
            spaceAdd(bubble, actions, 4);
        }
        row.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        return row;
    }

    private void updateComposer(NativeThreadData.Snapshot snapshot) {
        // editable only gates typing. controlsEnabled also blocks sending while a post runs or a
        // quoted message is still loading.
        boolean editable = snapshot.unlocked() && !returning && !settling;
        boolean controlsEnabled = editable && !snapshot.posting && snapshot.pendingReplyId.isEmpty();
        input.setEnabled(editable);
        emojiButton.setEnabled(controlsEnabled);
        toolsButton.setEnabled(controlsEnabled);
        boolean inputReady = NativeThreadData.validText(input.getText().toString());
        sendButton.setEnabled(controlsEnabled && inputReady);
        sendButton.setAlpha(sendButton.isEnabled() ? 1f : .5f);
        attachmentDraft.setVisibility(snapshot.attachment == null ? View.GONE : View.VISIBLE);
        attachmentSend.setEnabled(controlsEnabled && snapshot.attachment != null && snapshot.attachment.stage.equals("ready"));
        attachmentRemove.setEnabled(controlsEnabled);
        if (snapshot.attachment != null) {
            attachmentCopy.setText(snapshot.attachment.name);
            attachmentStatus.setText(snapshot.attachment.stage.equals("reading")
                    ? copy("正在读取文件…", "Reading file…")
                    : snapshot.attachment.failure != null
                    ? errorCopy(snapshot.attachment.failure)
                    : fileSize(snapshot.attachment.size));
        }
        paintDraftImage(snapshot.attachment);
        replyDraft.setVisibility(snapshot.reply != null || !snapshot.pendingReplyId.isEmpty() ? View.VISIBLE : View.GONE);
        String replyKey = snapshot.reply != null
                ? replyLabel(snapshot.reply)
                : snapshot.pendingReplyId + snapshot.feedback;
        // Quote views are rebuilt only when the key changes. Adding feedback to the pending key
        // makes the switch to "reply-failed" rebuild the note.
        if (!replyKey.equals(replyDraftKey)) {
            replyDraftKey = replyKey;
            replyCopy.removeAllViews();
            if (snapshot.reply != null) {
                replyCopy.addView(quote(snapshot.reply), new FrameLayout.LayoutParams(-1, -2));
            } else if (!snapshot.pendingReplyId.isEmpty()) {
                TextView loading = note(snapshot.feedback.equals("reply-failed")
                        ? copy("引用消息未能读取，点此重试或取消引用。", "Could not load the quoted message. Tap to retry or remove the quote.")
                        : copy("正在读取引用消息…", "Loading quoted message…"));
                loading.setPadding(dp(8), dp(4), dp(8), dp(4));
                replyCopy.addView(loading, new FrameLayout.LayoutParams(-1, -2));
            }
        }
        // Tapping the quote area retries loading only while a quote is pending. Otherwise the
        // listener is cleared.
        View.OnClickListener replyRetry = snapshot.pendingReplyId.isEmpty() ? null : view -> model.retryReply();
        replyCopy.setOnClickListener(replyRetry);
        replyCopy.setClickable(!snapshot.pendingReplyId.isEmpty());
        replyRemove.setEnabled(editable && !snapshot.posting);
        replyDraft.setBackground(snapshot.attachment != null ? shape(bg, 0, false) : ruleBackground());
        boolean card = snapshot.attachment != null || snapshot.reply != null || !snapshot.pendingReplyId.isEmpty();
        // The composer draws the rule only when nothing sits above it.
        boolean rule = !card && feedback.getVisibility() != View.VISIBLE;
        feedback.setBackground(card ? shape(bg, 0, false) : composerRule());
        composer.setBackground(rule ? composerRule() : shape(bg, 0, false));
        composer.setPadding(0, dp(rule ? 9 : 8), 0, dp(8));
        ((Icon) emojiButton).name = tool.equals("emoji") ? "keyboard" : "emoji";
        emojiButton.setContentDescription(copy(
                tool.equals("emoji") ? "切换到键盘" : "表情",
                tool.equals("emoji") ? "Switch to keyboard" : "Emoji"));
        emojiButton.invalidate();
    }

    private void sendText() {
        NativeThreadData.Snapshot snapshot = model.snapshot();
        // Repeats the send button's enable checks, because this can be reached while the button
        // state is stale.
        if (returning || !snapshot.unlocked() || snapshot.posting || !snapshot.pendingReplyId.isEmpty()
                || !NativeThreadData.validText(input.getText().toString())) return;
        lastError = "";
        // sendText takes no argument, so the current text reaches the model through the draft
        // first.
        model.setDraft(input.getText().toString());
        model.sendText();
    }

    private void showKeyboard() {
        if (closed || returning || !model.snapshot().unlocked()) return;
        setTool("");
        focus = "composer";
        input.requestFocus();
        // Showing the keyboard waits a frame for focus. The state is checked again because the
        // screen may close or leave in between.
        input.post(() -> {
            if (!closed && active && !returning) ime().showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private void hideKeyboard() {
        ime().hideSoftInputFromWindow(getWindowToken(), 0);
        // Cleared at once rather than waiting for keyboardLayout to notice, since setTool reads
        // it.
        imeVisible = false;
    }

    private InputMethodManager ime() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void keyboardLayout() {
        if (closed) return;
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int keyboardHeight = getRootView().getHeight() - visible.bottom;
        // On API 30+ the insets report IME visibility directly. Earlier versions guess from a gap
        // over 120dp below the visible frame.
        boolean known = Build.VERSION.SDK_INT >= 30 && getRootWindowInsets() != null;
        boolean visibleKeyboard = known ? getRootWindowInsets().isVisible(WindowInsets.Type.ime()) : keyboardHeight > dp(120);
        // Remembered only while shown, with a 160dp floor, so later tool panels can match the last
        // keyboard height.
        if (visibleKeyboard) lastImeHeight = Math.max(dp(160), keyboardHeight);
        if (imeVisible != visibleKeyboard) {
            imeVisible = visibleKeyboard;
            // If the keyboard opens over an open panel while typing, the panel closes so the two
            // never stack.
            if (visibleKeyboard && input.hasFocus() && !tool.isEmpty()) setTool("");
            scheduleRead();
        }
        if (!visibleKeyboard && !tool.isEmpty()) {
            int height = toolHeight(getHeight());
            if (toolsSlot.getLayoutParams().height != height) {
                toolsSlot.getLayoutParams().height = height;
                toolsSlot.requestLayout();
            }
        }
    }

    private int toolHeight(int availableHeight) {
        // Keyboard height with a 208dp floor, capped at 2/5 of the height (at least 160dp).
        // Example at density 1, 1000px and lastImeHeight 300: min(300, 400) = 300.
        return Math.min(Math.max(dp(208), lastImeHeight), Math.max(dp(160), availableHeight * 2 / 5));
    }

    private void setTool(String next) {
        if (next.equals(tool)) return;
        // The caret is saved before clearFocus below, so emoji go where it was. getSelectionStart
        // gives -1 without a selection, hence the clamp to 0.
        selectionStart = input == null ? 0 : Math.max(0, input.getSelectionStart());
        selectionEnd = input == null ? 0 : Math.max(0, input.getSelectionEnd());
        // Cancels a queued product search so it cannot run against a picker being torn down.
        removeCallbacks(productSearch);
        tool = next;
        toolsSlot.removeAllViews();
        toolsSlot.setPadding(0, dp(4), 0, dp(8));
        toolsSlot.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
        productQuery = null;
        productList = null;
        productShopSelect = null;
        selectedProduct = null;
        selectedProductId = "";
        pickerShops.clear();
        paintedProducts = null;
        paintedProductSelection = null;
        paintedProductsFailure = null;
        if (next.isEmpty()) {
            // The null checks cover calls made before the final view fields are assigned.
            if (emojiButton != null) {
                ((Icon) emojiButton).name = "emoji";
                emojiButton.setContentDescription(copy("表情", "Emoji"));
                emojiButton.invalidate();
            }
            return;
        }
        // This must be read before hideKeyboard, which clears imeVisible. Adding the keyboard
        // height sizes the panel for the space the keyboard gives back.
        int sourceHeight = getHeight() + (imeVisible ? lastImeHeight : 0);
        hideKeyboard();
        input.clearFocus();
        toolsSlot.getLayoutParams().height = toolHeight(sourceHeight);
        toolsSlot.requestLayout();
        if (next.equals("emoji")) {
            String[] emojis = {"😀", "😂", "😊", "😍", "🤔", "😅", "😢", "😎", "👍", "👏", "🙏", "🤝", "❤️", "🎉", "✅", "🔥", "👋", "🙌"};
            String[] emojiNames = {"笑脸", "笑哭", "微笑", "爱心眼", "思考", "尴尬一笑", "流泪", "墨镜", "点赞", "鼓掌", "合十", "握手",
                    "爱心", "庆祝", "勾选", "火焰", "挥手", "举手欢呼"};
            String[] emojiLabels = {"Grinning face", "Tears of joy", "Smiling face", "Heart eyes", "Thinking face",
                    "Grinning face with sweat", "Crying face", "Sunglasses", "Thumbs up", "Clapping hands", "Folded hands",
                    "Handshake", "Red heart", "Party popper", "Check mark", "Fire", "Waving hand", "Raised hands"};
            ScrollView scroll = new ScrollView(activity);
            LinearLayout grid = column(true);
            float width = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
            // Narrow screens under 300dp use 5 columns, others 6.
            int count = width < 300 ? 5 : 6;
            for (int start = 0; start < emojis.length; start += count) {
                LinearLayout row = column(false);
                for (int i = 0; i < count; i++) {
                    int index = start + i;
                    if (index >= emojis.length) {
                        // Empty weighted cells pad the last row so its emoji keep the same width
                        // as the full rows.
                        row.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1f));
                        continue;
                    }
                    int emojiIndex = index;
                    String emoji = emojis[emojiIndex];
                    TextView choice = text(emoji, 22, 400, bodyInk, 28.6f);
                    choice.setGravity(Gravity.CENTER);
                    choice.setMinimumHeight(dp(44));
                    choice.setContentDescription(copy(emojiNames[emojiIndex], emojiLabels[emojiIndex]));
                    press(choice, 999);
                    choice.setOnClickListener(view -> {
                        Editable editable = input.getText();
                        // The saved selection may be stale or reversed, so it is clamped to the
                        // text and ordered before use.
                        int editableStart = Math.min(selectionStart, editable.length());
                        int editableEnd = Math.min(selectionEnd, editable.length());
                        int selectedLength = Math.abs(editableEnd - editableStart);
                        // The 1000 limit counts Java chars. Example: 999 chars, nothing selected,
                        // and "😀" (2 chars) gives 1001, which is rejected.
                        if (editable.length() - selectedLength + emoji.length() > 1000) {
                            localFeedback(copy("消息最多 1000 个字符。", "Messages can have up to 1,000 characters."));
                            return;
                        }
                        editable.replace(Math.min(editableStart, editableEnd), Math.max(editableStart, editableEnd), emoji);
                        // Puts the caret right after the inserted emoji, so repeated taps append
                        // in order.
                        selectionStart = selectionEnd = Math.min(editable.length(), Math.min(editableStart, editableEnd) + emoji.length());
                        input.setSelection(selectionStart);
                    });
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1f);
                    if (i > 0) cellParams.leftMargin = dp(2);
                    row.addView(choice, cellParams);
                }
                spaceAdd(grid, row, start == 0 ? 0 : 2);
            }
            scroll.addView(grid);
            toolsSlot.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        } else if (next.equals("tools")) {
            ScrollView scroll = new ScrollView(activity);
            LinearLayout options = column(true);
            // The attachment entry appears only when the snapshot reports the feature. The product
            // entry then drops its top space if it is first.
            if (model.snapshot().has("chatAttachments"))
                options.addView(toolEntry("attachment", copy("添加附件", "Add attachment"), this::pickAttachment));
            spaceAdd(options,
                    toolEntry("product", copy("发送商品", "Send a product"), () -> setTool("product")),
                    options.getChildCount() == 0 ? 0 : 4);
            scroll.addView(options);
            toolsSlot.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        } else if (next.equals("product")) {
            buildProducts();
            // Loads the first product page with no shop and an empty query.
            model.products(null, "", false);
        }
        if (motion()) {
            toolsSlot.setTranslationY(dp(14));
            toolsSlot.setAlpha(.65f);
            toolsSlot.animate().translationY(0).alpha(1).setDuration(160).start();
        }
        // Refreshes the emoji/keyboard icon and the enabled states for the new panel.
        updateComposer(model.snapshot());
    }

    private void pickAttachment() {
        // Does nothing while returning or posting. Closes any panel and the keyboard before
        // handing off to the chooser.
        if (returning || model.snapshot().posting) return;
        setTool("");
        hideKeyboard();
        listener.chooseAttachment();
    }

    private void searchProducts() {
        // This may run after a delay, so it checks again that the product picker is still open.
        if (closed || !tool.equals("product") || productQuery == null) return;
        // A new query replaces the list, so the previous selection no longer applies.
        selectedProduct = null;
        selectedProductId = "";
        model.products(productShop, productQuery.getText().toString(), false);
    }

    /// Conversation screen: product picker, overflow menu, reporting and the peer's public profile.

    private void buildProducts() {
        toolsSlot.setPadding(0, dp(4), 0, dp(8));
        LinearLayout header = column(false);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(
            icon("back", copy("返回聊天工具", "Back to chat tools"), () -> setTool("tools")),
            square()
        );
        productShopSelect = new Spinner(activity);
        productShopSelect.setContentDescription(copy("店铺", "Shop"));
        productShopSelect.setMinimumHeight(dp(44));
        productShopSelect.setBackground(outline(bg, 8, line));
        productShopSelect.setPopupBackgroundDrawable(shape(bg, 8, true));
        LinearLayout.LayoutParams shop = new LinearLayout.LayoutParams(0, -2, 1f);
        shop.leftMargin = dp(6);
        header.addView(productShopSelect, shop);
        productShopSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position,
                long id
            ) {
                if (adoptingShop || position < 0 || position >= pickerShops.size()) return;
                String shopId = pickerShops.get(position).id;
                if (shopId.equals(productShop)) return;
                productShop = shopId;
                selectedProduct = null;
                selectedProductId = "";
                model.products(shopId, productQuery.getText().toString(), false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        productQuery = new EditText(activity);
        styleInput(productQuery);
        productQuery.setPadding(dp(8), dp(4), dp(8), dp(4));
        productQuery.setMinHeight(dp(44));
        productQuery.setBackground(outline(bg, 8, line));
        productQuery.setSingleLine(true);
        productQuery.setHint(copy("搜索商品", "Search"));
        productQuery.setContentDescription(copy("搜索商品", "Search products"));
        productQuery.setFilters(
            new InputFilter[] { new InputFilter.LengthFilter(200) }
        );
        LinearLayout.LayoutParams searchParams =
            new LinearLayout.LayoutParams(0, -2, 1.2f);
        searchParams.leftMargin = dp(6);
        header.addView(productQuery, searchParams);
        toolsSlot.addView(header);
        productQuery.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        productQuery.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            searchProducts();
            hideKeyboard();
            return true;
        });
        productQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                removeCallbacks(productSearch);
                postDelayed(productSearch, 250);
            }

            @Override
            public void afterTextChanged(Editable text) {}
        });
        ScrollView picker = new ScrollView(activity);
        picker.setClipToPadding(false);
        picker.setPadding(dp(2), dp(2), dp(2), dp(2));
        productList = column(true);
        picker.addView(productList);
        LinearLayout.LayoutParams pickerParams =
            new LinearLayout.LayoutParams(-1, 0, 1f);
        pickerParams.topMargin = dp(4);
        toolsSlot.addView(picker, pickerParams);
        productStatus = note("");
        productSend = button(copy("发送商品", "Send product"), true, () -> {
            if (selectedProduct == null || model.snapshot().posting) return;
            NativeThreadData.Product product = selectedProduct;
            setTool("");
            model.sendProduct(product);
        });
        productSend.setMinHeight(dp(44));
        LinearLayout.LayoutParams sendParams =
            new LinearLayout.LayoutParams(-1, -2);
        sendParams.topMargin = dp(4);
        toolsSlot.addView(productSend, sendParams);
        paintProducts(model.snapshot());
    }

    private void paintProducts(NativeThreadData.Snapshot snap) {
        if (productList == null) return;
        productStatus.setText(
            snap.productsFailure != null
                ? errorCopy(snap.productsFailure)
                : snap.productsLoading
                    ? copy("正在读取商品…", "Loading products…")
                    : snap.products != null && snap.products.items.isEmpty()
                        ? copy("暂无可分享的商品。", "No products available to share.")
                        : ""
        );
        productShopSelect.setEnabled(!snap.posting && !pickerShops.isEmpty());
        productQuery.setEnabled(!snap.posting);
        productSend.setEnabled(
            selectedProduct != null && !snap.posting && !snap.productsLoading
        );
        boolean enabled = !snap.posting && !snap.productsLoading;
        if (
            snap.products == paintedProducts
                && selectedProductId.equals(paintedProductSelection)
                && enabled == paintedProductsEnabled
                && snap.productsFailure == paintedProductsFailure
        ) return;
        boolean shopsChanged = snap.products != paintedProducts;
        paintedProducts = snap.products;
        paintedProductSelection = selectedProductId;
        paintedProductsEnabled = enabled;
        paintedProductsFailure = snap.productsFailure;
        productList.removeAllViews();
        NativeThreadData.Products page = snap.products;
        if (page != null) {
            if (shopsChanged) {
                productShop =
                    page.shopId == null ? "" : page.shopId;
                adoptingShop = true;
                pickerShops.clear();
                pickerShops.addAll(page.shops);
                List<String> shopNames = new ArrayList<String>();
                int shopSelection = 0;
                for (int i = 0; i < pickerShops.size(); i++) {
                    NativeThreadData.Shop shop = pickerShops.get(i);
                    shopNames.add(shop.title(route.chinese));
                    if (shop.id.equals(productShop)) shopSelection = i;
                }
                if (shopNames.isEmpty()) {
                    shopNames.add(copy("无可用店铺", "No shops"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    shopNames
                ) {
                    @Override
                    public View getDropDownView(int i, View reuse, ViewGroup parent) {
                        TextView row = text(
                            getItem(i),
                            16,
                            400,
                            strong,
                            22.4f
                        );
                        row.setMinimumHeight(dp(44));
                        row.setPadding(dp(12), dp(8), dp(12), dp(8));
                        row.setBackgroundColor(bg);
                        return row;
                    }

                    @Override
                    public View getView(int i, View reuse, ViewGroup parent) {
                        LinearLayout row = column(false);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setMinimumHeight(dp(44));
                        row.setPadding(dp(8), dp(4), dp(6), dp(4));
                        TextView label = text(
                            getItem(i),
                            16,
                            400,
                            strong,
                            22.4f
                        );
                        label.setSingleLine(true);
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
                        Icon chevron = glyph("back", muted);
                        chevron.setRotation(270);
                        row.addView(
                            chevron,
                            new LinearLayout.LayoutParams(dp(16), dp(20))
                        );
                        return row;
                    }
                };
                productShopSelect.setAdapter(adapter);
                productShopSelect.setSelection(shopSelection, false);
                adoptingShop = false;
            }
            for (NativeThreadData.Product product : page.items) {
                LinearLayout row = column(true);
                row.addView(
                    text(product.title(route.chinese), 14, 650, strong, 19.6f)
                );
                row.addView(
                    text(productPrice(product), 12, 500, muted, 16.2f)
                );
                row.setPadding(dp(8), dp(6), dp(8), dp(6));
                row.setMinimumHeight(dp(44));
                row.setBackground(product.id.equals(selectedProductId)
                    ? outline(bg, 8, yellow) : shape(bg, 8, false));
                row.setClickable(true);
                row.setFocusable(true);
                row.setOnClickListener(v -> {
                    selectedProduct = product;
                    selectedProductId = product.id;
                    paintProducts(model.snapshot());
                });
                row.setEnabled(!snap.posting && !snap.productsLoading);
                productList.addView(row);
            }
        }
        productList.addView(productStatus);
        if (
            page != null
                && page.before != null
                && snap.productsFailure == null
        ) {
            productList.addView(flat(
                copy("加载更多", "Load more"),
                () -> model.products(
                    productShop,
                    productQuery.getText().toString(),
                    true
                )
            ));
        }
        if (snap.productsFailure != null) {
            productList.addView(flat(
                copy("重试", "Retry"),
                () -> model.products(
                    productShop,
                    productQuery.getText().toString(),
                    false
                )
            ));
        }
        productShopSelect.setEnabled(!snap.posting && !pickerShops.isEmpty());
        productQuery.setEnabled(!snap.posting);
        productSend.setEnabled(
            selectedProduct != null && !snap.posting && !snap.productsLoading
        );
    }

    private void openMore() {
        NativeThreadData.Snapshot snap = model.snapshot();
        if (!snap.unlocked() || snap.posting || returning) return;
        hideKeyboard();
        setTool("");
        dismissMore();
        LinearLayout menu = column(true);
        menu.setPadding(dp(4), dp(4), dp(4), dp(4));
        menu.setBackground(shape(bg, 12, true));
        if (snap.has("chatHistory"))
            menu.addView(menuEntry(
                copy("搜索本会话", "Search conversation"),
                this::openSearch
            ));
        if (snap.has("chatFriends"))
            menu.addView(menuEntry(
                copy("扫码加好友", "Scan friend code"),
                () -> navigate("open-friend-scanner", null)
            ));
        if (snap.conversation.preferences != null)
            menu.addView(menuEntry(
                copy("会话设置", "Conversation settings"),
                this::openSettings
            ));
        if (snap.has("reports")) {
            menu.addView(menuEntry(
                copy("举报会话", "Report conversation"),
                () -> report(null)
            ));
            boolean canPick = false;
            for (NativeThreadData.Message item : snap.latest) {
                if (!item.own && item.reportable()) {
                    canPick = true;
                    break;
                }
            }
            View pick = menuEntry(
                copy("选择消息举报", "Report a message"),
                () -> setPicking(true)
            );
            pick.setEnabled(canPick && snap.historyMode.equals("latest"));
            menu.addView(pick);
        }
        menu.measure(
            MeasureSpec.makeMeasureSpec(
                Math.min(dp(250), getWidth() - dp(32)),
                MeasureSpec.AT_MOST
            ),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        PopupWindow popup = new PopupWindow(
            menu,
            menu.getMeasuredWidth(),
            -2,
            true
        );
        moreMenu = popup;
        popup.setBackgroundDrawable(shape(bg, 12, true));
        popup.setOutsideTouchable(true);
        popup.setElevation(0);
        popup.setOnDismissListener(() -> {
            if (moreMenu == popup) moreMenu = null;
            scheduleRead();
        });
        popup.showAsDropDown(moreButton, 0, 0, Gravity.RIGHT);
        scheduleRead();
    }

    private View menuEntry(String label, Runnable action) {
        TextView entry = flat(label, () -> {
            dismissMore();
            action.run();
        });
        entry.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        entry.setPadding(dp(14), dp(8), dp(14), dp(8));
        entry.setTextColor(bodyInk);
        return entry;
    }

    private void dismissMore() {
        PopupWindow menu = moreMenu;
        moreMenu = null;
        if (menu != null) menu.dismiss();
    }

    private void setPicking(boolean next) {
        if (
            model != null
                && next
                && (
                    model.snapshot().posting
                        || !model.snapshot().historyMode.equals("latest")
                )
        ) return;
        picking = next;
        if (next) {
            hideKeyboard();
            setTool("");
        }
        rowsKey = "";
        if (pickBar != null) pickBar.setVisibility(next ? VISIBLE : GONE);
        if (model != null && content != null && model.snapshot().unlocked())
            paintMessages(model.snapshot());
    }

    private void report(String messageId) {
        if (model.snapshot().posting) return;
        JSONObject route = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            if (messageId != null) ids.put(messageId);
            route.put("messageIds", ids);
        } catch (JSONException ignored) {}
        navigate("report", route);
    }

    private void openProfile() {
        NativeThreadData.Snapshot snap = model.snapshot();
        NativeThreadData.Peer peer =
            snap.unlocked() ? snap.conversation.peer : null;
        if (peer != null && !returning) {
            model.openPeerProfile();
            restorePeerProfile(peer);
        }
    }

    private void restorePeerProfile(NativeThreadData.Peer peer) {
        hideKeyboard();
        setTool("");
        openOverlay("peer", copy("公开名片", "Public profile"));
        profileRestoring = true;
        drawProfile(peer);
        if (peer.shop != null) model.peerProducts(false);
    }

    private String peerKey(NativeThreadData.Peer peer) {
        return peer.displayName + '\u0000' + peer.avatarId + '\u0000' + peer.countryCode
            + '\u0000' + peer.bio + '\u0000' + peerOnline + '\u0000'
            + (peer.shop == null ? "" : peer.shop.id + '\u0000' + peer.shop.title(route.chinese));
    }

    private void drawProfile(NativeThreadData.Peer peer) {
        if (!overlayKind.equals("peer") || overlayBody == null) return;
        int scroll = overlayScroll.getScrollY();
        int serial = overlayVersion;
        profilePeerKey = peerKey(peer);
        overlayBody.removeAllViews();
        LinearLayout identity = column(false);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        View portrait = avatar(peer, 56);
        identity.addView(portrait, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout identityCopy = column(true);
        String name = peer.displayName.isEmpty()
            ? copy("会话", "Conversation")
            : peer.displayName;
        identityCopy.addView(text(name, 20, 700, strong, 26));
        if (!peer.countryCode.isEmpty()) {
            spaceAdd(
                identityCopy,
                text(country(peer.countryCode), 13, 500, muted, 16.9f),
                4
            );
        }
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1f);
        copyParams.leftMargin = dp(14);
        identity.addView(identityCopy, copyParams);
        overlayBody.addView(identity);
        View dot = portrait.findViewWithTag("no1-presence-dot");
        String visibleName = peer.displayName
            + (peer.countryCode.isEmpty() ? "" : " · " + country(peer.countryCode));
        NativePresence.describe(dot, identity, visibleName, route.chinese);
        if (!peer.bio.isEmpty()) {
            LinearLayout bio = profileSection(copy("公开简介", "Public bio"));
            spaceAdd(bio, text(peer.bio, 14, 400, bodyInk, 21f), 8);
            spaceAdd(overlayBody, bio, 20);
        }
        if (peer.shop != null) {
            LinearLayout shop = profileSection(copy("商户店铺", "Merchant shop"));
            spaceAdd(
                shop,
                profileItem(
                    peer.shop.title(route.chinese),
                    copy("查看店铺  ›", "View shop  ›"),
                    () -> {
                        if (currentPeerShop(peer.shop.id)) {
                            rememberProfilePosition();
                            navigate("open-shop", idFields(peer.shop.id));
                        }
                    }
                ),
                8
            );
            spaceAdd(overlayBody, shop, 20);
            peerProductsView = profileSection(copy("店铺商品", "Shop products"));
            spaceAdd(overlayBody, peerProductsView, 20);
            paintedPeerProducts = null;
            paintedPeerFailure = null;
            // Inverted on purpose, so the call below always fills the new section.
            paintedPeerLoading = !model.peerProductsLoading();
            paintPeerProducts(peer);
        } else {
            peerProductsView = null;
        }
        if (!profileRestoring)
            model.setPeerProfileScroll(
                (double) scroll / getResources().getDisplayMetrics().density
            );
        restorePeerScroll(serial);
    }

    private boolean currentPeerShop(String shopId) {
        NativeThreadData.Snapshot snap = model.snapshot();
        return !closed
            && !returning
            && snap.unlocked()
            && model.peerProfileOpen()
            && snap.conversation.peer != null
            && snap.conversation.peer.shop != null
            && snap.conversation.peer.shop.id.equals(shopId);
    }

    private void rememberProfilePosition() {
        if (!overlayKind.equals("peer")
            || overlayScroll == null
            || profileRestoring) return;
        model.setPeerProfileScroll(
            (double) overlayScroll.getScrollY()
                / getResources().getDisplayMetrics().density
        );
    }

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

    // Caps the preview height at 65% of the screen (or of the display while the screen is not laid out yet).
    private final class PreviewImage extends ImageView {
        PreviewImage() { super(NativeThreadScreen.this.activity); }
        @Override protected void onMeasure(int width,int height) {
            int viewport=(int)(NativeThreadScreen.this.getHeight()*.65f); if(viewport<=0) viewport=(int)(getResources().getDisplayMetrics().heightPixels*.65f);
            // When the parent gives no height limit, only the 65% cap applies.
            int limit=View.MeasureSpec.getMode(height)==View.MeasureSpec.UNSPECIFIED?viewport:Math.min(viewport,View.MeasureSpec.getSize(height));
            super.onMeasure(width,View.MeasureSpec.makeMeasureSpec(limit,View.MeasureSpec.AT_MOST));
        }
    }

    /**
     * Mime, size and name are part of the key, so a message whose attachment changes under the
     * same id gets a new entry.
     */
    static String imageKey(NativeThreadData.Message m){ return m.id+'\0'+m.attachment.mime+'\0'+m.attachment.size+'\0'+m.attachment.name; }

    /**
     * The scale is capped at 1, so images are never enlarged, and each side is clamped to between
     * 1 and its maximum. Example: 4000x3000 into 400x400 uses scale 0.1 and gives 400x300. Any
     * non-positive input gives {0,0}.
     */
    static int[] thumbnailSize(int width,int height,int maxWidth,int maxHeight){
        if(width<1||height<1||maxWidth<1||maxHeight<1) return new int[]{0,0};
        double scale=Math.min(1D,Math.min(maxWidth/(double)width,maxHeight/(double)height));
        int w=Math.max(1,Math.min(maxWidth,(int)Math.round(width*scale)));
        int h=Math.max(1,Math.min(maxHeight,(int)Math.round(height*scale)));
        return new int[]{w,h};
    }

    // Smallest power-of-two sample that fits both sides into maxSide; 0 when there is none.
    static int thumbnailSample(int width,int height,int maxSide){
        if(width<1||height<1||maxSide<1) return 0;
        int size=1;
        while((long)width/size>maxSide||(long)height/size>maxSide){
            if(size>Integer.MAX_VALUE/2) return 0;
            size*=2;
        }
        return size;
    }

    /**
     * The first pass reads only the bounds. A failed bounds decode leaves the size non-positive,
     * which makes the sample 0 and returns null. The caller's byte array is always zeroed in
     * finally, so it must not be used after this call.
     */
    private Bitmap decodeThumbnail(byte[] bytes){
        try{
            BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
            BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);
            int maxVisual=Math.min(dp(420),768);
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inSampleSize=thumbnailSample(bounds.outWidth,bounds.outHeight,maxVisual);
            return options.inSampleSize==0?null:BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
        }catch(RuntimeException|OutOfMemoryError ignored){
            return null;
        }finally{
            Arrays.fill(bytes,(byte)0);
        }
    }

    private View imageBubble(NativeThreadData.Message m){
        String key=imageKey(m);InlineImage state=inlineImages.get(key);
        if(state==null){state=new InlineImage(m);inlineImages.put(key,state);}
        ImageBubble bubble=new ImageBubble(key,state);inlineViews.put(key,bubble);
        return bubble;
    }

    private void detachInlineViews(){for(ImageBubble view:inlineViews.values())view.image.setImageDrawable(null);inlineViews.clear();}
    private void releaseInlineImage(InlineImage state){
        if(state.bitmap==null) return;
        // This subtracts the same bitmap's count that was added on load and reads it before
        // recycling.
        inlineImageBytes-=state.bitmap.getAllocationByteCount();
        if(!state.bitmap.isRecycled()) state.bitmap.recycle();
        state.bitmap=null;
    }

    private void pauseInlineImages(){
        // Bumping the generation makes every in-flight read or decode fail currentInline and
        // discard its bytes or bitmap. The loading flags are reset so those images can be
        // requested again later.
        inlineGeneration++;inlineLayoutVersion++;removeCallbacks(loadInlineImages);
        for(InlineImage state:inlineImages.values()) state.loading=false;
    }

    /**
     * Pausing first makes pending callbacks discard their results. Views are detached before
     * bitmaps are recycled so no view keeps drawing a recycled bitmap.
     */
    private void clearInlineImages(){
        pauseInlineImages();detachInlineViews();
        for(InlineImage state:inlineImages.values()) releaseInlineImage(state);
        inlineImages.clear();inlineImageBytes=0;inlineOwner=null;
    }

    private void pruneInlineImages(NativeThreadData.Snapshot snapshot){
        Set<String> keep=new HashSet<>();
        for(NativeThreadData.Message m:snapshot.messages) if(m.attachment!=null&&m.attachment.image()) keep.add(imageKey(m));
        Iterator<Map.Entry<String,InlineImage>> iterator=inlineImages.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String,InlineImage> entry=iterator.next();
            if(!keep.contains(entry.getKey())){releaseInlineImage(entry.getValue());iterator.remove();}
        }
    }

    /**
     * Both checks are needed. The reference comparison rejects a result for an entry that was
     * pruned and then re-created under the same key, even when generation and owner still match.
     */
    private boolean currentInline(String key,InlineImage state,Object owner,int generation){
        if(closed||!active||returning||generation!=inlineGeneration||owner!=inlineOwner||!model.currentImage(owner,state.message)) return false;
        return inlineImages.get(key)==state;
    }

    // Starts loads for visible bubbles, at most two at a time.
    private void loadVisibleImages(){
        // No inline loads start while an overlay is open, while restoring, or without an owner.
        if(closed||!active||returning||restoring||!overlayKind.isEmpty()||inlineOwner==null) return;
        // In-flight loads are counted across all entries, not just visible ones, so the limit of
        // two holds overall.
        int loading=0;for(InlineImage state:inlineImages.values()) if(state.loading) loading++;
        // A copy is iterated so changes to inlineViews during a request cannot break the loop.
        for(Map.Entry<String,ImageBubble> view:new ArrayList<>(inlineViews.entrySet())){
            if(loading>=2) return;
            InlineImage state=inlineImages.get(view.getKey());Rect visible=new Rect();
            // getGlobalVisibleRect is false for off-screen bubbles. Loaded or failed entries are
            // skipped.
            if(state==null||state.loading||state.bitmap!=null||state.failure!=null||!view.getValue().getGlobalVisibleRect(visible)) continue;
            requestInlineImage(view.getKey(),state);loading++;
        }
    }

    private void requestInlineImage(String key,InlineImage state){
        Object owner=inlineOwner;int generation=inlineGeneration;if(owner==null||closed||!active||returning||state.loading||!model.currentImage(owner,state.message)) return;
        state.loading=true;state.failure=null;updateInlineView(key);
        model.readImageBytes(owner,state.message,(bytes,failure)->{
            if(!currentInline(key,state,owner,generation)){if(bytes!=null)Arrays.fill(bytes,(byte)0);return;}
            if(failure!=null){state.loading=false;state.failure=failure;updateInlineView(key);scheduleRead();return;}
            // Decoding runs on the single image thread. The result is posted back, and
            // currentInline is checked again because state may have changed during the decode.
            images.execute(()->{
                Bitmap bitmap=decodeThumbnail(bytes);
                post(()->{
                    if(!currentInline(key,state,owner,generation)){if(bitmap!=null)bitmap.recycle();return;}
                    state.loading=false;
                    // A null decode becomes failure code 0 "image_unavailable", so the bubble is
                    // not requested again by loadVisibleImages.
                    if(bitmap==null){state.failure=new NativeThreadData.Failure(0,"image_unavailable");updateInlineView(key);}
                    else{state.bitmap=bitmap;inlineImageBytes+=bitmap.getAllocationByteCount();trimInlineImages(key);updateInlineView(key);}
                    scheduleRead();
                });
            });
        });
    }

    // Evicts least recently used bitmaps, other than the given one, until the cache is within 8 MiB.
    private void trimInlineImages(String active){
        // The entry just loaded is skipped, so it stays even if it alone exceeds 8 MiB. When no
        // other bitmap is left, the loop returns with the total still over budget.
        while(inlineImageBytes>8388608L){
            String candidate=null;
            // The first entry with a bitmap in access order is the least recently used one.
            for(Map.Entry<String,InlineImage> entry:inlineImages.entrySet()) if(!entry.getKey().equals(active)&&entry.getValue().bitmap!=null){candidate=entry.getKey();break;}
            if(candidate==null) return;
            InlineImage state=inlineImages.get(candidate);ImageBubble view=inlineViews.get(candidate);
            if(view!=null) view.image.setImageDrawable(null);releaseInlineImage(state);if(view!=null)updateInlineView(candidate);
        }
    }

    // Rebinds a bubble and keeps the transcript anchored to the bottom or to the first visible message.
    private void updateInlineView(String key){
        ImageBubble image=inlineViews.get(key);if(image==null) return;
        int position=transcript.getScrollY();int viewport=viewportVersion,layoutToken=renderVersion,inlineToken=++inlineLayoutVersion;
        // In "latest" mode, a transcript within 60dp of its end counts as attached and is kept
        // pinned to the bottom.
        boolean latest=model.snapshot().historyMode.equals("latest"),bottomAttached=latest&&(transcriptRows.getHeight()-transcript.getHeight()-position)<dp(60);
        String anchorId="";int anchorOffset=0;
        // The anchor is the first message whose bottom is below the scroll top. The offset is the
        // distance from that message's top to the scroll position.
        for(Map.Entry<String,View> message:messageViews.entrySet()) if(message.getValue().getBottom()>position){anchorId=message.getKey();anchorOffset=position-message.getValue().getTop();break;}
        boolean wasRestoring=restoring;image.bind();
        final String finalAnchorId=anchorId;final boolean finalBottom=bottomAttached;final int finalAnchorOffset=anchorOffset;
        // The two posts let the relayout caused by bind() finish before the scroll position is
        // restored.
        post(()->post(()->{
            // The restore is dropped if the user scrolled meanwhile, if a newer render, viewport
            // or inline update happened, or if the snapshot was taken while restoring.
            if(closed||!active||returning||wasRestoring||layoutToken!=renderVersion||viewport!=viewportVersion||inlineToken!=inlineLayoutVersion||transcript.getScrollY()!=position) return;
            View anchor=messageViews.get(finalAnchorId);if(finalBottom) transcript.scrollTo(0,transcriptRows.getHeight());else if(anchor!=null) transcript.scrollTo(0,anchor.getTop()+finalAnchorOffset);modelPosition();scheduleRead();
        }));
    }

    private void openImage(NativeThreadData.Message m){
        hideKeyboard();setTool("");openOverlay("attachment",copy("图片附件","Image attachment"));overlayBody.addView(attachmentWords(m.attachment));
        ImageView preview=new PreviewImage();preview.setAdjustViewBounds(true);preview.setScaleType(ImageView.ScaleType.FIT_CENTER);preview.setContentDescription(m.attachment.name);preview.setVisibility(GONE);spaceAdd(overlayBody,preview,20);
        TextView note=note(copy("正在读取图片…","Loading image…"));spaceAdd(overlayBody,note,20);TextView retry=button(copy("重试","Retry"),false,()->openImage(m));retry.setVisibility(GONE);LinearLayout.LayoutParams retryParams=new LinearLayout.LayoutParams(-2,-2);retryParams.topMargin=dp(20);overlayBody.addView(retry,retryParams);TextView download=button(copy("下载","Download"),false,()->saveAttachment(m));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,-2);params.topMargin=dp(20);overlayBody.addView(download,params);
        // The overlay version and identity key are captured here. A result arriving after the
        // overlay changed or the identity switched is dropped.
        int version=overlayVersion;String key=identityKey;model.readAttachment(m,(file,failure)->{
            if(!validOverlay(version,"attachment",key)) return;if(failure!=null){note.setText(errorCopy(failure));retry.setVisibility(VISIBLE);return;}
            // The old preview is recycled only once a new bitmap has decoded. A failed decode
            // keeps the overlay usable through retry or download.
            images.execute(()->{Bitmap bitmap=decodeImage(file,2048);post(()->{if(!validOverlay(version,"attachment",key)){if(bitmap!=null)bitmap.recycle();return;}if(bitmap==null){note.setText(copy("图片暂时无法显示，请重试或下载。","Could not display this image. Retry or download it."));retry.setVisibility(VISIBLE);return;}recyclePreview();previewBitmap=bitmap;preview.setImageBitmap(bitmap);preview.setVisibility(VISIBLE);note.setText("");note.setVisibility(GONE);});});
        });
    }
    private LinearLayout attachmentWords(NativeThreadData.Attachment attachment){LinearLayout words=column(true);words.addView(text(attachment.name,14,700,strong,18.9f));spaceAdd(words,text(fileSize(attachment.size),12,400,muted,16.2f),2);return words;}
    /**
     * Example: 5000x3000 with limit 2048 tries samples 1, 2 and 4 and decodes at 1250x750.
     */
    private Bitmap decodeImage(File file,int limit){try{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getAbsolutePath(),bounds);BitmapFactory.Options options=new BitmapFactory.Options();int sample=1;while(bounds.outWidth/sample>limit||bounds.outHeight/sample>limit)sample*=2;options.inSampleSize=sample;return BitmapFactory.decodeFile(file.getAbsolutePath(),options);}catch(RuntimeException|OutOfMemoryError ignored){return null;}}
    private void clearDraftBitmap(){attachmentThumb.setImageDrawable(null);if(draftBitmap!=null&&!draftBitmap.isRecycled())draftBitmap.recycle();draftBitmap=null;}
    private void paintDraftImage(NativeThreadData.AttachmentDraft draft){
        boolean show=draft!=null&&draft.file!=null&&draft.mime.startsWith("image/")&&draft.stage.equals("ready");
        attachmentThumb.setVisibility(show?VISIBLE:GONE);
        // This assumes the thumbnail's parent is a LinearLayout whose second child holds the
        // words. The margin is reassigned only when it changes.
        LinearLayout words=(LinearLayout)((LinearLayout)attachmentThumb.getParent()).getChildAt(1);LinearLayout.LayoutParams wordParams=(LinearLayout.LayoutParams)words.getLayoutParams();
        int desiredMargin=show?dp(8):0;if(wordParams.leftMargin!=desiredMargin){wordParams.leftMargin=desiredMargin;words.setLayoutParams(wordParams);}
        // The same draft id is not decoded again. An empty id means no thumbnail is shown.
        String requested=show?draft.id:"";if(requested.equals(draftImageId))return;
        // Bumping the version invalidates any earlier decode still running, and the old bitmap is
        // released before the new decode starts.
        draftImageId=requested;int request=++draftImageVersion;clearDraftBitmap();if(!show)return;String key=identityKey;File file=draft.file;
        images.execute(()->{Bitmap bitmap=decodeImage(file,dp(76));post(()->{if(closed||request!=draftImageVersion||!key.equals(identityKey)||!requested.equals(draftImageId)){if(bitmap!=null)bitmap.recycle();return;}
        draftBitmap=bitmap;attachmentThumb.setImageBitmap(bitmap);});});
    }
    private boolean validOverlay(int version,String kind,String key){return !closed&&active&&!returning&&version==overlayVersion&&overlayKind.equals(kind)&&identityKey.equals(key);}
    private void recyclePreview(){if(previewBitmap!=null){previewBitmap.recycle();previewBitmap=null;}}

    private void openOverlay(String kind,String title){
        // Any existing overlay is closed immediately first. The version bump invalidates callbacks
        // started for earlier overlays.
        dismissMore();closeOverlay(true);paintedSearch=null;overlayKind=kind;overlayVersion++;model.visibleIncoming("",false,true);page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        overlay=new FrameLayout(activity);overlay.setBackgroundColor(color(route.light?"#471e2329":"#99000000"));overlay.setClickable(true);
        // The panel is at most 440dp wide and anchored to the right edge.
        overlayPage=new DragPage(true);overlayPage.setOrientation(LinearLayout.VERTICAL);overlayPage.setBackgroundColor(bg);overlay.addView(overlayPage,new FrameLayout.LayoutParams(Math.min(getWidth(),dp(440)),-1,Gravity.RIGHT));
        LinearLayout row=column(false);row.setGravity(Gravity.CENTER_VERTICAL);row.setMinimumHeight(dp(52));row.setPadding(dp(16),dp(3),dp(16),dp(3));LinearLayout.LayoutParams backParams=square();backParams.leftMargin=-dp(8);row.addView(icon(overlayKind.equals("peer")?"main-back":"back",copy("返回聊天","Back to chat"),()->back()),backParams);TextView label=text(title,17,700,strong,22.1f);if(Build.VERSION.SDK_INT>=28)label.setAccessibilityHeading(true);LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(0,-2,1f);labelParams.leftMargin=dp(8);row.addView(label,labelParams);
        bounded(overlayPage,row);View rule=new View(activity);rule.setBackgroundColor(line);overlayPage.addView(rule,new LinearLayout.LayoutParams(-1,dp(1)));
        overlayScroll=new ScrollView(activity);overlayBody=column(true);overlayBody.setPadding(dp(16),dp(20),dp(16),dp(20));FrameLayout.LayoutParams bodyParams=new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER_HORIZONTAL);overlayScroll.addView(overlayBody,bodyParams);overlayScroll.setOnScrollChangeListener((v,x,y,ox,oy)->{if(overlayKind.equals("peer")&&!profileRestoring)rememberProfilePosition();});overlayPage.addView(overlayScroll,new LinearLayout.LayoutParams(-1,0,1f));
        addView(overlay,new FrameLayout.LayoutParams(-1,-1));if(motion()&&active){overlayPage.setTranslationX(Math.min(getWidth(),dp(440)));overlayPage.animate().translationX(0).setDuration(220).setInterpolator(new PathInterpolator(.2f,.7f,.3f,1f)).start();}if(active)overlayPage.requestFocus();
    }
    /**
     * Fields are cleared right away so a new overlay can open while the old one animates out.
     * closingLayers counts layers still on screen. The main page is returned to accessibility only
     * when none remain. The preview bitmap is recycled only after its view is removed.
     */
    private void closeOverlay(boolean immediate){if(overlay==null)return;rememberProfilePosition();FrameLayout target=overlay;DragPage targetPage=overlayPage;Bitmap preview=previewBitmap;previewBitmap=null;paintedSearch=null;closingLayers++;target.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);disableTree(target);overlayVersion++;profileRender++;overlayKind="";overlay=null;overlayPage=null;overlayBody=null;overlayScroll=null;peerProductsView=null;paintedPeerProducts=null;paintedPeerFailure=null;profileRestoring=false;searchInput=null;searchResults=null;settingsStatus=null;bilingualSwitch=null;muteSwitch=null;hideKeyboard();Runnable remove=()->{removeView(target);closingLayers=Math.max(0,closingLayers-1);if(overlay==null&&closingLayers==0)page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);if(preview!=null&&!preview.isRecycled())preview.recycle();scheduleRead();};targetPage.animate().cancel();if(!immediate&&motion())targetPage.animate().translationX(targetPage.getWidth()).setDuration(220).setInterpolator(new PathInterpolator(.4f,0f,.68f,1f)).withEndAction(remove).start();else remove.run();}
    private void disableTree(View view){view.setEnabled(false);if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)disableTree(group.getChildAt(i));}}

    /**
     * Both callbacks are removed before reposting, so rapid calls collapse into a single check 120
     * ms after the last call. Nothing stays pending while the screen is inactive or closed.
     */
    private void scheduleRead() {
        removeCallbacks(checkRead);
        removeCallbacks(loadInlineImages);
        if (active && !closed) {
            postDelayed(checkRead, 120);
            postDelayed(loadInlineImages, 120);
        }
    }

    /**
     * Any state that hides or blocks the thread (overlay, open menu, picker, lost window focus,
     * not visible, locked, or history not at "latest") sends one cleared report with an empty
     * range and a final flag of true.
     */
    private void reportVisible() {
        NativeThreadData.Snapshot value = model.snapshot();
        String range;
        if (!active || returning || settling || !overlayKind.isEmpty() || closingLayers > 0
                || moreMenu != null || picking || !hasWindowFocus() || getVisibility() != VISIBLE
                || !value.unlocked()) range = "";
        else if (!value.historyMode.equals("latest")) range = "";
        else {
            // The newest incoming message counts as read only when enough of it is on screen.
            NativeThreadData.Message found = null;
            // The last non-own entry wins because later entries overwrite earlier ones.
            for (NativeThreadData.Message message : value.latest) if (!message.own) found = message;
            // With no incoming message in the latest list, nothing is reported at all, not even
            // the cleared report below.
            if (found == null) return;
            View row = messageViews.get(found.id);
            Rect rect = new Rect();
            // The visible rect must be at least 24dp wide and 32dp tall. Rows smaller than that
            // count only when fully visible. At density 2, a 30px-tall row needs all 30px on
            // screen, while a tall row needs 64px.
            boolean visible = row != null && row.getGlobalVisibleRect(rect)
                    && rect.width() >= Math.min(dp(24), row.getWidth())
                    && rect.height() >= Math.min(dp(32), row.getHeight());
            // A per-message report passes false as the last flag; the cleared report below passes
            // true.
            model.visibleIncoming(found.id, visible, false);
            return;
        }
        model.visibleIncoming(range, false, true);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Window focus is one of the conditions in reportVisible, so gaining or losing it must
        // re-run the check.
        scheduleRead();
    }

    /**
     * The id is recorded even when its view is missing or not shown. A message view takes
     * precedence over a focus view registered under the same id.
     */
    private void restoreFocus(String id) {
        if (id == null || id.isEmpty()) return;
        focus = id;
        View target = messageViews.containsKey(id) ? messageViews.get(id) : focusViews.get(id);
        if (target != null && target.isShown()) {
            // This is true only during requestFocus, so focus callbacks fired by this call see it
            // set.
            editing = true;
            target.requestFocus();
            editing = false;
        }
    }

    private void bindFocus(View view, String id) {
        // Binding the same id again replaces the earlier view.
        focusViews.put(id, view);
        view.setOnFocusChangeListener((ignored, focused) -> { if (focused) { focus = id; modelPosition(); } });
    }

    /**
     * An empty value hides the banner, and lastError always mirrors what is shown.
     */
    private void localFeedback(String value) {
        lastError = value;
        feedback.setText(value);
        feedback.setVisibility(value.isEmpty() ? GONE : VISIBLE);
    }

    private String feedbackCopy(String code) {
        switch (code) {
            case "unlocking": return copy("正在解锁…", "Unlocking…");
            case "policy-changed": return copy("解锁费用已更新。请核对后再次确认。",
                    "The unlock fee changed. Review and confirm again.");
            case "pending-limit": return copy("请先处理未确认的发送记录。",
                    "Resolve the unconfirmed sends first.");
            case "no-more-messages": return copy("没有更多消息。", "No more messages.");
            case "preferences-saved": return copy("设置已保存。", "Settings saved.");
            case "preferences-conflict":
                return copy("其他设备已修改设置，请核对后再操作。",
                        "Another device changed these settings. Review them before changing them.");
            case "refresh-failed": return copy("暂时无法刷新，已保留当前消息。",
                    "Could not refresh. Your current messages are retained.");
            case "draft-conflict":
                return copy("已保留当前会话草稿，请核对后发送。",
                        "Your existing conversation draft is retained. Review it before sending.");
            // Unknown codes map to an empty string, which hides the banner when passed to
            // localFeedback.
            default: return "";
        }
    }

    private String errorCopy(NativeThreadData.Failure failure) {
        if (failure == null) return copy("暂未确认操作结果，请重试。", "The result could not be confirmed. Try again.");
        // The auth check comes before the code switch, so an expired session shows the sign-in
        // message whatever its code.
        if (failure.auth()) return copy("登录会话已失效，请重新登录。",
                "Your session expired. Sign in again.");
        switch (failure.code) {
            case "insufficient_balance":
            case "insufficient_funds":
            case "insufficient_no1":
                return copy("NO1 余额不足。", "Insufficient NO1 balance.");
            case "invalid_message":
            case "invalid_text":
                return copy("请检查消息内容和长度。", "Check your message and its length.");
            case "invalid_chat_reply":
            case "reply_target_unavailable":
            case "invalid_reply_target":
                return copy("原消息已不可引用。请取消引用后重新发送。",
                        "The original message can no longer be quoted. Remove the quote and send again.");
            case "chat_attachment_too_large":
                return copy("单个附件最大为 10 MB。", "Each attachment can be up to 10 MB.");
            case "chat_attachment_quota_exceeded":
                return copy("会话附件容量已满。", "This conversation has reached its attachment limit.");
            case "invalid_chat_attachment":
            case "unsupported_chat_attachment_type":
                return copy("这份文件无法发送。请重新选择 JPG、PNG、WebP、PDF 或 TXT。",
                        "This file could not be sent. Choose a JPG, PNG, WebP, PDF or TXT file again.");
            case "send_receipt_unconfirmed":
                return copy("暂未收到发送回执。", "No send receipt yet.");
            case "chat_product_revision_conflict":
                return copy("商品已更新，请重新选择当前版本。",
                        "The product changed. Choose the current version.");
            case "chat_product_unavailable":
            case "chat_shop_unavailable":
                return copy("该商品当前不可分享，请重新选择。",
                        "This product can no longer be shared. Choose another.");
            default:
                return copy("暂未确认操作结果，请重试。",
                        "The result could not be confirmed. Try again.");
        }
    }

    private String copy(String zh, String en) { return route.chinese ? zh : en; }
    private int color(String value) { return Color.parseColor(value); }
    /**
     * The value is rounded to whole pixels. At density 2.75, dp(1) is 3 and dp(0.5f) is 1.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * This is false when the system animator duration scale is off.
     */
    private boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }

    // Caps the measured width so content stays readable on wide screens.
    private class BoundedColumn extends LinearLayout {
        BoundedColumn() { super(activity); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int mode = MeasureSpec.getMode(widthSpec);
            int size = MeasureSpec.getSize(widthSpec);
            // UNSPECIFIED specs pass through unchanged; EXACTLY and AT_MOST keep their mode but
            // are clamped. At density 3 the cap is 2160px, so an exact 2400px spec becomes exactly
            // 2160px.
            int bounded = mode != MeasureSpec.UNSPECIFIED && size > dp(MAX_CONTENT_WIDTH_DP)
                    ? MeasureSpec.makeMeasureSpec(dp(MAX_CONTENT_WIDTH_DP), mode) : widthSpec;
            super.onMeasure(bounded, heightSpec);
        }
    }

    private LinearLayout column(boolean vertical) {
        LinearLayout value = new BoundedColumn();
        value.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return value;
    }

    private void bounded(LinearLayout parent, android.view.View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This centers a capped column inside a wider parent.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(child, params);
    }

    private LinearLayout.LayoutParams square() {
        return new LinearLayout.LayoutParams(dp(44), dp(44));
    }

    private void spaceAdd(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    private void naturalAdd(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    private void addText(LinearLayout parent, String value, float size, int weight, int color, int top) {
        // The line height is 1.4 times the text size, so 14sp text gets 19.6.
        spaceAdd(parent, text(value, size, weight, color, size * 1.4f), top);
    }

    private TextView text(String value, float size, int weight, int color, float line) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTypeface(font);
        view.setFontVariationSettings("'wght' " + weight);
        // Tabular figures keep digits the same width so numbers line up.
        view.setFontFeatureSettings("'tnum'");
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        // Without this, glyphs from fallback fonts could make a line taller than the fixed line
        // height.
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
        view.lineHeight(line);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView note(String value) {
        return text(value, 13, 500, muted, 19.5f);
    }

    private void styleInput(EditText view) {
        view.setTextSize(16);
        view.setTypeface(font);
        view.setTextColor(strong);
        view.setHintTextColor(muted);
        view.setIncludeFontPadding(false);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        view.setMinHeight(dp(48));
        view.setBackground(outline(bg, 12, color(route.light ? "#7b8493" : "#414a58")));
    }

    private void composerTextMetrics() {
        input.setTextSize(16);
        input.setTypeface(font);
        input.setFontVariationSettings("'wght' 620");
        if (Build.VERSION.SDK_INT >= 28) input.setFallbackLineSpacing(false);
        // The paint is copied after size, typeface and weight are set, so the metrics match what
        // is drawn. Measuring earlier would give the wrong spacing.
        Paint.FontMetricsInt metrics = new Paint(input.getPaint()).getFontMetricsInt();
        float target = 22.4f * getResources().getDisplayMetrics().scaledDensity;
        // The extra spacing fills the natural height (descent minus a negative ascent) up to
        // 22.4sp. At scaledDensity 2 the target is 44.8px, so a 38px font line gets 6.8px added.
        input.setLineSpacing(target - (metrics.descent - metrics.ascent), 1f);
    }

    private GradientDrawable shape(int color, int radius, boolean border) {
        return outline(color, radius, border ? line : 0);
    }

    private GradientDrawable outline(int color, int radius, int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        // A stroke of 0 means no border, so Color.TRANSPARENT cannot be used as a border color.
        // The width is kept at 1px or more on low densities.
        if (stroke != 0) value.setStroke(Math.max(1, dp(1)), stroke);
        return value;
    }

    private Drawable ruleBackground() {
        return new Drawable() {
            private final Paint paint = new Paint();
            @Override public void draw(Canvas canvas) {
                paint.setColor(bg);
                canvas.drawRect(getBounds(), paint);
                paint.setColor(line);
                // At density 0.75, dp(0.5f) rounds to 0, so the max keeps the hairline visible.
                canvas.drawRect(0, 0, getBounds().width(), Math.max(1, dp(0.5f)), paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            // This reports OPAQUE because bg fills the whole bounds first.
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    private Drawable composerRule() {
        return new Drawable() {
            private final Paint paint = new Paint();
            @Override public void draw(Canvas canvas) {
                paint.setColor(bg);
                canvas.drawRect(getBounds(), paint);
                paint.setColor(line);
                canvas.drawRect(0, 0, getBounds().width(), dp(1), paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    private Drawable bottomRuleBackground() {
        return new Drawable() {
            private final Paint paint = new Paint();
            @Override public void draw(Canvas canvas) {
                paint.setColor(bg);
                canvas.drawRect(getBounds(), paint);
                paint.setColor(line);
                canvas.drawRect(0, getBounds().height() - Math.max(1, dp(1)),
                        getBounds().width(), getBounds().height(), paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    private Drawable thinRule(boolean bottom) {
        return new Drawable() {
            private final Paint paint = new Paint();
            @Override public void draw(Canvas canvas) {
                paint.setColor(line);
                float y = bottom ? getBounds().height() - dp(1) : 0;
                canvas.drawRect(0, y, getBounds().width(), y + dp(1), paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            // Only a line is painted and the rest stays clear, so this is not opaque.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    private void press(View view, int radius) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so focus outranks pressed. The empty
        // state set must stay last as the fallback.
        states.addState(new int[]{android.R.attr.state_focused},
                outline(bg, radius, strong));
        states.addState(new int[]{android.R.attr.state_pressed}, shape(panelColor, radius, false));
        states.addState(new int[]{}, shape(bg, radius, false));
        view.setBackground(states);
        view.setFocusable(true);
    }

    private void transparentPress(View view, int radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, outline(Color.TRANSPARENT, radius, yellow));
        states.addState(new int[]{}, shape(Color.TRANSPARENT, radius, false));
        view.setBackground(states);
        view.setFocusable(true);
    }

    private TextView button(String label, boolean primary, Runnable action) {
        TextView view = text(label, 14, 650, primary ? color("#181a20") : strong, 18.2f);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setMinWidth(dp(44));
        view.setMinHeight(dp(primary ? 48 : 44));
        // A 999dp radius turns any practical height into a pill.
        view.setBackground(shape(primary ? yellow : bg, 999, !primary));
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Accessibility services announce this view as a button, not as text.
                info.setClassName(Button.class.getName());
            }
        });
        return view;
    }

    private TextView flat(String label, Runnable action) {
        TextView view = button(label, false, action);
        press(view, 8);
        view.setTextColor(muted);
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        return view;
    }

    private TextView sendAction(String label, Runnable action) {
        TextView view = flat(label, action);
        view.setTextSize(12);
        ((NativeAccountScreen.FontText) view).lineHeight(15.6f);
        view.setTextColor(bodyInk);
        view.setPadding(dp(7), dp(8), dp(7), dp(8));
        // This replaces the background that flat set through press.
        transparentPress(view, 999);
        return view;
    }

    private TextView settingAction(String label, Runnable action) {
        TextView view = flat(label, action);
        view.setTextSize(13);
        ((NativeAccountScreen.FontText) view).lineHeight(16.9f);
        view.setTextColor(bodyInk);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }

    private View icon(String glyph, String label, Runnable action) {
        // The "send" glyph gets the same dark ink as primary button labels.
        Icon view = new Icon(glyph, glyph.equals("send") ? color("#181a20") : strong);
        view.setContentDescription(label);
        press(view, 999);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    private Icon glyph(String kind, int color) {
        Icon icon = new Icon(kind, color);
        // The glyph is decorative here; the adjacent label carries the meaning.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    private View toolEntry(String iconKind, String label, Runnable action) {
        LinearLayout row = column(false);
        row.setMinimumHeight(dp(44));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.addView(glyph(iconKind, strong), new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView value = text(label, 14, 650, bodyInk, 18.2f);
        // Zero width with weight 1 lets the label take all remaining width after the icon.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(10);
        row.addView(value, params);
        press(row, 8);
        row.setOnClickListener(ignored -> action.run());
        return row;
    }

    private LinearLayout productCopy(NativeThreadData.Product product) {
        LinearLayout value = column(false);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setPadding(0, dp(4), 0, dp(4));
        Icon icon = glyph("product", muted);
        icon.drawingSize = 19;
        value.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout copy = column(true);
        copy.addView(text(copy("商品", "Product"), 12, 400, muted, 16.2f));
        spaceAdd(copy, text(product.title(route.chinese), 14, 700, strong, 19.6f), 3);
        String price = productPrice(product);
        if (!price.isEmpty()) spaceAdd(copy, text(price, 12, 400, muted, 16.2f), 3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(8);
        value.addView(copy, params);
        return value;
    }

    private String productPrice(NativeThreadData.Product product) {
        // With no price, quote-mode products show "On request". Others return an empty string, and
        // the price row is then omitted.
        if (product.price.isEmpty()) return product.orderMode.equals("quote") ? copy("按需求报价", "On request") : "";
        // A price of "12" with no unit yields "12 USD".
        return product.price + " USD" + (product.unit.isEmpty() ? "" : " " + unit(product.unit));
    }

    private String unit(String cjk){
        if(route.chinese)return cjk;
        if(cjk.equals("/ 月"))return "/ month";
        if(cjk.equals("/ 年"))return "/ year";
        if(cjk.equals("/ 项目"))return "/ project";
        if(cjk.equals("/ 件"))return "/ item";
        if(cjk.equals("按量报价"))return "By volume";
        // In English, any unit not listed maps to "", so the Chinese text is never shown.
        return "";
    }
    private View quote(NativeThreadData.Reply reply){
        LinearLayout layout=column(true);
        layout.setPadding(dp(10),dp(4),dp(8),dp(4));
        layout.setBackground(new Drawable(){
            Paint paint=new Paint();
            @Override public void draw(Canvas canvas){
                paint.setColor(yellow);
                // Draws only a 2dp yellow bar down the left edge; alpha and colour filter requests
                // are ignored.
                canvas.drawRect(0,0,dp(2),getBounds().height(),paint);
            }
            @Override public void setAlpha(int alpha){}
            @Override public void setColorFilter(ColorFilter filter){}
            @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        });
        layout.addView(text(replyAuthor(reply),12,650,muted,16.2f));
        TextView excerpt=text(replyExcerpt(reply),12,400,bodyInk,16.2f);
        excerpt.setMaxLines(2);excerpt.setEllipsize(TextUtils.TruncateAt.END);
        spaceAdd(layout,excerpt,2);
        layout.setFocusable(true);
        layout.setContentDescription(copy("定位引用的原消息 ","Find quoted message ")+replyLabel(reply));
        return layout;
    }
    private String replyAuthor(NativeThreadData.Reply reply){
        return reply.own?copy("引用你的消息","Your message"):copy("引用对方的消息","Other participant’s message");
    }
    private String replyExcerpt(NativeThreadData.Reply reply){
        return reply.kind.equals("text")?reply.text:reply.kind.equals("attachment")?copy("附件","Attachment"):(reply.available?copy("商品卡片","Product card"):copy("商品当前不可用","Product unavailable"));
    }
    private String replyLabel(NativeThreadData.Reply reply){
        return replyAuthor(reply)+"\n"+replyExcerpt(reply);
    }
    static String avatarMark(String avatar,String display){
        return "orbit".equals(avatar)?"◉":"spark".equals(avatar)?"✦":"wave".equals(avatar)?"≈":
            display==null||display.isEmpty()?"":display.substring(0,display.offsetByCodePoints(0,1)).toUpperCase(Locale.ROOT);
    }
    private View avatar(NativeThreadData.Peer peer,int size){
        String mark=avatarMark(peer.avatarId,peer.displayName);
        View face;
        if(mark.isEmpty()){
            FrameLayout fallback=new FrameLayout(activity);
            fallback.setBackground(shape(panelColor,999,false));
            fallback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            fallback.addView(glyph("user",muted),new FrameLayout.LayoutParams(dp(size==56?26:18),dp(size==56?26:18),Gravity.CENTER));
            face=fallback;
        }else{
            TextView fallback=text(mark,size==56?22:14,680,strong,size==56?28:20);
            fallback.setGravity(Gravity.CENTER);fallback.setBackground(shape(panelColor,999,false));
            fallback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            face=fallback;
        }
        FrameLayout wrap=new FrameLayout(activity);
        wrap.setClipChildren(false);
        wrap.addView(face,new FrameLayout.LayoutParams(-1,-1));
        if(peerOnline)wrap.addView(NativePresence.dot(activity,route.light,bg,2),new FrameLayout.LayoutParams(dp(9),dp(9),Gravity.BOTTOM|Gravity.RIGHT));
        return wrap;
    }
    private String country(String code){
        String name=new Locale("",code).getDisplayCountry(route.chinese?Locale.CHINA:Locale.ENGLISH);
        return name.isEmpty()?code:name;
    }
    private String fileSize(long bytes){
        // KB rounds up and MB keeps one decimal. For example 1025 → "2 KB", 1572864 → "1.5 MB",
        // and 1048575 → "1024 KB".
        return bytes<1024?bytes+" B":bytes<1048576?((bytes+1023)/1024)+" KB":String.format(Locale.ROOT,"%.1f MB",bytes/1048576.0);
    }
    private String time(long time){return new SimpleDateFormat(route.chinese?"HH:mm":"hh:mm a",route.chinese?Locale.CHINA:Locale.ENGLISH).format(new Date(time));}
    private String date(long time){return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,route.chinese?Locale.CHINA:Locale.ENGLISH).format(new Date(time));}
    private String expiryCopy(long expires){
        // Rounds up to whole minutes and never goes below zero. For example 61 s left → 2 → "0h
        // 2m"; a past deadline gives 0, which shows the status message.
        long minutes=Math.max(0,(long)Math.ceil((expires-System.currentTimeMillis())/60000.0));
        return minutes==0?copy("等待时间已到，正在核对状态。","The deadline has passed. Checking status."):
            copy("剩余 "+(minutes/60)+" 小时 "+(minutes%60)+" 分钟",(minutes/60)+"h "+(minutes%60)+"m remaining");
    }
    private Drawable fixedIcon(String name,int color){
        // mutate() keeps the tint from affecting other users of the same drawable resource.
        Drawable drawable=getResources().getDrawable(iconResource(name),activity.getTheme()).mutate();
        drawable.setTint(color);
        return drawable;
    }
    static int iconResource(String name){
        switch(name){
            case "main-back": return R.drawable.no1_thread_main_back;
            case "back": return R.drawable.no1_thread_back;
            case "close": return R.drawable.no1_thread_close;
            case "plus": return R.drawable.no1_thread_plus;
            case "more": return R.drawable.no1_thread_more;
            case "emoji": return R.drawable.no1_thread_emoji;
            case "keyboard": return R.drawable.no1_thread_keyboard;
            case "product": return R.drawable.no1_thread_product;
            case "attachment": return R.drawable.no1_thread_attachment;
            case "download": return R.drawable.no1_thread_download;
            case "image": return R.drawable.no1_thread_image;
            case "reply": return R.drawable.no1_thread_reply;
            case "search": return R.drawable.no1_thread_search;
            case "refresh": return R.drawable.no1_thread_refresh;
            case "user": return R.drawable.no1_thread_user;
            // Icon.onDraw reaches this, so an unlisted name throws while drawing.
            default: throw new IllegalArgumentException("Unknown fixed C19 icon: "+name);
        }
    }
    /**
     * Hit-tests whether the point, in this view's own coordinates, lands on something that
     * consumes touches: an EditText, a clickable or long-clickable view, or selectable text.
     * Hidden views and points outside the bounds never count.
     */
    private boolean interactive(View view,float x,float y){
        if(view.getVisibility()!=View.VISIBLE||x<0||y<0||x>=view.getWidth()||y>=view.getHeight())return false;
        if(view instanceof EditText||view.isClickable()||view.isLongClickable()||(view instanceof TextView&&((TextView)view).isTextSelectable()))
            return true;
        if(view instanceof ViewGroup){
            ViewGroup group=(ViewGroup)view;
            // Children are walked last to first so the one drawn on top is checked first. Each
            // point is shifted by the parent's scroll and the child's position and translation
            // into that child's coordinates.
            for(int index=group.getChildCount()-1;index>=0;index--){
                View child=group.getChildAt(index);
                if(interactive(child,x+group.getScrollX()-child.getLeft()-child.getTranslationX(),
                    y+group.getScrollY()-child.getTop()-child.getTranslationY()))return true;
            }
        }
        return false;
    }

    private final class DragPage extends LinearLayout{
        final boolean local;boolean candidate;boolean dragging;float startX,startY;int pointer;
        DragPage(boolean local){super(activity);this.local=local;setFocusable(true);setFocusableInTouchMode(true);}
        @Override public boolean dispatchTouchEvent(MotionEvent event){
            // Computed before super dispatch because onTouchEvent clears candidate on ACTION_UP,
            // so reading it afterwards would never see a tap. A tap is an up within 8dp of the
            // down on a non-interactive spot with no drag, and it dismisses the keyboard and any
            // open tool.
            boolean pureTap=event.getActionMasked()==MotionEvent.ACTION_UP&&candidate&&!dragging&&
                Math.abs(event.getRawX()-startX)<dp(8)&&Math.abs(event.getRawY()-startY)<dp(8);
            boolean result=super.dispatchTouchEvent(event);
            if(pureTap&&!closed){
                hideKeyboard();input.clearFocus();
                if(!tool.isEmpty())setTool("");
            }
            return result;
        }
        @Override public boolean onInterceptTouchEvent(MotionEvent e){
            if(!isEnabled())return true;
            int action=e.getActionMasked();
            if(action==MotionEvent.ACTION_DOWN){
                animate().cancel();
                startX=e.getRawX();startY=e.getRawY();pointer=e.getPointerId(0);dragging=false;
                // A swipe may start only on empty space and only while no return or settle
                // animation is running. Returning false on ACTION_DOWN lets children still receive
                // the full gesture.
                candidate=!returning&&!settling&&!interactive(this,e.getX(),e.getY());
                // A non-local page asks the model to refresh the background once per wait. The
                // drag cannot begin until backgroundReady is set again.
                if(candidate&&!local&&active&&!backgroundWaiting){
                    backgroundReady=false;backgroundWaiting=true;model.requestReturn("refresh-background",null);
                }
                return false;
            }
            // A second finger or a change of pointer id drops the candidate for the rest of the
            // gesture.
            if(action==MotionEvent.ACTION_CANCEL||e.getPointerCount()!=1||e.getPointerId(0)!=pointer){
                candidate=false;return false;
            }
            if(action==MotionEvent.ACTION_MOVE&&candidate){
                float x=e.getRawX()-startX,y=Math.abs(e.getRawY()-startY);
                // Leftward movement past 10dp, or vertical movement past 10dp that is at least as
                // large as the horizontal, gives up the swipe.
                if(x<-dp(10)||(y>dp(10)&&y>=Math.abs(x))){candidate=false;return false;}
                // Intercepts once the finger is at least 12dp right and the horizontal is at least
                // 1.4 times the vertical. For example 14dp right and 9dp down qualifies, since 14
                // ≥ 12.6.
                if(x>=dp(12)&&x>=y*1.4f&&(local||backgroundReady)){dragging=true;getParent().requestDisallowInterceptTouchEvent(true);return true;}
            }
            return false;
        }
        @Override public boolean onTouchEvent(MotionEvent e){
            if(!isEnabled())return true;
            int action=e.getActionMasked();
            if(e.getPointerCount()!=1||e.getPointerId(0)!=pointer||action==MotionEvent.ACTION_CANCEL){reset();return true;}
            // The page follows the finger but stays between 0 and its own width.
            if(action==MotionEvent.ACTION_MOVE&&dragging){setTranslationX(Math.min(getWidth(),Math.max(0,e.getRawX()-startX)));return true;}
            if(action!=MotionEvent.ACTION_UP)return true;
            float x=e.getRawX()-startX,y=Math.abs(e.getRawY()-startY);
            // Release commits at 68dp or more to the right with a horizontal of at least 1.5 times
            // the vertical.
            if(dragging&&x>=dp(68)&&x>=y*1.5f){
                // When the keyboard, a tool or the picker is open, the swipe closes that first and
                // snaps the page back instead of navigating.
                if(local)dismissOverlay();else if(imeVisible||!tool.isEmpty()||picking){back();reset();}else navigate("back",null);
            }else if(!dragging&&candidate){hideKeyboard();input.clearFocus();if(!tool.isEmpty())setTool("");}
            else reset();
            dragging=candidate=false;
            return true;
        }
        private void reset(){
            dragging=candidate=false;animate().cancel();
            // Snaps back at once when motion() is false; otherwise it animates back over 190ms.
            if(!motion())setTranslationX(0);
            else animate().translationX(0).setDuration(190)
                .setInterpolator(new PathInterpolator(0.23f,1f,0.32f,1f)).start();
        }
    }

    private final class ThreadHead extends BoundedColumn{
        private boolean stacked;private int toolbarHeight,spacing;
        private ThreadHead(){super();}
        @Override protected void onMeasure(int width,int height){
            float widthDp=MeasureSpec.getSize(width)/getResources().getDisplayMetrics().density;
            // This writes the outer compactHead on every measure, so it follows the latest header
            // width: 390dp or less is compact.
            compactHead=widthDp<=390f;
            int gutter=widthDp>720f?24:compactHead?10:16;
            int gap=compactHead?4:8;
            setPadding(dp(gutter),dp(3),dp(gutter),dp(3));
            for(int index=0;index<getChildCount();index++)
                ((LayoutParams)getChildAt(index).getLayoutParams()).leftMargin=dp(index==0?-8:gap);
            if(transcriptRows!=null)transcriptRows.setPadding(dp(widthDp>720f?27:19),dp(12),
                dp(widthDp>720f?27:19),dp(12));
            if(dock!=null)dock.setPadding(dp(widthDp>720f?24:16),0,dp(widthDp>720f?24:16),0);
            // At a font scale of 1.5 or more the header uses two rows: the toolbar, at least 44dp
            // tall, and below it peerButton at full width.
            stacked=getResources().getConfiguration().fontScale>=1.5f;
            if(!stacked){super.onMeasure(width,height);return;}
            int limit=Math.min(MeasureSpec.getSize(width),dp(720));
            toolbarHeight=dp(44);spacing=dp(gap);
            for(int index=0;index<getChildCount();index++){
                View child=getChildAt(index);
                if(child!=peerButton&&child.getVisibility()!=GONE){
                    measureChildWithMargins(child,MeasureSpec.makeMeasureSpec(limit,MeasureSpec.EXACTLY),0,
                        MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),0);
                    toolbarHeight=Math.max(toolbarHeight,child.getMeasuredHeight());
                }
            }
            peerButton.measure(MeasureSpec.makeMeasureSpec(
                Math.max(0,limit-getPaddingLeft()-getPaddingRight()),MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(limit,resolveSize(getPaddingTop()+toolbarHeight+spacing+
                peerButton.getMeasuredHeight()+getPaddingBottom(),height));
        }
        @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){
            if(!stacked){super.onLayout(changed,left,top,right,bottom);return;}
            int y=getPaddingTop();
            int startX=getPaddingLeft()-dp(8);
            int backY=y+(toolbarHeight-backButton.getMeasuredHeight())/2;
            backButton.layout(startX,backY,startX+backButton.getMeasuredWidth(),backY+backButton.getMeasuredHeight());
            int rightEdge=getWidth()-getPaddingRight();
            // Layout relies on children 0 and 1 being backButton and peerButton. Every later
            // visible child is placed right to left at the end of the toolbar row.
            for(int index=getChildCount()-1;index>=2;index--){
                View child=getChildAt(index);
                if(child.getVisibility()==GONE)continue;
                int childY=y+(toolbarHeight-child.getMeasuredHeight())/2;
                child.layout(rightEdge-child.getMeasuredWidth(),childY,rightEdge,childY+child.getMeasuredHeight());
                rightEdge-=child.getMeasuredWidth()+spacing;
            }
            int peerY=y+toolbarHeight+spacing;
            peerButton.layout(getPaddingLeft(),peerY,getWidth()-getPaddingRight(),peerY+peerButton.getMeasuredHeight());
        }
    }

    private final class Icon extends View{
        private Drawable vector;
        private int vectorInk;
        private String vectorName="";
        String name;int ink;float drawingSize=20;
        Icon(String name,int ink){
            super(activity);this.name=name;this.ink=ink;
            // Keeps a 44dp minimum touch target even though the glyph is 18 to 20dp.
            setMinimumWidth(dp(44));setMinimumHeight(dp(44));
            if(name.equals("more"))drawingSize=18;
        }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){
            super.onInitializeAccessibilityNodeInfo(info);
            if(isClickable())info.setClassName(Button.class.getName());
        }
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            // name and ink are mutable, so the drawable is rebuilt when either differs from the
            // cached one.
            if(vector==null||!vectorName.equals(name)||vectorInk!=ink){
                vectorName=name;vectorInk=ink;vector=fixedIcon(name,ink);
            }
            if(vector==null)return;
            int size=dp(drawingSize);int x=(getWidth()-size)/2;int y=(getHeight()-size)/2;
            // A disabled icon draws at half alpha.
            vector.setBounds(x,y,x+size,y+size);vector.setAlpha(isEnabled()?255:128);
            vector.draw(canvas);
        }
    }

    private final class ThumbnailImage extends ImageView {
        private final Path clip = new Path();

        ThumbnailImage() {
            super(activity);
            setAdjustViewBounds(true);
            setScaleType(ScaleType.FIT_CENTER);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Drawable drawable = getDrawable();
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // With no drawable the view collapses to 0x0, and the status text takes its place.
            if (drawable == null) {
                setMeasuredDimension(0, 0);
                return;
            }
            int[] size = thumbnailSize(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                width,
                dp(210));
            setMeasuredDimension(size[0], size[1]);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Clipping is bracketed by save/restoreToCount so the rounded clip doesn't leak into
            // later drawing.
            int save = canvas.save();
            clip.reset();
            clip.addRoundRect(
                new RectF(0, 0, getWidth(), getHeight()),
                dp(8), dp(8), Path.Direction.CW);
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private final class Toggle extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean checked;
        private float progress;
        private ValueAnimator animator;

        Toggle(String description, Runnable action) {
            super(activity);
            setContentDescription(description);
            setFocusable(true);
            setClickable(true);
            setOnClickListener(view -> action.run());
        }

        void value(boolean value) {
            // Setting the same value is ignored so a running animation isn't restarted.
            if (checked == value) return;
            checked = value;
            if (animator != null) animator.cancel();
            // With motion off, the state is applied immediately without an animator.
            if (!motion()) {
                progress = value ? 1 : 0;
                invalidate();
                return;
            }
            // Starts from the current progress, so reversing mid-animation continues from where
            // the thumb is instead of jumping.
            animator = ValueAnimator.ofFloat(progress, value ? 1 : 0);
            animator.setDuration(160L);
            animator.setInterpolator(new PathInterpolator(0.23f, 1f, 0.32f, 1f));
            animator.addUpdateListener(animation -> {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = dp(34), height = dp(20);
            float left = (getWidth() - width) / 2;
            float top = (getHeight() - height) / 2;
            RectF rect = new RectF(
                left + 0.5f, top + 0.5f,
                left + width - 0.5f, top + height - 0.5f);
            // Colours switch at the halfway point of the animation, not at its end.
            paint.setColor(progress > 0.5 ? yellow : bg);
            canvas.drawRoundRect(rect, dp(10), dp(10), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(progress > 0.5 ? yellow : muted);
            canvas.drawRoundRect(rect, dp(10), dp(10), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(progress > 0.5 ? color("#181a20") : muted);
            // The thumb centre moves from dp(10) to dp(24) within the dp(34) track, leaving dp(3)
            // around the dp(7)-radius thumb at both ends.
            canvas.drawCircle(left + dp(10) + dp(14) * progress, top + dp(10), dp(7), paint);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reported to accessibility services as a checkable Switch, so the checked state is
            // announced.
            info.setClassName(Switch.class.getName());
            info.setCheckable(true);
            info.setChecked(checked);
        }
    }

    private final class ImageBubble extends LinearLayout {
        final String key;
        final InlineImage entry;
        final ThumbnailImage image;
        final TextView status;
        final TextView retry;
        ImageBubble(String key, InlineImage entry) {
            super(activity);
            this.key = key;
            this.entry = entry;
            setOrientation(VERTICAL);
            setMinimumHeight(dp(44));
            image = new ThumbnailImage();
            image.setContentDescription(entry.message.attachment.name);
            addView(image, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            status = note("");
            status.setMinimumHeight(dp(44));
            status.setGravity(Gravity.CENTER_VERTICAL);
            addView(status);
            addView(attachmentWords(entry.message.attachment));
            retry = flat(copy("重试图片", "Retry image"), () -> {
                // Taps are ignored while picking. The constructor also sets the enabled state from
                // picking once.
                if (!picking) requestInlineImage(key, entry);
            });
            addView(retry);
            transparentPress(this, 8);
            setOnClickListener(view -> {
                if (!picking) openImage(entry.message);
            });
            setEnabled(!picking);
            setContentDescription(copy("预览图片 ", "Preview image ")
                + entry.message.attachment.name);
            bind();
        }

        void bind() {
            // A recycled bitmap is treated as not loaded, so it is never handed to the ImageView.
            boolean ready = entry.bitmap != null && !entry.bitmap.isRecycled();
            image.setImageBitmap(ready ? entry.bitmap : null);
            image.setVisibility(ready ? VISIBLE : GONE);
            status.setVisibility(ready ? GONE : VISIBLE);
            status.setText(entry.failure != null
                ? copy("图片暂时无法显示。", "Image unavailable.")
                : copy("正在读取图片…", "Loading image…"));
            // Retry shows only after a failure and stays disabled while a load runs or a pick is
            // open.
            retry.setVisibility(entry.failure != null ? VISIBLE : GONE);
            retry.setEnabled(!picking && !entry.loading);
        }
    }

    private final class SearchMeta extends LinearLayout {
        private final TextView author;
        private final TextView stamp;
        SearchMeta(String senderText, String dateText) {
            super(activity);
            author = text(senderText, 12, 500, muted, 15.6f);
            stamp = text(dateText, 12, 500, muted, 15.6f);
            addView(author, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            addView(stamp, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measured unconstrained to get each text's natural width before choosing an
            // orientation.
            author.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            stamp.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Stack author and date when they don't fit on one line.
            boolean vertical = author.getMeasuredWidth() + stamp.getMeasuredWidth()
                + dp(10) > MeasureSpec.getSize(widthMeasureSpec);
            if (getOrientation() != (vertical ? VERTICAL : HORIZONTAL)) {
                setOrientation(vertical ? VERTICAL : HORIZONTAL);
            }
            // Layout params are rewritten before super.onMeasure on every pass, because the
            // orientation can flip between passes.
            LayoutParams authorLayout = (LayoutParams) author.getLayoutParams();
            LayoutParams stampLayout = (LayoutParams) stamp.getLayoutParams();
            authorLayout.width = vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            authorLayout.weight = vertical ? 0 : 1;
            stampLayout.width = vertical
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
            stampLayout.leftMargin = vertical ? 0 : dp(10);
            stampLayout.topMargin = vertical ? dp(6) : 0;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final class MetaFlow extends ViewGroup {
        private final List<Rect> positions = new ArrayList<>();
        private int lastWidth;
        MetaFlow() { super(activity); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Keeps the whole measure spec, not just its size, because onLayout needs its mode.
            lastWidth = widthMeasureSpec;
            int available = MeasureSpec.getSize(widthMeasureSpec);
            positions.clear();
            int x = 0, y = 0, rowHeight = 0, used = 0, rowStart = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(
                    MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
                // The x > 0 test puts an item wider than the row on its own row instead of
                // producing empty rows. Items are spaced dp(8) apart and rows dp(4) apart.
                if (x > 0 && x + dp(8) + width > available) {
                    align(rowStart, positions.size(), available, x);
                    used = Math.max(used, x);
                    y += rowHeight + dp(4);
                    rowStart = positions.size();
                    x = 0;
                    rowHeight = 0;
                }
                if (x > 0) x += dp(8);
                positions.add(new Rect(x, y, x + width, y + height));
                rowHeight = Math.max(rowHeight, height);
                x += width;
            }
            // The last row is never closed inside the loop, so it is aligned and counted here.
            align(rowStart, positions.size(), available, x);
            used = Math.max(used, x);
            int measuredWidth = MeasureSpec.getMode(widthMeasureSpec)
                == MeasureSpec.EXACTLY ? available : Math.min(available, used);
            setMeasuredDimension(measuredWidth, y + rowHeight);
        }

        // Right-aligns a row and centers its items vertically.
        private void align(int start, int end, int available, int used) {
            int row = 0, offset = Math.max(0, available - used);
            for (int index = start; index < end; index++) {
                row = Math.max(row, positions.get(index).height());
            }
            for (int index = start; index < end; index++) {
                Rect position = positions.get(index);
                int dy = (row - position.height()) / 2;
                position.offset(offset, dy);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int contentWidth = getMeasuredWidth();
            for (int index = 0; index < positions.size(); index++) {
                Rect position = positions.get(index);
                int shift = 0;
                // Example: available 300 under AT_MOST, widest row 200, so the measured width is
                // 200 and shift is 100. A 150-wide row gets offset 150, then lands at 50..200.
                if (MeasureSpec.getMode(lastWidth) == MeasureSpec.AT_MOST) {
                    shift = Math.max(0, MeasureSpec.getSize(lastWidth) - contentWidth);
                }
                getChildAt(index).layout(
                    position.left - shift,
                    position.top,
                    position.right - shift,
                    position.bottom);
            }
        }
    }

    private final class PeerLabel extends LinearLayout {
        private final TextView name;
        private final TextView country;

        PeerLabel(NativeThreadData.Peer contact) {
            super(activity);
            setGravity(Gravity.CENTER_VERTICAL);
            name = text(contact.displayName.isEmpty()
                ? copy("站内会话", "Conversation") : contact.displayName,
                15, 700, strong, 19.5f);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            addView(name, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            country = text(contact.countryCode.isEmpty()
                ? "" : country(contact.countryCode), 11, 500, muted, 14.3f);
            country.setSingleLine(true);
            country.setEllipsize(TextUtils.TruncateAt.END);
            country.setVisibility(contact.countryCode.isEmpty() ? GONE : VISIBLE);
            addView(country, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (getOrientation() != (compactHead ? VERTICAL : HORIZONTAL)) {
                setOrientation(compactHead ? VERTICAL : HORIZONTAL);
            }
            // Baseline alignment only matters when name and country share one line.
            setBaselineAligned(!compactHead);
            LayoutParams nameLayout = (LayoutParams) name.getLayoutParams();
            LayoutParams countryLayout = (LayoutParams) country.getLayoutParams();
            nameLayout.width = compactHead ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            nameLayout.weight = compactHead ? 0 : 1;
            countryLayout.width = compactHead
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
            countryLayout.leftMargin = compactHead ? 0 : dp(6);
            countryLayout.topMargin = compactHead ? dp(2) : 0;
            // Inline, the country is capped at 45% of the width so the weighted name keeps the
            // rest.
            country.setMaxWidth(compactHead
                ? MeasureSpec.getSize(widthMeasureSpec)
                : (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.45f));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final class TranscriptScroll extends ScrollView {
        TranscriptScroll() { super(activity); }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Each size change bumps viewportVersion, so a callback posted by an earlier resize
            // sees a newer version and does nothing.
            final int version = ++viewportVersion;
            final int row = renderVersion, hit = textLayoutVersion;
            // Keep the latest messages pinned to the bottom when only the height changes.
            boolean pin = oldHeight > 0 && width == oldWidth && !restoring && getChildCount() > 0
                && model.snapshot().historyMode.equals("latest")
                && (viewportBottom
                || getChildAt(0).getHeight() - oldHeight - getScrollY() <= dp(60));
            // Keeping the flag true lets a second resize arrive before the post runs and still
            // pin, even though the first one moved the content further from the bottom.
            viewportBottom = pin;
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            if (pin) post(() -> {
                if (version != viewportVersion) return;
                viewportBottom = false;
                // A render or text relayout since the resize changes renderVersion or
                // textLayoutVersion, so the stale scroll is dropped.
                if (!closed && active && !returning && row == renderVersion
                    && hit == textLayoutVersion
                    && model.snapshot().historyMode.equals("latest")) {
                    scrollTo(0, getChildAt(0).getHeight());
                    modelPosition();
                    scheduleRead();
                }
            });
        }
    }
}
