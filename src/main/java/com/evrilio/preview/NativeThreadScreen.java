package com.evrilio.preview;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Full-screen conversation page: a header, a scrolling transcript, a dock holding the draft rows,
 * composer and tool panel, and a footer. close() releases the model, the image thread and the
 * layout listener it owns.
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
   */
  private final Map<String, InlineImage> inlineImages = new LinkedHashMap<>(16, 0.75f, true);
  private final Map<String, ImageBubble> inlineViews = new LinkedHashMap<>();
  private final List<NativeThreadData.Shop> pickerShops = new ArrayList<>();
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
    heading.setAccessibilityHeading(true);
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
}
