package com.evrilio.preview;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    final NativeOrdersRoute route;
    private final ScrollView scroll;
    private final LinearLayout footer;
    private final TextView message;
    private final TextView retry;
    private final Map<String, View> controls = new LinkedHashMap<>();
    private final Set<HttpURLConnection> reading = Collections
            .newSetFromMap(new ConcurrentHashMap<>());
    private NativeOrdersData.State restore;
    private volatile NativeContactScreen.Identity actor;
    private volatile NativeOrdersData.Order order;
    private AlertDialog dialog;
    private String focus = "";
    private double offset;
    private double restoreOffset;
    private boolean loading;
    private boolean restoring;
    private volatile boolean closed;
    private volatile boolean foreground = true;
    private volatile boolean returning;
    private boolean settling;
    private boolean backPending;

    /**
     * Carries the HTTP status and the server error code. It extends IOException so callers that
     * catch I/O errors also catch it.
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Refuses to start when the request can no longer be used. Non-cancellable requests stop once
     * the screen is closed or in the background. Identity-bound requests stop when the session
     * cookie no longer matches the one the identity was built with. Both cases are reported as 401
     * "sign_in_required", so errorMessage shows the expired-session text.
     */
    private JSONObject json(String path, String method, NativeContactScreen.Identity identity,
                            String body, boolean cancellable)
            throws IOException, JSONException {
        if ((!cancellable && (closed || !foreground))
                || (identity != null && !identity.cookie.equals(cookie()))) {
            throw new Failure(401, "sign_in_required");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + path).openConnection();
        if (!cancellable) {
            // Only non-cancellable connections are tracked in reading. The finally below removes
            // and disconnects every connection on all paths.
            reading.add(connection);
        }
        try {
            // A 3xx is handled as the response itself. Without a JSON content type it ends as
            // "Invalid content type".
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // Asks for an uncompressed body, so the byte limit in readBytes applies to what the
            // server sends.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "NO1NativeOrders/1");
            if (identity != null) {
                if (!identity.cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", identity.cookie);
                }
                if (!identity.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", identity.account);
                    connection.setRequestProperty("X-No1-Session", identity.session);
                }
            }
            if (body != null) {
                // Every write needs an account, and this is checked before any header for the body
                // is set.
                if (identity == null || identity.account.isEmpty()) {
                    throw new Failure(401, "sign_in_required");
                }
                connection.setRequestProperty("Origin",
                        origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Must be set before getOutputStream. It sends Content-Length up front instead of
                // buffering the body.
                connection.setFixedLengthStreamingMode(bytes.length);
                // The cookie is checked again just before getOutputStream, which opens the
                // connection. A sign-out after the headers were built then stops the request
                // before any body bytes are sent.
                if (!identity.cookie.equals(cookie())) {
                    throw new Failure(401, "sign_in_required");
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // A non-JSON error status becomes a Failure with an empty code, which errorMessage
            // maps to the generic retry text. A non-JSON success is a plain IOException.
            if (type == null
                    || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                if (status >= 400) {
                    throw new Failure(status, "");
                }
                throw new IOException("Invalid content type");
            }
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                throw new IOException("Missing response");
            }
            // The body is parsed before the status is checked, so a non-200 response with
            // malformed JSON throws JSONException instead of Failure.
            JSONObject payload = new JSONObject(new String(
                    readBytes(stream, 4 * 1_048_576, cancellable),
                    StandardCharsets.UTF_8));
            // Any status other than 200, including other 2xx codes, becomes a Failure carrying the
            // server's "code", or "" when the body has none.
            if (status != 200) {
                throw new Failure(status, payload.optString("code", ""));
            }
            // A cookie that changed while the request was in flight discards an otherwise good
            // response, so data for a previous session is never returned.
            if (identity != null && !identity.cookie.equals(cookie())) {
                throw new Failure(401, "sign_in_required");
            }
            // Only a JSON boolean true is accepted; "true" as a string or 1 is rejected.
            if (!Boolean.TRUE.equals(payload.opt("ok"))) {
                throw new IOException("Invalid response");
            }
            return payload;
        } finally {
            reading.remove(connection);
            connection.disconnect();
        }
    }

    private byte[] readBytes(InputStream stream, int maximum, boolean cancellable)
            throws IOException {
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4_096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked after each read and before writing, so the buffer never holds more than
                // maximum bytes. With the 4 * 1,048,576 = 4,194,304 limit, a 4,194,305-byte body
                // fails even on its last chunk. Interruption, closing and backgrounding abort only
                // non-cancellable reads.
                if ((!cancellable
                        && (closed || !foreground || Thread.currentThread().isInterrupted()))
                        || output.size() + read > maximum) {
                    throw new IOException("Retired response");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private String cookie() {
        String value = CookieManager.getInstance()
                .getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
        // Null becomes "" so the equals checks against identity.cookie never see null.
        return value == null ? "" : value;
    }

    private String errorMessage(String code) {
        // The Chinese and English chains must list the same codes in the same order. Unknown or
        // empty codes get the generic retry text.
        return copy(code.equals("invalid_evidence_attachment")
                        || code.equals("unsupported_evidence_attachment_type")
                        || code.equals("evidence_attachment_too_large")
                        ? "请核对凭证名称和内容，支持 PDF、JPG、PNG、WebP，最多 5 MB。文件已保留。"
                        : code.equals("invalid_evidence_note")
                        ? "付款说明最多 1,000 字。草稿已保留。"
                        : code.equals("evidence_attachment_quota_exceeded")
                        ? "暂时无法上传凭证，请稍后重试。文件已保留。"
                        : code.equals("invalid_delivery_attachment")
                        || code.equals("unsupported_delivery_attachment_type")
                        || code.equals("delivery_attachment_too_large")
                        ? "请核对文件名称和内容，支持 PDF、JPG、PNG、WebP，最多 5 MB。附件已保留。"
                        : code.equals("delivery_attachment_quota_exceeded")
                        ? "暂时无法上传附件，请稍后重试。文件已保留。"
                        : code.equals("sign_in_required") || code.equals("http_401")
                        ? "登录会话已失效，请重新登录。"
                        : code.equals("self_purchase")
                        ? "无法购买自己发布的资源。" : code.equals("revision_conflict")
                        || code.equals("offer_unavailable")
                        || code.equals("invalid_transition")
                        ? "订单或报价有更新，请重新核对。草稿已保留。"
                        : code.equals("missing_order") || code.equals("forbidden")
                        || code.equals("http_404")
                        ? "当前账号无法读取或操作该订单。"
                        : code.equals("purchase_unconfirmed")
                        ? "付款尚未核实，请稍后刷新订单。"
                        : code.equals("aftercare_open")
                        ? "售后协调中，暂不能验收或评价。"
                        : code.equals("invalid_intake")
                        ? "请核对服务资料，每项最多 500 字。草稿已保留。"
                        : code.equals("invalid_intake_url")
                        ? "请填写有效的公开 HTTPS 图片链接。"
                        : code.equals("invalid_text") ? "请填写说明或评价，最多 1,000 字。"
                        : code.equals("invalid_rating") ? "请选择 1 至 5 星评分。"
                        : code.equals("consent_required") ? "请勾选确认后再提交。"
                        : code.equals("request_conflict") ? "提交请求发生冲突，请重新核对。"
                        : "暂时无法读取，请重试。",
                code.equals("invalid_evidence_attachment")
                        || code.equals("unsupported_evidence_attachment_type")
                        || code.equals("evidence_attachment_too_large")
                        ? "Check the evidence name and content. PDF, JPG, PNG or WebP, up to 5 MB. Your file is kept."
                        : code.equals("invalid_evidence_note")
                        ? "Payment notes may contain up to 1,000 characters. Your draft is kept."
                        : code.equals("evidence_attachment_quota_exceeded")
                        ? "Evidence cannot be uploaded right now. Your file is kept. Try again later."
                        : code.equals("invalid_delivery_attachment")
                        || code.equals("unsupported_delivery_attachment_type")
                        || code.equals("delivery_attachment_too_large")
                        ? "Check the file name and content. PDF, JPG, PNG or WebP, up to 5 MB. Your file is kept."
                        : code.equals("delivery_attachment_quota_exceeded")
                        ? "The attachment cannot be uploaded right now. Your file is kept. Try again later."
                        : code.equals("sign_in_required") || code.equals("http_401")
                        ? "Your session expired. Sign in again."
                        : code.equals("self_purchase")
                        ? "You cannot purchase your own listing."
                        : code.equals("revision_conflict")
                        || code.equals("offer_unavailable")
                        || code.equals("invalid_transition")
                        ? "The order or offer changed. Review it again. Your draft is retained."
                        : code.equals("missing_order") || code.equals("forbidden")
                        || code.equals("http_404")
                        ? "This order is unavailable to your account or this action is not allowed."
                        : code.equals("purchase_unconfirmed")
                        ? "Payment has not been verified. Refresh the order later."
                        : code.equals("aftercare_open")
                        ? "Acceptance and reviews are unavailable while an after-sales case is open."
                        : code.equals("invalid_intake")
                        ? "Review the service details, up to 500 characters per field. Your draft is retained."
                        : code.equals("invalid_intake_url")
                        ? "Enter a valid public HTTPS image URL."
                        : code.equals("invalid_text")
                        ? "Enter notes or a review, up to 1,000 characters."
                        : code.equals("invalid_rating")
                        ? "Choose a rating from 1 to 5."
                        : code.equals("consent_required")
                        ? "Select the confirmation before submitting."
                        : code.equals("request_conflict")
                        ? "Request conflict. Review the current record."
                        : "Could not load. Retry.");
    }

    private void restorePosition() {
        // Waits until a restore is requested, no saved state is still pending, loading is done and
        // the view has been laid out.
        if (!restoring || restore != null || loading || getHeight() == 0) {
            return;
        }
        // Runs after the pending layout. State is re-checked because the screen may close, return
        // or cancel the restore before the runnable runs.
        scroll.post(() -> {
            if (closed || returning || !restoring) {
                return;
            }
            View control = controls.get(focus);
            if (control != null) {
                control.requestFocus();
            }
            // Offsets are kept in dp. For example, 120.5 dp at density 2.0 scrolls to 241 px.
            scroll.scrollTo(0,
                    (int) Math.round(restoreOffset * getResources().getDisplayMetrics().density));
            restoring = false;
            // Reads the position back because scrollTo clamps to the content height. restoring is
            // cleared first, since publishState does nothing while it is set.
            offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", route.page)
                .put("entity", route.entity)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus);
    }

    private void publishState() {
        // Suppressed during a restore so a half-restored position does not replace the saved one.
        if (closed || restore != null || restoring) {
            return;
        }
        try {
            listener.state(stateDetail());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void action(String name, String target) {
        if (closed || settling || (returning && !name.equals("refresh"))) {
            return;
        }
        // While busy, any action other than refresh is dropped and only backPending is set; the
        // action name is not kept.
        if (busy() && !name.equals("refresh")) {
            backPending = true;
            return;
        }
        try {
            JSONObject detail = stateDetail().put("action", name);
            if (target != null) {
                // "open-main" sends its target as "pageId"; every other action sends it as "id".
                detail.put(name.equals("open-main") ? "pageId" : "id", target);
            }
            // Publishes state first so the listener has the latest position and focus before the
            // action.
            publishState();
            listener.returned(detail);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void notice(String text, boolean repeat) {
        message.setText(text);
        // An empty text hides the whole footer, including retry.
        footer.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        retry.setVisibility(repeat ? VISIBLE : GONE);
        retry.setOnClickListener(v -> load(false));
    }

    private void dismiss() {
        if (dialog != null) {
            // The field is cleared before dismiss, so callbacks fired by dismissing find no dialog
            // and cannot dismiss it twice.
            AlertDialog stale = dialog;
            dialog = null;
            stale.dismiss();
        }
    }

    private void boundary() {
        // Shown while no order is loaded or payment is still awaited.
        if (order == null || order.status.equals("awaiting-payment")) {
            note(copy("平台只记录和核对凭证。付款状态仍须单独确认。",
                    "The platform records and reviews evidence. Payment still requires separate confirmation."));
        }
    }

    private String statusLabel(String status) {
        return NativeOrdersData.statusLabel(status, route.chinese);
    }

    private String evidenceLabel(String status) {
        return copy(status.equals("submitted") ? "待核对"
                : status.equals("checked") ? "已核对"
                        : status.equals("returned") ? "已退回" : "未提交",
                status.equals("submitted") ? "Submitted"
                        : status.equals("checked") ? "Checked"
                                : status.equals("returned")
                                ? "Returned" : "Not submitted");
    }

    private void validateFulfillmentReceipt(NativeOrdersData.Order order, String action,
            JSONObject values) throws JSONException {
        NativeOrdersData.Fulfillment fulfillment = order.fulfillment;
        // The server must have moved the order past the version the client sent; an equal version
        // means the write was not applied.
        if (fulfillment == null || order.version <= values.getLong("expectedVersion")) {
            throw new JSONException("Unconfirmed fulfillment receipt");
        }
        if (action.equals("confirm-payment")) {
            if (!order.role.equals("seller") || !order.status.equals("confirmed")
                    || order.purchase == null || !order.purchase.basis.equals("seller")
                    || !Boolean.TRUE.equals(values.get("confirm"))) {
                throw new JSONException("Wrong payment confirmation receipt");
            }
        } else if (action.equals("submit-intake")) {
            if (!order.role.equals("buyer") || fulfillment.intake == null) {
                throw new JSONException("Missing intake receipt");
            }
            JSONObject sent = values.getJSONObject("values");
            // Equal sizes plus a match for every stored key means the server kept exactly the sent
            // values. A missing sent key makes getString throw.
            if (sent.length() != fulfillment.intake.values.size()) {
                throw new JSONException("Wrong intake receipt");
            }
            for (String key : fulfillment.intake.values.keySet()) {
                if (!fulfillment.intake.values.get(key).equals(sent.getString(key))) {
                    throw new JSONException("Changed intake receipt");
                }
            }
        } else if (action.equals("record-delivery")) {
            if (!order.role.equals("seller") || !order.status.equals("delivered")
                    || fulfillment.delivery == null
                    || !fulfillment.delivery.text.equals(values.getString("text"))) {
                throw new JSONException("Wrong delivery receipt");
            }
            // The attachment is compared only when a non-null attachmentId was sent.
            if (values.has("attachmentId") && !values.isNull("attachmentId")
                    && (order.deliveryAttachment == null
                    || !order.deliveryAttachment.id.equals(
                    values.getString("attachmentId")))) {
                throw new JSONException("Wrong delivery attachment receipt");
            }
        } else if (action.equals("accept")) {
            if (!order.role.equals("buyer") || !order.status.equals("completed")
                    || fulfillment.acceptedAt == null
                    || !Boolean.TRUE.equals(values.get("confirm"))) {
                throw new JSONException("Wrong acceptance receipt");
            }
        } else if (!order.role.equals("buyer") || fulfillment.review == null
                || fulfillment.review.rating != values.getInt("rating")
                || !fulfillment.review.text.equals(values.getString("text"))
                || !Boolean.TRUE.equals(values.get("consent"))) {
            throw new JSONException("Wrong review receipt");
        }
    }

    private String successMessage(String action) {
        return copy(action.equals("create") ? "订单已创建。"
                        : action.equals("cancel") ? "订单已取消。"
                        : action.equals("confirm-payment") ? "到账确认已记录。"
                        : action.equals("submit-intake") ? "资料已提交。"
                        : action.equals("record-delivery") ? "交付已提交。"
                        : action.equals("accept") ? "验收已记录。"
                        : action.equals("review") ? "评价已提交。"
                        : "付款凭证已提交，付款状态仍须单独确认。",
                action.equals("create") ? "Order created."
                        : action.equals("cancel") ? "Order cancelled."
                        : action.equals("confirm-payment")
                        ? "Payment receipt confirmation recorded."
                        : action.equals("submit-intake") ? "Details submitted."
                        : action.equals("record-delivery") ? "Delivery submitted."
                        : action.equals("accept") ? "Acceptance recorded."
                        : action.equals("review") ? "Review submitted."
                        : "Payment evidence submitted. Payment still requires separate confirmation.");
    }

    private String unit(String interval) {
        if (route.chinese) {
            return interval;
        }
        // Unknown intervals pass through untranslated.
        return interval.equals("/ 月") ? "per month"
                : interval.equals("/ 年") ? "per year"
                : interval.equals("/ 项目") ? "per project"
                : interval.equals("/ 件") ? "per item" : interval;
    }

    private String percent(long basisPoints) {
        // Basis points as scale 2: 1250 gives "12.5%", 1000 gives "10%", 5 gives "0.05%".
        return BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros()
                .toPlainString() + "%";
    }

    private String date(long millis) {
        return DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.SHORT,
                        route.chinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH)
                .format(new Date(millis));
    }

    private String utc(long millis) {
        DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT,
                route.chinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
        // Same format as date, but fixed to UTC instead of the device time zone, and labelled as
        // such.
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis)) + " UTC";
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

}
