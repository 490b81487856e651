/*
 * Shows a native resource catalogue in one of three layouts picked by the route's screen code: C08
 * is a grid of categories, C09 is a paged product list with category tabs, and C38 is a single
 * resource detail drawn by NativeResourceDetail. Requests run on background executors and post
 * their results back to the UI thread. There, the generation and loadGeneration counters drop any
 * reply that a newer load, a return handoff or close has overtaken. Each load reads the session
 * first, and a cookie change while a load is in flight clears private state. Intents and positions
 * go to the host through Listener.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable fields are only touched on the UI thread. The network executor has a single thread, so
 * session, page and favorite requests run one at a time in the order they were submitted. Image
 * and media downloads use a separate pool of three threads so covers don't wait behind page loads.
 * Only generation, loadGeneration and closed are read from worker threads, which is why those
 * three are volatile.
 */
final class NativeCatalogueScreen extends FrameLayout {
    /**
     * returned receives a JSON intent with entry, screen, action and optional ids. state receives
     * the current State JSON merged with entry, screen and, on the detail screen, the post id.
     */
    interface Listener {
        void returned(JSONObject action);
        void state(JSONObject state);
    }

    /**
     * A session snapshot taken with a given cookie. subject and id are both null for a signed-out
     * or non-customer session. features holds every feature flag the session reported, and
     * favorites says whether "favorites" was among them.
     */
    private static final class Identity {
        final String subject; final String id; final String cookie; final boolean favorites;
        final Set<String> features;
        Identity(String subject, String id, String cookie, boolean favorites, Set<String> features) {
            this.subject = subject; this.id = id; this.cookie = cookie; this.favorites = favorites;
            this.features = features;
        }
        /**
         * Identity is matched on subject, session id and cookie only. A change in the feature set
         * alone does not count as a different account; loadDetail compares features separately to
         * decide whether to repaint.
         */
        boolean same(Identity other) {
            return other != null && Objects.equals(subject, other.subject) && Objects.equals(id, other.id)
                && cookie.equals(other.cookie);
        }
    }
    /**
     * Carries the HTTP status and the "code" field of the error body, which is "" when the body
     * had none. The synthetic Failure(503, "catalogue_unavailable") and Failure(401,
     * "sign_in_required") use the same type, so callers branch on status and code the same way for
     * real and local failures.
     */
    private static final class Failure extends IOException {
        final int status; final String code;
        Failure(int status, String code) { this.status = status; this.code = code; }
    }

    /**
     * One catalogue category, with a Chinese title, an English title and a Glyph icon name. title
     * returns the Chinese title when chinese is true.
     */
    static final class Category {
        final String id; final String zh; final String en; final String icon;
        Category(String id, String zh, String en, String icon) {
            this.id = id; this.zh = zh; this.en = en; this.icon = icon;
        }
        String title(boolean chinese) { return chinese ? zh : en; }
    }

    /**
     * An immutable, validated product built from one public post. The constructor throws
     * JSONException on any field that fails its check, and CataloguePage.parse lets that throw
     * reject the whole page.
     */
    static final class Product {
        final String id;
        final long revision;
        final String originalTitle;
        final String originalDescription;
        final String price;
        final String unit;
        final String catalogueCategory;
        final boolean quote;
        final boolean selfService;
        final String translatedTitle;
        final String translatedDescription;
        final String source;
        final String image;

        /**
         * Validation order matters: id and revision are read before kind and status are checked,
         * so a missing or wrongly typed field throws from string or integer before the message for
         * the specific rule.
         */
        Product(JSONObject post) throws JSONException {
            id = string(post.get("id"));
            revision = integer(post.get("revision"), true);
            if (!id.matches("post-[0-9]{13}") || !"product".equals(string(post.get("kind")))
                    || !"live".equals(string(post.get("status")))) throw new JSONException("Invalid public product");
            originalTitle = string(post.get("title"));
            originalDescription = string(post.get("description"));
            String orderMode = string(post.get("orderMode"));
            price = string(post.get("price"));
            unit = string(post.get("unit"));
            catalogueCategory = string(post.get("catalogueCategoryId"));
            // The category must be one of NativeCatalogueRoute.CATEGORIES, the order mode must be
            // "standard" or "quote", and the currency must be exactly "USD".
            if (!knownCategory(catalogueCategory) || (!orderMode.equals("standard") && !orderMode.equals("quote"))
                    || !"USD".equals(string(post.get("currency")))) throw new JSONException("Invalid product offer");
            // A standard price is plain decimal text with 1 to 9 integer digits and at most two
            // decimals, and it must be above zero. For example, "12.50" passes, while "0.00"
            // matches the pattern but fails the signum check.
            if (orderMode.equals("standard") && (!price.matches("[0-9]{1,9}(?:\\.[0-9]{1,2})?")
                    || new BigDecimal(price).signum() <= 0)) throw new JSONException("Invalid standard price");
            // A quote price may be empty. Otherwise it is at most 24 characters of decimal or
            // exponent notation that parses to a finite positive double. For example, "1e400"
            // matches the pattern but parses to Infinity and is rejected, and "2.5E3" passes as
            // 2500.
            if (orderMode.equals("quote") && !price.isEmpty() && (price.length() > 24
                    || !price.matches("(?i)(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:e[+-]?[0-9]+)?")
                    || !Double.isFinite(Double.parseDouble(price)) || Double.parseDouble(price) <= 0))
                throw new JSONException("Invalid quote price");
            quote = orderMode.equals("quote");
            selfService = post.opt("selfService") instanceof JSONObject;
            String sourceValue = "";
            String titleValue = "";
            String descriptionValue = "";
            // A translation is used only when its revision equals the post's revision, its
            // sourceLang is "zh" or "en", and its title is a string. Any mismatch or parse error
            // blanks all three fields, so a stale or partial translation never mixes with the
            // original text.
            if (post.opt("translation") instanceof JSONObject) {
                try {
                    JSONObject translation = post.getJSONObject("translation");
                    sourceValue = string(translation.get("sourceLang"));
                    if (integer(translation.get("revision"), true) != revision
                            || (!sourceValue.equals("zh") && !sourceValue.equals("en"))
                            || !(translation.opt("title") instanceof String)) sourceValue = "";
                    else {
                        titleValue = translation.getString("title");
                        descriptionValue = translation.opt("description") instanceof String ? translation.getString("description") : "";
                    }
                } catch (JSONException ignored) { sourceValue = ""; titleValue = ""; descriptionValue = ""; }
            }
            translatedTitle = titleValue; translatedDescription = descriptionValue; source = sourceValue;
            // An inline cover must be a PNG, JPEG or WebP base64 data URI shorter than 550,000
            // characters. Anything else is dropped to null, so the media list below can still
            // supply a cover.
            String cover = post.opt("cover") instanceof String ? post.getString("cover") : null;
            if (cover != null && (cover.length() >= 550_000
                    || !cover.matches("data:image/(?:png|jpeg|webp);base64,[A-Za-z0-9+/]+={0,2}"))) cover = null;
            // The media list is read only when no inline cover was kept. A list of more than nine
            // entries rejects the whole product. The first JPEG or PNG image whose id has the MED-
            // form and whose url equals the path rebuilt from post id, revision and media id
            // becomes the cover.
            if (cover == null && post.opt("media") instanceof JSONArray) {
                JSONArray media = post.getJSONArray("media");
                if (media.length() > 9) throw new JSONException("Too many media");
                for (int index = 0; index < media.length(); index += 1) {
                    JSONObject item = media.getJSONObject(index);
                    String mediaId = item.optString("id", ""); String mime = item.optString("mime", "");
                    String url = "/api/ops/plaza/public/" + id + "/media/" + revision + "/" + mediaId;
                    if (cover == null && "image".equals(item.optString("type"))
                            && (mime.equals("image/jpeg") || mime.equals("image/png"))
                            && mediaId.matches("MED-[A-F0-9]{24}") && url.equals(item.optString("url")))
                        cover = url;
                }
            }
            image = cover;
        }

        /**
         * translated is true when there is a non-blank translated title and the original's source
         * language differs from the display language. For example, with source "zh" and an English
         * display, translated(false) is true, so title(false) returns translatedTitle.
         */
        boolean translated(boolean chinese) { return !translatedTitle.trim().isEmpty() && !source.equals(chinese ? "zh" : "en"); }
        String title(boolean chinese) { return translated(chinese) ? translatedTitle : originalTitle; }
        String description(boolean chinese) { return translated(chinese) ? translatedDescription : originalDescription; }
    }

    /**
     * One page of the product list: the products and the nextBefore cursor, which is null on the
     * last page.
     */
    static final class CataloguePage {
        final List<Product> products; final String next;
        CataloguePage(List<Product> products, String next) { this.products = products; this.next = next; }
        /**
         * Requires ok to be true, at most 20 posts, and a nextBefore key that is either null or a
         * post id. A duplicate product id within one page rejects the page. A single invalid
         * product also fails the whole parse.
         */
        static CataloguePage parse(JSONObject object) throws JSONException {
            if (!Boolean.TRUE.equals(object.opt("ok"))) throw new JSONException("Invalid page");
            JSONArray posts = object.getJSONArray("posts");
            if (posts.length() > 20 || !object.has("nextBefore")) throw new JSONException("Invalid page size");
            String next = object.isNull("nextBefore") ? null : string(object.get("nextBefore"));
            if (next != null && !next.matches("post-[0-9]{13}")) throw new JSONException("Invalid cursor");
            List<Product> products = new ArrayList<>(); Set<String> ids = new HashSet<>();
            for (int index = 0; index < posts.length(); index += 1) {
                Product product = new Product(posts.getJSONObject(index));
                if (!ids.add(product.id)) throw new JSONException("Duplicate product");
                products.add(product);
            }
            return new CataloguePage(products, next);
        }
    }

