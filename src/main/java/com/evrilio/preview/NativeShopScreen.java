/*
 * Builds and runs a full-screen native page for one provider shop. It has a header with a back
 * button and a language spinner, a scrolling body with the shop identity, a referral invitation
 * row, three tabs (products, about, reviews) and a report link, and a footer used during a return
 * hand-off. Three executors fetch JSON and images over HttpURLConnection and post results back to
 * the UI thread, where generation counters drop any reply that arrives after a pause, close,
 * reload or identity change. The host calls activate once, then refresh, pause, the awaitReturn
 * family and close, and receives JSON state and action details through Listener. A saved State
 * passed to the constructor is applied only after the session lookup confirms it, and
 * restorePosition then scrolls and focuses once content is ready.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NativePrimaryPanel so the host drives its lifecycle; it swallows touches itself and
 * animates its inner DragPage for entry, swipe-back and exit.
 */
final class NativeShopScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * Both callbacks receive the object built by stateDetail: state gets it after settled scroll,
     * focus, language or section changes, while returned gets it with an added "action" (and
     * sometimes "id" or "intent") when the host should navigate.
     */
    interface Listener {
        void state(JSONObject detail);

        void returned(JSONObject detail);
    }

    /**
     * Supplies the shop id used in every request path and in the state detail, plus the entry,
     * theme (light) and UI-language (chinese) flags read throughout.
     */
    final NativeShopRoute route;
    private final Activity activity;
    private final Typeface font;
    private final Uri origin;
    /**
     * Receives every outgoing detail; its calls are made on the UI thread from click, focus and
     * posted callbacks.
     */
    private final Listener listener;
    /**
     * Holds the header, the scroll area and the footer, and is the view moved by the enter slide,
     * the swipe-back drag and the finishReturn slide.
     */
    private final DragPage page;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout identity;
    /**
     * Shown only while guestReferral holds; paintInvitation rebuilds its children each time
     * referral state changes.
     */
    private final InvitationRow invitation;
    private final LinearLayout tabs;
    private final LinearLayout productPane;
    private final LinearLayout products;
    private final TextView feedback;
    private final TextView retry;
    private final TextView more;
    private final LinearLayout about;
    private final LinearLayout reviewPane;
    private final LinearLayout footer;
    private final TextView footerText;
    private final Spinner language;
    private final TextView footerRetry;
    /**
     * The theme colours are chosen once in the constructor from route.light and reused by every
     * view helper, so a theme change needs a new screen.
     */
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int yellow = Color.rgb(252, 213, 53);
    private final int accent;
    /**
     * Maps focus keys such as "back", "retry", "section:about" or "post:<id>" to the views that
     * restorePosition refocuses and that the referral and contact flows enable or disable;
     * insertion order is kept but lookups are by key.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Products in display order; load uses their ids to drop duplicates, and paintProductCopy
     * walks them to relabel rows after a language change.
     */
    private final List<NativeCatalogueScreen.Product> items = new ArrayList<>();
    /**
     * Runs the shop, product-page and referral requests one at a time on a single thread, while
     * identityNetwork runs only the session lookup so it never queues behind catalogue work.
     */
    private final ExecutorService publicNetwork = Executors.newSingleThreadExecutor();
    private final ExecutorService identityNetwork = Executors.newSingleThreadExecutor();
    /**
     * Two threads decode avatar and product images; their results are matched back to views by tag
     * and by imageGeneration.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Every open request is tracked here so pause, awaitReturn and close can disconnect it from
     * the UI thread; it is a concurrent set because worker threads add and remove entries while
     * the UI thread iterates.
     */
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Saved state waiting for the first session lookup; it is consumed exactly once in
     * loadIdentity and discarded if the cookie changes first.
     */
    private NativeShopData.State restore;
    /**
     * Session identity from /api/ops/session, including the cookie it was fetched with; many
     * checks compare actor.cookie with the current cookie to detect a sign-in or sign-out that
     * happened elsewhere.
     */
    private NativeContactScreen.Identity actor;
    private NativeAuthData.Referral referral;
    private NativeOrderReviewsSection reviews;
    private TextView performance;
    /**
     * Set around the programmatic spinner selection in loadIdentity so the item listener ignores
     * the change it causes.
     */
    private boolean languagePainting;
    /**
     * backgroundAcknowledged records that the host reported its background ready; backgroundReady
     * is set only once that is true and the identity matches the cookie, and it gates the
     * swipe-back gesture.
     */
    private boolean backgroundAcknowledged;
    private boolean backgroundReady;
    /**
     * "zh" or "en"; picks which language of shop name, description and product titles is shown,
     * while interface copy follows route.chinese.
     */
    private String readerLanguage;
    private String section = "shop";
    /**
     * Last scroll offset in dp per tab, filled by selectSectionPosition so switching back to a tab
     * returns to where the reader left it.
     */
    private final Map<String, Double> sectionPositions = new LinkedHashMap<>();
    private int restoredReviewPages;
    /**
     * Scroll position in density-independent pixels, kept within 0 to 1e7; for example y = 900 px
     * on a density-3 screen is stored as 300.
     */
    private double offset;
    private String focus = "";
    /**
     * Cursor for the next product page; null means there are no more pages, which also blocks
     * load(true).
     */
    private String next;
    /**
     * True while a saved or tab-switch position still has to be applied; during that time
     * publishState sends nothing and scroll events do not overwrite offset.
     */
    private boolean restorePending;
    private boolean loading;
    private boolean foreground = true;
    private boolean active;
    /**
     * returning is true between awaitReturn and its outcome; settling is true once finishReturn
     * starts, and blocks actions, contact and dragging.
     */
    private boolean returning;
    private boolean settling;
    /**
     * Referral check state: checking while a request is in flight, checked once a result is
     * applied, valid holding that result; invalidateReferral clears all three.
     */
    private boolean referralChecking;
    private boolean referralValid;
    private boolean referralChecked;
    /**
     * Set when a contact tap must wait for the identity or a referral check; the later callback
     * calls contactShop again to finish it.
     */
    private boolean contactPending;
    private volatile boolean closed;
    /**
     * Each request copies the current counter value and its posted result is ignored if the
     * counter has moved on; pause, close, awaitReturn and new loads bump the relevant counter.
     */
    private volatile int generation;
    private volatile int imageGeneration;
    private volatile int identityGeneration;
    /**
     * Only touched on the UI thread, so unlike the other counters it is a plain int.
     */
    private int referralGeneration;
    private boolean identityLoading;
    private NativeShopData.Shop shop;
    /**
     * A single Runnable instance so the scroll listener can cancel the pending publish with
     * removeCallbacks before rescheduling it.
     */
    private final Runnable publish = this::publishState;

    /**
     * Builds the whole view tree up front; no network work starts until activate is called.
     */
    NativeShopScreen(
            Activity activity,
            Uri origin,
            NativeShopRoute route,
            NativeShopData.State restore,
            Listener listener) {
        super(activity);
        // A saved referral must belong to the shop this screen shows, otherwise construction fails
        // before any view is built.
        if (restore != null && restore.referral != null && !route.shop.equals(restore.referral.shopId)) {
            throw new IllegalArgumentException("Foreign shop referral");
        }
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        // Reader language starts from the UI language and may later be replaced by the restored
        // state's choice.
        readerLanguage = route.chinese ? "zh" : "en";
        // When a saved state exists, publishing stays suppressed until that state is applied or
        // dropped, so early partial state does not overwrite it.
        restorePending = restore != null;
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        accent = route.light ? Color.rgb(138, 103, 0) : yellow;
        setBackgroundColor(background);
        // DragPage intercepts horizontal drags for swipe-back; the FrameLayout itself stays full
        // size underneath it.
        page = new DragPage();
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Bounded caps the header at 720 dp wide so it lines up with the body on tablets.
        LinearLayout header = new Bounded();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(52));
        header.setPadding(dp(8), dp(3), dp(16), dp(3));
        FrameLayout back = iconButton("back", copy("返回", "Back"), this::back);
        back.setBackgroundColor(Color.TRANSPARENT);
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text(copy("服务商店铺", "Provider shop"), 17, 700, strong, 22.1f);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginStart(dp(8));
        header.addView(title, titleParams);
        language = new Spinner(activity);
        language.setMinimumHeight(dp(44));
        language.setMinimumWidth(dp(44));
        language.setPadding(dp(9), dp(5), dp(9), dp(5));
        language.setBackground(shape(background, line, 999));
        language.setContentDescription(copy("店铺显示语言", "Shop display language"));
        // getView is overridden so the collapsed spinner uses the app font and colours; the
        // drop-down rows use the standard layout set below.
        ArrayAdapter<String> languages = new ArrayAdapter<String>(
                activity,
                android.R.layout.simple_spinner_item,
                new String[] {"简体中文", "English"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = text(getItem(position), 13, 400, strong, 18.2f);
                view.setPadding(dp(2), 0, dp(2), 0);
                return view;
            }
        };
        languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language.setAdapter(languages);
        // Index 0 is Chinese and 1 is English, the same order the item listener maps back to "zh"
        // and "en".
        language.setSelection(route.chinese ? 0 : 1);
        // Focusing the spinner records "language" as the focus key and publishes it, mirroring
        // what bind does for other controls.
        language.setOnFocusChangeListener(
                (view, focused) -> {
                    if (focused) {
                        focus = "language";
                        publishState();
                    }
                });
        controls.put("language", language);
        language.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String next = position == 0 ? "zh" : "en";
                        // Skips programmatic selections and re-selection of the current language,
                        // so paintCopy only runs on a real change.
                        if (languagePainting || readerLanguage.equals(next)) {
                            return;
                        }
                        readerLanguage = next;
                        focus = "language";
                        paintCopy();
                        publishState();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
        LinearLayout.LayoutParams languageParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(44));
        languageParams.setMarginStart(dp(8));
        header.addView(language, languageParams);
        LinearLayout.LayoutParams headerParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.gravity = Gravity.CENTER_HORIZONTAL;
        page.addView(header, headerParams);

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        // Weight 1 with zero height lets the scroll area fill whatever the header and footer
        // leave.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new Bounded();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(12), dp(16), dp(24));
        LayoutParams content = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
        content.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, content);
        // Emptied and rebuilt by paintCopy whenever the shop or reader language changes.
        identity = new LinearLayout(activity);
        identity.setOrientation(LinearLayout.VERTICAL);
        body.addView(identity, new LinearLayout.LayoutParams(-1, LayoutParams.WRAP_CONTENT));
        invitation = new InvitationRow();
        invitation.setPadding(0, dp(8), 0, dp(2));
        invitation.setVisibility(View.GONE);
        add(body, invitation, 18);
        tabs = new LinearLayout(activity);
        tabs.setGravity(Gravity.START);
        // paintSections maps tab child indexes 0, 1 and 2 back to "shop", "about" and "reviews",
        // so this order must stay in step with it.
        for (String key : new String[] {"shop", "about", "reviews"}) {
            LinearLayout tab = new LinearLayout(activity);
            tab.setOrientation(LinearLayout.VERTICAL);
            String labelText = key.equals("shop")
                    ? copy("商品", "Products")
                    : key.equals("about")
                    ? copy("商家资料", "About")
                    : copy("评价", "Reviews");
            TextView label = text(labelText, 14, 650, muted, 21);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(10), 0, dp(10), 0);
            tab.addView(label, new LinearLayout.LayoutParams(-2, dp(44)));
            View underline = new View(activity);
            underline.setBackgroundColor(yellow);
            LinearLayout.LayoutParams underlineParams =
                    new LinearLayout.LayoutParams(dp(18), dp(2));
            underlineParams.gravity = Gravity.CENTER_HORIZONTAL;
            tab.addView(underline, underlineParams);
            // Tapping a tab sets focus to "section:<key>" through bind and then switches tabs.
            bind(tab, "section:" + key, label.getText().toString(), () -> selectSection(key));
            tabs.addView(tab, new LinearLayout.LayoutParams(-2, -2));
        }
        add(body, tabs, 18);
        // section() both builds the pane and appends it to body, so body order is identity,
        // invitation, tabs, products, about, reviews, then the report link.
        productPane = section(copy("商品", "Products"));
        products = new LinearLayout(activity);
        products.setOrientation(LinearLayout.VERTICAL);
        add(productPane, products, 12);
        // A polite live region so loading and error messages are announced without moving
        // accessibility focus.
        feedback = note(copy("正在读取店铺…", "Loading shop…"));
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(productPane, feedback, 12);
        retry = button(copy("重试", "Retry"));
        // Retry always restarts from the first page and reloads the shop itself.
        bind(retry, "retry", retry.getText().toString(), () -> load(false));
        retry.setVisibility(View.GONE);
        add(productPane, retry, 12);
        more = button(copy("加载更多", "Load more"));
        // Load more appends the page after the current cursor and is hidden whenever next is null.
        bind(more, "more", more.getText().toString(), () -> load(true));
        more.setVisibility(View.GONE);
        add(productPane, more, 12);
        // section() leaves a divider and a heading as the first two children; paintCopy keeps
        // those and removes everything from index 2 on.
        about = section(copy("店铺介绍", "About the shop"));
        reviewPane = new LinearLayout(activity);
        reviewPane.setOrientation(LinearLayout.VERTICAL);
        add(body, reviewPane, 18);
        // Applies the initial tab visibility before any data arrives.
        paintSections();
        TextView report = button(copy("举报店铺", "Report shop"));
        report.setBackgroundColor(Color.TRANSPARENT);
        report.setTextColor(muted);
        report.setPadding(0, dp(8), 0, dp(8));
        // The report action carries the shop id so the host knows which shop to report.
        bind(report, "report", report.getText().toString(), () -> action("open-report", route.shop));
        LinearLayout.LayoutParams reportParams =
                new LinearLayout.LayoutParams(-2, -2);
        reportParams.topMargin = dp(18);
        body.addView(report, reportParams);

        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), dp(12), dp(16), dp(12));
        footerText = note("");
        footer.addView(footerText);
        LinearLayout actions = new LinearLayout(activity);
        // Its click handler is attached only in returnFailed, where the host supplies the retry.
        footerRetry = button(copy("重试", "Retry"));
        TextView cancel = button(copy("取消", "Cancel"));
        // Cancel sends "refresh", the one action that action() still allows while returning.
        cancel.setOnClickListener(view -> action("refresh", null));
        actions.addView(footerRetry);
        LinearLayout.LayoutParams cancelParams =
                new LinearLayout.LayoutParams(-2, -2);
        cancelParams.setMarginStart(dp(8));
        actions.addView(cancel, cancelParams);
        add(footer, actions, 8);
        footer.setVisibility(View.GONE);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        // Converts the pixel offset to dp and publishes it 120 ms after scrolling stops, because
        // each new event cancels the previous scheduled publish.
        scroll.setOnScrollChangeListener(
                (view, x, y, previousX, previousY) -> {
                    // While a restore is pending, layout-driven scroll events would otherwise
                    // replace the saved offset before it is applied.
                    if (closed || returning || restorePending) {
                        return;
                    }
                    offset =
                            Math.max(
                                    0,
                                    Math.min(1e7, (double) y / getResources().getDisplayMetrics().density));
                    removeCallbacks(publish);
                    postDelayed(publish, 120);
                });
        scroll.setOnTouchListener(
                (view, event) -> {
                    // A finger touching the list cancels any pending restore, so the user's own
                    // scrolling wins; returning false lets the ScrollView handle the touch
                    // normally.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        restorePending = false;
                    }
                    return false;
                });
    }

    /**
     * Runs once; later visits use refresh, which reloads identity and products.
     */
    @Override
    public void activate() {
        if (closed || active) {
            return;
        }
        active = true;
        load(false);
        loadIdentity();
    }

    @Override
    public void refresh() {
        // foreground is set before the guard so a pause is undone even when refresh then returns
        // early.
        foreground = true;
        if (closed || !active || returning) {
            return;
        }
        if (reviews != null) {
            reviews.resume();
        }
        loadIdentity();
        load(false);
    }

    /**
     * Bumping the counters drops replies already in flight, clearing the loading flags lets the
     * next refresh start new requests, and disconnecting makes blocked worker reads fail quickly.
     */
    @Override
    public void pause() {
        foreground = false;
        if (reviews != null) {
            reviews.pause();
        }
        generation++;
        identityGeneration++;
        identityLoading = false;
        loading = false;
        invalidateReferral();
        publishState();
        for (HttpURLConnection connection : connections) {
            connection.disconnect();
        }
    }

    /**
     * Idempotent; shutdownNow interrupts the workers, and read() also checks closed and the
     * interrupt flag between chunks.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (reviews != null) {
            reviews.close();
        }
        generation++;
        identityGeneration++;
        imageGeneration++;
        invalidateReferral();
        referral = null;
        removeCallbacks(publish);
        publicNetwork.shutdownNow();
        identityNetwork.shutdownNow();
        images.shutdownNow();
        for (HttpURLConnection connection : connections) {
            connection.disconnect();
        }
        actor = null;
        // Dropping restore and items releases saved state and product data once the screen is
        // finished.
        restore = null;
        items.clear();
        page.animate().cancel();
    }

    @Override
    public void fontScaleChanged() {
        // Text metrics are refreshed by a helper shared with the account screen, then reflow keeps
        // the scroll position.
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    /**
     * Captures the scroll y before relayout and restores it in a posted step that runs after the
     * new layout.
     */
    @Override
    public void reflow() {
        int y = scroll.getScrollY();
        page.requestLayout();
        post(() -> scroll.scrollTo(0, y));
    }

    @Override
    public boolean back() {
        // While a return is in progress, back sends "refresh" rather than a second "back"; it
        // always reports the key as consumed.
        action(returning ? "refresh" : "back", null);
        return true;
    }

    // Consume touches so they never reach views beneath the screen.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * The host reports that whatever lies behind this screen is ready, which may allow the
     * background to become transparent.
     */
    void backgroundRefreshed() {
        if (closed) {
            return;
        }
        backgroundAcknowledged = true;
        exposeBackground();
    }

    /**
     * Transparency, and with it swipe-back, is enabled only after the host acknowledgement and a
     * session identity confirmed for the current cookie, and never while returning.
     */
    private void exposeBackground() {
        if (!backgroundAcknowledged
                || returning
                || actor == null
                || !actor.cookie.equals(cookie())) {
            return;
        }
        backgroundReady = true;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Slides the page in from the right over 220 ms after the first layout with a real width; the
     * listener removes itself first so it runs once, and the slide is skipped when animators are
     * disabled.
     */
    void enter() {
        page.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (right <= left) {
                            return;
                        }
                        page.removeOnLayoutChangeListener(this);
                        if (!closed && ValueAnimator.areAnimatorsEnabled()) {
                            page.setTranslationX(right - left);
                            page.animate()
                                    .translationX(0)
                                    .setDuration(220)
                                    .setInterpolator(new PathInterpolator(.2f, .7f, .3f, 1f))
                                    .start();
                        }
                    }
                });
    }

    /**
     * restorePosition waits for a non-zero height, so each size change gives a pending restore
     * another chance.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        restorePosition();
    }

    /**
     * Keeps at most one session lookup in flight; the cookie read now is the one sent and later
     * compared against the cookie at reply time.
     */
    private void loadIdentity() {
        if (closed || identityLoading || !foreground || returning) {
            return;
        }
        identityLoading = true;
        int expected = ++identityGeneration;
        String requestCookie = cookie();
        // If the cookie changed since the current actor was loaded, everything tied to the old
        // session is dropped at once, including the saved state and the transparent background.
        if (actor != null && !actor.cookie.equals(requestCookie)) {
            retireReferral();
            actor = null;
            restore = null;
            restorePending = false;
            backgroundAcknowledged = false;
            backgroundReady = false;
            setBackgroundColor(background);
        }
        // Any network or parse failure yields a null identity instead of an error, so the screen
        // still works signed out.
        identityNetwork.execute(
                () -> {
                    NativeContactScreen.Identity loaded;
                    try {
                        loaded =
                                NativeContactScreen.Identity.parse(
                                        json("/api/ops/session", requestCookie), requestCookie);
                    } catch (IOException | JSONException ignored) {
                        loaded = null;
                    }
                    NativeContactScreen.Identity result = loaded;
                    post(
                            () -> {
                                // A reply is used only if it belongs to the newest lookup and the
                                // screen is still in the foreground and not returning.
                                if (closed || !foreground || returning || expected != identityGeneration) {
                                    return;
                                }
                                identityLoading = false;
                                // If the cookie changed while the request ran, old-session state
                                // is reset and the lookup starts again with the new cookie;
                                // identityLoading was cleared just above so the restart passes the
                                // guard.
                                if (!requestCookie.equals(cookie())) {
                                    retireReferral();
                                    actor = null;
                                    restore = null;
                                    restorePending = false;
                                    backgroundAcknowledged = false;
                                    backgroundReady = false;
                                    setBackgroundColor(background);
                                    loadIdentity();
                                    return;
                                }
                                // A different account or session ends any referral that belonged
                                // to the previous identity.
                                if (actor != null && !actor.same(result)) {
                                    retireReferral();
                                }
                                actor = result;
                                // The saved state is consumed on the first reply only, and applied
                                // only when state.matches accepts the confirmed identity;
                                // otherwise it is discarded.
                                if (restore != null) {
                                    NativeShopData.State state = restore;
                                    restore = null;
                                    restorePending = false;
                                    if (state.matches(result)) {
                                        offset = state.scroll;
                                        focus = state.focus;
                                        readerLanguage = state.readerLanguage;
                                        section = state.section;
                                        sectionPositions.put(section, offset);
                                        restoredReviewPages = state.reviewPages;
                                        // A restored referral is kept only for a signed-out
                                        // identity (empty account id); a signed-in reader starts
                                        // without it.
                                        referral = result.account.isEmpty() ? state.referral : null;
                                        // invalidateReferral clears contactPending, so a contact
                                        // tap made before the identity arrived is carried across
                                        // it.
                                        boolean pending = contactPending;
                                        invalidateReferral();
                                        contactPending = pending;
                                        // Set after invalidateReferral so the restored offset,
                                        // focus and tab are applied by restorePosition below.
                                        restorePending = true;
                                        // Guards the spinner update so the item listener does not
                                        // treat it as a user change; paintCopy then repaints in
                                        // the restored language.
                                        languagePainting = true;
                                        language.setSelection(readerLanguage.equals("zh") ? 0 : 1);
                                        languagePainting = false;
                                        paintCopy();
                                    }
                                }
                                paintInvitation();
                                loadReferral();
                                // A contact tap waiting for identity continues here unless a
                                // referral check is running, whose callback resumes it instead.
                                if (contactPending && !referralChecking && result != null) {
                                    contactShop();
                                }
                                exposeBackground();
                                restorePosition();
                                publishState();
                            });
                });
    }

    /**
     * Fetches the shop and the first product page when append is false, or only the next page
     * after the cursor when true; only one load runs at a time.
     */
    private void load(boolean append) {
        if (closed || loading || !foreground || returning || (append && next == null)) {
            return;
        }
        // A full reload invalidates the referral result, which is checked again once the new shop
        // data arrives.
        if (!append) {
            invalidateReferral();
        }
        loading = true;
        int expected = ++generation;
        String cursor = append ? next : null;
        more.setEnabled(false);
        retry.setVisibility(View.GONE);
        feedback.setText(copy("正在读取商品…", "Loading products…"));
        publicNetwork.execute(
                () -> {
                    NativeShopData.Shop shopResult = null;
                    NativeShopData.Page pageResult;
                    Exception failure = null;
                    try {
                        // Both requests share one try block, so the shop can succeed while the
                        // product page fails; the error message below tells these cases apart.
                        if (!append) {
                            shopResult =
                                    new NativeShopData.Shop(
                                            json("/api/ops/shops/public/" + route.shop, null), route.shop);
                        }
                        pageResult =
                                new NativeShopData.Page(
                                        json(
                                                "/api/ops/plaza/public?shop="
                                                        + route.shop
                                                        + "&limit=25"
                                                        + (cursor == null ? "" : "&before=" + cursor),
                                                null),
                                        route.shop);
                    } catch (IOException | JSONException error) {
                        pageResult = null;
                        failure = error;
                    }
                    NativeShopData.Shop loadedShop = shopResult;
                    Exception loadFailure = failure;
                    NativeShopData.Page loadedPage = pageResult;
                    post(
                            () -> {
                                // Late replies from a superseded load, a pause or a return are
                                // dropped without touching the UI.
                                if (closed || !foreground || returning || expected != generation) {
                                    return;
                                }
                                loading = false;
                                more.setEnabled(true);
                                // New shop data bumps imageGeneration so avatar images still
                                // decoding for the old views are discarded, and repaints identity,
                                // reviews and invitation.
                                if (loadedShop != null) {
                                    imageGeneration++;
                                    shop = loadedShop;
                                    paintCopy();
                                    loadReferral();
                                }
                                if (loadFailure != null) {
                                    // The shop counts as unavailable only when the shop request
                                    // itself failed with 404 or 403; for example, a 500 on the
                                    // product page after the shop loaded shows "Could not load
                                    // products." and keeps the identity.
                                    boolean unavailable =
                                            loadedShop == null
                                                    && loadFailure instanceof Failure
                                                    && (((Failure) loadFailure).status == 404 || ((Failure) loadFailure).status == 403);
                                    // An unavailable shop clears every loaded item, image and
                                    // review view so nothing from it stays visible.
                                    if (unavailable) {
                                        shop = null;
                                        items.clear();
                                        next = null;
                                        imageGeneration++;
                                        if (reviews != null) {
                                            reviews.close();
                                            reviews = null;
                                        }
                                        reviewPane.removeAllViews();
                                        identity.removeAllViews();
                                        products.removeAllViews();
                                        paintCopy();
                                    }
                                    feedback.setText(
                                            unavailable
                                                    ? copy("店铺当前不可用", "Shop unavailable")
                                                    : loadedShop != null
                                                    ? copy(
                                                            "暂时无法读取商品。", "Could not load products.")
                                                    : copy(
                                                            "暂时无法读取店铺",
                                                            "Could not load the shop"));
                                    retry.setVisibility(View.VISIBLE);
                                    more.setVisibility(View.GONE);
                                    return;
                                }
                                // A full load replaces the list; an append keeps it and adds
                                // below.
                                if (!append) {
                                    items.clear();
                                    products.removeAllViews();
                                }
                                // Ids already shown are skipped so overlapping pages never produce
                                // duplicate rows; a divider goes before each row except the first.
                                Set<String> seen = new HashSet<>();
                                for (NativeCatalogueScreen.Product item : items) {
                                    seen.add(item.id);
                                }
                                for (NativeCatalogueScreen.Product product : loadedPage.products) {
                                    if (seen.add(product.id)) {
                                        if (!items.isEmpty()) {
                                            rule(products);
                                        }
                                        items.add(product);
                                        products.addView(
                                                product(product),
                                                new LinearLayout.LayoutParams(
                                                        LayoutParams.MATCH_PARENT,
                                                        LayoutParams.WRAP_CONTENT));
                                    }
                                }
                                // The new cursor decides whether Load more is shown; the empty
                                // message appears only when no products exist at all.
                                next = loadedPage.next;
                                more.setVisibility(
                                        next == null ? View.GONE : View.VISIBLE);
                                feedback.setText(
                                        items.isEmpty()
                                                ? copy("暂无已公开商品。", "No public products yet.")
                                                : "");
                                // A pending restore may now have enough content; if not,
                                // restorePosition can request the next page.
                                restorePosition();
                                publishState();
                            });
                });
    }

    /**
     * Repaints all text that depends on the reader language or shop data; it is safe to call
     * before data arrives, when it only updates product titles, the invitation and the tabs.
     */
    private void paintCopy() {
        if (identity == null || about == null) {
            return;
        }
        // Product rows are relabelled in place instead of rebuilt, so their loaded images are
        // kept.
        paintProductCopy();
        paintInvitation();
        identity.removeAllViews();
        performance = null;
        // Keeps the divider and heading that section() put first in the about pane and removes the
        // previous description and region lines.
        while (about.getChildCount() > 2) {
            about.removeViewAt(2);
        }
        paintSections();
        // Without shop data only the tab visibility is updated.
        if (shop == null) {
            return;
        }
        ensureReviews();
        NativePlazaData.Shop value = shop.info;
        // shown returns the value to display for the reader language, whether it is the original
        // text, and which language that original is in.
        NativeShopData.Shown name = shop.shown("name", readerLanguage);
        NativeShopData.Shown description = shop.shown("description", readerLanguage);
        if (shop.hasTheme) {
            identity.addView(
                    new NativeShopCover(activity, shop.theme, !route.light),
                    new LinearLayout.LayoutParams(-1, dp(64)));
        }
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        // The category icon acts as a placeholder until the avatar image, which may be up to 512
        // pixels per side, replaces it.
        FrameLayout avatar = art(categoryIcon(value.categoryId), 54, 12);
        heading.addView(avatar, new LinearLayout.LayoutParams(dp(54), dp(54)));
        if (!value.avatar.isEmpty()) {
            loadImage(avatar, value.avatar, 512, imageGeneration);
        }
        LinearLayout copyColumn = new LinearLayout(activity);
        copyColumn.setOrientation(LinearLayout.VERTICAL);
        if (value.selected) {
            copyColumn.addView(
                    text(
                            copy("平台严选", "Platform pick"),
                            12,
                            680,
                            accent,
                            16.2f));
        }
        NameLine nameLine = new NameLine();
        // Font size is 6 percent of the screen width in dp, clamped to 20 to 26; a 360 dp screen
        // gives 21.6, and a 480 dp screen gives 28.8, which becomes 26.
        TextView shopName =
                text(
                        name.value,
                        Math.max(
                                20,
                                Math.min(
                                        26,
                                        getResources().getDisplayMetrics().widthPixels
                                                / getResources().getDisplayMetrics().density
                                                * .06f)),
                        720,
                        strong,
                        28.08f);
        shopName.setLetterSpacing(-.015f);
        nameLine.addView(shopName);
        LinearLayout levelMark = new LinearLayout(activity);
        levelMark.setGravity(Gravity.CENTER_VERTICAL);
        levelMark.addView(new Shield(value.approvedLevel), new LinearLayout.LayoutParams(dp(16), dp(16)));
        // "advanced" gives the level mark II, and any other level gives I.
        TextView levelLabel = text(value.approvedLevel.equals("advanced") ? "II" : "I", 10, 700, muted, 10);
        LinearLayout.LayoutParams levelLabelParams = new LinearLayout.LayoutParams(-2, -2);
        levelLabelParams.setMarginStart(dp(2));
        levelMark.addView(levelLabel, levelLabelParams);
        levelMark.setContentDescription(copy(value.approvedLevel.equals("advanced") ? "二级认证" : "一级认证", value.approvedLevel.equals("advanced") ? "Level 2 verification" : "Level 1 verification"));
        LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(-2, -2);
        levelParams.setMarginStart(dp(7));
        nameLine.addView(levelMark, levelParams);
        // The name line gets a small top margin only when the platform pick label sits above it.
        add(copyColumn, nameLine, value.selected ? 3 : 0);
        // origin returns a label only when the shown text is original and in a different language
        // from the reader's.
        TextView title = origin(name);
        if (title != null) {
            add(copyColumn, title, 3);
        }
        add(copyColumn, note(categoryName(value.categoryId)), 3);
        LinearLayout.LayoutParams columnParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        columnParams.setMarginStart(dp(12));
        heading.addView(copyColumn, columnParams);
        // Stays disabled while a contact request waits for identity or a referral check.
        FrameLayout contact = iconButton("contact", copy("联系店铺", "Contact shop"), this::contactShop);
        contact.setEnabled(!contactPending);
        LinearLayout.LayoutParams contactParams =
                new LinearLayout.LayoutParams(dp(44), dp(44));
        contactParams.setMarginStart(dp(12));
        heading.addView(contact, contactParams);
        add(identity, heading, shop.hasTheme ? 12 : 0);
        // The summary line exists only when the shop has a review summary; tapping it switches to
        // the reviews tab.
        if (value.reviewSummary != null) {
            performance = note("");
            performance.setPadding(0, dp(6), 0, dp(6));
            bind(performance, "section:reviews", copy("公开订单评价", "Public order reviews"), () -> selectSection("reviews"));
            // The summary stores the reviews tab's focus key, and the key keeps leading to the tab.
            controls.put("section:reviews", tabs.getChildAt(2));
            add(identity, performance, 8);
            paintPerformance();
        }
        // The original-language label sits above the description it refers to.
        TextView descriptionOrigin = origin(description);
        if (descriptionOrigin != null) {
            add(about, descriptionOrigin, 12);
        }
        add(
                about,
                text(
                        description.value,
                        14,
                        400,
                        route.light ? strong : Color.rgb(234, 236, 239),
                        21.7f),
                12);
        // The region name comes from Locale display names in the interface language, not in the
        // reader language.
        if (!value.country.isEmpty()) {
            add(
                    about,
                    note(
                            copy("所在地区 ", "Region ")
                                    + new Locale("", value.country)
                                    .getDisplayCountry(
                                            route.chinese
                                                    ? Locale.SIMPLIFIED_CHINESE
                                                    : Locale.ENGLISH)),
                    12);
        }
    }

    /**
     * Without a review summary a single unavailable note is shown; with one, the reviews section
     * is created once and afterwards only refreshed from the latest summary and restored page
     * count.
     */
    private void ensureReviews() {
        if (shop == null || shop.info.reviewSummary == null) {
            if (reviews == null && reviewPane.getChildCount() == 0) {
                reviewPane.addView(
                        note(copy("公开评价暂不可用。", "Public reviews are unavailable.")));
            }
            return;
        }
        if (reviews == null) {
            // Clears any unavailable note left from an earlier paint before inserting the live
            // section.
            reviewPane.removeAllViews();
            reviews =
                    new NativeOrderReviewsSection(
                            activity,
                            origin,
                            "shop",
                            route.shop,
                            route.chinese,
                            strong,
                            muted,
                            line,
                            font,
                            shop.info.reviewSummary,
                            restoredReviewPages,
                            new NativeOrderReviewsSection.Listener() {
                                // When reviews change, the summary line, any pending restore and
                                // the published state are all brought up to date.
                                @Override
                                public void changed() {
                                    paintPerformance();
                                    restorePosition();
                                    publishState();
                                }

                                // Review controls report their own focus tags, which
                                // restorePosition later finds through findViewWithTag.
                                @Override
                                public void focused(String value) {
                                    focus = value;
                                    publishState();
                                }
                            });
            reviewPane.addView(reviews, new LinearLayout.LayoutParams(-1, -2));
        }
        // Runs on every paintCopy so a reloaded summary and the restored page count reach an
        // existing section too.
        reviews.snapshot(shop.info.reviewSummary);
        reviews.restorePages(restoredReviewPages);
        paintPerformance();
    }

    /**
     * Saves the current tab's offset, switches to the target's saved offset (0 if none) and
     * restores it after the next layout; re-selecting the current tab does nothing.
     */
    private void selectSection(String target) {
        if (closed || returning || section.equals(target)) {
            return;
        }
        offset =
                selectSectionPosition(
                        sectionPositions,
                        section,
                        target,
                        restorePending
                                ? offset
                                : (double) scroll.getScrollY() / getResources().getDisplayMetrics().density);
        section = target;
        focus = "section:" + target;
        restorePending = true;
        paintSections();
        ensureReviews();
        // Waits one pre-draw so the newly visible pane has been measured before scrolling; the
        // listener removes itself, and does nothing if the reader already switched to another tab.
        body.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (body.getViewTreeObserver().isAlive()) {
                            body.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        if (!closed && section.equals(target)) {
                            restorePosition();
                        }
                        return true;
                    }
                });
        body.requestLayout();
    }

    /**
     * Prefers the live summary from the reviews section over the one in the shop data, and shows a
     * dash when neither exists.
     */
    private void paintPerformance() {
        if (performance == null || shop == null) {
            return;
        }
        NativeOrderReviewsData.Summary summary =
                reviews == null ? shop.info.reviewSummary : reviews.summary();
        String value = summary == null ? "—" : summary.label(route.chinese);
        // A negative completed-order count means no count is shown; for example, 12 appends " ·
        // Completed 12".
        if (shop.info.completedOrderCount >= 0) {
            value += " · " + copy("已完成 ", "Completed ") + shop.info.completedOrderCount;
        }
        performance.setText(value);
        performance.setContentDescription(
                copy("公开订单评价", "Public order reviews") + ", " + value);
    }

    /**
     * Shows only the pane for the current section and marks the matching tab; the guard covers
     * calls made before the panes exist.
     */
    private void paintSections() {
        if (productPane == null || about == null || reviewPane == null) {
            return;
        }
        productPane.setVisibility(section.equals("shop") ? View.VISIBLE : View.GONE);
        about.setVisibility(section.equals("about") ? View.VISIBLE : View.GONE);
        reviewPane.setVisibility(section.equals("reviews") ? View.VISIBLE : View.GONE);
        for (int index = 0; index < tabs.getChildCount(); index++) {
            LinearLayout tab = (LinearLayout) tabs.getChildAt(index);
            boolean selected = (index == 0 ? "shop" : index == 1 ? "about" : "reviews").equals(section);
            ((TextView) tab.getChildAt(0)).setTextColor(selected ? strong : muted);
            // INVISIBLE rather than GONE keeps the underline's space, so tabs do not shift height
            // when selected.
            tab.getChildAt(1).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            tab.setSelected(selected);
        }
    }

    /**
     * Pure helper for tab switching: validates names and offsets, stores the current offset under
     * the source tab and returns the target tab's saved offset, or 0 if there is none; for
     * example, leaving "shop" at 420 for an unvisited "about" stores shop=420 and returns 0, and
     * going back returns 420.
     */
    static double selectSectionPosition(
            Map<String, Double> positions,
            String source,
            String target,
            double currentPosition) {
        // Only the three known tab names and finite offsets from 0 to 1e7 are accepted; anything
        // else throws.
        if (positions == null
                || source == null
                || target == null
                || !source.matches("shop|about|reviews")
                || !target.matches("shop|about|reviews")
                || !Double.isFinite(currentPosition)
                || currentPosition < 0
                || currentPosition > 1e7) {
            throw new IllegalArgumentException("Invalid shop section position");
        }
        Double saved = positions.get(target);
        // A corrupt saved offset is rejected instead of being scrolled to.
        if (saved != null && (!Double.isFinite(saved) || saved < 0 || saved > 1e7)) {
            throw new IllegalArgumentException("Invalid saved section position");
        }
        positions.put(source, currentPosition);
        // Selecting the source tab itself returns the current offset unchanged.
        return source.equals(target)
                ? currentPosition
                : saved == null ? 0 : saved;
    }

    /**
     * Cancels any referral check in flight by bumping its generation and resets the result flags,
     * but keeps the referral itself so it can be checked again.
     */
    private void invalidateReferral() {
        referralGeneration++;
        contactPending = false;
        referralValid = false;
        referralChecked = false;
        referralChecking = false;
        View contact = controls.get("contact");
        if (contact != null) {
            contact.setEnabled(true);
        }
        paintInvitation();
    }

    /**
     * Drops the referral entirely, which also hides the invitation row.
     */
    private void retireReferral() {
        invalidateReferral();
        referral = null;
        paintInvitation();
    }

    /**
     * A referral applies only to a signed-out identity (empty account id) whose cookie still
     * matches, and only once shop data is loaded.
     */
    private boolean guestReferral() {
        return referral != null
                && shop != null
                && actor != null
                && actor.account.isEmpty()
                && actor.cookie.equals(cookie());
    }

    /**
     * Rebuilds the invitation from scratch; the sign-in key is removed from controls first so
     * focus restore never targets a detached button.
     */
    private void paintInvitation() {
        invitation.removeAllViews();
        controls.remove("referral-sign-in");
        invitation.setVisibility(guestReferral() ? View.VISIBLE : View.GONE);
        if (!guestReferral()) {
            return;
        }
        // Three states: checking before a result, valid, or unavailable.
        TextView status =
                text(
                        copy(
                                !referralChecked
                                        ? "正在核对推荐链接…"
                                        : referralValid
                                        ? "这是该店铺的推荐链接。"
                                        : "推荐链接当前不可用。",
                                !referralChecked
                                        ? "Checking the referral link…"
                                        : referralValid
                                        ? "This is a referral link for this shop."
                                        : "The referral link is unavailable."),
                        13,
                        620,
                        muted,
                        19.5f);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        invitation.addView(status, new ViewGroup.LayoutParams(-2, -2));
        // The sign-in button exists only for a valid referral, so a focus restore to it must wait
        // until the check finishes.
        if (referralValid) {
            TextView signIn = button(copy("登录后继续", "Sign in to continue"));
            signIn.setMinHeight(dp(48));
            signIn.setTextColor(Color.rgb(24, 26, 32));
            signIn.setBackground(shape(yellow, Color.TRANSPARENT, 999));
            bind(signIn, "referral-sign-in", signIn.getText().toString(), () -> referralSignIn("shop"));
            invitation.addView(signIn, new ViewGroup.LayoutParams(-2, -2));
        }
    }

    /**
     * Verifies the referral code for this shop at most once per invalidation; the referral, actor
     * and generation captured here must all still hold when the result arrives.
     */
    private void loadReferral() {
        if (closed || !foreground || returning || !guestReferral() || referralChecking || referralChecked) {
            return;
        }
        NativeAuthData.Referral value = referral;
        NativeContactScreen.Identity expectedActor = actor;
        int expected = ++referralGeneration;
        referralChecking = true;
        paintInvitation();
        publicNetwork.execute(
                () -> {
                    boolean valid;
                    try {
                        NativeShopData.verifyReferral(
                                json("/api/ops/referrals/public/" + value.code + "?shop=" + route.shop, null),
                                route.shop);
                        valid = true;
                    } catch (IOException | JSONException ignored) {
                        valid = false;
                    }
                    boolean result = valid;
                    post(
                            () -> {
                                // The result is ignored if the referral, identity, cookie or shop
                                // changed meanwhile, or if a newer check or invalidation happened.
                                if (closed
                                        || !foreground
                                        || returning
                                        || expected != referralGeneration
                                        || referral != value
                                        || !expectedActor.same(actor)
                                        || !expectedActor.cookie.equals(cookie())
                                        || shop == null) {
                                    return;
                                }
                                referralChecking = false;
                                referralChecked = true;
                                referralValid = result;
                                // Re-enables the contact button that contactShop disabled while it
                                // waited for this check.
                                View contact = controls.get("contact");
                                if (contact != null) {
                                    contact.setEnabled(true);
                                }
                                paintInvitation();
                                restorePosition();
                                // A contact tap that was waiting for this check is finished now
                                // with the known result.
                                if (contactPending) {
                                    contactShop();
                                }
                                publishState();
                            });
                });
    }

    /**
     * Decides what a contact tap does. Without a confirmed identity for the current cookie it
     * waits for loadIdentity. For a guest with an unchecked referral it disables the button and
     * waits for loadReferral. For a guest with a valid referral it starts referral sign-in.
     * Otherwise it asks the host to open contact for this shop.
     */
    private void contactShop() {
        if (closed || !foreground || returning || settling || shop == null) {
            return;
        }
        if (actor == null || identityLoading || !actor.cookie.equals(cookie())) {
            contactPending = true;
            loadIdentity();
            return;
        }
        if (guestReferral()) {
            if (!referralChecked) {
                contactPending = true;
                View contact = controls.get("contact");
                if (contact != null) {
                    contact.setEnabled(false);
                }
                loadReferral();
                return;
            }
            if (referralValid) {
                contactPending = false;
                referralSignIn("contact");
                return;
            }
        }
        contactPending = false;
        action("open-contact", route.shop);
    }

    /**
     * Only "shop" and "contact" intents are passed on, and only while a valid guest referral is
     * shown; the state is published first so the host has the latest position.
     */
    private void referralSignIn(String intent) {
        if (closed
                || !foreground
                || returning
                || settling
                || !guestReferral()
                || !referralValid
                || !intent.matches("shop|contact")) {
            return;
        }
        try {
            publishState();
            listener.returned(
                    stateDetail()
                            .put("action", "referral-sign-in")
                            .put("intent", intent));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns null when there is nothing to label; otherwise names the original language, with any
     * value other than "zh" or "en" shown as unspecified.
     */
    private TextView origin(NativeShopData.Shown value) {
        if (value.value.isEmpty() || !value.original || value.language.equals(readerLanguage)) {
            return null;
        }
        String label =
                value.language.equals("zh")
                        ? copy("简体中文", "Simplified Chinese")
                        : value.language.equals("en")
                        ? copy("英语", "English")
                        : copy("语言未标明", "Language unspecified");
        return text(
                copy("原文 · ", "Original · ") + label,
                12,
                400,
                muted,
                16.2f);
    }

    /**
     * Spoken label for a product row: title in the reader language, price in USD when set, and the
     * ordering mode, where self-service takes precedence over quote.
     */
    private String productLabel(NativeCatalogueScreen.Product product) {
        return product.title(readerLanguage.equals("zh"))
                + (product.price.isEmpty() ? "" : ", " + product.price + " USD")
                + ", "
                + copy(
                product.selfService
                        ? "自助下单"
                        : product.quote ? "按需求报价" : "可下单",
                product.selfService
                        ? "Self-service"
                        : product.quote ? "On request" : "Direct order");
    }

    /**
     * Finds each title by its "title:<id>" tag and each row by its "post:<id>" control key, so
     * rows keep their images while only the text changes.
     */
    private void paintProductCopy() {
        for (NativeCatalogueScreen.Product product : items) {
            TextView title = products.findViewWithTag("title:" + product.id);
            if (title != null) {
                title.setText(product.title(readerLanguage.equals("zh")));
            }
            View opener = controls.get("post:" + product.id);
            if (opener != null) {
                opener.setContentDescription(productLabel(product));
            }
        }
    }

    /**
     * Builds one row: a tappable area that opens the product, and a separate contact button for
     * that product.
     */
    private View product(NativeCatalogueScreen.Product product) {
        LinearLayout shell = new LinearLayout(activity);
        shell.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(68));
        row.setPadding(0, dp(8), 0, dp(8));
        FrameLayout image = art("store", 52, 10);
        row.addView(image, new LinearLayout.LayoutParams(dp(52), dp(52)));
        if (product.image != null) {
            // Product images may be up to 4096 pixels per side before loadImage subsamples them.
            loadImage(image, product.image, 4096, imageGeneration);
        }
        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(product.title(readerLanguage.equals("zh")), 15, 650, strong, 20.25f);
        // The tag lets paintProductCopy find this title again after a language change.
        title.setTag("title:" + product.id);
        copy.addView(title);
        if (!product.price.isEmpty()) {
            add(copy, text(product.price + " USD", 14, 680, strong, 18.2f), 4);
        }
        add(
                copy,
                note(
                        this.copy(
                                product.selfService
                                        ? "自助下单"
                                        : product.quote ? "按需求报价" : "可下单",
                                product.selfService
                                        ? "Self-service"
                                        : product.quote ? "On request" : "Direct order")),
                4);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.setMarginStart(dp(10));
        row.addView(copy, copyParams);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(16), dp(16));
        arrowParams.setMarginStart(dp(10));
        row.addView(icon("right", muted), arrowParams);
        // The row's key "post:<id>" lets a restored focus return to the same product.
        bind(row, "post:" + product.id, productLabel(product), () -> action("open-post", product.id));
        shell.addView(row, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout contact =
                iconButton(
                        "contact:" + product.id,
                        copy("站内联系", "Contact in app"),
                        () -> action("open-contact", product.id));
        LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        contactParams.setMarginStart(dp(8));
        shell.addView(contact, contactParams);
        return shell;
    }

    /**
     * Applies a pending restore only when no load is running, the shop and, on the reviews tab,
     * the reviews section are ready, and the view has a height.
     */
    private void restorePosition() {
        if (!restorePending || loading || (section.equals("reviews") && reviews != null && !reviews.ready()) || shop == null || getHeight() == 0) {
            return;
        }
        // Also waits while the saved state is still unconsumed, or while focus targets the sign-in
        // button that exists only after the referral check.
        if (restore != null || (guestReferral() && !referralChecked && focus.equals("referral-sign-in"))) {
            return;
        }
        // Posted so it measures body and scroll after the current layout pass.
        post(
                () -> {
                    if (closed || returning || !restorePending) {
                        return;
                    }
                    // The offset is converted back to pixels; for example, 2000 dp at density 2 is
                    // 4000 px.
                    int target =
                            (int)
                                    Math.round(
                                            offset
                                                    * getResources().getDisplayMetrics().density);
                    int maximum = Math.max(0, body.getHeight() - scroll.getHeight());
                    // If the target lies beyond the scrollable range on the products tab and more
                    // pages exist, the next page is loaded and this restore waits for load's own
                    // call; with body 3000 px and scroll 1000 px the maximum is 2000, so 4000
                    // triggers a load.
                    if (section.equals("shop") && target > maximum && next != null) {
                        load(true);
                        return;
                    }
                    // Focus keys are looked up among this screen's controls first, then among tags
                    // inside the reviews section.
                    View focusedView = controls.get(focus);
                    if (focusedView == null && reviews != null) {
                        focusedView = reviews.findViewWithTag(focus);
                    }
                    if (focusedView != null) {
                        focusedView.requestFocus();
                    }
                    scroll.scrollTo(0, Math.min(target, maximum));
                    restorePending = false;
                    // Stores the position actually reached, which may be less than the target once
                    // no more pages exist.
                    offset =
                            (double) scroll.getScrollY()
                                    / getResources().getDisplayMetrics().density;
                    publishState();
                });
    }

    /**
     * Blocked during the exit slide, and while returning only "refresh" passes; state is published
     * before the action so the host saves the latest position.
     */
    private void action(String value, String id) {
        if (closed || settling || (returning && !value.equals("refresh"))) {
            return;
        }
        try {
            JSONObject detail = stateDetail().put("action", value);
            if (id != null) {
                detail.put("id", id);
            }
            publishState();
            listener.returned(detail);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The scroll value is formatted with Locale.ROOT to four decimals so the decimal separator is
     * always a dot; review pages come from the live section if it exists.
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", "C61")
                .put("shop", route.shop)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus)
                .put("readerLanguage", readerLanguage)
                .put("section", section)
                .put("reviewPages", reviews == null ? restoredReviewPages : reviews.pages())
                .put("referral", referral == null ? JSONObject.NULL : referral.json());
    }

    /**
     * Nothing is reported while a restore is pending, so a half-applied position never replaces
     * the saved one.
     */
    private void publishState() {
        if (closed || restorePending) {
            return;
        }
        try {
            listener.state(stateDetail());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The host is opening another page: in-flight requests are cancelled as in pause, the footer
     * shows progress, and the body and spinner are disabled until returnKept or returnFailed.
     */
    @Override
    public void awaitReturn(String message) {
        returning = true;
        if (reviews != null) {
            reviews.pause();
        }
        generation++;
        identityGeneration++;
        identityLoading = false;
        loading = false;
        invalidateReferral();
        footerText.setText(
                copy("正在准备页面…", "Preparing page…"));
        footerRetry.setVisibility(View.GONE);
        footer.setVisibility(View.VISIBLE);
        enabled(body, false);
        language.setEnabled(false);
        for (HttpURLConnection connection : connections) {
            connection.disconnect();
        }
    }

    /**
     * The host kept this screen: the footer is hidden, the page moved back into place, controls
     * re-enabled and identity rechecked.
     */
    @Override
    public void returnKept() {
        if (closed) {
            return;
        }
        settling = false;
        returning = false;
        if (reviews != null) {
            reviews.resume();
        }
        footer.setVisibility(View.GONE);
        page.setTranslationX(0);
        enabled(page, true);
        loadIdentity();
    }

    /**
     * Like returnKept, but the footer stays up with a retry that runs the host's action and a
     * cancel that sends "refresh".
     */
    @Override
    public void returnFailed(Runnable retryAction) {
        if (closed) {
            return;
        }
        settling = false;
        returning = false;
        if (reviews != null) {
            reviews.resume();
        }
        footerText.setText(
                copy("暂时无法打开，请重试或取消。", "Could not open this page. Retry or cancel."));
        footerRetry.setOnClickListener(view -> retryAction.run());
        footerRetry.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
        enabled(page, true);
        loadIdentity();
    }

    /**
     * Sets settling first so further actions and drags are ignored, then slides the page off to
     * the right over 220 ms before running completion, or runs it at once when animation is off.
     */
    @Override
    public void finishReturn(boolean disabled, Runnable completion) {
        settling = true;
        if (disabled || !ValueAnimator.areAnimatorsEnabled()) {
            completion.run();
            return;
        }
        page.animate().translationX(getWidth()).setDuration(220).withEndAction(completion).start();
    }

    /**
     * Any status other than 200 becomes a Failure carrying that status, so callers can tell 403
     * and 404 apart; the body must be declared as JSON, be at most 16 MiB, and contain "ok": true,
     * and the connection is untracked and closed in every case.
     */
    private JSONObject json(String path, String expectedCookie) throws IOException, JSONException {
        HttpURLConnection connection =
                connection(path, expectedCookie);
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new Failure(status);
            }
            String type = connection.getContentType();
            if (type == null
                    || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new IOException("Invalid content type");
            }
            JSONObject value =
                    new JSONObject(
                            new String(
                                    read(connection.getInputStream(), 16 * 1024 * 1024),
                                    StandardCharsets.UTF_8));
            // Only a real Boolean true counts; a string "true" or a missing field is rejected.
            if (!Boolean.TRUE.equals(value.opt("ok"))) {
                throw new JSONException("Invalid response");
            }
            return value;
        } finally {
            connections.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Refuses to open requests while closed, paused or returning, so late worker tasks fail fast.
     */
    private HttpURLConnection connection(String path, String expectedCookie)
            throws IOException {
        if (closed || !foreground || returning) {
            throw new IOException("Inactive shop");
        }
        // A cookie may be sent only to /api/ops/session and only if it still matches the cookie
        // jar; any other use fails as a 401 without a network call.
        if (expectedCookie != null
                && (!path.equals("/api/ops/session") || !expectedCookie.equals(cookie()))) {
            throw new Failure(401);
        }
        HttpURLConnection connection =
                (HttpURLConnection)
                        new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
        // Tracked before any I/O so pause or close can disconnect it even while it is still
        // connecting.
        connections.add(connection);
        // Redirects are not followed, so a redirect surfaces as a non-200 Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        // Asking for identity encoding keeps the byte limit in read() applied to the actual
        // content.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // An empty cookie is not sent at all.
        if (expectedCookie != null && !expectedCookie.isEmpty()) {
            connection.setRequestProperty("Cookie", expectedCookie);
        }
        return connection;
    }

    /**
     * Reads at most limit bytes and stops early if the screen closes or the worker is interrupted;
     * for example, with a 2 MiB limit a 3 MiB body fails on the chunk that crosses the limit.
     */
    private byte[] read(InputStream source, int limit) throws IOException {
        try (InputStream input = source;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (closed
                        || Thread.currentThread().isInterrupted()
                        || output.size() + read > limit) {
                    throw new IOException("Invalid response size");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * The target's tag is set to the source first so that, if the view is reused for another
     * source, only the newest result is applied.
     */
    private void loadImage(FrameLayout target, String value, int maximum, int expected) {
        target.setTag(value);
        images.execute(
                () -> {
                    Bitmap image = null;
                    HttpURLConnection connection = null;
                    try {
                        byte[] data;
                        // Inline data URIs under 550000 characters are decoded from the text after
                        // the first comma; a bad Base64 payload throws IllegalArgumentException,
                        // which is caught below.
                        if (value.startsWith("data:image/") && value.length() < 550000) {
                            int comma = value.indexOf(',');
                            data = Base64.decode(value.substring(comma + 1), Base64.NO_WRAP);
                        } else if (value.matches(
                                "/api/ops/plaza/public/post-[0-9]{13}/media/[1-9][0-9]*/MED-"
                                        + "[A-F0-9]{24}")) {
                            // Only paths matching the public media pattern are fetched, without a
                            // cookie; any other source leaves the placeholder.
                            connection = connection(value, null);
                            connection.setRequestProperty(
                                    "Accept", "image/png,image/jpeg");
                            if (connection.getResponseCode() != 200) {
                                return;
                            }
                            data = read(connection.getInputStream(), 2 * 1024 * 1024);
                        } else {
                            return;
                        }
                        // A bounds-only decode checks the size first, so images smaller than 1
                        // pixel or larger than maximum on either side are skipped without
                        // allocating a bitmap.
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(
                                data, 0, data.length, bounds);
                        if (bounds.outWidth < 1
                                || bounds.outHeight < 1
                                || bounds.outWidth > maximum
                                || bounds.outHeight > maximum) {
                            return;
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // Halves until both sides fit in 256 pixels; for example, 1200 by 800
                        // gives a sample size of 8 (150 by 100).
                        while (bounds.outWidth / options.inSampleSize > 256
                                || bounds.outHeight / options.inSampleSize > 256) {
                            options.inSampleSize *= 2;
                        }
                        image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    } catch (IOException | IllegalArgumentException ignored) {
                    } finally {
                        if (connection != null) {
                            connections.remove(connection);
                            connection.disconnect();
                        }
                    }
                    Bitmap result = image;
                    post(
                            () -> {
                                // Results for a closed screen, an older image generation, a reused
                                // view or a detached view are recycled rather than shown.
                                if (closed
                                        || expected != imageGeneration
                                        || !value.equals(target.getTag())
                                        || !target.isAttachedToWindow()) {
                                    if (result != null) {
                                        result.recycle();
                                    }
                                    return;
                                }
                                // A failed decode leaves the category or store placeholder in
                                // place.
                                if (result != null) {
                                    target.removeAllViews();
                                    ImageView photo = new ImageView(activity);
                                    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    photo.setImageBitmap(result);
                                    photo.setImportantForAccessibility(
                                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                    target.addView(
                                            photo,
                                            new LayoutParams(-1, -1));
                                }
                            });
                });
    }

    /**
     * Reads the cookies that apply to the session endpoint of the origin; no cookie becomes an
     * empty string so comparisons never see null.
     */
    private String cookie() {
        String value =
                CookieManager.getInstance()
                        .getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    /**
     * Interface copy follows route.chinese, not readerLanguage, so the spinner changes only
     * shop-provided text.
     */
    private String copy(String china, String english) {
        return route.chinese ? china : english;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * On API 28 and later the exact font weight is used; earlier versions fall back to bold for
     * weights of 600 and above.
     */
    private TextView text(String value, float size, int weight, int color, float lineHeight) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setFallbackLineSpacing(false);
        }
        view.setTypeface(
                Build.VERSION.SDK_INT >= 28
                        ? Typeface.create(font, weight, false)
                        : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(lineHeight);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView note(String value) {
        return text(value, 13, 400, muted, 19.5f);
    }

    /**
     * Pill-shaped, at least 44 dp in each direction, and announced as a button.
     */
    private TextView button(String value) {
        TextView view =
                text(
                        value,
                        14,
                        650,
                        route.light ? strong : Color.rgb(234, 236, 239),
                        18.2f);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setMinHeight(dp(44));
        view.setMinWidth(dp(44));
        view.setBackground(shape(background, line, 999));
        accessible(view);
        return view;
    }

    /**
     * Clicks are ignored while returning unless the key is "back"; the focus key is recorded
     * before the action runs so the published detail names the control used.
     */
    private void bind(View view, String key, String description, Runnable action) {
        accessible(view);
        view.setContentDescription(description);
        view.setOnClickListener(
                ignored -> {
                    if (returning && !key.equals("back")) {
                        return;
                    }
                    focus = key;
                    action.run();
                });
        view.setOnFocusChangeListener(
                (ignored, focused) -> {
                    if (focused) {
                        focus = key;
                        publishState();
                    }
                });
        // A later bind with the same key replaces the entry, so the key always points to the
        // newest view.
        controls.put(key, view);
        if (view instanceof ViewGroup) {
            // Children are hidden from accessibility so a compound control is read once using its
            // description.
            hideChildren((ViewGroup) view);
        }
    }

    /**
     * Makes any view focusable, clickable and at least 44 dp, and reports it to accessibility
     * services as a Button.
     */
    private void accessible(View view) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumWidth(dp(44));
        view.setMinimumHeight(dp(44));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setAccessibilityDelegate(
                new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName("android.widget.Button");
                    }
                });
    }

    /**
     * Keys starting with "contact" get the message icon; every other key gets the back chevron.
     */
    private FrameLayout iconButton(String key, String description, Runnable action) {
        FrameLayout view = new FrameLayout(activity);
        view.setBackground(shape(background, line, 999));
        view.addView(
                icon(key.startsWith("contact") ? "contact" : "back", strong),
                new LayoutParams(dp(20), dp(20), Gravity.CENTER));
        bind(view, key, description, action);
        return view;
    }

    /**
     * A few names map to fixed drawables; any other name becomes "no1_home_" plus the name with
     * hyphens turned into underscores.
     */
    private ImageView icon(String name, int color) {
        String resource =
                name.equals("back")
                        ? "no1_me_chevron_left"
                        : name.equals("right")
                        ? "no1_me_chevron_right"
                        : name.equals("contact")
                        ? "no1_home_message_circle"
                        : name.equals("store")
                        ? "no1_me_store"
                        : "no1_home_" + name.replace('-', '_');
        ImageView image = new ImageView(activity);
        image.setImageResource(
                getResources()
                        .getIdentifier(resource, "drawable", activity.getPackageName()));
        image.setColorFilter(color);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Rounded placeholder whose outline clips any photo later added by loadImage; it and its
     * contents are hidden from accessibility.
     */
    private FrameLayout art(String glyph, int size, int radius) {
        FrameLayout view = new FrameLayout(activity);
        view.setBackground(shape(background, line, radius));
        view.setClipToOutline(true);
        view.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        view.addView(
                icon(glyph, muted),
                new LayoutParams(dp(23), dp(23), Gravity.CENTER));
        return view;
    }

    /**
     * Unknown or empty categories fall back to the store icon.
     */
    private String categoryIcon(String value) {
        switch (value) {
            case "technology":
                return "code-xml";
            case "hardware":
                return "cpu";
            case "business":
                return "building-2";
            case "marketing":
                return "megaphone";
            case "channels":
                return "network";
            case "payments":
                return "wallet-cards";
            case "security":
                return "shield-check";
            case "talent":
                return "users-round";
            default:
                return "store";
        }
    }

    /**
     * The three arrays are parallel by index; an unknown category returns an empty string, so its
     * note line is blank.
     */
    private String categoryName(String value) {
        String[] ids = {
            "technology",
            "hardware",
            "business",
            "marketing",
            "channels",
            "payments",
            "security",
            "talent"
        };
        String[] names = {
            "技术开发",
            "硬件算力",
            "企业服务",
            "品牌社区",
            "渠道机构",
            "支付方案",
            "安全基建",
            "人才顾问"
        };
        String[] english = {
            "Development",
            "Hardware",
            "Business services",
            "Marketing & community",
            "Partnerships",
            "Payments",
            "Security & infrastructure",
            "Talent & advice"
        };
        for (int index = 0; index < ids.length; index++) {
            if (ids[index].equals(value)) {
                return route.chinese ? names[index] : english[index];
            }
        }
        return "";
    }

    /**
     * Builds a pane with a divider and heading and appends it to body immediately, so calls must
     * happen in the desired on-screen order.
     */
    private LinearLayout section(String title) {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        rule(value);
        TextView heading = text(title, 16, 680, strong, 21.6f);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        LinearLayout.LayoutParams headingParams =
                new LinearLayout.LayoutParams(-1, -2);
        headingParams.topMargin = dp(15);
        value.addView(heading, headingParams);
        add(body, value, 18);
        return value;
    }

    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    private void rule(LinearLayout parent) {
        View divider = new View(activity);
        divider.setBackgroundColor(line);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    private void hideChildren(ViewGroup parent) {
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            child.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (child instanceof ViewGroup) {
                hideChildren((ViewGroup) child);
            }
        }
    }

    /**
     * Only clickable views and spinners change state, but every group is walked, so nested buttons
     * are reached.
     */
    private void enabled(View view, boolean value) {
        if (view.isClickable()) {
            view.setEnabled(value);
        }
        if (view instanceof Spinner) {
            view.setEnabled(value);
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                enabled(((ViewGroup) view).getChildAt(index), value);
            }
        }
    }

    /**
     * A transparent stroke colour means no border is drawn.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radius));
        if (stroke != Color.TRANSPARENT) {
            value.setStroke(dp(1), stroke);
        }
        return value;
    }

    /**
     * Caps its own width at 720 dp and keeps the parent's measure mode, so content stays readable
     * on wide screens.
     */
    private final class Bounded extends LinearLayout {
        Bounded() {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width =
                    Math.min(dp(720), MeasureSpec.getSize(widthMeasureSpec));
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                    heightMeasureSpec);
        }
    }

    /**
     * Gives the level mark its natural width first, then limits the name to what remains minus the
     * 7 dp margin, at least 32 dp; with 300 px available, a 40 px mark and 21 px margin, the name
     * gets 239 px.
     */
    private final class NameLine extends LinearLayout {
        NameLine() {
            super(activity);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (getChildCount() == 2) {
                View mark = getChildAt(1);
                mark.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                ((TextView) getChildAt(0))
                        .setMaxWidth(
                                Math.max(
                                        dp(32),
                                        MeasureSpec.getSize(widthMeasureSpec)
                                                - mark.getMeasuredWidth()
                                                - dp(7)));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Tints the provider icon by level, and for "basic" also draws a check stroke over it.
     */
    private final class Shield extends FrameLayout {
        final String level;

        Shield(String value) {
            super(activity);
            level = value;
            addView(
                    icon(
                            "provider",
                            value.equals("advanced")
                                    ? yellow
                                    : route.light ? muted : Color.WHITE),
                    new LayoutParams(-1, -1));
            setWillNotDraw(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (!level.equals("basic")) {
                return;
            }
            canvas.save();
            // Scales the canvas so the path coordinates use a 24 by 24 grid whatever the view
            // size.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
            mark.setColor(yellow);
            mark.setStyle(Paint.Style.STROKE);
            mark.setStrokeWidth(1.7f);
            mark.setStrokeCap(Paint.Cap.ROUND);
            mark.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            path.moveTo(9, 12);
            path.lineTo(11, 14);
            path.lineTo(15, 10);
            canvas.drawPath(path, mark);
            canvas.restore();
        }
    }

    /**
     * Turns a rightward horizontal drag into swipe-back: the page follows the finger, and on
     * release it either calls back() or springs back to zero.
     */
    private final class DragPage extends LinearLayout {
        private float startX;
        private float startY;
        private boolean possible;
        private boolean dragging;

        DragPage() {
            super(activity);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // A drag may start only when the background is exposed, the identity matches the
            // cookie, no return is in progress and the finger did not land on an interactive view.
            if (action == MotionEvent.ACTION_DOWN) {
                if (!settling) {
                    animate().cancel();
                }
                startX = event.getRawX();
                startY = event.getRawY();
                dragging = false;
                possible =
                        backgroundReady
                                && actor != null
                                && actor.cookie.equals(cookie())
                                && !returning
                                && !settling
                                && !interactive(this, event.getX(), event.getY());
            } else if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                possible = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
                float dX = event.getRawX() - startX;
                float dY = Math.abs(event.getRawY() - startY);
                // A leftward move past 10 dp, or a mostly vertical move past 10 dp, gives the
                // gesture to the children; a rightward move of at least 12 dp and 1.4 times the
                // vertical distance starts the drag, for example 40 dp right and 20 dp down.
                if (dX < -dp(10) || (dY > dp(10) && dY >= dX)) {
                    possible = false;
                } else if (dX >= dp(12) && dX >= dY * 1.4f) {
                    dragging = true;
                    return true;
                }
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) {
                return super.onTouchEvent(event);
            }
            // Only rightward distance counts, and the translation is capped at the page width.
            float distance = Math.max(0, event.getRawX() - startX);
            float vertical = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && event.getPointerCount() == 1) {
                setTranslationX(Math.min(getWidth(), distance));
                return true;
            }
            // Other single-pointer events are consumed while dragging; a multi-pointer event falls
            // through and snaps back.
            if (event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL
                    && event.getPointerCount() <= 1) {
                return true;
            }
            // Leaves only on a single-finger release at least 68 dp to the right and 1.5 times the
            // vertical movement; for example, 100 dp right with 50 dp down leaves.
            boolean leaving =
                    event.getActionMasked() == MotionEvent.ACTION_UP
                            && event.getPointerCount() == 1
                            && distance >= dp(68)
                            && distance >= vertical * 1.5f;
            dragging = false;
            possible = false;
            if (leaving) {
                back();
            } else {
                animate()
                        .translationX(0)
                        .setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
                        .setInterpolator(new PathInterpolator(.23f, 1f, .32f, 1f))
                        .start();
            }
            return true;
        }
    }

    /**
     * Lays out the referral status and sign-in button on one line with the button at the right,
     * stacking them 8 dp apart when they do not fit together.
     */
    private final class InvitationRow extends ViewGroup {
        private boolean wrap;

        InvitationRow() {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width =
                    Math.max(
                            0,
                            MeasureSpec.getSize(widthMeasureSpec)
                                    - getPaddingLeft()
                                    - getPaddingRight());
            int measuredWidth = 0;
            int measuredHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                measuredWidth += child.getMeasuredWidth();
                measuredHeight = Math.max(measuredHeight, child.getMeasuredHeight());
            }
            // Wraps only when both children exist and their widths plus a 12 dp gap exceed the
            // available width.
            wrap =
                    getChildCount() == 2
                            && measuredWidth + dp(12) > width;
            int height =
                    wrap
                            ? getChildAt(0).getMeasuredHeight()
                            + dp(8)
                            + getChildAt(1).getMeasuredHeight()
                            : measuredHeight;
            setMeasuredDimension(
                    resolveSize(
                            width + getPaddingLeft() + getPaddingRight(),
                            widthMeasureSpec),
                    resolveSize(
                            height + getPaddingTop() + getPaddingBottom(),
                            heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int y = getPaddingTop();
            // Despite its name, this holds the inner height used to centre each child vertically
            // on a single line.
            int centre = getHeight() - getPaddingTop() - getPaddingBottom();
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                int x = getPaddingLeft();
                if (!wrap && index == 1) {
                    x = getWidth() - getPaddingRight() - child.getMeasuredWidth();
                }
                int childTop =
                        wrap
                                ? y
                                : getPaddingTop() + (centre - child.getMeasuredHeight()) / 2;
                child.layout(
                        x,
                        childTop,
                        x + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                if (wrap) {
                    y += child.getMeasuredHeight() + dp(8);
                }
            }
        }
    }

    /**
     * Carries the HTTP status so load can treat 403 and 404 on the shop as unavailable.
     */
    private static final class Failure extends IOException {
        final int status;

        Failure(int value) {
            status = value;
        }
    }

    /**
     * Hit-tests from the page down, topmost child first, adjusting for each parent's scroll, and
     * reports whether the touch point lies on a clickable, long-clickable, Spinner or ImageView
     * view; the page itself is clickable only as a container and is skipped.
     */
    private boolean interactive(View view, float x, float y) {
        if (view == page) {
            // Continue below so nested controls can be inspected.
        } else if (view.isClickable()
                || view.isLongClickable()
                || view instanceof Spinner
                || view instanceof ImageView) {
            return true;
        }
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index);
            // Hidden and gone children cannot receive the touch, so they are ignored.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Converts the point into the child's coordinates, including the parent's own scroll
            // offset, before testing bounds.
            float childX = x + view.getScrollX() - child.getX();
            float childY = y + view.getScrollY() - child.getY();
            if (childX >= 0
                    && childY >= 0
                    && childX < child.getWidth()
                    && childY < child.getHeight()
                    && interactive(child, childX, childY)) {
                return true;
            }
        }
        return false;
    }
}
