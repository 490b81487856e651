package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

final class NativeThreadScreen extends FrameLayout {

    private boolean active;
    private boolean closed;
    private boolean picking;
    /**
     * renderVersion, textLayoutVersion and viewportVersion are counters that posted callbacks
     * compare against to detect later changes.
     */
    private int renderVersion;
    private boolean restoring;
    private boolean returning;
    private int textLayoutVersion;
    private boolean viewportBottom;
    private int viewportVersion;
    private final int yellow = Color.rgb(252, 213, 53);
    private boolean compactHead = true;
    private final Activity activity;
    private final int bg;
    private final int strong;
    private final int muted;
    private final NativeThreadModel model;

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

    private static final class InlineImage {
        final NativeThreadData.Message message;
        Bitmap bitmap;
        boolean loading;
        NativeThreadData.Failure failure;

        InlineImage(NativeThreadData.Message message) {
            this.message = message;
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

    private final class MessageRow extends LinearLayout {
        int contentWidth;
        MessageRow() { super(activity); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Set before super.onMeasure so a child Bubble can read this row's width while being
            // measured.
            contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final class Bubble extends LinearLayout {
        Bubble() { super(activity); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = getParent() instanceof MessageRow
                ? ((MessageRow) getParent()).contentWidth
                : MeasureSpec.getSize(widthMeasureSpec);
            // Example: available 400 gives min(344, 352) = 344. The result never goes below dp(60)
            // on narrow rows and never above dp(520), and is further limited by the width actually
            // offered.
            int maximum = Math.max(dp(60), Math.min((int) (available * 0.86f),
                available - dp(48)));
            maximum = Math.min(maximum, dp(520));
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                    Math.min(maximum, MeasureSpec.getSize(widthMeasureSpec)),
                    MeasureSpec.AT_MOST),
                heightMeasureSpec);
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

    private final class PreviewImage extends ImageView {
        PreviewImage() { super(activity); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Capped at 65% of this screen's height. Before the first layout that height is 0, so
            // the display height is used.
            int maximum = (int) (NativeThreadScreen.this.getHeight() * 0.65f);
            if (maximum <= 0) {
                maximum = (int) (getResources().getDisplayMetrics().heightPixels * 0.65f);
            }
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // A bounded parent height is respected as well. An unspecified one adds no limit.
            if (mode != MeasureSpec.UNSPECIFIED) {
                maximum = Math.min(maximum, MeasureSpec.getSize(heightMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST));
        }
    }

    private final class ComposerInput extends EditText {
        ComposerInput() { super(activity); }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo info) {
            InputConnection connection = super.onCreateInputConnection(info);
            // Changed after super fills info. Clearing IME_FLAG_NO_ENTER_ACTION, which multi-line
            // text fields normally set, makes the keyboard show Send in place of a newline key.
            info.imeOptions =
                (info.imeOptions & ~EditorInfo.IME_MASK_ACTION &
                    ~EditorInfo.IME_FLAG_NO_ENTER_ACTION) | EditorInfo.IME_ACTION_SEND;
            return connection;
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Only the up event is consumed. While the input has focus, Back hides the keyboard
            // and drops focus instead of reaching the activity, and the down event still goes to
            // super.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                hideKeyboard();
                clearFocus();
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    private class BoundedColumn extends LinearLayout {
        BoundedColumn() { super(activity); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the size is capped at dp(720). The original mode is kept, and unspecified
            // widths pass through.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(widthMeasureSpec) > dp(720)) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    dp(720), MeasureSpec.getMode(widthMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
