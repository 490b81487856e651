package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    interface Listener {
        void returned(final JSONObject result);

        void saveEvidenceAttachment(final String action, final String target, final String path);

        void chooseEvidenceAttachment(final String action);

        void saveDeliveryAttachment(final String action, final String target, final String path);

        void chooseDeliveryAttachment(final String action);

        void state(final JSONObject state);
    }
    static final class EvidenceHistory {
        final List<NativeOrdersData.EvidenceReview> rows = new ArrayList<>();
        final Set<String> cursors = new HashSet<>();
        String next;
        String error = "";
        long version;
        long attempt;
        long turn;
        boolean loading;
        boolean loaded;

        void bind(final NativeOrdersData.Order order) {
            // An order with no evidence counts as attempt 0, the same rule EvidenceTicket uses.
            final long current = order.evidence == null ? 0L : order.evidence.attempt;
            // Loaded pages are kept while the order version and evidence attempt stay the same;
            // either change discards them.
            if (version != order.version || attempt != current) {
                reset();
                version = order.version;
                attempt = current;
            }
        }

        void reset() {
            // turn only ever grows, so a value read before a reset never equals the value after
            // it.
            turn++;
            next = null;
            error = "";
            loading = false;
            loaded = false;
            rows.clear();
            cursors.clear();
        }

        void accept(final NativeOrdersData.EvidenceHistoryPage page, final boolean append,
                final String before) {
            // Appended rows must continue in falling attempt order, so the last held row's attempt
            // is the bound the next page must stay below.
            final long older = append && !rows.isEmpty()
                    ? rows.get(rows.size() - 1).attempt
                    : 0L;
            // A page is dropped and the history reset with error "changed" if it was fetched for
            // another order version or evidence attempt, if its request cursor was already used,
            // if its next cursor repeats the request cursor or any used one (which would loop), or
            // if its first row is not older than the last row held.
            if (page.version != version || page.currentAttempt != attempt
                    || before != null && cursors.contains(before)
                    || page.nextBefore != null && (page.nextBefore.equals(before)
                    || cursors.contains(page.nextBefore))
                    || !page.history.isEmpty() && page.history.get(0).attempt <= older) {
                reset();
                error = "changed";
                return;
            }
            // A non-append page replaces the list and forgets used cursors; an append keeps both.
            if (!append) {
                rows.clear();
                cursors.clear();
            }
            rows.addAll(page.history);
            if (before != null) cursors.add(before);
            next = page.nextBefore;
            loaded = true;
            error = "";
        }
    }

    private final class DragPage extends LinearLayout {
        boolean possible;
        boolean dragging;
        float startX;
        float startY;

        DragPage() {
            super(NativeOrdersScreen.this.activity);
        }

        @Override
        public boolean onInterceptTouchEvent(final MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Stops a running snap-back so it does not fight the new gesture.
                animate().cancel();
                // Raw screen coordinates are used because translating this view during the drag
                // would shift its local coordinates.
                startX = event.getRawX();
                startY = event.getRawY();
                dragging = false;
                // A drag can start only when nothing is pending or settling, the screen is in the
                // foreground, and the touch is not on an input or clickable child.
                possible = backgroundReady && pending() == null && !returning && !settling
                        && foreground && !interactive(this, event.getX(), event.getY());
            } else if (event.getPointerCount() > 1 || event.getActionMasked()
                    == MotionEvent.ACTION_CANCEL) {
                possible = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
                final float dx = event.getRawX() - startX;
                final float dy = Math.abs(event.getRawY() - startY);
                // Moving over 10dp left, or over 10dp vertically with vertical at least
                // horizontal, gives up the gesture. Taking it needs 12dp right and 1.4 times the
                // vertical motion, e.g. 14dp right with 9dp vertical takes it, since 14 >= 12.6.
                if (dx < -dp(10) || dy > dp(10) && dy >= dx) possible = false;
                else if (dx >= dp(12) && dx >= dy * 1.4f) dragging = true;
            }
            // Returning true takes the rest of the gesture from the children.
            return dragging;
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            // Leftward motion is clamped to 0, so the page never moves left, and translation is
            // capped at the view width.
            final float dx = Math.max(0, event.getRawX() - startX);
            final float dy = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && event.getPointerCount() == 1) {
                setTranslationX(Math.min(getWidth(), dx));
                return true;
            }
            // Any other event with more than one pointer ends the drag without committing, because
            // commit needs exactly one pointer.
            if ((event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL)
                    && event.getPointerCount() <= 1) return true;
            // Going back needs a single-pointer release at least 68dp right and at least 1.5 times
            // the vertical motion, e.g. 80dp right with 50dp vertical commits (75 <= 80), and with
            // 60dp vertical it does not (90 > 80).
            final boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP
                    && event.getPointerCount() == 1
                    && dx >= dp(68) && dx >= dy * 1.5f;
            dragging = false;
            possible = false;
            if (commit) backAction();
            else animate().translationX(0)
                    .setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
                    .setInterpolator(easing).start();
            return true;
        }
    }

    /**
     * Holds what an evidence upload was started for, so a result can be matched against the
     * current account and order.
     */
    static final class EvidenceTicket {
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        final String orderId;
        final long version;
        final long attempt;
        final NativeOrdersData.EvidenceAttachment asset;
        EvidenceTicket(final NativeContactScreen.Identity owner,
                final NativeOrdersData.Order order,
                final NativeOrdersData.EvidenceAttachment asset) {
            this.owner = owner;
            orderId = order.id;
            version = order.version;
            attempt = order.evidence == null ? 0 : order.evidence.attempt;
            this.asset = asset;
        }

        boolean matches(final NativeContactScreen.Identity identity,
                final NativeOrdersData.Order order) {
            // The cookie is compared besides same(); a change of owner, cookie, order id, version
            // or evidence attempt makes the ticket stale.
            return identity != null && order != null && owner.same(identity)
                    && owner.cookie.equals(identity.cookie) && orderId.equals(order.id)
                    && version == order.version
                    && attempt == (order.evidence == null ? 0 : order.evidence.attempt);
        }
    }

    static final class DeliveryTicket {
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        final String orderId;
        final long version;
        final NativeOrdersData.DeliveryAttachment asset;

        DeliveryTicket(final NativeContactScreen.Identity owner,
                final NativeOrdersData.Order order,
                final NativeOrdersData.DeliveryAttachment asset) {
            this.owner = owner;
            orderId = order.id;
            version = order.version;
            this.asset = asset;
        }

        boolean matches(final NativeContactScreen.Identity identity,
                final NativeOrdersData.Order order) {
            // Like EvidenceTicket.matches but without the evidence attempt.
            return identity != null && order != null && owner.same(identity)
                    && owner.cookie.equals(identity.cookie) && orderId.equals(order.id)
                    && version == order.version;
        }
    }

    /**
     * Per-account screen state; drafts, evidence histories and the filter all belong to the bound
     * account, session and cookie.
     */
    static final class Memory {
        private Runnable changed;
        private volatile String account = "";
        private volatile String session = "";
        private volatile String cookie = "";
        private String filter = "all";
        private final Map<String, Draft> drafts = new LinkedHashMap<>();
        private final Map<String, EvidenceHistory> evidenceHistories = new LinkedHashMap<>();
        private boolean matches(final NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account)
                    && session.equals(identity.session)
                    && cookie.equals(identity.cookie);
        }
        private void clear() {
            drafts.clear();
            evidenceHistories.clear();
            filter = "all";
            account = "";
            session = "";
            cookie = "";
        }
        /**
         * identity must not be null: a null fails matches, clears everything, then throws on
         * identity.account.
         */
        private void bind(final NativeContactScreen.Identity identity) {
            // Rebinding the same identity keeps drafts; any change of account, session or cookie
            // clears them first.
            if (matches(identity)) return;
            clear();
            account = identity.account;
            session = identity.session;
            cookie = identity.cookie;
        }
        private Draft draft(final String orderId) {
            Draft draft = drafts.get(orderId);
            if (draft == null) {
                draft = new Draft();
                drafts.put(orderId, draft);
            }
            return draft;
        }
        /**
         * Scans every draft because an attempt's target is compared, not the draft key; the first
         * match in insertion order wins.
         */
        private Attempt pending(final String orderId) {
            for (final Draft draft : drafts.values())
                if (draft.attempt != null && draft.attempt.target.equals(orderId))
                    return draft.attempt;
            return null;
        }
    }

    private static final class Attempt {
        final String path;
        final String method;
        final String body;
        final String target;
        final String action;
        final NativeContactScreen.Identity actor;
        final Draft draft;
        final NativeResourceDetail.Post offer;
        volatile boolean busy;
        Attempt(final String path, final String method, final JSONObject body, final String target,
                final String action, final NativeContactScreen.Identity actor, final Draft draft,
                final NativeResourceDetail.Post offer) throws JSONException {
            this.path = path;
            this.method = method;
            // The caller's JSON is copied, not changed, and each Attempt gets its own requestId;
            // reusing one Attempt reuses its id.
            this.body = new JSONObject(body.toString())
                    .put("requestId", UUID.randomUUID().toString()).toString();
            this.target = target;
            this.action = action;
            this.actor = actor;
            this.draft = draft;
            this.offer = offer;
        }

        volatile boolean unknown;
    }

    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(final int status, final String code) {
            this.status = status;
            this.code = code;
        }
    }

    private static final class Draft {
        /**
         * A new draft starts at quantity 1 with every other field empty.
         */
        String quantity = "1";
        String reference = "";
        String notice = "";
        String delivery = "";
        String reviewText = "";
        String evidenceNote = "";
        NativeOrdersData.EvidenceAttachment evidenceUpload;
        NativeOrderDeliveryFile.Input evidenceFile;
        NativeOrdersData.DeliveryAttachment deliveryUpload;
        NativeOrderDeliveryFile.Input deliveryFile;
        final Map<String, String> intake = new LinkedHashMap<>();
        NativeOrdersData.Order receipt;
        boolean reviewConsent;
        int rating;
        Attempt attempt;
    }

    private final PathInterpolator easing =
            new PathInterpolator(0.22f, 0.74f, 0.24f, 1f);
    private final LinearLayout page;
    private final LinearLayout body;
    private final Typeface font;
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int yellow = Color.rgb(252, 213, 53);
    private final Map<String, View> controls = new LinkedHashMap<>();
    private final Activity activity;
    final NativeOrdersRoute route;
    private String focus = "";
    private volatile NativeContactScreen.Identity actor;
    private volatile NativeOrdersData.Order order;
    private NativeResourceDetail.Post offer;
    private boolean backgroundReady;
    private boolean settling;
    private volatile boolean returning;
    private volatile boolean foreground = true;

    private TextView text(final String value, final float sp, final int weight, final int color,
            final float line) {
        final NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        // Turning off fallback line spacing keeps fallback-font glyphs from growing the line
        // height set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(line);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView button(final String value, final boolean primary) {
        final TextView view = text(value, 14f, 650, primary ? Color.rgb(24, 26, 32) : strong,
                19.6f);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        // Primary buttons are 48dp tall, others 44dp; radius 99 gives a pill shape.
        view.setMinHeight(dp(primary ? 48 : 44));
        view.setMinWidth(dp(44));
        view.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 99));
        return view;
    }

    private void control(final String value, final String focus, final boolean primary,
            final Runnable action) {
        control(body, value, focus, primary, action);
    }

    private void control(final LinearLayout page, final String value, final String focus,
            final boolean primary, final Runnable action) {
        final TextView view = button(value, primary);
        bind(view, focus, value, action);
        add(page, view, 12);
    }
    private void bind(final View view, final String focus, final String label,
            final Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumHeight(dp(44));
        view.setContentDescription(label);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(final View host,
                    final AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(host, node);
                // Announced to accessibility services as a button whatever the view type.
                node.setClassName("android.widget.Button");
            }
        });
        view.setOnClickListener(value -> {
            // Clicks are ignored while going back or busy; the focus key is set before the action
            // so a rebuild can find it.
            if (returning || busy()) return;
            this.focus = focus;
            action.run();
        });
        view.setOnFocusChangeListener((value, got) -> {
            if (got) {
                this.focus = focus;
                publishState();
            }
        });
        // controls is keyed by focus, so binding a second view with the same key replaces the
        // first.
        controls.put(focus, view);
    }

    private void bindInput(final EditText input, final String focus) {
        controls.put(focus, input);
        input.setOnFocusChangeListener((value, got) -> {
            if (got) {
                this.focus = focus;
                publishState();
            }
        });
    }

    private EditText input(final String value, final int type, final int length) {
        final EditText input = new EditText(activity);
        input.setText(value);
        input.setTextSize(16f);
        input.setTextColor(strong);
        input.setHintTextColor(muted);
        input.setTypeface(font);
        input.setInputType(type);
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        input.setMinHeight(dp(44));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        input.setBackground(shape(background, line, 9));
        // The framework does not restore this text from saved state; the shown value is whatever
        // is passed in.
        input.setSaveEnabled(false);
        return input;
    }

    private TextWatcher watcher(final Runnable action) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence value, final int start,
                    final int count, final int after) {
            }
            @Override
            public void onTextChanged(final CharSequence value, final int start, final int before,
                    final int count) {
                // Runs on every change, including text set from code.
                action.run();
            }
            @Override
            public void afterTextChanged(final Editable value) {
            }
        };
    }

    private void section(final String label) {
        final TextView view = text(label, 23f, 710, strong, 28f);
        view.setAccessibilityHeading(true);
        add(body, view, 0);
    }

    private void heading(final String label) {
        divider();
        final TextView view = text(label, 16f, 680, strong, 22f);
        view.setAccessibilityHeading(true);
        add(body, view, 14);
    }

    private void amount(final String value) {
        add(body, text(value + " USD", 30f, 720, strong, 35f), 12);
    }
    private void note(final String value) {
        note(body, value);
    }

    private void note(final LinearLayout page, final String value) {
        // Empty notes add nothing; value must not be null.
        if (!value.isEmpty()) add(page, text(value, 13f, 400, muted, 19.5f), 10);
    }

    private void fact(final String label, final String value) {
        fact(body, label, value);
    }

    private void fact(final LinearLayout page, final String label, final String value) {
        // Rows with an empty value are left out.
        if (value.isEmpty()) return;
        final LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        row.addView(text(label, 13f, 400, muted, 19.5f), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView detail = text(value, 14f, 400, strong, 21f);
        detail.setGravity(Gravity.END);
        final LinearLayout.LayoutParams detailGap = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        detailGap.setMarginStart(dp(16));
        row.addView(detail, detailGap);
        add(page, row, 9);
    }

    private void divider() {
        final View rule = new View(activity);
        rule.setBackgroundColor(line);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(16);
        body.addView(rule, params);
    }

    private void add(final LinearLayout page, final View view, final int margin) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(margin);
        page.addView(view, params);
    }

    private ImageView icon(final String name, final int color) {
        final ImageView view = new ImageView(activity);
        view.setImageResource(getResources().getIdentifier(name, "drawable",
                activity.getPackageName()));
        view.setColorFilter(color);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private GradientDrawable shape(final int fill, final int border, final int radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        // A border of 0 means no stroke, so a fully transparent border colour cannot be drawn.
        if (border != 0) drawable.setStroke(dp(1), border);
        return drawable;
    }

    private void enabled(final View view, final boolean value) {
        // Only clickable views change state; containers are walked so nested buttons are reached.
        if (view.isClickable()) view.setEnabled(value);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                enabled(((ViewGroup) view).getChildAt(index), value);
    }

    private String copy(final String chinese, final String english) {
        return route.chinese ? chinese : english;
    }

    private int dp(final float value) {
        // Rounded to whole pixels, e.g. 10dp at density 2.75 is 27.5, which becomes 28px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Whether the point (x, y) in view coordinates lands on an input or a clickable view.
    private boolean interactive(final View view, final float x, final float y) {
        // The drag page itself does not count even when clickable, or every touch would block the
        // swipe.
        if (view instanceof EditText || view != page && (view.isClickable()
                || view.isLongClickable())) return true;
        if (!(view instanceof ViewGroup)) return false;
        final ViewGroup group = (ViewGroup) view;
        // Children are checked last to first, so the one drawn on top wins; hidden children are
        // skipped.
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            final View child = group.getChildAt(index);
            // The point is moved into child coordinates using scroll and layout position only;
            // child translation is not applied.
            final float childX = group.getScrollX() + x - child.getLeft();
            final float childY = group.getScrollY() + y - child.getTop();
            if (child.getVisibility() == View.VISIBLE && childX >= 0
                    && childY >= 0 && childX < child.getWidth()
                    && childY < child.getHeight()
                    && interactive(child, childX, childY)) return true;
        }
        return false;
    }

}
