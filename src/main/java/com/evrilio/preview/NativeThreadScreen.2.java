package com.evrilio.preview;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeThreadScreen extends FrameLayout {
    private final DragPage page;
    private final LinearLayout footer;
    private final TextView footerText, footerRetry;
    private ScrollView passiveScroll;
    private final LinearLayout dock;
    private PopupWindow moreMenu;
    private final Map<String, View> messageViews = new LinkedHashMap<>();
    private final Map<String, TextView> receiptViews = new LinkedHashMap<>();
    private DragPage overlayPage;
    private String overlayKind = "", tool = "", pendingAction = "", locating = "", lastError = "";
    private String contentKey = "", rowsKey = "", identityKey = "", focus = "", headerPeerKey = "",
            profilePeerKey = "";
    private boolean closed, settling, returning, active, backgroundReady, backgroundWaiting,
            presenceReading, presenceFresh, peerOnline, imeVisible, initialPosition = true,
            picking, editing, restoring;
    private int backgroundVersion, renderVersion, textLayoutVersion, selectionStart, selectionEnd;
    private Object inlineOwner;
    private Runnable navigationRetry;
    private EditText productQuery, searchInput;
    final NativeThreadRoute route;
    private final NativeThreadModel model;
    private final View peerButton, quoteButton, refreshButton, moreButton;
    private final TextView heading, feedback, historyFeedback;
    private TextView historyLatest;
    private final FrameLayout content;
    private final LinearLayout historyBar, pickBar, transcriptRows, composer;
    private final ScrollView transcript;
    private final EditText input;
    void fontScaleChanged() {
        int scroll = transcript.getScrollY();
        // The reader counts as at the latest message only in latest mode and when the bottom is
        // within 60dp; otherwise the reading position is kept by anchor.
        boolean wasAtLatest = model.snapshot().historyMode.equals("latest")
                && transcriptRows.getHeight() - transcript.getHeight() - scroll <= dp(60);
        String anchorId = "";
        int anchorTop = 0;
        for (Map.Entry<String, View> entry : messageViews.entrySet()) {
            // The anchor is the first message whose bottom is below the scroll top. anchorTop is
            // how far it is scrolled past: with scroll 500 and top 460 it is 40, and the restore
            // puts the reflowed top plus 40 at the top.
            if (entry.getValue().getBottom() > scroll) {
                anchorId = entry.getKey();
                anchorTop = scroll - entry.getValue().getTop();
                break;
            }
        }
        String preservedAnchorId = anchorId;
        int preservedAnchorTop = anchorTop;
        final boolean preserveAtLatest = wasAtLatest;
        // Each call bumps this version, and the deferred restore below checks it and
        // renderVersion. A later font change or a re-render in between makes the restore give up,
        // so it never scrolls to an outdated anchor.
        final int preservedVersion = ++textLayoutVersion;
        int contentVersion = renderVersion;
        NativeAccountScreen.refreshTextMetrics(this);
        composerTextMetrics();
        if (searchInput != null) searchInput.setTextSize(16);
        if (productQuery != null) productQuery.setTextSize(16);
        paintReceipts(model.snapshot());
        reflow();
        // Posting twice waits until after the layout that reflow() requests, so getTop() and
        // getHeight() reflect the new text size.
        post(() -> post(() -> {
            if (closed || preservedVersion != textLayoutVersion
                    || contentVersion != renderVersion) return;
            View anchor = messageViews.get(preservedAnchorId);
            if (preserveAtLatest) transcript.scrollTo(0, transcriptRows.getHeight());
            else if (anchor != null) transcript.scrollTo(0, anchor.getTop() + preservedAnchorTop);
            modelPosition();
        }));
    }
    void reflow() {
        int scroll = transcript.getScrollY();
        requestLayout();
        post(() -> {
            if (closed) return;
            // The old scroll offset is put back after layout so the relayout does not leave the
            // transcript at a different position.
            transcript.scrollTo(0, scroll);
            if (overlayPage != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayPage.getLayoutParams();
                // The overlay is as wide as this screen, up to 440dp.
                params.width = Math.min(getWidth(), dp(440));
                overlayPage.setLayoutParams(params);
            }
        });
    }
    void backgroundRefreshed() {
        if (closed) return;
        pauseInlineImages();
        // Bumping the version drops results from earlier prepareParent calls. awaitReturn bumps it
        // too, so a pending check cannot mark the background ready once a return has begun.
        int version = ++backgroundVersion;
        backgroundReady = false;
        backgroundWaiting = true;
        model.prepareParent(() -> {
            // Success is ignored while returning, but failure is still reported so the waiting
            // flag clears.
            if (closed || version != backgroundVersion || returning) return;
            backgroundWaiting = false;
            backgroundReady = true;
            if (active) model.activate();
        }, () -> {
            if (closed || version != backgroundVersion) return;
            backgroundReady = false;
            backgroundWaiting = false;
            localFeedback(copy("返回页面暂时无法核对，请稍后重试。",
                    "Could not verify the return page. Try again shortly."));
            if (active) model.activate();
        });
    }
    void prepareParent(Runnable ready, Runnable failed) {
        active = false;
        pauseInlineImages();
        hideKeyboard();
        setTool("");
        closeOverlay(true);
        model.pause();
        // The screen is repainted before the caller's ready callback runs.
        model.prepareParent(() -> { paint(); ready.run(); }, failed);
    }
    void resetParentVisual() {
        animate().cancel();
        setTranslationX(0);
        page.animate().cancel();
        page.setTranslationX(0);
        settling = false;
        returning = false;
        backgroundWaiting = false;
        backgroundReady = false;
        footer.setVisibility(GONE);
        hideKeyboard();
        setTool("");
        closeOverlay(true);
        active = false;
        pauseInlineImages();
        model.pause();
    }
    void attachmentChosen(Uri source, String name, String type, long size) {
        // Attachments are only staged while this screen is active and not returning.
        if (closed || source == null || !active || returning) return;
        model.stageAttachment(source, name, type, size);
    }
    void attachmentDestination(String source, Uri destination) {
        if (closed) return;
        model.saveAttachment(source, destination, (status, failure) -> {
            if (closed) return;
            String message = failure != null ? errorCopy(failure)
                    : status.equals("saved") ? copy("已保存", "Saved")
                    : status.equals("cancelled") ? ""
                    : copy("暂时无法保存附件，请重试。", "Could not save this attachment. Try again.");
            localFeedback(message);
        });
    }
    boolean back() {
        // Every back press is consumed. Each press undoes only the innermost state, in this order:
        // menu, keyboard, overlay, picking, tool. Only then does it navigate back.
        if (closed || settling) return true;
        // While a return is pending, back retries it as a refresh.
        if (returning) { navigate("refresh", null); return true; }
        if (moreMenu != null) { dismissMore(); return true; }
        if (imeVisible) { hideKeyboard(); input.clearFocus(); if (searchInput != null) searchInput.clearFocus(); return true; }
        if (!overlayKind.isEmpty()) { dismissOverlay(); return true; }
        if (picking) { setPicking(false); return true; }
        if (!tool.isEmpty()) { setTool(""); return true; }
        navigate("back", null);
        return true;
    }
    void awaitReturn(String action) {
        if (closed) return;
        // A background refresh only marks the parent as not yet ready. Presence, overlays and the
        // composer are left as they are.
        if (action.equals("refresh-background")) {
            backgroundWaiting = true;
            backgroundReady = false;
            return;
        }
        // The position is saved before the screen is paused so the model holds the last scroll and
        // focus.
        modelPosition();
        peerOnline = false;
        presenceReading = false;
        presenceFresh = false;
        NativePresence.hideDots(this);
        ++backgroundVersion;
        backgroundWaiting = false;
        backgroundReady = false;
        returning = true;
        pendingAction = action;
        pauseInlineImages();
        model.pause();
        dismissMore();
        hideKeyboard();
        setTool("");
        closeOverlay(true);
        footerText.setText(copy("正在准备页面…", "Preparing page…"));
        footerRetry.setVisibility(GONE);
        footer.setVisibility(VISIBLE);
        updateComposer(model.snapshot());
    }
    void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        page.setTranslationX(0);
        footer.setVisibility(GONE);
        navigationRetry = null;
        active = true;
        model.activate();
        paint();
    }
    void returnFailed(Runnable retry) {
        if (closed) return;
        settling = false;
        returning = false;
        page.animate().cancel();
        page.setTranslationX(0);
        navigationRetry = retry;
        footerText.setText(copy("暂时无法打开，请重试或取消。",
                "Could not open this page. Retry or cancel."));
        footerRetry.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);
        active = true;
        model.activate();
        paint();
    }
    void finishReturn(boolean leftward, Runnable done) {
        // done still runs when closed so the caller's navigation is never left waiting.
        if (closed) { done.run(); return; }
        settling = true;
        hideKeyboard();
        pauseInlineImages();
        model.pause();
        float target = leftward ? -getWidth() : getWidth();
        page.animate().cancel();
        // Without motion the page jumps off screen and done runs at once instead of after the
        // 220ms slide.
        if (!motion()) {
            page.setTranslationX(target);
            done.run();
            return;
        }
        page.animate().translationX(target).setDuration(220)
                .setInterpolator(new PathInterpolator(0.40f, 0f, 0.68f, 1f))
                .withEndAction(done).start();
    }
    private void navigate(String action, JSONObject payload) {
        if (closed || settling) return;
        modelPosition();
        model.requestReturn(action, payload);
    }
    private JSONObject idFields(String id) {
        JSONObject value = new JSONObject();
        try { value.put("id", id); } catch (JSONException ignored) {}
        return value;
    }

    private void modelPosition() {
        // Nothing is written while restoring, so a restore cannot overwrite the position it is
        // applying.
        if (model == null || closed || restoring) return;
        // The scroll is stored in dp, for example 300px at density 2 becomes 150.
        model.setUiPosition(transcript.getScrollY() / (double) getResources().getDisplayMetrics().density, focus);
    }

    private void paint() {
        if (closed) return;
        NativeThreadData.Snapshot snapshot = model.snapshot();
        String identity = snapshot.identity == null ? "" : snapshot.identity.account + "/" + snapshot.identity.session;
        Object imageOwner = model.imageScope();
        // A new image scope drops the inline images and clears rowsKey so the rows are rebuilt
        // against the new owner.
        if (imageOwner != inlineOwner) {
            clearInlineImages();
            inlineOwner = imageOwner;
            rowsKey = "";
        }
        // A new account or session resets all per-conversation view state. editing is true only
        // for the duration of this programmatic setText.
        if (!identity.equals(identityKey)) {
            identityKey = identity;
            presenceFresh = false;
            presenceReading = snapshot.loading;
            initialPosition = true;
            profilePeerKey = "";
            headerPeerKey = "";
            contentKey = "";
            rowsKey = "";
            setPicking(false);
            setTool("");
            closeOverlay(true);
            editing = true;
            input.setText("");
            editing = false;
        }
        NativeThreadData.Conversation conversation = snapshot.conversation;
        boolean unlocked = snapshot.unlocked();
        if (!unlocked) receiptViews.clear();
        // Presence becomes fresh only when a load finishes with no failure, in the ready phase and
        // with nothing posting.
        if (snapshot.loading) {
            presenceReading = true;
        } else if (presenceReading) {
            presenceFresh = snapshot.failure == null && snapshot.phase.equals("ready") && !snapshot.posting;
            presenceReading = false;
        }
        // Presence is never fresh while locked, failed or without the chatPresence capability.
        if (snapshot.failure != null || !snapshot.has("chatPresence") || !unlocked) {
            presenceFresh = false;
        }
        // The peer is shown online only while this screen is active.
        peerOnline = active && presenceFresh && conversation != null && conversation.online;
        heading.setText(conversation == null ? copy("消息", "Messages")
                : conversation.state.equals("locked") ? copy("有人发来消息", "Someone sent you a message")
                : conversation.listingTitle.isEmpty() ? copy("站内会话", "Conversation") : conversation.listingTitle);
        NativeThreadData.Peer peer = unlocked ? conversation.peer : null;
        LinearLayout peerSlot = (LinearLayout) peerButton;
        String peerHeaderIdentity = peer == null ? "anonymous" : peerKey(peer);
        // The header is rebuilt only when the peer key changes. With no peer the key is
        // "anonymous" and the heading takes the slot.
        if (!peerHeaderIdentity.equals(headerPeerKey)) {
            headerPeerKey = peerHeaderIdentity;
            peerSlot.removeAllViews();
            if (peer != null) {
                View peerAvatar = avatar(peer, 32);
                peerSlot.addView(peerAvatar, new LinearLayout.LayoutParams(dp(32), dp(32)));
                LinearLayout.LayoutParams peerText = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                peerText.leftMargin = dp(8);
                peerSlot.addView(new PeerLabel(peer), peerText);
                String description = copy("查看公开名片", "View public profile")
                        + (peer.displayName.isEmpty() ? "" : " · " + peer.displayName);
                peerButton.setContentDescription(description);
                NativePresence.describe(peerAvatar.findViewWithTag("no1-presence-dot"),
                        peerButton, description, route.chinese);
            } else {
                peerSlot.addView(heading, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                peerButton.setContentDescription(null);
            }
        }
        if (overlayKind.equals("peer")) {
            // An open profile is redrawn when the peer changes and otherwise only its products are
            // refreshed. The model's open-profile flag restores the overlay once loading ends in
            // the ready phase.
            if (peer == null || !model.peerProfileOpen()) closeOverlay(true);
            else if (!peerKey(peer).equals(profilePeerKey)) drawProfile(peer);
            else paintPeerProducts(peer);
        } else if (overlayKind.isEmpty() && model.peerProfileOpen() && peer != null && !returning
                && !settling && !snapshot.loading && snapshot.phase.equals("ready")) {
            restorePeerProfile(peer);
        }
        peerButton.setEnabled(peer != null && !returning);
        peerButton.setClickable(peer != null && !returning);
        quoteButton.setVisibility(unlocked && snapshot.has("chat") && snapshot.has("orders")
                && snapshot.has("quotes") ? VISIBLE : GONE);
        moreButton.setVisibility(unlocked && (snapshot.has("chatFriends")
                || snapshot.has("reports") || snapshot.has("chatHistory")
                || conversation.preferences != null) ? VISIBLE : GONE);
        refreshButton.setEnabled(!snapshot.loading && !snapshot.posting && !returning);
        quoteButton.setEnabled(!snapshot.posting && !returning);
        moreButton.setEnabled(!snapshot.posting && !returning);

        // Feedback priority: the snapshot failure first, then the local error, then the model
        // feedback. Preference feedback shows nothing here.
        String feedbackText = snapshot.failure != null ? errorCopy(snapshot.failure)
                : !lastError.isEmpty() ? lastError
                : snapshot.feedback.startsWith("preferences-") ? ""
                : feedbackCopy(snapshot.feedback);
        feedback.setText(feedbackText);
        feedback.setVisibility(feedbackText.isEmpty() ? GONE : VISIBLE);

        content.findViewWithTag("conversation").setVisibility(unlocked ? VISIBLE : GONE);

        if (unlocked) {
            if (passiveScroll != null) passiveScroll.setVisibility(GONE);
            contentKey = "unlocked";
            // The shared feedback view moves into the dock directly above the composer while
            // unlocked.
            if (feedback.getParent() != dock) {
                if (feedback.getParent() != null) ((ViewGroup) feedback.getParent()).removeView(feedback);
                dock.addView(feedback, dock.indexOfChild(composer));
            }
            feedback.setPadding(0, dp(8), 0, 0);
            // The draft is applied only when it differs, and the old selection is clamped to the
            // new length. A selection at 10 on a 4-character draft becomes 4.
            if (!input.getText().toString().equals(snapshot.draft)) {
                editing = true;
                int start = input.getSelectionStart(), end = input.getSelectionEnd();
                input.setText(snapshot.draft);
                input.setSelection(Math.min(Math.max(0, start), input.length()),
                        Math.min(Math.max(0, end), input.length()));
                editing = false;
            }
            paintMessages(snapshot);
            updateComposer(snapshot);
            historyBar.setVisibility(snapshot.historyMode.equals("history") || snapshot.historyLoading
                    || snapshot.historyFailure != null ? VISIBLE : GONE);
            historyLatest.setVisibility(snapshot.historyMode.equals("history") ? VISIBLE : GONE);
            historyFeedback.setText(snapshot.historyFailure != null
                    ? copy("暂时无法读取消息，请重试。", "Could not load messages. Try again.")
                    : snapshot.historyLoading ? copy("正在查找消息…", "Finding message…") : "");
            pickBar.setVisibility(picking ? VISIBLE : GONE);
            if (overlayKind.equals("settings")) paintSettings(snapshot);
            if (overlayKind.equals("search")) paintSearch(snapshot);
            if (tool.equals("product")) paintProducts(snapshot);
            // Locating waits until history mode has loaded around this exact anchor. After two
            // frames it scrolls only if no re-render happened and the target is still the one
            // being located.
            if (!locating.isEmpty() && !snapshot.historyLoading && snapshot.historyMode.equals("history")
                    && snapshot.historyAnchor.equals(locating)) {
                String target = locating;
                int version = renderVersion;
                if (overlayKind.equals("search")) closeOverlay(true);
                post(() -> post(() -> {
                    if (!closed && version == renderVersion && target.equals(locating)) {
                        locating = "";
                        locateView(target);
                    }
                }));
            }
        } else {
            dismissMore();
            setTool("");
            closeOverlay(true);
            picking = false;
            paintPassive(snapshot);
        }
        scheduleRead();
    }
}
