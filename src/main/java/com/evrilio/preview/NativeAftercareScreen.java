/*
 * Renders after-sales support for one order as a native screen. It reads the session, the order's
 * case list and the selected case on a single background reader, then rebuilds a scrolling body
 * from the results. The signed-in user can open a case with an optional attachment, add
 * information, report a refund or withdraw, and the screen can save a case attachment. Writes and
 * uploads run on a separate single-thread executor and are checked against the session before and
 * after each request. Results are posted back to the main thread, which drops a result when the
 * generation counter, the cookie or the owner scope has changed since the request started. Cases,
 * drafts and any unconfirmed write live in Memory so they survive rebuilding the screen, and every
 * state change is reported to the host Listener.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAftercareScreen extends FrameLayout implements NativePrimaryPanel {
	/**
	 * Receives the field's full text on each edit so the matching Draft field always holds what is
	 * typed.
	 */
	private interface Changed { void accept(String value); }

	/**
	 * Host callbacks. state receives each snapshot built by stateDetail, and returned receives a
	 * navigation action with that snapshot. The two attachment methods ask the host for a picker
	 * or a save target, and the host answers through attachmentChosen or attachmentSaveChosen with
	 * the same id.
	 */
	interface Listener {
		void state(JSONObject detail);
		void returned(JSONObject detail);
		void chooseAttachment(String id);
		void saveAttachment(String id, String fileName, String mime);
	}

	/**
	 * An HTTP or session failure that carries the status and the server's code string. Readers map
	 * 401 to an expired session and 403 or 404 to a missing record; anything else is treated by
	 * its code.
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
	 * State that outlives one screen instance through retain(). ownerScope ties the contents to
	 * one binding string, and load clears everything when the resolved identity produces a
	 * different one. The volatile fields are read from background threads by requireAttachment.
	 */
	static final class Memory {
		volatile String ownerScope = "";
		volatile NativeAftercareData.Order order;
		volatile NativeAftercareData.Detail current;
		/**
		 * Summaries shown in the history picker; a load of older cases appends to this list, a
		 * fresh load replaces it.
		 */
		final List<NativeAftercareData.Summary> cases = new ArrayList<>();
		final Map<String, Draft> drafts = new LinkedHashMap<>();
		/**
		 * The write awaiting confirmation. While it is non-null, new forms, category changes and
		 * attachment edits are refused, and draw offers a control that re-sends exactly this
		 * request.
		 */
		Attempt attempt;
		String selected = "";
		/**
		 * Cursor for the next older page of cases; empty means there are no more, and load(true)
		 * then does nothing.
		 */
		String next = "";
		/**
		 * Scroll position in density-independent pixels, not raw pixels.
		 */
		double scroll;
		String focus = "";
		/**
		 * Which form is open: open, add-evidence or report-refund; empty means none, and canForm
		 * hides any form that is no longer allowed.
		 */
		String formAction = "";

		/**
		 * Also resets ownerScope, so the next load treats whatever identity it resolves as new and
		 * keeps nothing from before.
		 */
		void clear() {
			ownerScope = "";
			order = null;
			current = null;
			cases.clear();
			drafts.clear();
			attempt = null;
			selected = next = focus = formAction = "";
			scroll = 0;
		}
	}

	/**
	 * Form input for one draftKey. file is the attachment read from the device and upload is the
	 * server's receipt for it; submit uploads first whenever file is set and upload is still null.
	 */
	static final class Draft {
		String category = "payment";
		String text = "";
		String amount = "";
		String reference = "";
		NativeOrderDeliveryFile.Input file;
		NativeAftercareData.Attachment upload;
	}

	/**
	 * Binds an attachment pick, upload or save to the identity, order and case that were current
	 * when it started. Its random id pairs the host's asynchronous reply with this exact request,
	 * so a reply to an older request is ignored.
	 */
	static final class AttachmentTicket {
		final String id = java.util.UUID.randomUUID().toString();
		final NativeContactScreen.Identity owner;
		final String orderId;
		final String caseId;
		final NativeAftercareData.Attachment asset;

		AttachmentTicket(NativeContactScreen.Identity owner, NativeAftercareData.Order order,
				NativeAftercareData.Detail detail, NativeAftercareData.Attachment asset) {
			this.owner = owner;
			orderId = order.id;
			caseId = detail == null ? "" : detail.id;
			this.asset = asset;
		}

		/**
		 * True only while the same identity views the same order as its buyer. A ticket with an
		 * asset also requires the same case, still owned by the buyer, with the same attachment; a
		 * picker or upload ticket has a null asset, so the case check is skipped.
		 */
		boolean matches(NativeContactScreen.Identity identity, NativeAftercareData.Order order,
				NativeAftercareData.Detail detail) {
			return identity != null && owner.same(identity) && order != null && orderId.equals(order.id)
					&& order.role.equals("buyer") && (asset == null || detail != null
					&& caseId.equals(detail.id) && detail.order.role.equals("buyer")
					&& asset.same(detail.attachment));
		}
	}

	/**
	 * One write whose method, path and body are fixed when it is created, so a retry sends
	 * identical bytes. unknown marks a request whose outcome was never confirmed.
	 */
	static final class Attempt {
		final String key;
		final String action;
		final String id;
		final String method;
		final String path;
		final String body;
		boolean unknown = true;

		Attempt(String key, String action, String id, JSONObject payload) throws JSONException {
			this.key = key;
			this.action = action;
			this.id = id;
			// Opening a case POSTs to the collection; every other action PUTs to the case itself,
			// so case id abc gives the path /api/ops/aftercare/abc.
			method = action.equals("open") ? "POST" : "PUT";
			path = "/api/ops/aftercare" + (action.equals("open") ? "" : "/" + id);
			// A fixed request id lets a retry repeat the same request.
			payload = new JSONObject(payload.toString()).put("requestId", UUID.randomUUID().toString());
			// The body is serialised once. The copy made above leaves the caller's payload without
			// a requestId.
			body = payload.toString();
		}
	}

	private final Activity activity;
	private final Uri origin;
	private final Listener listener;
	final NativeAftercareRoute route;
	private final Memory memory;
	private final Typeface font;
	private final int background;
	private final int yellow = Color.rgb(252, 213, 53);
	private final int strong;
	private final int textColor;
	private final int muted;
	private final int line;
	private final int inputLine;
	private final int warning;
	private final int negative;
	/**
	 * Holds the header, the scroll area and the feedback line, and moves horizontally during a
	 * swipe-back drag.
	 */
	private final DragPage page;
	private final TextView refresh;
	private final ScrollView scroll;
	private final LinearLayout body;
	private final TextView feedback;
	/**
	 * Bound controls by id, used to restore focus, disable form inputs and show validation errors.
	 * draw removes every entry except back and refresh, which sit in the header and are never
	 * rebuilt.
	 */
	private final Map<String, View> controls = new LinkedHashMap<>();
	/**
	 * Reads, attachment reads and attachment downloads run one at a time here; close interrupts
	 * this executor with shutdownNow.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	/**
	 * Writes and uploads run one at a time on their own thread. close only calls shutdown, so
	 * queued and running tasks still run, and json lets their unattended requests continue.
	 */
	private final ExecutorService writes = Executors.newSingleThreadExecutor();
	/**
	 * Open connections that disconnect() aborts on pause, close or return. json registers only
	 * attended requests, while attachmentConnection registers every connection it opens.
	 */
	private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * Volatile because background threads read these flags in json and requireAttachment to
	 * abandon work.
	 */
	private volatile boolean closed;
	private volatile boolean returning;
	private volatile boolean foreground = true;
	/**
	 * A swipe-back drag needs backgroundReady. It is set only after the host acknowledges a
	 * background refresh and the identity matches the live cookie.
	 */
	private boolean backgroundReady;
	private boolean backgroundAcknowledged;
	/**
	 * True while finishReturn slides the screen away; actions, clicks and drags are ignored until
	 * it clears.
	 */
	private boolean settling;
	private double offset;
	private String focus = "";
	private volatile NativeContactScreen.Identity actor;
	/**
	 * Saved scroll and focus from the host, applied once after the first load that resolves a
	 * matching identity, then dropped.
	 */
	private NativeAftercareData.State restore;
	private volatile AttachmentTicket attachmentPicker;
	private volatile AttachmentTicket attachmentSave;
	private boolean active;
	private boolean loading;
	private boolean posting;
	private boolean transferring;
	private boolean available;
	private boolean attachmentFeature;
	private boolean identityReady;
	private boolean restoring;
	/**
	 * Bumped by pause, close and awaitReturn. load, selectCase and pollIdentity capture it and
	 * discard their posted result if it has moved.
	 */
	private int generation;
	/**
	 * One of empty, expired, missing or unavailable; draw uses it to choose which page to render.
	 */
	private String problem = "";
	private String notice = "";

	NativeAftercareScreen(Activity activity, Uri origin, NativeAftercareRoute route,
			NativeAftercareData.State state, Memory memory, Listener listener) {
		super(activity);
		this.activity = activity;
		this.origin = origin;
		this.route = route;
		restore = state;
		this.listener = listener;
		// A null memory starts empty; a retained one brings back cases, drafts and any unconfirmed
		// attempt.
		this.memory = memory == null ? new Memory() : memory;
		font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
		// Each color picks the light or dark value from route.light.
		background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
		strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
		textColor = Color.parseColor(route.light ? "#1e2329" : "#eaecef");
		muted = Color.parseColor(route.light ? "#667080" : "#969eac");
		line = Color.parseColor(route.light ? "#eaecef" : "#303743");
		inputLine = Color.parseColor(route.light ? "#b7bdc6" : "#414a58");
		warning = Color.parseColor(route.light ? "#8a6700" : "#f0bd63");
		negative = Color.parseColor(route.light ? "#c83e52" : "#eb7286");
		setBackgroundColor(background);

		page = new DragPage();
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackgroundColor(background);
		addView(page, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout header = new Bounded();
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setMinimumHeight(dp(52));
		header.setPadding(dp(8), dp(3), dp(16), dp(3));
		FrameLayout back = backIcon();
		bind(back, "back", copy("返回", "Back"), () -> action("back"));
		header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
		TextView title = text(copy("售后与争议", "After-sales support"), 17, 700, strong, 22.1f);
		if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
		LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(0, -2, 1);
		titleLayout.leftMargin = dp(6);
		header.addView(title, titleLayout);
		refresh = button(copy("刷新", "Refresh"), false);
		refresh.setTextSize(13);
		refresh.setBackgroundColor(Color.TRANSPARENT);
		refresh.setTextColor(muted);
		// Refresh reloads from the first page and keeps the remembered case through
		// memory.selected.
		bind(refresh, "refresh", refresh.getText().toString(), () -> load(false, ""));
		header.addView(refresh, new LinearLayout.LayoutParams(-2, -2));
		page.addView(header, new LinearLayout.LayoutParams(-1, -2));

		scroll = new ScrollView(activity);
		scroll.setVerticalScrollBarEnabled(false);
		body = new Bounded();
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(16), dp(12), dp(16), dp(24));
		FrameLayout.LayoutParams bodyLayout = new FrameLayout.LayoutParams(-1, -2);
		bodyLayout.gravity = Gravity.CENTER_HORIZONTAL;
		scroll.addView(body, bodyLayout);
		// A weight of 1 with zero height lets the scroll area fill whatever the header and the
		// feedback line leave.
		page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

		feedback = text("", 13, 400, muted, 19.5f);
		feedback.setPadding(dp(16), dp(8), dp(16), dp(12));
		feedback.setVisibility(GONE);
		feedback.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
		page.addView(feedback, new LinearLayout.LayoutParams(-1, -2));

		// Pixels are converted to dp before saving, so 300 px at density 2 is stored as 150.
		// Publication is debounced by 120 ms, and nothing is recorded while a restore is still
		// positioning the view.
		scroll.setOnScrollChangeListener((view, left, top, oldLeft, oldTop) -> {
			if (!restoring) {
				offset = this.memory.scroll = top / (double) getResources().getDisplayMetrics().density;
				removeCallbacks(publish);
				postDelayed(publish, 120);
			}
		});
		// Touching the list ends any pending restore so the user's own scroll wins. Returning true
		// swallows touches while the screen is returning.
		scroll.setOnTouchListener((view, event) -> {
			if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) restoring = false;
			return returning;
		});
		// The first draw shows the loading heading, because actor is still null.
		draw();
	}

	public Memory retain() { return memory; }

	/**
	 * Only the first call starts a load and the 20-second identity poll; later calls do nothing.
	 */
	@Override public void activate() {
		if (closed || active) return;
		active = true;
		load(false, "");
		postDelayed(poll, 20_000);
	}

	/**
	 * Marks the screen as foreground and restarts the poll timer. It reloads unless a write or
	 * transfer is running, which would refuse the load anyway.
	 */
	@Override public void refresh() {
		foreground = true;
		if (!active || closed || returning) return;
		removeCallbacks(poll);
		postDelayed(poll, 20_000);
		if (busy()) return;
		load(false, "");
	}

	/**
	 * Bumping generation and disconnecting abandons in-flight reads, whose posted callbacks then
	 * see a new token and return. Swipe-back readiness is reset and the background made opaque
	 * again.
	 */
	@Override public void pause() {
		foreground = false;
		generation++;
		loading = false;
		backgroundReady = backgroundAcknowledged = false;
		setBackgroundColor(background);
		removeCallbacks(poll);
		disconnect();
		page.animate().cancel();
		page.setTranslationX(0);
		publishState();
		hideKeyboard();
	}

	/**
	 * Clearing the tickets makes late replies from the host's picker or saver no-ops. Reads are
	 * interrupted, while the writes executor is only shut down.
	 */
	@Override public void close() {
		if (closed) return;
		closed = true;
		attachmentSave = attachmentPicker = null;
		generation++;
		removeCallbacks(poll);
		removeCallbacks(publish);
		disconnect();
		network.shutdownNow();
		writes.shutdown();
		actor = null;
		restore = null;
		body.removeAllViews();
		controls.clear();
		hideKeyboard();
	}

	@Override public void fontScaleChanged() {
		NativeAccountScreen.refreshTextMetrics(this);
		reflow();
	}

	/**
	 * The scroll offset is captured before the relayout and re-applied in a posted step after
	 * layout has run.
	 */
	@Override public void reflow() {
		int position = scroll.getScrollY();
		page.requestLayout();
		scroll.post(() -> { if (!closed) scroll.scrollTo(0, position); });
	}

	/**
	 * Back is always consumed here, and action decides whether anything happens.
	 */
	@Override public boolean back() {
		action("back");
		return true;
	}

	private final Runnable poll = this::pollIdentity;
	private final Runnable publish = this::publishState;

	/**
	 * Freezes the screen while the host prepares another page: reads are cancelled, every control
	 * is disabled and a notice is shown. returnKept or returnFailed later reverse this.
	 */
	@Override public void awaitReturn(String destination) {
		returning = true;
		generation++;
		loading = false;
		removeCallbacks(poll);
		disconnect();
		enabled(body, false);
		refresh.setEnabled(false);
		showNotice(copy("正在准备页面…", "Preparing page…"));
		hideKeyboard();
	}

	/**
	 * The host kept this screen, so it re-enables the controls, reloads and restarts polling.
	 */
	@Override public void returnKept() {
		if (closed) return;
		settling = false;
		returning = false;
		page.setTranslationX(0);
		enabled(page, true);
		showNotice("");
		load(false, "");
		postDelayed(poll, 20_000);
	}

	/**
	 * Turns the notice into a retry target guarded like any other control. The next showNotice
	 * removes this click handler.
	 */
	@Override public void returnFailed(Runnable retry) {
		if (closed) return;
		settling = false;
		returning = false;
		enabled(page, true);
		showNotice(copy("暂时无法打开，点击重试。", "Could not open the page. Tap to retry."));
		feedback.setOnClickListener(tap -> {
			if (closed || returning || settling || busy()) return;
			retry.run();
		});
		feedback.setFocusable(true);
		feedback.setClickable(true);
		load(false, "");
		postDelayed(poll, 20_000);
	}

	/**
	 * Moves the page's drag offset onto the whole screen, then slides it off completely: left for
	 * forward, right for back. With animations disabled the duration is 0, so complete runs almost
	 * at once.
	 */
	@Override public void finishReturn(boolean forward, Runnable complete) {
		settling = true;
		page.animate().cancel();
		setTranslationX(getTranslationX() + page.getTranslationX());
		page.setTranslationX(0);
		animate().translationX(forward ? -getWidth() : getWidth()).setDuration(motion() ? 220 : 0).withEndAction(complete).start();
	}

	public void backgroundRefreshed() {
		backgroundAcknowledged = true;
		exposeBackground();
	}

	/**
	 * The background turns transparent only when the identity was resolved for the live cookie and
	 * the host has acknowledged; otherwise it stays opaque.
	 */
	private void exposeBackground() {
		if (closed || returning || !identityReady || !backgroundAcknowledged
				|| actor == null || !actor.cookie.equals(cookie())) return;
		backgroundReady = true;
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Scope key for Memory. A change in origin, cookie, account, session or order produces a
	 * different string, and load then clears the remembered cases and drafts.
	 */
	private String binding(NativeContactScreen.Identity value) {
		return origin + "|" + value.cookie + "|" + value.account + "|" + value.session
				+ "|" + route.entity;
	}

	private boolean busy() { return posting || transferring; }

	/**
	 * Drops everything tied to the signed-in user, including pending tickets, drafts and the saved
	 * restore state. The caller decides whether to draw or reload afterwards.
	 */
	private void clearPrivate() {
		attachmentSave = attachmentPicker = null;
		memory.clear();
		actor = null;
		restore = null;
		focus = "";
		offset = 0;
		attachmentFeature = false;
		backgroundReady = false;
		available = false;
		identityReady = false;
		setBackgroundColor(background);
	}

	/**
	 * Reads the session, then, for a signed-in account with both features, one page of cases and
	 * the chosen case's detail. older=true fetches the page before memory.next and skips the
	 * detail read. preferred, when given, beats memory.selected, which beats route.caseId.
	 */
	private void load(boolean older, String preferred) {
		if (closed || returning || !foreground || loading || busy() || older && memory.next.isEmpty()) return;
		String conversation = cookie();
		// The cookie changed since the identity was resolved, so nothing from the old identity may
		// be shown.
		if (actor != null && !actor.cookie.equals(conversation)) clearPrivate();
		NativeContactScreen.Identity previous = actor;
		String previousScope = memory.ownerScope;
		String cursor = older ? memory.next : "";
		// For example, preferred empty and selected empty falls back to route.caseId, and
		// preferred abc ignores the other two.
		String target = preferred.isEmpty() ? memory.selected.isEmpty() ? route.caseId : memory.selected : preferred;
		int token = generation;
		loading = true;
		problem = "";
		refresh.setEnabled(false);
		// The loading heading is drawn only when there is no order to show yet, so existing
		// content stays visible during a refresh.
		if (memory.order == null) draw();
		// Results apply only while the generation token is unchanged.
		network.execute(() -> {
			NativeContactScreen.Identity current = null;
			NativeAftercareData.Page page = null;
			NativeAftercareData.Detail detail = null;
			String failure = "unavailable";
			String notice = "";
			boolean enabled = false;
			boolean attachments = false;
			try {
				// The first session read carries only the cookie, because the account and session
				// are not known yet.
				JSONObject session = json("/api/ops/session", "GET", null,
						new NativeContactScreen.Identity("", "", conversation, false), false);
				current = NativeContactScreen.Identity.parse(session, conversation);
				boolean orders = hasFeature(session, "orders");
				enabled = orders && hasFeature(session, "aftercare");
				attachments = hasFeature(session, "aftercareAttachments");
				if (!current.account.isEmpty() && enabled) {
					// Appending older cases under a different identity would mix two accounts'
					// records, so the read fails as sign-in required.
					if (older && (previous == null || !previous.same(current)))
						throw new Failure(401, "sign_in_required");
					JSONObject payload = json("/api/ops/aftercare?orderId=" + route.entity
							+ (cursor.isEmpty() ? "" : "&before=" + cursor), "GET", null, current, false);
					page = new NativeAftercareData.Page(payload, route.entity, cursor);
					// The remembered case is used only when memory belongs to this identity and
					// order. Otherwise the route's case is used, and then the first listed case.
					String choice = previousScope.equals(binding(current)) ? target : route.caseId;
					if (choice.isEmpty() && !page.cases.isEmpty()) choice = page.cases.get(0).id;
					if (!older && !choice.isEmpty()) {
						try {
							detail = new NativeAftercareData.Detail(json("/api/ops/aftercare/"
									+ choice, "GET", null, current, false).getJSONObject("case"),
									route.entity, choice);
						} catch (Failure caseFailure) {
							// A case this user may not see leaves the rest of the page usable and
							// only adds a notice; other failures fail the whole load.
							if (caseFailure.status != 403 && caseFailure.status != 404) throw caseFailure;
							notice = copy("无法打开该售后记录。", "This case could not be opened.");
						}
					}
					// Re-checking the session after the reads ensures that nothing read under a
					// changed identity is applied.
					verify(current, false);
				}
				failure = "";
			} catch (Failure error) {
				failure = error.status == 401 ? "expired" : error.status == 403 || error.status == 404
						? "missing" : "unavailable";
			} catch (IOException | JSONException ignored) {
				failure = "unavailable";
			}
			NativeContactScreen.Identity resolved = current;
			String problem = failure;
			NativeAftercareData.Page result = page;
			NativeAftercareData.Detail selected = detail;
			String message = notice;
			boolean available = enabled;
			boolean transfer = attachments;
			post(() -> {
				if (closed || !foreground || returning || token != generation) return;
				loading = false;
				refresh.setEnabled(!busy());
				// The cookie changed while reading, so the result is dropped, private state
				// cleared and the read restarted for the new cookie.
				if (!conversation.equals(cookie())) {
					clearPrivate();
					load(false, "");
					return;
				}
				if (problem.equals("expired")) {
					clearPrivate();
					this.problem = "expired";
					draw();
					return;
				}
				// A null identity means the session read itself failed, so nothing private can be
				// shown.
				if (resolved == null) {
					actor = null;
					backgroundReady = identityReady = false;
					this.problem = "unavailable";
					setBackgroundColor(background);
					draw();
					return;
				}
				actor = resolved;
				identityReady = true;
				this.available = available;
				attachmentFeature = transfer;
				String scope = binding(resolved);
				// A new binding drops cases, drafts, any pending attempt and any outstanding
				// tickets before the result is stored.
				if (!memory.ownerScope.equals(scope)) {
					attachmentSave = attachmentPicker = null;
					memory.clear();
					memory.ownerScope = scope;
				}
				// Saved state is applied only if it belongs to this identity; either way it is
				// used once.
				if (restore != null) {
					if (restore.matches(resolved)) {
						memory.scroll = restore.scroll;
						memory.focus = restore.focus;
						restoring = true;
					}
					restore = null;
				}
				focus = memory.focus;
				offset = memory.scroll;
				this.problem = problem;
				if (result != null) {
					// A page is rejected whole if its ids repeat among themselves or, for an older
					// page, repeat ones already held. For example, held [a, b] and an older page
					// [b, c] sets unavailable and leaves memory unchanged.
					Set<String> ids = new HashSet<>();
					boolean duplicate = false;
					if (older) for (NativeAftercareData.Summary previousCase : memory.cases) ids.add(previousCase.id);
					for (NativeAftercareData.Summary nextCase : result.cases) duplicate |= !ids.add(nextCase.id);
					if (duplicate) this.problem = "unavailable";
					else {
						memory.order = result.order;
						if (!older) memory.cases.clear();
						memory.cases.addAll(result.cases);
						memory.next = result.next;
						if (!older) {
							memory.current = selected;
							memory.selected = selected == null ? "" : selected.id;
							// The detail's order replaces the list's order because it was read
							// later.
							if (selected != null) memory.order = selected.order;
						}
					}
				}
				if (!message.isEmpty()) this.notice = message;
				exposeBackground();
				draw();
				publishState();
			});
		});
	}

	/**
	 * Loads one case picked from the history dialog. The identity is verified before and after the
	 * read so that the detail cannot land under a different account.
	 */
	private void selectCase(String id) {
		if (closed || !foreground || returning || loading || busy() || !NativeAftercareRoute.caseId(id)
				|| actor == null || actor.account.isEmpty()) return;
		NativeContactScreen.Identity verified = actor;
		int token = generation;
		loading = true;
		refresh.setEnabled(false);
		showNotice(copy("正在读取售后记录…", "Loading after-sales records…"));
		network.execute(() -> {
			NativeAftercareData.Detail detail = null;
			String failure = "unavailable";
			try {
				verify(verified, false);
				detail = new NativeAftercareData.Detail(json("/api/ops/aftercare/" + id, "GET",
						null, verified, false).getJSONObject("case"), route.entity, id);
				verify(verified, false);
			} catch (Failure error) {
				failure = error.status == 401 ? "expired" : error.status == 403 || error.status == 404
						? "missing" : "unavailable";
			} catch (IOException | JSONException ignored) { failure = "unavailable"; }
			NativeAftercareData.Detail result = detail;
			String problem = failure;
			post(() -> {
				if (closed || !foreground || returning || token != generation) return;
				loading = false;
				refresh.setEnabled(true);
				// The identity or cookie moved during the read, so state is cleared and a full
				// load starts over.
				if (actor == null || !verified.same(actor) || !verified.cookie.equals(cookie())) {
					clearPrivate();
					load(false, "");
					return;
				}
				if (problem.equals("expired")) {
					clearPrivate();
					this.problem = "expired";
				} else if (result != null) {
					memory.current = result;
					memory.order = result.order;
					memory.selected = id;
					memory.formAction = "";
					notice = "";
				} else {
					// Only a missing case clears the shown detail; a transient failure keeps it on
					// screen with a notice.
					if (problem.equals("missing")) memory.current = null;
					notice = copy("无法读取所选记录。请重试。", "Could not load the selected case. Try again.");
				}
				showNotice(notice);
				draw();
			});
		});
	}

	/**
	 * Every 20 seconds while idle in the foreground, re-checks that the session still matches. A
	 * 401 or 403 clears private data and reloads, while network errors are ignored. The poll
	 * reschedules itself unless the screen is closed, paused or returning.
	 */
	private void pollIdentity() {
		if (closed || !foreground || returning) return;
		if (!loading && !busy() && actor != null) {
			NativeContactScreen.Identity verified = actor;
			int token = generation;
			network.execute(() -> {
				boolean stale = false;
				try { verify(verified, false); }
				catch (Failure error) { stale = error.status == 401 || error.status == 403; }
				catch (IOException | JSONException ignored) {}
				boolean endSession = stale;
				post(() -> {
					if (closed || !foreground || returning || token != generation || !endSession) return;
					clearPrivate();
					draw();
					load(false, "");
				});
			});
		}
		postDelayed(poll, 20_000);
	}

	/**
	 * Rebuilds the body from state. The first matching case wins: expired session, no identity
	 * yet, signed out, feature off or case missing, no order, then the full order view.
	 */
	private void draw() {
		int position = scroll.getScrollY();
		body.removeAllViews();
		// Header controls survive; every body control is re-registered by the code that draws it.
		controls.entrySet().removeIf(entry -> !entry.getKey().matches("back|refresh"));
		if (problem.equals("expired")) {
			heading(copy("会话已失效，请重新登录。", "Your session has expired. Sign in again."));
			control(copy("登录", "Sign in"), "sign-in", true, () -> action("sign-in"));
		} else if (actor == null) {
			heading(copy(loading || !active ? "正在读取售后记录…" : "暂时无法读取",
					loading || !active ? "Loading after-sales records…" : "Could not load"));
			if (!loading && active) control(copy("重试", "Retry"), "retry", true, () -> load(false, ""));
		} else if (actor.account.isEmpty()) {
			heading(copy("登录后查看售后", "Sign in to view after-sales support"));
			control(copy("登录", "Sign in"), "sign-in", true, () -> action("sign-in"));
		} else if (!available || problem.equals("missing")) {
			heading(copy("售后记录不可用", "After-sales support is unavailable"));
			control(copy("查看订单列表", "View orders"), "open-orders", false, () -> action("open-orders"));
		} else if (memory.order == null) {
			heading(copy("暂时无法读取", "Could not load"));
			control(copy("重试", "Retry"), "retry", true, () -> load(false, ""));
		} else {
			drawOrder();
			// History appears with two or more cases, with more pages to load, or with cases but
			// none selected. A single case that is already shown needs no picker.
			if (memory.cases.size() > 1 || !memory.next.isEmpty() || !memory.cases.isEmpty() && memory.current == null) drawHistory();
			if (memory.current != null) drawCase(memory.current);
			else if (memory.cases.isEmpty()) {
				section(copy("暂无售后申请", "No after-sales cases"));
				note(copy(memory.order.role.equals("buyer") ? "付款、交付或其他订单问题可提交客服协调。" : "买家提交售后后，可在这里查看处理进度。",
						memory.order.role.equals("buyer") ? "Ask support to help with a payment, delivery or other order issue." : "You can follow progress here when the buyer opens a case."));
			}
			drawActions();
			if (canForm(memory.formAction)) drawForm(memory.formAction);
			if (problem.equals("unavailable")) {
				note(copy("暂未刷新成功。请重试。", "Refresh could not be completed. Try again."));
				control(copy("重试", "Retry"), "retry", false, () -> load(false, ""));
			}
		}
		// An unconfirmed write is offered for re-sending with the same request id, whatever page
		// is drawn.
		if (memory.attempt != null && memory.attempt.unknown && !busy()) {
			note(copy("暂未确认提交结果。原请求和填写内容已保留。",
					"Submission is not confirmed. The original request and your draft are kept."));
			control(copy("重试原请求", "Retry original request"), "retry", true, () -> execute(memory.attempt));
		}
		// While a write or transfer runs, every control drawn in the body is disabled.
		if (busy()) enabled(body, false);
		refresh.setEnabled(!loading && !busy() && !returning);
		if (!notice.isEmpty()) showNotice(notice);
		// Without a restore, the previous pixel offset is put back after the rebuild so redrawing
		// does not jump to the top.
		if (restoring) restorePosition();
		else scroll.post(() -> { if (!closed && !returning) scroll.scrollTo(0, position); });
	}

	private void drawOrder() {
		NativeAftercareData.Order order = memory.order;
		// Sizes follow the screen width in dp within fixed bounds: at 400 dp the title is 21.6 sp
		// and the amount 28 sp; at 600 dp they clamp to 26 and 32.
		float width = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
		float orderSize = Math.max(21, Math.min(26, width * 0.054f));
		TextView heading = text(order.title, orderSize, 710, strong, orderSize * 1.2f);
		heading.setLetterSpacing(-0.02f);
		if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
		add(heading, 0);
		LinearLayout amount = new AmountRow();
		amount.setGravity(Gravity.BOTTOM);
		float price = Math.max(23, Math.min(32, width * 0.07f));
		amount.addView(text(order.amount, price, 720, strong, price * 1.16f));
		TextView currency = text(order.currency, 13, 560, muted, 17.55f);
		LinearLayout.LayoutParams currencyLayout = new LinearLayout.LayoutParams(-2, -2);
		currencyLayout.leftMargin = dp(5);
		currencyLayout.bottomMargin = dp(2);
		amount.addView(currency, currencyLayout);
		add(amount, 10);
		fact(copy("订单编号", "Order ID"), order.id);
		fact(copy("订单状态", "Order status"), NativeOrdersData.statusLabel(order.status, route.chinese));
		fact(copy("交易角色", "Your role"), roleName(order.role));
	}

	private void drawHistory() {
		section(copy("历史申请", "Case history"));
		add(text(copy("选择售后记录", "Choose a case"), 13, 620, textColor, 17.55f), 12);
		TextView picker = button(memory.current == null ? copy("选择售后记录", "Choose a case")
				: stateName(memory.current.status) + " · " + memory.current.id, false);
		picker.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		picker.setBackground(shape(background, inputLine, 9));
		picker.setTextSize(16);
		bind(picker, "case-select", copy("选择售后记录", "Choose a case"), this::chooseCase);
		add(picker, 6);
		if (!memory.next.isEmpty()) control(copy("加载更早记录", "Load earlier cases"), "load-more",
				false, () -> load(true, ""));
	}

	/**
	 * Lists the loaded cases, putting the current case first if it is not on a loaded page.
	 * memory.selected is preselected, or nothing (-1) when it is absent.
	 */
	private void chooseCase() {
		if (loading || busy()) return;
		List<NativeAftercareData.Summary> values = new ArrayList<>(memory.cases);
		if (memory.current != null) {
			boolean listed = false;
			for (NativeAftercareData.Summary value : values) listed |= value.id.equals(memory.current.id);
			if (!listed) values.add(0, memory.current);
		}
		String[] labels = new String[values.size()];
		int selected = -1;
		for (int index = 0; index < values.size(); index++) {
			labels[index] = stateName(values.get(index).status) + " · " + values.get(index).id;
			if (values.get(index).id.equals(memory.selected)) selected = index;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(copy("选择售后记录", "Choose a case"))
				.setSingleChoiceItems(labels, selected, (chooser, choice) -> {
					String id = values.get(choice).id;
					chooser.dismiss();
					selectCase(id);
				})
				.setNegativeButton(copy("取消", "Cancel"), null)
				.create();
		dialog.show();
		styleDialog(dialog);
	}

	/**
	 * Shows status, facts, the timeline, the buyer's attachment and any refund reports for one
	 * case.
	 */
	private void drawCase(NativeAftercareData.Detail detail) {
		section(copy("售后进度", "Case progress"));
		add(text(stateName(detail.status), 13, 650, NativeAftercareData.open(detail.status)
				? warning : muted, 17.55f), 12);
		fact(copy("售后编号", "Case ID"), detail.id);
		fact(copy("问题类型", "Issue type"), categoryName(detail.category));
		if (!detail.waitingFor.isEmpty()) fact(copy("等待补充", "Waiting for"), roleName(detail.waitingFor));
		// Tells the user directly when the case is waiting for their own role.
		if (detail.waitingFor.equals(memory.order.role)) note(copy("客服正在等你补充说明。",
				"Support is waiting for information from you."));
		for (NativeAftercareData.Entry entry : detail.entries) {
			LinearLayout item = new LinearLayout(activity);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setPadding(dp(12), 0, 0, 0);
			item.setBackground(new LeftLine());
			LinearLayout heading = new EventHeader();
			heading.addView(text(entryName(entry.kind), 14, 680, strong, 19.6f),
					new LinearLayout.LayoutParams(0, -2, 1));
			TextView when = text(stamp(entry.at), 13, 400, muted, 19.5f);
			when.setGravity(Gravity.END);
			LinearLayout.LayoutParams whenLayout = new LinearLayout.LayoutParams(-2, -2);
			whenLayout.leftMargin = dp(14);
			heading.addView(when, whenLayout);
			item.addView(heading, new LinearLayout.LayoutParams(-1, -2));
			String meta = roleName(entry.role) + (entry.requestedRole.isEmpty() ? "" : " · "
					+ copy("等待 ", "Waiting for ") + roleName(entry.requestedRole));
			addTo(item, text(meta, 13, 400, muted, 19.5f), 3);
			if (!entry.text.isEmpty()) addTo(item, text(entry.text, 14, 400, textColor, 21), 3);
			add(item, 13);
		}
		// Only the buyer sees the download control for the case attachment.
		if (detail.order.role.equals("buyer") && detail.attachment != null) {
			note(detail.attachment.name);
			control(copy("下载申请附件", "Download case attachment"), "aftercare-download",
					false, this::chooseAttachmentSave);
		}
		if (!detail.refunds.isEmpty()) {
			section(copy("外部退款记录", "External refund reports"));
			settlement();
			for (NativeAftercareData.Refund refund : detail.refunds) {
				divider();
				TextView amount = text(refund.amount + " " + refund.currency, 16, 680, strong, 21.6f);
				if (Build.VERSION.SDK_INT >= 28) amount.setAccessibilityHeading(true);
				add(amount, 0);
				fact(copy("处理状态", "Status"), refundState(refund.status));
				// Refund references are shown only to the seller.
				if (memory.order.role.equals("seller") && !refund.reference.isEmpty())
					fact(copy("退款参考号", "Refund reference"), refund.reference);
				if (!refund.note.isEmpty()) add(text(refund.note, 14, 400, textColor, 21), 8);
			}
		}
	}

	/**
	 * Only a buyer may open a case, and only when neither the shown case nor any loaded summary is
	 * still open.
	 */
	private boolean canOpen() {
		if (memory.order == null || !memory.order.role.equals("buyer")) return false;
		if (memory.current != null && NativeAftercareData.open(memory.current.status)) return false;
		for (NativeAftercareData.Summary value : memory.cases)
			if (NativeAftercareData.open(value.status)) return false;
		return true;
	}

	/**
	 * add-evidence needs an open current case. report-refund also needs the seller role and no
	 * refund awaiting review. Any other action is false.
	 */
	private boolean canForm(String action) {
		if (memory.order == null) return false;
		if (action.equals("open")) return canOpen();
		return memory.current != null && NativeAftercareData.open(memory.current.status)
				&& (action.equals("add-evidence") || action.equals("report-refund")
				&& memory.order.role.equals("seller") && !memory.current.pendingRefund());
	}

	/**
	 * Add information is the primary control when the case waits for the user's role. Sellers get
	 * refund reporting and buyers get withdrawal, each hidden while a refund is pending.
	 */
	private void drawActions() {
		if (canOpen()) control(copy("发起售后", "Open a case"), "open", true, () -> showForm("open"));
		NativeAftercareData.Detail detail = memory.current;
		if (detail != null && NativeAftercareData.open(detail.status)) {
			control(copy("补充说明", "Add information"), "add-evidence",
					detail.waitingFor.equals(memory.order.role), () -> showForm("add-evidence"));
			if (!detail.pendingRefund()) {
				boolean seller = memory.order.role.equals("seller");
				String label = seller ? copy("登记外部退款", "Report external refund")
						: copy("撤回申请", "Withdraw case");
				Runnable pick = seller ? () -> showForm("report-refund") : this::confirmWithdraw;
				control(label, seller ? "report-refund" : "withdraw", false, pick);
			}
		}
		control(copy("返回订单详情", "Back to order details"), "open-order", false, () -> action("open-order"));
	}

	/**
	 * No new form may open while a write is unconfirmed, because its draft must stay as sent. The
	 * first field of the opened form receives focus.
	 */
	private void showForm(String requested) {
		if (loading || busy()) return;
		if (memory.attempt != null) {
			showNotice(copy("请先确认原请求的结果。", "Confirm the original request first."));
			return;
		}
		memory.formAction = requested;
		notice = "";
		draw();
		View target = controls.get(requested.equals("open") ? "category"
				: requested.equals("report-refund") ? "amount" : "text");
		if (target != null) target.requestFocus();
	}

	/**
	 * Opening is keyed by order and other actions by case, e.g. order 42 gives 42:open and case
	 * abc gives abc:add-evidence. Drafts therefore do not leak between cases.
	 */
	private String draftKey(String action) {
		return (action.equals("open") ? route.entity : memory.current == null ? "" : memory.current.id)
				+ ":" + action;
	}

	/**
	 * Creates the draft on first use and keeps it in memory until a confirmed write removes it.
	 */
	private Draft draft(String action) {
		String key = draftKey(action);
		Draft value = memory.drafts.get(key);
		if (value == null) {
			value = new Draft();
			memory.drafts.put(key, value);
		}
		return value;
	}

	private void drawForm(String action) {
		boolean open = action.equals("open");
		boolean refund = action.equals("report-refund");
		Draft value = draft(action);
		section(copy(open ? "提交售后申请" : refund ? "登记外部退款" : "补充说明",
				open ? "Open a case" : refund ? "Report external refund" : "Add information"));
		if (open) {
			add(text(copy("问题类型", "Issue type"), 13, 620, textColor, 17.55f), 12);
			TextView category = button(categoryName(value.category), false);
			category.setTextSize(16);
			category.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			category.setBackground(shape(background, inputLine, 9));
			bind(category, "category", copy("问题类型", "Issue type"), () -> chooseCategory(value));
			add(category, 6);
		}
		// The refund form limits the amount to 16 characters and the reference to 80; the other
		// forms take up to 1000 characters of multi-line text.
		if (refund) {
			field(copy("退款金额（USD）", "Refund amount (USD)"), "amount", value.amount, 16,
					false, text -> value.amount = text);
			field(copy("退款参考号", "Refund reference"), "reference", value.reference, 80,
					false, text -> value.reference = text);
		} else field(copy("情况说明", "Describe the issue"), "text", value.text, 1000, true, text -> value.text = text);
		if (open) attachmentField(value);
		note(copy(refund ? "参考号仅你和授权客服可见。买家可查看金额、状态和处理结果。"
				: "说明仅你和授权客服可见。请勿填写姓名、联系方式、钱包地址、私钥或银行卡信息。",
				refund ? "Only you and authorized support can see the reference. The buyer can see the amount, status and review outcome."
				: "Only you and authorized support can see your note. Omit names, contact details, wallet addresses, private keys and card details."));
		if (refund) settlement();
		control(copy(open ? "提交申请" : refund ? "登记退款说明" : "提交补充说明",
				open ? "Submit case" : refund ? "Submit refund report" : "Submit information"),
				"submit", true, () -> submit(action, value));
		control(copy("关闭表单", "Close form"), "close-form", false, () -> {
			attachmentPicker = null;
			memory.formAction = "";
			hideKeyboard();
			draw();
		});
		// With a pending attempt the inputs are frozen, so the draft shown matches the request
		// that a retry would re-send.
		if (memory.attempt != null) {
			for (String key : new String[]{"category", "text", "amount", "reference", "submit", "aftercare-attachment", "aftercare-attachment-clear"}) {
				View control = controls.get(key);
				if (control != null) control.setEnabled(false);
			}
		}
	}

	/**
	 * Any unknown category preselects the last entry, other.
	 */
	private void chooseCategory(Draft value) {
		if (memory.attempt != null || busy()) return;
		String[] ids = {"payment", "delivery", "other"};
		String[] labels = {categoryName("payment"), categoryName("delivery"), categoryName("other")};
		int index = value.category.equals("payment") ? 0 : value.category.equals("delivery") ? 1 : 2;
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(copy("问题类型", "Issue type"))
				.setSingleChoiceItems(labels, index, (chooser, choice) -> {
					value.category = ids[choice];
					chooser.dismiss();
					draw();
				})
				.setNegativeButton(copy("取消", "Cancel"), null).create();
		dialog.show();
		styleDialog(dialog);
	}

	/**
	 * Attachments need the feature flag, the right to open a case, and an order that is confirmed,
	 * delivered or completed.
	 */
	private boolean canAttach() {
		return attachmentFeature && canOpen() && memory.order.status.matches("confirmed|delivered|completed");
	}

	/**
	 * The picker ticket is created before asking the host, so attachmentChosen can match the reply
	 * and reject a reply from an older request.
	 */
	private void attachmentField(Draft value) {
		if (canAttach()) control(copy("添加私有附件（选填）", "Add a private attachment (optional)"),
				"aftercare-attachment", false, () -> {
					if (busy() || memory.attempt != null || !canAttach()) return;
					attachmentPicker = new AttachmentTicket(actor, memory.order, null, null);
					hideKeyboard();
					listener.chooseAttachment(attachmentPicker.id);
				});
		if (value.file != null) {
			note(value.upload == null ? value.file.name : value.upload.name);
			control(copy("移除附件", "Remove attachment"), "aftercare-attachment-clear", false, () -> {
				if (busy() || memory.attempt != null) return;
				attachmentPicker = null;
				value.file = null;
				value.upload = null;
				draw();
			});
		}
		if (canAttach()) note(copy("支持 PDF、JPG、PNG、WebP，最多 5 MB。",
				"PDF, JPG, PNG or WebP, up to 5 MB."));
	}

	/**
	 * Throws when the ticket no longer fits the live screen: closed, returning, interrupted
	 * thread, different identity, cookie, scope or order. It runs on worker threads between
	 * transfer steps so any such change stops the work.
	 */
	private void requireAttachment(AttachmentTicket ticket) throws IOException {
		if (closed || returning || Thread.currentThread().isInterrupted()
				|| !ticket.matches(actor, memory.order, memory.current)
				|| !ticket.owner.cookie.equals(cookie())
				|| !memory.ownerScope.equals(binding(ticket.owner))
				|| !route.entity.equals(ticket.orderId)) throw new IOException("Retired aftercare attachment");
	}

	/**
	 * Handles the picker result. A mismatched id is ignored and a null uri just cancels; otherwise
	 * the file is read on the reader thread and stored in the open draft.
	 */
	public void attachmentChosen(String requestId, Uri uri) {
		AttachmentTicket ticket = attachmentPicker;
		if (ticket == null || !ticket.id.equals(requestId)) return;
		attachmentPicker = null;
		if (uri == null) return;
		if (closed || returning || !foreground || busy() || memory.attempt != null
				|| !memory.formAction.equals("open") || !canAttach() || !ticket.matches(actor, memory.order, memory.current)
				|| !ticket.owner.cookie.equals(cookie())) return;
		Draft value = draft("open");
		transferring = true;
		draw();
		showNotice(copy("正在读取附件…", "Reading attachment…"));
		network.execute(() -> {
			NativeOrderDeliveryFile.Input file = null;
			String error = "";
			try {
				requireAttachment(ticket);
				JSONObject session = verify(ticket.owner, false);
				if (!hasFeature(session, "aftercareAttachments")) throw new Failure(403, "forbidden");
				// Each read is given the same ticket check plus a pause check, so the read stops
				// once either fails.
				file = NativeOrderDeliveryFile.read(activity, uri, () -> {
					requireAttachment(ticket);
					if (!foreground) throw new IOException("Paused attachment read");
				});
				verify(ticket.owner, false);
				requireAttachment(ticket);
			} catch (Exception ignored) {
				error = copy("请选择有效的 PDF、JPG、PNG 或 WebP，最多 5 MB。",
						"Choose a valid PDF, JPG, PNG or WebP file up to 5 MB.");
			}
			NativeOrderDeliveryFile.Input result = file;
			String message = error;
			post(() -> {
				// transferring is reset before the staleness checks so the screen is never left
				// busy.
				transferring = false;
				if (closed || returning || !ticket.matches(actor, memory.order, memory.current)
						|| !ticket.owner.cookie.equals(cookie())
						|| !memory.ownerScope.equals(binding(ticket.owner))) return;
				// The file is stored only if the open form is still shown and attaching is still
				// allowed. A new file clears any older upload receipt.
				if (result != null && message.isEmpty() && memory.attempt == null
						&& memory.formAction.equals("open") && canAttach()) {
					value.file = result;
					value.upload = null;
				}
				if (foreground) {
					draw();
					showNotice(message);
				}
			});
		});
	}

	/**
	 * Uploads the chosen file before the case exists. On success submit runs again with upload
	 * set, so the open request carries attachmentId.
	 */
	private void uploadAttachment(Draft value) {
		AttachmentTicket ticket = new AttachmentTicket(actor, memory.order, null, null);
		NativeOrderDeliveryFile.Input file = value.file;
		transferring = true;
		draw();
		hideKeyboard();
		showNotice(copy("正在上传附件…", "Uploading attachment…"));
		writes.execute(() -> {
			NativeAftercareData.Attachment result = null;
			String error = "";
			boolean endSession = false;
			try {
				requireAttachment(ticket);
				JSONObject session = verify(ticket.owner, true);
				if (!hasFeature(session, "aftercareAttachments")) throw new Failure(403, "forbidden");
				// The order is re-read just before uploading to confirm that the user is still the
				// buyer, the order status allows it and no case is open.
				JSONObject preview = json("/api/ops/aftercare?orderId=" + ticket.orderId, "GET", null, ticket.owner, true);
				NativeAftercareData.Page available = new NativeAftercareData.Page(preview, ticket.orderId, "");
				if (!available.order.role.equals("buyer") || !available.order.status.matches("confirmed|delivered|completed"))
					throw new Failure(409, "purchase_unconfirmed");
				for (NativeAftercareData.Summary item : available.cases)
					if (NativeAftercareData.open(item.status)) throw new Failure(409, "case_already_open");
				HttpURLConnection connection = attachmentConnection(ticket, "POST",
						"/api/ops/aftercare/orders/" + ticket.orderId + "/attachment");
				try {
					connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
					connection.setRequestProperty("Content-Type", file.mime);
					// The file name travels URI-encoded in a header because the body holds only
					// the raw bytes.
					connection.setRequestProperty("X-No1-File-Name", Uri.encode(file.name));
					connection.setDoOutput(true);
					// Fixed-length streaming sends exactly the file's byte count without buffering
					// the whole body a second time.
					connection.setFixedLengthStreamingMode(file.bytes.length);
					NativeOrderDeliveryFile.write(connection.getOutputStream(), file.bytes,
							() -> requireAttachment(ticket));
					int status = connection.getResponseCode();
					String type = connection.getContentType();
					if (type == null || !type.toLowerCase(java.util.Locale.ROOT)
							.startsWith("application/json")) throw new IOException("Invalid upload response");
					byte[] bytes = NativeOrderDeliveryFile.read(status >= 400
							? connection.getErrorStream() : connection.getInputStream(),
							32 * 1024, () -> requireAttachment(ticket));
					JSONObject payload = new JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
					if (status != 200) throw new Failure(status, payload.optString("code", "unavailable"));
					if (!Boolean.TRUE.equals(payload.opt("ok"))) throw new JSONException("Invalid upload receipt");
					result = NativeAftercareData.Attachment.parseUpload(payload.getJSONObject("asset"));
					// A receipt whose type or size differs from the bytes sent is treated as
					// unconfirmed.
					if (!result.mime.equals(file.mime) || result.size != file.bytes.length)
						throw new JSONException("Changed upload receipt");
				} finally {
					connections.remove(connection);
					connection.disconnect();
				}
				verify(ticket.owner, true);
				requireAttachment(ticket);
			} catch (Failure fault) {
				// 401, 403 and 404 end the session view; the other codes keep the file and note
				// and explain why.
				endSession = fault.status == 401 || fault.status == 403 || fault.status == 404;
				String code = fault.code;
				if (code.matches("aftercare_attachment_too_large|aftercare_attachment_quota_exceeded"))
					error = copy("文件超过可用大小限制。文件和说明已保留。",
							"The file exceeds the available size limit. Your file and note are kept.");
				else if (code.matches("invalid_aftercare_attachment|unsupported_aftercare_attachment_type"))
					error = copy("请选择有效的 PDF、JPG、PNG 或 WebP，最多 5 MB。",
							"Choose a valid PDF, JPG, PNG or WebP file up to 5 MB.");
				else if (code.matches("case_already_open|purchase_unconfirmed"))
					error = copy("订单或售后状态已变化。文件和说明已保留，请核对最新状态。",
							"The order or case changed. Your file and note are kept. Check the latest status.");
				else error = copy("附件上传暂不可用。文件和说明已保留，请重试。",
						"Attachment upload is unavailable. Your file and note are kept. Try again.");
			} catch (Exception ignored) {
				error = copy("附件尚未确认上传。文件和说明已保留，请重试。",
						"Attachment upload is not confirmed. Your file and note are kept. Try again.");
			}
			NativeAftercareData.Attachment uploaded = result;
			String message = error;
			boolean sessionLost = endSession;
			post(() -> {
				transferring = false;
				if (closed || returning || !ticket.matches(actor, memory.order, memory.current)
						|| !ticket.owner.cookie.equals(cookie())
						|| !memory.ownerScope.equals(binding(ticket.owner))
						|| value.file != file) return;
				if (sessionLost) {
					clearPrivate();
					if (foreground) {
						draw();
						load(false, "");
					}
					return;
				}
				if (uploaded != null && message.isEmpty()) value.upload = uploaded;
				if (!foreground) return;
				draw();
				if (uploaded != null && message.isEmpty()) submit("open", value);
				else {
					notice = message;
					showNotice(message);
					// A failed upload reloads so the user sees the latest order and case state
					// alongside the message.
					load(false, "");
				}
			});
		});
	}

	/**
	 * Redirects and caching are disabled and the ticket owner's cookie and headers are attached.
	 * The connection is registered so disconnect() can abort it.
	 */
	private HttpURLConnection attachmentConnection(AttachmentTicket ticket, String method, String path)
			throws IOException {
		requireAttachment(ticket);
		HttpURLConnection connection = (HttpURLConnection) new java.net.URL(
				origin.toString().replaceAll("/$", "") + path).openConnection();
		connections.add(connection);
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setConnectTimeout(8_000);
		connection.setReadTimeout(12_000);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Cache-Control", "no-store");
		connection.setRequestProperty("Accept-Encoding", "identity");
		connection.setRequestProperty("Cookie", ticket.owner.cookie);
		connection.setRequestProperty("X-No1-Account", ticket.owner.account);
		connection.setRequestProperty("X-No1-Session", ticket.owner.session);
		return connection;
	}

	/**
	 * Only the buyer of the shown case may save its attachment, one save at a time. The ticket
	 * records which asset was offered.
	 */
	private void chooseAttachmentSave() {
		if (busy() || loading || attachmentSave != null || memory.current == null
				|| memory.current.attachment == null || !memory.current.order.role.equals("buyer")
				|| actor == null || !actor.cookie.equals(cookie())) return;
		attachmentSave = new AttachmentTicket(actor, memory.order, memory.current, memory.current.attachment);
		hideKeyboard();
		listener.saveAttachment(attachmentSave.id, attachmentSave.asset.name, attachmentSave.asset.mime);
	}

	private void requireAttachmentSave(AttachmentTicket ticket) throws IOException {
		requireAttachment(ticket);
		if (!foreground || attachmentSave != ticket || ticket.asset == null)
			throw new IOException("Retired aftercare save");
	}

	/**
	 * Re-reads the case to confirm the user is still the buyer and the attachment is unchanged. It
	 * runs before the download, after it and after writing.
	 */
	private void readAttachmentForSave(AttachmentTicket ticket) throws IOException, JSONException {
		requireAttachmentSave(ticket);
		verify(ticket.owner, true);
		JSONObject payload = json("/api/ops/aftercare/" + ticket.caseId, "GET", null, ticket.owner, true);
		NativeAftercareData.Detail current = new NativeAftercareData.Detail(payload.getJSONObject("case"),
				ticket.orderId, ticket.caseId);
		if (!current.order.role.equals("buyer") || !ticket.asset.same(current.attachment))
			throw new Failure(403, "forbidden");
		requireAttachmentSave(ticket);
	}

	/**
	 * Handles the host's save target. A cancel just drops the ticket, and an unusable or stale
	 * target is discarded rather than left empty.
	 */
	public void attachmentSaveChosen(String requestId, Uri uri) {
		AttachmentTicket ticket = attachmentSave;
		if (ticket == null || !ticket.id.equals(requestId)) return;
		if (uri == null) {
			attachmentSave = null;
			return;
		}
		if (!NativeOrderDeliveryFile.destination(uri) || closed || returning || !foreground
				|| busy() || !ticket.matches(actor, memory.order, memory.current)
				|| !ticket.owner.cookie.equals(cookie())) {
			attachmentSave = null;
			NativeOrderDeliveryFile.discard(activity, uri);
			return;
		}
		transferring = true;
		draw();
		showNotice(copy("正在下载附件…", "Downloading attachment…"));
		network.execute(() -> {
			String error = "";
			byte[] bytes = null;
			boolean sessionLost = false;
			try {
				readAttachmentForSave(ticket);
				HttpURLConnection connection = attachmentConnection(ticket, "GET", ticket.asset.url);
				try {
					if (connection.getResponseCode() != 200)
						throw new Failure(connection.getResponseCode(), "missing_aftercare_attachment");
					String mime = connection.getContentType();
					// The served type and length must match the asset's recorded metadata before
					// anything is read.
					if (!ticket.asset.mime.equals(mime) || connection.getContentLengthLong() != ticket.asset.size)
						throw new IOException("Changed attachment metadata");
					// Reads at most 5 MiB, that is 5,242,880 bytes, checking the save ticket as it
					// reads.
					bytes = NativeOrderDeliveryFile.read(connection.getInputStream(), 5 * 1_048_576,
							() -> requireAttachmentSave(ticket));
					if (bytes.length != ticket.asset.size) throw new IOException("Changed attachment size");
				} finally {
					connections.remove(connection);
					connection.disconnect();
				}
				readAttachmentForSave(ticket);
				// Mode wt truncates the target, so a shorter file leaves no old bytes behind.
				OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt");
				NativeOrderDeliveryFile.write(output, bytes, () -> requireAttachmentSave(ticket));
				readAttachmentForSave(ticket);
			} catch (Failure fault) {
				sessionLost = fault.status == 401 || fault.status == 403 || fault.status == 404;
				error = copy("附件未能保存，请重试。", "Attachment could not be saved. Try again.");
			} catch (Exception ignored) {
				error = copy("附件未能保存，请重试。", "Attachment could not be saved. Try again.");
			} finally {
				// The downloaded bytes are zeroed whatever happened, and a failed save discards
				// the partly written target.
				if (bytes != null) Arrays.fill(bytes, (byte) 0);
				if (!error.isEmpty()) NativeOrderDeliveryFile.discard(activity, uri);
			}
			String message = error;
			boolean endSession = sessionLost;
			post(() -> {
				transferring = false;
				if (attachmentSave == ticket) attachmentSave = null;
				if (closed || returning || !foreground || !ticket.matches(actor, memory.order, memory.current)
						|| !ticket.owner.cookie.equals(cookie())) return;
				if (endSession) {
					clearPrivate();
					draw();
					load(false, "");
					return;
				}
				draw();
				showNotice(message.isEmpty() ? copy("附件已保存。", "Attachment saved.") : message);
			});
		});
	}

	/**
	 * Validates in order: description, refund amount, reference, then the attachment. Each check
	 * stops at the first invalid field and focuses it.
	 */
	private void submit(String action, Draft value) {
		if (busy() || loading || !canForm(action) || memory.attempt != null) return;
		String text = NativeContactRules.trim(value.text);
		String amount = NativeContactRules.trim(value.amount);
		String reference = NativeContactRules.trim(value.reference);
		// Text is trimmed first, so whitespace alone counts as empty; the limit is 1000
		// characters.
		if (!action.equals("report-refund") && (text.isEmpty() || text.length() > 1000)) {
			invalid("text", copy("请输入情况说明。", "Describe the issue."));
			return;
		}
		if (action.equals("report-refund")) {
			// The amount must parse, pass refundAmount and not exceed the order total, comparing
			// the parsed value with order.cents.
			BigInteger entered = NativeAftercareData.inputCents(amount);
			if (entered == null || !NativeAftercareData.refundAmount(amount)
					|| entered.compareTo(memory.order.cents) > 0) {
				invalid("amount", copy("请输入大于零且不超过订单金额的美元金额，最多两位小数。",
						"Enter a positive USD amount up to the order total with at most two decimal places."));
				return;
			}
			if (!NativeAftercareData.reference(reference)) {
				invalid("reference", copy("请填写 3–80 位参考号，使用英文字母、数字、点、横线或下划线。",
						"Enter a 3–80 character reference using letters, numbers, dots, hyphens or underscores."));
				return;
			}
		}
		// An open with a file uploads first; uploadAttachment calls submit again once the receipt
		// is stored.
		if (action.equals("open") && value.file != null) {
			if (!canAttach()) {
				showNotice(copy("附件上传暂不可用。文件和说明已保留。",
						"Attachment upload is unavailable. Your file and note are kept."));
				return;
			}
			if (value.upload == null) {
				uploadAttachment(value);
				return;
			}
		}
		try {
			JSONObject payload = new JSONObject();
			if (action.equals("open")) payload.put("orderId", route.entity).put("category", value.category).put("text", text);
			else {
				// expectedVersion lets the server reject an action against a case that changed
				// since it was read.
				payload.put("action", action).put("expectedVersion", memory.current.version);
				if (action.equals("report-refund")) payload.put("amount", amount).put("reference", reference);
				else payload.put("text", text);
			}
			if (action.equals("open") && value.file != null && value.upload != null)
				payload.put("attachmentId", value.upload.id);
			// The draft key travels with the attempt so a confirmed write removes exactly that
			// draft.
			Attempt attempt = new Attempt(draftKey(action), action, memory.current == null ? "" : memory.current.id, payload);
			memory.attempt = attempt;
			execute(attempt);
		} catch (JSONException ignored) {
			showNotice(copy("暂时无法提交，请重试。", "Could not submit. Try again."));
		}
	}

	/**
	 * Only a buyer may withdraw an open case without a pending refund. The attempt has no draft
	 * key, so no draft is removed on success.
	 */
	private void confirmWithdraw() {
		if (loading || busy() || memory.attempt != null || memory.current == null
				|| !memory.order.role.equals("buyer") || !NativeAftercareData.open(memory.current.status)
				|| memory.current.pendingRefund()) return;
		NativeAftercareData.Detail current = memory.current;
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(copy("撤回本次售后申请？", "Withdraw this case?"))
				.setMessage(copy("已提交的说明仍保留在记录中。", "Submitted information remains in the case history."))
				.setNegativeButton(copy("保留申请", "Keep case"), null)
				.setPositiveButton(copy("确认撤回", "Confirm withdrawal"), (chooser, choice) -> {
					// The dialog ignores confirmation if the shown case was replaced while it was
					// open.
					if (memory.current != current || busy()) return;
					memory.focus = "withdraw-confirm";
					focus = "withdraw-confirm";
					try {
						Attempt attempt = new Attempt("", "withdraw", current.id,
								new JSONObject().put("action", "withdraw").put("expectedVersion", current.version));
						memory.attempt = attempt;
						execute(attempt);
					} catch (JSONException error) { throw new IllegalStateException(error); }
				}).create();
		dialog.show();
		styleDialog(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(negative);
		// The non-destructive button gets focus and the confirm button is colored as negative.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
	}

	/**
	 * Sends the pending attempt on the writes thread with the session checked before and after. It
	 * only runs for the attempt held in memory, so a stale retry control does nothing.
	 */
	private void execute(Attempt attempt) {
		if (attempt == null || closed || returning || busy() || actor == null || actor.account.isEmpty()
				|| memory.attempt != attempt || !actor.cookie.equals(cookie())) return;
		NativeContactScreen.Identity verified = actor;
		String scope = memory.ownerScope;
		posting = true;
		notice = "";
		refresh.setEnabled(false);
		enabled(body, false);
		hideKeyboard();
		showNotice(copy("正在提交…", "Submitting…"));
		writes.execute(() -> {
			NativeAftercareData.Detail result = null;
			String code = "";
			String issue = "";
			boolean recoverable = true;
			try {
				JSONObject session = verify(verified, true);
				if (!hasFeature(session, "orders") || !hasFeature(session, "aftercare"))
					throw new Failure(403, "forbidden");
				result = new NativeAftercareData.Detail(json(attempt.path, attempt.method,
						attempt.body, verified, true).getJSONObject("case"), route.entity,
						attempt.action.equals("open") ? null : attempt.id);
				verify(verified, true);
			} catch (Failure error) {
				// A 4xx other than request_conflict means the server refused the request, so the
				// draft may be edited and re-sent. For example, 422 invalid_reference is
				// recoverable, while 500 or 409 request_conflict keeps the attempt for an
				// identical retry.
				recoverable = error.status >= 400 && error.status < 500 && !error.code.equals("request_conflict");
				code = error.code;
				issue = error.status == 401 ? "expired" : error.status == 403 || error.status == 404
						? "missing" : error.code;
			} catch (IOException | JSONException ignored) {
				issue = "unknown";
				recoverable = false;
			}
			NativeAftercareData.Detail created = result;
			String problem = issue;
			String failureCode = code;
			boolean canRetry = recoverable;
			post(() -> {
				posting = false;
				if (closed) return;
				// The identity or scope changed during the write, so nothing is shown from it and
				// the screen restarts for the live cookie.
				if (actor == null || !verified.same(actor) || !scope.equals(memory.ownerScope)
						|| !verified.cookie.equals(cookie())) {
					clearPrivate();
					draw();
					if (foreground) load(false, "");
					return;
				}
				if (!problem.isEmpty()) {
					if (canRetry) memory.attempt = null;
					else attempt.unknown = true;
					if (problem.equals("expired")) clearPrivate();
					else if (problem.equals("missing")) {
						// A missing case or order clears memory but keeps the scope, so the next
						// load does not treat the identity as new.
						memory.clear();
						memory.ownerScope = scope;
					}
					else {
						notice = errorCopy(failureCode, canRetry);
						draw();
						// These codes mean the case changed elsewhere, so the latest version is
						// loaded while the draft is kept.
						if (failureCode.matches("revision_conflict|invalid_transition|case_already_open|refund_pending")
								&& foreground) load(false, attempt.action.equals("open") ? "" : attempt.id);
						return;
					}
					this.problem = problem;
					notice = "";
					draw();
					return;
				}
				// Success removes the attempt and its draft, closes the form, shows the returned
				// case and reloads with that case preferred.
				memory.attempt = null;
				if (!attempt.key.isEmpty()) memory.drafts.remove(attempt.key);
				memory.formAction = "";
				memory.current = created;
				memory.order = created.order;
				memory.selected = created.id;
				notice = copy("售后记录已更新。", "After-sales record updated.");
				showNotice(notice);
				draw();
				if (foreground) load(false, created.id);
			});
		});
	}

	/**
	 * unchanged is true when the request was refused and the draft may be corrected, and false
	 * when the outcome is unknown.
	 */
	private String errorCopy(String code, boolean unchanged) {
		if (code.equals("duplicate_refund_reference"))
			return copy("此退款参考号已登记。请核对已有记录。", "This refund reference is already recorded. Check the existing reports.");
		if (code.equals("refund_amount_exceeds_order"))
			return copy("退款记录合计超过订单金额。请核对金额。", "Refund reports would exceed the order total. Check the amount.");
		if (code.equals("sensitive_content"))
			return copy("请移除敏感信息后重新提交。", "Remove sensitive information and submit again.");
		if (code.equals("invalid_reference"))
			return copy("请使用不含网址、钱包地址或敏感信息的退款参考号。",
					"Use a refund reference without URLs, wallet addresses or sensitive information.");
		if (code.matches("revision_conflict|invalid_transition|case_already_open|refund_pending"))
			return copy("售后记录已变化。已保留填写内容，请核对最新进度。", "The case changed. Your draft is retained. Review the latest progress.");
		return unchanged ? copy("请核对填写内容后重试。", "Check your entries and try again.")
				: copy("暂未确认提交结果。已保留填写内容，请重试。", "Submission could not be confirmed. Your draft is retained. Try again.");
	}

	/**
	 * Fetches the session with the expected cookie and throws 401 unless the same identity comes
	 * back and the cookie is still live. The session is returned for feature checks.
	 */
	private JSONObject verify(NativeContactScreen.Identity expected, boolean unattended) throws IOException, JSONException {
		JSONObject payload = json("/api/ops/session", "GET", null,
				new NativeContactScreen.Identity("", "", expected.cookie, false), unattended);
		if (!NativeContactScreen.Identity.parse(payload, expected.cookie).same(expected)
				|| !expected.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
		return payload;
	}

	/**
	 * A session without a features array throws JSONException, which callers treat as unavailable.
	 */
	private boolean hasFeature(JSONObject session, String required) throws JSONException {
		JSONArray features = session.getJSONArray("features");
		for (int index = 0; index < features.length(); index++) if (required.equals(features.getString(index))) return true;
		return false;
	}

	/**
	 * Performs one JSON request. permit marks an unattended write or transfer: it is not
	 * registered for disconnect and keeps reading after pause or close. Any status other than 200
	 * or a body without ok=true becomes a Failure carrying the server's code or unavailable.
	 */
	private JSONObject json(String path, String method, String body, NativeContactScreen.Identity request, boolean permit)
			throws IOException, JSONException {
		if (!request.cookie.equals(cookie()) || !permit && (closed || !foreground || returning)) throw new Failure(401, "sign_in_required");
		HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
		if (!permit) connections.add(connection);
		try {
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(8_000);
			connection.setReadTimeout(12_000);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Cache-Control", "no-store");
			connection.setRequestProperty("User-Agent", "NO1NativeAftercare/1 Android");
			if (!request.cookie.isEmpty()) connection.setRequestProperty("Cookie", request.cookie);
			if (!request.account.isEmpty()) {
				connection.setRequestProperty("X-No1-Account", request.account);
				connection.setRequestProperty("X-No1-Session", request.session);
			}
			if (body != null) {
				connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setDoOutput(true);
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				connection.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
			}
			int status = connection.getResponseCode();
			String type = connection.getContentType();
			if (type == null || !type.toLowerCase(java.util.Locale.ROOT).startsWith("application/json"))
				throw new IOException("Invalid aftercare JSON");
			// Non-2xx responses are read from the error stream so the server's code can still be
			// reported.
			InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
			if (stream == null) throw new IOException("Empty response");
			try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = input.read(buffer)) != -1) {
					// Attended reads stop once the screen closes, pauses or the thread is
					// interrupted. Any response over 4 MiB (4,194,304 bytes) is refused.
					if (!permit && (closed || !foreground || Thread.currentThread().isInterrupted()) || output.size() + read > 4 * 1_048_576)
						throw new IOException("Response cancelled or too large");
					output.write(buffer, 0, read);
				}
				JSONObject payload = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
				// The cookie is checked again after reading, so a response fetched under an older
				// cookie is never returned.
				if (!request.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
				if (status != 200 || !Boolean.TRUE.equals(payload.opt("ok")))
					throw new Failure(status, payload.optString("code", "unavailable"));
				return payload;
			}
		} finally {
			connections.remove(connection);
			connection.disconnect();
		}
	}

	private void disconnect() {
		for (HttpURLConnection connection : connections) connection.disconnect();
	}

	/**
	 * Reads the web cookie for the session path; no cookie becomes an empty string, which then
	 * differs from any signed-in identity's cookie.
	 */
	private String cookie() {
		String value = CookieManager.getInstance().getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
		return value == null ? "" : value;
	}

	/**
	 * Only the listed actions pass. During a write they are refused with a notice, and after a
	 * cookie change the screen reloads instead of navigating.
	 */
	private void action(String value) {
		if (closed || returning || settling || !value.matches("back|refresh|sign-in|open-order|open-orders")) return;
		if (busy()) {
			showNotice(copy("正在确认提交结果，请稍候。", "Confirming the submission. Please wait."));
			return;
		}
		if (actor != null && !actor.cookie.equals(cookie())) {
			clearPrivate();
			draw();
			load(false, "");
			return;
		}
		try {
			JSONObject payload = stateDetail().put("action", value);
			if (value.equals("open-order")) payload.put("id", route.entity);
			publishState();
			hideKeyboard();
			listener.returned(payload);
		} catch (JSONException error) { throw new IllegalStateException(error); }
	}

	/**
	 * Scroll is clamped to 0 through 10,000,000 dp and written with four decimals, so 150.5
	 * becomes 150.5000.
	 */
	private JSONObject stateDetail() throws JSONException {
		return new JSONObject()
				.put("entry", route.entry)
				.put("screen", "C28")
				.put("entity", route.entity)
				.put("caseId", route.caseId)
				.put("accountId", actor == null ? "" : actor.account)
				.put("sessionId", actor == null ? "" : actor.session)
				.put("scroll", String.format(java.util.Locale.ROOT, "%.4f",
						Math.max(0, Math.min(10_000_000, offset))))
				.put("focus", focus);
	}

	/**
	 * Nothing is published until saved state has been applied and positioned, so the host's
	 * snapshot is not overwritten by an empty one.
	 */
	private void publishState() {
		if (closed || restoring || restore != null) return;
		try {
			memory.scroll = offset;
			memory.focus = focus;
			listener.state(stateDetail());
		} catch (JSONException error) { throw new IllegalStateException(error); }
	}

	/**
	 * Waits for a resolved identity, a finished load and a laid-out view. If the target lies
	 * beyond the content and older cases exist, it loads them first and draw calls back here. For
	 * example, 2000 dp at density 2 is 4000 px; with room for 3000 px and a cursor set, another
	 * page is loaded.
	 */
	private void restorePosition() {
		if (!restoring || !identityReady || loading || getHeight() == 0) return;
		scroll.post(() -> {
			if (closed || returning || !restoring) return;
			int target = (int) Math.round(offset * getResources().getDisplayMetrics().density);
			int limit = Math.max(0, body.getHeight() - scroll.getHeight());
			if (target > limit && !memory.next.isEmpty()) {
				load(true, "");
				return;
			}
			View view = controls.get(focus);
			// Focus is restored only to non-text controls; text fields are left unfocused.
			if (view != null && !(view instanceof EditText)) view.requestFocus();
			scroll.scrollTo(0, Math.min(target, limit));
			restoring = false;
			// The offset is re-read after scrolling because the target may have been clamped.
			offset = scroll.getScrollY() / (double) getResources().getDisplayMetrics().density;
			publishState();
		});
	}

	@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		restorePosition();
	}

	/**
	 * The id must pass validFocus because it is published as focus. A click is ignored during a
	 * write, return or settle, and otherwise records focus and publishes before running the
	 * action.
	 */
	private void bind(View target, String id, String label, Runnable action) {
		if (!NativeAftercareData.validFocus(id)) throw new IllegalArgumentException("Invalid focus");
		controls.put(id, target);
		target.setFocusable(true);
		target.setClickable(true);
		target.setContentDescription(label);
		target.setOnClickListener(view -> {
			if (closed || returning || settling || busy()) return;
			restoring = false;
			memory.focus = id;
			focus = id;
			publishState();
			action.run();
		});
		target.setOnFocusChangeListener((view, focused) -> {
			if (focused && !restoring) {
				memory.focus = id;
				focus = id;
				publishState();
			}
		});
		TypedValue ripple = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
		if (ripple.resourceId != 0) target.setForeground(activity.getDrawable(ripple.resourceId));
	}

	private void field(String label, String id, String value, int limit, boolean tall, Changed changed) {
		add(text(label, 13, 620, textColor, 17.55f), 12);
		EditText input = new EditText(activity);
		input.setTextColor(strong);
		input.setTextSize(16);
		input.setTypeface(font);
		input.setIncludeFontPadding(false);
		input.setPadding(dp(10), dp(8), dp(10), dp(8));
		input.setBackground(shape(background, inputLine, 9));
		input.setMinHeight(dp(tall ? 96 : 44));
		input.setGravity(Gravity.TOP | Gravity.START);
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
		// Amounts get a decimal number keyboard. Long text is multi-line and short text has
		// suggestions turned off.
		input.setInputType((id.equals("amount") ? InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL : (tall ? InputType.TYPE_TEXT_FLAG_MULTI_LINE
				: InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT));
		input.setSingleLine(!tall);
		input.setText(value);
		input.setContentDescription(label);
		controls.put(id, input);
		input.setOnFocusChangeListener((view, focused) -> {
			if (focused && !restoring) {
				memory.focus = id;
				focus = id;
				publishState();
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			// Each edit writes straight into the draft and clears any validation error on the
			// field.
			@Override public void onTextChanged(CharSequence text, int start, int before, int count) {
				changed.accept(text.toString());
				input.setError(null);
			}
			@Override public void afterTextChanged(Editable text) {}
		});
		add(input, 6);
	}

	/**
	 * Shows the message, focuses the field and, for text fields, marks the error and raises the
	 * keyboard.
	 */
	private void invalid(String id, String message) {
		showNotice(message);
		View target = controls.get(id);
		if (target != null) {
			target.requestFocus();
			if (target instanceof EditText) {
				((EditText) target).setError(message);
				((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
						.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	private void hideKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	private void control(String label, String id, boolean primary, Runnable action) {
		TextView item = button(label, primary);
		bind(item, id, label, action);
		add(item, 12);
	}

	/**
	 * A radius of 999 dp rounds the ends into a pill; primary buttons are yellow with no border.
	 */
	private TextView button(String label, boolean primary) {
		TextView item = text(label, 14, 650, primary ? Color.parseColor("#181a20") : textColor, 18.2f);
		item.setGravity(Gravity.CENTER);
		item.setPadding(dp(14), dp(8), dp(14), dp(8));
		item.setMinHeight(dp(primary ? 48 : 44));
		item.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 999));
		return item;
	}

	private void heading(String value) {
		TextView item = text(value, 16, 680, strong, 21.6f);
		if (Build.VERSION.SDK_INT >= 28) item.setAccessibilityHeading(true);
		// The first heading in the body gets no top margin.
		add(item, body.getChildCount() == 0 ? 0 : 12);
	}

	private void section(String value) {
		divider();
		heading(value);
	}

	private void note(String value) { add(text(value, 13, 400, muted, 19.5f), 12); }

	private void settlement() {
		note(copy("退款由收款卖家在线下办理。平台仅记录说明与凭据，到账须单独确认。",
				"The seller handles refunds outside the platform. This record tracks reports and references. Receipt needs separate confirmation."));
	}

	private void fact(String label, String value) {
		LinearLayout row = new FactRow();
		row.addView(text(label, 13, 400, muted, 19.5f), new LinearLayout.LayoutParams(0, -2, 1));
		TextView item = text(value, 14, 400, textColor, 21);
		item.setGravity(Gravity.END);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
		layout.leftMargin = dp(16);
		row.addView(item, layout);
		add(row, 9);
	}

	private void divider() {
		View item = new View(activity);
		item.setBackgroundColor(line);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(1));
		layout.topMargin = dp(20);
		layout.bottomMargin = dp(4);
		body.addView(item, layout);
	}

	private void add(View value, int topDp) { addTo(body, value, topDp); }

	private void addTo(LinearLayout parent, View value, int topDp) {
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
		layout.topMargin = dp(topDp);
		parent.addView(value, layout);
	}

	/**
	 * From API 28 the exact font weight is used; before that, weights of 600 and above become
	 * bold.
	 */
	private TextView text(String value, float sizeSp, int weight, int color, float lineDp) {
		NativeAccountScreen.FontText item = new NativeAccountScreen.FontText(activity);
		item.setText(value);
		item.setTextSize(sizeSp);
		item.setTextColor(color);
		item.setIncludeFontPadding(false);
		if (Build.VERSION.SDK_INT >= 28) item.setFallbackLineSpacing(false);
		item.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false)
				: Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
		item.lineHeight(lineDp);
		item.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
		return item;
	}

	private FrameLayout backIcon() {
		FrameLayout backIcon = new FrameLayout(activity);
		ImageView icon = new ImageView(activity);
		icon.setImageResource(getResources().getIdentifier("no1_thread_main_back", "drawable", activity.getPackageName()));
		icon.setColorFilter(strong);
		icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		backIcon.addView(icon, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
		return backIcon;
	}

	/**
	 * A stroke color of 0 draws no border.
	 */
	private GradientDrawable shape(int fill, int stroke, int radius) {
		GradientDrawable value = new GradientDrawable();
		value.setColor(fill);
		value.setCornerRadius(dp(radius));
		if (stroke != 0) value.setStroke(dp(1), stroke);
		return value;
	}

	/**
	 * Clears any retry handler set by returnFailed; an empty message hides the line.
	 */
	private void showNotice(String value) {
		feedback.setOnClickListener(null);
		feedback.setClickable(false);
		feedback.setFocusable(false);
		feedback.setText(value);
		feedback.setVisibility(value.isEmpty() ? GONE : VISIBLE);
	}

	private void styleDialog(AlertDialog dialog) {
		if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(shape(background, line, 14));
		TextView positive = (TextView) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		TextView negative = (TextView) dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (positive != null) positive.setTextColor(route.light ? Color.parseColor("#8a6700") : yellow);
		if (negative != null) negative.setTextColor(textColor);
	}

	/**
	 * Applies the enabled state to the view and every descendant.
	 */
	private void enabled(View view, boolean value) {
		view.setEnabled(value);
		if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
			enabled(((ViewGroup) view).getChildAt(index), value);
	}
	private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	private String copy(String chinese, String english) { return route.chinese ? chinese : english; }
	private boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }
	/**
	 * Times are formatted with the China locale for Chinese and the UK locale otherwise.
	 */
	private String stamp(long value) { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, route.chinese ? Locale.CHINA : Locale.UK).format(new Date(value)); }
	/**
	 * Any role other than buyer or seller is labelled as support.
	 */
	private String roleName(String value) { return copy(value.equals("buyer") ? "买家" : value.equals("seller") ? "卖家" : "客服", value.equals("buyer") ? "Buyer" : value.equals("seller") ? "Seller" : "Support"); }
	/**
	 * Any unrecognised status is labelled as withdrawn.
	 */
	private String stateName(String value) { return copy(value.equals("submitted") ? "待受理" : value.equals("reviewing") ? "协调中" : value.equals("needs-info") ? "待补充材料" : value.equals("resolved") ? "已处理" : "已撤回", value.equals("submitted") ? "Submitted" : value.equals("reviewing") ? "In review" : value.equals("needs-info") ? "Awaiting information" : value.equals("resolved") ? "Resolved" : "Withdrawn"); }
	private String categoryName(String value) { return copy(value.equals("payment") ? "付款问题" : value.equals("delivery") ? "交付问题" : "其他问题", value.equals("payment") ? "Payment issue" : value.equals("delivery") ? "Delivery issue" : "Other issue"); }
	/**
	 * Any unrecognised refund status is labelled as unable to verify.
	 */
	private String refundState(String value) { return copy(value.equals("reported") ? "卖家已登记" : value.equals("recorded") ? "客服已记录" : "无法核实", value.equals("reported") ? "Reported by seller" : value.equals("recorded") ? "Recorded by support" : "Unable to verify"); }
	/**
	 * Any unrecognised entry kind is labelled as a withdrawal.
	 */
	private String entryName(String value) { return copy(value.equals("open") ? "提交售后申请" : value.equals("start") ? "客服受理" : value.equals("request-info") ? "请求补充材料" : value.equals("add-evidence") ? "补充说明" : value.equals("report-refund") ? "登记外部退款" : value.equals("review-refund") ? "更新退款记录" : value.equals("resolve") ? "记录处理结果" : "撤回申请", value.equals("open") ? "Case opened" : value.equals("start") ? "Review started" : value.equals("request-info") ? "Information requested" : value.equals("add-evidence") ? "Information added" : value.equals("report-refund") ? "External refund reported" : value.equals("review-refund") ? "Refund report reviewed" : value.equals("resolve") ? "Outcome recorded" : "Case withdrawn"); }

	/**
	 * Lets a rightward swipe drag the page and go back, unless the touch began on an interactive
	 * view.
	 */
	private final class DragPage extends LinearLayout {
		boolean dragging;
		boolean blocked;
		float downX;
		float downY;

		DragPage() { super(activity); }

		/**
		 * Hit-tests from the top-most child down, shifting coordinates by each group's scroll and
		 * the child's position. Clickable views and text fields count as interactive.
		 */
		private boolean interactive(View view, float x, float y) {
			if (view.getVisibility() != VISIBLE) return false;
			if (view.isClickable() || view instanceof EditText) return true;
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int index = group.getChildCount() - 1; index >= 0; index--) {
					View child = group.getChildAt(index);
					float childX = x + group.getScrollX() - child.getLeft();
					float childY = y + group.getScrollY() - child.getTop();
					if (childX >= 0 && childY >= 0 && childX < child.getWidth()
							&& childY < child.getHeight()
							&& interactive(child, childX, childY)) return true;
				}
			}
			return false;
		}

		/**
		 * A drag starts once the finger moves more than 12 dp right and more than 1.25 times its
		 * vertical movement. For example, 30 dp right and 20 dp down qualifies, because 30 exceeds
		 * 25.
		 */
		@Override public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
			if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
				downX = event.getRawX();
				downY = event.getRawY();
				blocked = interactive(this, event.getX(), event.getY());
				dragging = false;
			}
			// A second finger cancels the gesture for the rest of the touch sequence.
			if (event.getPointerCount() > 1) {
				blocked = true;
				return false;
			}
			// Dragging is refused during a return, settle or write, before the host is ready, or
			// after the cookie changes.
			if (blocked || returning || settling || busy() || !backgroundReady
					|| actor == null
					|| !actor.cookie.equals(cookie())) return false;
			if (event.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
				float horizontal = event.getRawX() - downX;
				float vertical = event.getRawY() - downY;
				if (horizontal > dp(12) && horizontal > Math.abs(vertical) * 1.25f) {
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				}
			}
			return dragging;
		}

		@Override public boolean onTouchEvent(android.view.MotionEvent event) {
			if (!dragging) return super.onTouchEvent(event);
			if (event.getPointerCount() > 1) {
				blocked = true;
				dragging = false;
				animate().translationX(0).setDuration(motion() ? 190 : 0).start();
				return true;
			}
			// Only rightward movement moves the page; a leftward movement is clamped to 0.
			float offset = Math.max(0, event.getRawX() - downX);
			if (event.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
				setTranslationX(offset);
				return true;
			}
			if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP
					|| event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
				dragging = false;
				// Releasing after 68 dp or more goes back; anything shorter or a cancel springs
				// the page back.
				if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP && offset >= dp(68)) action("back");
				else animate().translationX(0).setDuration(motion() ? 190 : 0).start();
				return true;
			}
			return true;
		}
	}

	/**
	 * Caps the measured width at 720 dp so content does not stretch across wide screens.
	 */
	private final class Bounded extends LinearLayout {
		Bounded() { super(activity); }

		@Override protected void onMeasure(int widthSpec, int heightSpec) {
			int available = MeasureSpec.getSize(widthSpec);
			if (available > dp(720))
				widthSpec = MeasureSpec.makeMeasureSpec(dp(720), MeasureSpec.getMode(widthSpec));
			super.onMeasure(widthSpec, heightSpec);
		}
	}

	/**
	 * Puts the entry title and time side by side with a 14 dp gap, and stacks them when their
	 * natural widths do not fit.
	 */
	private final class EventHeader extends LinearLayout {
		EventHeader() {
			super(activity);
			setGravity(Gravity.BOTTOM);
		}

		@Override protected void onMeasure(int widthSpec, int heightSpec) {
			int requested = 0;
			for (int index = 0; index < getChildCount(); index++) {
				View child = getChildAt(index);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				requested += child.getMeasuredWidth() + (index > 0 ? dp(14) : 0);
			}
			boolean vertical = requested > MeasureSpec.getSize(widthSpec);
			setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			for (int index = 0; index < getChildCount(); index++) {
				LinearLayout.LayoutParams child = (LinearLayout.LayoutParams) getChildAt(index).getLayoutParams();
				child.width = vertical ? -1 : (index == 0 ? 0 : -2);
				child.weight = !vertical && index == 0 ? 1 : 0;
				child.leftMargin = !vertical && index > 0 ? dp(14) : 0;
				child.topMargin = vertical && index > 0 ? dp(2) : 0;
				((TextView) getChildAt(index)).setGravity(vertical || index == 0
						? Gravity.START : Gravity.END);
			}
			super.onMeasure(widthSpec, heightSpec);
		}
	}

	/**
	 * Draws a 1 dp line down the left edge in the line color to join timeline entries.
	 */
	private final class LeftLine extends Drawable {
		final Paint paint = new Paint();

		@Override public void draw(Canvas canvas) {
			paint.setColor(line);
			canvas.drawRect(0, 0, dp(1), getBounds().height(), paint);
		}
		@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
		@Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}

	/**
	 * Stacks the label over the value below 328 dp of width or when the font scale exceeds 1.25.
	 */
	private final class FactRow extends LinearLayout {
		FactRow() { super(activity); setGravity(Gravity.TOP); }

		@Override protected void onMeasure(int widthSpec, int heightSpec) {
			boolean vertical = MeasureSpec.getSize(widthSpec) < dp(328)
					|| getResources().getConfiguration().fontScale > 1.25f;
			setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			for (int index = 0; index < getChildCount(); index++) {
				LinearLayout.LayoutParams child = (LinearLayout.LayoutParams) getChildAt(index).getLayoutParams();
				child.width = vertical ? -1 : 0;
				child.weight = vertical ? 0 : 1;
				child.leftMargin = !vertical && index == 1 ? dp(16) : 0;
				child.topMargin = vertical && index == 1 ? dp(3) : 0;
				((TextView) getChildAt(index)).setGravity(!vertical && index == 1
						? Gravity.END : Gravity.START);
			}
			super.onMeasure(widthSpec, heightSpec);
		}
	}

	/**
	 * Keeps the amount and currency on one row when both fit with the 5 dp gap, and stacks them
	 * otherwise.
	 */
	private final class AmountRow extends LinearLayout {
		AmountRow() { super(activity); }

		@Override protected void onMeasure(int widthSpec, int heightSpec) {
			int requested = dp(5);
			for (int index = 0; index < getChildCount(); index++) {
				View child = getChildAt(index);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				requested += child.getMeasuredWidth();
			}
			boolean vertical = requested > MeasureSpec.getSize(widthSpec);
			setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			for (int index = 0; index < getChildCount(); index++) {
				LinearLayout.LayoutParams child = (LinearLayout.LayoutParams) getChildAt(index).getLayoutParams();
				child.width = vertical ? -1 : -2;
				child.leftMargin = !vertical && index > 0 ? dp(5) : 0;
				child.topMargin = vertical && index > 0 ? dp(3) : 0;
			}
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
