package com.evrilio.preview;
import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Thread screen that shows either a passive state panel (sign-in, loading, locked, pending,
 * expired) or the message transcript. Both repaint paths compare a string key with the last one
 * painted and skip the rebuild when nothing relevant changed.
 */
final class NativeThreadScreen extends FrameLayout {
    private final Activity activity;
    final NativeThreadRoute route;
    private final int strong;
    private final int muted;
    private final int bodyInk;
    private final int yellow = Color.rgb(252, 213, 53);
    private final int panelColor;
    private final int mine;
    private final ScrollView transcript;
    private final LinearLayout transcriptRows;
    private final FrameLayout content;
    private final TextView feedback;
    private final NativeThreadModel model;
    private final Map<String, View> messageViews = new LinkedHashMap<>();
    private final Map<String, TextView> receiptViews = new LinkedHashMap<>();
    private LinearLayout passive;
    private ScrollView passiveScroll;
    private TextView expiryText;
    /**
     * Last keys painted by paintPassive and paintMessages. An empty value forces the first paint
     * to build its views.
     */
    private String contentKey = "";
    private String rowsKey = "";
    private String focus = "";
    private String lastError = "";
    /**
     * True until the first transcript render. That render restores the saved scroll offset and
     * focus instead of keeping the current position.
     */
    private boolean initialPosition = true;
    private boolean restoring;
    private boolean picking;
    private boolean returnToLatest;
    private boolean returning;
    private boolean closed;
    private int renderVersion;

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

}
