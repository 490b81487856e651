package com.evrilio.preview;
import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    private static final class Failure extends IOException {
        final int status;
        final String code;
        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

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

        Attempt(String path, String method, JSONObject body, String target, String action,
                NativeContactScreen.Identity actor, Draft draft, NativeResourceDetail.Post offer)
                throws JSONException {
            this.path = path;
            this.method = method;
            // The caller's body is copied and stamped with a fresh requestId, so the caller's
            // object is left unchanged. Resending the same Attempt reuses this stored string and
            // keeps the same id; a new Attempt gets a new one.
            this.body = new JSONObject(body.toString()).put("requestId", UUID.randomUUID().toString()).toString();
            this.target = target;
            this.action = action;
            this.actor = actor;
            this.draft = draft;
            this.offer = offer;
        }
    }

    /**
     * A picker ticket captures the owner, order id, version and evidence attempt at pick time. Any
     * later change to one of them retires the ticket.
     */
    static final class EvidenceTicket {
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        final String orderId;
        final long version;
        final long attempt;
        final NativeOrdersData.EvidenceAttachment asset;

        EvidenceTicket(NativeContactScreen.Identity owner, NativeOrdersData.Order order,
                       NativeOrdersData.EvidenceAttachment asset) {
            this.owner = owner;
            orderId = order.id;
            version = order.version;
            // No evidence counts as attempt 0, so a ticket taken before the first submission
            // matches only while the order still has no evidence.
            attempt = order.evidence == null ? 0L : order.evidence.attempt;
            this.asset = asset;
        }

        boolean matches(NativeContactScreen.Identity currentActor, NativeOrdersData.Order current) {
            // The cookie is compared as well as the identity, so the same account under a new
            // session no longer matches.
            return currentActor != null && current != null
                    && owner.same(currentActor)
                    && owner.cookie.equals(currentActor.cookie)
                    && orderId.equals(current.id)
                    && version == current.version
                    && attempt == (current.evidence == null ? 0L : current.evidence.attempt);
        }
    }

    private static final class Draft {
        int rating;
        String reviewText = "";
        boolean reviewConsent;
        String quantity = "1";
        Attempt attempt;
        final Map<String, String> intake = new LinkedHashMap<>();
        String reference = "";
        String evidenceNote = "";
        String delivery = "";
        NativeOrderDeliveryFile.Input evidenceFile;
        NativeOrdersData.EvidenceAttachment evidenceUpload;
        NativeOrderDeliveryFile.Input deliveryFile;
        NativeOrdersData.DeliveryAttachment deliveryUpload;
        NativeOrdersData.Order receipt;
        String notice = "";
    }

    private final Listener listener;
    /**
     * A single thread runs background reads one at a time, in submission order.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final Map<String, View> controls = new LinkedHashMap<>();
    private final Activity activity;
    private volatile EvidenceTicket evidencePicker;
    private LinearLayout evidenceHistoryBody;
    private final LinearLayout page;
    private final LinearLayout body;
    final NativeOrdersRoute route;
    private final Memory memory;
    private int generation;
    private boolean loading;
    private boolean painting;
    private volatile boolean closed;
    private volatile boolean returning;
    private volatile NativeContactScreen.Identity actor;
    private volatile NativeOrdersData.Order order;
    private volatile boolean foreground = true;
    private EditText referenceInput;
    private boolean evidenceFeature;
    private boolean evidenceHistoryFeature;
    private boolean readingEvidence;

    /**
     * Only these statuses and cursor codes force a full reload. Every other failure keeps the
     * reviews already loaded.
     */
    static boolean evidenceHistoryNeedsReload(int status, String code) {
        return status == 401 || status == 403 || status == 404 || status == 409
                || "invalid_cursor".equals(code) || "stale_cursor".equals(code);
    }

    private void paintEvidence() {
        section(copy("凭证记录", "Evidence record"));
        fact(copy("订单编号", "Order ID"), order.id);
        fact(copy("订单状态", "Order status"), statusLabel(order.status));
        NativeOrdersData.Evidence evidence = order.evidence;
        fact(copy("凭证状态", "Evidence status"), evidenceLabel(evidence == null ? "" : evidence.status));
        if (evidence != null) {
            fact(copy("付款参考号", "Payment reference"), evidence.reference);
            fact(copy("核对说明", "Review note"), evidence.reason);
            fact(copy("提交时间", "Submitted"), date(evidence.submittedAt));
            // A negative reviewedAt is not shown.
            if (evidence.reviewedAt >= 0) {
                fact(copy("核对时间", "Reviewed"), date(evidence.reviewedAt));
            }
            if (!order.evidenceNote.isEmpty()) note(order.evidenceNote);
            if (order.role.equals("buyer") && order.evidenceAttachment != null) {
                control(copy("下载私有凭证", "Download private evidence"), "evidence-download", false,
                        this::chooseEvidenceSave);
            }
        }
        paintEvidenceHistory();
        boundary();
        Draft intake = draft();
        Attempt pending = pending();
        if (order.canWrite()
                || pending != null && pending.action.equals("submit-evidence")) {
            boolean intakeMode = evidenceFeature && order.evidenceAttachmentFields;
            if (pending != null) {
                // A pending attempt keeps the form it was started from.
                try {
                    // isNull is true for a missing key and for JSON null, so only a real
                    // attachmentId selects the attachment form. An unreadable body falls back to
                    // the reference form.
                    intakeMode = new JSONObject(pending.body).has("attachmentId")
                            && !new JSONObject(pending.body).isNull("attachmentId");
                } catch (JSONException ignored) {
                    intakeMode = false;
                }
            }
            if (intakeMode) {
                draftField(copy("付款说明（选填）", "Payment notes (optional)"), intake.evidenceNote,
                        "evidence-note", 1000, true, value -> intake.evidenceNote = value);
                evidenceAttachmentField(intake);
            } else {
                heading(copy("付款参考号", "Payment reference"));
                referenceInput = input(intake.reference, 1, 120);
                referenceInput.setSingleLine(false);
                referenceInput.setMinLines(1);
                referenceInput.setMaxLines(4);
                bindInput(referenceInput, "reference");
                add(body, referenceInput, 8);
                note(copy("填写交易编号或收据参考号。", "Enter the transaction ID or receipt reference."));
                // The reference is locked while an attempt is pending, so the form matches the
                // request sent.
                referenceInput.setEnabled(pending == null);
                referenceInput.addTextChangedListener(watcher(() -> {
                    // Text set while painting must not overwrite the draft or clear its notice.
                    if (!painting && !closed && referenceInput != null) {
                        intake.reference = referenceInput.getText().toString();
                        intake.notice = "";
                    }
                }));
            }
            if (pending != null) {
                pendingButton(pending);
            } else {
                // The form mode is captured at paint time so the button submits the form that was
                // shown.
                boolean attachments = intakeMode;
                String zhLabel = evidence != null && evidence.status.equals("returned")
                        ? "重新提交凭证" : "提交凭证";
                String enLabel = evidence != null && evidence.status.equals("returned")
                        ? "Resubmit evidence" : "Submit evidence";
                control(copy(zhLabel, enLabel), "submit-evidence", true, () -> {
                    if (attachments) {
                        recordEvidence(intake);
                        return;
                    }
                    // Surrounding whitespace is trimmed; a blank reference is refused before any
                    // request.
                    String reference = intake.reference.trim();
                    if (reference.isEmpty()) {
                        notice(copy("请输入付款参考号。", "Enter a payment reference."), false);
                        referenceInput.requestFocus();
                        return;
                    }
                    try {
                        // The version the user saw is sent with the action.
                        start("PUT", "/api/ops/orders/" + order.id, new JSONObject()
                                        .put("action", "submit-evidence")
                                        .put("expectedVersion", order.version)
                                        .put("reference", reference), "submit-evidence", null);
                    } catch (JSONException exception) {
                        // A JSON failure while building this body is raised as a program error,
                        // not shown as a user notice.
                        throw new IllegalStateException(exception);
                    }
                });
            }
        }
        if (order.snapshot.template != null) template(order.snapshot.template);
        control(copy("返回订单详情", "Back to order details"), "action:evidence", false,
                () -> action("open-order", order.id));
    }

    private void cancelEvidenceHistory() {
        // Bumping the turn makes the in-flight result fail the turn check when it is posted back.
        EvidenceHistory history = memory.evidenceHistories.get(route.entity);
        if (history != null && history.loading) {
            history.turn++;
            history.loading = false;
        }
    }

    /**
     * There is one history per order id, created on first use and rebound to the current order on
     * every call.
     */
    private EvidenceHistory evidenceHistory() {
        EvidenceHistory history = memory.evidenceHistories.get(order.id);
        if (history == null) {
            history = new EvidenceHistory();
            memory.evidenceHistories.put(order.id, history);
        }
        history.bind(order);
        return history;
    }

    private void paintEvidenceHistory() {
        // This only applies on the C27 page for a buyer, and only from the second evidence attempt
        // onward.
        if (!evidenceHistoryFeature || !route.page.equals("C27") || order == null
                || !order.role.equals("buyer") || order.evidence == null
                || order.evidence.attempt < 2) return;
        heading(copy("此前的核对记录", "Earlier reviews"));
        evidenceHistoryBody = column();
        add(body, evidenceHistoryBody, 0);
        paintEvidenceHistoryRows(evidenceHistory());
    }

    private void paintEvidenceHistoryRows(EvidenceHistory history) {
        LinearLayout target = evidenceHistoryBody;
        // The history section was not painted, so there is nothing to refresh.
        if (target == null) return;
        target.removeAllViews();
        // The old buttons are removed from the map before repainting so stale controls are not
        // looked up later.
        controls.remove("evidence-history-more");
        controls.remove("evidence-history-retry");
        for (NativeOrdersData.EvidenceReview row : history.rows) {
            fact(target, copy("提交 ", "Submission ") + row.attempt, evidenceLabel(row.status));
            fact(target, copy("核对时间", "Reviewed"), date(row.reviewedAt));
            note(target, row.reason);
        }
        if (history.loading) {
            note(target, copy("正在读取此前记录…", "Loading earlier reviews…"));
        } else if (!history.error.isEmpty()) {
            boolean reload = history.error.equals("changed") || history.error.equals("reload");
            note(target, copy(reload
                            ? "凭证记录已变化，请刷新订单后重读。"
                            : "此前记录暂时无法读取，已保留加载内容。",
                    reload ? "Evidence changed. Refresh the order and reload."
                            : "Earlier reviews could not be loaded. Loaded reviews are retained."));
            boolean changed = reload;
            control(target, copy(reload ? "刷新并重读" : "重试", reload ? "Refresh and reload" : "Retry"),
                    "evidence-history-retry", false, () -> {
                // Ignore taps while the screen or this history is busy with other work.
                if (loading || busy() || history.loading) return;
                if (changed) {
                    history.error = "reload";
                    load(false);
                    return;
                }
                // If pages were loaded before, this retries the next page; otherwise it retries
                // the first page.
                loadEvidenceHistory(history.loaded);
            });
        } else if (!history.loaded) {
            note(target, copy("正在读取此前记录…", "Loading earlier reviews…"));
            // The first load is posted instead of run during paint. The posted task rechecks that
            // the screen is still showing and that this history is still the one stored for the
            // order.
            post(() -> {
                if (!closed && foreground && !returning && order != null
                        && memory.evidenceHistories.get(order.id) == history) {
                    loadEvidenceHistory(false);
                }
            });
        } else if (history.rows.isEmpty()) {
            note(target, copy("暂无此前的核对记录。", "No earlier reviews."));
        } else if (history.next != null) {
            control(target, copy("加载更多记录", "Load more reviews"), "evidence-history-more", false,
                    () -> loadEvidenceHistory(true));
        }
    }

    private void loadEvidenceHistory(boolean append) {
        if (closed || returning || !foreground || loading || busy() || !evidenceHistoryFeature
                || order == null || !order.role.equals("buyer") || order.evidence == null
                || order.evidence.attempt < 2 || !route.page.equals("C27")
                || actor == null || !memory.matches(actor)) return;
        EvidenceHistory history = evidenceHistory();
        if (history.loading || append && history.next == null) return;
        NativeOrdersData.Order current = order;
        NativeContactScreen.Identity identity = actor;
        String cursor = append ? history.next : null;
        // When appending, the attempt of the last row already shown is passed to the parser. A
        // first page passes 0.
        long newer = append && !history.rows.isEmpty()
                ? history.rows.get(history.rows.size() - 1).attempt : 0;
        // A cursor seen before means the history moved under us.
        if (cursor != null && history.cursors.contains(cursor)) {
            history.reset();
            history.error = "changed";
            paintEvidenceHistoryRows(history);
            return;
        }
        // The turn and generation are snapshotted here and compared when the result is posted
        // back.
        long localTurn = ++history.turn;
        int documentTurn = generation;
        history.loading = true;
        history.error = "";
        paintEvidenceHistoryRows(history);
        reads.execute(() -> {
            NativeOrdersData.EvidenceHistoryPage loaded = null;
            String error = "unavailable";
            try {
                // Identity is checked before and after the network call so a sign-out during the
                // read discards the page.
                verify(identity, false);
                Uri.Builder path = Uri.parse("/api/ops/orders/" + current.id + "/evidence/history")
                        .buildUpon();
                if (cursor != null) path.appendQueryParameter("before", cursor);
                loaded = NativeOrdersData.EvidenceHistoryPage.parse(
                        json(path.toString(), "GET", identity, null, false), current, newer);
                verify(identity, false);
                error = "";
            } catch (Failure failure) {
                // Other statuses leave the error as "unavailable", which keeps loaded rows and
                // offers Retry.
                if (evidenceHistoryNeedsReload(failure.status, failure.code)) error = "changed";
            } catch (JSONException exception) {
                // An unparseable page is treated like a changed history.
                error = "changed";
            } catch (IOException ignored) {
                // Transport failures leave the loaded reviews in place.
            }
            String result = error;
            NativeOrdersData.EvidenceHistoryPage page = loaded;
            post(() -> {
                // A newer load or a cancel has bumped the turn since this request started. That
                // newer request now owns the loading flag, so return without touching it.
                if (history.turn != localTurn) return;
                // The flag is cleared before the staleness checks so a discarded result does not
                // leave the history stuck loading.
                history.loading = false;
                // The result is dropped if the actor, session, order version, evidence attempt,
                // page generation or history object changed while the read ran.
                if (closed || returning || !foreground || documentTurn != generation
                        || actor == null || !identity.same(actor)
                        || !identity.cookie.equals(cookie()) || !memory.matches(identity)
                        || order == null || !order.id.equals(current.id)
                        || order.version != current.version
                        || order.evidence == null
                        || order.evidence.attempt != current.evidence.attempt
                        || memory.evidenceHistories.get(current.id) != history
                        || !evidenceHistoryFeature) return;
                if (!result.isEmpty()) {
                    if (result.equals("changed")) {
                        history.reset();
                        history.error = "changed";
                    } else history.error = result;
                } else history.accept(page, append, cursor);
                paintEvidenceHistoryRows(history);
                publishState();
            });
        });
    }

    private boolean canSubmitEvidenceFile() {
        return evidenceFeature && order != null && order.evidenceAttachmentFields
                && order.role.equals("buyer") && order.canWrite() && pending() == null;
    }

    private void evidenceAttachmentField(Draft draft) {
        control(copy("选择付款凭证（必填）", "Choose payment evidence (required)"),
                "evidence-attachment", false, () -> {
                    if (!canSubmitEvidenceFile() || busy()) return;
                    // The ticket id goes to the picker; evidenceFileChosen ignores results
                    // carrying any other id.
                    evidencePicker = new EvidenceTicket(actor, order, null);
                    hideKeyboard();
                    listener.chooseEvidenceAttachment(evidencePicker.id);
                });
        controls.get("evidence-attachment").setEnabled(canSubmitEvidenceFile() && !busy());
        if (draft.evidenceFile != null) {
            note(draft.evidenceUpload == null
                    ? draft.evidenceFile.name : draft.evidenceUpload.name);
            control(copy("移除附件", "Remove attachment"), "evidence-attachment-clear", false,
                    () -> {
                        if (pending() != null || busy()) return;
                        // Clearing the ticket makes a pick still in progress be ignored when it
                        // returns.
                        evidencePicker = null;
                        draft.evidenceFile = null;
                        draft.evidenceUpload = null;
                        paint();
                    });
            controls.get("evidence-attachment-clear").setEnabled(pending() == null && !busy());
        }
        note(copy("支持 PDF、JPG、PNG、WebP，最多 5 MB。",
                "PDF, JPG, PNG or WebP, up to 5 MB."));
    }

    /**
     * This throws IOException so the background read aborts through its normal failure path.
     */
    private void requireEvidence(EvidenceTicket ticket) throws IOException {
        if (closed || returning || Thread.currentThread().isInterrupted()
                || !ticket.matches(actor, order) || !memory.matches(ticket.owner)
                || !ticket.owner.cookie.equals(cookie())
                || !route.entity.equals(ticket.orderId) || !order.role.equals("buyer")) {
            throw new IOException("Retired payment evidence");
        }
    }

    public void evidenceFileChosen(String ticketId, Uri uri) {
        EvidenceTicket ticket = evidencePicker;
        // The ticket is single-use. It is cleared before the null-uri check, so a cancelled pick
        // also retires it.
        if (ticket == null || !ticket.id.equals(ticketId)) return;
        evidencePicker = null;
        if (uri == null) return;
        if (!foreground || busy() || !canSubmitEvidenceFile()
                || !ticket.matches(actor, order)) return;
        // Set before paint so the form renders in its reading state.
        readingEvidence = true;
        paint();
        notice(copy("正在读取凭证…", "Reading payment evidence…"), false);
        reads.execute(() -> {
            NativeOrderDeliveryFile.Input input = null;
            String failure = "";
            try {
                requireEvidence(ticket);
                verify(ticket.owner, false);
                // The order is re-read from the server; the file is read only if it is still at
                // the ticket's version and still accepts attachments.
                NativeOrdersData.Order current = NativeOrdersData.Order.parse(
                        json("/api/ops/orders/" + ticket.orderId, "GET", ticket.owner, null, false),
                        ticket.orderId);
                if (current.version != ticket.version || !current.canWrite()
                        || !current.evidenceAttachmentFields) {
                    throw new IOException("Changed evidence order");
                }
                // The check given to the reader throws once the ticket is retired or the screen is
                // paused.
                input = NativeOrderDeliveryFile.read(activity, uri, () -> {
                    requireEvidence(ticket);
                    if (!foreground) {
                        throw new IOException("Paused evidence read");
                    }
                });
                verify(ticket.owner, false);
            } catch (Exception ignored) {
                failure = copy("请选择有效的 PDF、JPG、PNG 或 WebP，最多 5 MB。",
                        "Choose a valid PDF, JPG, PNG or WebP file up to 5 MB.");
            }
            NativeOrderDeliveryFile.Input loaded = input;
            String message = failure;
            post(() -> {
                // Cleared before the staleness checks so the flag cannot stay set after a
                // discarded read.
                readingEvidence = false;
                if (closed || !foreground || returning || !ticket.matches(actor, order)
                        || !memory.matches(ticket.owner)
                        || !ticket.owner.cookie.equals(cookie())) return;
                if (loaded != null) {
                    // A newly read file drops any earlier upload, so the old attachment is not
                    // reused.
                    draft().evidenceFile = loaded;
                    draft().evidenceUpload = null;
                }
                paint();
                notice(message, false);
            });
        });
    }
}
