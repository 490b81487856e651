/*
 * Builds a native Android panel for order payment details in one of two modes: an editor, where
 * the signed-in owner edits bilingual instructions, an enabled switch and a QR image, then saves
 * them, or a read-only view of one order's instructions and QR code. Network work runs on two
 * single-thread executors, reads for loads, uploads and QR downloads and writes for saves, and
 * each result is posted back to the UI thread. There a generation counter drops answers that a
 * pause, a close or a newer request has outdated. A Memory object outlives the view and holds the
 * draft, the server version and any unconfirmed save; it is cleared when the signed-in identity or
 * session cookie changes. Each load, upload, save and QR download checks the session before and
 * after its request.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout has one child, page: a full-height DragPage with a header and scroll area in editor
 * mode, or a wrap-content column in viewer mode.
 */
final class NativeOrderReceivingSection extends FrameLayout {
    /**
     * Host callbacks. choose asks the host to pick an image, whose answer comes back through
     * picked with the same marker. closed reports that the panel finished, with true when it was
     * retired because the owner or cookie changed. qrOpened fires when the zoom dialog opens.
     */
    interface Listener {
        void choose(String marker);
        void closed(boolean expired);
        default void qrOpened() {}
    }

    /**
     * Editor state kept across panel instances; the constructor binds it, so a different identity
     * wipes the previous owner's draft, version and pending save. dirty marks local edits that a
     * reload must not overwrite, and initialized marks that a server snapshot has been applied
     * once.
     */
    static final class Memory {
        NativeContactScreen.Identity owner; String source = "zh"; String zh = ""; String en = ""; String notice = "";
        boolean enabled = true;
        boolean dirty, initialized; long version; Attempt attempt; NativeOrderReceivingData.Asset qr;
        /**
         * False while unbound, so a cleared Memory matches no identity until bind sets an owner
         * again.
         */
        boolean matches(NativeContactScreen.Identity value) { return owner != null && owner.same(value); }
        /**
         * The same identity keeps its draft; a new one starts clean with the original language
         * taken from the UI, so a Chinese UI starts with source "zh".
         */
        void bind(NativeContactScreen.Identity value, boolean chinese) {
            if (!matches(value)) { clear(); owner = value; source = chinese ? "zh" : "en"; }
        }
        /**
         * Resets to the same values as a new instance; version 0 lets any server version be
         * accepted by the next load.
         */
        void clear() {
            owner = null; source = "zh"; zh = en = notice = ""; enabled = true; dirty = initialized = false; version = 0;
            qr = null; attempt = null;
        }
    }

    /**
     * One save request, serialized once with a fresh requestId so that a retry resends a
     * byte-identical body. busy is set while a write runs; unknown is set when the outcome could
     * not be settled either way.
     */
    private static final class Attempt {
        final NativeContactScreen.Identity owner; final String body;
        volatile boolean busy, unknown;
        Attempt(NativeContactScreen.Identity owner, JSONObject body) throws JSONException {
            // put mutates the caller's object and adds the requestId before it is frozen into
            // body; the id is generated once per Attempt, not once per send.
            this.owner = owner; this.body = body.put("requestId", UUID.randomUUID().toString()).toString();
        }
    }
    /**
     * Carries the HTTP status and the server's error code. It extends IOException so it passes
     * through the same throws clauses, and every catch below handles it before the generic
     * IOException branch.
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;
        Failure(int status, String code) { this.status = status; this.code = code; }
    }

    private final Activity activity;
    private final Uri origin;
    private final boolean chinese, editor;
    private final NativeContactScreen.Identity owner;
    private final Memory memory;
    private final NativeOrderReceivingData.Order receiving;
    private final Listener listener;
    private final Typeface font;
    /**
     * Theme colours picked in the constructor from the light flag; yellow is the accent for the
     * primary button, the selected language and the checked switch thumb.
     */
    private final int background, strong, muted, yellow, line;
    private final LinearLayout page, body;
    private final ScrollView scroll;
    private final FrameLayout qrBox;
    private final TextView message;
    /**
     * Two single-thread executors. reads serializes loads, uploads and QR downloads, and close
     * interrupts it with shutdownNow. writes serializes saves and only gets shutdown, so a running
     * save can still finish and record its outcome.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Open connections for unforced requests, so that pause and close can disconnect them from the
     * UI thread; forced save connections are not added.
     */
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Volatile because worker threads read them inside exchange and read to abort work once the
     * panel closes or goes to the background.
     */
    private volatile boolean closed, foreground = true;
    /**
     * UI-thread flags. verified means a load succeeded during the current foreground period, and
     * both save and choose require it.
     */
    private boolean loading, settling, uploading, verified;
    private String selection = "";
    /**
     * generation is bumped by each load, pause and close, and posted results compare it with the
     * value captured at their start. imageGeneration separately tracks the newest readQr, so an
     * older image download is discarded.
     */
    private Bitmap bitmap; private ImageView image; private Dialog zoom; private int generation, imageGeneration;

    /**
     * Editor constructor: no order is passed, so receiving is null and the caller's shared Memory
     * holds the draft.
     */
    NativeOrderReceivingSection(Activity activity, Uri origin, boolean light, boolean chinese, NativeContactScreen.Identity owner, Memory memory, Listener listener) {
        this(activity, origin, light, chinese, owner, memory, null, listener);
    }
    /**
     * Viewer constructor for one order; it gets a throwaway Memory that only tracks identity and
     * session checks.
     */
    NativeOrderReceivingSection(Activity activity, Uri origin, boolean light, boolean chinese, NativeContactScreen.Identity owner, NativeOrderReceivingData.Order order, Listener listener) {
        this(activity, origin, light, chinese, owner, new Memory(), order, listener);
    }

