/*
 * Shows account pages natively as a stack of full-size panels, one per screen code, where the last
 * panel in the list is the visible one. Panels slide in when opened and leave on back or on a
 * rightward swipe. All network calls run in order on one background thread against JSON endpoints
 * under the route's origin, using the session cookie from the WebView cookie store. Each result is
 * posted to the UI thread and dropped unless the generation counter and top panel still match the
 * values captured at the start. Profile saves, saved-item removals and sign-outs check the session
 * with the server before and after writing. Results that need the web page go to the host as JSON
 * objects through ReturnListener.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation, loads and writes share the generation counter, so starting any of them makes every
 * older pending callback stale. The busy, writing, settling and savedReturnPending flags gate
 * which user actions are accepted at any moment.
 */
final class NativeAccountScreen extends FrameLayout {
	/**
	 * Receives the object built by returnToWeb. It always has "action" and may also carry
	 * "screen", "id", "savedFilter" and "savedScroll".
	 */
	interface ReturnListener {
		void returned(JSONObject action);
	}

	/**
	 * One row of the sessions list, built only by readDevices after validation. device is null
	 * when unrecorded, and issuedAt is a millisecond timestamp or null when unknown.
	 */
	static final class Device {
		final String id;
		final String device;
		final Long issuedAt;
		final boolean current;

		Device(String id, String device, Long issuedAt, boolean current) {
			this.id = id;
			this.device = device;
			this.issuedAt = issuedAt;
			this.current = current;
		}
	}

	/**
	 * Unsaved profile edits carried into a new screen instance. The constructor keeps one only
	 * when its screen equals the route's screen, and load restores it only for the same subject
	 * and session id.
	 */
	static final class RetainedProfile {
		final String screen;
		final String subject;
		final String sessionId;
		final long revision;
		final Map<String, Object> raw;

		RetainedProfile(String screen, String subject, String sessionId,
				long revision, Map<String, Object> raw) {
			this.screen = screen;
			this.subject = subject;
			this.sessionId = sessionId;
			this.revision = revision;
			// The inputs are copied, so later changes to the caller's map do not alter the
			// retained draft.
			this.raw = new LinkedHashMap<>(raw);
		}
	}

	/**
	 * Filter and scroll position of the saved-items list, bound to the subject and session that
	 * produced them so another account never inherits them.
	 */
	static final class SavedUiState {
		final String subject;
		final String sessionId;
		final String filter;
		final int scroll;

		SavedUiState(String subject, String sessionId, String filter, int scroll) {
			this.subject = subject;
			this.sessionId = sessionId;
			this.filter = filter;
			// Negative scroll values are stored as 0.
			this.scroll = Math.max(0, scroll);
		}
	}

	/**
	 * Records the cookie, subject and session id at the moment password recovery starts, so the
	 * outcome can be judged after sign-out finishes.
	 */
	static final class RecoveryIntent {
		static final int GUEST = 0;
		static final int ACTIVE = 1;
		static final int CHANGED = 2;

		final String cookie;
		final String subject;
		final String sessionId;

		RecoveryIntent(String cookie, String subject, String sessionId) {
			this.cookie = cookie;
			this.subject = subject;
			this.sessionId = sessionId;
		}

		/**
		 * Arguments must be non-null. For example, a different cookie gives CHANGED; the same
		 * cookie with an empty subject and id gives GUEST; the same cookie with the recorded
		 * subject and id gives ACTIVE. An intent recorded as a guest, with empty ids, that later
		 * sees a signed-in session under the same cookie gives CHANGED.
		 */
		int state(String currentCookie, String currentSubject, String currentSessionId) {
			if (!cookie.equals(currentCookie)) return CHANGED;
			if (currentSubject.isEmpty() && currentSessionId.isEmpty()) return GUEST;
			return subject.equals(currentSubject) && sessionId.equals(currentSessionId)
					? ACTIVE
					: CHANGED;
		}
	}

	/**
	 * A session confirmed by readSessionFor, tied to the exact cookie string it was read with so a
	 * later cookie change can be detected by comparing strings.
	 */
	private static final class Session {
		final String subject;
		final String id;
		final String cookie;

		Session(String subject, String id, String cookie) {
			this.subject = subject;
			this.id = id;
			this.cookie = cookie;
		}
	}

	/**
	 * Carries the HTTP status and the optional "code" field of the error body. Status 401 is also
	 * raised locally when a session check fails, and 503 with a feature code when the server does
	 * not list a required feature.
	 */
	private static final class ApiError extends IOException {
		final int status;
		final String code;

		ApiError(int status) {
			this(status, "");
		}

		ApiError(int status, String code) {
			super("Account request failed");
			this.status = status;
			this.code = code;
		}
	}

	private final Activity activity;
	private final Uri origin;
	private final NativeAccountRoute route;
	private final ReturnListener listener;
	/**
	 * A single thread runs requests one at a time in submission order; close shuts it down with an
	 * interrupt that the read loop in request checks.
	 */
	private final ExecutorService requests = Executors.newSingleThreadExecutor();
	/**
	 * The stack of panels; top() is its last element, so calls to top() require the list to be
	 * non-empty.
	 */
	private final List<Panel> panels = new ArrayList<>();
	final Typeface typeface;
	final int background;
	final int strong;
	final int muted;
	final int line;
	final int negative;
	final int accent;
	final int yellow = Color.rgb(252, 213, 53);
	private final PathInterpolator enterEase = new PathInterpolator(0.2F, 0.7F, 0.3F, 1F);
	private final PathInterpolator exitEase = new PathInterpolator(0.2F, 0.8F, 0.25F, 1F);
	/**
	 * Last session confirmed by the server, or null when signed out or unknown; signOut, confirm
	 * and saveProfile all require it.
	 */
	private Session session;
	/**
	 * Incremented when a navigation or operation starts. Async work captures it as a token, and
	 * current() drops any callback whose token no longer matches.
	 */
	private int generation;
	private Dialog confirmation;
	/**
	 * Written by request on the worker thread and read by close on the UI thread, so it is
	 * volatile; close disconnects it to abort a request in flight.
	 */
	private volatile HttpURLConnection connection;
	/**
	 * busy is set during any request; writing is set only when setBusy is called with disable, and
	 * it blocks back, navigation and dialog dismissal.
	 */
	private boolean busy;
	private boolean writing;
	private boolean closed;
	/**
	 * True while a panel leave or a saved-items exit animation runs; open, leave, back and swipes
	 * are ignored meanwhile.
	 */
	private boolean settling;
	private boolean savedReturnPending;
	private LinearLayout savedReturnBanner;
	/**
	 * Set false by pause and true again by refresh; password recovery and polling only proceed
	 * while it is true.
	 */
	private boolean foreground = true;
	private RetainedProfile retainedProfile;
	private RecoveryIntent passwordRecovery;
	private SavedUiState savedUi;
	/**
	 * Reloads saved items when posted by scheduleFavoritesPoll, but only if the screen is still
	 * open, in the foreground and showing the saved-items panel.
	 */
	private final Runnable favoritesPoll = () -> {
		if (closed || !foreground || panels.isEmpty() || !top().favorites) return;
		loadFavorites(top());
	};

	NativeAccountScreen(Activity activity, Uri origin, NativeAccountRoute route,
			boolean holdSavedLoading, RetainedProfile retainedProfile,
			ReturnListener listener) {
		super(activity);
		this.activity = activity;
		this.origin = origin;
		this.route = route;
		this.listener = listener;
		// A retained draft for another screen is discarded here, so load can assume the screen
		// already matches.
		this.retainedProfile = retainedProfile != null
				&& route.screen.equals(retainedProfile.screen)
				? retainedProfile
				: null;
		typeface = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
		background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
		strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
		muted = Color.parseColor(route.light ? "#667080" : "#969eac");
		line = Color.parseColor(route.light ? "#eaecef" : "#303743");
		negative = Color.parseColor(route.light ? "#c83e52" : "#eb7286");
		accent = route.light ? Color.parseColor("#8a6700") : yellow;
		setClipChildren(false);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		// On C53 with holdSavedLoading, a C52 panel showing a loading message is placed first, so
		// the C53 panel opened next sits above it and leaving C53 reveals and reloads that panel.
		if (holdSavedLoading && "C53".equals(route.screen)) {
			Panel background = new Panel("C52");
			background.message(copy("正在加载…", "Loading…"));
			panels.add(background);
			addView(background, new LayoutParams(-1, -1));
		}
		open(route.screen);
	}

	int backgroundColor() {
		return background;
	}

	boolean isSavedItems() {
		return "C50".equals(route.screen);
	}

	/**
	 * On the saved-items screen every touch that reaches this view is consumed, so touches on
	 * empty areas are not passed to views beneath it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isSavedItems() || super.onTouchEvent(event);
	}

	/**
	 * Ignored on other screens; loadFavorites consumes the state once and applies it only when
	 * subject and session id match the loaded session.
	 */
	void restoreSavedUi(SavedUiState state) {
		if (isSavedItems()) savedUi = state;
	}

	/**
	 * Falls back to the stored savedUi when no session-bound snapshot is showing; otherwise reads
	 * the live filter and the scroll offset in pixels.
	 */
	SavedUiState retainSavedUi() {
		if (closed || panels.isEmpty() || !top().favorites
				|| top().favoriteSession == null
				|| top().savedItems.snapshot() == null) return savedUi;
		Panel panel = top();
		return new SavedUiState(panel.favoriteSession.subject,
				panel.favoriteSession.id, panel.savedItems.filter(),
				panel.scroll.getScrollY());
	}

	private void returnToWeb(String action) {
		returnToWeb(action, null);
	}

