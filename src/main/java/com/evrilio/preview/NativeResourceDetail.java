/*
 * Builds a scrollable detail view of one listing inside a supplied LinearLayout, and parses and
 * validates the listing JSON into Post, Asset, Template and Translation values. A caller builds a
 * Post from JSON, which throws JSONException on any rule it breaks, and then calls paint. paint
 * clears the body and rebuilds the heading, cover, media switcher, price, facts, description,
 * template, translation disclosure, reviews and actions. Media bytes arrive asynchronously through
 * Host.media and a Result callback, and the mediaTurn counter lets late callbacks and listeners
 * see that they are stale and return. State changes and user actions go back through Host.changed
 * and Host.action, and restore, restoreReviews and reviewPages let the caller save and reapply
 * view state.
 */
package com.evrilio.preview;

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
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeResourceDetail {
    /**
     * Callbacks to the owner. changed fires after selection, disclosure, focus or readiness
     * changes. action receives one of open-order, contact, open-shop, report or
     * translation-feedback. media must fetch the asset's bytes and pass them to the Result.
     */
    interface Host { void changed(); void action(String value); void media(Post p, Asset a, Result r); }
    /**
     * Receives fetched media bytes. Null means the fetch failed, and the stage then shows the
     * retry panel.
     */
    interface Result { void completed(byte[] value); }

    final Activity activity;
    final LinearLayout body;
    final boolean chinese;
    /**
     * Colour ints. background is compared with Color.WHITE to choose a light or dark backdrop for
     * media.
     */
    final int strong, muted, line, background;
    final Typeface font;
    final Host host;
    Post post;
    /**
     * mediaIndex, originalExpanded and focus survive repaints of the same post revision; focus
     * holds the tag of the control last used, such as media-2 or original. layoutReady becomes
     * true only in the pre-draw listener set by layoutComplete, or in unavailable.
     */
    int mediaIndex; boolean originalExpanded; String focus = ""; private boolean layoutReady;
    private boolean closed;
    /**
     * Generation counter bumped by every releaseMedia. Callbacks capture it and do nothing once it
     * has moved on.
     */
    private int mediaTurn;
    /**
     * origin must be set before paint for reviews to appear. restoreReviewPages stands in for the
     * page count until a reviews section exists.
     */
    private Uri origin; private NativeOrderReviewsSection reviews; private int restoreReviewPages;
    private FrameLayout mediaStage; private VideoView video; private File videoFile;
    private MediaController videoControls;
    /**
     * Width-to-height ratio of the prepared video. Zero means not yet known, and resizeVideo then
     * does nothing.
     */
    private float videoRatio;
    /**
     * Loaded lazily by region on first use.
     */
    private NativePublicationRegions publicationRegions;

    NativeResourceDetail(Activity activity, LinearLayout body, boolean chinese, int strong, int muted, int line, int background, Typeface font, Host host) {
        this.activity = activity; this.body = body; this.chinese = chinese; this.strong = strong;
        this.muted = muted; this.line = line; this.background = background; this.font = font; this.host = host;
    }

    /**
     * Takes effect on the next paint. The values are kept when no post is shown yet or when the
     * same id and revision is painted again; paint clamps mediaIndex to the media count.
     */
    void restore(int mediaIndex, boolean originalExpanded, String focus) { this.mediaIndex = mediaIndex; this.originalExpanded = originalExpanded; this.focus = focus; }
    void reviewsOrigin(Uri value) { origin = value; }
    void restoreReviews(int value) { restoreReviewPages = value; }
    /**
     * Before a reviews section exists, returns the restored count so a save and restore round trip
     * does not lose it.
     */
    int reviewPages() { return reviews == null ? restoreReviewPages : reviews.pages(); }
    /**
     * Both this view and any reviews section must have finished laying out.
     */
    boolean layoutReady() { return layoutReady && (reviews == null || reviews.ready()); }

    /**
     * Captures the current media turn and waits for the next pre-draw pass. The listener removes
     * itself on its first call and returns true so drawing goes on. It sets layoutReady only if no
     * releaseMedia ran in between, so a stale load cannot mark newer content ready. requestLayout
     * makes sure a traversal, and so a pre-draw, happens.
     */
    private void layoutComplete() {
        final int opened = mediaTurn;
        body.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                if (body.getViewTreeObserver().isAlive()) body.getViewTreeObserver().removeOnPreDrawListener(this);
                if (!closed && opened == mediaTurn) { layoutReady = true; host.changed(); }
                return true;
            }
        });
        body.requestLayout();
    }

    /**
     * Stops playback and hides the controller without releasing the player, so a later resume can
     * go on from the same view.
     */
    void pause() {
        if (video != null) video.pause();
        if (videoControls != null) videoControls.hide();
        if (reviews != null) reviews.pause();
    }

    void resume() { if (reviews != null) reviews.resume(); }

    /**
     * Final. After this, paint and every pending media callback return early, the temp video file
     * is deleted, and reviews are closed.
     */
    void close() { closed = true; releaseMedia(); if (reviews != null) { reviews.close(); reviews = null; } }

    /**
     * Drops the post, reviews and media, and sets layoutReady at once without waiting for a draw
     * pass. The restored review count and media selection are reset as well.
     */
    void unavailable() { releaseMedia(); if (reviews != null) { reviews.close(); reviews = null; } restoreReviewPages = 0; post = null;
        layoutReady = true;
        mediaIndex = 0; originalExpanded = false;
    }
    /**
     * mediaTurn is incremented before anything is torn down, so a fetch or player callback still
     * in flight fails its turn check. The temp video file is deleted here, whether it came from
     * playback or from a failed load.
     */
    private void releaseMedia() {
        mediaTurn++;
        if (video != null) { video.stopPlayback(); video = null; }
        videoRatio = 0; if (videoControls != null) { videoControls.hide(); videoControls = null; }
        if (videoFile != null) { videoFile.delete(); videoFile = null; }
    }

    /**
     * Does nothing after close. available holds feature names; the ones checked are orderReviews,
     * translationFeedback, orders and reports.
     */
    void paint(Post next, Set<String> available) {
        if (closed) return;
        // An existing reviews section is reused only for the same product id while orderReviews is
        // still available. Otherwise it is closed and the restored page count is discarded.
        if (reviews != null && (post == null || !post.id.equals(next.id) || next.demand || !available.contains("orderReviews"))) {
            reviews.close(); reviews = null; restoreReviewPages = 0;
        }
        // A new id or revision resets the selected media and the disclosure. Repainting revision 3
        // of the same post keeps them, while revision 4 starts from media 0, collapsed.
        if (post != null && (!post.id.equals(next.id) || post.revision != next.revision)) { mediaIndex = 0; originalExpanded = false; }
        // Old media is released before post is replaced, so a playing video stops and pending
        // loads become stale. layoutReady stays false until the rebuilt content is drawn.
        releaseMedia(); post = next; layoutReady = false; body.removeAllViews();
        add(text(copy(next.demand ? "找资源" : "卖资源", next.demand ? "Find resources" : "Sell resources"), 13, 400, muted, 19.5f), 0);
        TextView title = text(next.primaryTitle(chinese), 22, 700, strong, 28.16f);
        // setAccessibilityHeading exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true); add(title, 8);
        // The cover is already validated by Post. A decode failure here, including a JSONException
        // from coverBytes, simply leaves the cover out. The expected MIME type comes from the data
        // URL prefix, and the 512-pixel limit matches the limit Post enforces.
        if (!next.cover.isEmpty()) {
            Bitmap image = null;
            try { image = image(next.coverBytes(), 512, next.cover.startsWith("data:image/png;") ? "image/png" : "image/jpeg"); } catch (JSONException ignored) {}
            if (image != null) { ImageView cover = new ImageView(activity); cover.setImageBitmap(image); cover.setAdjustViewBounds(true);
                cover.setScaleType(ImageView.ScaleType.FIT_CENTER); cover.setMaxHeight(dp(320)); cover.setBackground(mediaBackground(12));
                cover.setClipToOutline(true); cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); add(cover, 12); }
        }
        if (!next.media.isEmpty()) {
            // Clamps a restored index that no longer fits; for example, 5 with three assets
            // becomes 2.
            mediaIndex = Math.min(mediaIndex, next.media.size() - 1); Flow switcher = new Flow(6); add(switcher, 12);
            mediaStage = new FrameLayout(activity); mediaStage.setMinimumHeight(dp(88)); mediaStage.setBackground(mediaBackground(9)); mediaStage.setClipToOutline(true);
            // Reruns resizeVideo whenever the stage is laid out again, for example after its width
            // changes, so the player keeps its ratio.
            mediaStage.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> resizeVideo()); add(mediaStage, 8);
            // Each chip's action sets focus and mediaIndex, then reloads the stage through
            // selectMedia.
            for (int i = 0; i < next.media.size(); i++) { final int slot = i; TextView chip = button(mediaLabel(next.media.get(i), i), false,
                () -> { focus = "media-" + slot; mediaIndex = slot; selectMedia();
                    // Moves the selected state to the tapped chip so that only one chip shows the
                    // highlighted outline.
                    for (int child = 0; child < switcher.getChildCount(); child++) switcher.getChildAt(child).setSelected(child == slot);
                host.changed(); }); chip.setTag("media-" + slot); chip.setSelected(i == mediaIndex); switcher.addView(chip); }
            selectMedia();
        }
        // Label choice: a demand shows the budget label. A quote offer shows the reference price
        // label when it has a price, or the pricing label when it has none. A standard offer shows
        // the fixed unit price label.
        add(text(next.demand ? copy("需求预算", "Budget") : !next.standard ? copy(next.price.isEmpty() ? "报价方式" : "参考价", next.price.isEmpty() ? "Pricing" : "Reference price") : copy("固定单价", "Fixed unit price"), 12, 400, muted, 18), 14);
        // Price size follows the screen width, clamped between 26 and 32.
        float priceSize = Math.max(26, Math.min(32, activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density * 0.08f));
        // Example: a 360dp-wide screen gives 360 × 0.08 = 28.8sp, and a 600dp screen gives 48,
        // which is clamped to 32. The line height is 1.15 times the size.
        add(text(next.priceText(chinese), priceSize, 750, strong, priceSize * 1.15f), 3);
        LinearLayout facts = new LinearLayout(activity); facts.setOrientation(LinearLayout.VERTICAL);
        // Category pairs hold Chinese at index 0 and English at index 1. region turns the country
        // code into a label, or shows the raw code if the regions asset cannot be read.
        facts.addView(fact(copy("资源分类", "Category"), next.category[chinese ? 0 : 1])); facts.addView(fact(copy("资源所在地", "Country or region"), region(next.country)));
        facts.addView(fact(copy("发布编号", "Post ID"), next.id)); facts.addView(fact(copy("修订", "Revision"), Long.toString(next.revision)));
        add(facts, 10);
        if (!next.primaryDescription(chinese).isEmpty()) section(copy(next.demand ? "需求说明" : "资源介绍", next.demand ? "Request description" : "Listing description"), next.primaryDescription(chinese));
        // The template panel explains that the listed fields are filled in within the order after
        // payment, and lists each field label as a bullet.
        if (next.template != null) { LinearLayout panel = section(next.template.title[chinese ? 0 : 1], copy("确认付款后，在订单内填写以下资料。", "After payment is confirmed, complete these details in your order."));
            for (String[] field : next.template.labels) addTo(panel, text("•  " + field[chinese ? 0 : 1], 12, 400, muted, 19.2f), 4); }
        // When translated is true, the header already shows the translation, so the collapsible
        // part reveals the original title and description. Otherwise the header shows the
        // original, and the collapsible part reveals the reviewed translation.
        if (next.translation != null) {
            LinearLayout translation = new LinearLayout(activity); translation.setOrientation(LinearLayout.VERTICAL);
            add(translation, 16); divider(translation); boolean machine = next.translated(chinese); LinearLayout translatedBody = new LinearLayout(activity);
            // It starts with a no-op action because the real listener refers to disclosure itself;
            // that listener is attached on the following lines.
            translatedBody.setOrientation(LinearLayout.VERTICAL); TextView disclosure = flat(copy(machine ? "查看原文" : "查看审校译文", machine ? "View original" : "View reviewed translation"), () -> {});
            // The cast holds because flat builds through button and text, which create a FontText.
            disclosure.setTextSize(14); disclosure.setTextColor(strong); ((NativeAccountScreen.FontText) disclosure).lineHeight(21);
            // DisclosureGlyph sets its own bounds, which setCompoundDrawables requires. A new
            // glyph is made on each toggle because the arrow direction is fixed when the glyph is
            // built.
            disclosure.setCompoundDrawablePadding(dp(6)); disclosure.setCompoundDrawables(new DisclosureGlyph(originalExpanded), null, null, null);
            disclosure.setOnClickListener(view -> { focus = "original"; originalExpanded = !originalExpanded; translatedBody.setVisibility(originalExpanded ? View.VISIBLE : View.GONE);
                disclosure.setSelected(originalExpanded); disclosure.setCompoundDrawables(new DisclosureGlyph(originalExpanded), null, null, null); host.changed(); });
            disclosure.setTag("original"); disclosure.setSelected(originalExpanded); translation.addView(disclosure, new LinearLayout.LayoutParams(-1, -2));
            translation.addView(translatedBody, new LinearLayout.LayoutParams(-1, -2)); addTo(translatedBody, text(machine ? next.title : next.translation.title, 14, 700, strong, 21), 8);
            String translatedText = machine ? next.description : next.translation.description; if (!translatedText.isEmpty()) addTo(translatedBody, text(translatedText, 14, 400, muted, 23.1f), 8);
            // Feedback for a reviewed translation sits inside the collapsible body. The translated
            // case adds it after the actions instead, so it appears in only one place.
            if (!machine && available.contains("translationFeedback")) translatedBody.addView(feedback()); translatedBody.setVisibility(originalExpanded ? View.VISIBLE : View.GONE); }
        // The section is created once per product and reused on repaints. It starts from
        // restoreReviewPages and passes its focus values into focus.
        if (!next.demand && origin != null && available.contains("orderReviews")) { if (reviews == null) reviews = new NativeOrderReviewsSection(activity, origin, "product", next.id,
            chinese, strong, muted, line, font, next.reviewSummary, restoreReviewPages, new NativeOrderReviewsSection.Listener() {
                // A View can have only one parent, so the section is detached before it is added
                // again. snapshot then hands it the summary from this revision.
                @Override public void changed() { host.changed(); } @Override public void focused(String value) { focus = value; host.changed(); } }); ViewGroup parent = (ViewGroup) reviews.getParent(); if (parent != null) parent.removeView(reviews); add(reviews, 24); reviews.resume(); reviews.snapshot(next.reviewSummary); }
        // Ordering needs a standard offer and the orders feature.
        Flow actions = new Flow(8); if (next.standard && available.contains("orders")) { TextView order = button(copy("核对并下单", "Review and order"), true,
            () -> host.action("open-order")); order.setTag("order"); actions.addView(order); }
        // This button has only an icon. The 44dp minimum width keeps the touch target usable, and
        // the content description supplies its spoken name.
        TextView contact = button("", false, () -> host.action("contact")); contact.setMinWidth(dp(44)); contact.setPadding(dp(12), dp(8), dp(12), dp(8));
        contact.setCompoundDrawables(new ContactGlyph(muted), null, null, null); contact.setContentDescription(copy("站内联系", "Contact in app")); contact.setTag("contact"); actions.addView(contact);
        if (!next.shopId.isEmpty()) { TextView shop = button(copy("查看店铺", "View shop"), false, () -> host.action("open-shop")); shop.setTag("shop"); actions.addView(shop); }
        if (actions.getChildCount() > 0) add(actions, 18); else add(text(copy("这条资源暂不支持在线联系或下单。", "Online contact and ordering are currently unavailable for this listing."), 14, 400, muted, 23.1f), 16);
        // Feedback button for the case where the header already shows a translation.
        if (next.translation != null && next.translated(chinese) && available.contains("translationFeedback")) add(feedback(), 8);
        if (available.contains("reports")) {
            TextView report = flat(copy("举报资源", "Report listing"), () -> host.action("report")); report.setTag("report"); add(report, 8);
        }
        // With media, readiness is signalled later, once selectMedia's load finishes or fails.
        if (next.media.isEmpty()) layoutComplete();
    }

    private TextView feedback() { TextView value = flat(copy("反馈译文", "Flag translation"), () -> host.action("translation-feedback")); value.setTag("translation-feedback"); return value; }
    /**
     * Light grey behind media on a white theme, dark slate on any other theme.
     */
    private GradientDrawable mediaBackground(int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(background == Color.WHITE ? Color.rgb(245, 245, 245) : Color.rgb(32, 38, 48)); shape.setCornerRadius(dp(radius)); return shape; }

    /**
     * Also used by Retry. It releases the previous asset and captures the new turn, so a reply for
     * an older chip, a repaint or a closed view is ignored. It shows a loading text in a polite
     * live region until the bytes arrive.
     */
    private void selectMedia() {
        releaseMedia();
        layoutReady = false;
        final int turn = mediaTurn;
        final Asset asset = post.media.get(mediaIndex); mediaStage.removeAllViews();
        TextView loading = text(copy("正在读取媒体…", "Loading media…"), 14, 400, muted, 19.6f); loading.setGravity(Gravity.CENTER); loading.setPadding(dp(8), dp(8), dp(8), dp(8)); loading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        mediaStage.addView(loading, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        host.media(post, asset, bytes -> {
            if (closed || turn != mediaTurn) return;
            if (bytes == null) { mediaFailed(); return; }
            if (asset.mime.equals("video/mp4")) {
                // VideoView plays from a path, so the bytes go to a temp file in the cache
                // directory, which releaseMedia deletes. The player starts at 202dp high until its
                // ratio is known.
                try { File generated = File.createTempFile("no1-public-media-", ".mp4", activity.getCacheDir());
                    videoFile = generated; try (FileOutputStream out = new FileOutputStream(videoFile)) { out.write(bytes); }
                    video = new VideoView(activity); video.setClickable(true); video.setContentDescription(mediaLabel(asset, mediaIndex));
                    videoControls = new MediaController(activity); videoControls.setAnchorView(video); video.setMediaController(videoControls);
                    // Returning true tells VideoView the error is handled, so it shows no dialog
                    // of its own and the failure panel appears instead.
                    video.setOnErrorListener((player, what, extra) -> { if (!closed && turn == mediaTurn) mediaFailed(); return true; });
                    mediaStage.removeAllViews(); mediaStage.addView(video, new FrameLayout.LayoutParams(-1, dp(202), Gravity.CENTER));
                    video.setVideoPath(videoFile.getAbsolutePath()); video.setOnPreparedListener(player -> {
                        // releaseMedia may have nulled video between setup and prepare.
                        if (closed || turn != mediaTurn || video == null) return;
                        // Example: 1920×1080 gives a ratio of about 1.78. A zero height falls back
                        // to 16:9.
                        videoRatio = player.getVideoHeight() > 0 ? (float) player.getVideoWidth() / player.getVideoHeight() : 16f / 9f;
                        resizeVideo();
                        // Moves to 1 ms without starting playback, then reports the layout.
                        video.seekTo(1);
                        layoutComplete();
                    });
                } catch (Exception ignored) { mediaFailed(); }
            } else {
                // Media images may be up to 4096 pixels on a side, against 512 for the cover. Any
                // decode problem shows the failure panel.
                Bitmap image = image(bytes, 4096, asset.mime); if (image == null) { mediaFailed(); return; }
                ImageView picture = new ImageView(activity); picture.setAdjustViewBounds(true); picture.setMaxHeight(dp(320));
                picture.setScaleType(ImageView.ScaleType.FIT_CENTER); picture.setContentDescription(mediaLabel(asset, mediaIndex)); picture.setImageBitmap(image); mediaStage.removeAllViews();
                mediaStage.addView(picture, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)); layoutComplete(); }
        });
    }

    private void mediaFailed() {
        // Releases media first, so a failing video's listeners turn stale. It still calls
        // layoutComplete so that readiness is not left false.
        releaseMedia(); mediaStage.removeAllViews(); LinearLayout failed = new LinearLayout(activity); failed.setOrientation(LinearLayout.VERTICAL); failed.setGravity(Gravity.CENTER);
        TextView message = text(copy("媒体暂时无法查看。", "Media is currently unavailable."), 14, 400, muted, 19.6f); message.setGravity(Gravity.CENTER); failed.addView(message);
        // Retry reloads the same mediaIndex.
        TextView retry = button(copy("重试", "Retry"), false, this::selectMedia); retry.setTag("retry"); failed.addView(retry);
        mediaStage.addView(failed, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)); layoutComplete();
    }

    /**
     * Example: a stage 1080px wide with ratio 1.78 gives about 607px. At density 3 the 320dp cap
     * is 960px, so 607 stands. The layout params are replaced only when the height changes, which
     * avoids a relayout loop with the layout listener.
     */
    private void resizeVideo() {
        if (video == null || mediaStage == null || videoRatio <= 0) return;
        // Keep the player proportional to the available width, capped at 320dp.
        int height = Math.min(dp(320), Math.max(dp(1), Math.round(mediaStage.getWidth() / videoRatio)));
        if (video.getLayoutParams().height != height) video.setLayoutParams(new FrameLayout.LayoutParams(-1, height, Gravity.CENTER));
    }
    /**
     * A bounds-only pass rejects images with empty sizes, a side over maxSide, or a MIME type
     * other than the declared one, before any pixels are decoded. It returns null for all of these
     * and for null bytes.
     */
    private Bitmap image(byte[] bytes, int maxSide, String pngOrJpeg) {
        if (bytes == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > maxSide || options.outHeight > maxSide || !pngOrJpeg.equals(options.outMimeType)) return null;
        // inSampleSize is reset to 1 and doubled until the longer side fits. Example: 4000×3000
        // gives 4000, then 2000, then 1000, which is not over 1600, so the sample size is 4.
        options.inJustDecodeBounds = false; options.inSampleSize = 1;
        // Downsample until the longer side fits within 1600 pixels.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1600)
            options.inSampleSize *= 2;
        try { return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); }
        catch (RuntimeException failure) { return null; }
    }

    /**
     * The number is one-based, so index 0 gives Image 1 or Video 1.
     */
    private String mediaLabel(Asset asset, int index) { return copy(asset.mime.equals("video/mp4") ? "视频 " : "图片 ", asset.mime.equals("video/mp4") ? "Video " : "Image ") + (index + 1); }
    /**
     * The regions asset is read once. If reading fails, the field stays null, a later call tries
     * again, and the raw code is returned meanwhile.
     */
    private String region(String code) {
        if (publicationRegions == null) {
            try { publicationRegions = NativePublicationRegions.read(activity.getAssets().open("publication-regions.json")); }
            catch (IOException ignored) {}
        }
        return publicationRegions != null ? publicationRegions.label(code, chinese) : code;
    }
    /**
     * Adds a divider, a bold title and a muted body to a new panel in the body. It returns the
     * panel so callers can append lines.
     */
    private LinearLayout section(String title, String body) { LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); add(panel, 16); divider(panel); addTo(panel, text(title, 14, 700, strong, 21), 14); addTo(panel, text(body, 14, 400, muted, 23.1f), 8); return panel; }
    private void divider(LinearLayout parent) { View rule = new View(activity); rule.setBackgroundColor(line); parent.addView(rule, new LinearLayout.LayoutParams(-1, dp(1))); }
    /**
     * The name and value share the row by weights 2:3, with the value aligned to the end.
     */
    private View fact(String name, String value) { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.TOP); row.setPadding(0, dp(5), 0, dp(5)); TextView key = text(name, 12, 400, muted, 18); TextView data = text(value, 13, 600, strong, 19.5f); data.setGravity(Gravity.END);
        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0, -2, 2); keyParams.setMarginEnd(dp(10)); row.addView(key, keyParams); row.addView(data, new LinearLayout.LayoutParams(0, -2, 3)); return row; }
    /**
     * Weight is applied through the font's wght variation axis, and line is the line height passed
     * to FontText. Fallback line spacing is turned off from API 28, and text direction follows the
     * first strong character.
     */
    private TextView text(String value, float sp, int weight, int color, float line) { NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setTypeface(font); view.setFontVariationSettings("'wght' " + weight); view.setIncludeFontPadding(false); view.lineHeight(line);
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false); view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); return view; }
    /**
     * A borderless variant of button: start-aligned muted text on a transparent background.
     */
    private TextView flat(String value, Runnable action) { TextView button = button(value, false, action); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setPadding(0, dp(8), 0, dp(8)); button.setBackgroundColor(Color.TRANSPARENT); button.setTextColor(muted); return button; }
    /**
     * Primary buttons are filled yellow with dark text. Others use a state list where the selected
     * state shows a yellow outline; state_selected must come first because StateListDrawable uses
     * the first matching entry, and the empty set matches every state.
     */
    private TextView button(String value, boolean primary, Runnable action) { TextView button = text(value, 13, 600, primary ? Color.parseColor("#181a20") : strong, 19.5f); button.setGravity(Gravity.CENTER); button.setMinHeight(dp(44)); button.setMinWidth(dp(44)); button.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable normal = new GradientDrawable(); normal.setColor(primary ? Color.rgb(252, 213, 53) : Color.TRANSPARENT); normal.setCornerRadius(dp(6)); normal.setStroke(dp(1), line);
        GradientDrawable selected = new GradientDrawable(); selected.setColor(Color.TRANSPARENT); selected.setCornerRadius(dp(6)); selected.setStroke(dp(1), Color.rgb(252, 213, 53));
        if (primary) button.setBackground(normal); else { StateListDrawable background = new StateListDrawable(); background.addState(new int[]{android.R.attr.state_selected}, selected); background.addState(new int[]{}, normal); button.setBackground(background); }
        button.setFocusable(true); button.setClickable(true); button.setOnClickListener(view -> action.run());
        // Reports the view as a Button and passes its selected state to accessibility services.
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName("android.widget.Button"); info.setSelected(host.isSelected()); } }); return button; }
    private void add(View view, int top) { addTo(body, view, top); }
    /**
     * Full width, wrapped height, with the top margin given in dp.
     */
    private void addTo(LinearLayout parent, View view, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(top); parent.addView(view, params); }
    /**
     * Example: 12dp at density 3 gives 36px.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private String copy(String zh, String en) { return chinese ? zh : en; }
    /**
     * A stroked outline icon drawn on a 24-unit grid and scaled to its 20dp bounds, coloured by
     * the constructor.
     */
    private final class ContactGlyph extends Drawable { private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ContactGlyph(int color) { p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); setBounds(0, 0, dp(20), dp(20)); }
        @Override public void draw(Canvas canvas) { canvas.save(); canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f); Path path = new Path();
            path.moveTo(21, 11.5f); path.cubicTo(21, 17, 17, 20, 12, 20); path.cubicTo(10.8f, 20, 9.5f, 19.7f, 8.4f, 19.2f); path.lineTo(3, 21); path.lineTo(4.7f, 16.3f); path.cubicTo(3.5f, 14.8f, 3, 13.2f, 3, 11.5f); path.cubicTo(3, 0, 21, 0, 21, 11.5f);
            path.moveTo(8, 11.5f); path.lineTo(16, 11.5f); canvas.drawPath(path, p); canvas.restore(); }
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { p.setColorFilter(filter); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; } }
    /**
     * A filled triangle on a 10-unit grid, pointing down when expanded and right when collapsed.
     */
    private final class DisclosureGlyph extends Drawable { private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final boolean expanded;
        DisclosureGlyph(boolean expanded) { this.expanded = expanded; p.setColor(strong); setBounds(0, 0, dp(10), dp(10)); }
        @Override public void draw(Canvas canvas) { canvas.save(); canvas.scale(getBounds().width() / 10f, getBounds().height() / 10f); Path path = new Path();
            if (expanded) { path.moveTo(1, 3); path.lineTo(9, 3); path.lineTo(5, 8); }
            else { path.moveTo(3, 1); path.lineTo(8, 5); path.lineTo(3, 9); }
            path.close(); canvas.drawPath(path, p); canvas.restore(); }
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { p.setColorFilter(filter); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; } }
    /**
     * An immutable, validated listing. The constructor throws JSONException for any field that
     * breaks a rule, except the translation, which is dropped instead.
     */
    static final class Post {
        final String id, shopId, title, description, cover, country, location, unit, price, min, max, signature;
        final String[] category; final boolean demand, standard; final Translation translation; final NativeOrderReviewsData.Summary reviewSummary;
        final Template template; final long revision; final List<Asset> media = new ArrayList<>();
        Post(JSONObject input, String expected) throws JSONException {
            // The id must equal the id that was requested and be post- followed by 13 digits,
            // which is exactly the 18-character cap.
            id = string(input, "id", 18); if (!id.equals(expected) || !id.matches("post-[0-9]{13}")) throw new JSONException("Wrong post");
            revision = positive(input.get("revision"));
            // Only live products and demands are accepted.
            String kind = string(input, "kind", 10); if ((!kind.equals("product") && !kind.equals("demand")) || !"live".equals(input.get("status"))) throw new JSONException("Invalid post status");
            demand = kind.equals("demand"); title = string(input, "title", 40); description = string(input, "description", 500);
            if (title.isEmpty()) throw new JSONException("Empty title"); if (string(input, "categoryId", 40).isEmpty()) throw new JSONException("Missing category");
            category = bilingual(input.getJSONArray("category")); country = string(input, "country", 8); if (!country.matches("[A-Z0-9-]{1,8}")) throw new JSONException("Invalid country");
            location = string(input, "location", 20); if (!"USD".equals(input.get("currency"))) throw new JSONException("Invalid currency");
            // Unit must be empty or exactly one of the five fixed suffixes; the empty first
            // alternative in the pattern allows empty.
            unit = string(input, "unit", 20); if (!unit.matches("|/ 月|/ 年|/ 项目|/ 件|按量报价")) throw new JSONException("Invalid unit");
            price = string(input, "price", 24); min = string(input, "min", 24); max = string(input, "max", 24);
            // A demand carries an optional budget, min and max, and no price, unit or order mode.
            // Example: min 500 with max 200 is rejected.
            if (demand) { standard = false; if (!price.isEmpty() || !unit.isEmpty() || input.has("orderMode")) throw new JSONException("Invalid demand");
                amount(min, false); amount(max, false); if (!min.isEmpty() && !max.isEmpty() && Double.parseDouble(min) > Double.parseDouble(max)) throw new JSONException("Invalid budget");
            } else { String mode = string(input, "orderMode", 10); if (!mode.equals("standard") && !mode.equals("quote")) throw new JSONException("Invalid order mode");
                standard = mode.equals("standard"); amount(price, true); if (!min.isEmpty() || !max.isEmpty() || (standard && (price.isEmpty() || !price.matches("[0-9]{1,9}(?:\\.[0-9]{1,2})?") || description.isEmpty() || unit.isEmpty() || unit.equals("按量报价")))) throw new JSONException("Invalid standard offer"); }
            // The catalogue category must be a known route category other than all. The bilingual
            // name is checked for shape only and not stored.
            if (!demand) { String categoryId = string(input, "catalogueCategoryId", 20); if (categoryId.equals("all") || !NativeCatalogueRoute.category(categoryId)) throw new JSONException("Invalid catalogue category"); bilingual(input.getJSONArray("catalogueCategory")); }
            shopId = input.has("shopId") ? string(input, "shopId", 22) : ""; if (!shopId.isEmpty() && !shopId.matches("SHP-[A-F0-9]{18}")) throw new JSONException("Invalid shop");
            cover = input.has("cover") ? string(input, "cover", 90000) : "";
            // The cover must be a base64 PNG or JPEG data URL that decodes to at most 64 KiB, and
            // then a real image at most 512 pixels on a side whose type matches the prefix.
            if (!cover.isEmpty() && (!cover.matches("data:image/(?:png|jpeg);base64,[A-Za-z0-9+/]+={0,2}") || coverBytes().length > 65536)) throw new JSONException("Invalid cover");
            if (!cover.isEmpty()) { byte[] bytes = coverBytes(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); String mime = cover.startsWith("data:image/png;") ? "image/png" : "image/jpeg";
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 512 || bounds.outHeight > 512 || !mime.equals(bounds.outMimeType)) throw new JSONException("Invalid cover image"); }
            // declared starts with the cover's byte count. The cover and the media together may
            // number at most 9, and a media key that is not an array is rejected.
            JSONArray media = input.optJSONArray("media"); long declared = cover.isEmpty() ? 0 : coverBytes().length; if ((input.has("media") && media == null) || (media != null && media.length() + (cover.isEmpty() ? 0 : 1) > 9)) throw new JSONException("Invalid media count");
            // Each asset needs a unique MED- id. Videos must be video/mp4 of type video, up to 12
            // MiB; images must be JPEG or PNG of type image, up to 2 MiB. The URL must equal the
            // public path built from this post's id, revision and asset id, which ties every asset
            // to this revision.
            Set<String> ids = new HashSet<>(); if (media != null) for (int i = 0; i < media.length(); i++) { JSONObject item = media.getJSONObject(i); String mediaId = string(item, "id", 28); String type = string(item, "mime", 20); String kindName = string(item, "type", 10); String url = string(item, "url", 160); long size = positive(item.get("size")); boolean video = type.equals("video/mp4"); if (!mediaId.matches("MED-[A-F0-9]{24}") || !ids.add(mediaId) || (video && !kindName.equals("video")) || (!video && (!kindName.equals("image") || (!type.equals("image/jpeg") && !type.equals("image/png")))) || size > (video ? 12 * 1024 * 1024 : 2 * 1024 * 1024) || !url.equals("/api/ops/plaza/public/" + id + "/media/" + revision + "/" + mediaId)) throw new JSONException("Invalid media"); declared += size; this.media.add(new Asset(mediaId, type, url, (int) size)); }
            // Example: two 12 MiB videos reach exactly 24 MiB and pass, but adding a cover of any
            // size fails.
            if (declared > 24L * 1024 * 1024) throw new JSONException("Invalid media total");
            // A self-service template is allowed only on a standard product that has a shop.
            if (input.has("selfService")) { if (demand || !standard || shopId.isEmpty()) throw new JSONException("Invalid self service"); template = new Template(input.getJSONObject("selfService")); } else template = null;
            // Any invalid translation field is caught and leaves translation null rather than
            // failing the post. A translation is kept only for the same revision, a zh or en
            // source, and a non-blank title, with a description present exactly when the original
            // has one.
            JSONObject task = input.optJSONObject("translation"); Translation item = null; if (task != null) { try { long tr = positive(task.get("revision")); long version = positive(task.get("version")); String source = string(task, "sourceLang", 2); String translatedTitle = string(task, "title", 160);
                    String translatedDescription = string(task, "description", 1500); if (tr == revision && (source.equals("zh") || source.equals("en")) && !translatedTitle.trim().isEmpty() && description.isEmpty() == translatedDescription.isEmpty()) item = new Translation(version, source, translatedTitle, translatedDescription); } catch (JSONException ignored) {} }
            // signature keeps the whole input as JSON text.
            translation = item; if (demand && input.has("reviewSummary")) throw new JSONException("Demand reviews are unavailable"); reviewSummary = input.has("reviewSummary") ? new NativeOrderReviewsData.Summary(input.getJSONObject("reviewSummary")) : null; signature = input.toString();
        }
        /**
         * Decodes the part after the first comma on each call and turns bad base64 into
         * JSONException. An empty cover gives an empty array.
         */
        byte[] coverBytes() throws JSONException { try { return cover.isEmpty() ? new byte[0] : Base64.decode(cover.substring(cover.indexOf(',') + 1), Base64.NO_WRAP); } catch (IllegalArgumentException e) { throw new JSONException("Invalid cover bytes"); } }
        /**
         * Example: source en viewed in Chinese gives true, so the header shows the translation.
         */
        boolean translated(boolean chinese) { return translation != null && !translation.source.equals(chinese ? "zh" : "en"); }
        String primaryTitle(boolean chinese) { return translated(chinese) ? translation.title : title; }
        String primaryDescription(boolean chinese) { return translated(chinese) ? translation.description : description; }
        /**
         * Examples: a demand with min 1000 and no max gives From 1,000 USD; both min and max give
         * 1,000–5,000 USD. A product priced 120 with unit / 月 shown in English gives 120 USD /
         * month, and an empty price gives On request.
         */
        String priceText(boolean chinese) {
            if (demand) { String minimum = formatted(min), maximum = formatted(max); return min.isEmpty() || max.isEmpty() ? (!min.isEmpty() ? (chinese ? minimum + " USD 起" : "From " + minimum + " USD") : !max.isEmpty() ? (chinese ? maximum + " USD 以内" : "Up to " + maximum + " USD") : (chinese ? "预算面议" : "Budget negotiable")) : minimum + "–" + maximum + " USD"; }
            if (price.isEmpty()) return chinese ? "按需求报价" : "On request"; String[] zh = {"/ 月", "/ 年", "/ 项目", "/ 件", "按量报价"}; String[] en = {"/ month", "/ year", "/ project", "/ item", "By volume"}; String localized = ""; for (int i = 0; i < zh.length; i++) if (unit.equals(zh[i])) localized = chinese ? zh[i] : en[i]; return price + " USD" + (localized.isEmpty() ? "" : " " + localized);
        }
        /**
         * US grouping with up to three decimals; for example, 1234.5 becomes 1,234.5.
         */
        private static String formatted(String value) { if (value.isEmpty()) return ""; NumberFormat format = NumberFormat.getNumberInstance(Locale.US); format.setMaximumFractionDigits(3); return format.format(Double.parseDouble(value)); }
    }
    /**
     * path is the validated public URL. size fits in an int because it is capped at 12 MiB.
     */
    static final class Asset { final String id, mime, path; final int size; Asset(String id, String mime, String path, int size) { this.id = id; this.mime = mime; this.path = path; this.size = size; } }
    static final class Template { final String[] title; final java.util.List<String[]> labels = new java.util.ArrayList<>();
        /**
         * The template id must be one of three names, and the version is checked but not kept.
         * There must be 1 to 20 fields with unique, non-empty ids. Each label is a zh and en pair.
         */
        Template(JSONObject input) throws JSONException { if (!string(input, "id", 30).matches("company|license|tp")) throw new JSONException("Invalid template"); positive(input.get("version")); title = bilingual(input.getJSONArray("title")); JSONArray fields = input.getJSONArray("fields"); if (fields.length() < 1 || fields.length() > 20) throw new JSONException("Invalid template fields"); Set<String> ids = new HashSet<>();
            for (int i = 0; i < fields.length(); i++) { JSONObject field = fields.getJSONObject(i); String id = string(field, "id", 80); if (id.isEmpty() || !ids.add(id)) throw new JSONException("Invalid template field"); labels.add(bilingual(field.getJSONArray("label"))); } } }
    static final class Translation { final long version; final String source, title, description; Translation(long version, String source, String title, String description) { this.version = version; this.source = source; this.title = title; this.description = description; } }
    /**
     * Lays children left to right and wraps to a new row when the next child would pass the width.
     * gap separates both chips and rows.
     */
    private final class Flow extends ViewGroup { private final int gap; private final List<int[]> slots = new ArrayList<>();
        Flow(int gapDp) { super(activity); gap = dp(gapDp); }
        /**
         * The height spec is ignored, and the height is the sum of the rows. Example: width 300
         * with 120px chips and gap 8 places chips at 0 and 128. The third would end at 376, so it
         * wraps to y = row height + 8.
         */
        @Override protected void onMeasure(int widthSpec, int ignored) { int width = MeasureSpec.getSize(widthSpec), x = 0, y = 0, row = 0; slots.clear();
            for (int i = 0; i < getChildCount(); i++) { View child = getChildAt(i); child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int spacing = x > 0 ? gap : 0; if (x > 0 && x + spacing + child.getMeasuredWidth() > width) { y += row + gap; x = 0; row = 0; spacing = 0; } slots.add(new int[]{x + spacing, y}); x += spacing + child.getMeasuredWidth(); row = Math.max(row, child.getMeasuredHeight()); }
            setMeasuredDimension(width, y + row); }
        /**
         * Uses the positions stored by the last onMeasure, so it relies on measure running with
         * the same children before layout.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { for (int i = 0; i < getChildCount(); i++) { View child = getChildAt(i); int[] slot = slots.get(i); child.layout(slot[0], slot[1], slot[0] + child.getMeasuredWidth(), slot[1] + child.getMeasuredHeight()); } }
    }
    /**
     * A missing key throws from JSONObject.get. A non-string value or one longer than max also
     * throws, naming the key.
     */
    private static String string(JSONObject object, String key, int max) throws JSONException { Object value = object.get(key); if (!(value instanceof String) || ((String) value).length() > max) throw new JSONException("Invalid " + key); return (String) value; }
    /**
     * Accepts only integral numbers from 1 to 2^53 − 1 and rejects Double and Float even when
     * whole. It is used for revision, version and size alike, so each error reads Invalid
     * revision.
     */
    private static long positive(Object value) throws JSONException { if (!(value instanceof Number) || value instanceof Double || value instanceof Float) throw new JSONException("Invalid revision"); long result = ((Number) value).longValue(); if (result < 1 || result > 9007199254740991L) throw new JSONException("Invalid revision"); return result; }
    /**
     * Exactly two non-blank strings of at most 500 characters. Callers read index 0 for Chinese
     * and index 1 for English.
     */
    private static String[] bilingual(JSONArray array) throws JSONException { if (array.length() != 2) throw new JSONException("Invalid bilingual field"); String[] out = new String[2]; for (int i = 0; i < 2; i++) { Object value = array.get(i); if (!(value instanceof String) || ((String) value).trim().isEmpty() || ((String) value).length() > 500) throw new JSONException("Invalid bilingual value"); out[i] = (String) value; } return out; }
    /**
     * Empty means absent and passes. The pattern allows decimals and exponents such as 1e3 but no
     * sign. 1e400 parses to infinity and is rejected, and positive additionally rejects zero.
     */
    private static void amount(String value, boolean positive) throws JSONException { if (value.isEmpty()) return; if (!value.matches("(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?")) throw new JSONException("Invalid amount"); double parsed = Double.parseDouble(value); if (!Double.isFinite(parsed) || parsed < 0 || (positive && parsed <= 0)) throw new JSONException("Invalid amount"); }
}