    private NativeOrderReceivingSection(Activity activity, Uri origin, boolean light, boolean chinese, NativeContactScreen.Identity owner, Memory memory, NativeOrderReceivingData.Order receiving, Listener listener) {
        super(activity);
        this.activity = activity; this.origin = origin; this.chinese = chinese; this.owner = owner;
        this.memory = memory; this.receiving = receiving; this.listener = listener; editor = receiving == null;
        // Binding happens before the first paint so that paint reads this owner's state and not a
        // previous owner's draft.
        memory.bind(owner, chinese);
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(light ? "#667080" : "#969eac");
        yellow = Color.rgb(252, 213, 53); line = Color.parseColor(light ? "#eaecef" : "#303743");

        // The editor page is a DragPage so a right swipe exits through back; a width of -1 means
        // match parent, and a height of -2 means wrap content.
        page = editor ? new DragPage(this::back) : column(); page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, editor ? -1 : -2));
        if (editor) {
            LinearLayout header = row();
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setMinimumHeight(dp(52)); header.setPadding(dp(8), dp(3), dp(16), dp(3));
            header.addView(backButton(this::back), new LinearLayout.LayoutParams(dp(44), dp(44)));
            TextView title = text(copy("订单收款设置", "Order payment details"), 17, 700, strong, 23);
            // setAccessibilityHeading exists only from API 28.
            if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            header.addView(button(copy("刷新", "Refresh"), false, this::load));
            page.addView(header);
        }
        body = column();
        body.setPadding(editor ? dp(16) : 0, editor ? dp(12) : 0, editor ? dp(16) : 0, editor ? dp(24) : 0);
        if (editor) { scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.addView(body, new FrameLayout.LayoutParams(-1, -2)); page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); }
        else { scroll = null; page.addView(body, new LinearLayout.LayoutParams(-1, -2)); }
        // qrBox is created once and reattached by each paint; tapping it opens the zoom dialog.
        qrBox = new FrameLayout(activity); qrBox.setPadding(dp(18), dp(18), dp(18), dp(18)); qrBox.setMinimumHeight(dp(260)); qrBox.setBackgroundColor(Color.WHITE); qrBox.setClipToOutline(false); qrBox.setContentDescription(copy("放大收款二维码", "Enlarge payment QR code")); qrBox.setFocusable(true); qrBox.setOnClickListener(item -> openZoom());
        // A polite live region makes accessibility services announce status messages as they
        // change.
        message = text("", 13, 400, muted, 20); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The first paint shows the stored draft, or the order copy in viewer mode, before any
        // network result arrives.
        paint();
    }

    /**
     * The editor slides in from the right after layout, posted so that getWidth is known, and
     * starts a load; the viewer only fetches its QR image.
     */
    void activate() {
        if (closed) return;
        if (editor) {
            // Duration 0 when system animators are disabled, so the page still lands at
            // translation 0.
            post(() -> { if (!closed && getWidth() > 0) { page.setTranslationX(getWidth()); page.animate().translationX(0).setDuration(motion() ? 220 : 0).setInterpolator(new PathInterpolator(.23f, 1, .32f, 1)).start(); } });
            load();
        } else readQr();
    }
    /**
     * Retires when Memory was rebound to another owner or the cookie changed; otherwise it
     * refreshes whatever the mode shows.
     */
    void resume() { foreground = true; if (!memory.matches(owner) || !owner.cookie.equals(cookie())) retire(); else if (editor) load(); else readQr(); }
    /**
     * Bumping both generations drops results still in flight, and disconnecting aborts unforced
     * reads. Clearing verified means a save needs a fresh load, and the decoded bitmap is
     * recycled. The page is reset to translation 0 so a half-finished slide does not stay on
     * screen.
     */
    void pause() { foreground = false; generation++; imageGeneration++; verified = false; loading = uploading = false; for (HttpURLConnection value : connections) value.disconnect(); clearImage(); page.animate().cancel(); page.setTranslationX(0); }
    /**
     * Idempotent. After it runs, every posted result fails current and unforced reads throw inside
     * read.
     */
    void close() {
        if (closed) return;
        closed = true; generation++; imageGeneration++;
        for (HttpURLConnection value : connections) value.disconnect();
        // Queued reads are dropped and the running one is interrupted, but writes may finish, so
        // the outcome of a save already sent can still be written into Memory.
        reads.shutdownNow(); writes.shutdown(); clearImage(); page.animate().cancel();
    }
    /**
     * Returns true when the press was consumed. A zoom dialog closes first, the viewer leaves back
     * to the host, and the editor refuses to leave while a save is unconfirmed or an upload runs.
     */
    boolean back() {
        if (zoom != null) { dismissZoom(); return true; }
        if (!editor) return false;
        if (closed || settling) return true;
        if (!owner.cookie.equals(cookie()) || !memory.matches(owner)) { retire(); return true; }
        if (memory.attempt != null || uploading) { notice(copy("请先确认本次保存或上传结果。", "Resolve this save or upload before leaving.")); return true; }
        hideKeyboard(); settling = true;
        // settling blocks buttons, drags and repeated back presses during the slide-out; close
        // runs before the host hears closed(false).
        page.animate().translationX(getWidth()).setDuration(motion() ? 190 : 0).setInterpolator(new PathInterpolator(.23f, 1, .32f, 1)).withEndAction(() -> { close(); listener.closed(false); }).start();
        return true;
    }
    View qrControl() { return qrBox; }

    /**
     * Used when the session or owner no longer matches: the draft is wiped and the host is told
     * the panel expired.
     */
    private void retire() {
        if (closed) return;
        memory.clear(); close(); listener.closed(true);
    }
    /**
     * Returns true only for the newest generation while open and in the foreground; a result
     * arriving after an identity or cookie change retires the panel instead.
     */
    private boolean current(int value) {
        if (!closed && foreground && (!memory.matches(owner) || !owner.cookie.equals(cookie()))) { retire(); return false; }
        return !closed && foreground && value == generation;
    }

    /**
     * Skipped while a save is busy, so a snapshot cannot race the save receipt; the new generation
     * makes any older load result stale.
     */
    private void load() {
        if (closed || !foreground || loading || uploading || (memory.attempt != null && memory.attempt.busy)) return;
        loading = true; verified = false; int value = ++generation;
        notice(copy("正在读取收款设置…", "Loading payment details…"));
        reads.execute(() -> {
            String code = ""; NativeOrderReceivingData.Snapshot snapshot = null;
            // The session is checked before and after the read, so a snapshot fetched across a
            // session switch is not applied.
            try { verify(false); snapshot = new NativeOrderReceivingData.Snapshot(json("/api/ops/order-receiving/self", "GET", null, false)); verify(false); }
            catch (Failure failed) { code = failed.code; }
            catch (IOException | JSONException ignored) { code = "unavailable"; }
            NativeOrderReceivingData.Snapshot result = snapshot; String finished = code;
            post(() -> {
                if (!current(value)) return;
                loading = false;
                if (finished.equals("sign_in_required")) { retire(); return; }
                if (result == null) { paint(); notice(error(finished)); return; }
                // A snapshot older than the known version is ignored and the draft kept; for
                // example, version 5 arriving after a save confirmed version 6.
                if (result.version < memory.version) { notice(copy("设置版本有变化，请刷新。", "The settings changed. Refresh again.")); return; }
                memory.version = result.version;
                // Server values replace the draft only the first time or when nothing was edited.
                // The version still advances either way, so the next save's expectedVersion
                // carries the newest one.
                if (!memory.initialized || !memory.dirty) {
                    NativeOrderReceivingData.Profile profile = result.profile;
                    // With no saved profile the defaults are: enabled, original language from the
                    // UI, empty texts and no QR.
                    memory.enabled = profile == null || profile.enabled;
                    memory.source = profile == null ? chinese ? "zh" : "en" : profile.copy.source;
                    memory.zh = profile == null ? "" : profile.copy.zh; memory.en = profile == null ? "" : profile.copy.en;
                    memory.qr = profile == null ? null : profile.qr; memory.initialized = true;
                }
                // memory.notice repeats the last save or upload outcome after a reload.
                verified = true; paint(); notice(memory.notice); readQr();
            });
        });
    }

    /**
     * Rebuilds the whole body from Memory on each call, keeping the scroll offset, so every state
     * change goes through this one renderer.
     */
    private void paint() {
        if (closed) return;
        int offset = scroll == null ? 0 : scroll.getScrollY(); body.removeAllViews(); TextView save = null;
        if (editor) {
            Switch state = new Switch(activity); state.setText(copy("用于新订单", "Use for new orders")); state.setTextColor(strong); state.setTextSize(14); state.setMinHeight(dp(44));
            // Saved view state is turned off so the system cannot restore an old value over
            // Memory; the listener is attached after setChecked, so the initial value does not
            // mark the draft dirty.
            state.setChecked(memory.enabled); state.setSaveEnabled(false);
            state.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{yellow, muted}));
            state.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{line, line}));
            state.setOnCheckedChangeListener((view, checked) -> { memory.enabled = checked; memory.dirty = true; }); body.addView(state);
            add(text(copy("更新仅用于新订单，已有订单保留原收款信息。", "Changes apply to new orders. Existing orders keep their original payment details."), 12, 400, muted, 18), 8);
            add(text(copy("原文语言", "Original language"), 13, 600, strong, 19), 16);
            LinearLayout source = row();
            // Two buttons for the original language, with the selected one in yellow. Choosing one
            // marks the draft dirty, repaints and refetches the QR.
            for (int index = 0; index < 2; index++) {
                String value = index == 0 ? "zh" : "en";
                TextView item = button(value.equals("zh") ? "简体中文" : "English", false, () -> { memory.source = value; memory.dirty = true; paint(); readQr(); });
                if (value.equals(memory.source)) item.setTextColor(yellow);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); if (index == 1) params.setMarginStart(dp(8)); source.addView(item, params);
            } add(source, 6);
            field("zh", copy("中文收款说明", "Chinese payment instructions"), memory.zh);
            field("en", copy("英文收款说明", "English payment instructions"), memory.en);
            add(text(copy("原文必填，另一语种可留空；没有译文时显示原文。", "The original is required. The other language is optional and falls back to the original."), 12, 400, muted, 18), 8);
            add(text(copy("收款二维码", "Payment QR code"), 13, 600, strong, 19), 16);
        } else {
            // Viewer mode shows the text chosen by shown for the UI language. When fallback is
            // true, a second line names the original language.
            NativeOrderReceivingData.Copy value = receiving.copy;
            add(text(value.shown(chinese), 14, 400, strong, 22), 0);
            if (value.fallback(chinese)) add(text(copy("原文 · ", "Original · ") + (value.source.equals("zh") ? "简体中文" : "English"), 12, 400, muted, 18), 6);
        }
        // A view can have only one parent, so qrBox is detached first and addView does not throw.
        if (qrBox.getParent() instanceof ViewGroup) ((ViewGroup) qrBox.getParent()).removeView(qrBox);
        // Re-enabled because an earlier paint may have disabled it through enabled(body, false).
        qrBox.setEnabled(true);
        // The editor shows the QR box only once an asset exists; the viewer shows it in every
        // case.
        if (!editor || memory.qr != null) add(qrBox, 12);
        // A bitmap decoded earlier is reused after the rebuild instead of downloading again.
        if (bitmap != null) showBitmap(bitmap);
        if (editor) {
            add(button(copy(memory.qr == null ? "上传二维码" : "更换二维码", memory.qr == null ? "Upload QR code" : "Replace QR code"), false, this::choose), 10);
            add(text(copy("PNG 或 JPEG 原图，最多 2 MiB，边长不超过 4096。", "Original PNG or JPEG, up to 2 MiB and 4096 pixels per side."), 12, 400, muted, 18), 6);
            // With an attempt pending, the button resubmits that same Attempt (same requestId and
            // body) instead of building a new one from the current draft.
            save = button(copy(memory.attempt == null ? "保存收款设置" : "同号重试保存", memory.attempt == null ? "Save payment details" : "Retry the same save"), true, () -> {
                if (memory.attempt != null) submit(memory.attempt); else save();
            }); save.setEnabled(!uploading && verified && (memory.attempt == null || !memory.attempt.busy));
            add(save, 18);
            if (memory.attempt != null) add(text(copy("保存结果尚未确认，原请求和草稿已保留。", "The save is not confirmed. The original request and draft are retained."), 12, 400, muted, 18), 8);
        }
        add(message, 10);
        if (!editor) add(button(copy("重试二维码", "Retry QR code"), false, this::readQr), 6);
        // While a save is pending or an upload runs, every clickable view and text field is
        // disabled. Only the retry button is enabled again, once the attempt is idle and the load
        // verified.
        if (editor && (memory.attempt != null || uploading)) { enabled(body, false); if (save != null && memory.attempt != null && !memory.attempt.busy && !uploading) save.setEnabled(verified); }
        // Scrolling is posted so that it applies after the rebuilt body has been laid out.
        if (scroll != null) { int saved = offset; scroll.post(() -> { if (!closed) scroll.scrollTo(0, saved); }); }
    }

    /**
     * Adds a label and a multi-line field whose edits go straight into Memory for the given
     * language.
     */
    private void field(String language, String label, String value) {
        add(text(label, 13, 600, strong, 19), 14);
        EditText item = new EditText(activity); item.setId(View.generateViewId()); item.setText(value); item.setTextColor(strong); item.setTextSize(16);
        item.setTypeface(font); item.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Each field is capped at 1000 characters, with 3 to 8 visible lines.
        item.setGravity(Gravity.TOP | Gravity.START); item.setMinLines(3); item.setMaxLines(8); item.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        item.setPadding(dp(12), dp(10), dp(12), dp(10)); item.setBackground(shape(background, line)); item.setSaveEnabled(false); item.setContentDescription(label);
        ((TextView) body.getChildAt(body.getChildCount() - 1)).setLabelFor(item.getId());
        item.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Each keystroke writes into Memory and marks the draft dirty, so a repaint or
                // reload keeps it. setText ran before the watcher was attached, so loading the
                // value does not mark it.
                if (language.equals("zh")) memory.zh = value.toString(); else memory.en = value.toString(); memory.dirty = true;
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        add(item, 6);
    }

    /**
     * A random marker lets picked ignore results from an older or different request.
     */
    private void choose() { if (!verified || uploading || memory.attempt != null) return; hideKeyboard(); selection = "receiving:" + UUID.randomUUID().toString(); listener.choose(selection); }
    /**
     * Returns true when the marker was this panel's, even if the result is then ignored. Clearing
     * selection makes a second delivery of the same marker return false.
     */
    boolean picked(String marker, Uri[] uris) {
        if (!editor || marker == null || !marker.equals(selection)) return false;
        selection = "";
        if (closed || !foreground || !memory.matches(owner) || !owner.cookie.equals(cookie()) || uris == null || uris.length == 0) return true;
        if (uris.length != 1) { notice(copy("请选择一张二维码原图。", "Choose one original QR image.")); return true; }
        // uploading is set before paint so the controls are disabled at once. The generation is
        // captured without a bump, so only a pause or close makes this upload stale.
        Uri uri = uris[0]; uploading = true; paint(); notice(copy("正在上传原图…", "Uploading the original image…")); int value = generation;
        reads.execute(() -> {
            NativeOrderReceivingData.Asset asset = null; byte[] bytes = null; String code = "";
            try {
                verify(false);
                // The read stops above 2 MiB (2,097,152 bytes), so a 2,097,153-byte file fails as
                // "unavailable"; it also aborts when the panel closes or goes to the background.
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) { if (input == null) throw new IOException("Missing image"); bytes = read(input, 2 * 1024 * 1024, false); }
                // inJustDecodeBounds reads only headers, giving the MIME type and size without
                // allocating pixels.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Each side must be from 1 to 4096 pixels, so 4096x4097 is rejected as
                // invalid_receiving_qr, which error maps to the size guidance.
                if (!NativeOrderReceivingData.mime(options.outMimeType) || options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 4096 || options.outHeight > 4096) throw new Failure(400, "invalid_receiving_qr");
                // The raw bytes are posted with their detected MIME type as Content-Type, and a
                // JSON answer is expected.
                JSONObject result = new JSONObject(new String(exchange("/api/ops/order-receiving/self/qr", "POST", bytes, options.outMimeType, "application/json", -1, false), StandardCharsets.UTF_8));
                // The stored asset must echo the uploaded byte count and MIME type; any mismatch
                // is reported as "unavailable".
                NativeOrderReceivingData.Asset received = new NativeOrderReceivingData.Asset(result.getJSONObject("asset")); if (received.size != bytes.length || !received.mime.equals(options.outMimeType)) throw new JSONException("Changed original QR");
                verify(false);
                asset = received;
            } catch (Failure failed) { code = failed.code; }
            catch (IOException | JSONException | SecurityException failed) { code = "unavailable"; }
            finally { if (bytes != null) Arrays.fill(bytes, (byte) 0); }
            NativeOrderReceivingData.Asset result = asset; String finished = code;
            post(() -> {
                // uploading is cleared before the staleness check so a dropped result still
                // unlocks the controls.
                uploading = false; if (!current(value)) return;
                if (finished.equals("sign_in_required")) { retire(); return; }
                // The uploaded asset only becomes part of the draft; new orders use it only after
                // a save.
                if (result != null) { memory.qr = result; memory.dirty = true; memory.notice = copy("二维码已上传，保存后用于新订单。", "QR code uploaded. Save to use it for new orders."); }
                paint(); notice(result != null ? memory.notice : error(finished)); readQr();
            });
        });
        return true;
    }

    /**
     * Requires a verified load, no pending attempt, no upload, and Memory still bound to this
     * owner.
     */
    private void save() {
        if (!verified || memory.attempt != null || uploading || !memory.matches(owner)) return;
        String selected = memory.source.equals("zh") ? memory.zh : memory.en;
        // The text in the original language must be non-empty after NativeContactRules.trim, and
        // neither text may contain a NUL character.
        if (NativeContactRules.trim(selected).isEmpty() || memory.zh.indexOf('\0') >= 0 || memory.en.indexOf('\0') >= 0) { notice(copy("请填写原文收款说明。", "Enter the original payment instructions.")); return; }
        if (memory.qr == null) { notice(copy("请上传收款二维码。", "Upload a payment QR code.")); return; }
        try {
            JSONObject profile = new JSONObject().put("enabled", memory.enabled).put("sourceLanguage", memory.source)
                    .put("instructions", new JSONObject().put("zh", NativeContactRules.trim(memory.zh)).put("en", NativeContactRules.trim(memory.en)))
                    .put("qrAssetId", memory.qr.id);
            // expectedVersion is the last version seen, so the server can refuse a save based on
            // stale data. The Attempt is stored in Memory before submit, so it survives closing
            // the panel.
            memory.attempt = new Attempt(owner, new JSONObject().put("action", "save").put("expectedVersion", memory.version).put("profile", profile));
            submit(memory.attempt);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Sends one Attempt on the write executor and decides whether it is settled or still unknown.
     */
    private void submit(Attempt attempt) {
        if (closed || !foreground || attempt.busy || !memory.matches(attempt.owner) || !attempt.owner.cookie.equals(cookie())) return;
        attempt.busy = true; paint(); notice(copy("正在保存…", "Saving…"));
        writes.execute(() -> {
            String code = ""; boolean outcome; boolean requested = false; NativeOrderReceivingData.Snapshot result = null;
            try {
                // replay=true makes the request forced: a pause or close neither aborts it nor
                // disconnects it, though a cookie change still does.
                verify(true);
                // From here on the server may have applied the save, so an unclear error can no
                // longer be treated as not sent.
                requested = true;
                result = new NativeOrderReceivingData.Snapshot(json("/api/ops/order-receiving/self", "PUT", attempt.body.getBytes(StandardCharsets.UTF_8), true));
                JSONObject request = new JSONObject(attempt.body); JSONObject sent = request.getJSONObject("profile"); NativeOrderReceivingData.Profile saved = result.profile;
                // The receipt must show a version above the one expected and exactly the trimmed
                // texts, language, switch and QR id that were sent; anything else counts as an
                // unclear answer.
                if (saved == null || result.version <= request.getLong("expectedVersion") || saved.enabled != sent.getBoolean("enabled")
                        || !saved.copy.source.equals(sent.getString("sourceLanguage")) || !saved.copy.zh.equals(sent.getJSONObject("instructions").getString("zh"))
                        || !saved.copy.en.equals(sent.getJSONObject("instructions").getString("en")) || !saved.qr.id.equals(sent.getString("qrAssetId"))) throw new JSONException("Wrong receiving save receipt");
                verify(true); outcome = true;
            } catch (Failure failed) {
                code = failed.code;
                // Once the request may have been sent, only a definite rejection settles the attempt.
                outcome = !requested || !(result != null || failed.status < 400 || failed.status >= 500 || failed.status == 408 || failed.status == 429);
            }
            catch (IOException | JSONException ignored) { code = "unavailable"; outcome = !requested; }
            boolean finished = outcome; NativeOrderReceivingData.Snapshot receipt = result; String finalCode = code;
            post(() -> {
                // busy and unknown are updated even if the owner changed, since they belong to the
                // Attempt object itself.
                attempt.busy = false; attempt.unknown = !finished;
                // Memory that was cleared or rebound to another owner is left untouched.
                if (!memory.matches(attempt.owner) || !attempt.owner.cookie.equals(cookie())) return;
                if (finished) memory.attempt = null; String outcomeNotice;
                if (receipt != null && finalCode.isEmpty()) {
                    // The receipt replaces the draft only if it is not older than what Memory
                    // already knows; otherwise the draft is kept and marked dirty.
                    if (receipt.version >= memory.version) {
                        memory.version = receipt.version; memory.qr = receipt.profile.qr; memory.source = receipt.profile.copy.source;
                        memory.zh = receipt.profile.copy.zh; memory.en = receipt.profile.copy.en; memory.enabled = receipt.profile.enabled;
                        memory.dirty = false; outcomeNotice = copy("收款设置已保存。", "Payment details saved.");
                    } else { memory.dirty = true; outcomeNotice = copy("原保存已确认，设置有更新，草稿已保留。", "The original save is confirmed. Settings have newer changes; your draft is retained."); }
                } else outcomeNotice = finished ? error(finalCode) : copy("结果尚未确认，请同号重试保存。", "The result is unknown. Retry the same save.");
                memory.notice = outcomeNotice;
                // Memory is updated even when the panel is closed or in the background; only the
                // screen update needs it visible.
                if (closed || !foreground) return;
                if (finalCode.equals("sign_in_required")) { retire(); return; }
                // After a settled conflict, a reload fetches the newer version for the next save,
                // and a dirty draft is kept.
                paint(); notice(memory.notice); if (finished && finalCode.equals("revision_conflict")) load();
            });
        });
    }

    /**
     * Downloads and decodes the QR: the editor fetches the owner's asset by id, the viewer the
     * order's own URL, both with the exact size they declare.
     */
    private void readQr() {
        if (closed || !foreground || (editor && memory.qr == null)) return;
        NativeOrderReceivingData.Asset asset = memory.qr; String address = editor ? "/api/ops/order-receiving/self/qr/" + asset.id : receiving.url;
        String mime = editor ? asset.mime : receiving.mime; int exactBytes = editor ? asset.size : receiving.size;
        // Bumping imageGeneration lets only the newest download show, and clearImage drops the old
        // bitmap and any zoom dialog first.
        int value = generation; int requestImage = ++imageGeneration; clearImage();
        reads.execute(() -> {
            byte[] bytes = null; Bitmap result = null; String code = "";
            try {
                verify(false);
                // With a positive exactBytes, exchange allows up to 2 MiB and requires both the
                // body length and Content-Length to equal it.
                bytes = exchange(address, "GET", null, null, mime, exactBytes, false);
                BitmapFactory.Options dimensions = new BitmapFactory.Options(); dimensions.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, dimensions);
                // Bounds are checked before the full decode to limit memory; 4096x4096 at 4 bytes
                // per pixel is already 64 MiB.
                if (dimensions.outWidth < 1 || dimensions.outHeight < 1 || dimensions.outWidth > 4096 || dimensions.outHeight > 4096) throw new IOException("Invalid QR dimensions");
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (result == null) throw new IOException("Unreadable QR");
                verify(false);
            } catch (Failure failed) { code = failed.code; }
            catch (IOException | JSONException | OutOfMemoryError ignored) { code = "unavailable"; }
            finally { if (bytes != null) Arrays.fill(bytes, (byte) 0); }
            Bitmap loaded = result; String finished = code;
            post(() -> {
                // Every bitmap that will not be shown is recycled on each early return.
                if (!current(value) || requestImage != imageGeneration) { if (loaded != null) loaded.recycle(); return; }
                if (finished.equals("sign_in_required")) { if (loaded != null) loaded.recycle(); retire(); return; }
                if (loaded == null || !finished.isEmpty()) { if (loaded != null) loaded.recycle(); notice(copy("二维码暂不可用，请重试。", "QR code unavailable. Retry.")); return; }
                // The bitmap is kept for the zoom dialog and for reuse by paint.
                bitmap = loaded; showBitmap(loaded);
            });
        });
    }
    /**
     * Replaces the box's content with a fresh 224dp-high image; tint is cleared so the QR keeps
     * its original colours.
     */
    private void showBitmap(Bitmap value) {
        qrBox.removeAllViews(); image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(value); image.setImageTintList(null); image.setContentDescription(copy("收款二维码原图", "Original payment QR code"));
        qrBox.addView(image, new FrameLayout.LayoutParams(-1, dp(224), Gravity.CENTER)); qrBox.setMinimumHeight(dp(260));
    }
    /**
     * Opens a full-screen dialog showing the same bitmap, which a right swipe or the back button
     * closes.
     */
    private void openZoom() {
        if (!memory.matches(owner) || !owner.cookie.equals(cookie())) { retire(); return; }
        if (bitmap == null || bitmap.isRecycled() || closed) return; listener.qrOpened();
        // The dismiss listener clears zoom only if it still refers to this dialog, so dismissing
        // an old dialog cannot clear a newer one.
        zoom = new Dialog(activity); zoom.requestWindowFeature(Window.FEATURE_NO_TITLE); Dialog current = zoom; zoom.setOnDismissListener(value -> { if (zoom == current) zoom = null; });
        LinearLayout layout = new DragPage(this::dismissZoom); layout.setBackgroundColor(background);
        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(backButton(this::dismissZoom), new LinearLayout.LayoutParams(dp(44), dp(44)));
        top.addView(text(copy("收款二维码", "Payment QR code"), 17, 700, strong, 23)); layout.addView(top, new LinearLayout.LayoutParams(-1, dp(52)));
        ImageView item = new ImageView(activity); item.setScaleType(ImageView.ScaleType.FIT_CENTER); item.setBackgroundColor(Color.WHITE); item.setPadding(dp(24), dp(24), dp(24), dp(24));
        item.setImageBitmap(bitmap); item.setImageTintList(null); layout.addView(item, new LinearLayout.LayoutParams(-1, 0, 1));
        // A transparent, undimmed window lets the layout's own background fill the screen.
        zoom.setContentView(layout); if (zoom.getWindow() != null) { zoom.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); zoom.getWindow().setDimAmount(0); }
        zoom.show(); if (zoom.getWindow() != null) zoom.getWindow().setLayout(-1, -1);
    }
    /**
     * zoom is cleared before dismiss so the dismiss listener and reentrant calls see no dialog.
     */
    private void dismissZoom() { if (zoom != null) { Dialog item = zoom; zoom = null; item.dismiss(); } }
    /**
     * The zoom dialog and the image view release the bitmap before it is recycled, since both draw
     * the same bitmap.
     */
    private void clearImage() { dismissZoom(); if (image != null) image.setImageDrawable(null); image = null; if (bitmap != null) { bitmap.recycle(); bitmap = null; } qrBox.removeAllViews(); }

    /**
     * Confirms that the cookie still matches, that the session endpoint reports the same identity,
     * and that the orderReceiving feature is listed; replay is passed through as force.
     */
    private void verify(boolean replay) throws IOException, JSONException {
        if (!owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        JSONObject data = json("/api/ops/session", "GET", null, replay);
        if (!owner.same(NativeContactScreen.Identity.parse(data, owner.cookie))) throw new Failure(401, "sign_in_required");
        JSONArray values = data.getJSONArray("features"); boolean available = false;
        for (int index = 0; index < values.length(); index++) available |= values.getString(index).equals("orderReceiving");
        // A missing feature is reported as status 503 with code "unavailable".
        if (!available) throw new Failure(503, "unavailable");
    }
    /**
     * JSON request and response; exchange also requires "ok": true in the reply.
     */
    private JSONObject json(String address, String method, byte[] body, boolean replay) throws IOException, JSONException {
        return new JSONObject(new String(exchange(address, method, body, "application/json", "application/json", -1, replay), StandardCharsets.UTF_8));
    }
    /**
     * Performs one HTTP request with the owner's cookie and headers and returns the body. It
     * throws Failure for non-200 statuses or session loss, and IOException for a wrong
     * representation.
     */
    private byte[] exchange(String address, String method, byte[] body, String contentType, String accept, int exactBytes, boolean force) throws IOException, JSONException {
        // force skips the closed and foreground checks, but a changed cookie still stops the
        // request.
        if ((!force && (closed || !foreground)) || !owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        // One trailing slash is stripped from the origin so joining it with a path starting with
        // "/" does not produce "//".
        HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + address).openConnection();
        if (!force) connections.add(connection);
        try {
            // Redirects are not followed, so a non-200 redirect becomes a Failure. Caches are off,
            // with 8 s to connect and 12 s per read.
            connection.setUseCaches(false); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
            connection.setRequestMethod(method); connection.setRequestProperty("Cookie", owner.cookie); connection.setRequestProperty("X-No1-Account", owner.account);
            // Identity encoding keeps the body uncompressed, so the exact-size check compares real
            // byte counts.
            connection.setRequestProperty("X-No1-Session", owner.session); connection.setRequestProperty("Accept", accept); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Cache-Control", "no-store");
            if (body != null) {
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", "")); connection.setRequestProperty("Content-Type", contentType); connection.setDoOutput(true);
                // Fixed-length streaming sends the body with a known length instead of buffering
                // it.
                connection.setFixedLengthStreamingMode(body.length); try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            // Non-200 bodies come from the error stream so the server's error code can still be
            // read.
            int status = connection.getResponseCode(); byte[] payload; InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("Empty receiving response");
            // 2 MiB for a successful exact-size binary response, 1 MiB for everything else,
            // including error bodies.
            int limit = status == 200 && exactBytes > 0 ? 2 * 1024 * 1024 : 1024 * 1024;
            try (InputStream stream = input) { payload = read(stream, limit, force); }
            // The server's "code" field becomes the Failure code; a missing field or non-JSON body
            // gives "unavailable".
            if (status != 200) { String code = "unavailable"; try { code = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("code", "unavailable"); } catch (JSONException ignored) {} throw new Failure(status, code); }
            String returned = connection.getContentType();
            // Only the media type before ";" is compared, case-insensitively, so
            // "application/json; charset=utf-8" matches "application/json".
            if (returned == null || !returned.split(";")[0].trim().equalsIgnoreCase(accept) || (exactBytes > 0 && (payload.length != exactBytes || connection.getContentLengthLong() != exactBytes)))
                throw new IOException("Wrong receiving representation");
            // The cookie is checked again so a response obtained across a session switch is not
            // used.
            if (!owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
            // JSON replies must carry a boolean true in "ok"; "true" as a string or a missing key
            // fails.
            if (accept.equals("application/json") && !Boolean.TRUE.equals(new JSONObject(new String(payload, StandardCharsets.UTF_8)).opt("ok"))) throw new IOException("Invalid receiving response");
            return payload;
        } finally { connections.remove(connection); connection.disconnect(); }
    }
    /**
     * Reads a stream fully into memory, failing once the total would exceed limit or, unless
     * forced, when the panel closes or goes to the background.
     */
    private byte[] read(InputStream input, int limit, boolean force) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            // The limit is checked before writing: with a 1,048,576-byte limit and 1,048,000 bytes
            // held, a 4096-byte chunk fails.
            while ((count = input.read(buffer)) != -1) { if (!force && (closed || !foreground) || output.size() + count > limit) throw new IOException("Receiving response stopped"); output.write(buffer, 0, count); }
            return output.toByteArray();
        }
    }
    /**
     * Cookies that CookieManager would send to the session endpoint, with null mapped to "" so
     * equals comparisons work.
     */
    private String cookie() { String value = CookieManager.getInstance().getCookie(origin.buildUpon().path("/api/ops/session").build().toString()); return value == null ? "" : value; }

    private void notice(String value) { message.setText(value); }
    /**
     * Maps server error codes to user messages; unknown codes, including "unavailable", get the
     * generic retry text.
     */
    private String error(String code) { return code.equals("revision_conflict") ? copy("收款设置有更新，已保留草稿，请核对后保存。", "Payment settings changed. Your draft is retained; review and save again.") : code.equals("invalid_receiving_profile") ? copy("请核对说明、语言和二维码。", "Review the instructions, language and QR code.") : code.equals("invalid_receiving_qr") || code.equals("unsupported_media_type") || code.equals("receiving_qr_too_large") ? copy("请使用 2 MiB 以内、边长不超过 4096 的 PNG 或 JPEG 原图。", "Use an original PNG or JPEG up to 2 MiB and 4096 pixels per side.") : copy("暂时无法读取或保存，请重试。", "Could not read or save. Try again."); }
    private TextView text(String value, float size, int style, int color, float lineHeight) {
        NativeAccountScreen.FontText text = new NativeAccountScreen.FontText(activity); text.setText(value); text.setTextSize(size); text.setTextColor(color); text.setIncludeFontPadding(false);
        // From API 28 the numeric weight is used directly; before that, weights of 600 and up map
        // to bold.
        if (Build.VERSION.SDK_INT >= 28) text.setFallbackLineSpacing(false); text.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, style, false) : Typeface.create(font, style >= 600 ? Typeface.BOLD : Typeface.NORMAL)); text.lineHeight(lineHeight); return text;
    }
    private TextView button(String value, boolean primary, Runnable action) {
        TextView item = text(value, 14, 650, primary ? Color.rgb(24, 26, 32) : strong, 20); item.setGravity(Gravity.CENTER);
        item.setPadding(dp(14), dp(8), dp(14), dp(8)); item.setMinimumHeight(dp(44)); item.setMinimumWidth(dp(44));
        // A 99dp corner radius turns the button into a pill.
        GradientDrawable shape = shape(primary ? yellow : background, primary ? Color.TRANSPARENT : line); shape.setCornerRadius(dp(99)); item.setBackground(shape);
        // Clicks are ignored once closed or while the exit slide runs.
        item.setContentDescription(value); item.setFocusable(true); item.setOnClickListener(ignored -> { if (!closed && !settling) action.run(); }); return item;
    }
    private FrameLayout backButton(Runnable action) {
        FrameLayout item = new FrameLayout(activity); ImageView icon = new ImageView(activity); icon.setImageResource(getResources().getIdentifier("no1_thread_main_back", "drawable", activity.getPackageName())); icon.setColorFilter(strong);
        item.addView(icon, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER)); item.setContentDescription(copy("返回", "Back")); item.setFocusable(true); item.setOnClickListener(ignored -> action.run()); return item;
    }
    private GradientDrawable shape(int color, int stroke) { GradientDrawable item = new GradientDrawable(); item.setColor(color); item.setCornerRadius(dp(10)); if (stroke != Color.TRANSPARENT) item.setStroke(dp(1), stroke); return item; }
    /**
     * Moves a view to the end of body with a top margin in dp, detaching it from any current
     * parent first.
     */
    private void add(View view, int top) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(top); body.addView(view, params);
    }
    private LinearLayout column() { LinearLayout item = new LinearLayout(activity); item.setOrientation(LinearLayout.VERTICAL); return item; }
    private LinearLayout row() { LinearLayout item = new LinearLayout(activity); item.setOrientation(LinearLayout.HORIZONTAL); return item; }
    /**
     * Walks the tree recursively, toggling only clickable views and text fields, so labels and
     * layouts keep their state.
     */
    private void enabled(View value, boolean enabled) { if (value.isClickable() || value instanceof EditText) value.setEnabled(enabled); if (value instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) value).getChildCount(); i++) enabled(((ViewGroup) value).getChildAt(i), enabled); }
    private void hideKeyboard() { InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0); }
    private boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }
    /**
     * Converts dp to pixels and rounds; at density 2.625, 52dp becomes 137 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String copy(String zh, String en) { return chinese ? zh : en; }
    /**
     * Hit test: true if a clickable view or text field other than ignored lies under (x, y).
     * Children are checked from the top-most down, with coordinates shifted into each child's
     * space, including the parent's scroll.
     */
    private boolean interactive(View view, float x, float y, View ignored) {
        if (view != ignored && (view.isClickable() || view instanceof EditText)) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index); float childX = group.getScrollX() + x - child.getLeft(), childY = group.getScrollY() + y - child.getTop();
            if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight() && interactive(child, childX, childY, ignored)) return true;
        }
        return false;
    }
    /**
     * Vertical layout that turns a rightward swipe from a non-interactive spot into an exit, for
     * both the editor page and the zoom dialog.
     */
    private final class DragPage extends LinearLayout {
        final Runnable exit; float x, y; boolean possible, dragging;
        DragPage(Runnable value) {
            super(NativeOrderReceivingSection.this.activity); exit = value; setOrientation(VERTICAL); setClickable(true);
        }
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            // Drags are disabled during the exit slide, with a save pending, or while an upload
            // runs.
            if (settling || memory.attempt != null || uploading) return false; int action = event.getActionMasked();
            // A drag can start only when the press lands outside every control; the layout itself
            // is clickable, so it is passed as ignored.
            if (action == MotionEvent.ACTION_DOWN) { x = event.getRawX(); y = event.getRawY(); possible = !interactive(this, event.getX(), event.getY(), this); dragging = false; return false; }
            if (action != MotionEvent.ACTION_MOVE || !possible) return false; float width = event.getRawX() - x, height = Math.abs(event.getRawY() - y);
            // Horizontal movement must pass 12dp and be 1.5 times the vertical movement: 30dp
            // across and 10dp down starts a drag. Ancestors are then asked not to intercept.
            if (width > dp(12) && width > height * 1.5f) { dragging = true; getParent().requestDisallowInterceptTouchEvent(true); return true; }
            // A vertical move of more than 12dp first rules out a drag for this gesture.
            if (height > dp(12)) possible = false; return false;
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Leftward movement is clamped to 0, so the page only follows the finger to the right.
            if (!dragging) return super.onTouchEvent(event); float width = Math.max(0, event.getRawX() - x), height = Math.abs(event.getRawY() - y);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) { setTranslationX(Math.min(getWidth(), width)); return true; }
            if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
            // Committing needs a release after at least 68dp, still 1.5 times the vertical
            // distance; a cancelled gesture never commits.
            boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP && width >= dp(68) && width >= height * 1.5f; dragging = possible = false;
            // The main page exits through back, which runs its own checks and slide-out; the zoom
            // layout slides out here and then dismisses.
            if (commit && this == page) { exit.run(); return true; }
            ViewPropertyAnimator animation = commit ? animate().translationX(getWidth()).setDuration(motion() ? 190 : 0).withEndAction(exit) : animate().translationX(0).setDuration(motion() ? 190 : 0).setInterpolator(new PathInterpolator(.23f, 1, .32f, 1));
            animation.start(); return true;
        }
    }
}