    /**
     * Position data saved and restored across recreation. Catalogue states carry category, loaded
     * pages, scroll in dp and focus. Detail states carry scroll, media index, whether the original
     * text is expanded, focus and review pages, with category fixed to "all" and pages to 1. json
     * writes whichever shape detail selects.
     */
    static final class State {
        final String category; final int pages; final double scroll; final String focus;
        final int mediaIndex; final boolean originalExpanded; final boolean detail;
        final int reviewPages;
        /**
         * Catalogue form; the detail-only fields take their neutral values, and detail is false.
         */
        State(String category, int pages, double scroll, String focus) {
            this.category = category; this.pages = pages; this.scroll = scroll; this.focus = focus;
            mediaIndex = 0; originalExpanded = false; detail = false; reviewPages = 0;
        }
        State(double scroll, int mediaIndex, boolean originalExpanded, String focus) {
            this(scroll, mediaIndex, originalExpanded, focus, 0);
        }
        /**
         * Detail form. category and pages are fixed because a detail screen has no tabs or paging,
         * and detail = true makes json emit the detail field set.
         */
        State(double scroll, int mediaIndex, boolean originalExpanded, String focus, int reviewPages) {
            category = "all"; pages = 1; this.scroll = scroll; this.focus = focus;
            this.mediaIndex = mediaIndex; this.originalExpanded = originalExpanded; detail = true;
            this.reviewPages = reviewPages;
        }
        /**
         * The pattern begins with an empty alternative, so "" is a valid detail focus. media-0 to
         * media-8 match the nine media slots that Product also allows.
         */
        static boolean detailFocus(String value) {
            return value.matches("|back|favorite|media-[0-8]|order|contact|shop|report|translation-feedback|original|retry|reviews-more|reviews-reload");
        }
        /**
         * Accepts "", "more", a post id, or "category-" followed by an id that
         * NativeCatalogueRoute.category accepts. The 9 passed to substring is the length of
         * "category-".
         */
        static boolean focus(String value) {
            return value.isEmpty() || value.equals("more") || value.matches("post-[0-9]{13}")
                || (value.startsWith("category-") && NativeCatalogueRoute.category(value.substring(9)));
        }
        /**
         * Routes that are not C38 use the catalogue parser. The detail shape is validated
         * strictly: scroll must be a finite Number from 0 to 10,000,000, mediaIndex must be at
         * most 8, reviewPages at most 5000, originalExpanded a Boolean, and focus must pass
         * detailFocus.
         */
        static State parse(JSONObject object, NativeCatalogueRoute route) throws JSONException {
            if (!route.screen.equals("C38")) return parse(object);
            // The field count must be exactly 4, or 5 when reviewPages is present, so any extra or
            // unknown key rejects the state.
            if (object.length() != (object.has("reviewPages") ? 5 : 4)) throw new JSONException("Invalid detail state fields");
            Object scroll = object.get("scroll"); Object expanded = object.get("originalExpanded");
            long mediaIndex = integer(object.get("mediaIndex"), false);
            long reviewPages = object.has("reviewPages") ? integer(object.get("reviewPages"), false) : 0;
            String focus = string(object.get("focus"));
            if (!(scroll instanceof Number) || !Double.isFinite(((Number) scroll).doubleValue())
                    || ((Number) scroll).doubleValue() < 0 || ((Number) scroll).doubleValue() > 10_000_000
                    || mediaIndex > 8 || reviewPages > 5000 || !(expanded instanceof Boolean) || !detailFocus(focus))
                throw new JSONException("Invalid detail state");
            return new State(((Number) scroll).doubleValue(), (int) mediaIndex, (Boolean) expanded, focus, (int) reviewPages);
        }
        /**
         * Requires exactly the four catalogue keys. pages must be at least 1 and fit an int, and
         * scroll is bounded as in the detail form. The category must be accepted by
         * NativeCatalogueRoute.category.
         */
        static State parse(JSONObject object) throws JSONException {
            if (object.length() != 4) throw new JSONException("Invalid state fields");
            String category = string(object.get("categoryId")); String focus = string(object.get("focus"));
            long pages = integer(object.get("pages"), false); Object scroll = object.get("scroll");
            if (!NativeCatalogueRoute.category(category) || pages < 1 || pages > Integer.MAX_VALUE
                    || !(scroll instanceof Number) || !Double.isFinite(((Number) scroll).doubleValue())
                    || ((Number) scroll).doubleValue() < 0 || ((Number) scroll).doubleValue() > 10_000_000
                    || !focus(focus)) throw new JSONException("Invalid catalogue state");
            return new State(category, (int) pages, ((Number) scroll).doubleValue(), focus);
        }
        JSONObject json() throws JSONException {
            return detail
                ? new JSONObject().put("scroll", scroll).put("mediaIndex", mediaIndex)
                    .put("originalExpanded", originalExpanded).put("focus", focus)
                    .put("reviewPages", reviewPages)
                : new JSONObject().put("categoryId", category).put("pages", pages)
                    .put("scroll", scroll).put("focus", focus);
        }
    }

    /**
     * The colour ints are resolved once in the constructor from route.light. yellow is the fixed
     * accent for stars and the selected-tab underline.
     */
    private final Activity activity; private final Uri origin; final NativeCatalogueRoute route;
    private final Listener listener; private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * Every open HttpURLConnection is registered here so close can disconnect requests that are
     * still in flight. The set is backed by a concurrent map because worker threads add and remove
     * entries.
     */
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * A bitmap cache keyed by product id, revision and image source. It is used only on the UI
     * thread and trimmed to 24 entries in insertion order by loadImage.
     */
    private final Map<String, Bitmap> imageCache = new LinkedHashMap<>();
    private final List<Category> categories = new ArrayList<>();
    private final List<Product> products = new ArrayList<>();
    private final Map<String, TextView> tabs = new LinkedHashMap<>();
    /**
     * Maps a product id to its star button for the rows currently shown; in detail mode it holds
     * only the header star. Each re-render clears and refills it.
     */
    private final Map<String, View> stars = new HashMap<>();
    /**
     * Ids whose favorite toggle request is still in flight. Their stars stay disabled, and a
     * second tap is ignored until the reply arrives.
     */
    private final Set<String> favoritePending = new HashSet<>();
    private final LinearLayout page; private final TextView heading; private final View back;
    private View detailStar;
    private final LinearLayout filterBar; private final HorizontalScrollView filterScroll;
    private final ScrollView scroll; private final LinearLayout body; private final TextView feedback;
    private final TextView retry; private final TextView more; private final LinearLayout footer;
    private final TextView footerText; private final TextView footerRetry; private final Typeface font;
    private final int background; private final int strong; private final int muted; private final int line;
    private final int accent; private final int yellow = Color.rgb(0xfc, 0xd5, 0x35);
    private final PathInterpolator ease = new PathInterpolator(0.23f, 1f, 0.32f, 1f);
    private final NativeResourceDetail detailView;
    /**
     * restore holds a position waiting to be applied after content loads. While it is non-null on
     * the detail screen, publishState stays silent so a half-built layout doesn't overwrite the
     * saved position.
     */
    private State restore; private Identity identity; private NativeSavedItems.Snapshot favorites;
    private String category; private String focus = ""; private String nextBefore;
    private String errorKind = ""; private NativeResourceDetail.Post detailPost;
    /**
     * generation invalidates all async work at once; it is bumped by close and by a non-background
     * return. loadGeneration is bumped by each content load, so only the newest load's reply is
     * applied. pages counts the product pages merged so far, and columns is the category grid
     * width.
     */
    private volatile int generation; private volatile int loadGeneration; private int pages; private int columns = 2;
    private int targetPages = 1; private boolean loading; private boolean active; private boolean returning;
    private boolean settling; private volatile boolean closed; private boolean foreground = true;
    private boolean favoritesSupported;
    /**
     * backgroundReady means the host has refreshed whatever lies behind this screen. After that
     * the screen's own background turns transparent and swipe-back is allowed. backgroundWaiting
     * marks the interval after a "refresh-background" request.
     */
    private boolean backgroundReady; private boolean backgroundWaiting;
    /**
     * Re-runs the current load every 15 seconds through schedulePoll. It is skipped while the
     * screen is paused or handing off a return.
     */
    private final Runnable poll = () -> { if (active && foreground && !returning) refreshCurrent(); };
    /**
     * Debounces scroll-driven state publishing: each scroll change cancels the pending run and
     * re-posts it 80 ms later.
     */
    private final Runnable stateNotice = this::publishState;

