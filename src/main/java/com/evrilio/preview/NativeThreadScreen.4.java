package com.evrilio.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

// Chat thread screen: the composer, its tool panels (emoji, tools, product picker),
// keyboard handling and pending-send rows.
final class NativeThreadScreen extends FrameLayout {
    private final class MessageRow extends LinearLayout {
        int contentWidth;

        MessageRow() {
            super(activity);
        }

        @Override
        protected void onMeasure(int width, int height) {
            contentWidth = MeasureSpec.getSize(width);
            super.onMeasure(width, height);
        }
    }

    private final class Bubble extends LinearLayout {
        Bubble() {
            super(activity);
        }

        // Bubbles take at most 86% of the row width, kept between 60dp and 520dp.
        @Override
        protected void onMeasure(int width, int height) {
            // Reads the width the row was offered, not this bubble's own spec, which the row may
            // already have narrowed.
            int rowWidth = getParent() instanceof MessageRow ? ((MessageRow) getParent()).contentWidth : MeasureSpec.getSize(width);
            // Example at density 1 with a 400px row: min(344, 352) = 344, above the 60 floor and
            // below 520, so 344px.
            int preferred = Math.min(dp(520), Math.max(dp(60), Math.min((int) (rowWidth * .86f), rowWidth - dp(48))));
            // AT_MOST lets short bubbles wrap their content. The extra min keeps the 60dp floor
            // from exceeding the space actually offered.
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(preferred, MeasureSpec.getSize(width)), MeasureSpec.AT_MOST), height);
        }
    }

    private final Activity activity;
    private final Listener listener;
    private final NativeThreadModel model;
    private final int bodyInk;
    private final int muted;
    private final int bg;
    private final int mine;
    private final int strong;
    private boolean closed;
    private boolean active;
    private boolean returning;
    private boolean settling;
    private boolean imeVisible;
    private int lastImeHeight;
    private String tool = "";
    private String focus = "";
    private String selectedProductId = "";
    private String productShop = "";
    private String lastError = "";
    private String replyDraftKey = "";
    private int selectionStart;
    private int selectionEnd;
    private final EditText input;
    private final View emojiButton;
    private final View toolsButton;
    private final View sendButton;
    private final LinearLayout toolsSlot;
    private final LinearLayout composer;
    private final TextView feedback;
    private final LinearLayout attachmentDraft;
    private final TextView attachmentCopy;
    private final TextView attachmentStatus;
    private final View attachmentSend;
    private final View attachmentRemove;
    private final LinearLayout replyDraft;
    private final FrameLayout replyCopy;
    private final View replyRemove;
    private final Runnable productSearch = this::searchProducts;
    private EditText productQuery;
    private LinearLayout productList;
    private Spinner productShopSelect;
    private NativeThreadData.Product selectedProduct;
    private final List<NativeThreadData.Shop> pickerShops = new ArrayList<>();
    private String paintedProductSelection;
    private NativeThreadData.Products paintedProducts;
    private NativeThreadData.Failure paintedProductsFailure;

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

}
