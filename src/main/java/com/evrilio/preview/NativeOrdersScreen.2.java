package com.evrilio.preview;

import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    private final ScrollView scroll;
    private final LinearLayout page;
    private final LinearLayout body;
    private final Map<String, View> controls = new LinkedHashMap<>();
    private final List<NativeOrdersData.Order> orders = new ArrayList<>();
    /**
     * A single worker runs reads one at a time. Results are still checked against the generation
     * before they are applied.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();

    final NativeOrdersRoute route;
    private volatile NativeContactScreen.Identity actor;
    private NativeResourceDetail.Post offer;
    private volatile NativeOrdersData.Order order;
    private String next;
    private NativeOrdersData.State restore;
    private double restoreOffset;
    private double offset;
    private String focus = "";
    private String problem = "";
    private boolean loading;
    private boolean restoring;
    private boolean painting;
    private boolean active;
    private boolean backgroundReady;
    private volatile boolean closed;
    private volatile boolean returning;
    private volatile boolean foreground = true;
    private int generation;
    private final Memory memory;
    private EditText quantityInput;
    private EditText referenceInput;
    private TextView totalAmount;
    private LinearLayout evidenceHistoryBody;
    private NativeOrderReceivingSection receivingSection;
    private volatile DeliveryTicket deliverySave;
    private volatile DeliveryTicket deliveryPicker;
    private volatile EvidenceTicket evidenceSave;
    private volatile EvidenceTicket evidencePicker;
    private boolean deliveryFeature;
    private boolean evidenceFeature;
    private boolean evidenceHistoryFeature;

    private final int background;
    private final int strong;

    private static final class Draft {
        String quantity = "1";
        String reference = "";
        String notice = "";
        NativeOrdersData.Order receipt;
        NativeOrderDeliveryFile.Input deliveryFile;
        NativeOrdersData.DeliveryAttachment deliveryUpload;
        String delivery = "";
        NativeOrderDeliveryFile.Input evidenceFile;
        NativeOrdersData.EvidenceAttachment evidenceUpload;
        String evidenceNote = "";
        int rating;
        String reviewText = "";
        boolean reviewConsent;
        final Map<String, String> intake = new LinkedHashMap<>();
        Attempt attempt;
    }

    /**
     * One write request, kept together with the actor, draft and offer it was built from, so that
     * a retry can resend it unchanged.
     */
    private static final class Attempt {
        final String path;
        final String method;
        final String body;
        final String target;
        final String action;
        final NativeContactScreen.Identity actor;
        final Draft draft;
        final NativeResourceDetail.Post offer;
        volatile boolean busy;
        volatile boolean unknown;

        Attempt(String path, String method, JSONObject body, String target,
                String action, NativeContactScreen.Identity actor, Draft draft,
                NativeResourceDetail.Post offer) throws JSONException {
            this.path = path;
            this.method = method;
            // The body is copied and frozen here with a fresh requestId, so every retry of this
            // attempt sends the same id and the same bytes. That lets the server recognize a
            // repeated request instead of creating a second order.
            this.body = new JSONObject(body.toString()).put("requestId", UUID.randomUUID().toString()).toString();
            this.target = target;
            this.action = action;
            this.actor = actor;
            this.draft = draft;
            this.offer = offer;
        }

    }

    /**
     * Carries an HTTP-style status with an error code. An empty code is reported as "http_" plus
     * the status, so 404 becomes "http_404".
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private void load(boolean append) {
        // Only one load runs at a time, and appending needs a cursor. Nothing loads while the
        // screen is closed, returning, inactive, in the background or busy with a write.
        if (closed || returning || !active || !foreground || loading || busy() || (append && next == null)) return;
        cancelEvidenceHistory();
        loading = true;
        // Each load takes a new generation number. The posted result is dropped if another load
        // has started since.
        int request = ++generation;
        String cookie = cookie();
        String status = memory.filter;
        String before = append ? next : null;
        notice(copy("\u6b63\u5728\u8bfb\u53d6\u2026", "Loading\u2026"), false);
        // If the cookie no longer matches the bound actor, that actor's data is cleared before
        // anything new is read.
        if (actor != null && !actor.cookie.equals(cookie)) {
            clearPrivate();
        }
        reads.execute(() -> {
            NativeContactScreen.Identity requester = null;
            NativeContactScreen.Identity session = null;
            NativeResourceDetail.Post offerValue = null;
            NativeOrdersData.Page pageValue = null;
            NativeOrdersData.Order orderValue = null;
            boolean deliveryValue = false;
            boolean evidenceValue = false;
            boolean evidenceHistoryValue = false;
            String code = "";
            try {
                // The session probe carries only the cookie, so the server decides the identity
                // from it.
                JSONObject object = json("/api/ops/session", "GET",
                        new NativeContactScreen.Identity("", "", cookie, false), null, false);
                session = NativeContactScreen.Identity.parse(object, cookie);
                if (session.account.isEmpty()) throw new Failure(401, "sign_in_required");
                if (!ordersFeature(object)) throw new Failure(503, "orders_unavailable");
                // Each feature flag is true if its name appears anywhere in the features array.
                for (int i = 0; i < object.getJSONArray("features").length(); i++) {
                    deliveryValue |= "orderDeliveryAttachments"
                        .equals(object.getJSONArray("features").getString(i));
                }
                for (int i = 0; i < object.getJSONArray("features").length(); i++) {
                    evidenceValue |= "orderEvidenceAttachments"
                        .equals(object.getJSONArray("features").getString(i));
                }
                for (int i = 0; i < object.getJSONArray("features").length(); i++) {
                    evidenceHistoryValue |= "orderEvidenceHistory"
                        .equals(object.getJSONArray("features").getString(i));
                }
                // The checkout page reads the public post without an identity. Demand posts and
                // non-standard posts cannot be ordered directly.
                if (route.page.equals("C23")) {
                    JSONObject publicPost = json("/api/ops/plaza/public/" + route.entity, "GET", null, null, false);
                    offerValue = new NativeResourceDetail.Post(
                        publicPost.getJSONObject("post"), route.entity
                    );
                    if (offerValue.demand || !offerValue.standard) {
                        throw new Failure(409, "offer_unavailable");
                    }
                } else if (route.page.equals("C25")) {
                    Uri.Builder builder = Uri.parse("/api/ops/orders").buildUpon()
                        .appendQueryParameter("status", memory.matches(session) ? status : "all");
                    if (before != null) builder.appendQueryParameter("before", before);
                    pageValue = NativeOrdersData.Page.parse(json(
                        builder.toString(), "GET", session, null, false
                    ));
                } else {
                    orderValue = NativeOrdersData.Order.parse(json(
                        "/api/ops/orders/" + route.entity, "GET", session, null, false
                    ), route.entity);
                }
                // The session is checked again after the reads. If it changed midway, the data is
                // rejected instead of being shown under the wrong account.
                verify(session, false);
                requester = session;
            } catch (Failure failure) {
                code = failure.code.isEmpty() ? "http_" + failure.status : failure.code;
                // A rejected session drops the signed-in identity.
                if (failure.status != 401 && failure.status != 403) {
                    requester = session;
                }
            } catch (IOException | JSONException failure) {
                code = "unavailable";
                requester = session;
            }
            // This is true only when a signed-in requester exists. Anything else is treated as
            // signed out below.
            boolean bindingChanged = requester != null && !requester.account.isEmpty();
            // Final copies so the UI-thread lambda can capture the results.
            NativeContactScreen.Identity bindingActor = requester;
            NativeResourceDetail.Post loadedOffer = offerValue;
            NativeOrdersData.Page loadedPage = pageValue;
            NativeOrdersData.Order loadedOrder = orderValue;
            boolean deliveryFeatureValue = deliveryValue;
            boolean evidenceFeatureValue = evidenceValue;
            boolean evidenceHistoryFeatureValue = evidenceHistoryValue;
            String loadedCode = code;
            post(() -> {
                // The result is dropped if the screen left the foreground, a newer load started,
                // or the cookie changed during the read.
                if (closed || returning || !foreground || request != generation || !cookie.equals(cookie())) return;
                loading = false;
                if (!bindingChanged) {
                    clearPrivate();
                    problem = "sign_in_required";
                    paint();
                    notice(copy("\u767b\u5f55\u540e\u7ee7\u7eed\u3002", "Sign in to continue."), false);
                    return;
                }
                // This is compared before the actor is replaced. A different account must not see
                // the previous account's offer, orders, cursor or scroll position.
                boolean sameActor = actor != null && actor.same(bindingActor);
                memory.bind(bindingActor);
                actor = bindingActor;
                deliveryFeature = deliveryFeatureValue;
                evidenceFeature = evidenceFeatureValue;
                evidenceHistoryFeature = evidenceHistoryFeatureValue;
                if (!sameActor) {
                    offer = null;
                    order = null;
                    orders.clear();
                    next = null;
                    offset = 0;
                    focus = "";
                }
                // A saved state is used once, and only for the actor it was saved for. It is
                // dropped either way.
                if (restore != null) {
                    if (restore.matches(actor)) {
                        focus = restore.focus;
                        restoreOffset = restore.scroll;
                        restoring = true;
                    }
                    restore = null;
                }
                problem = loadedCode;
                if (loadedCode.isEmpty()) {
                    if (route.page.equals("C23")) {
                        offer = loadedOffer;
                    } else if (route.page.equals("C25")) {
                        // A duplicate id across pages stops the merge and reports "unavailable".
                        // Items before the duplicate stay, and the cursor still advances.
                        if (!append) orders.clear();
                        Set<String> seen = new HashSet<>();
                        for (NativeOrdersData.Order item : orders) seen.add(item.id);
                        for (NativeOrdersData.Order item : loadedPage.orders) {
                            if (!seen.add(item.id)) {
                                problem = "unavailable";
                                break;
                            }
                            orders.add(item);
                        }
                        next = loadedPage.next;
                    } else if (order == null || loadedOrder.version >= order.version) {
                        // An older read never replaces a newer order already held.
                        order = loadedOrder;
                    }
                    // An evidence history left in the "reload" state is reset and rebound to the
                    // fresh order.
                    EvidenceHistory evidenceHistory
                        = memory.evidenceHistories.get(route.entity);
                    if (evidenceHistory != null
                        && evidenceHistory.error.equals("reload")
                        && order != null) {
                        evidenceHistory.reset();
                        evidenceHistory.bind(order);
                    }
                } else if (loadedCode.equals("missing_order") || loadedCode.equals("forbidden")) {
                    // A missing or forbidden order clears what was held. Other errors leave
                    // earlier data on screen.
                    order = null;
                    orders.clear();
                }
                paint();
                restorePosition();
                notice(loadedCode.isEmpty() ? draft().notice : errorMessage(loadedCode), !loadedCode.isEmpty());
                publishState();
            });
        });
    }

    /**
     * Closes the receiving section and forgets everything tied to the signed-in actor, including
     * the shared memory. Used on sign-out or a cookie change.
     */
    private void clearPrivate() {
        if (receivingSection != null) {
            receivingSection.close();
            receivingSection = null;
        }
        deliverySave = null;
        deliveryPicker = null;
        deliveryFeature = false;
        evidenceSave = null;
        evidencePicker = null;
        evidenceFeature = false;
        evidenceHistoryFeature = false;
        actor = null;
        offer = null;
        order = null;
        orders.clear();
        memory.clear();
        next = null;
        restore = null;
        restoring = false;
        offset = 0;
        focus = "";
        backgroundReady = false;
        setBackgroundColor(background);
    }

    /**
     * Entries are compared as objects, so a non-string "orders" entry does not count.
     */
    private boolean ordersFeature(JSONObject object) throws JSONException {
        JSONArray features = object.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            if ("orders".equals(features.get(i))) return true;
        }
        return false;
    }

    /**
     * Throws sign_in_required if the cookie changed or the server now reports a different
     * identity. "cached" is passed through to the request.
     */
    private void verify(NativeContactScreen.Identity expected, boolean cached)
        throws IOException, JSONException {
        if (!expected.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        NativeContactScreen.Identity probe = new NativeContactScreen.Identity(
            "", "", expected.cookie, false
        );
        JSONObject object = json("/api/ops/session", "GET", probe, null, cached);
        NativeContactScreen.Identity current = NativeContactScreen.Identity.parse(
            object, expected.cookie
        );
        if (!expected.same(current)) throw new Failure(401, "sign_in_required");
        if (!ordersFeature(object)) throw new Failure(503, "orders_unavailable");
    }

    private void paint() {
        if (closed || returning) return;
        if (receivingSection != null) {
            receivingSection.close();
            receivingSection = null;
        }
        // The scroll position is saved before the views are removed and restored after layout,
        // unless a saved position is being restored instead.
        int saved = scroll.getScrollY();
        // While painting is set, the quantity watcher ignores the text set during rebuild.
        painting = true;
        evidenceHistoryBody = null;
        quantityInput = null;
        referenceInput = null;
        totalAmount = null;
        body.removeAllViews();
        // The keys are copied before removing. The back and retry controls survive every repaint.
        for (String key : new ArrayList<>(controls.keySet())) {
            if (!key.equals("back") && !key.equals("retry")) controls.remove(key);
        }
        if (actor == null || actor.account.isEmpty()) {
            section(copy("\u767b\u5f55\u540e\u7ee7\u7eed", "Sign in to continue"));
            control(copy("\u767b\u5f55", "Sign in"), "sign-in", true,
                    () -> action("sign-in", null));
        } else if (route.page.equals("C23")) {
            paintCheckout();
        } else if (route.page.equals("C25")) {
            paintList();
        } else if (order == null) {
            section(copy(
                problem.equals("missing_order") || problem.equals("forbidden")
                    ? "\u8ba2\u5355\u4e0d\u53ef\u7528" : "\u6b63\u5728\u8bfb\u53d6\u8ba2\u5355\u2026",
                problem.equals("missing_order") || problem.equals("forbidden")
                    ? "Order unavailable" : "Loading order\u2026"
            ));
        } else if (route.page.equals("C26")) {
            paintOrder();
        } else {
            paintEvidence();
        }
        painting = false;
        if (!restoring) scroll.post(() -> {
            if (!closed && !returning) scroll.scrollTo(0, saved);
        });
        // While a write is in flight, every freshly built control starts disabled.
        if (busy()) enabled(body, false);
        if (pending() != null) setBackgroundColor(background);
    }

    /**
     * A receipt takes priority: once an order exists, only its amount and a link to it are shown.
     */
    private void paintCheckout() {
        Draft item = draft();
        Attempt attempt = pending();
        // A pending attempt shows the offer it was built from, so a retry matches what is
        // displayed.
        NativeResourceDetail.Post value = attempt != null && attempt.offer != null
            ? attempt.offer : offer;
        if (item.receipt != null) {
            section(copy("\u8ba2\u5355\u5df2\u521b\u5efa", "Order created"));
            amount(item.receipt.amount);
            control(copy("\u67e5\u770b\u8ba2\u5355", "View order"), "create", true,
                    () -> action("open-order", item.receipt.id));
            return;
        }
        if (value == null) {
            section(copy(
                problem.equals("offer_unavailable") ? "\u6b64\u8d44\u6e90\u6682\u4e0d\u53ef\u76f4\u63a5\u4e0b\u5355"
                    : "\u6b63\u5728\u8bfb\u53d6\u8d44\u6e90\u2026",
                problem.equals("offer_unavailable") ? "Direct ordering unavailable"
                    : "Loading resource\u2026"
            ));
            control(copy("\u67e5\u770b\u8d44\u6e90", "View resource"), "action:resource", false,
                    () -> action("open-resource", route.entity));
            return;
        }
        section(value.primaryTitle(route.chinese));
        note(value.primaryDescription(route.chinese));
        fact(copy("\u5355\u4ef7", "Unit price"), value.price + " USD " + unit(value.unit));
        if (attempt != null && attempt.unknown) {
            note(copy(
                "\u539f\u521b\u5efa\u8bf7\u6c42\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\u3002\u91cd\u8bd5\u5c06\u6838\u5bf9\u540c\u4e00\u8bf7\u6c42\uff0c\u4e0d\u521b\u5efa\u65b0\u8bf7\u6c42\u3002",
                "The original result is unknown. Retry checks the same request."
            ));
        }
        if (value.template != null) {
            // Template offers are always ordered one at a time.
            item.quantity = "1";
            fact(copy("\u6570\u91cf", "Quantity"), copy("1 \u9879\u670d\u52a1", "1 service"));
        } else {
            LinearLayout quantityRow = row();
            quantityRow.setGravity(Gravity.CENTER_VERTICAL);
            quantityRow.addView(text(copy("\u6570\u91cf", "Quantity"), 14, 600,
                        strong, 21), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView minus = button("\u2212", false);
            TextView plus = button("+", false);
            bind(minus, "minus", copy("\u51cf\u5c11\u6570\u91cf", "Decrease quantity"),
                    () -> setQuantity(-1));
            bind(plus, "plus", copy("\u589e\u52a0\u6570\u91cf", "Increase quantity"),
                    () -> setQuantity(1));
            quantityRow.addView(minus, new LinearLayout.LayoutParams(dp(44), dp(44)));
            quantityInput = input(item.quantity, InputType.TYPE_CLASS_NUMBER, 2);
            quantityInput.setGravity(Gravity.CENTER);
            bindInput(quantityInput, "quantity");
            quantityRow.addView(quantityInput, new LinearLayout.LayoutParams(dp(58), dp(44)));
            quantityRow.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(44)));
            add(body, quantityRow, 16);
            quantityInput.addTextChangedListener(watcher(() -> {
                if (painting || closed || quantityInput == null) return;
                item.quantity = quantityInput.getText().toString();
                updateTotal(value);
            }));
            // Quantity is locked while an attempt is pending, because a retry must resend the
            // original body.
            boolean editable = attempt == null;
            quantityInput.setEnabled(editable);
            minus.setEnabled(editable);
            plus.setEnabled(editable);
        }
        heading(copy("\u5408\u8ba1", "Total"));
        totalAmount = text("", 30, 720, strong, 35);
        add(body, totalAmount, 6);
        updateTotal(value);
        if (value.template != null) template(value.template);
        note(copy(
            "\u8d27\u6b3e\u7531\u4e70\u5bb6\u76f4\u63a5\u4ed8\u7ed9\u5356\u5bb6\u3002\u521b\u5efa\u8ba2\u5355\u4ec5\u4fdd\u5b58\u5546\u54c1\u3001\u6570\u91cf\u548c\u91d1\u989d\uff0c\u4e0d\u8868\u793a\u5df2\u4ed8\u6b3e\u3002",
            "The buyer pays the seller directly. Creating an order saves the item, quantity and amount; it does not confirm payment."
        ));
        control(copy(attempt != null ? "\u91cd\u8bd5\u539f\u521b\u5efa\u8bf7\u6c42" : "\u521b\u5efa\u8ba2\u5355",
                attempt != null ? "Retry original request" : "Create order"),
                "create", true, () -> {
            // A retry resubmits the held attempt, with its original requestId, instead of building
            // a new request.
            if (pending() != null) {
                submit(pending());
                return;
            }
            int quantity = quantity();
            // A quantity of 0 from quantity() means the input is not a valid 1–99 value.
            if (quantity == 0) {
                notice(copy("\u6570\u91cf\u987b\u4e3a 1 \u81f3 99\u3002", "Quantity must be 1\u201399."), false);
                return;
            }
            try {
                start("POST", "/api/ops/orders", new JSONObject()
                        .put("publicationId", value.id)
                        .put("publicationRevision", value.revision)
                        .put("quantity", quantity), "create", value);
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        });
        control(copy("\u67e5\u770b\u8d44\u6e90", "View resource"), "action:resource", false,
                () -> action("open-resource", value.id));
    }

    /**
     * Steps the quantity and clamps it to 1–99. An invalid value counts as 1, so it steps to 2
     * with plus and stays at 1 with minus. 99 plus 1 stays 99. The new text fires the watcher,
     * which updates the draft and the total.
     */
    private void setQuantity(int direction) {
        if (pending() != null || quantityInput == null) return;
        int value = quantity();
        if (value == 0) value = 1;
        value = Math.max(1, Math.min(99, value + direction));
        quantityInput.setText(Integer.toString(value));
    }

}