    /**
     * Builds the whole view tree up front: a header with title, back and optional star, the
     * category tab strip (hidden until renderFilters), the scrolling body, and a footer used for
     * return and error messages. Nothing loads until activate.
     */
    NativeCatalogueScreen(Activity context, Uri backendOrigin, NativeCatalogueRoute route, State state,
                          Listener callback) {
        super(context);
        activity = context; origin = backendOrigin; this.route = route; restore = state; listener = callback;
        // A restored category is honoured only on the C09 product list. Other screens always start
        // from the route's category.
        category = state != null && route.screen.equals("C09") ? state.category : route.category;
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329"
            : route.screen.equals("C38") ? "#eaecef" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        accent = route.light ? Color.parseColor("#8a6700") : yellow;
        font = Typeface.createFromAsset(context.getAssets(), "InterVariable.ttf");
        setBackgroundColor(background); setClipChildren(false);
        page = new DragPage(); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, -1));
        FrameLayout header = new FrameLayout(context) {
            // The heading width is the full header width minus room for the side buttons: 118 dp
            // on the detail screen with two buttons, 74 dp otherwise. The header height is the
            // larger of a minimum and the heading height plus a bottom gap. For example, a
            // two-line C38 title of 48 dp gives max(57, 48 + 13) = 61 dp.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec);
                int reserve = dp(route.screen.equals("C38") ? 118 : 74);
                heading.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - reserve),
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int bottom = dp(route.screen.equals("C38") ? 13 : 6);
                int minimum = dp(route.screen.equals("C38") ? 57 : 52);
                int headerHeight = Math.max(minimum, heading.getMeasuredHeight() + bottom);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
            }
        };
        page.addView(header, new LinearLayout.LayoutParams(-1, -2));
        heading = text(copy(route.screen.equals("C38") ? "资源详情"
            : route.screen.equals("C08") ? "资源分类" : "资源商城",
            route.screen.equals("C08") ? "Resource categories"
                : route.screen.equals("C38") ? "Resource details" : "Resource marketplace"),
            route.screen.equals("C38") ? 16 : 20, route.screen.equals("C38") ? 700 : 710, strong);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        FrameLayout.LayoutParams title = new FrameLayout.LayoutParams(-1, -1);
        title.setMargins(dp(route.screen.equals("C38") ? 60 : 58), 0,
            dp(route.screen.equals("C38") ? 60 : 16), 0); header.addView(heading, title);
        if (route.screen.equals("C38")) {
            withLineHeight(heading, 24);
            View divider = new View(context); divider.setBackgroundColor(line);
            header.addView(divider, new FrameLayout.LayoutParams(-1, dp(1), Gravity.BOTTOM));
        }
        // The back button's tag "back" is also a focus key, and lockControls never disables this
        // view, so the user can still leave while controls are locked.
        back = iconButton("back", copy("返回", "Back"), () -> back());
        FrameLayout.LayoutParams backLayout = new FrameLayout.LayoutParams(dp(44), dp(44),
            Gravity.START | Gravity.CENTER_VERTICAL); backLayout.setMarginStart(dp(8));
        header.addView(back, backLayout); back.setTag("back");
        if (route.screen.equals("C38")) {
            detailStar = iconButton("star", copy("收藏商品", "Save item"),
                () -> favorite(route.post));
            detailStar.setTag("favorite");
            FrameLayout.LayoutParams starLayout = new FrameLayout.LayoutParams(dp(44), dp(44),
                Gravity.END | Gravity.CENTER_VERTICAL); starLayout.setMarginEnd(dp(8));
            header.addView(detailStar, starLayout); detailStar.setVisibility(View.GONE);
        }
        filterBar = new LinearLayout(context); filterBar.setOrientation(LinearLayout.HORIZONTAL);
        filterBar.setPadding(dp(16), 0, dp(16), 0);
        filterScroll = new HorizontalScrollView(context); filterScroll.setHorizontalScrollBarEnabled(false);
        filterScroll.addView(filterBar, new FrameLayout.LayoutParams(-2, -2));
        page.addView(filterScroll, new LinearLayout.LayoutParams(-1, -2)); filterScroll.setVisibility(View.GONE);
        scroll = new ScrollView(context); scroll.setFillViewport(true);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(route.screen.equals("C38") ? 20
            : route.screen.equals("C08") ? 12 : 14), dp(16), dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        feedback = withLineHeight(text(copy("正在读取分类…", "Loading categories…"), 14, 400, muted), 21);
        feedback.setAccessibilityLiveRegion(1);
        retry = button(copy("重试", "Retry"), () -> retryLoad());
        // Records "more" as focus so restore can land on this button, then extends the list one
        // page beyond those already loaded, keeping the products already shown.
        more = button(copy("加载更多", "Load more"), () -> { focus = "more"; loadProducts(pages + 1, false); });
        more.setTag("more");
        footer = new LinearLayout(context); footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(16), dp(8), dp(16), dp(8)); footer.setBackgroundColor(background);
        footerText = text("", 12, 450, muted); footerText.setAccessibilityLiveRegion(1);
        footer.addView(footerText, new LinearLayout.LayoutParams(0, -2, 1));
        // The footer retry defaults to asking the host to refresh the background. returnFailed and
        // loadDetail replace this click handler with their own retry actions.
        footerRetry = button(copy("重试", "Retry"),
            () -> action("refresh-background", null));
        footer.addView(footerRetry); footer.setVisibility(View.GONE);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // Scroll moves only schedule a state publish; stateNotice coalesces a fling into one
        // callback after 80 ms of quiet.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            removeCallbacks(stateNotice); postDelayed(stateNotice, 80);
        });
        body.addView(feedback);
        // The detail host routes detail actions to detailAction and media fetches to
        // loadDetailMedia. Layout changes either complete a pending restore or publish the new
        // position.
        detailView = route.screen.equals("C38") ? new NativeResourceDetail(context, body, route.chinese,
            strong, muted, line, background, font, new NativeResourceDetail.Host() {
                @Override public void action(String value) { detailAction(value); }
                @Override public void changed() {
                    if (restore != null) finishRestore(); else publishState();
                }
                @Override public void media(NativeResourceDetail.Post post,
                        NativeResourceDetail.Asset asset, NativeResourceDetail.Result result) {
                    loadDetailMedia(post, asset, result);
                }
            }) : null;
        if (detailView != null) {
            detailView.reviewsOrigin(origin);
            if (state != null) {
                detailView.restore(state.mediaIndex, state.originalExpanded, state.focus);
                detailView.restoreReviews(state.reviewPages);
            }
        }
        // A finger down on the detail scroll discards any pending restore, so a late finishRestore
        // can't jump the page away from where the user started scrolling. Returning false lets the
        // scroll view still handle the touch.
        scroll.setOnTouchListener((view, event) -> {
            if (detailView != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) restore = null;
            return false;
        });
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    int backgroundColor() { return background; }

    /**
     * Runs once; later calls do nothing until close. The detail screen starts with the post, and
     * list screens start with categories, which then load products for C09.
     */
    void activate() { if (!closed && !active) { active = true; if (detailView != null) loadDetail(); else loadCategories(); } }
    /**
     * Slides the page in from the right edge once it first has a non-zero width. The listener
     * removes itself so later layouts don't animate again, and nothing moves when animators are
     * disabled.
     */
    void enter() {
        page.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right <= left) return; page.removeOnLayoutChangeListener(this);
                if (closed || !motion()) return;
                page.setTranslationX(right - left);
                page.animate().translationX(0).setDuration(220).setInterpolator(ease).start();
            }
        });
    }
    /**
     * Marks the screen as in the background so the poll and refresh paths stop rescheduling.
     */
    void pause() { foreground = false; removeCallbacks(poll); if (detailView != null) detailView.pause(); }
    /**
     * The position is captured before the relayout that a width or font change causes. After the
     * next layout it restores the scroll converted back from dp, scrolls the selected tab into
     * view, and republishes state.
     */
    void reflow() {
        State position = retain(); page.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                page.removeOnLayoutChangeListener(this); if (closed) return;
                scroll.post(() -> {
                    if (closed) return; scroll.scrollTo(0, Math.round((float) position.scroll*
                        getResources().getDisplayMetrics().density));
                    TextView tab = tabs.get(category);
                    if (tab != null) {
                        int visibleStart = filterScroll.getScrollX();
                        if (tab.getLeft() < visibleStart) filterScroll.scrollTo(tab.getLeft(), 0);
                        else if (tab.getRight() > visibleStart+filterScroll.getWidth())
                            filterScroll.scrollTo(tab.getRight()-filterScroll.getWidth(), 0);
                    } publishState();
                });
            }
        });
    }
    void fontScaleChanged() { NativeAccountScreen.refreshTextMetrics(this); reflow(); requestLayout(); }
    /**
     * Coming back to the foreground reloads the current content immediately rather than waiting
     * for the next poll.
     */
    void refresh() { foreground = true; if (active && !closed && !returning) refreshCurrent(); }
    private void refreshCurrent() { if (detailView != null) loadDetail(); else refreshIdentity(); }
    /**
     * Scroll is stored in dp, dividing pixels by density, so it survives a density change. pages
     * is at least 1 even before any page has loaded.
     */
    State retain() {
        return detailView != null
            ? new State(scroll.getScrollY()/getResources().getDisplayMetrics().density,
                detailView.mediaIndex, detailView.originalExpanded, detailFocus(),
                detailView.reviewPages())
            : new State(category, Math.max(1, pages), scroll.getScrollY()
                /getResources().getDisplayMetrics().density, focusKey());
    }
    /**
     * The route goes into the Bundle, with the post of a detail screen.
     */
    void saveState(Bundle state) {
        // Beyond the route and post, the Bundle also keeps language, theme, entry and the
        // currently selected category as plain strings.
        state.putString("nativeCatalogueScreen", route.screen);
        state.putString("nativeCatalogueLanguage", route.chinese ? "zh" : "en");
        state.putString("nativeCatalogueTheme", route.light ? "light" : "dark");
        state.putString("nativeCatalogueEntry", route.entry);
        state.putString("nativeCatalogueCategory", category);
        state.putString("nativeCataloguePost", route.post);
    }
    /**
     * Always reports the back press as handled. While a return is already under way, the intent
     * sent is "refresh" instead of "back". During close or settle nothing is sent.
     */
    boolean back() {
        if (closed || settling) return true;
        if (detailView != null) detailView.focus = "back"; action(returning ? "refresh" : "back", null);
        return true;
    }
    /**
     * Idempotent. Bumping both generations makes every queued UI callback a no-op, disconnecting
     * the open connections unblocks their readers, and shutdownNow interrupts workers, which bytes
     * treats as a failure.
     */
    void close() {
        if (closed) return; closed = true; generation += 1; loadGeneration += 1; removeCallbacks(poll);
        removeCallbacks(stateNotice); page.animate().cancel(); animate().cancel();
        for (HttpURLConnection connection : connections) connection.disconnect(); network.shutdownNow();
        images.shutdownNow(); imageCache.clear(); if (detailView != null) detailView.close();
    }
    /**
     * Consumes any touch that no child handled, so it doesn't fall through to views behind this
     * layout once the background is transparent.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { return true; }

    /**
     * Called by the host after an intent. "refresh-background" only marks the background as
     * pending and restores the opaque colour; the page stays usable. Any other action starts a
     * real return: bumping generation cancels in-flight work, pending favorites are forgotten, and
     * controls except back are disabled.
     */
    void awaitReturn(String action) {
        if (closed) return; backgroundWaiting = action.equals("refresh-background");
        returning = !backgroundWaiting; settling = false;
        if (backgroundWaiting) { backgroundReady = false; setBackgroundColor(background); }
        else { generation += 1; favoritePending.clear(); removeCallbacks(poll);
            if (detailView != null) detailView.pause(); }
        page.animate().cancel();
        if (motion()) page.animate().translationX(0).setDuration(200).setInterpolator(ease).start();
        else page.setTranslationX(0);
        footerText.setText(backgroundWaiting ? copy("正在更新…", "Updating…")
            : action.equals("back") || action.equals("refresh") ? copy("正在返回…", "Returning…")
                : copy("正在准备页面…", "Preparing page…"));
        footerRetry.setVisibility(View.GONE); footer.setVisibility(View.VISIBLE); lockControls(page, returning);
    }

    /**
     * A real return bumped generation, so a load that was running when it started never delivers a
     * reply and loading would stay true. restoreCurrent detects that case, resets loading, and
     * shows the matching error for detail, categories or products. The footer then offers the
     * host's retry action.
     */
    void returnFailed(Runnable retryAction) {
        if (closed) return; boolean restoreCurrent = returning && loading;
        settling = false; returning = false; if (restoreCurrent) { loading = false; loadGeneration += 1;
            retry.setText(copy("重试", "Retry"));
            if (detailView != null) { errorKind = "detail"; if (detailPost == null)
                    showFeedback(copy("这条资源当前无法查看。", "This resource isn’t available to view."), true); }
            else if (categories.isEmpty()) { errorKind = "categories";
                    showFeedback(copy("暂时无法读取分类。", "Categories could not be loaded."), true); }
            else if (route.screen.equals("C09")) { errorKind = "products";
                    renderProducts(copy("暂时无法读取商品。", "Products could not be loaded."), true); } }
        lockControls(page, false); footerText.setText(
            copy("暂时无法打开，请重试或返回。", "Could not open this page. Retry or go back."));
        footerRetry.setVisibility(View.VISIBLE);
        footerRetry.setOnClickListener(view -> retryAction.run()); footer.setVisibility(View.VISIBLE);
        // Identity is re-read only if a signed-in user's favorites were lost. On the detail
        // screen, the shown post is repainted at its captured position so that locked controls
        // recover.
        schedulePoll(); if (restoreCurrent && identity != null && identity.subject != null && favorites == null) refreshIdentity();
        if (detailView != null && detailPost != null) { State position = retain();
            detailView.paint(detailPost, identity == null ? Collections.emptySet() : identity.features);
            restore = position; finishRestore(); updateStars(); }
    }
    /**
     * Confirms the host refreshed the background. The screen becomes transparent, swipe-back is
     * possible again via DragPage, and polling resumes.
     */
    void backgroundRefreshed() { if (closed) return; backgroundWaiting = false; backgroundReady = true;
        returning = false; setBackgroundColor(Color.TRANSPARENT);
        footer.setVisibility(View.GONE); lockControls(page, false); updateStars(); schedulePoll(); }

    /**
     * The host kept this screen after a return attempt. Its content is reloaded at the current
     * position, and a product list refetches as many pages as were shown.
     */
    void returnKept() {
        if (closed) return;
        backgroundRefreshed();
        loading = false;
        restore = retain();
        if (detailView != null) loadDetail();
        else if (categories.isEmpty()) loadCategories();
        else if (route.screen.equals("C09")) loadProducts(Math.max(1, restore.pages), true);
        refreshIdentity();
    }

    /**
     * The page's drag offset is folded into the screen's own translation so the exit continues
     * from where the finger left it. destinationToRight true slides the screen off to the left by
     * its width, false to the right. end runs at once when animators are off.
     */
    void finishReturn(boolean destinationToRight, Runnable end) {
        if (closed) return; settling = true; removeCallbacks(poll); page.animate().cancel();
        setTranslationX(getTranslationX() + page.getTranslationX()); page.setTranslationX(0);
        if (!motion()) { end.run(); return; }
        animate().translationX(destinationToRight ? -getWidth() : getWidth()).setDuration(220)
            .setInterpolator(ease).withEndAction(end).start();
    }

    /**
     * Walks the whole tree. Star buttons, tagged "star:" plus the id, also stay disabled while
     * their toggle is pending or while a signed-in user's favorites are not loaded yet, matching
     * updateStars.
     */
    private void lockControls(View view, boolean locking) {
        if (view != back && view.isClickable()) {
            view.setEnabled(!locking);
            if (view.getTag() instanceof String string && string.startsWith("star:"))
                view.setEnabled(!locking && (identity == null || identity.subject == null || favorites != null)
                    && !favoritePending.contains(string.substring(5)));
        }
        if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index += 1)
            lockControls(group.getChildAt(index), locking);
    }

    /**
     * Publishes the position first so the host saves it alongside the intent. An id is sent as
     * categoryId for "open-category" and as id otherwise.
     */
    private void action(String action, String id) {
        if (closed || settling) return; publishState();
        try {
            JSONObject value = new JSONObject().put("entry", route.entry).put("screen", route.screen)
                .put("action", action);
            if (detailView != null) value.put("post", route.post);
            if (id != null) value.put(action.equals("open-category") ? "categoryId" : "id", id);
            listener.returned(value);
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }
    /**
     * Prefers the tag of the focused view when it is a valid detail focus key. Otherwise it uses
     * the last focus the detail view recorded.
     */
    private String detailFocus() { View focused = findFocus(); Object tag = focused == null ? null : focused.getTag();
        return tag instanceof String && State.detailFocus((String) tag) ? (String) tag : detailView.focus; }
    /**
     * Ignored until a post has loaded and while returning or settling. The focus key is normalised
     * so "open-order" restores to the "order" control. Translation feedback also sends the post
     * revision, the translation version and the opposite language as target.
     */
    private void detailAction(String value) {
        if (closed || returning || settling || detailPost == null) return;
        if (value.equals("translation-feedback") && detailPost.translation == null) return;
        detailView.focus = value.equals("open-order") ? "order" : value.equals("open-shop") ? "shop" : value;
        publishState();
        try { JSONObject action = new JSONObject().put("entry", route.entry).put("screen", route.screen)
            .put("post", route.post).put("action", value);
            if (value.equals("translation-feedback")) action.put("revision", detailPost.revision)
                .put("translationVersion", detailPost.translation.version)
                .put("targetLang", detailPost.translation.source.equals("zh") ? "en" : "zh");
            listener.returned(action); } catch (JSONException error) { throw new IllegalStateException(error); } }
    /**
     * The session is read first and the post second on the network thread. If a refresh is already
     * running, the call returns without queuing another.
     */
    private void loadDetail() {
        if (closed || returning || loading) return;
        int generation = this.generation; int request = ++loadGeneration; String cookie = cookie();
        loading = true;
        if (detailPost == null) showFeedback(copy("正在读取资源…", "Loading resource…"), false);
        network.execute(() -> { try {
            Identity nextIdentity = readIdentity(cookie);
            // The public post is fetched with an empty cookie and no identity, so no Cookie or
            // account headers are attached to this request.
            JSONObject value = json("GET", "/api/ops/plaza/public/" + route.post, null, null, "", null);
            NativeResourceDetail.Post post = new NativeResourceDetail.Post(value.getJSONObject("post"), route.post);
            activity.runOnUiThread(() -> {
                if (!current(generation) || request != loadGeneration) return; loading = false;
                // If the session cookie changed while the request ran, the identity just read
                // belongs to the old session. Private state is cleared and the load starts over.
                if (!cookie.equals(cookie())) { clearPrivate(); loadDetail(); return; }
                boolean changed = identity == null || !identity.same(nextIdentity);
                // The page is repainted only when there is no post yet, the post signature
                // changed, or the feature set changed. Otherwise the existing view is kept, which
                // preserves the user's position without a repaint.
                boolean paint = detailPost == null || !detailPost.signature.equals(post.signature)
                    || identity == null || !identity.features.equals(nextIdentity.features);
                acceptIdentity(nextIdentity); errorKind = "";
                // The position is captured before paint and handed back to finishRestore
                // afterwards, so a repaint during polling doesn't reset scroll, media index or
                // focus.
                if (paint) { detailPost = post; State position = restore == null ? retain() : restore;
                    detailView.paint(post, nextIdentity.features); restore = position; finishRestore(); }
                detailView.resume(); if (!paint) finishRestore(); updateDetailStar();
                // Asks the host to refresh the background when the account changed or the
                // background was never confirmed.
                if (changed || (!backgroundReady && !backgroundWaiting))
                    action("refresh-background", null);
                refreshIdentity();
            });
        } catch (Exception error) { activity.runOnUiThread(() -> {
            if (!current(generation) || request != loadGeneration) return; loading = false; errorKind = "detail";
            // A 404 shows the unavailable message without retry. catalogue_unavailable is a
            // feature outage with a Reconnect button. Any other failure before a post exists shows
            // unavailable with retry. A failure after a post exists keeps it on screen and offers
            // a footer retry.
            if (error instanceof Failure failure && failure.status == 404) {
                detailPost = null; restore = null; detailView.unavailable(); stars.clear();
                if (detailStar != null) detailStar.setVisibility(View.GONE);
                showFeedback(copy("资源暂不可用\n这条资源当前无法查看。",
                    "Resource unavailable\nThis resource isn’t available to view."), false);
            } else if (error instanceof Failure failure && failure.code.equals("catalogue_unavailable")) {
                detailPost = null; restore = null; detailView.unavailable(); stars.clear();
                detailStar.setVisibility(View.GONE); errorKind = "feature";
                showFeedback(copy("资源服务暂不可用。", "Resources are unavailable."), true);
            } else if (detailPost == null) showFeedback(copy("资源暂不可用\n这条资源当前无法查看。",
                    "Resource unavailable\nThis resource isn’t available to view."), true);
            else { footerText.setText(copy("资源暂时无法更新，请重试。", "Could not update this resource. Retry."));
                footerRetry.setText(copy("重试", "Retry")); footerRetry.setVisibility(View.VISIBLE);
                footerRetry.setOnClickListener(ignored -> loadDetail()); footer.setVisibility(View.VISIBLE); }
            if (!backgroundReady && !backgroundWaiting) action("refresh-background", null);
            refreshIdentity(); schedulePoll();
        }); } });
    }
    /**
     * The header star appears only for a loaded post that isn't a demand post and only when
     * favorites are supported. It is then the single entry in stars.
     */
    private void updateDetailStar() {
        if (detailStar == null) return; boolean visible = detailPost != null && !detailPost.demand && favoritesSupported;
        detailStar.setVisibility(visible ? View.VISIBLE : View.GONE); stars.clear();
        if (visible) stars.put(route.post, detailStar); updateStars();
    }
    /**
     * Fetches one detail media asset on the image pool and passes the bytes, or null on any
     * failure, to result on the UI thread.
     */
    private void loadDetailMedia(NativeResourceDetail.Post post, NativeResourceDetail.Asset asset,
                                 NativeResourceDetail.Result result) {
        int generation = this.generation; images.execute(() -> {
            HttpURLConnection connection = null; byte[] data = null;
            try { connection = (HttpURLConnection) new URL(origin.buildUpon().path(asset.path)
                    .clearQuery().fragment(null).build().toString()).openConnection(); connections.add(connection);
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000); connection.setRequestProperty("Accept", asset.mime);
                connection.setRequestProperty("Accept-Encoding", "identity");
                // The response must be 200 with exactly the asset's MIME type and a Content-Length
                // equal to asset.size. The read is capped at that size, and a shorter body leaves
                // data null.
                if (connection.getResponseCode() != 200 || !asset.mime.equals(connection.getContentType())
                        || connection.getContentLengthLong() != asset.size) throw new IOException("Invalid media response");
                byte[] value; try (InputStream input = connection.getInputStream()) { value = bytes(input, asset.size); }
                if (value.length == asset.size) data = value;
            } catch (Exception error) { data = null; }
            finally { if (connection != null) { connections.remove(connection); connection.disconnect(); } }
            byte[] readable = data;
            // The reply is dropped if the screen was invalidated or a different Post object has
            // since been painted, so old media never lands in a new post.
            activity.runOnUiThread(() -> { if (current(generation) && detailPost == post) result.completed(readable); });
        });
    }
    /**
     * In touch mode the focus key comes from the last explicit choice. With keyboard or D-pad
     * focus, the focused view's tag wins when it is a valid list focus key.
     */
    private String focusKey() {
        if (isInTouchMode()) return focus;
        View active = findFocus(); Object tag = active == null ? null : active.getTag();
        return tag instanceof String && State.focus((String) tag) ? (String) tag : focus;
    }
    /**
     * Silent before activate and after close, and on the detail screen while a restore is still
     * pending.
     */
    private void publishState() {
        if (closed || !active || (detailView != null && restore != null)) return;
        try {
            JSONObject value = retain().json().put("entry", route.entry).put("screen", route.screen);
            if (detailView != null) value.put("post", route.post);
            listener.state(value);
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * The cookie the WebView holds for the session path, with "" when there is none. Comparing it
     * before and after a request is how the screen notices sign-in or sign-out elsewhere.
     */
    private String cookie() {
        String value = CookieManager.getInstance().getCookie(origin.buildUpon()
            .path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }
    /**
     * Reads the session, then the category list. On success, C08 draws the grid and finishes
     * restore; C09 draws the tabs and loads as many product pages as the restored state had, or
     * one.
     */
    private void loadCategories() {
        if (closed || !active || loading) return; loading = true; int request = ++loadGeneration;
        int currentGeneration = generation; String cookie = cookie();
        showFeedback(copy("正在读取分类…", "Loading categories…"), false);
        network.execute(() -> { try {
            Identity nextIdentity = readIdentity(cookie); JSONObject value = json("GET",
                "/api/ops/catalogue/categories", null, null, cookie, null);
            List<Category> nextCategories = parseCategories(value);
            activity.runOnUiThread(() -> {
                if (!current(currentGeneration) || request != loadGeneration) return;
                loading = false; if (!cookie.equals(cookie())) { clearPrivate(); loadCategories(); return; }
                acceptIdentity(nextIdentity); categories.clear(); categories.addAll(nextCategories); errorKind = "";
                if (route.screen.equals("C08")) { renderCategories(); finishRestore(); }
                else { renderFilters(); loadProducts(restore == null ? 1 : restore.pages, true); }
                refreshIdentity();
            });
        } catch (Exception error) { activity.runOnUiThread(() -> {
            if (!current(currentGeneration) || request != loadGeneration) return; loading = false;
            errorKind = error instanceof Failure failure && failure.code.equals("catalogue_unavailable")
                ? "feature" : "categories";
            showFeedback(errorKind.equals("feature")
                ? copy("资源目录暂不可用。", "The resource catalogue is unavailable.")
                : copy("暂时无法读取分类。", "Categories could not be loaded."), true);
        }); } });
    }
    /**
     * After an invalid_cursor error the list is reloaded fresh up to the same page count. Other
     * product errors continue from the last good cursor without clearing what is shown.
     */
    private void retryLoad() {
        if (detailView != null) loadDetail();
        else if (categories.isEmpty()) loadCategories();
        else loadProducts(targetPages, errorKind.equals("cursor"));
    }
    /**
     * Four columns at 680 dp or wider, else two. With eight categories that gives two or four
     * rows. Each tile's tag is its focus key, and a tap opens that category through the host.
     */
    private void renderCategories() {
        body.removeAllViews(); filterScroll.setVisibility(View.GONE);
        columns = getWidth() >= dp(680) ? 4 : 2;
        for (int offset = 0; offset < categories.size(); offset += columns) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
            if (offset > 0) rowLayout.topMargin = dp(8); body.addView(row, rowLayout);
            for (int index = offset; index < Math.min(offset + columns, categories.size()); index += 1) {
                Category item = categories.get(index); LinearLayout tile = new LinearLayout(activity);
                tile.setGravity(Gravity.CENTER_VERTICAL); tile.setMinimumHeight(dp(72));
                tile.setPadding(dp(10), dp(8), dp(10), dp(8)); tile.setBackground(shape(10, true));
                tile.addView(new Glyph(item.icon, muted, false), new LinearLayout.LayoutParams(dp(20), dp(20)));
                TextView label = text(item.title(route.chinese), 14, 670, strong);
                LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(0, -2, 1);
                labelLayout.setMarginStart(dp(8)); labelLayout.setMarginEnd(dp(8)); tile.addView(label, labelLayout);
                tile.addView(new Glyph("chevron", muted, false), new LinearLayout.LayoutParams(dp(12), dp(12)));
                tile.setTag("category-" + item.id); buttonSemantics(tile, item.title(route.chinese));
                tile.setOnClickListener(view -> { focus = "category-" + item.id; action("open-category", item.id); });
                LinearLayout.LayoutParams tileLayout = new LinearLayout.LayoutParams(0, -2, 1);
                if (index > offset) tileLayout.setMarginStart(dp(8)); row.addView(tile, tileLayout);
            }
        }
    }
    /**
     * The grid is re-rendered only when the column count actually changes, and that is posted so
     * it doesn't run inside the layout pass.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int nextColumns = width >= dp(680) ? 4 : 2;
        if (active && route.screen.equals("C08") && !categories.isEmpty() && nextColumns != columns)
            post(() -> { if (!closed) renderCategories(); });
    }
    /**
     * An "All" pseudo-category is prepended to the fetched categories. The selected tab gets a
     * heavier weight, strong colour and a 16 by 2 dp yellow underline that its drawable paints at
     * the bottom centre.
     */
    private void renderFilters() {
        filterBar.removeAllViews(); tabs.clear(); filterScroll.setVisibility(View.VISIBLE);
        List<Category> choices = new ArrayList<>();
        choices.add(new Category("all", "全部", "All", "package")); choices.addAll(categories);
        for (Category option : choices) {
            TextView tab = text(option.title(route.chinese), 13, category.equals(option.id) ? 700 : 630,
                category.equals(option.id) ? strong : muted);
            tab.setSingleLine(true); tab.setGravity(Gravity.CENTER); tab.setMinWidth(dp(44)); tab.setMinHeight(dp(44));
            tab.setPadding(dp(2), dp(1), dp(2), dp(1)); tab.setTag("category-" + option.id);
            tab.setBackground(new Drawable() {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                { paint.setColor(yellow); }
                @Override public void draw(Canvas canvas) {
                    if (category.equals(option.id)) canvas.drawRoundRect(getBounds().exactCenterX()-dp(8),
                        getBounds().bottom-dp(4), getBounds().exactCenterX()+dp(8),
                        getBounds().bottom-dp(2), dp(2), dp(2), paint);
                }
                @Override public void setAlpha(int value) { paint.setAlpha(value); invalidateSelf(); }
                @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter);
                    invalidateSelf(); }
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            }); buttonSemantics(tab, option.title(route.chinese)); tab.setSelected(category.equals(option.id));
            // Tapping the selected tab does nothing. Otherwise the new category replaces any
            // pending restore and loads fresh from page one.
            tab.setOnClickListener(view -> {
                if (category.equals(option.id)) return; category = option.id; focus = "category-" + category;
                restore = null; renderFilters(); publishState(); loadProducts(1, true);
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
            if (!tabs.isEmpty()) layout.setMarginStart(dp(17)); filterBar.addView(tab, layout); tabs.put(option.id, tab);
        }
        // Posted so tab bounds exist. The strip scrolls only as far as needed to bring the
        // selected tab fully into view.
        filterScroll.post(() -> {
            TextView tab = tabs.get(category); if (closed || tab == null) return;
            int start = tab.getLeft(), end = tab.getRight();
            int visible = filterScroll.getScrollX();
            if (start < visible) filterScroll.scrollTo(start, 0);
            else if (end > visible + filterScroll.getWidth())
                filterScroll.scrollTo(end - filterScroll.getWidth(), 0);
        });
    }
    /**
     * Requests 20 products per page, following nextBefore until target pages are merged or the
     * list ends. For example, target 3 from a fresh start issues three sequential requests, each
     * using the previous page's cursor as before.
     */
    private void loadProducts(int target, boolean fresh) {
        if (closed || !active || returning || target < 1) return;
        targetPages = target; int request = ++loadGeneration; int currentGeneration = generation; String selected = category;
        // A fresh load drops the current list and cursor and scrolls to the top. Otherwise new
        // pages are appended after the existing ones.
        if (fresh) { products.clear(); pages = 0; nextBefore = null; stars.clear(); scroll.scrollTo(0, 0); }
        loading = true; errorKind = ""; renderProducts(copy("正在读取商品…", "Loading products…"), false);
        // The cursor and page count are snapshotted on the UI thread, so the worker never reads
        // fields that the UI thread may change.
        String cursor = nextBefore; int first = pages;
        String cookie = cookie(); List<Product> loaded = new ArrayList<>();
        network.execute(() -> { try {
            String nextCursor = cursor; int loadedPages = first;
            while (current(currentGeneration) && request == loadGeneration) {
                Map<String, String> query = new LinkedHashMap<>(); query.put("limit", "20");
                if (!selected.equals("all")) query.put("categoryId", selected);
                if (nextCursor != null) query.put("before", nextCursor);
                CataloguePage loadedPage = CataloguePage.parse(json("GET", "/api/ops/catalogue/products", query,
                    null, cookie, null));
                if (!current(currentGeneration) || request != loadGeneration) return;
                // A page that returns the cursor it was asked with would loop forever, so it is
                // treated as an error.
                if (loadedPage.next != null && loadedPage.next.equals(nextCursor)) throw new JSONException("Repeated cursor");
                loaded.addAll(loadedPage.products); nextCursor = loadedPage.next; loadedPages += 1;
                if (loadedPages >= target || nextCursor == null) {
                    int completedPages = loadedPages; String completedCursor = nextCursor;
                    activity.runOnUiThread(() -> {
                        // The reply is dropped if the user switched category meanwhile. Products
                        // are merged by id, so one shifted between pages appears once.
                        if (!current(currentGeneration) || request != loadGeneration || !category.equals(selected)) return;
                        loading = false; Set<String> seen = new HashSet<>(); for (Product value : products) seen.add(value.id);
                        for (Product value : loaded) if (seen.add(value.id)) products.add(value);
                        pages = completedPages; nextBefore = completedCursor;
                        renderProducts(products.isEmpty() ? copy("这个分类暂时没有商品。", "No products in this category yet.") : "", false);
                        finishRestore(); publishState();
                    }); return;
                }
            }
        } catch (Exception error) { activity.runOnUiThread(() -> {
            if (!current(currentGeneration) || request != loadGeneration) return; loading = false;
            errorKind = error instanceof Failure failure && failure.code.equals("invalid_cursor") ? "cursor" : "products";
            renderProducts(copy("暂时无法读取商品。", "Products could not be loaded."), true);
        }); } });
    }
    /**
     * Rebuilds all rows from products. The scroll offset is kept unless a restore is pending, in
     * which case finishRestore places the scroll instead.
     */
    private void renderProducts(String message, boolean showRetry) {
        int currentScroll = scroll.getScrollY();
        body.removeAllViews(); stars.clear();
        for (int index = 0; index < products.size(); index += 1) {
            Product product = products.get(index); LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL); LinearLayout tile = new LinearLayout(activity);
            tile.setGravity(Gravity.CENTER_VERTICAL); tile.setMinimumHeight(dp(88));
            tile.setPadding(0, dp(6), 0, dp(6)); tile.setTag(product.id);
            FrameLayout art = new FrameLayout(activity); art.setBackground(shape(10, true));
            art.setClipToOutline(true); Category sourceCategory = null;
            for (Category option : categories) if (option.id.equals(product.catalogueCategory)) sourceCategory = option;
            art.addView(new Glyph(sourceCategory == null ? "package" : sourceCategory.icon, muted, false),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)); tile.addView(art, new LinearLayout.LayoutParams(dp(64), dp(64)));
            if (product.image != null) { ImageView imageView = new ImageView(activity); imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); imageView.setTag(product.id + "@" + product.revision);
                art.addView(imageView, new FrameLayout.LayoutParams(-1, -1)); loadImage(product, imageView); }
            LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(product.title(route.chinese), 15, 690, strong); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
            Flow pricing = new Flow();
            // The price line is shown only when a price exists, with a "Reference price" label for
            // quotes. The mode label then reads On request, Self-service or Standard order, and it
            // takes the larger, stronger style when there is no price.
            if (!product.price.isEmpty()) {
                if (product.quote) pricing.addView(withLineHeight(text(
                    copy("参考价", "Reference price"), 12, 630, muted), 15.6f));
                pricing.addView(text(product.price + " USD" + unit(product.unit), 17, 710, strong));
            }
            pricing.addView(withLineHeight(text(product.quote ? copy("按需求报价", "On request")
                    : product.selfService ? copy("自助直购", "Self-service") : copy("标准直购", "Standard order"),
                product.price.isEmpty() ? 14 : 12, 630, product.price.isEmpty() ? strong : muted),
                product.price.isEmpty() ? 18.2f : 15.6f));
            addLine(text, pricing, 4);
            String description = product.description(route.chinese);
            if (!description.isEmpty()) { TextView summary = text(description, 12, 400, muted);
                summary.setMaxLines(1); summary.setEllipsize(TextUtils.TruncateAt.END); addLine(text, summary, 4); }
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, -2, 1);
            textLayout.setMarginStart(dp(10)); tile.addView(text, textLayout);
            buttonSemantics(tile, product.title(route.chinese));
            tile.setOnClickListener(view -> { focus = product.id; action("open-product", product.id); });
            row.addView(tile, new LinearLayout.LayoutParams(0, -2, 1));
            // Rows get a star when favorites are supported, or a chevron otherwise. The star is
            // registered in stars so updateStars can style it.
            if (favoritesSupported) {
                View star = iconButton("star", copy("收藏商品", "Save item"), () -> favorite(product.id));
                star.setTag("star:" + product.id); LinearLayout.LayoutParams starLayout = new LinearLayout.LayoutParams(dp(44), dp(44));
                starLayout.setMarginStart(dp(4)); row.addView(star, starLayout); stars.put(product.id, star);
            } else tile.addView(new Glyph("chevron", muted, false), new LinearLayout.LayoutParams(dp(15), dp(15)));
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
            if (index > 0) rowLayout.topMargin = dp(5); body.addView(row, rowLayout);
        }
        // With rows shown, the message sits 16 dp below them; on its own it sits 4 dp from the
        // top.
        if (!message.isEmpty()) { feedback.setText(message); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
            layout.topMargin = dp(products.isEmpty() ? 4 : 16); layout.bottomMargin = dp(4);
            body.addView(feedback, layout); }
        if (showRetry) { LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2); layout.topMargin = dp(12); body.addView(retry, layout); }
        else if (nextBefore != null) {
            more.setEnabled(!loading); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2); layout.topMargin = dp(12); body.addView(more, layout); }
        updateStars(); if (restore == null) scroll.post(() -> { if (!closed) scroll.scrollTo(0, currentScroll); });
    }
    /**
     * On the detail screen the text before the first newline becomes a heading and the rest a body
     * line. List screens use the single feedback view.
     */
    private void showFeedback(String value, boolean showRetry) {
        body.removeAllViews();
        if (detailView != null) {
            String[] parts = value.split("\n", 2);
            TextView title = withLineHeight(text(parts[0], 22, 700, strong), 28.16f);
            if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true); title.setAccessibilityLiveRegion(1);
            body.addView(title);
            if (parts.length > 1) { TextView detail = withLineHeight(text(parts[1], 14, 400, muted), 23.1f);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
                layout.topMargin = dp(8); body.addView(detail, layout); }
        } else { feedback.setText(value); body.addView(feedback); }
        // A feature outage labels the button Reconnect instead of Retry.
        if (showRetry) { retry.setText(copy(errorKind.equals("feature") ? "重新连接" : "重试",
            errorKind.equals("feature") ? "Reconnect" : "Retry")); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2); layout.topMargin = dp(12); body.addView(retry, layout); }
    }
    /**
     * On the detail screen this waits until the detail layout reports ready; the detail host calls
     * back later. The pending position is consumed once, the scroll is converted from dp and
     * clamped to int, and focus goes to the view tagged with the saved key.
     */
    private void finishRestore() {
        if (detailView != null && !detailView.layoutReady()) return;
        State position = restore; restore = null; if (position == null) return; focus = position.focus;
        scroll.post(() -> { if (closed) return; scroll.scrollTo(0, (int) Math.min(Integer.MAX_VALUE,
            Math.round(position.scroll*getResources().getDisplayMetrics().density)));
            View tag = findViewWithTag(position.focus); if (tag != null && !(tag instanceof ScrollView)) tag.requestFocus(); publishState(); });
    }

    /**
     * Always cancels the pending poll first, so there is at most one outstanding, and reschedules
     * only while active, in the foreground and not returning.
     */
    private void schedulePoll() {
        removeCallbacks(poll);
        if (active && foreground && !closed && !returning) postDelayed(poll, 15_000);
    }
    /**
     * Refreshes session, feature flags and favorites in the background. Favorites are fetched only
     * for a signed-in subject whose session has the favorites feature.
     */
    private void refreshIdentity() {
        if (closed || !active || returning) return; int currentGeneration = generation; String cookie = cookie();
        // A changed cookie clears private data and asks for a background refresh at once, before
        // the request for the new session is queued.
        if (identity != null && !identity.cookie.equals(cookie)) { clearPrivate(); action("refresh-background", null); }
        network.execute(() -> { try {
            Identity nextIdentity = readIdentity(cookie); NativeSavedItems.Snapshot nextFavorites = nextIdentity.subject != null && nextIdentity.favorites
                ? NativeSavedItems.Snapshot.parse(json("GET", "/api/ops/favorites", null, nextIdentity, cookie, null)) : null;
            activity.runOnUiThread(() -> { if (!current(currentGeneration)) return; if (!cookie.equals(cookie())) { clearPrivate(); refreshIdentity(); return; }
                boolean wasFavoritesSupported = favoritesSupported;
                boolean accountChanged = acceptIdentity(nextIdentity);
                favoritesSupported = nextIdentity.favorites; favorites = nextFavorites;
                if (detailView != null) updateDetailStar();
                // When favorites support flips on the product list, rows are rebuilt to add or
                // drop stars, unless a load is about to rebuild them anyway. Otherwise only the
                // star states update.
                if (wasFavoritesSupported != favoritesSupported && route.screen.equals("C09") && !loading) renderProducts("", false); else updateStars();
                if (accountChanged || (!backgroundReady && !backgroundWaiting)) action("refresh-background", null);
                schedulePoll();
            });
        } catch (Exception error) { activity.runOnUiThread(() -> { if (!current(currentGeneration)) return;
            // 401 or 403 drop private data while keeping the shown content. Other failures leave
            // state as it is and just keep polling.
            if (error instanceof Failure failure && (failure.status == 401 || failure.status == 403)) {
                clearPrivate(); action("refresh-background", null); schedulePoll(); return; }
            if (error instanceof Failure failure && failure.code.equals("catalogue_unavailable")) {
                clearPrivate();
                if (detailView != null) { detailPost = null; restore = null; detailView.unavailable();
                    stars.clear(); detailStar.setVisibility(View.GONE); }
                errorKind = "feature";
                showFeedback(copy(detailView != null ? "资源服务暂不可用。" : "资源目录暂不可用。",
                    detailView != null ? "Resources are unavailable."
                        : "The resource catalogue is unavailable."), true);
            }
            schedulePoll(); }); } });
    }
    /**
     * Returns true, and clears private data, when there was no identity or the account, session or
     * cookie differs. favoritesSupported follows the new session either way.
     */
    private boolean acceptIdentity(Identity next) {
        boolean changed = identity == null || !identity.same(next);
        if (changed) clearPrivate(); identity = next; favoritesSupported = next.favorites; return changed;
    }
    /**
     * Forgets favorites, pending toggles and identity. The background returns to opaque and
     * unconfirmed, and a partial swipe offset is reset when the background had been ready.
     */
    private void clearPrivate() {
        boolean hadBackgroundReady = backgroundReady;
        favorites = null; favoritePending.clear(); identity = null;
        backgroundReady = false; backgroundWaiting = false;
        setBackgroundColor(background);
        if (hadBackgroundReady) { page.animate().cancel(); page.setTranslationX(0); }
        updateStars();
    }
    /**
     * An archived favorite counts as not saved. Without loaded favorites every id reads as not
     * saved.
     */
    private boolean saved(String id) {
        if (favorites != null) for (NativeSavedItems.Item item : favorites.products)
            if (item.id.equals(id)) return !item.status.equals("archived");
        return false;
    }
    /**
     * Rebuilds each star glyph as filled yellow when saved, updates its label and selected state,
     * and dims disabled stars to 55% opacity.
     */
    private void updateStars() {
        for (Map.Entry<String, View> entry : stars.entrySet()) {
            FrameLayout button = (FrameLayout) entry.getValue(); button.removeAllViews();
            boolean active = saved(entry.getKey());
            button.addView(new Glyph("star", active ? yellow : muted, active), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
            button.setSelected(active);
            button.setContentDescription(copy(active ? "取消收藏" : "收藏商品",
                active ? "Remove from saved items" : "Save item"));
            // A signed-out user keeps the star enabled so a tap can lead to sign-in. A signed-in
            // user needs favorites loaded first. On the detail screen the identity must also be
            // known.
            button.setEnabled(!returning && (detailView == null || identity != null)
                && !favoritePending.contains(entry.getKey()) && (identity == null
                || identity.subject == null || favorites != null));
            button.setAlpha(button.isEnabled() ? 1f : 0.55f);
        }
    }
    /**
     * A tap on the detail screen before any identity triggers a session read instead. Signed-out
     * users get a sign-in intent. A tap while favorites are still loading does nothing.
     */
    private void favorite(String id) {
        if (closed || returning || favoritePending.contains(id)) return;
        if (detailView != null) detailView.focus = "favorite";
        if (detailView != null && identity == null) { refreshIdentity(); return; } focus = id;
        if (identity == null || identity.subject == null) { action("sign-in", null); return; }
        if (favorites == null) return;
        // The desired state is the opposite of what is shown now. The snapshot revision is sent as
        // expectedRevision so a concurrent change produces a conflict instead of being
        // overwritten.
        Identity currentIdentity = identity; boolean saved = !saved(id); long revision = favorites.revision;
        int currentGeneration = generation; favoritePending.add(id); updateStars();
        network.execute(() -> { try {
            long expected = revision;
            NativeSavedItems.Snapshot next = null;
            // Session and cookie are checked both before and after the write, so a sign-out or
            // account switch during the request reports sign-in required instead of applying the
            // result to another account.
            if (!currentIdentity.same(readIdentity(currentIdentity.cookie))
                    || !currentIdentity.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
            // One retry with a fresh revision after a concurrent change.
            for (int attempt = 0; attempt < 2; attempt += 1) { try {
                JSONObject request = new JSONObject().put("kind", "product").put("id", id)
                    .put("saved", saved).put("expectedRevision", expected);
                next = NativeSavedItems.Snapshot.parse(json("PUT", "/api/ops/favorites", null,
                    currentIdentity, currentIdentity.cookie, request));
                break; } catch (Failure error) {
                    // Only the first attempt may recover, and only from a 409
                    // favorite_revision_conflict. Any other error, or a second conflict,
                    // propagates.
                    if (attempt != 0 || error.status != 409 || !error.code.equals("favorite_revision_conflict")) throw error;
                    expected = NativeSavedItems.Snapshot.parse(json("GET", "/api/ops/favorites", null,
                        currentIdentity, currentIdentity.cookie, null)).revision; } }
            if (!currentIdentity.same(readIdentity(currentIdentity.cookie))
                    || !currentIdentity.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
            NativeSavedItems.Snapshot accepted = next;
            // The result is applied only if the same account is still signed in. Saving, but not
            // removing, plays a short scale pulse, and every change is announced and followed by a
            // background refresh request.
            activity.runOnUiThread(() -> { if (!current(currentGeneration) || identity == null || !currentIdentity.same(identity)) return; favoritePending.remove(id);
                favorites = accepted; updateStars(); View button = stars.get(id); if (saved && button != null && motion())
                    button.animate().scaleX(1.16f).scaleY(1.16f).setDuration(90).withEndAction(() ->
                        button.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
                announceForAccessibility(saved ? copy("已收藏", "Saved") : copy("已取消收藏", "Removed from saved items"));
                action("refresh-background", null); });
        } catch (Exception error) { activity.runOnUiThread(() -> {
            if (!current(currentGeneration)) return; favoritePending.remove(id);
            // An auth failure clears private data and re-reads the session. Other failures only
            // show a footer message, with no retry button.
            if (error instanceof Failure failure && (failure.status == 401 || failure.status == 403)) {
                clearPrivate(); action("refresh-background", null); refreshIdentity(); return; }
            updateStars(); footerText.setText(copy("暂时无法更新收藏，请重试。", "Could not update saved items. Retry."));
            footerRetry.setVisibility(View.GONE); footer.setVisibility(View.VISIBLE);
        }); } });
    }

    /**
     * The detail screen needs the "plazaPublications" feature and the lists need "catalogue".
     * Without it the call throws a synthetic 503 catalogue_unavailable, which every caller turns
     * into the feature-outage UI.
     */
    private Identity readIdentity(String cookie) throws IOException, JSONException {
        JSONObject session = json("GET", "/api/ops/session", null, null, cookie, null);
        JSONArray featureList = session.getJSONArray("features"); Set<String> features = new HashSet<>();
        boolean catalogue = false; boolean hasFavorites = false;
        for (int index = 0; index < featureList.length(); index += 1) {
            String feature = string(featureList.get(index)); features.add(feature);
            catalogue |= feature.equals(detailView != null ? "plazaPublications" : "catalogue");
            hasFavorites |= feature.equals("favorites");
        }
        if (!catalogue) throw new Failure(503, "catalogue_unavailable");
        if (!session.has("session")) throw new JSONException("Missing session");
        // A null session, or any role other than customer, yields an anonymous identity that still
        // carries the feature flags. A signed-in subject must be 3 to 64 word characters and the
        // session id must have the SES- form.
        if (session.isNull("session")) return new Identity(null, null, cookie, hasFavorites, features);
        JSONObject value = session.getJSONObject("session");
        if (!"customer".equals(value.getString("role"))) return new Identity(null, null, cookie, hasFavorites, features);
        String subject = value.getString("subject"); String id = session.getString("sessionId");
        if (!subject.matches("[A-Za-z0-9_-]{3,64}") || !id.matches("SES-[A-F0-9]{18}")) throw new JSONException("Invalid session");
        return new Identity(subject, id, cookie, hasFavorites, features);
    }
    /**
     * Performs one JSON request against the backend origin and returns the parsed body, which must
     * have ok set to true. The connection is registered for close and always disconnected on the
     * way out.
     */
    private JSONObject json(String method, String path, Map<String, String> query, Identity identity,
                            String cookie, JSONObject payload) throws IOException, JSONException {
        Uri.Builder builder = origin.buildUpon().path(path).clearQuery().fragment(null);
        if (query != null) for (Map.Entry<String, String> entry : query.entrySet())
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        connections.add(connection);
        try {
            // Redirects are not followed, and connect and read each time out after 8 seconds.
            // Account and session headers are attached only for a signed-in identity.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000); connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (identity != null && identity.subject != null) {
                connection.setRequestProperty("X-No1-Account", identity.subject);
                connection.setRequestProperty("X-No1-Session", identity.id); }
            // Non-GET requests carry an Origin equal to the backend origin with any trailing slash
            // removed.
            if (!method.equals("GET")) connection.setRequestProperty("Origin",
                origin.toString().replaceAll("/$", ""));
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); } }
            int status = connection.getResponseCode();
            // Up to 4096 bytes of the error body are read for its code. An unreadable or non-JSON
            // body leaves code as "".
            if (status != 200) { String code = "";
                try (InputStream input = connection.getErrorStream()) { if (input != null)
                        code = new JSONObject(new String(bytes(input, 4096), StandardCharsets.UTF_8)).optString("code", ""); }
                catch (Exception ignored) {}
                throw new Failure(status, code); }
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json"))
                throw new IOException("Invalid JSON content type");
            try (InputStream input = connection.getInputStream()) {
                // The product list may be up to 4 MiB (4,194,304 bytes) because a page can hold 20
                // inline covers. Every other response is capped at 256 KiB.
                JSONObject result = new JSONObject(new String(bytes(input, path.equals("/api/ops/catalogue/products")
                    ? 4_194_304 : 262_144), StandardCharsets.UTF_8));
                if (!Boolean.TRUE.equals(result.opt("ok"))) throw new JSONException("Invalid response");
                return result; }
        } finally { connections.remove(connection); connection.disconnect(); }
    }
    /**
     * Reads the stream in 4 KiB chunks and fails as soon as the total would exceed limit, or once
     * the thread is interrupted, so shutdownNow aborts long reads. For example, with limit 4096 a
     * 4097-byte body fails on the chunk carrying the extra byte.
     */
    private static byte[] bytes(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        while ((read = input.read(buffer)) != -1) { if (output.size()+read > limit || Thread.currentThread().isInterrupted())
            throw new IOException("Response too large"); output.write(buffer, 0, read); }
        return output.toByteArray(); }

    /**
     * Cache hits are set at once on the UI thread. A miss is fetched on the image pool, and the
     * task quits early if a newer product load started before it ran.
     */
    private void loadImage(Product product, ImageView imageView) {
        int currentLoad = loadGeneration; String key = product.id + "@" + product.revision + ":" + product.image;
        Bitmap cached = imageCache.get(key);
        if (cached != null) { imageView.setImageBitmap(cached); return; }
        images.execute(() -> {
            if (closed || currentLoad != loadGeneration) return; try {
                // A data URI is decoded directly. Its 412,500-byte cap is three quarters of the
                // 550,000-character limit Product places on the base64 text.
                byte[] data; if (product.image.startsWith("data:")) {
                    data = Base64.decode(product.image.substring(product.image.indexOf(',') + 1), Base64.DEFAULT);
                    if (data.length > 412_500) throw new IOException("Cover too large"); }
                else { HttpURLConnection connection = (HttpURLConnection) new URL(origin.buildUpon()
                        .path(product.image).clearQuery().fragment(null).build().toString()).openConnection();
                    connections.add(connection); try { connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
                        if (connection.getResponseCode() != 200) throw new IOException("Image unavailable");
                        String type = connection.getContentType();
                        // A fetched cover must return 200 with a JPEG or PNG content type and at
                        // most 2 MiB of body.
                        if (type == null || !(type.startsWith("image/jpeg") || type.startsWith("image/png")))
                            throw new IOException("Invalid image");
                        try (InputStream input = connection.getInputStream()) { data = bytes(input, 2_097_152); } }
                    finally { connections.remove(connection); connection.disconnect(); } }
                // Bounds are read first without allocating pixels, and images wider or taller than
                // 4096 px are rejected before any full decode.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 4096 || bounds.outHeight > 4096)
                    throw new IOException("Invalid image dimensions");
                // inSampleSize doubles until both sides fit within twice the 64 dp tile. At
                // density 3 the limit is 384 px, so a 4000 px side samples at 16 and decodes to
                // 250 px.
                bounds.inSampleSize = 1; int target = Math.max(64, dp(64));
                while (bounds.outWidth/bounds.inSampleSize > target*2 || bounds.outHeight/bounds.inSampleSize > target*2)
                    bounds.inSampleSize *= 2;
                bounds.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bitmap == null) throw new IOException("Image decode failed");
                activity.runOnUiThread(() -> {
                    // The cache keeps the 24 most recently inserted bitmaps. The view is updated
                    // only while still attached and still tagged with this product's id and
                    // revision, since rows are rebuilt on every render.
                    if (closed) return; imageCache.put(key, bitmap);
                    while (imageCache.size() > 24) imageCache.remove(imageCache.keySet().iterator().next());
                    if (imageView.isAttachedToWindow() && (product.id + "@" + product.revision).equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * An async reply is applicable only while the screen is open and active and no generation bump
     * has happened since the work was queued.
     */
    private boolean current(int generation) { return !closed && active && generation == this.generation; }
    /**
     * Lays children out left to right with 8 dp gaps, wrapping to a new line when the next child
     * would overflow the width. Children on one line share a baseline, and lines are 3 dp apart.
     */
    private final class Flow extends ViewGroup {
        private final List<int[]> positions = new ArrayList<>();
        Flow() { super(activity); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int limit = MeasureSpec.getSize(widthSpec), x = 0, y = 0, lineStart = 0,
                lineBaseline = 0, lineDescent = 0;
            positions.clear();
            for (int index = 0; index < getChildCount(); index += 1) {
                View child = getChildAt(index); child.measure(MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int gap = x == 0 ? 0 : dp(8);
                // On wrap, the finished line's children are placed at y so that their baselines
                // meet the tallest baseline on that line. y then advances by that line's baseline
                // plus its deepest descent plus the gap.
                if (x > 0 && x + gap + child.getMeasuredWidth() > limit) {
                    for (int aligned = lineStart; aligned < index; aligned += 1)
                        positions.get(aligned)[1] = y + lineBaseline - getChildAt(aligned).getBaseline();
                    y += lineBaseline + lineDescent + dp(3); x = 0; lineBaseline = 0;
                    lineDescent = 0; lineStart = index; gap = 0;
                }
                // Children without a baseline report -1, so they are treated as baseline 0, their
                // top edge, and their whole height counts as descent.
                int baseline = Math.max(0, child.getBaseline()); lineBaseline = Math.max(lineBaseline, baseline);
                lineDescent = Math.max(lineDescent, child.getMeasuredHeight() - baseline);
                positions.add(new int[]{x + gap, 0}); x += gap + child.getMeasuredWidth();
            }
            // The last line is aligned here because the loop only aligns a line when a later child
            // wraps.
            for (int aligned = lineStart; aligned < getChildCount(); aligned += 1)
                positions.get(aligned)[1] = y + lineBaseline - Math.max(0, getChildAt(aligned).getBaseline());
            setMeasuredDimension(limit, y + lineBaseline + lineDescent);
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int index = 0; index < getChildCount(); index += 1) {
                View child = getChildAt(index); int[] position = positions.get(index);
                child.layout(position[0], position[1], position[0] + child.getMeasuredWidth(),
                    position[1] + child.getMeasuredHeight());
            }
        }
    }
    /**
     * Handles the swipe-right-to-go-back gesture over the page. Once a drag starts, it steals the
     * touch from children and moves the page with the finger.
     */
    private final class DragPage extends LinearLayout {
        boolean dragging, possible; float startX, startY;
        DragPage() { super(activity); }
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                animate().cancel(); startX = event.getRawX(); startY = event.getRawY();
                // A drag can start only after the background is confirmed and outside any handoff,
                // and not on a control or horizontal scroller under the finger.
                dragging = false; possible = backgroundReady && !returning && !backgroundWaiting && !settling
                    && !interactive(this, event.getX(), event.getY());
            } else if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) possible = false;
            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
                float right = event.getRawX() - startX, vertical = Math.abs(event.getRawY() - startY);
                // Moving left 10 dp, or vertically by more than 10 dp and at least as far as
                // rightward, rules the swipe out. It starts at 12 dp right once rightward is at
                // least 1.4 times vertical.
                if (right < -dp(10) || (vertical > dp(10) && vertical >= right)) possible = false;
                else if (right >= dp(12) && right >= vertical*1.4f) dragging = true;
            }
            return dragging;
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            float right = Math.max(0, event.getRawX() - startX), vertical = Math.abs(event.getRawY() - startY);
            // Release completes back only after at least 68 dp right and at least 1.5 times the
            // vertical drift, otherwise the page springs back. For example, 80 dp right with 40 dp
            // vertical finishes, while 80 dp right with 60 dp does not.
            boolean finish = event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() == 1 && right >= dp(68) && right >= vertical*1.5f;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) setTranslationX(Math.min(getWidth(), right));
            else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getPointerCount() > 1) {
                dragging = false; possible = false; if (finish) back(); else animate().translationX(0).setDuration(motion() ? 190 : 0).setInterpolator(ease).start();
            }
            return true;
        }
    }
    /**
     * Converts dp to whole pixels with rounding, using the current display density.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Reflects the system setting that disables animations. Every slide and pulse checks it and
     * falls back to an instant change.
     */
    private boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }
    private String copy(String zh, String en) { return route.chinese ? zh : en; }
    /**
     * Known units arrive as the Chinese labels and are shown in the display language with a
     * leading space. Any other unit adds nothing.
     */
    private String unit(String value) {
        String[] zh = {"/ 月", "/ 年", "/ 项目", "/ 件", "按量报价"};
        String[] en = {"/ month", "/ year", "/ project", "/ item", "By volume"};
        for (int index = 0; index < zh.length; index += 1)
            if (value.equals(zh[index])) return " " + (route.chinese ? zh[index] : en[index]);
        return "";
    }
    /**
     * Builds a FontText in the variable font at the given weight. Common sizes map to fixed line
     * heights, and others use 1.4 times the size; for example, 13 gives 18.2.
     */
    private TextView text(String value, float size, int weight, int color) {
        TextView view = new NativeAccountScreen.FontText(activity); view.setText(value); view.setTextSize(size);
        view.setTypeface(font); view.setFontVariationSettings("'wght' "+weight); view.setTextColor(color);
        view.setIncludeFontPadding(false); view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); view.setGravity(Gravity.CENTER_VERTICAL);
        return withLineHeight(view, size == 20 ? 26 : size == 17 ? 22.1f : size == 15 ? 20.25f
            : size == 14 ? 18.9f : size == 12 ? 16.8f : size*1.4f);
    }
    private TextView withLineHeight(TextView view, float dp) {
        ((NativeAccountScreen.FontText) view).lineHeight(dp);
        return view;
    }
    private void addLine(LinearLayout layout, View view, int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(margin); layout.addView(view, params);
    }
    /**
     * A transparent rounded rectangle, optionally with a 1 dp border in the line colour, used for
     * tiles, art frames and buttons.
     */
    private GradientDrawable shape(int radius, boolean edge) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(Color.TRANSPARENT); drawable.setCornerRadius(dp(radius));
        if (edge) drawable.setStroke(dp(1), line); return drawable;
    }
    /**
     * A bordered text button with a 44 dp minimum height and button semantics.
     */
    private TextView button(String value, Runnable action) {
        TextView view = text(value, 14, 650, strong); view.setMinHeight(dp(44)); view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setBackground(shape(9, true)); buttonSemantics(view, value); view.setOnClickListener(current -> action.run()); return view;
    }
    private View iconButton(String name, String label, Runnable action) {
        FrameLayout button = new FrameLayout(activity); button.addView(new Glyph(name, muted, false), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        buttonSemantics(button, label); button.setOnClickListener(current -> action.run()); return button;
    }
    /**
     * Makes the view focusable and reports it to accessibility services as a Button whose selected
     * state follows the view.
     */
    private void buttonSemantics(View view, String label) {
        view.setFocusable(true); view.setContentDescription(label);
        view.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName("android.widget.Button");
                info.setSelected(host.isSelected());
            }
        });
    }
    // True when the touch point lands on a control that should keep the gesture instead of the swipe-back.
    private boolean interactive(View view, float x, float y) {
        if (view instanceof HorizontalScrollView) return true;
        if (view != page && (view.isClickable() || view.isLongClickable())) return true;
        if (view instanceof ViewGroup group) {
            for (int index = group.getChildCount() - 1; index >= 0; index -= 1) { View child = group.getChildAt(index);
                // Each child is tested from the topmost down, converting the point into child
                // coordinates and allowing for the parent's scroll offset. Only visible children
                // containing the point are searched.
                float childX = group.getScrollX() + x - child.getLeft(), childY = group.getScrollY() + y - child.getTop();
                if (child.getVisibility() == View.VISIBLE && childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()
                        && interactive(child, childX, childY)) return true; }
        }
        return false;
    }

    /**
     * Draws named line icons on a 24 by 24 grid scaled to the view size. Unknown names, including
     * "package", fall to the default box icon.
     */
    private final class Glyph extends View {
        final String name; final int color; final boolean filled;
        Glyph(String glyphName, int glyphColor, boolean solid) {
            super(NativeCatalogueScreen.this.activity); name = glyphName; color = glyphColor; filled = solid;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            // The Paint and Path are rebuilt on each draw. Scaling the canvas means every
            // coordinate below is in grid units, so the 1.7 stroke also scales with size.
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth()/24f, getHeight()/24f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(color); paint.setStrokeWidth(1.7f);
            paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            switch (name) {
                case "back": path.moveTo(15,5); path.lineTo(8,12); path.lineTo(15,19); break;
                case "chevron": path.moveTo(9,5); path.lineTo(16,12); path.lineTo(9,19); break;
                case "star": path.moveTo(12,2); path.lineTo(15,8); path.lineTo(22,9); path.lineTo(17,14);
                    path.lineTo(18,22); path.lineTo(12,18); path.lineTo(6,22); path.lineTo(7,14); path.lineTo(2,9);
                    path.lineTo(9,8); path.close();
                    // A filled star is painted solid first, then outlined in yellow by the shared
                    // drawPath after the switch.
                    if (filled) { paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); paint.setColor(yellow); }
                    break;
                case "code-xml": path.moveTo(7,6); path.lineTo(1,12); path.lineTo(7,18); path.moveTo(17,6); path.lineTo(23,12); path.lineTo(17,18); path.moveTo(14,3); path.lineTo(10,21); break;
                case "cpu": canvas.drawRoundRect(5,5,19,19,2,2,paint); canvas.drawRect(9,9,15,15,paint);
                    for (int value : new int[]{9,15}) { path.moveTo(value,1); path.lineTo(value,5); path.moveTo(value,19); path.lineTo(value,23); path.moveTo(1,value); path.lineTo(5,value); path.moveTo(19,value); path.lineTo(23,value); } break;
                case "building-2": path.moveTo(6,22); path.lineTo(6,3); path.lineTo(18,3); path.lineTo(18,22); path.moveTo(2,22); path.lineTo(2,9); path.lineTo(6,9); path.moveTo(18,7); path.lineTo(22,7); path.lineTo(22,22); path.moveTo(1,22); path.lineTo(23,22); for (int y : new int[]{7,11,15}) { path.moveTo(10,y); path.lineTo(14,y); } path.moveTo(11,22); path.lineTo(11,19); path.lineTo(13,19); path.lineTo(13,22); break;
                case "megaphone": path.moveTo(3,9); path.lineTo(8,9); path.lineTo(21,4); path.lineTo(21,20); path.lineTo(8,15); path.lineTo(3,15); path.close(); path.moveTo(6,15); path.lineTo(8,22); path.lineTo(12,22); path.lineTo(10,16); break;
                case "network": canvas.drawRoundRect(9,2,15,8,1,1,paint); canvas.drawRoundRect(2,16,8,22,1,1,paint); canvas.drawRoundRect(16,16,22,22,1,1,paint); path.moveTo(12,8); path.lineTo(12,12); path.moveTo(5,16); path.lineTo(5,12); path.lineTo(19,12); path.lineTo(19,16); break;
                case "credit-card": canvas.drawRoundRect(2,4,22,20,3,3,paint); path.moveTo(2,10); path.lineTo(22,10); path.moveTo(6,15); path.lineTo(10,15); break;
                case "shield-check": path.moveTo(12,2); path.lineTo(21,6); path.lineTo(21,12); path.cubicTo(21,17,12,22,12,22); path.cubicTo(12,22,3,17,3,12); path.lineTo(3,6); path.close(); path.moveTo(8,11); path.lineTo(11,14); path.lineTo(16,8); break;
                case "users-round": canvas.drawCircle(9,7,4,paint); path.moveTo(1,22); path.lineTo(1,19); path.arcTo(1,11,17,27,180,180,false); path.lineTo(17,22); path.moveTo(17,4); path.cubicTo(22.3f,4,22.3f,12,17,12); path.moveTo(20,22); path.lineTo(20,19); path.cubicTo(20,16,19,14,17,13); break;
                default: path.moveTo(12,2); path.lineTo(21,7); path.lineTo(21,17); path.lineTo(12,22); path.lineTo(3,17); path.lineTo(3,7); path.close(); path.moveTo(3,7); path.lineTo(12,12); path.lineTo(21,7); path.moveTo(12,12); path.lineTo(12,22); path.moveTo(7.5f,4.5f); path.lineTo(16.5f,9.5f); break;
            } canvas.drawPath(path, paint); canvas.restore();
        }
    }
    /**
     * True only for ids listed in NativeCatalogueRoute.CATEGORIES.
     */
    private static boolean knownCategory(String value) {
        for (String category : NativeCatalogueRoute.CATEGORIES) if (category.equals(value)) return true;
        return false;
    }
    private static String string(Object value) throws JSONException {
        if (!(value instanceof String)) throw new JSONException("Expected string");
        return (String) value;
    }
    /**
     * Accepts only whole numbers. A fractional value such as 2.5 fails because its long value 2
     * differs from the double. positive raises the minimum from 0 to 1.
     */
    private static long integer(Object value, boolean positive) throws JSONException {
        if (!(value instanceof Number)) throw new JSONException("Expected integer");
        long result = ((Number) value).longValue();
        // Upper bound is the largest integer a double represents exactly.
        if (((Number) value).doubleValue() != result || result < (positive ? 1 : 0)
                || result > 9_007_199_254_740_991L) throw new JSONException("Invalid integer");
        return result;
    }
    /**
     * version must be a valid integer but is otherwise unused. There must be exactly eight unique
     * known categories, each with non-empty Chinese and English titles.
     */
    static List<Category> parseCategories(JSONObject value) throws JSONException {
        integer(value.get("version"), false); JSONArray list = value.getJSONArray("categories");
        if (list.length() != 8) throw new JSONException("Invalid category count");
        String[] icons = {"code-xml","cpu","building-2","megaphone","network","credit-card","shield-check","users-round"};
        List<Category> categories = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (int index = 0; index < list.length(); index += 1) {
            JSONObject item = list.getJSONObject(index); String id = string(item.get("id"));
            JSONArray title = item.getJSONArray("title");
            if (!knownCategory(id) || !ids.add(id) || title.length() != 2) throw new JSONException("Invalid category");
            String zh = string(title.get(0)), en = string(title.get(1));
            if (zh.isEmpty() || en.isEmpty()) throw new JSONException("Empty category");
            // The loop ends because knownCategory already proved the id is in CATEGORIES. The id's
            // position there selects the icon, so icons follow the route's order rather than the
            // response's order.
            int order = 0; while (!NativeCatalogueRoute.CATEGORIES[order].equals(id)) order += 1;
            categories.add(new Category(id, zh, en, icons[order]));
        }
        return categories;
    }
}
