package com.evrilio.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    interface Listener {
        void state(JSONObject state);
        void returned(JSONObject detail);
        void chooseDeliveryAttachment(String requestId);
        void saveDeliveryAttachment(String reference, String name, String data);
        void chooseEvidenceAttachment(String requestId);
        void saveEvidenceAttachment(String reference, String name, String data);
    }

    /**
     * An Attempt holds everything needed to resend one write. busy and unknown are volatile
     * because they may be read off the UI thread.
     */
    private static final class Attempt {
        final String path; final String method; final String body; final String target;
        final String action; final NativeContactScreen.Identity actor; final Draft draft;
        final NativeResourceDetail.Post offer; volatile boolean busy; volatile boolean unknown;

        /**
         * The body is copied and frozen as a string here, so every send of this attempt reuses the
         * same requestId and the caller's JSONObject is left unchanged.
         */
        Attempt(String path, String method, JSONObject body, String target, String action,
                NativeContactScreen.Identity actor, Draft draft, NativeResourceDetail.Post offer)
                throws JSONException {
            // Each attempt carries its own request id inside a copy of the body.
            this.path = path; this.method = method; this.body =
                    new JSONObject(body.toString()).put("requestId", UUID.randomUUID().toString()).toString();
            this.target = target; this.action = action; this.actor = actor;
            this.draft = draft; this.offer = offer;
        }
    }

    private volatile NativeContactScreen.Identity actor;
    private volatile boolean closed;
    private volatile NativeOrdersData.Order order;
    private final Activity activity;
    private final Uri origin;
    private final Memory memory;
    final NativeOrdersRoute route;
    private final int strong;
    private final int muted;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final Map<String, View> controls = new LinkedHashMap<>();
    private final List<NativeOrdersData.Order> orders = new ArrayList<>();
    private boolean loading;
    private String next;
    private double offset;
    private AlertDialog dialog;
    private NativeOrderReceivingSection receivingSection;
    private TextView totalAmount;
    private String focus = "";

    private int quantity() {
        String value = draft().quantity;
        try {
            // The regex allows only one or two digits, so parseInt cannot overflow. Anything
            // outside 1..99 gives 0: "07" gives 7, while "0", "100" and "" all give 0.
            return value.matches("[0-9]{1,2}") && Integer.parseInt(value) >= 1 &&
                    Integer.parseInt(value) <= 99 ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException ignored) { return 0; }
    }

    private void updateTotal(NativeResourceDetail.Post post) {
        if (totalAmount == null) return;
        int count = quantity();
        // An invalid quantity shows a dash instead of a total. For example, a price with quantity
        // 3 shows total(price, 3) followed by " USD".
        totalAmount.setText(count == 0 ? "—" : NativeOrdersData.total(post.price, count) + " USD");
    }

    private void paintList() {
        TextView filter = button(copy("订单状态：", "Order status: ") + statusLabel(memory.filter), false);
        bind(filter, "filter", filter.getText().toString(), this::filter);
        add(body, filter, 0);
        for (NativeOrdersData.Order item : orders) {
            LinearLayout row = column(); row.setPadding(0, dp(12), 0, dp(12));
            add(row, text(copy(item.role.equals("seller") ? "卖出" : "买入",
                    item.role.equals("seller") ? "Sale" : "Purchase"), 12, 500, muted, 18), 0);
            add(row, text(item.snapshot.primaryTitle(route.chinese), 16, 650, strong, 22), 4);
            String seller = item.snapshot.shopIdentity == null ? ""
                    : item.snapshot.shopIdentity.shown(route.chinese);
            if (!seller.isEmpty()) {
                TextView sellerName = text(copy("商家：", "Seller: ") + seller, 13, 400, muted, 19.5f);
                sellerName.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                add(row, sellerName, 4);
            }
            add(row, text(item.id, 12, 400, muted, 18), 4);
            TextView amount = text(item.amount + " " + item.currency, 23, 720, strong, 28);
            amount.setGravity(Gravity.END); add(row, amount, 8);
            add(row, text(statusLabel(item.status) +
                    (item.evidence == null ? "" : copy(" · 凭证 ", " · Evidence ") +
                            evidenceLabel(item.evidence.status)), 12, 500, muted, 18), 4);
            bind(row, "order:" + item.id, item.snapshot.primaryTitle(route.chinese) +
                    (seller.isEmpty() ? "" : ", " + seller) + ", " + item.amount + " USD",
                    () -> action("open-order", item.id));
            add(body, row, 8); divider();
        }
        // An empty list shows a loading message while a fetch is in flight, and "no match" only
        // after it ends.
        if (orders.isEmpty()) note(copy(loading ? "正在读取订单…" : "暂无符合条件的订单。",
                loading ? "Loading orders…" : "No orders match this filter."));
        // Load more is offered only while the server has returned a cursor for the next page.
        if (next != null) control(copy("加载更多", "Load more"), "more", false, () -> load(true));
    }

    private void filter() {
        String[] values = {"all", "awaiting-payment", "confirmed", "delivered", "completed", "cancelled"};
        // If the stored filter is not in the list, "all" at index 0 stays selected.
        String[] labels = new String[values.length]; int selected = 0;
        for (int i = 0; i < values.length; i++) {
            labels[i] = statusLabel(values[i]); if (memory.filter.equals(values[i])) selected = i;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("订单状态", "Order status"))
                .setSingleChoiceItems(labels, selected, (item, index) -> {
                    // Changing the filter resets offset and scroll to the top. It then reloads
                    // from scratch with load(false), not the appending path used by Load more.
                    memory.filter = values[index]; focus = "filter:" + memory.filter;
                    offset = 0; scroll.scrollTo(0, 0); item.dismiss(); load(false);
                })
                .setNegativeButton(copy("取消", "Cancel"), (item, index) -> {})
                .create();
        // The dismiss listener clears the field, so dialog only refers to the dialog that is
        // currently showing.
        dialog.setOnDismissListener(item -> dialog = null); dialog.show();
    }

    private void paintOrder() {
        section(statusLabel(order.status));
        add(body, text(order.snapshot.primaryTitle(route.chinese), 24, 710, strong, 29), 10);
        orderAmount();

        heading(copy("订单信息", "Order information"));
        fact(copy("订单编号", "Order ID"), order.id);
        fact(copy("交易角色", "Role"), copy(order.role.equals("seller") ? "卖出" : "买入",
                order.role.equals("seller") ? "Sale" : "Purchase"));
        if (order.snapshot.shopIdentity != null) {
            fact(copy("商家", "Seller"), order.snapshot.shopIdentity.shown(route.chinese));
        }
        // Quantity and unit price come from the listing and are shown only for orders without an
        // accepted custom quote.
        if (order.snapshot.quote == null) {
            fact(copy("数量", "Quantity"), Integer.toString(order.quantity));
            fact(copy("下单时单价", "Ordered unit price"),
                    order.snapshot.unitPrice + " USD " + unit(order.snapshot.unit));
        }
        fact(copy("资源编号", "Listing ID"), order.snapshot.publicationId);
        fact(copy("资源修订", "Listing revision"), Long.toString(order.snapshot.revision));
        fact(copy("创建时间", "Created"), date(order.createdAt));
        note(order.snapshot.primaryDescription(route.chinese));
        if (order.snapshot.quote != null) {
            heading(copy("已接受的定制报价", "Accepted custom quote"));
            fact(copy("报价编号", "Quote ID"), order.snapshot.quote.id);
            fact(copy("已接受版本", "Accepted version"),
                    Long.toString(order.snapshot.quote.version));
            fact(copy("原报价有效至（UTC）", "Original quote expiry (UTC)"),
                    utc(order.snapshot.quote.expiresAt));
            note(copy("约定范围：", "Agreed scope: ") + order.snapshot.quote.scope);
            note(copy("交付约定：", "Delivery terms: ") + order.snapshot.quote.delivery);
            control(copy("查看原报价", "View original quote"), "action:quote", false,
                    () -> action("open-quote", order.snapshot.quote.id));
        }
        paintPurchase();

        if (order.snapshot.template != null) {
            paintIntake();
        }

        heading(copy("付款凭证", "Payment evidence"));
        fact(copy("凭证状态", "Evidence status"), evidenceLabel(order.evidence == null
                ? "" : order.evidence.status));
        boundary();

        // A negative creditsBps means no fee rule is stored. For a quote order, that case shows a
        // pending note instead of the percentages.
        if (order.snapshot.creditsBps >= 0) {
            heading(copy("服务商服务费规则", "Seller service fee rule"));
            fact(copy("等值平台积分", "Equivalent in platform credits"),
                    percent(order.snapshot.creditsBps));
            fact("USDT", percent(order.snapshot.usdtBps));
        } else if (order.snapshot.quote != null) {
            note(copy("定制服务费细则待确认。", "Custom service fee terms are pending."));
        }
        paintReceiving(); paintFulfillment();
        // The evidence entry appears for an existing submission, or when the user can still write.
        // Its label switches between Submit and View.
        if (order.evidence != null || order.canWrite()) control(copy(
                order.evidence == null ? "提交付款凭证" : "查看付款凭证",
                order.evidence == null ? "Submit payment evidence" : "View payment evidence"),
                "action:evidence", order.canWrite(), () -> action("open-evidence", order.id));
        control(copy("订单协助与售后", "Order support & after-sales"), "action:aftercare",
                false, () -> action("open-aftercare", order.id));
        control(copy("查看资源", "View resource"), "action:resource", false,
                () -> action("open-resource", order.snapshot.publicationId));
        // While an attempt is outstanding, its button replaces Cancel, so a second write cannot be
        // started from this screen.
        Attempt pending = pending();
        if (pending != null) pendingButton(pending);
        else if (order.canWrite()) control(copy("取消订单", "Cancel order"), "cancel", false,
                this::confirmCancel);
    }

    private void orderAmount() {
        LinearLayout value = row(); value.setGravity(Gravity.CENTER_VERTICAL); value.addView(
                text(order.amount + " USD", 30, 720, strong, 35),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (!order.conversationId.isEmpty()) {
            FrameLayout message = new FrameLayout(activity); message.addView(
                    icon("no1_home_message_circle", strong), new FrameLayout.LayoutParams(
                            dp(20), dp(20), Gravity.CENTER));
            bind(message, "action:chat", copy("订单站内聊天", "Chat about this order"),
                    () -> { if (order != null && !order.conversationId.isEmpty()) {
                        action("open-chat", order.conversationId); } });
            value.addView(message, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        add(body, value, 12);
    }

    private void paintReceiving() {
        heading(copy("收款说明", "Payment details"));
        if (order.receiving == null) {
            note(copy("此订单未附收款信息，可通过订单协助确认。",
                    "Payment details are not attached to this order. Use order support to confirm them."));
            return;
        }
        receivingSection = new NativeOrderReceivingSection(activity, origin, route.light, route.chinese,
                actor, order.receiving, new NativeOrderReceivingSection.Listener() {
                    // This listener does nothing on purpose.
                    @Override public void choose(String kind) {}
                    // Only loss of access matters here. Private data is cleared before repainting,
                    // so the new screen cannot show the old receiving details.
                    @Override public void closed(boolean accessLost) {
                        if (!accessLost) return; clearPrivate(); paint();
                        notice(copy("访问状态已变化，请重新读取订单。",
                                "Access changed. Reload the order."), true);
                    }
                    @Override public void qrOpened() { focus = "receiving-qr"; publishState(); }
                });
        // The key matches the focus value set in qrOpened, so focus can be restored to the QR
        // control.
        controls.put("receiving-qr", receivingSection.qrControl());
        add(body, receivingSection, 10); receivingSection.activate();
    }

    private void paintPurchase() {
        if (order.purchase != null) {
            NativeOrdersData.Purchase p = order.purchase; heading(copy("付款确认", "Payment confirmation"));
            fact(copy("确认来源", "Confirmed by"), copy(
                    p.basis.equals("seller") ? "卖家确认" : "已验证付款",
                    p.basis.equals("seller") ? "Seller confirmation" : "Verified payment"));
            fact(copy("确认时间", "Confirmed"), date(p.at));
            // Any review status other than "checked" or "flagged" is shown as awaiting review.
            fact(copy("后台复核", "Platform review"), copy(
                    p.reviewStatus.equals("checked") ? "已复核" :
                            p.reviewStatus.equals("flagged") ? "复核已标记" : "待复核",
                    p.reviewStatus.equals("checked") ? "Reviewed" :
                            p.reviewStatus.equals("flagged") ? "Flagged in review" : "Awaiting review"));
            if (p.reviewedAt != null) fact(copy("复核时间", "Reviewed"), date(p.reviewedAt));
        } else if (order.canConfirmPayment() && pending() == null) control(copy("确认实际到账", "Confirm payment received"),
                "confirm-payment", true, this::confirmPayment);
    }

    private void confirmPayment() {
        // The same conditions that decide whether the button is shown are checked again here,
        // because the order or a pending attempt may have changed since painting.
        if (order == null || !order.canConfirmPayment() || pending() != null) return;
        NativeOrdersData.Order expected = order; LinearLayout layout = column();
        layout.setPadding(dp(24), dp(8), dp(24), 0);
        add(layout, text(copy("订单金额", "Order amount"), 13, 600, muted, 18.2f), 0);
        add(layout, text(expected.amount + " " + expected.currency, 28, 720, strong, 34), 6);
        add(layout, text(expected.id, 12, 400, muted, 18), 8);
        CheckBox confirmation = consent(copy("已核对足额实际到账",
                "I have verified receipt of the full amount."));
        add(layout, confirmation, 12);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("确认实际到账", "Confirm payment received"))
                .setView(layout)
                .setNegativeButton(copy("取消", "Cancel"), (item, index) -> {})
                .setPositiveButton(copy("确认到账", "Confirm receipt"), (item, index) -> {
                    // This repeats the check that keeps the button disabled until the box is
                    // ticked.
                    if (!confirmation.isChecked()) return;
                    // The order may have been reloaded while the dialog was open. The write is
                    // sent only if it is still the same order and still confirmable; otherwise the
                    // order is reloaded and nothing is sent.
                    if (order != null && order.id.equals(expected.id) && order.canConfirmPayment()) {
                        // expectedVersion is the version seen when the dialog opened, so the
                        // server can reject the write if the order changed in between.
                        try { start("PUT", "/api/ops/orders/" + expected.id, new JSONObject()
                                .put("action", "confirm-payment").put("confirm", true)
                                .put("expectedVersion", expected.version), "confirm-payment", null); }
                        catch (JSONException exception) { throw new IllegalStateException(exception); }
                    } else load(false);
                }).create();
        dialog.setOnDismissListener(item -> dialog = null); dialog.show();
        // AlertDialog creates its buttons only during show(), so this must follow dialog.show().
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setEnabled(false); confirmation.setOnCheckedChangeListener((item, checked) ->
                positive.setEnabled(checked));
    }

    private void confirmCancel() {
        if (order == null || !order.canWrite() || pending() != null) return;
        NativeOrdersData.Order expected = order;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("取消这笔订单？", "Cancel this order?"))
                .setMessage(order.id)
                .setNegativeButton(copy("保留订单", "Keep order"), (item, index) -> {})
                .setPositiveButton(copy("确认取消", "Confirm cancellation"), (item, index) -> {
                    // Unlike payment confirmation, the order is not rechecked at click time. Only
                    // the version captured when the dialog opened guards against a changed order.
                    try { start("PUT", "/api/ops/orders/" + expected.id,
                            new JSONObject().put("action", "cancel")
                                    .put("expectedVersion", expected.version), "cancel", null); }
                    catch (JSONException exception) { throw new IllegalStateException(exception); }
                })
                .create();
        dialog.setOnDismissListener(item -> dialog = null); dialog.show();
    }
}