	/**
	 * The result is built before anything closes; each guard below returns without notifying the
	 * listener, so a rejected action leaves the screen as it is.
	 */
	private void returnToWeb(String action, String id) {
		try {
			JSONObject result = new JSONObject();
			result.put("action", action);
			// Password recovery is reported only from a C52 top panel while no session is known.
			if (action.equals("recover-password")) {
				if (panels.isEmpty()
						|| !top().screen.equals("C52")
						|| session != null) return;
				result.put("screen", "C52");
			}
			if (isSavedItems()) {
				result.put("screen", "C50");
				SavedUiState state = retainSavedUi();
				if (state != null && NativeFavoriteRules.validFilter(state.filter)) {
					// Pixels are divided by display density and clamped to 0–10,000,000; for
					// example 900 px at density 3 becomes 300 and is sent as "300.0000".
					double scrollCssPixels = Math.max(0,
							Math.min(10000000,
									(double) state.scroll
											/ getResources()
													.getDisplayMetrics().density));
					result.put("savedFilter", state.filter);
					result.put("savedScroll", String.format(Locale.ROOT,
							"%.4f",
							scrollCssPixels));
				}
			}
			if (id != null) {
				// An id is accepted only for "open-saved-item" on the saved-items screen with a
				// product id that NativeFavoriteRules.validId accepts.
				if (!isSavedItems() || !action.equals("open-saved-item")
						|| !NativeFavoriteRules.validId("product", id)) return;
				result.put("id", id);
			}
			// The saved-items screen stays open here, so awaitSavedReturn and finishSavedReturn
			// can still act on it; other screens close before notifying the listener.
			if (!isSavedItems()) close();
			listener.returned(result);
		} catch (JSONException exception) {
			// put only throws for invalid keys or non-finite numbers, and the keys and values here
			// are fixed strings.
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Only the first call while no return is pending bumps generation, dropping in-flight loads
	 * and removals; repeated calls keep the same token.
	 */
	void awaitSavedReturn(String mode) {
		if (closed || !isSavedItems() || panels.isEmpty()) return;
		if (!savedReturnPending) generation++;
		savedReturnPending = true;
		// busy and writing are cleared directly because the dropped callbacks would otherwise
		// never reset them.
		busy = false;
		writing = false;
		removeCallbacks(favoritesPoll);
		top().animate().cancel();
		// Any partial swipe is undone: the whole screen resets at once, and the top panel springs
		// back over 200 ms, or at once without animation.
		setTranslationX(0);
		if (motionEnabled()) top().animate().translationX(0)
				.setDuration(200).setInterpolator(exitEase).start();
		else top().setTranslationX(0);
		top().savedItems.returnWaiting(true);
		// Mode "refresh" shows the returning text, and any other mode the preparing text.
		showSavedReturnStatus(copy(
				mode.equals("refresh") ? "正在返回…" : "正在准备页面…",
				mode.equals("refresh") ? "Returning…" : "Preparing page…"),
				null);
	}

	/**
	 * Discards queued removals and pending markers, so the rows show their real state, then shows
	 * a retry banner and reloads; loadFavorites bumps generation.
	 */
	void savedReturnFailed(Runnable retry) {
		if (closed || !isSavedItems() || panels.isEmpty()) return;
		savedReturnPending = false;
		settling = false;
		setTranslationX(0);
		top().favoriteWriting = false;
		top().favoriteQueue.clear();
		top().savedItems.cancelPending();
		top().savedItems.returnWaiting(false);
		showSavedReturnStatus(copy("暂时无法打开，请重试或返回。",
				"Could not open this page. Retry or go back."), retry);
		loadFavorites(top());
	}

	/**
	 * Any earlier banner is detached first, so at most one is shown. It is appended to the top
	 * panel's page after the scroll view, so it sits below the list.
	 */
	private void showSavedReturnStatus(String text, Runnable retry) {
		if (savedReturnBanner != null
				&& savedReturnBanner.getParent() instanceof ViewGroup) {
			((ViewGroup) savedReturnBanner.getParent())
					.removeView(savedReturnBanner);
		}
		savedReturnBanner = new LinearLayout(activity);
		savedReturnBanner.setGravity(Gravity.CENTER_VERTICAL);
		savedReturnBanner.setPadding(dp(16), dp(8), dp(16), dp(8));
		savedReturnBanner.setBackgroundColor(background);
		TextView status = text(text, 12, 450, muted);
		status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
		savedReturnBanner.addView(status,
				new LinearLayout.LayoutParams(0, -2, 1));
		if (retry != null) savedReturnBanner.addView(button(
				copy("重试", "Retry"), false, retry));
		top().page.addView(savedReturnBanner,
				new LinearLayout.LayoutParams(-1, -2));
	}

	/**
	 * The top panel's offset is moved onto the whole screen so the exit continues from where the
	 * panel is; a panel dragged 120 px leaves the screen at 120 px and animates to ±width. Without
	 * animation the action runs at once.
	 */
	void finishSavedReturn(boolean backward, Runnable action) {
		if (closed || !isSavedItems()) return;
		settling = true;
		removeCallbacks(favoritesPoll);
		top().animate().cancel();
		// getWidth() is 0 before the first layout, which makes the animation end where it starts.
		setTranslationX(getTranslationX() + top().getTranslationX());
		top().setTranslationX(0);
		if (motionEnabled()) animate()
				.translationX(backward ? -getWidth() : getWidth())
				.setDuration(220).setInterpolator(backward ? enterEase : exitEase)
				.withEndAction(action).start();
		else action.run();
	}

	/**
	 * Returns null off profile screens. Before the form has any snapshot, the draft handed in at
	 * construction is kept because it has not been applied yet.
	 */
	RetainedProfile retainProfileDraft() {
		if (closed || panels.isEmpty() || !top().profile) return null;
		Panel panel = top();
		if (!panel.profileForm.hasSnapshot()) return retainedProfile;
		Map<String, Object> raw = panel.profileForm.dirtyInputs();
		// A draft is kept only with dirty inputs and a known subject and session id; otherwise
		// null is returned.
		return raw == null
				|| raw.isEmpty()
				|| panel.profileSubject.isEmpty()
				|| panel.profileSessionId.isEmpty()
				? null
				: new RetainedProfile(panel.screen, panel.profileSubject,
				panel.profileSessionId, panel.profileForm.revision(), raw);
	}

	/**
	 * Records the top screen, language, theme and whether more than one panel was stacked; nothing
	 * is written when closed or empty.
	 */
	void saveState(Bundle state) {
		if (closed || panels.isEmpty()) return;
		state.putString("nativeAccountScreen", top().screen);
		state.putString("nativeAccountLanguage",
				route.chinese ? "zh" : "en");
		state.putString("nativeAccountTheme",
				route.light ? "light" : "dark");
		state.putBoolean("nativeAccountParent", panels.size() > 1);
	}

	void refresh() {
		// foreground is restored even when the reload below is skipped, so polling and a pending
		// password recovery can resume later.
		foreground = true;
		if (closed || busy || confirmation != null || panels.isEmpty()) return;
		load(top(), true);
	}

	/**
	 * Font scale changes only reach views through FontText, so every panel, the forms and any open
	 * dialog are walked and then laid out again.
	 */
	void fontScaleChanged() {
		refreshTextMetrics(this);
		for (Panel panel : panels) {
			if (panel.profileForm != null) panel.profileForm.fontScaleChanged();
			if (panel.savedItems != null) panel.savedItems.fontScaleChanged();
		}
		if (confirmation != null && confirmation.getWindow() != null) {
			View root = confirmation.getWindow().getDecorView();
			refreshTextMetrics(root);
			root.requestLayout();
		}
		requestLayout();
	}

	/**
	 * Depth-first over the whole tree; views that are not FontText are skipped, but their children
	 * are still visited.
	 */
	static void refreshTextMetrics(View view) {
		if (view instanceof FontText) ((FontText) view).refreshFontMetrics();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int index = 0; index < group.getChildCount(); index++) {
				refreshTextMetrics(group.getChildAt(index));
			}
		}
	}

	/**
	 * Setting foreground false also makes the poll and password-recovery steps return early until
	 * refresh runs.
	 */
	void pause() {
		foreground = false;
		removeCallbacks(favoritesPoll);
	}

	/**
	 * A removal of an earlier post comes first, so at most one poll is ever pending. The poll
	 * requires a loaded favorites session and fires after 15 seconds.
	 */
	private void scheduleFavoritesPoll() {
		removeCallbacks(favoritesPoll);
		if (closed || !foreground || !isSavedItems() || panels.isEmpty()
				|| top().favoriteSession == null) return;
		postDelayed(favoritesPoll, 15000);
	}

	/**
	 * Always reports the event as handled. Saved items return to the page, an open dialog is
	 * dismissed unless a write is running, and otherwise the top panel leaves.
	 */
	boolean back() {
		if (closed || settling) return true;
		if (isSavedItems()) {
			returnToWeb("refresh");
			return true;
		}
		if (confirmation != null) {
			if (!writing) confirmation.dismiss();
			return true;
		}
		if (!writing) leave(top(), true);
		return true;
	}

	/**
	 * Safe to call again because of the closed check. The saved-items state is captured before
	 * closed is set, since retainSavedUi returns early once closed is true.
	 */
	void close() {
		if (closed) return;
		if (isSavedItems()) savedUi = retainSavedUi();
		closed = true;
		passwordRecovery = null;
		animate().cancel();
		removeCallbacks(favoritesPoll);
		// Bumping generation makes every pending callback fail current(), and the disconnect
		// aborts the request in flight.
		generation++;
		if (confirmation != null) confirmation.dismiss();
		HttpURLConnection request = connection;
		if (request != null) request.disconnect();
		for (Panel panel : panels) panel.animate().cancel();
		requests.shutdownNow();
	}

	String copy(String chinese, String english) {
		return route.chinese ? chinese : english;
	}

	boolean isChinese() {
		return route.chinese;
	}

	boolean isLight() {
		return route.light;
	}

	int onYellow() {
		return Color.parseColor(route.light ? "#1e2329" : "#181a20");
	}

	/**
	 * Rounds to whole pixels; 16 dp at density 2.625 gives 42 px.
	 */
	int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private Panel top() {
		return panels.get(panels.size() - 1);
	}

	/**
	 * Remembers the sp size and line height it was given, so refreshFontMetrics can apply them
	 * again after the font scale changes.
	 */
	static final class FontText extends TextView {
		private float sizeSp = Float.NaN;
		private float lineSp = Float.NaN;
		private float lineReferenceSp = Float.NaN;
		/**
		 * The minimum height follows the line height until setMinHeight is called directly.
		 */
		private boolean minimumFollowsLine = true;
		private boolean minimumIncludesPadding;

		FontText(Context context) {
			super(context);
		}

		@Override
		public void setTextSize(float size) {
			sizeSp = size;
			super.setTextSize(size);
		}

		/**
		 * Calling this, as button does for its 44 dp minimum, stops applyLineMetrics from
		 * overwriting the explicit height later.
		 */
		@Override
		public void setMinHeight(int height) {
			minimumFollowsLine = false;
			super.setMinHeight(height);
		}

		/**
		 * The line height is tied to the text size at call time, so setTextSize must come first,
		 * as it does in text().
		 */
		void lineHeight(float lineHeight) {
			lineSp = lineHeight;
			lineReferenceSp = sizeSp;
			applyLineMetrics();
		}

		void includePaddingInLineMinimum() {
			minimumFollowsLine = true;
			minimumIncludesPadding = true;
			applyLineMetrics();
		}

		/**
		 * A NaN size means no size was ever set through this class, so there is nothing to apply
		 * again.
		 */
		void refreshFontMetrics() {
			if (Float.isNaN(sizeSp)) return;
			super.setTextSize(sizeSp);
			applyLineMetrics();
		}

