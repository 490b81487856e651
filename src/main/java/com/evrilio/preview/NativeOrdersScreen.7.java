package com.evrilio.preview;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    private volatile NativeContactScreen.Identity actor;
    private final Activity activity;
    private volatile boolean closed;
    private final LinearLayout body;
    private final Map<String, View> controls = new LinkedHashMap<>();
    private AlertDialog dialog;
    private final Memory memory;
    private final int muted;
    private final int strong;
    private final int yellow = Color.rgb(252, 213, 53);
    private volatile NativeOrdersData.Order order;
    private boolean painting;
    final NativeOrdersRoute route;
    private volatile boolean returning;
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    private final Set<HttpURLConnection> reading = Collections
            .newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
    private String problem = "";
    private volatile boolean foreground = true;

    private static final class Attempt {
        final NativeContactScreen.Identity actor;
        final String action;
        final String body;
        final String method;
        final String target;
        final Draft draft;
        final NativeResourceDetail.Post offer;
        final String path;
        volatile boolean busy;
        volatile boolean unknown;

        Attempt(String path, String method, JSONObject payload, String target, String action,
                NativeContactScreen.Identity actor, Draft draft, NativeResourceDetail.Post offer) throws JSONException {
            this.path = path;
            this.method = method;
            // The request ID is fixed when the attempt is built, so resubmitting the same Attempt
            // resends an identical body with the same ID. A new Attempt always gets a new ID.
            this.body = new JSONObject(payload.toString())
                    .put("requestId", UUID.randomUUID().toString()).toString();
            this.target = target;
            this.action = action;
            this.actor = actor;
            this.draft = draft;
            this.offer = offer;
        }
    }

    private static final class Draft {
        Attempt attempt;
        int rating;
        boolean reviewConsent;
        NativeOrdersData.Order receipt;
        NativeOrderDeliveryFile.Input deliveryFile;
        NativeOrdersData.EvidenceAttachment evidenceUpload;
        NativeOrdersData.DeliveryAttachment deliveryUpload;
        String quantity = "1";
        String reference = "";
        String notice = "";
        String delivery = "";
        String reviewText = "";
        String evidenceNote = "";
        NativeOrderDeliveryFile.Input evidenceFile;
        final Map<String, String> intake = new LinkedHashMap<>();
    }

    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    static final class DeliveryTicket {
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        final String orderId;
        final long version;
        final NativeOrdersData.DeliveryAttachment asset;

        DeliveryTicket(NativeContactScreen.Identity owner, NativeOrdersData.Order order, NativeOrdersData.DeliveryAttachment asset) {
            this.owner = owner;
            this.orderId = order.id;
            this.version = order.version;
            this.asset = asset;
        }

        boolean matches(NativeContactScreen.Identity identity, NativeOrdersData.Order order) {
            // The ticket only stays valid for the same identity, the same cookie, and the exact
            // order id and version it was made from. Any newer order version turns it stale.
            return identity != null && order != null && owner.same(identity) && owner.cookie.equals(identity.cookie)
                    && orderId.equals(order.id) && version == order.version;
        }
    }

    private boolean backPending;
    private boolean savingDelivery;
    private volatile DeliveryTicket deliverySave;

    public void deliverySaveChosen(String id, Uri target) {
        DeliveryTicket ticket = deliverySave;
        // Picker results for any ticket other than the current one are ignored. A null target
        // means the user cancelled, so the ticket is simply dropped.
        if (ticket == null || !ticket.id.equals(id)) return;
        if (target == null) {
            deliverySave = null;
            return;
        }
        // The screen may have changed while the picker was open. When the save can no longer go
        // ahead, the chosen document is discarded rather than left empty.
        if (!NativeOrderDeliveryFile.destination(target) || closed || returning || !foreground || busy()
                || !ticket.matches(actor, order)) {
            deliverySave = null;
            NativeOrderDeliveryFile.discard(activity, target);
            return;
        }
        savingDelivery = true;
        paint();
        notice(copy("正在下载附件…", "Downloading attachment…"), false);
        reads.execute(() -> {
            byte[] bytes = null;
            boolean complete = false;
            try {
                readDeliveryForSave(ticket);
                HttpURLConnection connection = deliveryConnection(ticket, "GET", ticket.asset.url);
                try {
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) throw new Failure(status, "missing_delivery_attachment");
                    // The response must match the ticket exactly, with the same MIME type and the
                    // same declared length. Any drift aborts the save before the body is read.
                    if (!ticket.asset.mime.equals(connection.getContentType())
                            || connection.getContentLengthLong() != ticket.asset.size) {
                        throw new IOException("Changed attachment metadata");
                    }
                    // Reading stops at 5 * 1024 * 1024 = 5,242,880 bytes, and the ticket is
                    // rechecked while it streams.
                    bytes = NativeOrderDeliveryFile.read(connection.getInputStream(), 5 * 1024 * 1024,
                            () -> requireDeliverySave(ticket));
                    // A short or long body is rejected even when the header length matched.
                    if (bytes.length != ticket.asset.size) throw new IOException("Changed attachment size");
                } finally {
                    // The connection is removed from the tracked set and disconnected whether or
                    // not the read succeeded.
                    reading.remove(connection);
                    connection.disconnect();
                }
                readDeliveryForSave(ticket);
                NativeOrderDeliveryFile.write(activity.getContentResolver().openOutputStream(target, "wt"), bytes,
                        () -> requireDeliverySave(ticket));
                verify(ticket.owner, true);
                requireDeliverySave(ticket);
                // The downloaded bytes are zeroed once written, and also on every failure path
                // below.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                complete = true;
            } catch (Exception ignored) {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                NativeOrderDeliveryFile.discard(activity, target);
            } catch (Throwable error) {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                NativeOrderDeliveryFile.discard(activity, target);
                throw error;
            }
            boolean succeeded = complete;
            post(() -> {
                savingDelivery = false;
                if (deliverySave == ticket) deliverySave = null;
                // The outcome is shown only if this screen still shows the same order version for
                // the same signed-in cookie. Otherwise it is dropped silently.
                if (closed || returning || !foreground || !ticket.matches(actor, order)
                        || !ticket.owner.cookie.equals(cookie())) return;
                paint();
                notice(copy(succeeded ? "附件已保存。" : "附件未能保存，请重试。",
                        succeeded ? "Attachment saved." : "Attachment could not be saved. Try again."), false);
            });
        });
    }

    private void draftField(String label, String hint, String key, int max, boolean wide, Consumer<String> save) {
        TextView title = text(label, 13f, 600, strong, 18.2f);
        // The logo intake field gets a URI keyboard. Wide fields are multi-line, and all other
        // fields capitalise sentences.
        EditText field = input(hint, (key.equals("intake:logo") ? InputType.TYPE_TEXT_VARIATION_URI
                : wide ? InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) | InputType.TYPE_CLASS_TEXT, max);
        field.setSingleLine(!wide);
        if (wide) {
            field.setMinLines(3);
            field.setGravity(Gravity.TOP | Gravity.START);
        }
        field.setId(View.generateViewId());
        title.setLabelFor(field.getId());
        add(body, title, 12);
        bindInput(field, key);
        // Fields stay read-only while an attempt is pending, so the draft cannot change under an
        // unconfirmed request.
        field.setEnabled(pending() == null);
        add(body, field, 6);
        field.addTextChangedListener(watcher(() -> {
            // Text set by paint() must not be written back into the draft or clear its notice.
            if (painting || closed) return;
            save.accept(field.getText().toString());
            draft().notice = "";
        }));
    }

    private void invalid(String key, String message) {
        notice(message, false);
        View view = controls.get(key);
        if (view != null) view.requestFocus();
    }

    private boolean canFulfill(String phase) {
        if (order == null || order.fulfillment == null || pending() != null) return false;
        NativeOrdersData.Fulfillment fulfillment = order.fulfillment;
        // Each phase requires a specific role, order status and server flag. An unknown phase is
        // never allowed.
        return phase.equals("submit-intake") ? order.role.equals("buyer") && order.status.equals("confirmed")
                && fulfillment.canSubmitIntake
                : phase.equals("record-delivery") ? order.role.equals("seller") && order.status.equals("confirmed")
                && fulfillment.canRecordDelivery
                : phase.equals("accept") ? order.role.equals("buyer") && order.status.equals("delivered")
                && fulfillment.canAccept
                : phase.equals("review") && order.role.equals("buyer") && order.status.equals("completed")
                && fulfillment.canReview;
    }

    private void fulfill(String phase, JSONObject payload) throws JSONException {
        if (!canFulfill(phase)) return;
        // The payload is modified in place. expectedVersion lets the server refuse the change if
        // the order has moved on.
        start("PUT", "/api/ops/orders/" + order.id, payload.put("action", phase)
                .put("expectedVersion", order.version), phase, null);
    }

    private CheckBox consent(String text) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextColor(strong);
        box.setTextSize(14f);
        box.setMinHeight(dp(44));
        box.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{yellow, muted}
        ));
        // The consent box is not restored from saved view state, so consent must be given again
        // each time the dialog opens.
        box.setSaveEnabled(false);
        return box;
    }

    private void confirmAcceptance() {
        if (!canFulfill("accept")) return;
        CheckBox consent = consent(copy("我已核对本次交付内容。", "I have checked this delivery."));
        LinearLayout view = column();
        view.setPadding(dp(24), dp(8), dp(24), 0);
        view.addView(consent);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("确认验收", "Accept delivery"))
                .setView(view)
                .setNegativeButton(copy("取消", "Cancel"), (value, button) -> {
                })
                .setPositiveButton(copy("确认验收", "Accept delivery"), (value, button) -> {
                    // The button is also disabled until the box is checked. This check covers a
                    // click arriving in any other state.
                    if (consent.isChecked()) try {
                        fulfill("accept", new JSONObject().put("confirm", true));
                    } catch (JSONException error) {
                        throw new IllegalStateException(error);
                    }
                })
                .create();
        dialog.setOnDismissListener(value -> dialog = null);
        dialog.show();
        // getButton returns the button only after show(), so it must come after the call above.
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        accept.setEnabled(false);
        consent.setOnCheckedChangeListener((value, checked) -> accept.setEnabled(checked));
    }

    private void chooseRating(Draft draft, TextView chosen) {
        if (pending() != null) return;
        String[] values = {"5 / 5", "4 / 5", "3 / 5", "2 / 5", "1 / 5"};
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("评分", "Rating"))
                .setSingleChoiceItems(values, draft.rating == 0 ? -1 : 5 - draft.rating, (value, index) -> {
                    draft.rating = 5 - index;
                    // Changing the rating withdraws earlier consent, because consent covered the
                    // old rating.
                    draft.reviewConsent = false;
                    chosen.setText(draft.rating + " / 5");
                    chosen.setContentDescription(copy("评分：", "Rating: ") + chosen.getText());
                    value.dismiss();
                })
                .setNegativeButton(copy("取消", "Cancel"), (value, button) -> {
                })
                .create();
        dialog.setOnDismissListener(value -> dialog = null);
        dialog.show();
    }

    private void previewReview(Draft draft) {
        if (!canFulfill("review")) return;
        String review = NativeContactRules.trim(draft.reviewText);
        if (draft.rating < 1 || draft.rating > 5) {
            invalid("review-rating", copy("请选择 1 至 5 星评分。", "Choose a rating from 1 to 5."));
            return;
        }
        if (review.isEmpty() || review.length() > 1000 || review.indexOf('\0') >= 0) {
            invalid("review-text", copy("请填写评价，最多 1,000 字。", "Enter a review, up to 1,000 characters."));
            return;
        }
        // The rating and trimmed text are captured now, so the request sends exactly what the
        // preview showed.
        int rating = draft.rating;
        LinearLayout view = column();
        view.setPadding(dp(24), dp(8), dp(24), 0);
        add(view, text(rating + " / 5", 16f, 650, strong, 22f), 0);
        add(view, text(review, 14f, 400, strong, 21f), 10);
        CheckBox consent = consent(copy("我允许匿名展示此评分和文字。",
                "I allow this rating and text to be displayed anonymously."));
        consent.setChecked(draft.reviewConsent);
        add(view, consent, 12);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("公开评价预览", "Public review preview"))
                .setView(scroll)
                .setNegativeButton(copy("返回修改", "Edit review"), (value, button) -> {
                })
                .setPositiveButton(copy("提交评价", "Submit review"), (value, button) -> {
                    if (consent.isChecked()) try {
                        fulfill("review", new JSONObject().put("rating", rating).put("text", review)
                                .put("consent", true));
                    } catch (JSONException error) {
                        throw new IllegalStateException(error);
                    }
                })
                .create();
        dialog.setOnDismissListener(value -> dialog = null);
        dialog.show();
        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.setEnabled(consent.isChecked());
        consent.setOnCheckedChangeListener((value, checked) -> {
            draft.reviewConsent = checked;
            submit.setEnabled(checked);
        });
    }

    private void start(String method, String path, JSONObject payload, String action,
            NativeResourceDetail.Post offer) throws JSONException {
        // Nothing starts without a signed-in account that memory still recognises, or while
        // another attempt is pending.
        if (actor == null || actor.account.isEmpty() || !memory.matches(actor) || returning
                || pending() != null) return;
        Attempt attempt = new Attempt(path, method, payload, route.entity, action, actor, draft(), offer);
        // The attempt is kept on the draft so a retry can reuse it, with the same request ID.
        draft().attempt = attempt;
        submit(attempt);
    }

    private void submit(Attempt attempt) {
        // busy blocks a second send of the same attempt until the first finishes.
        if (closed || returning || attempt.busy || actor == null || !actor.same(attempt.actor)
                || !memory.matches(attempt.actor)) return;
        attempt.busy = true;
        backPending = false;
        paint();
        notice(copy("正在提交…", "Submitting…"), false);
        writes.execute(() -> {
            String result = "";
            // The outcome is treated as unknown until proven otherwise. prepared records that the
            // pre-send check passed, so the request may have left the device.
            boolean unknown = true;
            boolean prepared = false;
            NativeOrdersData.Order result_order = null;
            try {
                verify(attempt.actor, true);
                prepared = true;
                JSONObject response = json(attempt.path, attempt.method, attempt.actor, attempt.body, true);
                // A create response carries the new order id. Every other action refers to the
                // route's entity.
                result_order = NativeOrdersData.Order.parse(response, attempt.action.equals("create")
                        ? response.getJSONObject("order").getString("id") : attempt.target);
                JSONObject sent = new JSONObject(attempt.body);
                // A create receipt must echo the publication, revision and quantity that were
                // sent, with this user as buyer.
                if (attempt.action.equals("create")
                        && (!result_order.role.equals("buyer")
                        || !result_order.snapshot.publicationId.equals(sent.getString("publicationId"))
                        || result_order.snapshot.revision != sent.getLong("publicationRevision")
                        || result_order.quantity != sent.getInt("quantity"))) {
                    throw new JSONException("Wrong creation receipt");
                }
                if (attempt.action.matches("confirm-payment|submit-intake|record-delivery|accept|review"))
                    validateFulfillmentReceipt(result_order, attempt.action, sent);
                if (attempt.action.equals("submit-evidence")) validateEvidenceReceipt(result_order, sent);
                // The identity is checked again after the response so a sign-out during the
                // request is not reported as success.
                verify(attempt.actor, true);
                unknown = false;
            } catch (Failure error) {
                result = error.code.isEmpty() ? "http_" + error.status : error.code;
                // Once the request may have been sent, only a definite client rejection settles it.
                unknown = prepared && (result_order != null || error.status < 400 || error.status >= 500
                        || error.status == 408 || error.status == 429);
            } catch (IOException | JSONException ignored) {
                result = "unknown_result";
                // A failure before sending is definite. A failure afterwards may hide a request
                // the server applied.
                unknown = prepared;
            }
            boolean confirmed = !unknown;
            String finalResult = result;
            NativeOrdersData.Order finalResultOrder = result_order;
            activity.runOnUiThread(() -> {
                attempt.busy = false;
                attempt.unknown = !confirmed;
                if (!memory.matches(attempt.actor)) return;
                // A changed cookie or an authentication failure wipes private state instead of
                // showing the result.
                if (!attempt.actor.cookie.equals(cookie()) || finalResult.equals("sign_in_required")
                        || finalResult.equals("http_401") || finalResult.equals("http_403")) {
                    if (closed) return;
                    clearPrivate();
                    problem = "sign_in_required";
                    paint();
                    notice(errorMessage("sign_in_required"), false);
                    return;
                }
                // The attempt is kept only when its outcome is unknown, so a retry resends the
                // identical body.
                if (confirmed) attempt.draft.attempt = null;
                // Success requires both a parsed order and no error code. A failed receipt check
                // leaves the draft intact.
                if (finalResultOrder != null && finalResult.isEmpty()) {
                    attempt.draft.receipt = finalResultOrder;
                    attempt.draft.notice = successMessage(attempt.action);
                    if (attempt.action.equals("submit-evidence")) {
                        attempt.draft.reference = "";
                        attempt.draft.evidenceFile = null;
                        attempt.draft.evidenceUpload = null;
                        attempt.draft.evidenceNote = "";
                    }
                    if (attempt.action.equals("submit-intake")) attempt.draft.intake.clear();
                    if (attempt.action.equals("record-delivery")) {
                        attempt.draft.delivery = "";
                        attempt.draft.deliveryFile = null;
                        attempt.draft.deliveryUpload = null;
                    }
                    if (attempt.action.equals("review")) {
                        attempt.draft.rating = 0;
                        attempt.draft.reviewText = "";
                        attempt.draft.reviewConsent = false;
                    }
                } else attempt.draft.notice = confirmed ? errorMessage(finalResult)
                        : copy("提交结果尚未确认，请同号重试。草稿已保留。",
                        "Submission is not confirmed. Retry the same request. Your draft is retained.");
                // If the user has left this order or screen, only the shared change listener is
                // told.
                if (closed || actor == null || !actor.same(attempt.actor) || !foreground || returning) {
                    if (memory.changed != null) memory.changed.run();
                    return;
                }
                if (finalResultOrder != null && finalResult.isEmpty()) {
                    if (attempt.action.equals("create")) {
                        backPending = false;
                        action("open-order", finalResultOrder.id);
                        return;
                    }
                    // A receipt older than the order already shown is not allowed to replace it.
                    if (order == null || finalResultOrder.version >= order.version) order = finalResultOrder;
                    paint();
                    notice(attempt.draft.notice, false);
                    // A back request made during the submission is carried out only after success.
                    if (backPending) {
                        backPending = false;
                        action("back", null);
                    }
                    publishState();
                } else {
                    backPending = false;
                    paint();
                    notice(attempt.draft.notice, false);
                    // These rejections mean the local order is out of date, so it is reloaded.
                    if (confirmed && (finalResult.equals("revision_conflict") || finalResult.equals("invalid_transition")
                            || finalResult.equals("offer_unavailable") || finalResult.equals("forbidden")
                            || finalResult.equals("purchase_unconfirmed") || finalResult.equals("aftercare_open"))) {
                        load(false);
                    }
                }
            });
        });
    }
}
