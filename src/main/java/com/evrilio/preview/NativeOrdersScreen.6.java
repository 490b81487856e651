package com.evrilio.preview;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    private static final int DELIVERY_LIMIT = 1000;

    static final class DeliveryTicket {
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        final String orderId;
        final long version;
        final NativeOrdersData.DeliveryAttachment asset;

        DeliveryTicket(NativeContactScreen.Identity owner, NativeOrdersData.Order order,
                NativeOrdersData.DeliveryAttachment asset) {
            this.owner = owner;
            this.orderId = order.id;
            this.version = order.version;
            this.asset = asset;
        }

        /**
         * A ticket stays valid only while the same actor with the same cookie views the same order
         * at the same version; any change retires work started with it.
         */
        boolean matches(NativeContactScreen.Identity actor, NativeOrdersData.Order visibleOrder) {
            return actor != null && visibleOrder != null && owner.same(actor)
                    && owner.cookie.equals(actor.cookie)
                    && orderId.equals(visibleOrder.id)
                    && version == visibleOrder.version;
        }
    }

    private static final class Draft {
        Attempt attempt;
        NativeOrderDeliveryFile.Input deliveryFile;
        NativeOrdersData.DeliveryAttachment deliveryUpload;
        NativeOrderDeliveryFile.Input evidenceFile;
        NativeOrdersData.EvidenceAttachment evidenceUpload;
        int rating;
        NativeOrdersData.Order receipt;
        boolean reviewConsent;
        String quantity = "1";
        String reference = "";
        String notice = "";
        String delivery = "";
        String reviewText = "";
        String evidenceNote = "";
        final Map<String, String> intake = new LinkedHashMap<>();
    }

    /** Server rejection carrying the HTTP status and the error code from the response body. */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private final Activity activity;
    private final Uri origin;
    final NativeOrdersRoute route;
    private final Listener listener;
    private final LinearLayout body;
    private final Memory memory;

    /**
     * Separate single-thread executors: reads run one at a time, as do writes, and a slow read
     * never delays an upload.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    private final Set<HttpURLConnection> reading = Collections.newSetFromMap(
            new ConcurrentHashMap<HttpURLConnection, Boolean>());
    private final int strong;
    private volatile NativeOrdersData.Order order;
    private volatile NativeContactScreen.Identity actor;
    private volatile DeliveryTicket deliveryPicker;
    private volatile DeliveryTicket deliverySave;
    private boolean deliveryFeature;
    private boolean readingDelivery;
    private boolean uploadingDelivery;
    private volatile boolean foreground = true;
    private volatile boolean returning;
    private volatile boolean closed;

    private void paintFulfillment() {
        NativeOrdersData.Fulfillment item = order.fulfillment;
        if (item == null) return;
        heading(copy("交付与验收", "Delivery and acceptance"));
        if (item.delivery != null) {
            fact(copy("交付提交时间", "Delivery submitted"), date(item.delivery.at));
            note(item.delivery.text);
            if (order.deliveryAttachment != null) {
                control(copy("下载交付附件", "Download delivery attachment"), "delivery-download",
                        false, this::chooseDeliverySave);
            }
            if (item.acceptedAt != null) fact(copy("验收时间", "Accepted"), date(item.acceptedAt));
            else if (item.canAccept) control(copy("确认验收", "Accept delivery"), "accept", true,
                    this::confirmAcceptance);
            else if (item.aftercareOpen) note(copy("售后协调中，记录协调结果后可继续验收。",
                    "A case is open. You can accept delivery after an outcome is recorded."));
        } else if (item.canRecordDelivery) {
            Draft item2 = draft();
            draftField(copy("交付说明", "Delivery notes"), item2.delivery,
                    "delivery", DELIVERY_LIMIT, true, value -> item2.delivery = value);
            deliveryAttachmentField(item2);
            control(copy("提交交付", "Submit delivery"), "record-delivery", true,
                    () -> recordDelivery(item2));
        } else note(copy("卖家提交后，可在这里核对交付内容。",
                "The delivery will appear here for review once it is recorded."));

        heading(copy("订单评价", "Order review"));
        if (item.review != null) {
            fact(copy("展示许可", "Display permission"),
                    copy("允许匿名展示", "Anonymous display permitted"));
            fact(copy("评分", "Rating"), item.review.rating + " / 5");
            note(item.review.text);
            fact(copy("提交时间", "Submitted"), date(item.review.at));
        } else if (item.canReview) {
            Draft item3 = draft();
            add(body, text(copy("评分", "Rating"), 13, 600, strong, 18.2f), 12);
            TextView item4 = button(item3.rating == 0 ? copy("请选择评分", "Choose a rating")
                    : item3.rating + " / 5", false);
            bind(item4, "review-rating", copy("评分：", "Rating: ") + item4.getText(),
                    () -> chooseRating(item3, item4));
            add(body, item4, 6);
            draftField(copy("评价内容", "Review text"), item3.reviewText, "review-text",
                    DELIVERY_LIMIT, true, value -> {
                        item3.reviewText = value;
                        // Any edit withdraws consent, so the public preview must be confirmed
                        // again.
                        item3.reviewConsent = false;
                    });
            control(copy("核对公开评价", "Review public content"), "submit-review", true,
                    () -> previewReview(item3));
        } else {
            note(copy(item.aftercareOpen ? "售后协调中，暂不能提交评价。"
                    : "验收完成后可提交评价。", item.aftercareOpen
                    ? "Reviews are unavailable while the case is open."
                    : "You can leave a review after accepting delivery."));
        }
    }

    private void deliveryAttachmentField(Draft item) {
        if (deliveryFeature && order.deliveryAttachmentFields) control(copy("添加私有附件（选填）",
                "Add a private attachment (optional)"), "delivery-attachment", false, () -> {
            if (!canFulfill("record-delivery") || busy()) return;
            deliveryPicker = new DeliveryTicket(actor, order, null);
            // The keyboard is hidden before the system picker opens over this screen.
            hideKeyboard();
            listener.chooseDeliveryAttachment(deliveryPicker.id);
        });
        if (item.deliveryFile != null) {
            note(item.deliveryUpload == null ? item.deliveryFile.name : item.deliveryUpload.name);
            control(copy("移除附件", "Remove attachment"), "delivery-attachment-clear",
                    false, () -> {
                        // Removal is blocked while an action is pending or a read or upload is
                        // running.
                        if (pending() != null || busy()) return;
                        // Clearing the picker ticket makes any result still pending from the
                        // picker be ignored.
                        deliveryPicker = null;
                        item.deliveryFile = null;
                        item.deliveryUpload = null;
                        paint();
                    });
        }
        if (deliveryFeature && order.deliveryAttachmentFields) {
            note(copy("支持 PDF、JPG、PNG、WebP，最多 5 MB。",
                    "PDF, JPG, PNG or WebP, up to 5 MB."));
        }
    }

    /**
     * Run before and after every network step, so work started for an older order version, another
     * account or a closed screen stops instead of applying its result.
     */
    private void requireDelivery(DeliveryTicket ticket) throws IOException {
        if (closed || returning || Thread.currentThread().isInterrupted()
                || !ticket.matches(actor, order) || !memory.matches(ticket.owner)
                || !ticket.owner.cookie.equals(cookie()) || !route.entity.equals(ticket.orderId)) {
            throw new IOException("Retired delivery document");
        }
    }

    public void deliveryFileChosen(String requestId, Uri selected) {
        DeliveryTicket ticket = deliveryPicker;
        // Only the result for the picker request currently outstanding is accepted; clearing the
        // field consumes it, so a repeated or late callback is ignored.
        if (ticket == null || !ticket.id.equals(requestId)) return;
        deliveryPicker = null;
        if (selected == null || !foreground || busy() || pending() != null
                || !canFulfill("record-delivery") || !deliveryFeature || !ticket.matches(actor, order)) {
            return;
        }
        readingDelivery = true;
        paint();
        notice(copy("正在读取附件…", "Reading attachment…"), false);
        reads.execute(() -> {
            NativeOrderDeliveryFile.Input file = null;
            String message = "";
            try {
                requireDelivery(ticket);
                verify(ticket.owner, false);
                NativeOrdersData.Order latest = NativeOrdersData.Order.parse(json("/api/ops/orders/"
                        + ticket.orderId, "GET", ticket.owner, null, false), ticket.orderId);
                // The order is re-read on the server before the file is read; a version bump or
                // lost seller rights rejects the file.
                if (latest.version != ticket.version || !latest.role.equals("seller")
                        || latest.fulfillment == null || !latest.fulfillment.canRecordDelivery
                        || !latest.deliveryAttachmentFields) {
                    throw new IOException("Changed delivery order");
                }
                // The callback rechecks the ticket during the read and stops it when the screen
                // leaves the foreground.
                file = NativeOrderDeliveryFile.read(activity, selected,
                        () -> {
                            requireDelivery(ticket);
                            if (!foreground) throw new IOException("Paused document read");
                        });
                verify(ticket.owner, false);
            } catch (Exception ignored) {
                message = copy("请选择有效的 PDF、JPG、PNG 或 WebP，最多 5 MB。",
                        "Choose a valid PDF, JPG, PNG or WebP file up to 5 MB.");
            }
            NativeOrderDeliveryFile.Input read = file;
            String finalMessage = message;
            post(() -> {
                // The busy flag is cleared before the staleness checks so a discarded result
                // cannot leave the screen stuck in reading state.
                readingDelivery = false;
                if (closed || !foreground || returning
                        || !ticket.matches(actor, order)
                        || !memory.matches(ticket.owner)
                        || !ticket.owner.cookie.equals(cookie())) return;
                // On failure the previous file stays in the draft and only the message is shown.
                if (read != null) {
                    draft().deliveryFile = read;
                    draft().deliveryUpload = null;
                }
                paint();
                notice(finalMessage, false);
            });
        });
    }

    private void recordDelivery(Draft item) {
        if (!canFulfill("record-delivery") || busy()) return;
        String text = NativeContactRules.trim(item.delivery);
        // indexOf(0) rejects text containing a NUL character; the limit applies after trimming.
        if (text.isEmpty() || text.length() > DELIVERY_LIMIT || text.indexOf(0) >= 0) {
            invalid("delivery", copy("请填写交付说明，最多 1,000 字。",
                    "Enter delivery notes, up to 1,000 characters."));
            return;
        }
        if (item.deliveryFile != null && (!deliveryFeature || !order.deliveryAttachmentFields)) {
            notice(copy("附件上传暂不可用。附件已保留，请重试。",
                    "Attachment upload is unavailable. Your file is kept. Try again."), false);
            return;
        }
        // A chosen file is uploaded first; the delivery itself is recorded only after the server
        // confirms the attachment.
        if (item.deliveryFile != null && item.deliveryUpload == null) {
            if (!(deliveryFeature && order.deliveryAttachmentFields)) {
                notice(copy("附件上传暂不可用。附件已保留，请重试。",
                        "Attachment upload is unavailable. Your file is kept. Try again."), false);
                return;
            }
            DeliveryTicket ticket = new DeliveryTicket(actor, order, null);
            NativeOrderDeliveryFile.Input file = item.deliveryFile;
            uploadingDelivery = true;
            paint();
            notice(copy("正在上传附件…", "Uploading attachment…"), false);
            writes.execute(() -> {
                NativeOrdersData.DeliveryAttachment upload = null;
                String message = "";
                try {
                    requireDelivery(ticket);
                    verify(ticket.owner, true);
                    NativeOrdersData.Order latest = NativeOrdersData.Order.parse(json("/api/ops/orders/"
                            + ticket.orderId, "GET", ticket.owner, null, true), ticket.orderId);
                    if (latest.version != ticket.version || !latest.role.equals("seller")
                            || latest.fulfillment == null
                            || !latest.fulfillment.canRecordDelivery) {
                        // Reported as a revision conflict, so the handler below reloads the order.
                        throw new Failure(409, "revision_conflict");
                    }
                    upload = uploadDelivery(ticket, file);
                    verify(ticket.owner, true);
                    requireDelivery(ticket);
                } catch (Failure failed) {
                    // An empty server code falls back to the status, e.g. 413 becomes "http_413".
                    message = errorMessage(failed.code.isEmpty()
                            ? "http_" + failed.status : failed.code);
                } catch (Exception ignored) {
                    message = copy("附件尚未确认上传。文件已保留，请重试。",
                            "Attachment upload is not confirmed. Your file is kept. Try again.");
                }
                NativeOrdersData.DeliveryAttachment finalUpload = upload;
                String finalMessage = message;
                post(() -> {
                    uploadingDelivery = false;
                    // Drops the result if the user removed or replaced the file during the upload,
                    // since the identity check on file means the receipt belongs to a different
                    // draft.
                    if (closed || returning || !ticket.matches(actor, order)
                            || !memory.matches(ticket.owner)
                            || !ticket.owner.cookie.equals(cookie())
                            || item.deliveryFile != file) return;
                    // The receipt is stored even when the screen is in the background, so a later
                    // submit sends its id instead of uploading the same bytes again.
                    if (finalUpload != null && finalMessage.isEmpty())
                        item.deliveryUpload = finalUpload;
                    if (!foreground) return;
                    paint();
                    if (finalUpload != null && finalMessage.isEmpty()) {
                        // Re-entering with deliveryUpload set skips the upload branch and submits
                        // the notes with attachmentId, making delivery a two-phase submit.
                        recordDelivery(item);
                    } else {
                        notice(finalMessage, false);
                        if (finalMessage.equals(errorMessage("revision_conflict"))) load(false);
                    }
                });
            });
            return;
        }
        try {
            JSONObject body = new JSONObject().put("text", text);
            if (item.deliveryUpload != null)
                body.put("attachmentId", item.deliveryUpload.id);
            fulfill("record-delivery", body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpURLConnection deliveryConnection(DeliveryTicket ticket,
            String method, String path) throws IOException {
        requireDelivery(ticket);
        HttpURLConnection item = (HttpURLConnection) new URL(origin.toString()
                .replaceAll("/$", "") + path).openConnection();
        // Registered in reading for the life of the request; callers remove it in their finally
        // block.
        reading.add(item);
        // Redirects are not followed, so the status and body come from this origin, which also
        // received the cookie and session headers.
        item.setInstanceFollowRedirects(false);
        item.setUseCaches(false);
        item.setConnectTimeout(8000);
        item.setReadTimeout(12000);
        item.setRequestMethod(method);
        // Identity encoding keeps the response bytes unchanged for the size-capped read.
        item.setRequestProperty("Accept-Encoding", "identity");
        item.setRequestProperty("Cookie", ticket.owner.cookie);
        item.setRequestProperty("X-No1-Account", ticket.owner.account);
        item.setRequestProperty("X-No1-Session", ticket.owner.session);
        return item;
    }

    private NativeOrdersData.DeliveryAttachment uploadDelivery(DeliveryTicket ticket,
            NativeOrderDeliveryFile.Input file) throws IOException, JSONException {
        HttpURLConnection item = deliveryConnection(ticket, "POST",
                "/api/ops/orders/" + ticket.orderId + "/delivery/attachment");
        try {
            item.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
            item.setRequestProperty("Content-Type", file.mime);
            item.setRequestProperty("X-No1-File-Name", Uri.encode(file.name));
            item.setDoOutput(true);
            // The declared length is the exact byte count, so the stream must receive exactly
            // file.bytes.length bytes.
            item.setFixedLengthStreamingMode(file.bytes.length);
            NativeOrderDeliveryFile.write(item.getOutputStream(), file.bytes,
                    () -> requireDelivery(ticket));
            int status = item.getResponseCode();
            // Error statuses still carry a JSON body with a code, read from the error stream.
            InputStream stream = status >= 400 ? item.getErrorStream() : item.getInputStream();
            String type = item.getContentType();
            // A non-JSON response fails even for error statuses, so it becomes the generic upload
            // message rather than a Failure.
            if (type == null || !type.toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) {
                throw new IOException("Invalid upload response");
            }
            JSONObject body = new JSONObject(new String(
                    NativeOrderDeliveryFile.read(stream, 32768,
                            () -> requireDelivery(ticket)), StandardCharsets.UTF_8));
            // Only 200 counts as success; any other status, 2xx included, becomes a Failure.
            if (status == 200) {
                if (!Boolean.TRUE.equals(body.opt("ok")))
                    throw new IOException("Invalid upload result");
                NativeOrdersData.DeliveryAttachment receipt = new NativeOrdersData.DeliveryAttachment(
                        body.getJSONObject("asset"), null);
                // The receipt must echo the sent type and byte count, otherwise the upload is
                // treated as unconfirmed.
                if (!file.mime.equals(receipt.mime) || file.bytes.length != receipt.size)
                    throw new JSONException("Changed upload receipt");
                return receipt;
            }
            throw new Failure(status, body.optString("code", ""));
        } finally {
            reading.remove(item);
            item.disconnect();
        }
    }

    private void chooseDeliverySave() {
        // Only one save runs at a time; the role must match buyer or seller in full.
        if (busy() || deliverySave != null || order == null
                || order.deliveryAttachment == null || !order.role.matches("buyer|seller")
                || actor == null || !actor.cookie.equals(cookie())) return;
        // The ticket keeps the attachment it was started for, so a replaced attachment retires the
        // save.
        deliverySave = new DeliveryTicket(actor, order, order.deliveryAttachment);
        hideKeyboard();
        listener.saveDeliveryAttachment(deliverySave.id, deliverySave.asset.name,
                deliverySave.asset.mime);
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void requireDeliverySave(DeliveryTicket ticket) throws IOException {
        requireDelivery(ticket);
        // Beyond the delivery checks, a save is valid only in the foreground, while it is still
        // the current save and while the order still shows the same attachment.
        if (!foreground || deliverySave != ticket || order.deliveryAttachment == null
                || !ticket.asset.same(order.deliveryAttachment)) {
            throw new IOException("Retired delivery save");
        }
    }

    private void readDeliveryForSave(DeliveryTicket ticket)
            throws IOException, JSONException {
        requireDeliverySave(ticket);
        verify(ticket.owner, true);
        NativeOrdersData.Order latest = NativeOrdersData.Order.parse(json("/api/ops/orders/"
                + ticket.orderId, "GET", ticket.owner, null, true), ticket.orderId);
        // Checked against a fresh server copy of the order; requireDeliverySave runs again
        // afterwards because the screen may have changed during the request.
        if (latest.version != ticket.version || !latest.role.matches("buyer|seller")
                || !ticket.asset.same(latest.deliveryAttachment)) {
            throw new IOException("Changed delivery attachment");
        }
        requireDeliverySave(ticket);
    }

}
