package com.evrilio.preview;
import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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

@SuppressWarnings("deprecation")
final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    private static final class Draft {
        final Map<String, String> intake = new LinkedHashMap<>();
        NativeOrderDeliveryFile.Input evidenceFile;
        NativeOrdersData.EvidenceAttachment evidenceUpload;
        NativeOrderDeliveryFile.Input deliveryFile;
        NativeOrdersData.DeliveryAttachment deliveryUpload;
        String quantity = "1", reference = "", notice = "";
        String evidenceNote = "", delivery = "";
        NativeOrdersData.Order receipt;
        int rating;
        boolean reviewConsent;
        String reviewText = "";
        Attempt attempt;
    }

    private static final class Attempt {
        final String path, method, body, target, action;
        final NativeResourceDetail.Post offer;
        final NativeContactScreen.Identity actor;
        final Draft draft;
        volatile boolean busy, unknown;

        Attempt(String path, String method, JSONObject object, String target, String action, NativeContactScreen.Identity actor, Draft draft, NativeResourceDetail.Post offer) throws JSONException {
            this.path = path;
            this.method = method;
            this.body = new JSONObject(object.toString()).put("requestId", UUID.randomUUID().toString()).toString();
            this.target = target;
            this.action = action;
            this.actor = actor;
            this.draft = draft;
            this.offer = offer;
        }
    }

    static final class EvidenceTicket {
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        final String orderId;
        final long version, attempt;
        final NativeOrdersData.EvidenceAttachment asset;

        EvidenceTicket(NativeContactScreen.Identity owner, NativeOrdersData.Order order, NativeOrdersData.EvidenceAttachment asset) {
            this.owner = owner;
            orderId = order.id;
            version = order.version;
            attempt = order.evidence == null ? 0 : order.evidence.attempt;
            this.asset = asset;
        }

        boolean matches(NativeContactScreen.Identity actor, NativeOrdersData.Order currentOrder) {
            return actor != null && currentOrder != null
                && owner.same(actor) && owner.cookie.equals(actor.cookie)
                && orderId.equals(currentOrder.id) && version == currentOrder.version
                && attempt == (currentOrder.evidence == null ? 0 : currentOrder.evidence.attempt);
        }
    }

    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private final Activity activity;
    final NativeOrdersRoute route;
    private final Listener listener;
    private final Memory memory;
    private final ExecutorService reads = Executors.newSingleThreadExecutor(), writes = Executors.newSingleThreadExecutor();
    private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Uri origin;
    private volatile NativeContactScreen.Identity actor;
    private volatile NativeOrdersData.Order order;
    private boolean savingEvidence, uploadingEvidence;
    private volatile EvidenceTicket evidenceSave;
    private volatile boolean closed, returning;
    private volatile boolean foreground = true;

    private void recordEvidence(Draft current) {
        if (!canSubmitEvidenceFile() || busy()) return;
        String note = NativeContactRules.trim(current.evidenceNote);
        if (note.length() > 1000 || note.indexOf('\u0000') >= 0) {
            invalid("evidence-note", copy("付款说明最多 1,000 字。", "Payment notes may contain up to 1,000 characters."));
            return;
        }
        if (current.evidenceFile == null) {
            invalid("evidence-attachment", copy("请选择付款凭证。", "Choose payment evidence."));
            return;
        }
        if (current.evidenceUpload != null) {
            try {
                start("PUT", "/api/ops/orders/" + order.id,
                    new JSONObject().put("action", "submit-evidence").put("expectedVersion", order.version)
                        .put("attachmentId", current.evidenceUpload.id).put("note", note),
                    "submit-evidence", null);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            return;
        }
        EvidenceTicket ticket = new EvidenceTicket(actor, order, null);
        NativeOrderDeliveryFile.Input input = current.evidenceFile;
        uploadingEvidence = true;
        paint();
        notice(copy("正在上传凭证…", "Uploading payment evidence…"), false);
        writes.execute(() -> {
            NativeOrdersData.EvidenceAttachment asset = null;
            String failure = "";
            try {
                requireEvidence(ticket);
                verify(ticket.owner, true);
                JSONObject root = json("/api/ops/orders/" + ticket.orderId, "GET", ticket.owner, null, true);
                NativeOrdersData.Order fresh = NativeOrdersData.Order.parse(root, ticket.orderId);
                if (fresh.version != ticket.version || !fresh.canWrite() || !fresh.evidenceAttachmentFields) {
                    throw new Failure(409, "revision_conflict");
                }
                asset = uploadEvidence(ticket, input);
                verify(ticket.owner, true);
                requireEvidence(ticket);
            } catch (Failure e) {
                failure = errorMessage(e.code.isEmpty() ? "http_" + e.status : e.code);
            } catch (Exception e) {
                failure = copy("凭证尚未确认上传。文件已保留，请重试。",
                    "Evidence upload is not confirmed. Your file is kept. Try again.");
            }
            NativeOrdersData.EvidenceAttachment result = asset;
            String message = failure;
            post(() -> {
                uploadingEvidence = false;
                if (closed || returning || !ticket.matches(actor, order)
                    || !memory.matches(ticket.owner)
                    || !ticket.owner.cookie.equals(cookie()) || current.evidenceFile != input) return;
                if (result != null && message.isEmpty()) current.evidenceUpload = result;
                if (!foreground) return;
                paint();
                if (result != null && message.isEmpty()) recordEvidence(current);
                else {
                    notice(message, false);
                    if (message.equals(errorMessage("revision_conflict"))) load(false);
                }
            });
        });
    }

    private HttpURLConnection evidenceConnection(EvidenceTicket ticket, String method, String path)
        throws IOException {
        requireEvidence(ticket);
        HttpURLConnection connection = (HttpURLConnection) new URL(
            origin.toString().replaceAll("/$", "") + path).openConnection();
        reading.add(connection);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cookie", ticket.owner.cookie);
        connection.setRequestProperty("X-No1-Account", ticket.owner.account);
        connection.setRequestProperty("X-No1-Session", ticket.owner.session);
        return connection;
    }

    private NativeOrdersData.EvidenceAttachment uploadEvidence(EvidenceTicket ticket,
        NativeOrderDeliveryFile.Input file) throws IOException, JSONException {
        HttpURLConnection connection = evidenceConnection(ticket, "POST",
            "/api/ops/orders/" + ticket.orderId + "/evidence/attachment");
        try {
            connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
            connection.setRequestProperty("Content-Type", file.mime);
            connection.setRequestProperty("X-No1-File-Name", Uri.encode(file.name));
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.bytes.length);
            NativeOrderDeliveryFile.write(connection.getOutputStream(), file.bytes,
                () -> requireEvidence(ticket));
            int code = connection.getResponseCode();
            InputStream raw = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
                .startsWith("application/json")) throw new IOException("Invalid evidence upload response");
            String text = new String(NativeOrderDeliveryFile.read(raw, 32 * 1024,
                () -> requireEvidence(ticket)), StandardCharsets.UTF_8);
            JSONObject response = new JSONObject(text);
            if (code == 200) {
                if (!Boolean.TRUE.equals(response.opt("ok"))) throw new IOException("Invalid evidence result");
                NativeOrdersData.EvidenceAttachment asset =
                    new NativeOrdersData.EvidenceAttachment(response.getJSONObject("asset"), null, 0);
                if (!file.mime.equals(asset.mime) || file.bytes.length != asset.size) {
                    throw new JSONException("Changed evidence upload receipt");
                }
                return asset;
            }
            throw new Failure(code, response.optString("code", ""));
        } finally {
            reading.remove(connection);
            connection.disconnect();
        }
    }

    private void chooseEvidenceSave() {
        if (busy() || evidenceSave != null || order == null || order.evidenceAttachment == null
            || !order.role.equals("buyer") || actor == null || !actor.cookie.equals(cookie())) return;
        evidenceSave = new EvidenceTicket(actor, order, order.evidenceAttachment);
        hideKeyboard();
        listener.saveEvidenceAttachment(evidenceSave.id, evidenceSave.asset.name, evidenceSave.asset.mime);
    }

    private void requireEvidenceSave(EvidenceTicket ticket) throws IOException {
        requireEvidence(ticket);
        if (!foreground || evidenceSave != ticket || order.evidenceAttachment == null
            || !ticket.asset.same(order.evidenceAttachment)) {
            throw new IOException("Retired evidence save");
        }
    }

    private void readEvidenceForSave(EvidenceTicket ticket) throws IOException, JSONException {
        requireEvidenceSave(ticket);
        verify(ticket.owner, true);
        NativeOrdersData.Order current = NativeOrdersData.Order.parse(json(
            "/api/ops/orders/" + ticket.orderId, "GET", ticket.owner, null, true), ticket.orderId);
        if (current.version != ticket.version || !current.role.equals("buyer")
            || current.evidence == null || current.evidence.attempt != ticket.attempt
            || !ticket.asset.same(current.evidenceAttachment)) {
            throw new IOException("Changed evidence attachment");
        }
        requireEvidenceSave(ticket);
    }

    public void evidenceSaveChosen(String id, Uri uri) {
        EvidenceTicket ticket = evidenceSave;
        if (ticket == null || !ticket.id.equals(id)) return;
        if (uri == null) {
            evidenceSave = null;
            return;
        }
        if (!NativeOrderDeliveryFile.destination(uri) || closed || returning || !foreground
            || busy() || !ticket.matches(actor, order)) {
            evidenceSave = null;
            NativeOrderDeliveryFile.discard(activity, uri);
            return;
        }
        savingEvidence = true;
        paint();
        notice(copy("正在下载凭证…", "Downloading payment evidence…"), false);
        reads.execute(() -> {
            byte[] bytes = null;
            boolean saved = false;
            try {
                readEvidenceForSave(ticket);
                HttpURLConnection connection = evidenceConnection(ticket, "GET", ticket.asset.url);
                try {
                    int code = connection.getResponseCode();
                    if (code != 200) throw new Failure(code, "missing_evidence_attachment");
                    if (!ticket.asset.mime.equals(connection.getContentType())
                        || connection.getContentLengthLong() != ticket.asset.size) {
                        throw new IOException("Changed evidence metadata");
                    }
                    bytes = NativeOrderDeliveryFile.read(connection.getInputStream(),
                        5 << 20, () -> requireEvidenceSave(ticket));
                    if (bytes.length != ticket.asset.size) throw new IOException("Changed evidence size");
                } finally {
                    reading.remove(connection);
                    connection.disconnect();
                }
                readEvidenceForSave(ticket);
                OutputStream raw = activity.getContentResolver().openOutputStream(uri, "wt");
                NativeOrderDeliveryFile.write(raw, bytes, () -> requireEvidenceSave(ticket));
                verify(ticket.owner, true);
                requireEvidenceSave(ticket);
                saved = true;
            } catch (Exception e) {
                NativeOrderDeliveryFile.discard(activity, uri);
            } catch (Throwable e) {
                NativeOrderDeliveryFile.discard(activity, uri);
                throw e;
            } finally {
                // Wipe the downloaded evidence from memory once it is written or abandoned.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
            boolean result = saved;
            post(() -> {
                savingEvidence = false;
                if (evidenceSave == ticket) evidenceSave = null;
                if (closed || returning || !foreground || !ticket.matches(actor, order)
                    || !ticket.owner.cookie.equals(cookie())) return;
                paint();
                notice(copy(result ? "凭证已保存。" : "凭证未能保存，请重试。",
                    result ? "Evidence saved." : "Evidence could not be saved. Try again."), false);
            });
        });
    }

    static void validateEvidenceReceipt(NativeOrdersData.Order order, JSONObject request)
        throws JSONException {
        boolean hasFile = request.has("attachmentId") && !request.isNull("attachmentId");
        if (hasFile && (!order.role.equals("buyer") || order.version <= request.getLong("expectedVersion")
            || order.evidence == null || !order.evidenceHasAttachment
            || order.evidenceAttachment == null
            || !order.evidenceAttachment.id.equals(request.getString("attachmentId"))
            || !order.evidenceNote.equals(request.optString("note", "")))) {
            throw new JSONException("Wrong payment evidence receipt");
        }
    }

    private void pendingButton(Attempt pending) {
        note(copy("原提交结果尚未确认，草稿与请求号已保留。", "The original result is unknown. Your draft and request ID are retained."));
        control(copy("同号重试原提交", "Retry the original request"),
            pending.action.equals("review") ? "submit-review" : pending.action, true,
            () -> submit(pending));
    }

    private void template(NativeResourceDetail.Template template) {
        heading(copy("自助服务资料", "Self-service intake"));
        fact(copy("资料模板", "Intake template"), template.title[route.chinese ? 0 : 1]);
        for (String[] label : template.labels) note("• " + label[route.chinese ? 0 : 1]);
        note(copy("等待可信付款确认。资料暂不可填写。", "Intake is locked pending verified payment."));
    }

    private void template(NativeOrdersData.Template template) {
        heading(copy("自助服务资料", "Self-service intake"));
        fact(copy("资料模板", "Intake template"), template.title[route.chinese ? 0 : 1]);
        fact(copy("模板版本", "Template version"), Long.toString(template.version));
        for (String[] field : template.fields) note("• " + field[route.chinese ? 0 : 1]);
        note(order != null && order.status.equals("cancelled")
            ? copy("订单已取消，收件已关闭。", "This order is cancelled. Intake is closed.")
            : order != null && !order.status.equals("awaiting-payment")
                ? copy("请在订单详情中查看服务资料。", "View service details in this order.")
            : copy("等待可信付款确认。资料暂不可填写。",
                "Intake is locked pending verified payment."));
    }

    private void paintIntake() {
        NativeOrdersData.Template template = order.snapshot.template;
        NativeOrdersData.Fulfillment fulfillment = order.fulfillment;
        if (fulfillment == null) {
            if (!order.status.matches("awaiting-payment|cancelled")) {
                heading(copy("服务资料", "Service details"));
                fact(copy("资料模板", "Intake template"), template.title[route.chinese ? 0 : 1]);
                note(copy("履约资料暂不可用，请刷新重试。",
                    "Service details are unavailable. Refresh and try again."));
            } else {
                template(template);
            }
            return;
        }
        heading(copy("服务资料", "Service details"));
        fact(copy("资料模板", "Intake template"), template.title[route.chinese ? 0 : 1]);
        fact(copy("模板版本", "Template version"), Long.toString(template.version));
        if (fulfillment.intake != null) {
            fact(copy("资料状态", "Details status"), copy("资料已提交", "Details submitted"));
            fact(copy("提交时间", "Submitted"), date(fulfillment.intake.at));
            for (int index = 0; index < template.fieldIds.size(); index++) {
                String value = fulfillment.intake.values.get(template.fieldIds.get(index));
                if (value != null) fact(template.fields.get(index)[route.chinese ? 0 : 1], value);
            }
            return;
        }
        if (!fulfillment.canSubmitIntake) {
            note(copy("等待买家提交服务资料。", "Awaiting the buyer’s service details."));
            return;
        }
        Draft current = draft();
        for (int index = 0; index < template.fieldIds.size(); index++) {
            String field = template.fieldIds.get(index);
            draftField(template.fields.get(index)[route.chinese ? 0 : 1], current.intake.getOrDefault(field, ""),
                "intake:" + field, 500, field.equals("activities"),
                value -> current.intake.put(field, value));
        }
        note(copy("请勿填写证件号码、密码、助记词或支付凭据。", "Do not enter identity numbers, passwords, recovery phrases or payment credentials."));
        control(copy("提交资料", "Submit details"), "submit-intake", true, () -> {
            try {
                JSONObject values = new JSONObject();
                for (String field : template.fieldIds) {
                    String value = NativeContactRules.trim(current.intake.getOrDefault(field, ""));
                    if (value.isEmpty() || value.length() > 500 || value.indexOf('\u0000') >= 0) {
                        invalid("intake:" + field, copy("请填写所有资料，每项最多 500 字。",
                            "Complete every field, up to 500 characters each."));
                        return;
                    }
                    if (template.id.equals("tp") && field.equals("logo")
                        && !NativeOrdersData.httpsValue(value)) {
                        invalid("intake:" + field, copy("请填写有效的公开 HTTPS 图片链接。",
                            "Enter a valid public HTTPS image URL."));
                        return;
                    }
                    values.put(field, value);
                }
                fulfill("submit-intake", new JSONObject().put("values", values));
            } catch (JSONException e) { throw new IllegalStateException(e); }
        });
    }
}