		/**
		 * Sets extra spacing so each line is exactly the target height. For example, 14 sp at a
		 * 1.4 factor is 19.6 sp, which is 39 px at density 2. A font spanning 34 px from ascent to
		 * descent then gets 5 px of extra spacing.
		 */
		private void applyLineMetrics() {
			if (Float.isNaN(lineSp) || Float.isNaN(lineReferenceSp)) return;
			int line = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, lineSp,
					getResources().getDisplayMetrics()));
			Paint probe = new Paint(getPaint());
			probe.setTextSize(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, lineReferenceSp,
					getResources().getDisplayMetrics()));
			Paint.FontMetricsInt metrics = probe.getFontMetricsInt();
			super.setLineSpacing(line - (metrics.descent - metrics.ascent), 1);
			// The minimum height is the line height, plus top and bottom padding after
			// includePaddingInLineMinimum, so a single line or an empty label keeps the full row
			// height.
			if (minimumFollowsLine) {
				super.setMinHeight(line + (minimumIncludesPadding
						? getPaddingTop() + getPaddingBottom()
						: 0));
			}
		}

		@Override
		protected void onConfigurationChanged(
				android.content.res.Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			refreshFontMetrics();
		}
	}

	/**
	 * Lays out items side by side, capped at maxWidthDp when positive. Each child must contain a
	 * TextView tagged "nav-label", since its width is read without a null check.
	 */
	static final class NavigationBar extends LinearLayout {
		private final int maxWidthDp;

		NavigationBar(Context context, int maxWidthDp) {
			super(context);
			this.maxWidthDp = maxWidthDp;
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			float density = getResources().getDisplayMetrics().density;
			int available = MeasureSpec.getSize(widthSpec);
			if (maxWidthDp > 0) {
				available = Math.min(
						Math.round(maxWidthDp * density), available);
			}
			int[] widths = new int[getChildCount()];
			int content = 0;
			for (int index = 0; index < getChildCount(); index++) {
				// Each item gets at least 44 dp or the measured width of its label text, rounded
				// up.
				TextView label = getChildAt(index).findViewWithTag("nav-label");
				widths[index] = Math.max(Math.round(44 * density),
						(int) Math.ceil(Layout.getDesiredWidth(
								label.getText(),
								label.getPaint())));
				content += widths[index];
			}
			// At font scale 1.5 or more, when the labels fit, each item starts from its label
			// width and shares the spare space equally. Otherwise every item gets width 0 and
			// weight 1, which splits the bar into equal columns.
			boolean equal = getResources().getConfiguration()
					.fontScale >= 1.5f && content <= available;
			for (int index = 0; index < getChildCount(); index++) {
				LayoutParams params = (LayoutParams) getChildAt(index).getLayoutParams();
				params.width = equal ? widths[index] : 0;
				params.weight = 1;
			}
			// The capped width is passed on with the original measure mode, so the bar never
			// exceeds maxWidthDp.
			super.onMeasure(MeasureSpec.makeMeasureSpec(available,
					MeasureSpec.getMode(widthSpec)), heightSpec);
		}
	}

	GradientDrawable surface(int color, int radius, boolean bordered) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(radius));
		if (bordered) drawable.setStroke(dp(1), line);
		return drawable;
	}

	/**
	 * Shows a filled background only while pressed and a transparent one otherwise, and makes the
	 * view focusable for keyboard and accessibility users.
	 */
	private void pressable(View view, int radius) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed},
				surface(Color.parseColor(route.light ? "#f5f5f5" : "#202630"), radius, false));
		drawable.addState(new int[0], surface(0, radius, false));
		view.setBackground(drawable);
		view.setFocusable(true);
	}

	TextView text(String value, float size, int weight, int color) {
		FontText text = new FontText(activity);
		text.setText(value);
		text.setTextSize(size);
		text.setTextColor(color);
		text.setTypeface(typeface);
		text.setFontVariationSettings("'wght' " + weight);
		text.setIncludeFontPadding(false);
		// Line height is 1.25 times the size at 17 sp, 1.35 at 15 sp and 1.4 otherwise; a 12 sp
		// label gets a 16.8 sp line.
		text.lineHeight(size * (size == 17 ? 1.25f : size == 15 ? 1.35f : 1.4f));
		text.setGravity(Gravity.CENTER_VERTICAL);
		return text;
	}

	TextView button(String value, boolean primary, Runnable action) {
		// The primary button keeps the same dark text color in both themes because it always sits
		// on the yellow fill.
		TextView button = text(value, 14, 600, primary ? Color.parseColor("#181a20") : strong);
		button.setGravity(Gravity.CENTER);
		button.setMinHeight(dp(44));
		button.setPadding(dp(14), dp(10), dp(14), dp(10));
		if (primary) button.setBackground(surface(yellow, 999, false));
		else pressable(button, 999);
		button.setOnClickListener(view -> action.run());
		button.setFocusable(true);
		return button;
	}

	/**
	 * The spacer is 1 px wide and only contributes its height to a vertical parent.
	 */
	private void gap(LinearLayout parent, int height) {
		View view = new View(activity);
		parent.addView(view, new LinearLayout.LayoutParams(1, dp(height)));
	}

	/**
	 * Ignored while closed, writing or settling. Bumping generation drops results that belong to
	 * the panel being covered.
	 */
	private void open(String screen) {
		if (closed || writing || settling) return;
		generation++;
		Panel panel = new Panel(screen);
		if (!panels.isEmpty()) {
			// The covered panel is hidden from accessibility, so screen readers only reach the top
			// panel.
			top().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		}
		panels.add(panel);
		addView(panel, new LayoutParams(-1, -1));
		// Slide the new panel in once it has a width.
		panel.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The listener fires until the panel has a real width and then removes itself, so
				// the entry animation starts from exactly one panel width.
				if (right <= left) return;
				panel.removeOnLayoutChangeListener(this);
				// A panel that was closed or already covered by another panel does not animate or
				// announce itself.
				if (closed || top() != panel) return;
				if (motionEnabled()) {
					panel.setTranslationX(right - left);
					panel.animate().translationX(0).setDuration(220).setInterpolator(enterEase).start();
				}
				// Moving accessibility focus to the heading tells screen-reader users that a new
				// page opened.
				panel.heading.sendAccessibilityEvent(
						AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		});
		load(panel, false);
	}

	/**
	 * Only the top panel can leave, and not while a write or another exit runs. The saved-items
	 * panel hands back to the page instead of popping.
	 */
	private void leave(Panel panel, boolean animate) {
		if (closed || writing || settling || top() != panel) return;
		if (panel.favorites) {
			returnToWeb("refresh");
			return;
		}
		generation++;
		settling = true;
		// After removal, the panel below is exposed to accessibility again, gets focus on its
		// device entry or heading, and reloads so it reflects any session change made above it.
		Runnable finish = () -> {
			if (closed) return;
			if (panel.favorites) savedUi = retainSavedUi();
			removeView(panel);
			panels.remove(panel);
			settling = false;
			// Popping the last panel closes the screen before telling the host to refresh.
			if (panels.isEmpty()) {
				close();
				returnToWeb("refresh");
				return;
			}
			top().setImportantForAccessibility(
					IMPORTANT_FOR_ACCESSIBILITY_YES);
			top().deviceEntry.requestFocus();
			load(top(), true);
		};
		if (animate && motionEnabled()) {
			// The panel slides 24 dp past the right edge over 170 ms, and finish runs at the end;
			// without animation finish runs at once.
			panel.animate().translationX(getWidth() + dp(24)).setDuration(170)
					.setInterpolator(exitEase).withEndAction(finish).start();
		} else finish.run();
	}

	boolean motionEnabled() {
		return ValueAnimator.areAnimatorsEnabled();
	}

	/**
	 * busy disables refresh and all row actions; writing, which needs both value and disable, also
	 * disables back so a write cannot be left mid-way.
	 */
	private void setBusy(Panel panel, boolean value, boolean disable) {
		busy = value;
		writing = value && disable;
		panel.refresh.setEnabled(!value);
		panel.refresh.setAlpha(value ? 0.55f : 1f);
		panel.back.setEnabled(!writing);
		panel.back.setAlpha(writing ? 0.55f : 1f);
		panel.setAlpha(1f);
		for (View action : panel.actions) {
			action.setEnabled(!value);
			action.setAlpha(value ? 0.55f : 1f);
		}
		if (panel.profileForm != null) panel.profileForm.setBusy(value, disable);
	}

	private void load(Panel panel, boolean keepMessage) {
		load(panel, keepMessage, false);
	}

	/**
	 * keepMessage enables the "device list updated" text on device panels, and keepMessage2,
	 * passed by the profile retry button, enables the "latest profile loaded" text for unchanged
	 * identities.
	 */
	private void load(Panel panel, boolean keepMessage, boolean keepMessage2) {
		// Saved items and a pending password recovery use their own loaders, so this path never
		// runs for them.
		if (panel.favorites) {
			loadFavorites(panel);
			return;
		}
		if (passwordRecovery != null) {
			checkPasswordRecovery(panel);
			return;
		}
		int token = ++generation;
		String cookie = cookie();
		// When the cookie no longer matches the last session, every panel's content and actions
		// are cleared so nothing from the old account stays visible.
		if (session != null && !session.cookie.equals(cookie)) {
			session = null;
			for (Panel other : panels) {
				other.content.removeAllViews();
				other.actions.clear();
			}
		}
		setBusy(panel, true, false);
		panel.message(copy(panel.profile
				? "正在读取资料…"
				: panel.devices
				? "正在加载设备…"
				: "正在加载…",
				panel.profile
						? "Loading profile…"
						: panel.devices
						? "Loading devices…"
						: "Loading…"));
		panel.retry.setVisibility(View.GONE);
		requests.execute(() -> {
			try {
				// The session is read first; devices or the profile are fetched only for a
				// signed-in session, and a guest gets nulls.
				Session current = readSession(cookie, panel.profile);
				List<Device> devices = current != null && panel.devices
						? readDevices(current, request("GET", "/api/ops/sessions", current, cookie))
						: null;
				NativeProfileForm.Snapshot profile = current != null && panel.profile
						? NativeProfileForm.Snapshot.parse(request(
						"GET", "/api/ops/account/profile", current, cookie))
						: null;
				activity.runOnUiThread(() -> {
					if (!current(panel, token)) return;
					// The cookie changed while the request ran, so the results belong to another
					// login and the load starts again.
					if (!cookie.equals(cookie())) {
						session = null;
						load(panel, false);
						return;
					}
					session = current;
					// Signing out discards any retained profile draft, so it cannot be restored
					// into a later session.
					if (current == null) retainedProfile = null;
					setBusy(panel, false, false);
					renderSecurityUnderlays(current);
					panel.render(current, devices);
					boolean replaced = false;
					boolean restored = false;
					if (profile != null) {
						// sameProfile means the form already holds a snapshot for this exact
						// cookie, subject and session.
						boolean sameProfile = cookie.equals(panel.profileCookie)
								&& current.subject.equals(panel.profileSubject)
								&& current.id.equals(panel.profileSessionId)
								&& panel.profileForm.hasSnapshot();
						panel.profileCookie = cookie;
						panel.profileSubject = current.subject;
						panel.profileSessionId = current.id;
						// The retained draft is consumed once, whether or not it matches; on a
						// match its inputs are restored over the fresh snapshot, and replaced is
						// true when the server revision moved on.
						RetainedProfile recovered = retainedProfile;
						retainedProfile = null;
						if (recovered != null
								&& recovered.screen.equals(panel.screen)
								&& recovered.subject.equals(current.subject)
								&& recovered.sessionId.equals(current.id)) {
							panel.profileForm.restore(profile, recovered.raw);
							replaced = recovered.revision != profile.revision;
							restored = keepMessage2;
						} else {
							replaced = panel.profileForm.apply(profile,
									sameProfile);
						}
						// restored stays true from the draft branch, or becomes true when the
						// profile retry reloads an unchanged identity.
						restored = keepMessage2 && sameProfile || restored;
					}
					// Only one message is shown, chosen in order: restored, then replaced, then
					// the device-list update, else none.
					panel.message(restored
							? copy("已读取最新资料，请检查并保存。",
							"The latest profile is loaded. Review and save your edits.")
							: replaced
							? copy("另一台设备已更新资料。已保留你的修改，请检查后再保存。",
							"Another device updated the profile. Your edits are kept. Review them before saving.")
							: keepMessage && current != null && panel.devices
							? copy("设备列表已更新。", "Device list updated.")
							: "");
				});
			} catch (Exception exception) {
				activity.runOnUiThread(() -> {
					if (!current(panel, token)) return;
					if (!cookie.equals(cookie())) {
						session = null;
						panel.content.removeAllViews();
						load(panel, false);
						return;
					}
					setBusy(panel, false, false);
					// 401 always, and 403 on profile screens, count as signed out; the profile
					// page then shows its own sign-in prompt with no extra message.
					if (exception instanceof ApiError
							&& (((ApiError) exception).status == 401
							|| panel.profile
							&& ((ApiError) exception).status == 403)) {
						session = null;
						retainedProfile = null;
						renderSecurityUnderlays(null);
						panel.render(null, null);
						panel.message(panel.profile ? ""
								: copy("会话已失效，请重新登录。",
								"Session expired. Sign in again."));
						return;
					}
					// A missing profile feature, reported by readSessionFor as 503 with this code,
					// removes the form rather than offering a retry.
					if (panel.profile && exception instanceof ApiError
							&& ((ApiError) exception).code.equals(
							"account_profile_unavailable")) {
						panel.content.removeAllViews();
						panel.profileForm.clear();
						panel.message(copy("资料服务暂不可用。",
								"Profile settings are unavailable."));
					} else {
						// For other failures the form is blocked and a retry is offered; the text
						// depends on the panel type.
						if (panel.profile) panel.profileForm.block();
						panel.message(panel.profile
								? copy("资料暂时无法读取，请重试。", "Could not load the profile. Try again.")
								: panel.devices
								? copy("设备列表加载失败。请重试。", "Could not load devices. Try again.")
								: copy("加载失败，请重试。", "Could not load this page. Try again."));
						panel.retry.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}

	/**
	 * A callback is valid only while open, on the same top panel, and with no newer operation; a
	 * load with token 5 is dropped once a removal or navigation has moved generation to 6.
	 */
	private boolean current(Panel panel, int token) {
		return !closed && !panels.isEmpty() && top() == panel && generation == token;
	}

	/**
	 * Both sessions must be non-null and equal in subject, id and cookie string; a null on either
	 * side counts as different.
	 */
	private static boolean sameSession(Session left, Session right) {
		return left != null && right != null
				&& left.subject.equals(right.subject)
				&& left.id.equals(right.id)
				&& left.cookie.equals(right.cookie);
	}

	/**
	 * Skipped while closed, settling, waiting on a saved return, or when the panel is not on top.
	 */
	private void loadFavorites(Panel panel) {
		if (closed || settling || savedReturnPending || panels.isEmpty()
				|| top() != panel) return;
		// A refresh requested during a removal is remembered and run by drainFavorites once the
		// queue empties, so a reload cannot overwrite items that are still being removed.
		if (panel.favoriteWriting || !panel.favoriteQueue.isEmpty()) {
			panel.favoriteRefreshDeferred = true;
			return;
		}
		int token = ++generation;
		String cookie = cookie();
		// A changed cookie means another login, so the list is cleared to a loading state before
		// anything from the new session arrives.
		if (panel.favoriteSession != null
				&& !panel.favoriteSession.cookie.equals(cookie)) {
			panel.favoriteSession = null;
			session = null;
			panel.savedItems.clear("loading");
		}
		setBusy(panel, true, false);
		panel.savedItems.loading();
		panel.message("");
		panel.retry.setVisibility(View.GONE);
		requests.execute(() -> {
			Session current = null;
			NativeSavedItems.Snapshot snapshot = null;
			try {
				current = readSessionFor(cookie, "favorites");
				if (current != null) {
					snapshot = NativeSavedItems.Snapshot.parse(request(
							"GET", "/api/ops/favorites", current, cookie));
				}
			} catch (Exception exception) {
				// current is non-null when the session read succeeded but the favorites request or
				// its parsing failed.
				Session failedSession = current;
				activity.runOnUiThread(() -> {
					if (!current(panel, token)) return;
					setBusy(panel, false, false);
					if (!cookie.equals(cookie())) {
						panel.favoriteSession = null;
						panel.savedItems.clear("loading");
						loadFavorites(panel);
						return;
					}
					if (exception instanceof ApiError
							&& (((ApiError) exception).status == 401
							|| ((ApiError) exception).status == 403)) {
						// A guest keeps polling, so the list can pick up a login made elsewhere.
						panel.favoriteQueue.clear();
						panel.favoriteSession = null;
						session = null;
						savedUi = null;
						panel.savedItems.clear("guest");
						scheduleFavoritesPoll();
						drainFavorites(panel);
						return;
					}
					if (exception instanceof ApiError
							&& ((ApiError) exception).code.equals(
							"favorites_feature_unavailable")) {
						panel.favoriteQueue.clear();
						// favoriteSession becomes null here, so the later scheduleFavoritesPoll
						// call does not schedule another poll.
						panel.favoriteSession = null;
						savedUi = null;
						panel.savedItems.unavailable();
					} else {
						// A failure under a different session than the one shown clears the stale
						// list; failed() learns whether a session is known.
						if (failedSession != null
								&& !sameSession(panel.favoriteSession,
								failedSession)) {
							panel.favoriteQueue.clear();
							panel.savedItems.clear("loading");
						}
						if (failedSession != null) {
							panel.favoriteSession = failedSession;
						}
						panel.savedItems.failed(failedSession != null);
					}
					scheduleFavoritesPoll();
					drainFavorites(panel);
				});
				return;
			}
			NativeSavedItems.Snapshot loaded = snapshot;
			Session loadedSession = current;
			activity.runOnUiThread(() -> {
				if (!current(panel, token)) return;
				if (!cookie.equals(cookie())) {
					panel.favoriteSession = null;
					panel.savedItems.clear("loading");
					loadFavorites(panel);
					return;
				}
				setBusy(panel, false, false);
				session = loadedSession;
				// A guest result returns before scheduling, so no poll is set up until the next
				// load.
				if (loadedSession == null) {
					panel.favoriteQueue.clear();
					panel.favoriteSession = null;
					savedUi = null;
					panel.savedItems.clear("guest");
					return;
				}
				// The current scroll is kept for the same session and reset to 0 for a new one; a
				// matching saved state then overrides it with its filter and scroll.
				int restoredScroll = panel.scroll.getScrollY();
				if (!sameSession(panel.favoriteSession, loadedSession)) {
					panel.favoriteQueue.clear();
					panel.savedItems.clear("loading");
					restoredScroll = 0;
				}
				panel.favoriteSession = loadedSession;
				SavedUiState restored = savedUi;
				savedUi = null;
				if (restored != null
						&& restored.subject.equals(loadedSession.subject)
						&& restored.sessionId.equals(loadedSession.id)) {
					panel.savedItems.filter(restored.filter);
					restoredScroll = restored.scroll;
				}
				panel.savedItems.apply(loaded);
				int targetScroll = restoredScroll;
				// The scroll is applied after the new rows are laid out, and only if nothing newer
				// has run and the session is unchanged.
				panel.scroll.post(() -> {
					if (current(panel, token)
							&& sameSession(panel.favoriteSession,
							loadedSession)) {
						panel.scroll.scrollTo(0, targetScroll);
					}
				});
				scheduleFavoritesPoll();
				drainFavorites(panel);
			});
		});
	}

	/**
	 * Only a product that is in the current snapshot can be queued. The LinkedHashSet ignores an
	 * id that is already queued, so repeated taps send one request.
	 */
	private void removeFavorite(Panel panel, String id) {
		if (closed || top() != panel
				|| panel.favoriteSession == null
				|| !NativeFavoriteRules.validId("product", id)
				|| panel.savedItems.snapshot() == null) return;
		boolean present = false;
		for (NativeSavedItems.Item item : panel.savedItems.snapshot().products) {
			if (item.id.equals(id)) present = true;
		}
		if (!present || !panel.favoriteQueue.add(id)) return;
		panel.savedItems.pending(id, true);
		drainFavorites(panel);
	}

	/**
	 * Sends one removal at a time, taking the oldest queued id. Nothing starts while a load is
	 * busy; the load's callback calls this again.
	 */
	private void drainFavorites(Panel panel) {
		if (closed || busy || panels.isEmpty() || top() != panel
				|| panel.favoriteWriting || panel.favoriteQueue.isEmpty()
				|| panel.favoriteSession == null
				|| panel.savedItems.snapshot() == null) return;
		String id = panel.favoriteQueue.iterator().next();
		Session expected = panel.favoriteSession;
		NativeSavedItems.Snapshot initialSnapshot =
				panel.savedItems.snapshot();
		// The token is captured without incrementing, so a later load or navigation makes this
		// removal's result stale.
		int token = generation;
		panel.favoriteWriting = true;
		requests.execute(() -> {
			Exception failure = null;
			NativeSavedItems.Snapshot response = null;
			NativeSavedItems.Snapshot nextSnapshot = null;
			long expectedRevision = initialSnapshot.revision;
			try {
				verifyFavoriteSession(expected);
				// A revision conflict is retried once against the server's latest revision.
				for (int attempt = 0; attempt < 2; attempt++) {
					// For example, a request sent with revision 7 that gets a
					// favorite_revision_conflict reads the list again. If it now has revision 9,
					// the second attempt sends 9; a second conflict is thrown.
					try {
						JSONObject body = new JSONObject();
						body.put("kind", "product");
						body.put("id", id);
						body.put("saved", false);
						body.put("expectedRevision", expectedRevision);
						response = NativeSavedItems.Snapshot.parse(request(
								"PUT", "/api/ops/favorites", expected,
								expected.cookie, body));
						// A response older than the expected revision, or one that still lists the
						// item, counts as a failure even with status 200.
						if (response.revision < expectedRevision) {
							throw new IOException("Older saved items revision");
						}
						for (NativeSavedItems.Item item : response.products) {
							if (item.id.equals(id)) {
								throw new IOException("Saved item remains present");
							}
						}
						break;
					} catch (ApiError exception) {
						if (exception.status != 409
								|| !exception.code.equals("favorite_revision_conflict")
								|| attempt > 0) throw exception;
						verifyFavoriteSession(expected);
						response = NativeSavedItems.Snapshot.parse(request(
								"GET", "/api/ops/favorites", expected,
								expected.cookie));
						if (response.revision < expectedRevision) {
							throw new IOException("Older saved items revision");
						}
						expectedRevision = response.revision;
						nextSnapshot = response;
					}
				}
				// The session is checked again after the write, so a logout during the request is
				// reported as 401.
				verifyFavoriteSession(expected);
			} catch (Exception exception) {
				failure = exception;
				// On failure, the last snapshot read during a conflict retry, if any, is still
				// applied so the list shows current data.
				response = nextSnapshot;
			}
			Exception error = failure;
			NativeSavedItems.Snapshot snapshot = response;
			activity.runOnUiThread(() -> {
				if (!current(panel, token)) return;
				panel.favoriteWriting = false;
				// The cookie changed during the write, so the queue belongs to the old login and
				// is dropped before reloading.
				if (!expected.cookie.equals(cookie())) {
					panel.favoriteQueue.clear();
					panel.favoriteSession = null;
					panel.savedItems.clear("loading");
					loadFavorites(panel);
					return;
				}
				if (!sameSession(panel.favoriteSession, expected)) return;
				if (error instanceof ApiError
						&& (((ApiError) error).status == 401
						|| ((ApiError) error).status == 403)) {
					panel.favoriteQueue.clear();
					panel.favoriteSession = null;
					session = null;
					savedUi = null;
					panel.savedItems.clear("guest");
					return;
				}
				if (error instanceof ApiError
						&& ((ApiError) error).code.equals(
						"favorites_feature_unavailable")) {
					panel.favoriteQueue.clear();
					panel.favoriteSession = null;
					savedUi = null;
					panel.savedItems.unavailable();
					return;
				}
				// The scroll offset is read before apply replaces the rows and restored after
				// layout, so the list does not jump.
				int scroll = panel.scroll.getScrollY();
				if (snapshot != null) panel.savedItems.apply(snapshot);
				// The id leaves the queue whether it succeeded or failed, so a failed removal is
				// not retried automatically.
				panel.favoriteQueue.remove(id);
				panel.savedItems.pending(id, false);
				panel.scroll.post(() -> {
					if (current(panel, token)) panel.scroll.scrollTo(0, scroll);
				});
				if (error == null) {
					// The notice appears only when NativeFavoriteRules.related accepted the item's
					// status in the snapshot from before the removal.
					boolean relatedBefore = false;
					for (NativeSavedItems.Item item : initialSnapshot.products) {
						if (item.id.equals(id)
								&& NativeFavoriteRules.related(item.status)) {
							relatedBefore = true;
						}
					}
					if (relatedBefore) {
						favoriteNotice(copy("已取消收藏", "Removed from saved items"));
					}
				} else {
					panel.savedItems.failed();
					favoriteNotice(copy("暂时无法更新收藏，请重试。",
							"Could not update saved items. Retry."));
				}
				// A deferred refresh runs only after the last queued removal; otherwise the next
				// removal starts and polling resumes.
				if (panel.favoriteQueue.isEmpty() && panel.favoriteRefreshDeferred) {
					panel.favoriteRefreshDeferred = false;
					loadFavorites(panel);
				} else {
					drainFavorites(panel);
					scheduleFavoritesPoll();
				}
			});
		});
	}

	/**
	 * Runs on the worker thread. It fails with 401 unless the cookie is still current and the
	 * server reports the same subject and session for it.
	 */
	private void verifyFavoriteSession(Session value)
			throws IOException, JSONException {
		if (!value.cookie.equals(cookie())
				|| !sameSession(value,
				readSessionFor(value.cookie, "favorites"))) {
			throw new ApiError(401);
		}
	}

	/**
	 * A toast-like notice at the bottom, at most 90% of the width or 600 dp, removed after 2.6
	 * seconds.
	 */
	private void favoriteNotice(String message) {
		TextView notice = text(message, 13, 400,
				route.light ? strong : Color.parseColor("#eaecef"));
		notice.setGravity(Gravity.CENTER);
		GradientDrawable fill = surface(
				Color.parseColor(route.light ? "#ffffff" : "#343d49"), 10, false);
		fill.setStroke(dp(1),
				Color.parseColor(route.light ? "#d8dde3" : "#57606c"));
		notice.setBackground(fill);
		notice.setPadding(dp(22), dp(12), dp(22), dp(12));
		notice.setMaxWidth(Math.min(Math.round(getWidth() * 0.90f), dp(600)));
		notice.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
		LayoutParams layout = new LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		layout.bottomMargin = dp(26);
		addView(notice, layout);
		if (motionEnabled()) {
			notice.setAlpha(0f);
			notice.setTranslationY(dp(15));
			notice.animate().alpha(1f).translationY(0).setDuration(160).start();
		}
		notice.postDelayed(() -> removeView(notice), 2600);
	}

	private void saveProfile(Panel panel, JSONObject raw) {
		// Requires a confirmed session on the top profile panel. setBusy with disable marks this
		// as a write, which blocks back and swipes until it ends.
		if (closed || busy || session == null || !panel.profile || top() != panel) return;
		Session saving = session;
		int token = ++generation;
		setBusy(panel, true, true);
		panel.message(copy("正在保存…", "Saving…"));
		panel.retry.setVisibility(View.GONE);
		requests.execute(() -> {
			try {
				// The session is checked before and after the PUT, so a login change during the
				// save is treated as 401.
				if (!saving.cookie.equals(cookie())) throw new ApiError(401);
				verifyProfileSession(saving);
				NativeProfileForm.Snapshot snapshot =
						NativeProfileForm.Snapshot.parse(request(
								"PUT", "/api/ops/account/profile", saving,
								saving.cookie, raw));
				verifyProfileSession(saving);
				activity.runOnUiThread(() -> {
					if (!current(panel, token)) return;
					if (!saving.cookie.equals(cookie())) {
						session = null;
						load(panel, false);
						return;
					}
					setBusy(panel, false, false);
					panel.profileForm.apply(snapshot, false);
					panel.message(copy("已保存", "Saved"));
				});
			} catch (Exception exception) {
				NativeProfileForm.Snapshot conflict = null;
				// On a 409 the latest profile is fetched so the form can merge it; if that fetch
				// fails, the form is blocked and a retry is offered.
				boolean conflicted = exception instanceof ApiError
						&& ((ApiError) exception).status == 409;
				if (conflicted) {
					try {
						conflict = NativeProfileForm.Snapshot.parse(
								request("GET", "/api/ops/account/profile", saving, saving.cookie));
					} catch (Exception ignored) {
						conflict = null;
					}
				}
				NativeProfileForm.Snapshot current = conflict;
				activity.runOnUiThread(() -> {
					if (!current(panel, token)) return;
					setBusy(panel, false, false);
					if (!saving.cookie.equals(cookie())) {
						session = null;
						load(panel, false);
						return;
					}
					if (exception instanceof ApiError
							&& (((ApiError) exception).status == 401
							|| ((ApiError) exception).status == 403)) {
						session = null;
						retainedProfile = null;
						panel.render(null, null);
						panel.message("");
						return;
					}
					if (exception instanceof ApiError
							&& ((ApiError) exception).code.equals(
							"account_profile_unavailable")) {
						retainedProfile = null;
						panel.content.removeAllViews();
						panel.profileForm.clear();
						panel.message(copy("资料服务暂不可用。",
								"Profile settings are unavailable."));
					} else if (conflicted) {
						if (current != null) panel.profileForm.apply(current, true);
						else {
							panel.profileForm.block();
							panel.retry.setVisibility(View.VISIBLE);
						}
						panel.message(current == null
								? copy("另一台设备已更新资料。请先重试读取，再保存。",
								"Another device updated the profile. Reload it before saving.")
								: copy("另一台设备已更新资料。已保留你的修改，请检查后再保存。",
								"Another device updated the profile. Your edits are kept. Review them before saving."));
					} else {
						// Error codes choose the message, and any other failure says the edits are
						// kept.
						String code = exception instanceof ApiError ? ((ApiError) exception).code : "";
						panel.message(code.equals("profile_contact_disallowed")
								? copy("请移除联系方式或链接。", "Remove contact details or external links.")
								: code.equals("invalid_profile")
								? copy("请检查资料格式。", "Check the profile format.")
								: copy("保存失败，修改仍保留。请重试。",
								"Could not save. Your edits are kept. Try again."));
					}
				});
			}
		});
	}

	/**
	 * Re-renders every covered panel except device lists with the new session, so a panel revealed
	 * by leaving never shows an old account.
	 */
	private void renderSecurityUnderlays(Session current) {
		for (Panel panel : panels) {
			if (panel != top() && !panel.devices) {
				panel.render(current, null);
				panel.message("");
			}
		}
	}

	private void signOut(Panel panel, Device device, boolean allDevices) {
		signOut(panel, device, allDevices, false);
	}

	/**
	 * A recovery sign-out is refused while in the background. The intent is stored before the
	 * request so checkPasswordRecovery can resume it after a failure.
	 */
	private void signOut(Panel panel, Device device, boolean allDevices,
			boolean passwordRecovery) {
		if (busy || session == null || closed
				|| passwordRecovery && !foreground) return;
		Session expected = session;
		RecoveryIntent recovery = passwordRecovery
				? new RecoveryIntent(expected.cookie, expected.subject, expected.id)
				: null;
		if (recovery != null) this.passwordRecovery = recovery;
		int token = ++generation;
		setBusy(panel, true, true);
		panel.message(copy("正在退出…", "Signing out…"));
		if (confirmation != null) confirmation.setCancelable(false);
		// Signing out all devices deletes the sessions collection, a null device deletes the
		// current session, and otherwise only that device's session is deleted.
		String path = allDevices ? "/api/ops/sessions"
				: device == null ? "/api/ops/session" : "/api/ops/sessions/" + device.id;
		requests.execute(() -> {
			try {
				if (!expected.cookie.equals(cookie())) {
					throw new IOException("Session changed");
				}
				JSONObject response = request("DELETE", path, expected, expected.cookie);
				// terminated means this device's own session ends; the response must then contain
				// "session": null, or the sign-out counts as unconfirmed.
				boolean terminated = allDevices || device == null || device.current;
				if (terminated) {
					if (!response.has("session") || !response.isNull("session")) {
						throw new IOException("Invalid sign-out response");
					}
				}
				// For another device, the returned list must no longer contain it.
				List<Device> next = terminated ? null : readDevices(expected, response);
				if (next != null) {
					for (Device value : next) {
						if (value.id.equals(device.id)) {
							throw new IOException("Device remains signed in");
						}
					}
				}
				// The result is confirmed by reading the session back from the server.
				Session current = readSession(expected.cookie);
				// An ended session that is still reported means the sign-out did not take effect.
				// After signing out another device, this device's session must be unchanged, or
				// the result is treated as 401.
				if (terminated && current != null && current.id.equals(expected.id)) {
					throw new IOException("Current session remains signed in");
				}
				if (!terminated
						&& (current == null || !current.id.equals(expected.id)
						|| !current.subject.equals(expected.subject))) {
					throw new ApiError(401);
				}
				activity.runOnUiThread(() -> {
					if (!current(panel, token)) return;
					dismissConfirmation();
					setBusy(panel, false, false);
					if (!expected.cookie.equals(cookie())) {
						NativeAccountScreen.this.passwordRecovery = null;
						session = null;
						load(panel, false);
						return;
					}
					session = current;
					if (terminated) {
						// An ended session pops every panel above the bottom one. A device list at
						// the bottom is replaced by a fresh C52 panel, since it cannot show a
						// signed-out state.
						while (panels.size() > 1) {
							removeView(top());
							panels.remove(panels.size() - 1);
						}
						Panel terminal = top();
						if (terminal.devices) {
							removeView(terminal);
							panels.clear();
							terminal = new Panel("C52");
							panels.add(terminal);
							addView(terminal, new LayoutParams(-1, -1));
						}
						terminal.setImportantForAccessibility(
								IMPORTANT_FOR_ACCESSIBILITY_YES);
						terminal.render(current, null);
						terminal.message(current == null
								? copy(allDevices ? "已退出所有设备。" : "已退出登录。",
								allDevices ? "Signed out of all devices." : "You’re signed out.")
								: "");
						// Recovery continues only if this sign-out still owns the stored intent.
						if (recovery != null
								&& NativeAccountScreen.this.passwordRecovery == recovery) {
							finishPasswordRecovery(terminal, recovery, current);
						}
					} else {
						panel.render(current, next);
						panel.message(copy("已退出该设备。", "Signed out of that device."));
					}
				});
			} catch (Exception exception) {
				// On failure the outcome is unknown, so the actions stay disabled and only retry
				// is offered; a recovery sign-out says it will not be repeated automatically.
				activity.runOnUiThread(() -> {
					if (!current(panel, token)) return;
					dismissConfirmation();
					setBusy(panel, false, false);
					panel.message(copy("未能确认退出结果。请刷新列表后重试。",
							"Could not confirm sign-out. Refresh the list and try again."));
					if (recovery != null) {
						panel.message(copy(
								"退出结果尚未确认。请核对退出状态，不会再次自动退出。",
								"Sign-out is unconfirmed. Check its status; sign-out will not be repeated automatically."));
					}
					panel.retry.setVisibility(View.VISIBLE);
					if (recovery != null) {
						panel.retry.setText(copy("核对退出状态", "Check sign-out status"));
					}
					for (View action : panel.actions) {
						action.setEnabled(false);
						action.setAlpha(0.55f);
					}
					if (!expected.cookie.equals(cookie())) {
						NativeAccountScreen.this.passwordRecovery = null;
						session = null;
						load(panel, false);
					}
				});
			}
		});
	}

	/**
	 * Only from C52 and when idle. A signed-in user is first asked to sign out; a guest records an
	 * intent with empty ids and is checked at once.
	 */
	private void recoverPassword(Panel panel) {
		if (closed || !foreground || busy || writing || settling
				|| confirmation != null || !panel.screen.equals("C52")) return;
		if (session != null) {
			confirm(panel, null, false, true);
			return;
		}
		passwordRecovery = new RecoveryIntent(cookie(), "", "");
		checkPasswordRecovery(panel);
	}

	/**
	 * Reads the session for the recorded cookie without signing out again. load routes here while
	 * an intent exists, so the retry button checks the status instead of repeating the sign-out.
	 */
	private void checkPasswordRecovery(Panel panel) {
		RecoveryIntent recovery = passwordRecovery;
		if (closed || !foreground || busy || recovery == null
				|| !panel.screen.equals("C52")) return;
		int token = ++generation;
		setBusy(panel, true, false);
		panel.retry.setVisibility(View.GONE);
		panel.message(copy("正在核对退出状态…", "Checking sign-out status…"));
		requests.execute(() -> {
			Session current = null;
			Exception failure = null;
			try {
				if (!recovery.cookie.equals(cookie())) {
					throw new IOException("Changed recovery session");
				}
				current = readSession(recovery.cookie);
			} catch (Exception exception) {
				failure = exception;
			}
			Session result = current;
			Exception error = failure;
			activity.runOnUiThread(() -> {
				// The result is ignored if the intent was replaced or cleared meanwhile.
				if (!current(panel, token) || passwordRecovery != recovery) return;
				setBusy(panel, false, false);
				if (!recovery.cookie.equals(cookie())) {
					passwordRecovery = null;
					session = null;
					load(panel, false);
					return;
				}
				// After a failed check the actions stay disabled and retry checks the status
				// again.
				if (error != null) {
					panel.message(copy("暂时无法确认退出状态，请重试核对。",
							"Could not confirm sign-out. Retry the status check."));
					panel.retry.setText(copy("核对退出状态", "Check sign-out status"));
					panel.retry.setVisibility(View.VISIBLE);
					for (View action : panel.actions) {
						action.setEnabled(false);
						action.setAlpha(0.55f);
					}
					return;
				}
				session = result;
				panel.render(result, null);
				finishPasswordRecovery(panel, recovery, result);
			});
		});
	}

	/**
	 * GUEST in the foreground returns to the page for recovery. In the background the intent is
	 * kept, and the next refresh reruns the check. ACTIVE or CHANGED clears the intent and
	 * explains why.
	 */
	private void finishPasswordRecovery(Panel panel, RecoveryIntent recovery,
			Session current) {
		int state = recovery.state(cookie(),
				current == null ? "" : current.subject,
				current == null ? "" : current.id);
		if (state == RecoveryIntent.GUEST) {
			if (!foreground) {
				panel.message(copy("已退出，返回后可继续找回密码。",
						"Signed out. Continue recovery when you return."));
				return;
			}
			passwordRecovery = null;
			panel.retry.setText(copy("重试", "Retry"));
			returnToWeb("recover-password");
			return;
		}
		passwordRecovery = null;
		panel.retry.setText(copy("重试", "Retry"));
		panel.message(copy(state == RecoveryIntent.ACTIVE
						? "当前仍已登录。请重新确认退出后再找回密码。"
						: "账号状态已变化，请核对当前账号后重新操作。",
				state == RecoveryIntent.ACTIVE
						? "You are still signed in. Confirm sign-out again before recovering your password."
						: "The account changed. Check the current account before continuing."));
	}

	private void dismissConfirmation() {
		if (confirmation != null) {
			confirmation.dismiss();
			confirmation = null;
		}
	}

	private void confirm(Panel panel, Device device, boolean allDevices) {
		confirm(panel, device, allDevices, false);
	}

	/**
	 * Only one dialog can exist, and only while idle and signed in. The field is set at once so
	 * back can dismiss it.
	 */
	private void confirm(Panel panel, Device device, boolean allDevices, boolean forRecovery) {
		if (busy || confirmation != null || session == null) return;
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmation = dialog;
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(28), dp(28), dp(28), dp(28));
		content.setBackground(surface(background, 24, true));
		boolean current = device == null || device.current;
		String title = allDevices ? copy("退出所有设备？", "Sign out of all devices?")
				: copy(current ? "退出本设备？" : "退出这个设备？",
				"Sign out of this device?");
		content.addView(text(forRecovery ? copy("退出后找回登录密码？",
				"Sign out to recover your password?") : title, 22, 700, strong));
		gap(content, 14);
		String detail = allDevices ? copy("本设备也会退出。再次使用时需要登录。",
				"This includes your current device. Sign in again on any device you want to use.")
				: current ? copy("再次使用时需要登录。", "You’ll need to sign in again.")
				: deviceName(device) + " · " + signedInAt(device);
		content.addView(text(forRecovery
				? copy("继续将退出本设备的当前账号，再进入找回账号。核验身份后可重设密码；取消则保持登录。",
				"Continuing signs out the current account on this device and opens account recovery. Verify your identity to reset your password. Cancel to stay signed in.")
				: detail, 14, 400, muted));
		gap(content, 20);
		// Buttons stack vertically when they do not fit side by side.
		LinearLayout actions = new LinearLayout(activity) {
			// For example, with 300 px available and buttons needing 180, 150 and the 10 dp gap,
			// the total exceeds 300, so the buttons stack with the cancel button 10 dp below.
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				if (getChildCount() == 2) {
					int availableWidth = MeasureSpec.getSize(widthMeasureSpec)
							- getPaddingLeft() - getPaddingRight();
					float requiredWidth = dp(10);
					for (int index = 0; index < 2; index++) {
						TextView button = (TextView) getChildAt(index);
						requiredWidth += button.getPaint().measureText(
								button.getText().toString())
								+ button.getPaddingLeft()
								+ button.getPaddingRight();
					}
					boolean vertical = availableWidth > 0
							&& requiredWidth > availableWidth;
					setOrientation(vertical ? VERTICAL : HORIZONTAL);
					LayoutParams layout = (LayoutParams) getChildAt(1).getLayoutParams();
					layout.setMarginStart(vertical ? 0 : dp(10));
					layout.topMargin = vertical ? dp(10) : 0;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		actions.setGravity(Gravity.END);
		// Cancel does nothing during a write, so the dialog stays until the outcome is known.
		TextView cancel = button(copy("取消", "Cancel"), false, () -> {
			if (!writing) dialog.dismiss();
		});
		TextView confirm = button(forRecovery ? copy("退出并继续", "Sign out and continue")
						: allDevices ? copy("退出所有设备", "Sign out of all devices")
						: copy("退出", "Sign out"),
				true, new NativeAccountSignOutTask(this, cancel, actions,
						panel, device, allDevices, forRecovery));
		for (TextView button : new TextView[] {confirm, cancel}) {
			button.setMinHeight(dp(52));
			button.setPadding(dp(18), dp(15), dp(18), dp(15));
		}
		cancel.setBackground(surface(background, 999, true));
		actions.addView(confirm);
		LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(-2, -2);
		cancelLayout.setMarginStart(dp(10));
		actions.addView(cancel, cancelLayout);
		content.addView(actions);
		dialog.setContentView(content);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().setDimAmount(route.light ? 0.28f : 0.60f);
		}
		// Only clears the field if it still refers to this dialog, so a newer dialog is not
		// forgotten.
		dialog.setOnDismissListener(value -> {
			if (confirmation == dialog) confirmation = null;
		});
		dialog.show();
		if (dialog.getWindow() != null) {
			// The width is set after show, at the screen width minus 36 dp and at most 510 dp.
			dialog.getWindow().setLayout(Math.min(getWidth() - dp(36), dp(510)), -2);
		}
		cancel.requestFocus();
	}

	void confirmSignOut(TextView cancel,
			LinearLayout actions, Panel panel, Device device, boolean allDevices,
			boolean forRecovery) {
			// Both dialog buttons are disabled before signOut runs, so a second tap cannot start
			// another sign-out.
			if (writing || busy || !foreground) return;
			cancel.setEnabled(false);
			acceptAllDisabled(actions);
			signOut(panel, device, allDevices, forRecovery);
	}

	private void acceptAllDisabled(LinearLayout group) {
		for (int index = 0; index < group.getChildCount(); index++) {
			group.getChildAt(index).setEnabled(false);
		}
	}

	// Only the session cookie is forwarded to the API.
	private String cookie() {
		// Only the cookie pair whose value is exactly 64 lowercase hex digits is returned.
		// Otherwise the result is an empty string, and request then sends no Cookie header.
		String address = origin.buildUpon().path("/api/ops/session").build().toString();
		String raw = CookieManager.getInstance().getCookie(address);
		if (raw != null) {
			for (String part : raw.split(";")) {
				String value = part.trim();
				if (value.matches("no1_ops_session=[a-f0-9]{64}")) return value;
			}
		}
		return "";
	}

	private Session readSession(String cookie) throws IOException, JSONException {
		return readSession(cookie, false);
	}

	private Session readSession(String cookie, boolean profile)
			throws IOException, JSONException {
		return readSessionFor(cookie, profile
				? "accountProfile" : "sessionManagement");
	}

	/**
	 * A response with "session": null means a guest and returns null. Any other role, or a
	 * malformed subject or session id, is treated as 401.
	 */
	private Session readSessionFor(String cookie, String feature)
			throws IOException, JSONException {
		JSONObject response = request("GET", "/api/ops/session", null, cookie);
		if (response.has("session") && response.isNull("session")) return null;
		JSONObject value = response.getJSONObject("session");
		String subject = value.getString("subject");
		String sessionId = response.getString("sessionId");
		if (!"customer".equals(value.getString("role"))
				|| !subject.matches("[a-zA-Z0-9_-]{3,64}")
				|| !sessionId.matches("SES-[A-F0-9]{18}")) {
			throw new ApiError(401);
		}
		// A required feature missing from "features" becomes a 503 with a feature-specific code; a
		// favorites load, for example, gets favorites_feature_unavailable and shows the
		// unavailable state.
		JSONArray features = response.getJSONArray("features");
		boolean requiredFeature = false;
		for (int index = 0; index < features.length(); index++) {
			if (feature.equals(features.getString(index))) requiredFeature = true;
		}
		if (!requiredFeature) {
			throw new ApiError(503, feature.equals("accountProfile")
					? "account_profile_unavailable"
					: feature.equals("favorites")
					? "favorites_feature_unavailable"
					: "session_management_unavailable");
		}
		return new Session(subject, sessionId, cookie);
	}

	/**
	 * Fails with 401 unless the cookie is unchanged and the server still reports the same subject
	 * and session id.
	 */
	private void verifyProfileSession(Session expected)
			throws IOException, JSONException {
		if (!expected.cookie.equals(cookie())) throw new ApiError(401);
		Session current = readSession(expected.cookie, true);
		if (current == null
				|| !current.subject.equals(expected.subject)
				|| !current.id.equals(expected.id)) {
			throw new ApiError(401);
		}
	}

	private JSONObject request(String method, String path, Session session, String cookie)
			throws IOException, JSONException {
		return request(method, path, session, cookie, null);
	}

	private JSONObject request(String method, String path, Session session, String cookie,
			JSONObject body) throws IOException, JSONException {
		// The origin's path is replaced, and its query and fragment are dropped, so every request
		// goes to a fixed API path on the same host.
		URL url = new URL(origin.buildUpon().path(path).clearQuery().fragment(null).build().toString());
		HttpURLConnection request = (HttpURLConnection) url.openConnection();
		// Published so close can disconnect the request from the UI thread; the finally block
		// clears it only if no newer request replaced it.
		connection = request;
		try {
			// Redirects are not followed, so a redirect arrives as a non-200 status and raises
			// ApiError.
			request.setInstanceFollowRedirects(false);
			request.setConnectTimeout(8000);
			request.setReadTimeout(8000);
			request.setRequestMethod(method);
			request.setRequestProperty("Accept", "application/json");
			request.setRequestProperty("Accept-Encoding", "identity");
			if (!cookie.isEmpty()) request.setRequestProperty("Cookie", cookie);
			if (session != null) {
				request.setRequestProperty("X-No1-Account", session.subject);
				request.setRequestProperty("X-No1-Session", session.id);
			}
			if (!"GET".equals(method)) {
				// Requests that change state send an Origin header with one trailing slash
				// removed.
				request.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
			}
			if (body != null) {
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				request.setRequestProperty("Content-Type", "application/json");
				request.setDoOutput(true);
				request.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream output = request.getOutputStream()) {
					output.write(bytes);
				}
			}
			int status = request.getResponseCode();
			if (status != 200) {
				String code = "";
				// Error bodies are read only far enough to extract the error code.
				try {
					// Reading stops at the first chunk that would push the buffer past 4096 bytes;
					// a larger body is cut off, fails to parse, and leaves the code empty.
					InputStream errorStream = request.getErrorStream();
					if (errorStream != null) {
						try (InputStream input = errorStream) {
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int count;
							while ((count = input.read(buffer)) != -1 && output.size() + count <= 4096) {
								output.write(buffer, 0, count);
							}
							code = new JSONObject(new String(output.toByteArray(),
									StandardCharsets.UTF_8)).optString("code", "");
						}
					}
				} catch (IOException | JSONException ignored) {}
				throw new ApiError(status, code);
			}
			String type = request.getContentType();
			// A success body must be declared as JSON, must stay under 256 KiB, and must contain
			// "ok": true.
			if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
				throw new IOException("Invalid response type");
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream input = request.getInputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = input.read(buffer)) != -1) {
					// The interrupt check lets shutdownNow in close stop a long read.
					if (output.size() + count > 262144 || Thread.currentThread().isInterrupted()) {
						throw new IOException("Invalid response size");
					}
					output.write(buffer, 0, count);
				}
			}
			JSONObject payload = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
			if (!payload.getBoolean("ok")) throw new IOException("Invalid response");
			return payload;
		} finally {
			request.disconnect();
			if (connection == request) connection = null;
		}
	}

	/**
	 * The reported current session must be ours. Each id must match the session-id format and
	 * appear once, and exactly the entry for our id must be marked current.
	 */
	private List<Device> readDevices(Session current, JSONObject payload)
			throws JSONException, IOException {
		if (!current.id.equals(payload.getString("currentSessionId"))) {
			throw new IOException("Different current session");
		}
		JSONArray values = payload.getJSONArray("sessions");
		List<Device> devices = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (int index = 0; index < values.length(); index++) {
			JSONObject value = values.getJSONObject(index);
			String id = value.getString("id");
			String device = value.isNull("device") ? null : value.getString("device");
			Long issuedAt = value.isNull("issuedAt") ? null : value.getLong("issuedAt");
			long expiresAt = value.getLong("expiresAt");
			boolean isCurrent = value.getBoolean("current");
			// Each timestamp must be non-negative with issuedAt no later than expiresAt, and
			// device must be null or one of five platform names.
			if (!id.matches("SES-[A-F0-9]{18}")
					|| !ids.add(id)
					|| isCurrent != id.equals(current.id)
					|| expiresAt < 0
					|| issuedAt != null && (issuedAt < 0 || issuedAt > expiresAt)
					|| device != null
					&& !device.equals("android")
					&& !device.equals("ios")
					&& !device.equals("windows")
					&& !device.equals("macos")
					&& !device.equals("linux")) {
				throw new IOException("Invalid device");
			}
			devices.add(new Device(id, device, issuedAt, isCurrent));
		}
		// A list without our own session is rejected, so render always has a "this device" row.
		if (!ids.contains(current.id)) throw new IOException("Current device missing");
		return devices;
	}

	/**
	 * readDevices admits only five names, so the default branch is reached only for "linux".
	 */
	private String deviceName(Device device) {
		if (device.device == null) return copy("设备信息未记录", "Device details unavailable");
		switch (device.device) {
			case "android":
				return "Android";
			case "ios":
				return "iOS";
			case "windows":
				return "Windows";
			case "macos":
				return "macOS";
			default:
				return "Linux";
		}
	}

	private String signedInAt(Device device) {
		if (device.issuedAt == null) return copy("登录时间未记录", "Sign-in time unavailable");
		// Chinese pages format the date with the simplified-Chinese locale and others with the UK
		// locale, both in medium style.
		DateFormat format = DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM,
				DateFormat.MEDIUM,
				route.chinese ? Locale.SIMPLIFIED_CHINESE : Locale.UK);
		return copy("登录于 ", "Signed in ") + format.format(new Date(device.issuedAt));
	}

	// Swipe-back must not start on views that handle touches themselves.
	private boolean interactiveAt(View child, float x, float y) {
		// Checks the touched point against visible children in their own coordinates, allowing for
		// scroll. For example, a touch at x 50 in a group scrolled by 20 hits a child starting at
		// 60 at local x 10. Any clickable view other than the panel itself blocks a swipe.
		if (isSavedItems() && child instanceof HorizontalScrollView) return true;
		if (child != top()
				&& (child.isClickable() || child.isLongClickable())) return true;
		if (!(child instanceof ViewGroup)) return false;
		ViewGroup group = (ViewGroup) child;
		for (int index = group.getChildCount() - 1; index >= 0; index--) {
			View grandchild = group.getChildAt(index);
			float localX = group.getScrollX() + x - grandchild.getLeft();
			float localY = group.getScrollY() + y - grandchild.getTop();
			if (grandchild.getVisibility() == VISIBLE
					&& localX >= 0 && localY >= 0
					&& localX < grandchild.getWidth()
					&& localY < grandchild.getHeight()
					&& interactiveAt(grandchild, localX, localY)) return true;
		}
		return false;
	}

	private View iconButton(String icon, String label, Runnable action) {
		FrameLayout button = new FrameLayout(activity);
		button.setContentDescription(label);
		pressable(button, 999);
		LayoutParams iconLayout = new LayoutParams(dp(20), dp(20), Gravity.CENTER);
		button.addView(new Icon(icon, strong), iconLayout);
		button.setOnClickListener(view -> action.run());
		return button;
	}

	/**
	 * Draws stroke icons on a 24-unit grid scaled to the view's size. Any other name, such as
	 * "exit", draws a rightward arrow.
	 */
	private final class Icon extends View {
		private final String name;
		private final int color;

		Icon(String name) {
			this(name, muted);
		}

		Icon(String name, int color) {
			super(activity);
			this.name = name;
			this.color = color;
			// Hidden from accessibility because the enclosing button or row carries the label.
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.save();
			canvas.scale(getWidth() / 24f, getHeight() / 24f);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.7f);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			Path path = new Path();
			switch (name) {
				case "refresh":
					path.moveTo(21, 3); path.lineTo(21, 9); path.lineTo(15, 9);
					path.moveTo(3, 21); path.lineTo(3, 15); path.lineTo(9, 15);
					path.moveTo(3, 9);
					path.arcTo(2.860147f, 1.580441f, 20.860147f, 19.58044f, -169.88615f, 122.90242f, false);
					path.lineTo(21, 9);
					path.moveTo(3, 15); path.lineTo(6, 20);
					path.arcTo(3.139853f, 4.419559f, 21.139853f, 22.41956f, 133.01627f, -122.90242f, false);
					break;
				case "user":
					canvas.drawCircle(12, 7, 4, paint);
					path.moveTo(4, 22); path.lineTo(4, 20);
					path.arcTo(new RectF(4, 12, 20, 28), 180, 180);
					path.lineTo(20, 22);
					break;
				case "monitor":
					canvas.drawRoundRect(2, 3, 22, 17, 2, 2, paint);
					path.moveTo(12, 17); path.lineTo(12, 21);
					path.moveTo(7, 21); path.lineTo(17, 21);
					break;
				case "key":
					canvas.drawCircle(7.5f, 15.5f, 5.5f, paint);
					path.moveTo(11.4f, 11.6f); path.lineTo(21, 2);
					path.moveTo(17, 6); path.lineTo(20, 9);
					path.moveTo(19, 4); path.lineTo(22, 7);
					break;
				case "chevron":
					path.moveTo(9, 5); path.lineTo(16, 12); path.lineTo(9, 19);
					break;
				case "back":
					path.moveTo(15, 5); path.lineTo(8, 12); path.lineTo(15, 19);
					break;
				default:
					path.moveTo(4, 12); path.lineTo(20, 12);
					path.moveTo(13, 5); path.lineTo(20, 12); path.lineTo(13, 19);
					break;
			}
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}

	/**
	 * Draws a 1 dp divider along its top edge when border is set.
	 */
	private final class AccountRow extends LinearLayout {
		boolean border;

		AccountRow() {
			super(activity);
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (border) {
				Paint paint = new Paint();
				paint.setColor(line);
				canvas.drawRect(0, 0, getWidth(), dp(1), paint);
			}
		}
	}

	/**
	 * The screen code decides the panel type: C53 shows devices, C04, C05 and C40 show the profile
	 * form, C50 shows saved items, and any other code shows the security page.
	 */
	final class Panel extends FrameLayout {
		final String screen;
		final boolean devices;
		final boolean profile;
		final boolean favorites;
		final LinearLayout page;
		final TextView heading;
		final View back;
		final View refresh;
		final ScrollView scroll;
		final TextView status;
		final LinearLayout content;
		final NativeProfileForm profileForm;
		final NativeSavedItems savedItems;
		final TextView retry;
		View deviceEntry;
		final List<View> actions = new ArrayList<>();
		/**
		 * Queued ids of removals, in insertion order; favoriteWriting marks a removal in flight,
		 * and favoriteRefreshDeferred a reload waiting for the queue to empty.
		 */
		final Set<String> favoriteQueue = new LinkedHashSet<>();
		Session favoriteSession;
		boolean favoriteWriting;
		boolean favoriteRefreshDeferred;
		/**
		 * The cookie, subject and session the profile form was last filled for; render uses them
		 * to keep the form and its edits when nothing changed.
		 */
		String profileCookie = "";
		String profileSubject = "";
		String profileSessionId = "";
		private float startX;
		private float startY;
		private boolean possible;
		private boolean dragging;

		Panel(String screen) {
			super(activity);
			this.screen = screen;
			devices = "C53".equals(screen);
			profile = "C04".equals(screen) || "C05".equals(screen) || "C40".equals(screen);
			favorites = "C50".equals(screen);
			setBackgroundColor(background);
			page = new LinearLayout(activity);
			page.setOrientation(LinearLayout.VERTICAL);
			addView(page, new LayoutParams(-1, -1));
			FrameLayout titleRow = new FrameLayout(activity) {
				// The heading is measured 128 dp narrower than the row, matching its 60 dp and 68
				// dp margins, with unlimited height. The bar is then at least 52 dp, or the
				// heading height plus 6 dp, so a wrapped title grows the bar.
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					heading.measure(MeasureSpec.makeMeasureSpec(Math.max(0,
							MeasureSpec.getSize(widthMeasureSpec) - dp(128)),
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(dp(52),
							heading.getMeasuredHeight() + dp(6)), MeasureSpec.EXACTLY));
				}
			};
			page.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
			heading = text(profile
							? (screen.equals("C04")
							? copy("个人资料", "Personal profile")
							: copy("隐私设置", "Privacy settings"))
							: favorites
							? copy("我的收藏", "Saved items")
							: devices ? copy("登录设备", "Signed-in devices")
							: copy("账号安全", "Account security"),
					17, 700, strong);
			heading.setGravity(Gravity.CENTER);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				heading.setAccessibilityHeading(true);
			}
			LayoutParams title = new LayoutParams(-1, -1);
			title.setMargins(dp(60), 0, dp(68), 0);
			titleRow.addView(heading, title);
			back = iconButton("back", copy("返回", "Back"), NativeAccountScreen.this::back);
			FrameLayout.LayoutParams leading =
					new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START | Gravity.CENTER_VERTICAL);
			leading.setMarginStart(dp(10));
			titleRow.addView(back, leading);
			refresh = iconButton("refresh", copy("刷新设备列表", "Refresh devices"),
					() -> load(this, true));
			FrameLayout.LayoutParams trailing =
					new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.CENTER_VERTICAL);
			trailing.setMarginEnd(dp(10));
			titleRow.addView(refresh, trailing);
			refresh.setVisibility(devices ? VISIBLE : GONE);
			scroll = new ScrollView(activity);
			scroll.setFillViewport(true);
			page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
			LinearLayout body = new LinearLayout(activity);
			body.setOrientation(LinearLayout.VERTICAL);
			body.setPadding(dp(16), dp(favorites ? 8 : 12), dp(16), dp(24));
			scroll.addView(body, new LayoutParams(-1, -2));
			status = text("", 12, 450, muted);
			status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
			status.setVisibility(View.GONE);
			body.addView(status);
			content = new LinearLayout(activity);
			content.setOrientation(LinearLayout.VERTICAL);
			body.addView(content);
			profileForm = profile
					? new NativeProfileForm(NativeAccountScreen.this,
					!screen.equals("C04"),
					profile -> saveProfile(this, profile))
					: null;
			savedItems = favorites
					? new NativeSavedItems(NativeAccountScreen.this,
					() -> returnToWeb("browse-items"),
					() -> returnToWeb("sign-in"),
					() -> loadFavorites(this),
					id -> returnToWeb("open-saved-item", id),
					id -> removeFavorite(this, id))
					: null;
			if (favorites) content.addView(savedItems, new LinearLayout.LayoutParams(-1, -2));
			// On profile screens the status line is moved after the content, so messages appear
			// below the form.
			if (profile) {
				body.removeView(status);
				body.addView(status);
			}
			// The retry button passes profile as keepMessage2, so a profile retry can report that
			// the latest data was loaded.
			retry = button(copy("重试", "Retry"), false,
					() -> load(this, true, profile));
			body.addView(retry);
			retry.setVisibility(View.GONE);
			if (profile) {
				((LinearLayout.LayoutParams) retry.getLayoutParams()).topMargin = dp(12);
			}
			// The heading is the focus target after a pop until render creates a device-entry row.
			deviceEntry = heading;
		}

		void render(Session current, List<Device> deviceList) {
			actions.clear();
			retry.setVisibility(View.GONE);
			// When the form is already attached for the same cookie, subject and session, nothing
			// is rebuilt, so unsaved edits survive reloads.
			if (profile && current != null
					&& profileForm.getParent() == content
					&& current.cookie.equals(profileCookie)
					&& current.subject.equals(profileSubject)
					&& current.id.equals(profileSessionId)) return;
			content.removeAllViews();
			if (profile) {
				if (current != null) content.addView(profileForm,
						new LinearLayout.LayoutParams(-1, -2));
				else {
					profileCookie = "";
					profileSubject = "";
					profileSessionId = "";
					profileForm.clear();
					content.addView(text(copy("登录后可管理账号资料。",
							"Sign in to manage your profile."), 12, 450, muted));
					content.addView(button(copy("登录", "Sign in"), true,
							() -> returnToWeb("sign-in")));
				}
				return;
			}
			if (current == null) {
				if (devices) {
					content.addView(text(copy("登录后可查看和管理设备。",
							"Sign in to view and manage your devices."), 12, 450, muted));
				} else title(content, copy("账号管理", "Account management"));
				content.addView(row("user", copy("登录账户", "Sign in"), "",
						() -> returnToWeb("sign-in"), false));
				if (!devices) protection();
				return;
			}
			if (!devices) {
				title(content, copy("账号管理", "Account management"));
				content.addView(row("user", copy("当前账号", "Current account"),
						current.subject, null, false));
				deviceEntry = row("monitor", copy("登录设备", "Signed-in devices"),
						"", () -> open("C53"), false);
				content.addView(deviceEntry);
				((AccountRow) deviceEntry).border = true;
				AccountRow action = (AccountRow) row("exit", copy("退出登录", "Sign out"),
						"", () -> confirm(this, null, false), false);
				action.border = true;
				content.addView(action);
				protection();
				return;
			}
			// The current device is listed first, then the others; an empty "other" group says so,
			// and sign-out of all devices comes last.
			title(content, copy("本设备", "This device"));
			if (deviceList != null) {
				for (Device device : deviceList) if (device.current) addDevice(device);
			}
			gap(content, 16);
			title(content, copy("其他设备", "Other devices"));
			int count = 0;
			if (deviceList != null) {
				for (Device device : deviceList) {
					if (!device.current) {
						addDevice(device);
						count++;
					}
				}
			}
			if (count == 0) {
				content.addView(text(copy("没有其他已登录的设备。",
						"No other devices are signed in."), 14, 400, muted));
			}
			gap(content, 20);
			AccountRow all = (AccountRow) row("exit",
					copy("退出所有设备", "Sign out of all devices"), "",
					() -> confirm(this, null, true), true);
			all.border = true;
			content.addView(all);
		}

		/**
		 * Empty text hides the status line. On profile screens the 12 dp top margin is applied
		 * only when there is both text and content above it.
		 */
		void message(String value) {
			status.setText(value);
			status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
			if (profile) {
				LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) status.getLayoutParams();
				layout.topMargin = value.isEmpty() || content.getChildCount() == 0
						? 0 : dp(12);
				status.setLayoutParams(layout);
			}
		}

		private void protection() {
			gap(content, 20);
			title(content, copy("登录保护", "Sign-in protection"));
			content.addView(row("key", copy("找回登录密码", "Recover login password"),
					copy("验证身份后重设", "Verify your identity to reset it"),
					() -> recoverPassword(this), false));
			TextView note = text(copy("双重验证暂未开放。",
					"Two-step verification is not available yet."), 12, 450, muted);
			content.addView(note);
			gap(content, 12);
		}

		private void addDevice(Device device) {
			LinearLayout row = row("monitor", deviceName(device),
					signedInAt(device), null, false);
			TextView action = button(copy("退出", "Sign out"), false,
					() -> confirm(this, device, false));
			action.setTextColor(accent);
			action.setContentDescription(device.current
					? copy("退出本设备", "Sign out of this device")
					: copy("退出 ", "Sign out of ") + deviceName(device)
					+ ", " + signedInAt(device));
			// Sign-out buttons are collected in actions, so setBusy and failures can disable them
			// together.
			actions.add(action);
			row.addView(action, new LinearLayout.LayoutParams(-2, -2));
			content.addView(row);
		}

		private void title(LinearLayout layout, String value) {
			TextView label = text(value, 15, 700, strong);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				label.setAccessibilityHeading(true);
			}
			label.setPadding(0, dp(4), 0, dp(8));
			FontText metrics = (FontText) label;
			metrics.includePaddingInLineMinimum();
			layout.addView(label, new LinearLayout.LayoutParams(-1, -2));
		}

		private LinearLayout row(String icon, String title, String detail,
				Runnable action, boolean destructive) {
			// Rows with an action get a chevron, a pressed background and a place in actions; rows
			// without one are plain text.
			LinearLayout row = new AccountRow();
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinimumHeight(dp(54));
			row.setPadding(0, dp(8), 0, dp(8));
			Icon image = new Icon(icon);
			row.addView(image, new LinearLayout.LayoutParams(dp(20), dp(20)));
			((LinearLayout.LayoutParams) image.getLayoutParams()).setMarginEnd(dp(10));
			LinearLayout labels = new LinearLayout(activity);
			labels.setOrientation(LinearLayout.VERTICAL);
			TextView titleText = text(title, 14, 600,
					destructive ? negative : strong);
			labels.addView(titleText);
			if (!detail.isEmpty()) {
				TextView detailText = text(detail, 12, 450, muted);
				LinearLayout.LayoutParams detailLayout =
						new LinearLayout.LayoutParams(-1, -2);
				detailLayout.topMargin = dp(3);
				labels.addView(detailText, detailLayout);
			}
			row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
			if (action != null) {
				Icon chevron = new Icon("chevron");
				row.addView(chevron, new LinearLayout.LayoutParams(dp(16), dp(16)));
				pressable(row, 0);
				row.setOnClickListener(view -> action.run());
				actions.add(row);
			}
			return row;
		}

		// A rightward horizontal drag from a non-interactive area starts swipe-back.
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			// A swipe can start only from a non-interactive spot while nothing blocks navigation.
			// Leftward movement beyond 10 dp, or vertical movement beyond 10 dp that is at least
			// the horizontal, rules it out. It begins at 12 dp right when that is at least 1.4
			// times the vertical; 30 dp right with 15 dp down starts one.
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// A new touch stops a spring-back animation, but not an exit that is already
				// settling.
				if (!settling) animate().cancel();
				startX = event.getRawX();
				startY = event.getRawY();
				dragging = false;
				possible = !writing
						&& !settling
						&& !savedReturnPending
						&& confirmation == null
						&& !interactiveAt(this, event.getX(), event.getY());
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
				float movement = event.getRawX() - startX;
				float vertical = Math.abs(event.getRawY() - startY);
				if (movement < -dp(10)
						|| vertical > dp(10) && vertical >= movement) {
					possible = false;
				} else if (movement >= dp(12) && movement >= vertical * 1.4f) {
					dragging = true;
					return true;
				}
			} else if (event.getPointerCount() > 1
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				possible = false;
			}
			return dragging;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The panel follows the finger, never left of its start and at most one width to the
			// right. A second finger springs it back.
			if (!dragging) return super.onTouchEvent(event);
			if (event.getPointerCount() > 1) {
				possible = false;
				dragging = false;
				animate().translationX(0).setDuration(190).setInterpolator(exitEase).start();
				return true;
			}
			float movement = Math.max(0, event.getRawX() - startX);
			float vertical = Math.abs(event.getRawY() - startY);
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				setTranslationX(Math.min(getWidth(), movement));
				return true;
			}
			if (event.getActionMasked() != MotionEvent.ACTION_UP
					&& event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
			// Release commits when the drag is at least 68 dp and at least 1.5 times the vertical
			// movement; otherwise the panel springs back, instantly when animations are off.
			boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP
					&& movement >= dp(68) && movement >= vertical * 1.5f;
			possible = false;
			dragging = false;
			if (commit) leave(this, true);
			else animate().translationX(0).setDuration(motionEnabled() ? 190 : 0)
					.setInterpolator(exitEase).start();
			return true;
		}
	}
}
