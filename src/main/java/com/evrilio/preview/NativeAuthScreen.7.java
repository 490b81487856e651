package com.evrilio.preview;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
    private static final class FormPosition {
        final String view;
        final String focus;
        final double scroll;

        FormPosition(String view, String focus, double scroll) {
            this.view = view;
            this.focus = focus;
            this.scroll = scroll;
        }
    }

    private volatile boolean closed;
    private boolean painting;
    final NativeAuthRoute route;
    private final Activity activity;
    private final Uri origin;
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int yellow = Color.rgb(252, 213, 53);
    private final ExecutorService artwork = Executors.newFixedThreadPool(2);
    private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean foreground = true;
    private final Listener listener;
    private final Memory memory;
    private ScrollView scroll;
    private final DragPage page;
    private LinearLayout body;
    private TextView status;
    private Map<String, View> controls = new LinkedHashMap<>();
    private Map<String, EditText> inputs = new LinkedHashMap<>();
    private double offset;
    private String focus = "";
    private boolean busy;
    private boolean settling;
    private AlertDialog dialog;
    private boolean restoring;
    private NativeAuthData.State restore;
    private NativeAuthData.Capabilities capabilities;
    private boolean identityReady;
    private boolean identityLoading;
    private final List<FormLayer> parents = new ArrayList<>();
    private int formMotion;
    private volatile boolean returning;
    private volatile NativeContactScreen.Identity actor;

    private void loadArtwork() {
        for (String provider : new String[]{"Apple", "Google"}) {
            String file = provider.equals("Apple") ? "auth-apple.png" : "auth-google.png";
            if (memory.logos.containsKey(provider)) continue;
            // Network failure must leave the brand slot on the text fallback.
            artwork.execute(() -> {
                HttpURLConnection connection = null;
                Bitmap image = null;
                try {
                    // The task may start after the screen has closed or left the foreground, so it
                    // checks again before opening a connection.
                    if (closed || !foreground) return;
                    connection = (HttpURLConnection) new URL(
                            origin.toString().replaceAll("/$", "") + "/design/assets/v4/" + file
                    ).openConnection();
                    // The connection is registered before the first network call so that
                    // disconnect() can abort a read that is blocked on another thread.
                    reading.add(connection);
                    // Redirects are not followed, so only a 200 from this exact asset URL is
                    // accepted. A 3xx response returns without an image.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(8_000);
                    connection.setReadTimeout(12_000);
                    connection.setRequestProperty("User-Agent", "NO1NativeAuth/1 Android");
                    // This asks the server not to compress the body, so the bytes read are the PNG
                    // itself.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    if (connection.getResponseCode() != 200 || connection.getContentType() == null
                            || !connection.getContentType().toLowerCase(Locale.ROOT)
                            .startsWith("image/png")) return;
                    // The body is read with a limit of 1 MiB (1,048,576 bytes).
                    byte[] bytes = readBytes(connection.getInputStream(), 1_048_576, false);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // This pass reads only the header and allocates no pixels. A failed decode
                    // leaves a non-positive size, which the range check below rejects along with
                    // anything over 4096 px.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth < 1 || bounds.outHeight < 1
                            || bounds.outWidth > 4096 || bounds.outHeight > 4096) return;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This is a downsampling factor aimed at the 56 dp slot. For example, 512 px
                    // against dp(56) = 168 gives 3, which the decoder rounds down to the power of
                    // two 2.
                    options.inSampleSize = Math.max(
                            1,
                            Math.min(bounds.outWidth, bounds.outHeight) / dp(56)
                    );
                    image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } catch (IOException ex) {
                } finally {
                    if (connection != null) {
                        reading.remove(connection);
                        connection.disconnect();
                    }
                }
                if (image == null) return;
                Bitmap result = image;
                // The cache is written and the page redrawn only on the UI thread, and closed is
                // checked again there.
                post(() -> {
                    if (closed || !foreground) return;
                    memory.logos.put(provider, result);
                    // The redraw is skipped while the user is busy, settling, dragging or typing
                    // so that a rebuild does not disturb them. The cached logo appears on the next
                    // draw.
                    if (!busy && !settling && !page.dragging && !hasFocusedInput()) draw();
                });
            });
        }
    }

    private boolean hasFocusedInput() {
        for (EditText input : inputs.values()) if (input.hasFocus()) return true;
        return false;
    }

    private void provider(String name, boolean register) {
        FrameLayout outer = new FrameLayout(activity);
        outer.setMinimumHeight(dp(52));
        boolean apple = name.equals("Apple");
        LinearLayout button = new LinearLayout(activity);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(dp(4), 0, dp(16), 0);
        button.setBackground(shape(apple ? Color.BLACK : Color.WHITE, apple ? Color.WHITE
                : Color.parseColor("#747775"), 8));
        FrameLayout mark = new FrameLayout(activity);
        Bitmap image = memory.logos.get(name);
        if (image != null) {
            ImageView logo = new ImageView(activity);
            logo.setImageBitmap(image);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mark.addView(logo, new FrameLayout.LayoutParams(dp(apple ? 39 : 20), dp(apple ? 44 : 20),
                    Gravity.CENTER));
        } else {
            TextView initial = text(apple ? "" : "G", 20, 600, apple ? Color.WHITE
                    : Color.parseColor("#4285F4"), 25);
            initial.setGravity(Gravity.CENTER);
            mark.addView(initial, new FrameLayout.LayoutParams(-1, -1));
        }
        button.addView(mark, new LinearLayout.LayoutParams(dp(52), dp(44)));
        String value = copy(
                "通过 " + name + (register ? " 注册" : " 登录"),
                (register ? "Sign up with " : "Continue with ") + name
        );
        TextView label = text(value, apple ? 19 : 14, 500,
                apple ? Color.WHITE : Color.parseColor("#1f1f1f"),
                apple ? 26.6f : 20);
        label.setGravity(Gravity.CENTER);
        button.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        View right = new View(activity);
        button.addView(right, new LinearLayout.LayoutParams(dp(16), 1));
        outer.addView(button, new FrameLayout.LayoutParams(-1, dp(44), Gravity.CENTER_VERTICAL));
        bind(outer, apple ? "apple" : "google", value, () -> startOAuth(apple ? "apple" : "google"));
        // The button stays bound but is disabled and dimmed until identity is ready, no request is
        // running, memory is not uncertain and the provider is offered.
        boolean supported = identityReady && !busy && !memory.uncertain
                && oauthAvailable(apple ? "apple" : "google");
        outer.setEnabled(supported);
        outer.setAlpha(supported ? 1 : 0.5f);
        add(body, outer, 12);
    }

    private void unavailableSubmit(String label, String method) {
        button(label, "submit", () -> unavailable(method), true);
        View submit = controls.get("submit");
        // The submit control is shown for layout but cannot be used.
        submit.setEnabled(false);
        submit.setAlpha(0.5f);
    }

    private void unavailable(String method) {
        if (closed || busy) return;
        hideKeyboard();
        String title = method.equals("phone")
                ? copy("短信服务尚未接入", "SMS is not connected")
                : method.equals("email") ? copy("邮箱认证尚未接入", "Email authentication is not connected")
                : copy(method + " 授权暂不可用", method + " is unavailable");
        dialog = new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(copy("当前无法通过此方式登录、注册或重设密码。", "Sign-in, registration and password reset are unavailable through this method."))
                .setPositiveButton(copy("知道了", "Got it"), (hidden, id) -> dialog = null)
                .setNegativeButton(copy("其他方式", "Other methods"), (hidden, id) -> {
                    dialog = null;
                    openView("methods");
                }).create();
        dialog.show();
        // AlertDialog creates its buttons in show(), so they can only be coloured after that call.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(route.light ? strong : yellow);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(muted);
    }

    private FormPosition position() {
        return new FormPosition(memory.view, focus, offset);
    }

    // True only while the loaded identity still matches the session cookie and the form owner.
    private boolean localOwnerReady() {
        return !closed && foreground
                && identityReady && !identityLoading && actor != null
                && actor.cookie.equals(cookie()) && memory.ownerScope.equals(binding(actor));
    }

    private void openView(String view) {
        // Navigation is refused during a request, a return, an animation, or when the owner no
        // longer matches. Reopening the current view is also refused.
        if (closed || busy || returning || settling || !localOwnerReady() || !NativeAuthData.validView(view)
                || memory.view.equals(view)) return;
        dismiss();
        hideKeyboard();
        // The position is captured before memory.view changes. The parent layer goes in at index 0
        // so it is drawn beneath the sliding page.
        FormPosition origin = position();
        FormLayer parent = new FormLayer(origin);
        memory.history.add(origin);
        parents.add(parent);
        showParent(parent);
        addView(parent, 0, new LayoutParams(-1, -1));
        memory.view = view;
        memory.scroll = offset = 0;
        memory.focus = focus = "";
        // Clearing restoring stops a pending restorePosition from scrolling the new view and lets
        // publishState run.
        restoring = false;
        buildPage();
        draw();
        scroll.scrollTo(0, 0);
        settling = true;
        // Every motion or clearLayers call bumps formMotion, so a stale end action returns without
        // touching state.
        int motion = ++formMotion;
        page.setTranslationX(motion() ? getWidth() : 0);
        page.animate().translationX(0).setDuration(motion() ? 220 : 0)
                .setInterpolator(new PathInterpolator(0.2f, 0.7f, 0.3f, 1))
                .withEndAction(() -> {
                    if (closed || motion != formMotion) return;
                    settling = false;
                    exposeBackground();
                    publishState();
                }).start();
    }

    private void localBack() {
        if (memory.history.isEmpty() || settling) return;
        // If the owner check fails there is no navigation. Private data is dropped when the cookie
        // changed, and identity is read again.
        if (!localOwnerReady()) {
            page.setTranslationX(0);
            if (actor != null && !actor.cookie.equals(cookie())) clearPrivate();
            readIdentity();
            return;
        }
        FormLayer parent = prepareParent();
        if (parent == null) return;
        settling = true;
        int motion = ++formMotion;
        page.animate().translationX(getWidth()).setDuration(motion() ? 190 : 0)
                .setInterpolator(new PathInterpolator(0.2f, 0.7f, 0.3f, 1))
                .withEndAction(() -> {
                    if (closed || motion != formMotion) return;
                    // Identity can change during the 190 ms slide, so the owner and the layer
                    // scope are checked again before anything is committed.
                    if (!localOwnerReady() || !parent.scope.equals(memory.ownerScope)) {
                        clearPrivate();
                        readIdentity();
                        return;
                    }
                    // History is popped only after the slide succeeds, and it pops the same last
                    // entry that prepareParent used.
                    memory.history.remove(memory.history.size() - 1);
                    parents.remove(parent);
                    removeView(parent);
                    restoreLayer(parent, true);
                    page.setTranslationX(0);
                    settling = false;
                    // With restoring set, the publishState below does nothing. The posted restore
                    // publishes once the saved scroll has been applied.
                    restoring = true;
                    restorePosition();
                    exposeBackground();
                    publishState();
                }).start();
    }

    private FormLayer prepareParent() {
        if (memory.history.isEmpty() || !localOwnerReady()) return null;
        FormPosition position = memory.history.get(memory.history.size() - 1);
        for (FormLayer parent : parents) {
            // A layer is reused only for the same FormPosition instance under the current owner
            // scope.
            if (parent.position == position && parent.scope.equals(memory.ownerScope)) {
                showParent(parent);
                return parent;
            }
        }
        boolean wasRestoring = restoring;
        // The current form is wrapped in active before the rebuild so that restoreLayer can put it
        // back on page once the parent has been built.
        FormLayer active = new FormLayer(position());
        memory.view = position.view;
        memory.scroll = offset = position.scroll;
        memory.focus = focus = position.focus;
        restoring = false;
        buildPage();
        draw();
        FormLayer parent = new FormLayer(position);
        restoreLayer(active, false);
        // restoring is cleared during the rebuild and then put back, so this detour does not end a
        // pending restore.
        restoring = wasRestoring;
        parents.add(parent);
        showParent(parent);
        addView(parent, 0, new LayoutParams(-1, -1));
        parent.savedScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom
            ) {
                // Empty layouts are ignored and the listener stays registered. It is removed after
                // the first sized layout.
                if (right <= left || bottom <= top) return;
                parent.savedScroll.removeOnLayoutChangeListener(this);
                if (parent.getParent() != NativeAuthScreen.this || !parent.scope.equals(memory.ownerScope)) return;
                // The saved scroll is in dp. For example, 120.5 dp at density 2.75 gives 331.375,
                // which rounds to 331 px.
                parent.savedScroll.scrollTo(0, (int) Math.round(
                        parent.position.scroll * getResources().getDisplayMetrics().density
                ));
            }
        });
        return parent;
    }

    private void showParent(FormLayer visible) {
        for (FormLayer parent : parents) parent.setVisibility(parent == visible ? VISIBLE : GONE);
    }

    private void restoreLayer(FormLayer source, boolean dismantle) {
        painting = true;
        // The outgoing inputs are emptied before the swap. painting is held true for the whole
        // rewrite.
        if (dismantle) for (EditText input : inputs.values()) input.setText("");
        page.removeAllViews();
        scroll = source.savedScroll;
        body = source.savedBody;
        status = source.savedStatus;
        controls = source.savedControls;
        inputs = source.savedInputs;
        while (source.getChildCount() > 0) {
            View child = source.getChildAt(0);
            source.removeViewAt(0);
            page.addView(child);
        }
        memory.view = source.position.view;
        memory.scroll = offset = source.position.scroll;
        memory.focus = focus = source.position.focus;
        // Stored values may have changed since the layer was saved, so each field is updated from
        // memory. Only fields that differ are set.
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
            String value = read(entry.getKey());
            if (!entry.getValue().getText().toString().equals(value)) entry.getValue().setText(value);
        }
        View agree = controls.get("agree");
        // The box is checked only when both stored versions match the current terms and privacy
        // versions. Any missing capability leaves it unchecked.
        if (agree instanceof CheckBox) ((CheckBox) agree).setChecked(memory.accepted
                && capabilities != null && capabilities.terms != null && capabilities.privacy != null
                && memory.termsVersion.equals(capabilities.terms.version)
                && memory.privacyVersion.equals(capabilities.privacy.version));
        painting = false;
        tickCooldown();
    }

    private void clearLayers() {
        // Bumping formMotion voids any end action still pending from a cancelled animation.
        formMotion++;
        page.animate().cancel();
        page.dragging = false;
        page.setTranslationX(0);
        settling = false;
        boolean wasPainting = painting;
        painting = true;
        for (FormLayer parent : parents) {
            for (EditText input : parent.savedInputs.values()) input.setText("");
            parent.savedInputs.clear();
            removeView(parent);
            parent.removeAllViews();
        }
        parents.clear();
        // The previous painting value is restored rather than set to false, because this may run
        // inside a paint.
        painting = wasPainting;
    }

    private String key(String name) {
        // Values are scoped per page. For example, page p and name email give "p:email".
        return route.page + ":" + name;
    }

    private String read(String name) {
        String value = memory.values.get(key(name));
        return value == null ? "" : value;
    }

    private String cookie() {
        String value = CookieManager.getInstance().getCookie(
                origin.buildUpon().path("/api/ops/session").build().toString()
        );
        // Null becomes empty so that the owner comparison never sees null.
        return value == null ? "" : value;
    }

    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("entry", route.entry).put("screen", route.page)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(
                        Locale.ROOT, "%.4f", Math.max(0, Math.min(offset, 10_000_000d))
                ))
                .put("focus", focus)
                .put("view", memory.view)
                .put("referral", memory.referral == null ? JSONObject.NULL : memory.referral.json());
    }

    private void publishState() {
        // Nothing is published while a restore is pending, so the listener never records a
        // position before it is applied.
        if (closed || restoring || restore != null) return;
        try {
            memory.scroll = offset;
            memory.focus = focus;
            listener.state(stateDetail());
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void action(String action) {
        // While returning, only refresh passes. The regex must match the whole action string.
        if (closed || settling || busy || returning && !action.equals("refresh")) return;
        if (!action.matches(
                "back|refresh|open-sign-in|open-register|open-recovery|open-account|open-language|" +
                "open-help|signed-in"
        )) return;
        hideKeyboard();
        try {
            // State is published first so the listener holds the latest position alongside the
            // action.
            publishState();
            JSONObject detail = stateDetail().put("action", action);
            if (action.equals("signed-in")) {
                detail.put("referralReceipt", memory.referralReceipt == null
                        ? JSONObject.NULL : memory.referralReceipt);
            }
            listener.returned(detail);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void restorePosition() {
        if (!restoring || !identityReady) return;
        // Height zero defers restoration until onSizeChanged provides bounds.
        if (getHeight() == 0) return;
        ScrollView current = scroll;
        String expectedView = memory.view;
        int generation = formMotion;
        scroll.post(() -> {
            // The posted run aborts if the scroll view, the view or the motion generation changed
            // after it was queued.
            if (closed || returning || !restoring || current != scroll
                    || !expectedView.equals(memory.view) || generation != formMotion) return;
            View focused = controls.get(focus);
            if (focused != null) focused.requestFocus();
            // The target is clamped to the scroll range. For example, 300 dp at density 2 is 600
            // px; with body 1000 and scroll 800 the maximum is 200, and offset becomes 100 dp.
            scroll.scrollTo(0, Math.min(
                    (int) Math.round(offset * getResources().getDisplayMetrics().density),
                    Math.max(0, body.getHeight() - scroll.getHeight())
            ));
            restoring = false;
            memory.scroll = offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        super.onSizeChanged(width, height, previousWidth, previousHeight);
        restorePosition();
    }

    private void disconnect() {
        // The concurrent set can be iterated while workers add or remove connections.
        for (HttpURLConnection connection : reading) connection.disconnect();
    }

    private void dismiss() {
        if (dialog != null) {
            AlertDialog current = dialog;
            // The field is cleared before dismiss, so callbacks fired by the dismissal see no
            // dialog.
            dialog = null;
            current.dismiss();
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void notice(String message) {
        status.setText(message);
        // An empty message hides the status line.
        status.setVisibility(message.isEmpty() ? GONE : VISIBLE);
    }

    private void heading(String title, String body) {
        TextView header = text(title, 30, 600, strong, 42);
        header.setLetterSpacing(-0.015f);
        header.setAccessibilityHeading(true);
        add(this.body, header, 0);
        if (!body.isEmpty()) add(this.body, text(body, 14, 400, muted, 19.6f), 8);
        View spacer = new View(activity);
        this.body.addView(spacer, new LinearLayout.LayoutParams(1, dp(8)));
    }

    private void label(String text) {
        add(body, text(text, 13, 500, strong, 18.2f), 16);
    }

    private void note(String text) {
        TextView value = text(text, 12, 400, muted, 16.8f);
        value.setPadding(dp(14), dp(12), dp(14), dp(12));
        value.setBackground(shape(background, 0, 8));
        add(body, value, 20);
    }

    private void divider() {
        LinearLayout currentRow = new LinearLayout(activity);
        currentRow.setGravity(Gravity.CENTER_VERTICAL);
        View left = new View(activity);
        left.setBackgroundColor(line);
        currentRow.addView(left, new LinearLayout.LayoutParams(0, dp(1), 1));
        TextView text = text(copy("或使用", "or use"), 12, 400, muted, 16.8f);
        text.setPadding(dp(12), 0, dp(12), 0);
        currentRow.addView(text, new LinearLayout.LayoutParams(-2, -2));
        View right = new View(activity);
        right.setBackgroundColor(line);
        currentRow.addView(right, new LinearLayout.LayoutParams(0, dp(1), 1));
        add(body, currentRow, 20);
    }

    private void button(
            String text, String control, Runnable action, boolean primary
    ) {
        button(text, control, action, primary, false);
    }

    private void button(
            String text, String control, Runnable action, boolean primary, boolean ghost
    ) {
        TextView button = text(text, 14, 600,
                primary ? Color.parseColor("#181a20") : strong, 19.6f);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setBackground(shape(primary ? yellow : background, ghost || primary ? 0 : line, 8));
        bind(button, control, text, action);
        add(body, button, 12);
    }

    private TextView quiet(String text, String control, Runnable action) {
        TextView value = text(text, 14, 600, strong, 19.6f);
        value.setPadding(dp(8), dp(12), dp(8), dp(12));
        value.setGravity(Gravity.CENTER);
        value.setMinHeight(dp(48));
        bind(value, control, text, action);
        return value;
    }

}
