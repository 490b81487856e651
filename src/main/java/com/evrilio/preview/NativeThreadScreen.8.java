package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Map;

final class NativeThreadScreen extends FrameLayout {
    private static final int MAX_CONTENT_WIDTH_DP = 720;

    private final Activity activity;
    final NativeThreadRoute route;
    private final NativeThreadModel model;

    private final int bg;
    private final int strong;
    private final int bodyInk;
    private final int muted;
    private final int line;
    private final int yellow = Color.rgb(252, 213, 53);
    private final int panelColor;
    private final Typeface font;

    private final Map<String, View> messageViews = new LinkedHashMap<>();
    private final Map<String, View> focusViews = new LinkedHashMap<>();
    private final TextView feedback;
    private final EditText input;

    private boolean returning;
    private boolean closed;
    private boolean active;
    private boolean settling;
    private int closingLayers;
    private String overlayKind = "";
    private PopupWindow moreMenu;
    private boolean picking;
    private boolean editing;
    private String focus = "";
    private String lastError = "";
    /**
     * These are held as fields so removeCallbacks can cancel the same instances that were posted.
     */
    private final Runnable checkRead = this::reportVisible;
    private final Runnable loadInlineImages = this::loadVisibleImages;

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

}
