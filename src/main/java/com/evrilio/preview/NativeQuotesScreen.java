/*
 * Shows one screen of a quote workflow (a conversation's quote list, a quote's details, or the
 * review step before accepting) and rebuilds its content from shared state. Reads go to JSON
 * endpoints under origin on a background executor and are sent with the WebView session cookie.
 * Each result comes back to the main thread, where it is applied only if the generation counter
 * and the cookie have not changed since the read began. Create, revise, accept, reject and
 * withdraw requests are held in an Attempt that locks the screen until its receipt is checked.
 * Memory holds drafts, scroll, focus and any pending attempt, and can outlive this view. The
 * Listener receives state snapshots and navigation requests.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the host's panel lifecycle (activate, refresh, pause, close, back and the return
 * hooks). Views are only touched on the main thread, while network work runs on two single-thread
 * executors.
 */
final class NativeQuotesScreen extends FrameLayout implements NativePrimaryPanel {
	/**
	 * Value for the variable font's wght axis, used for the section title in the list view.
	 */
	private static final int TEXT=680;
	final NativeQuotesRoute route;
	private final Activity activity;
	private final Uri origin;
	private final Listener listener;
	/**
	 * Kept in a field so close() can detach it by identity, leaving any callback another screen
	 * has since installed on a shared Memory.
	 */
	private final Runnable memoryChanged=this::memoryChanged;
	/**
	 * Supplied by the caller so drafts, position and a pending write can carry over to a rebuilt
	 * screen; retain() hands it back.
	 */
	private final Memory memory;
	/**
	 * One-shot saved position. The first successful load applies it if the owner matches, then
	 * sets it to null.
	 */
	private NativeQuotesData.State restore;
	private final Typeface font;
	/**
	 * The palette is picked once from route.light; yellow is the same in both themes and fills
	 * primary buttons.
	 */
	private final int background, strong, muted, line, positive, warning,
		yellow=Color.rgb(252,213,53);
	private final DragPage page;
	private final ScrollView scroll;
	private final LinearLayout body;
	/**
	 * Maps a stable key to its view so focus can be restored by key; draw() clears every entry
	 * except "back", because the header is never rebuilt.
	 */
	private final Map<String,View> controls=new LinkedHashMap<>();
	/**
	 * Tracked so pause() and close() can dismiss any dialog still open.
	 */
	private final Set<AlertDialog> dialogs=new HashSet<>();
	/**
	 * Created once and reattached on each redraw, so typing, caret and input method state survive
	 * the content being rebuilt.
	 */
	private final EditText amount, scope, delivery;
	/**
	 * Volatile because json() checks it on a worker thread to drop responses that arrive after the
	 * screen closed.
	 */
	private volatile boolean closed;
	/**
	 * Screen state flags. returning and settling cover a hand-off to another page, and the two
	 * background flags gate when the view turns transparent.
	 */
	private boolean active, foreground=true, available, returning, settling,
		identityReady, restoring, backgroundAcknowledged, backgroundReady,
		loading, targetsLoading;
	/**
	 * Bumped whenever in-flight reads must be ignored. Each task captures the value, and its
	 * main-thread callback drops the result if the counter has moved since.
	 */
	private int generation;
	private NativeContactScreen.Identity actor;
	/**
	 * Error codes shown by draw(): "" means none, "expired" means the session ended, and other
	 * values are server or local codes.
	 */
	private String problem="", targetProblem="";
	/**
	 * The Draft whose form is on screen, or null when no form is shown; the text watchers write
	 * edits into it.
	 */
	private Draft renderedDraft;
	/**
	 * Reads and writes use separate queues so a pending write never waits behind a read, and
	 * close() can interrupt reads while letting a write finish.
	 */
	private final ExecutorService reads=
		Executors.newSingleThreadExecutor();
	private final ExecutorService writes=
		Executors.newSingleThreadExecutor();
	/**
	 * Connections opened by reads that must stop when the screen is retired. The set is concurrent
	 * because workers add entries while the main thread clears them.
	 */
	private final Set<HttpURLConnection> reading=
		Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * poll and publish are stored as fields so removeCallbacks can match the exact instance that
	 * was posted.
	 */
	private final Runnable poll=this::poll;
	private final Runnable publish=this::publishState;
	/**
	 * Builds the fixed frame once: a header with back button and title, a width-capped scrolling
	 * body, and a feedback line. The body's content is rebuilt later by draw().
	 */
	NativeQuotesScreen(Activity activity, Uri origin,
			NativeQuotesRoute route, NativeQuotesData.State restore,
			Memory memory, Listener listener) {
		super(activity);
		this.activity=activity;
		this.origin=origin;
		this.route=route;
		this.restore=restore;
		// A missing Memory is replaced with an empty one, so the rest of the class never checks it
		// for null.
		this.memory=memory==null ? new Memory() : memory;
		this.memory.changed=memoryChanged;
		this.listener=listener;
		// Turns off framework state saving for this view; position is restored through restore and
		// Memory instead.
		setSaveEnabled(false);
		font=Typeface.createFromAsset(activity.getAssets(),
			"InterVariable.ttf");
		background=Color.parseColor(route.light ? "#ffffff" : "#181a20");
		strong=Color.parseColor(route.light ? "#1e2329" : "#ffffff");
		muted=Color.parseColor(route.light ? "#667080" : "#969eac");
		line=Color.parseColor(route.light ? "#eaecef" : "#303743");
		positive=Color.parseColor(route.light ? "#007a5e" : "#38c99b");
		warning=Color.parseColor(route.light ? "#8a6700" : "#f0bd63");
		setBackgroundColor(background);
		page=new DragPage();
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackgroundColor(background);
		addView(page,new LayoutParams(-1,-1));
		LinearLayout header=new Bounded();
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setMinimumHeight(dp(52));
		header.setPadding(dp(8),dp(3),dp(16),dp(3));
		// Bound under the key "back", which draw() keeps in controls, so focus on the back button
		// can still be restored.
		FrameLayout back=icon("no1_thread_main_back",strong);
		bind(back,"back",copy("返回","Back"),this::backAction);
		header.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
		// The title is chosen once from the route page and never redrawn.
		TextView title=text(copy(list() ? "定制报价" :
				confirming() ? "确认报价" : "报价详情",
			list() ? "Custom quotes" :
				confirming() ? "Review quote" : "Quote details"),
			17,700,strong,22.95f);
		if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
		header.addView(title,new LinearLayout.LayoutParams(0,-2,1));
		page.addView(header,new LinearLayout.LayoutParams(-1,-2));
		scroll=new ScrollView(activity);
		scroll.setVerticalScrollBarEnabled(false);
		body=new Bounded();
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(16),dp(12),dp(16),dp(24));
		LayoutParams bodyLayout=new LayoutParams(-1,-2);
		bodyLayout.gravity=Gravity.CENTER_HORIZONTAL;
		scroll.addView(body,bodyLayout);
		page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
		// Assigned here although it is declared further down. As a polite live region, its notices
		// are read out by accessibility services without cutting off speech.
		feedback=text("",13,400,muted,18.85f);
		feedback.setPadding(dp(16),dp(8),dp(16),dp(12));
		feedback.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
		feedback.setVisibility(GONE);
		page.addView(feedback,new LinearLayout.LayoutParams(-1,-2));
		// The length caps of 1000 and 500 match the limits formValues() enforces on scope and
		// delivery.
		amount=editor(12,false);
		scope=editor(1000,true);
		delivery=editor(500,true);
		amount.setInputType(InputType.TYPE_CLASS_NUMBER|
			InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Each edit is copied into the rendered draft. clearPrivate() sets renderedDraft to null
		// before emptying the fields, so the empty text is not written back.
		watch(amount,()->{ if(renderedDraft!=null)
			renderedDraft.amount=amount.getText().toString(); });
		watch(scope,()->{ if(renderedDraft!=null)
			renderedDraft.scope=scope.getText().toString(); });
		watch(delivery,()->{ if(renderedDraft!=null)
			renderedDraft.delivery=delivery.getText().toString(); });
		// Scroll is stored in dp so it stays valid on a different density. For example, 300 px at
		// density 2 is stored as 150.0. The state is published 120 ms after the last move, and
		// nothing is stored while a restore is scrolling the view itself.
		scroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->{
			if(restoring) return;
			this.memory.scroll=y/
				(double)getResources().getDisplayMetrics().density;
			removeCallbacks(publish);
			postDelayed(publish,120);
		});
		// A finger-down ends any pending restore, so a late restore cannot fight the user. Touches
		// are consumed while a return is pending.
		scroll.setOnTouchListener((v,event)->{
			if(event.getActionMasked()==
					MotionEvent.ACTION_DOWN) restoring=false;
			return returning;
		});
		// The first draw shows the session-check state, because identityReady is still false.
		draw();
	}

	/**
	 * Handles a swipe from left to right to go back. It takes over the touch stream only for
	 * horizontal drags that start outside interactive children, and only after the page background
	 * has been exposed.
	 */
	private final class DragPage extends LinearLayout {
		float downX, downY;
		boolean blocked, dragging;
		DragPage() { super(activity); }
		@Override public boolean onInterceptTouchEvent(MotionEvent event) {
			// On finger-down it records the raw start point and checks once whether the touch
			// landed on something interactive; that decision holds for the rest of the gesture.
			if(event.getActionMasked()==MotionEvent.ACTION_DOWN) {
				downX=event.getRawX();
				downY=event.getRawY();
				blocked=interactive(this,event.getX(),event.getY());
				dragging=false;
			}
			// A second finger blocks the gesture until the next finger-down.
			if(event.getPointerCount()>1) { blocked=true; return false; }
			// No drag while a return or settle is running, while a write is locked, before the
			// background is exposed, or when the signed-in identity no longer matches the cookie.
			if(blocked || returning || settling || locked() ||
					!backgroundReady || actor==null ||
					!actor.cookie.equals(cookie())) return false;
			if(event.getActionMasked()==MotionEvent.ACTION_MOVE) {
				float x=event.getRawX()-downX;
				float y=event.getRawY()-downY;
				// The movement must be more than 12 dp to the right and more than 1.25 times the
				// vertical movement. For example, 30 dp across with 20 dp down starts a drag
				// because 30 > 25; with 25 dp down it does not, because 30 < 31.25.
				if(x>dp(12) && x>Math.abs(y)*1.25f) {
					dragging=true;
					// Keeps ancestors such as the scroll view from taking the gesture once the
					// drag has begun.
					getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				}
			}
			return dragging;
		}
		@Override public boolean onTouchEvent(MotionEvent event) {
			if(!dragging) return super.onTouchEvent(event);
			// A second finger during a drag cancels it and springs the page back.
			if(event.getPointerCount()>1) {
				blocked=true;
				dragging=false;
				animate().translationX(0)
					.setDuration(motion() ? 190 : 0).start();
				return true;
			}
			// Clamped at zero so the page can only follow the finger to the right.
			float x=Math.max(0,event.getRawX()-downX);
			if(event.getActionMasked()==MotionEvent.ACTION_MOVE) {
				setTranslationX(x);
				return true;
			}
			// Other actions, such as extra pointers going up, are consumed without ending the
			// drag.
			if(event.getActionMasked()!=MotionEvent.ACTION_UP &&
					event.getActionMasked()!=MotionEvent.ACTION_CANCEL)
				return true;
			dragging=false;
			// Letting go at 68 dp or more asks to go back; a shorter release, or a cancel,
			// animates the page back to rest.
			if(event.getActionMasked()==MotionEvent.ACTION_UP && x>=dp(68))
				backAction();
			else animate().translationX(0)
				.setDuration(motion() ? 190 : 0).start();
			return true;
		}
		/**
		 * Hit-tests from the topmost child down. Each child gets the point in its own coordinates,
		 * adjusted for the parent's scroll, and the test returns true for the first visible
		 * clickable view, EditText or selectable TextView under the point.
		 */
		private boolean interactive(View view,float x,float y) {
			if(view.getVisibility()!=VISIBLE) return false;
			if(view.isClickable() || view instanceof EditText ||
					(view instanceof TextView &&
					((TextView)view).isTextSelectable())) return true;
			if(view instanceof ViewGroup) {
				ViewGroup group=(ViewGroup)view;
				for(int index=group.getChildCount()-1;index>=0;index--) {
					View child=group.getChildAt(index);
					float childX=x+group.getScrollX()-child.getLeft();
					float childY=y+group.getScrollY()-child.getTop();
					if(childX>=0 && childY>=0 &&
							childX<child.getWidth() &&
							childY<child.getHeight() &&
							interactive(child,childX,childY)) return true;
				}
			}
			return false;
		}
	}

	/**
	 * Runs only once per screen; it starts the first load and the 15-second identity poll.
	 */
	@Override public void activate() {
		if(closed || active) return;
		active=true;
		load(false);
		postDelayed(poll,15000);
	}

	/**
	 * Marks the screen as in front again even before activation, then reloads and restarts the
	 * poll timer from zero.
	 */
	@Override public void refresh() {
		foreground=true;
		if(closed || !active || returning) return;
		load(false);
		removeCallbacks(poll);
		postDelayed(poll,15000);
	}

	/**
	 * Lets the host keep drafts, position and a pending write for a later screen on the same
	 * route.
	 */
	public Memory retain() { return memory; }

	/**
	 * Leaving the foreground bumps generation and cuts open reads, so their results are dropped.
	 * It also closes dialogs, resets the swipe offset and makes the background opaque again. A
	 * running write keeps going because it does not depend on these flags.
	 */
	@Override public void pause() {
		foreground=false;
		generation++;
		targetsLoading=false;
		loading=false;
		backgroundAcknowledged=false;
		backgroundReady=false;
		setBackgroundColor(background);
		disconnectReads();
		closeDialogs();
		removeCallbacks(poll);
		page.animate().cancel();
		page.setTranslationX(0);
		publishState();
	}

	/**
	 * Safe to call more than once. shutdownNow interrupts the running read, and the read loop in
	 * json() checks for that interrupt. shutdown only stops new writes, so a write in flight can
	 * still record its receipt in the retained Memory.
	 */
	@Override public void close() {
		if(closed) return;
		closed=true;
		generation++;
		// Detaches the callback only if it is still this screen's own, so a newer screen sharing
		// this Memory keeps its hook.
		if(memory.changed==memoryChanged) memory.changed=null;
		disconnectReads();
		closeDialogs();
		reads.shutdownNow();
		writes.shutdown();
		removeCallbacks(poll);
		removeCallbacks(publish);
		actor=null;
		restore=null;
		renderedDraft=null;
		body.removeAllViews();
		controls.clear();
	}

	/**
	 * Refreshes text metrics for the new font scale, then asks for a new layout.
	 */
	@Override public void fontScaleChanged() {
		NativeAccountScreen.refreshTextMetrics(this);
		reflow();
	}

	@Override public void reflow() { page.requestLayout(); }

	/**
	 * While an attempt holds the lock, leaving is refused with a notice. While a return is
	 * pending, the button asks for a refresh instead of going back again.
	 */
	private void backAction() {
		if(locked()) {
			// Leave once the pending update reports back.
			if(busy()) memory.backPending=true;
			notice(busy()
				? copy("正在等待操作回执…",
					"Waiting for the result…")
				: copy("请先核对原报价操作结果。",
					"Resolve the original quote update first."));
			return;
		}
		action(returning ? "refresh" : "back",null,null);
	}

	@Override public boolean back() { backAction(); return true; }

	/**
	 * Freezes the screen while the host prepares the next page: reads are cancelled and disabled,
	 * the poll stops, and a preparing notice is shown.
	 */
	@Override public void awaitReturn(String target) {
		returning=true;
		generation++;
		targetsLoading=false;
		loading=false;
		disconnectReads();
		removeCallbacks(poll);
		enabled(body,false);
		notice(copy("正在准备页面…","Preparing page…"));
	}

	/**
	 * Adds the drag offset left on the inner page to this view's own translation, so the exit
	 * animation starts where the finger let go. For example, a page dragged 100 px moves the
	 * screen to 100 px and then slides it fully left for forward or right for backward.
	 */
	@Override public void finishReturn(boolean forward,Runnable action) {
		settling=true;
		page.animate().cancel();
		setTranslationX(getTranslationX()+page.getTranslationX());
		page.setTranslationX(0);
		animate().translationX(forward ? -getWidth() : getWidth())
			.setDuration(motion() ? 220 : 0).withEndAction(action).start();
	}

	/**
	 * Restores the screen, then makes the feedback line a retry button. The next notice() call
	 * removes that click handler.
	 */
	@Override public void returnFailed(Runnable retry) {
		returnKept();
		notice(copy("暂时无法打开，点击重试。",
			"Could not open this page. Tap to retry."));
		feedback.setOnClickListener(v -> retry.run());
		feedback.setFocusable(true);
		feedback.setClickable(true);
	}

	/**
	 * Undoes awaitReturn: the screen is enabled again, the notice cleared, and a fresh load and
	 * poll started.
	 */
	@Override public void returnKept() {
		if(closed) return;
		settling=false;
		returning=false;
		page.setTranslationX(0);
		enabled(page,true);
		notice("");
		load(false);
		postDelayed(poll,15000);
	}

	/**
	 * The view goes transparent only when two things are both true: the host has confirmed its
	 * background is ready, and a verified identity still matches the cookie. backgroundReady also
	 * allows the swipe gesture, so the page underneath shows during a drag.
	 */
	private void exposeBackground() {
		if(closed || !foreground || returning || !identityReady ||
				!backgroundAcknowledged || actor==null ||
				!actor.cookie.equals(cookie())) return;
		backgroundReady=true;
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Called by the host and can arrive before or after the load finishes; each side calls
	 * exposeBackground(), so whichever comes second does the exposing.
	 */
	public void backgroundRefreshed() {
		backgroundAcknowledged=true;
		exposeBackground();
	}

	/**
	 * locked means an attempt is on hold, either in flight or with an unknown result; busy means
	 * its request is running right now.
	 */
	private boolean busy() { return locked() && memory.attempt.busy; }
	private boolean confirming() { return route.page.equals("C22"); }
	private boolean list() { return route.page.equals("C20"); }
	private boolean locked() { return memory.attempt!=null; }

	/**
	 * Runs every 15 seconds while in front. A changed cookie wipes private data and reloads;
	 * otherwise it does a light session check, skipped while writing or loading. It always
	 * reschedules itself.
	 */
	private void poll() {
		if(closed || !foreground || returning) return;
		if(actor!=null && !actor.cookie.equals(cookie())) {
			clearPrivate();
			load(false);
		} else if(!busy() && !loading) checkIdentity();
		postDelayed(poll,15000);
	}

	/**
	 * Sends one request and returns the JSON body of a 200 response. Any other status becomes a
	 * Failure holding the status and the server's "code". allowStale lets writes run on after
	 * pause, close or return; reads stop at those points.
	 */
	private JSONObject json(String path,String method,
			NativeContactScreen.Identity owner,String value,
			boolean allowStale) throws IOException, JSONException {
		// Fails fast with a synthetic 401 when the screen is retired or the owner's cookie no
		// longer matches the browser cookie, so nothing is sent for a session that has ended.
		if((!allowStale && (closed || returning || !foreground)) ||
				!owner.cookie.equals(cookie()))
			throw new Failure(401,"sign_in_required");
		// A trailing slash on the origin is removed so the path's leading slash is not doubled.
		HttpURLConnection connection=(HttpURLConnection)new URL(
			origin.toString().replaceAll("/$","")+path)
			.openConnection();
		// Only reads are registered, so disconnectReads() never aborts a write.
		if(!allowStale) reading.add(connection);
		try {
			// Redirects are not followed, so a redirect shows up as a non-JSON status and not as a
			// silent move to another address.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(18000);
			connection.setRequestMethod(method);
			connection.setRequestProperty("User-Agent",
				"NO1NativeQuotes/1");
			connection.setRequestProperty("Accept-Encoding","identity");
			// The cookie header is sent only when there is one. The account and session headers
			// are sent only for an identity that has an account, which the placeholder identity
			// used by session checks does not.
			if(!owner.cookie.isEmpty())
				connection.setRequestProperty("Cookie",owner.cookie);
			if(!owner.account.isEmpty()) {
				connection.setRequestProperty("X-No1-Account",
					owner.account);
				connection.setRequestProperty("X-No1-Session",
					owner.session);
			}
			// A body needs a real account and a cookie that is still current. The body is sent
			// with a fixed length, and the Origin header repeats the trimmed origin.
			if(value!=null) {
				if(owner.account.isEmpty() ||
						!owner.cookie.equals(cookie()))
					throw new Failure(401,"sign_in_required");
				connection.setRequestProperty("Origin",
					origin.toString().replaceAll("/$",""));
				connection.setRequestProperty("Content-Type",
					"application/json");
				connection.setDoOutput(true);
				byte[] bytes=value.getBytes(StandardCharsets.UTF_8);
				connection.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream output=
						connection.getOutputStream()) {
					output.write(bytes);
				}
			}
			// Anything that is not declared as JSON is rejected. An error status becomes a Failure
			// so 401/403 handling still works; a success without JSON becomes a plain IOException.
			int status=connection.getResponseCode();
			String type=connection.getContentType();
			if(type==null || !type.toLowerCase(java.util.Locale.ROOT)
					.startsWith("application/json")) {
				if(status>=400)
					throw new Failure(status,"http_"+status);
				throw new IOException("Invalid response type");
			}
			// Error bodies come from the error stream; either stream may be null, which is treated
			// as a missing response.
			InputStream input=status>=400 ?
				connection.getErrorStream() :
				connection.getInputStream();
			if(input==null) throw new IOException("Missing response");
			byte[] raw;
			// The body is read in 8 KiB chunks into memory. The read stops if the screen is
			// retired (reads only), if the worker is interrupted, or if the total would pass
			// 33,554,432 bytes (32 MiB).
			try (input; ByteArrayOutputStream output=
					new ByteArrayOutputStream()) {
				byte[] buffer=new byte[8192];
				int read;
				while((read=input.read(buffer))!=-1) {
					if((!allowStale && (closed || returning || !foreground)) ||
							Thread.currentThread().isInterrupted() ||
							output.size()+read>33_554_432)
						throw new IOException("Retired response");
					output.write(buffer,0,read);
				}
				raw=output.toByteArray();
			}
			// The cookie is checked again after the download, because a sign-out during a slow
			// response must not let another user's data through.
			if(!owner.cookie.equals(cookie()))
				throw new Failure(401,"sign_in_required");
			JSONObject object=new JSONObject(
				new String(raw,StandardCharsets.UTF_8));
			// A JSON error body supplies its own "code", and "http_<status>" is used if it has
			// none; for example, a 409 carrying code "revision_conflict" becomes Failure(409,
			// "revision_conflict").
			if(status!=HttpURLConnection.HTTP_OK)
				throw new Failure(status,object.optString("code",
					"http_"+status));
			NativeQuotesData.response(object);
			return object;
		} finally {
			reading.remove(connection);
			connection.disconnect();
		}
	}

	/**
	 * Iterates over a copy because workers remove entries in their finally blocks at the same
	 * time. Disconnecting makes a blocked read on the worker throw.
	 */
	private void disconnectReads() {
		for(HttpURLConnection connection : new ArrayList<>(reading))
			connection.disconnect();
		reading.clear();
	}

	/**
	 * Carries the HTTP status next to a code. Callers treat 401 and 403 as an ended session, and
	 * json() also raises 401 itself when the cookie no longer matches.
	 */
	private static final class Failure extends IOException {
		final int status;
		final String code;
		Failure(int status,String code) {
			super(code);
			this.status=status;
			this.code=code;
		}
	}

	/**
	 * state receives a position snapshot after changes; returned receives the same snapshot plus
	 * an "action", and possibly "pageId" and "id", for the host to navigate.
	 */
	interface Listener {
		void state(JSONObject detail);
		void returned(JSONObject detail);
	}

	/**
	 * Reads the session endpoint using a placeholder identity that holds only the expected cookie,
	 * so no account headers or body are sent, then parses the owner from the response.
	 */
	private NativeContactScreen.Identity identity(String expected,
			boolean allowStale) throws IOException, JSONException {
		return NativeContactScreen.Identity.parse(json(
			"/api/ops/session","GET",
			new NativeContactScreen.Identity("","",expected,false),null,
			allowStale),expected);
	}

	/**
	 * Reads the session again and requires the same identity. Running this after each read or
	 * write means a result is used only if the session did not change during the request.
	 */
	private void verify(NativeContactScreen.Identity owner,
			boolean allowStale) throws IOException, JSONException {
		if(!owner.cookie.equals(cookie()) ||
				!owner.same(identity(owner.cookie,allowStale)))
			throw new Failure(401,"sign_in_required");
	}

	/**
	 * Background session check made by the poll. 401 or 403 marks the session expired; other
	 * failures are ignored, so the current view stays. A different identity forces a full reload.
	 */
	private void checkIdentity() {
		int expected=generation;
		String cookie=cookie();
		reads.execute(()->{
			NativeContactScreen.Identity owner=null;
			boolean expired=false;
			try { owner=identity(cookie,false); }
			catch(Failure failure) { expired=failure.status==401 ||
				failure.status==403; }
			catch(IOException | JSONException ignored) {}
			NativeContactScreen.Identity result=owner;
			boolean stale=expired;
			post(()->{
				if(closed || !foreground || returning ||
						expected!=generation) return;
				if(!cookie.equals(cookie())) {
					clearPrivate();
					load(false);
					return;
				}
				if(stale) {
					clearPrivate();
					identityReady=true;
					problem="expired";
					draw();
				} else if(result!=null && (actor==null ||
						!actor.same(result))) {
					clearPrivate();
					load(false);
				}
			});
		});
	}

	/**
	 * Wipes everything tied to the signed-in user, including the retained Memory and the editor
	 * text, and makes the background opaque again. renderedDraft is cleared first so the empty
	 * editors are not copied into a draft.
	 */
	private void clearPrivate() {
		actor=null;
		memory.clear();
		restore=null;
		renderedDraft=null;
		amount.setText("");
		scope.setText("");
		delivery.setText("");
		backgroundReady=false;
		backgroundAcknowledged=false;
		restoring=false;
		identityReady=false;
		targetsLoading=loading=false;
		targetProblem=problem="";
		setBackgroundColor(background);
	}

	/**
	 * Resets per-route memory only when the page|entity key changes. A retained Memory that comes
	 * back to the same key keeps its drafts, lists and scroll.
	 */
	private void initializeRoute() {
		String next=route.page+"|"+route.entity;
		if(memory.route.equals(next)) return;
		memory.route=next;
		memory.loaded=memory.targetsLoaded=memory.formOpen=
			memory.editing=memory.historyOpen=false;
		memory.scroll=0;
		memory.focus="";
		memory.rows.clear();
		memory.targets.clear();
		memory.composer=new Draft();
		memory.editor=new Draft();
		memory.editBase=null;
		memory.current=null;
		memory.editProduct=null;
		memory.next=memory.targetNext=null;
		// -1 means no version is blocked; real quote versions are compared against it.
		memory.blockedVersion=-1;
	}

	/**
	 * Main read. It first reads the session (both the "quotes" and "chat" features are required),
	 * then either one page of the conversation's quotes or one quote, then checks the session
	 * again. more=true fetches the next page and needs a stored cursor.
	 */
	private void load(boolean more) {
		if(closed || returning || !foreground || loading || busy() ||
				(more && memory.next==null)) return;
		// A cookie that changed since the last load wipes the previous user's data before anything
		// new is fetched.
		if(actor!=null && !actor.cookie.equals(cookie())) clearPrivate();
		targetsLoading=false;
		disconnectReads();
		loading=true;
		// Taking a new generation makes any earlier read's callback drop its result.
		int expected=++generation;
		String base=cookie();
		String cursor=more ? memory.next : null;
		problem="";
		// Redraws right away so the loading text shows while the request runs.
		draw();
		reads.execute(()->{
			NativeContactScreen.Identity owner=null;
			NativeQuotesData.Page result=null;
			NativeQuotesData.Quote current=null;
			boolean supported=false;
			boolean expired=false;
			String status="";
			try {
				JSONObject session=json("/api/ops/session","GET",
					new NativeContactScreen.Identity("","",base,false),
					null,false);
				owner=NativeContactScreen.Identity.parse(session,base);
				JSONArray features=session.getJSONArray("features");
				boolean quotes=false, chat=false;
				for(int index=0;index<features.length();index++) {
					quotes|=features.getString(index).equals("quotes");
					chat|=features.getString(index).equals("chat");
				}
				supported=quotes && chat;
				// Paging continues only for the same account whose rows are already shown;
				// otherwise the result is treated as a sign-in failure.
				if(more && (actor==null || !actor.same(owner)))
					throw new Failure(401,"sign_in_required");
				if(!owner.account.isEmpty() && supported) {
					if(list()) {
						// A list route without a conversation fetches nothing, and drawList()
						// shows guidance for that case.
						if(!route.entity.isEmpty())
							result=new NativeQuotesData.Page(
								json("/api/ops/quotes?conversationId="+
									route.entity+(cursor==null ? "" :
									"&before="+Uri.encode(cursor)),
									"GET",owner,null,false),
								route.entity);
					} else current=NativeQuotesData.Quote.parse(
						json("/api/ops/quotes/"+route.entity,"GET",
						owner,null,false),route.entity);
					verify(owner,false);
				}
			} catch(Failure failure) {
				expired=failure.status==401 ||
					failure.status==403;
				status=expired ? "expired" :
					failure.status==404 ? "missing_quote" :
					failure.code;
			}
			catch(IOException | JSONException ignored) {
				status="unavailable";
			}
			NativeContactScreen.Identity finalOwner=owner;
			String finalStatus=status;
			boolean finalExpired=expired;
			boolean availableResult=supported;
			NativeQuotesData.Page finalResult=result;
			NativeQuotesData.Quote finalCurrent=current;
			// Applied on the main thread only if the screen is still current. A changed cookie
			// restarts the load; an expired session resets to the sign-in state; a failure before
			// an owner was known only records the problem.
			post(()->{
				if(closed || !foreground || returning ||
						expected!=generation) return;
				loading=false;
				if(!base.equals(cookie())) {
					clearPrivate();
					load(false);
				} else if(finalExpired) {
					clearPrivate();
					identityReady=true;
					problem="expired";
					draw();
				} else if(finalOwner==null) {
					problem=finalStatus.isEmpty() ? "unavailable" :
						finalStatus;
					draw();
				} else {
					// Computed before actor is replaced. If the owner changed, the background must
					// be acknowledged and exposed again.
					boolean sameOwner=actor!=null &&
						actor.same(finalOwner);
					// Binding a new owner clears a Memory left by another account before any of
					// its data is used.
					memory.bind(finalOwner);
					actor=finalOwner;
					identityReady=true;
					available=availableResult;
					initializeRoute();
					if(!sameOwner) backgroundReady=false;
					// The saved position applies only to the identity it was saved for, and is
					// used up either way.
					if(restore!=null) {
						if(restore.matches(finalOwner)) {
							memory.scroll=restore.scroll;
							memory.focus=restore.focus;
							restoring=true;
						}
						restore=null;
					}
					problem=finalStatus;
					// Merges the page into the rows by id, keeping earlier entries. For example,
					// rows [a,b] plus page [b,c] give [a,b,c]. A first page (more=false) replaces
					// the list instead.
					if(finalResult!=null) {
						if(!more) memory.rows.clear();
						Set<String> seen=new HashSet<>();
						for(NativeQuotesData.Quote quote : memory.rows)
							seen.add(quote.id);
						for(NativeQuotesData.Quote quote :
								finalResult.rows)
							if(seen.add(quote.id))
								memory.rows.add(quote);
						memory.next=finalResult.next;
						memory.loaded=true;
					}
					// A read never replaces a newer version. For example, if a write receipt left
					// version 3 and a slower read returns version 2, version 3 stays.
					if(finalCurrent!=null && (memory.current==null ||
							finalCurrent.version>=memory.current.version)) memory.current=finalCurrent;
					if(finalStatus.equals("missing_quote"))
						memory.current=null;
					// The conversation can no longer be quoted on, so its rows and product
					// candidates are dropped.
					if(finalStatus.equals("conversation_unavailable")) {
						memory.rows.clear();
						memory.targets.clear();
						memory.loaded=memory.targetsLoaded=false;
					}
					draw();
					exposeBackground();
					publishState();
					// Queued navigation, such as after a pending back or a write receipt, takes
					// over and nothing else runs.
					if(deliverResult()) return;
					// Product candidates are fetched only after the first list page, and only once
					// per route.
					if(list() && finalResult!=null && !locked() &&
							!memory.targetsLoaded) loadTargets(false);
				}
			});
		});
	}

	/**
	 * Pages through live products, 50 at a time, that a new quote can reference. It reuses the
	 * current generation, so a later load() or write makes it stale; a first page replaces the
	 * map.
	 */
	private void loadTargets(boolean more) {
		if(closed || returning || !foreground || targetsLoading ||
				locked() || actor==null || actor.account.isEmpty() ||
				!memory.loaded || (more && memory.targetNext==null))
			return;
		targetsLoading=true;
		targetProblem="";
		NativeContactScreen.Identity owner=actor;
		String cursor=more ? memory.targetNext : null;
		int expected=generation;
		draw();
		reads.execute(()->{
			NativeQuotesData.Targets loaded=null;
			String status="";
			boolean expired=false;
			try {
				loaded=new NativeQuotesData.Targets(json(
					"/api/ops/plaza/posts?status=live&limit=50"+
					(cursor==null ? "" : "&before="+Uri.encode(cursor)),
					"GET",owner,null,false));
				verify(owner,false);
			} catch(Failure failure) {
				status=failure.code;
				expired=failure.status==401 || failure.status==403;
			}
			catch(IOException | JSONException ignored) {
				status="unavailable";
			}
			NativeQuotesData.Targets result=loaded;
			String finalStatus=status;
			boolean finalExpired=expired;
			post(()->{
				// current() also resets and reloads if the cookie changed while the request ran.
				if(!current(owner,expected)) return;
				targetsLoading=false;
				if(finalExpired) {
					clearPrivate();
					identityReady=true;
					problem="expired";
				} else {
					targetProblem=finalStatus;
					if(result!=null) {
						if(!more) memory.targets.clear();
						// Keyed by id, so a product repeated across pages replaces its entry and
						// keeps its place in the order.
						for(NativeQuotesData.Target target : result.rows)
							memory.targets.put(target.id,target);
						memory.targetNext=result.next;
						memory.targetsLoaded=true;
					}
				}
				draw();
			});
		});
	}

	/**
	 * Shared check for background callbacks: the screen must still be live at the same generation,
	 * the cookie unchanged, and both actor and Memory must belong to the owner that made the
	 * request.
	 */
	private boolean current(NativeContactScreen.Identity owner,int value) {
		if(closed || !foreground || returning || value!=generation)
			return false;
		if(!owner.cookie.equals(cookie())) {
			clearPrivate();
			load(false);
			return false;
		}
		return actor!=null && actor.same(owner) &&
			memory.matches(owner);
	}

	/**
	 * Before editing starts, it fetches the quote's product to learn its current revision, which
	 * the revise request must send. loading blocks other actions, but generation is not bumped.
	 */
	private void beginRevision() {
		if(closed || locked() || loading || actor==null ||
				!NativeQuotesData.allows(memory.current,"revise")) return;
		NativeContactScreen.Identity owner=actor;
		NativeQuotesData.Quote base=memory.current;
		int expected=generation;
		loading=true;
		draw();
		notice(copy("正在核对商品版本…",
			"Checking the product version…"));
		reads.execute(()->{
			NativeQuotesData.Target product=null;
			String status="";
			boolean expired=false;
			try {
				JSONObject response=json(
					"/api/ops/plaza/posts/"+base.publicationId,"GET",
					owner,null,false);
				NativeQuotesData.response(response);
				product=new NativeQuotesData.Target(
					response.getJSONObject("post"));
				// A product that comes back with a different id is treated as unavailable.
				if(!product.id.equals(base.publicationId))
					throw new JSONException("Wrong product identity");
				verify(owner,false);
			} catch(Failure failure) {
				status=failure.code;
				expired=failure.status==401 || failure.status==403;
			}
			catch(IOException | JSONException ignored) {
				status="offer_unavailable";
			}
			NativeQuotesData.Target result=product;
			String finalStatus=status;
			boolean finalExpired=expired;
			post(()->{
				if(!current(owner,expected)) return;
				loading=false;
				if(finalExpired) {
					clearPrivate();
					identityReady=true;
					problem="expired";
				} else {
					// Compares by reference: if a reload replaced the current quote while this
					// ran, editing does not start and an error notice is shown.
					if(result==null || memory.current!=base) {
						memory.notice=error(finalStatus);
					} else {
						memory.editBase=base;
						memory.editProduct=result;
						memory.editor=new Draft();
						memory.editor.from(base);
						memory.editing=true;
						memory.notice="";
					}
				}
				draw();
				notice(memory.notice);
			});
		});
	}

	/**
	 * Checks the trimmed fields and turns them into a request body. Bad scope or delivery throws
	 * IllegalArgumentException whose message is an error code for error(); the amount and expiry
	 * helpers may throw the same way. Scope must be 1 to 1000 characters, delivery 1 to 500, and
	 * neither may contain the NUL character; for example, a scope of only spaces fails as
	 * "invalid_scope".
	 */
	private JSONObject formValues(Draft source) throws JSONException {
		String price=NativeQuotesData.amount(source.amount.trim());
		String terms=source.scope.trim();
		String handoff=source.delivery.trim();
		if(terms.isEmpty() || terms.length()>1000 ||
				terms.indexOf(0)>=0)
			throw new IllegalArgumentException("invalid_scope");
		if(handoff.isEmpty() || handoff.length()>500 ||
				handoff.indexOf(0)>=0)
			throw new IllegalArgumentException("invalid_delivery");
		return new JSONObject().put("amount",price).put("scope",terms)
			.put("delivery",handoff)
			.put("expiresAt",NativeQuotesData.expiry(source.expiry));
	}

	/**
	 * Builds a create request on the list page or a revise request on the detail page.
	 * memory.attempt is set before write() so the screen locks, and a retry resends this same
	 * request.
	 */
	private void submit() {
		if(actor==null || locked() || loading ||
				!memory.matches(actor)) return;
		try {
			Attempt next=null;
			// Create needs a product picked from the loaded candidates and a conversation id that
			// passes NativeQuotesData's check.
			if(list()) {
				NativeQuotesData.Target target=
					memory.targets.get(memory.composer.target);
				if(!memory.loaded || target==null ||
						!NativeQuotesData.conversationId(route.entity))
					return;
				JSONObject body=formValues(memory.composer)
					.put("conversationId",route.entity)
					.put("publicationId",target.id)
					.put("publicationRevision",target.revision);
				next=new Attempt(actor,"/api/ops/quotes","POST",
					body,"create","",route.entity,target.id,0);
			} else {
				NativeQuotesData.Quote base=memory.editBase;
				NativeQuotesData.Target target=memory.editProduct;
				if(!memory.editing || base==null || target==null ||
						!NativeQuotesData.allows(base,"revise")) return;
				// The revise body sends the version being edited and the product revision taken by
				// beginRevision(), so the server can reject it if either has moved.
				JSONObject body=formValues(memory.editor)
					.put("action","revise")
					.put("expectedVersion",base.version)
					.put("publicationRevision",target.revision);
				next=new Attempt(actor,"/api/ops/quotes/"+base.id,"PUT",
					body,"revise",base.id,base.conversationId,
					base.publicationId,base.version);
			}
			memory.attempt=next;
			write(next);
		} catch(IllegalArgumentException invalid) {
			memory.notice=error(invalid.getMessage());
			draw();
			notice(memory.notice);
		} catch(JSONException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Accept, reject or withdraw the current quote. Accept runs straight away, but only on the
	 * review page and only for a version not already blocked by a conflict; reject and withdraw
	 * ask for confirmation first.
	 */
	private void mutate(String decision) {
		NativeQuotesData.Quote base=memory.current;
		if(actor==null || loading || locked() ||
				!NativeQuotesData.allows(base,decision) ||
				(decision.equals("accept") &&
				(!confirming() || memory.blockedVersion==base.version)))
			return;
		// Checked again when it runs, because the dialog can stay open while a reload replaces the
		// quote or the session changes.
		Runnable action=()->{
			if(actor==null || !memory.matches(actor) ||
					!actor.cookie.equals(cookie()) ||
					memory.current!=base) return;
			try {
				Attempt next=new Attempt(actor,"/api/ops/quotes/"+
					base.id,"PUT",new JSONObject().put("action",decision)
					.put("expectedVersion",base.version),decision,
					base.id,base.conversationId,base.publicationId,
					base.version);
				memory.attempt=next;
				write(next);
			} catch(JSONException impossible) {
				throw new IllegalStateException(impossible);
			}
		};
		if(decision.equals("accept")) action.run();
		else confirm(copy(decision.equals("withdraw") ? "撤回此报价？" :
				"拒绝此报价？",decision.equals("withdraw") ?
				"Withdraw this quote?" : "Decline this quote?"),
			copy(decision.equals("withdraw") ? "撤回报价" : "拒绝报价",
				decision.equals("withdraw") ? "Withdraw quote" :
				"Decline quote"),action);
	}

	/**
	 * Sends the attempt on the write queue with allowStale, so it finishes even if the screen is
	 * paused or closed. Bumping generation and cutting reads keeps read results from landing
	 * mid-write. busy stops a second send of the same attempt.
	 */
	private void write(Attempt attempt) {
		if(closed || returning || attempt==null || attempt.busy ||
			 actor==null || !actor.same(attempt.owner) ||
				!memory.matches(attempt.owner)) return;
		generation++;
		targetsLoading=false;
		loading=false;
		disconnectReads();
		attempt.busy=true;
		draw();
		notice(copy("正在保存报价…","Saving quote…"));
		writes.execute(()->{
			NativeQuotesData.Quote saved=null;
			boolean current=true;
			boolean expired=false;
			boolean acceptedOrder=false;
			String status="";
			boolean bound=false;
			try {
				// bound marks the point after which the server may have received the request, so a
				// failure from then on can leave the result unknown.
				verify(attempt.owner,true);
				bound=true;
				saved=NativeQuotesData.Quote.parse(json(
					attempt.path,attempt.method,attempt.owner,
					attempt.body,true),
					attempt.quote.isEmpty() ? null : attempt.quote);
				// The receipt must point to the same conversation and product, and the role must
				// fit the action: seller for create, revise and withdraw, buyer for accept and
				// reject.
				if(!saved.conversationId.equals(attempt.conversation) ||
						!saved.publicationId.equals(attempt.publication) ||
						(attempt.action.equals("create") &&
							!saved.role.equals("seller")) ||
						(attempt.action.matches("revise|withdraw") &&
							!saved.role.equals("seller")) ||
						(attempt.action.matches("accept|reject") &&
							!saved.role.equals("buyer")))
					throw new JSONException("Wrong quote receipt");
				// The status must match the action: withdrawn, rejected, or a higher version after
				// a revise.
				if((attempt.action.equals("withdraw") &&
							!saved.status.equals("withdrawn")) ||
						(attempt.action.equals("reject") &&
							!saved.status.equals("rejected")) ||
						(attempt.action.equals("revise") &&
							saved.version<=attempt.expectedVersion))
					throw new JSONException("Unconfirmed quote transition");
				// An accept must keep the same version, report accepted, and carry a valid order
				// id; the order is then fetched and must match the quote before navigation to it
				// is allowed.
				if(attempt.action.equals("accept") && (saved.version!=
						attempt.expectedVersion || !saved.status.equals("accepted") ||
						!NativeQuotesData.orderId(saved.orderId)))
					throw new JSONException("Unconfirmed accepted quote");
				if(attempt.action.equals("accept")) {
					JSONObject response=json("/api/ops/orders/"+
						saved.orderId,"GET",attempt.owner,null,true);
					if(!NativeQuotesData.sameOrder(saved,
							NativeOrdersData.Order.parse(response,
								saved.orderId)))
						throw new JSONException(
							"Wrong accepted order snapshot");
					acceptedOrder=true;
				}
				verify(attempt.owner,true);
			} catch(Failure failure) {
				status=failure.code;
				expired=failure.status==401 ||
					failure.status==403;
				// Settled when nothing was sent or the request was refused outright.
				current=!bound || (saved==null &&
						failure.status>=400 && failure.status<500 &&
						failure.status!=408 && failure.status!=429);
			} catch(IOException | JSONException ignored) {
				current=!bound;
				status="unknown_result";
			}
			NativeQuotesData.Quote finalSaved=saved;
			String finalStatus=status;
			boolean finalCurrent=current;
			boolean finalExpired=expired;
			boolean finalOrder=acceptedOrder;
			// The result goes into Memory even if this screen has closed, because another screen
			// may now be showing the same Memory.
			activity.runOnUiThread(()->{
				attempt.busy=false;
				attempt.unknown=!finalCurrent;
				// If Memory now belongs to a different owner, this receipt is dropped.
				if(!memory.matches(attempt.owner)) return;
				// An ended session clears Memory even for a closed screen, so the held attempt is
				// not kept for the next user.
				if(finalExpired || !attempt.owner.cookie.equals(
						cookie())) {
					memory.clear();
					if(!closed) {
						clearPrivate();
						identityReady=true;
						problem="expired";
						draw();
					}
					return;
				}
				// A settled result releases the lock; an unknown one keeps memory.attempt so the
				// retry button can resend it.
				if(finalCurrent) memory.attempt=null;
				if(finalStatus.isEmpty() && finalSaved!=null) {
					memory.current=finalSaved;
					memory.notice=copy(
						attempt.action.equals("revise") ?
							"新版报价已发送。" :
							attempt.action.equals("create") ?
							"报价已发送。" :
							attempt.action.equals("withdraw") ?
							"报价已撤回。" :
							attempt.action.equals("reject") ?
							"报价已拒绝。" :
							"报价已接受，订单待核对。",
						attempt.action.equals("revise") ?
							"The revised quote was published." :
							attempt.action.equals("create") ?
							"Quote published." :
							attempt.action.equals("withdraw") ?
							"Quote withdrawn." :
							attempt.action.equals("reject") ?
							"Quote declined." :
							"Quote accepted. Review the order.");
					if(attempt.action.equals("revise")) {
						memory.editing=false;
						memory.editor=new Draft();
						memory.editBase=null;
						memory.editProduct=null;
					}
					// A new quote opens its detail page; a checked accept opens its order.
					// deliverResult() does the navigation.
					if(attempt.action.equals("create")) {
						memory.formOpen=false;
						memory.composer=new Draft();
						memory.navigateAction="detail";
						memory.navigateId=finalSaved.id;
					} else if(attempt.action.equals("accept") &&
							finalOrder) {
						memory.navigateAction="order";
						memory.navigateId=finalSaved.orderId;
					}
				} else {
					memory.notice=finalCurrent ?
						error(finalStatus) :
						copy("暂未确认操作结果，原请求号及内容已保留，请重试。",
							"The result is unknown. Retry the retained original request.");
					// An accept conflict blocks that version, which disables the confirm button
					// until a reload brings a new version.
					if(finalCurrent &&
							attempt.action.equals("accept") &&
							conflict(finalStatus))
						memory.blockedVersion=
							attempt.expectedVersion;
				}
				// If this screen is visible, it redraws and may navigate; otherwise the current
				// Memory hook is called, if any.
				if(!closed && foreground && !returning && actor!=null &&
						actor.same(attempt.owner)) {
					problem="";
					draw();
					notice(memory.notice);
					if(deliverResult()) return;
					// A settled conflict means the server state moved, so the screen reloads.
					if(finalCurrent && conflict(finalStatus)) load(false);
					publishState();
				} else if(memory.changed!=null) memory.changed.run();
			});
		});
	}

	/**
	 * Server codes meaning the quote, its product or its conversation changed under the request.
	 */
	private static boolean conflict(String value) {
		return value!=null && value.matches(
			"revision_conflict|quote_expired|invalid_transition|"+
			"offer_unavailable|conversation_unavailable");
	}

	/**
	 * Memory hook, run when a write completes while this screen is not the one showing the result.
	 * It redraws from Memory and delivers any queued navigation.
	 */
	private void memoryChanged() {
		if(closed || !foreground || returning) return;
		if(actor!=null && !actor.cookie.equals(cookie())) {
			clearPrivate();
			load(false);
			return;
		}
		draw();
		notice(memory.notice);
		exposeBackground();
		deliverResult();
	}

	/**
	 * Runs queued navigation once no attempt is held and the identity still matches. A pending
	 * back comes first. The fields are cleared before the request so it runs only once. Returns
	 * true when it navigated.
	 */
	private boolean deliverResult() {
		if(closed || !foreground || returning || locked() ||
				actor==null || !memory.matches(actor) ||
				!actor.cookie.equals(cookie())) return false;
		if(memory.backPending) {
			memory.backPending=false;
			memory.navigateAction=memory.navigateId="";
			action("back",null,null);
			return true;
		} else if(memory.navigateAction.equals("detail")) {
			String id=memory.navigateId;
			memory.navigateAction=memory.navigateId="";
			action("open-view","C21",id);
			return true;
		} else if(memory.navigateAction.equals("order")) {
			String id=memory.navigateId;
			memory.navigateAction=memory.navigateId="";
			action("open-order",null,id);
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the whole body from state. The branches run in order: session unknown or failed,
	 * signed out, service unavailable, then list or detail, followed by the lock section and
	 * notice. Scroll position and caret in the focused editor are kept across the rebuild.
	 */
	private void draw() {
		if(closed || returning) return;
		// Scroll and caret are captured before removeAllViews() removes the focused view.
		int scrollY=scroll.getScrollY();
		EditText focused=
			amount.hasFocus() ? amount : scope.hasFocus() ? scope :
			delivery.hasFocus() ? delivery : null;
		int caret=focused==null ? -1 : focused.getSelectionStart();
		body.removeAllViews();
		controls.keySet().removeIf(key -> !key.equals("back"));
		// Reset here; drawForm() sets it again if a form is drawn.
		renderedDraft=null;
		if(!identityReady) {
			heading(copy(problem.equals("expired") ? "会话已失效，请重新登录。" :
					loading ? "正在核验会话…" : "暂时无法读取报价",
				problem.equals("expired") ?
					"Session expired. Sign in again." :
					loading ? "Checking session…" :
					"Could not load quotes"));
			if(!loading) retry();
		} else if(actor==null || actor.account.isEmpty()) {
			heading(copy("登录后查看报价","Sign in to view quotes"));
			if(problem.equals("expired"))
				note(error("expired"));
			button(body,copy("登录","Sign in"),"sign-in",true,
				()->action("sign-in",null,null));
		} else if(!available) {
			heading(copy("报价服务暂不可用。",
				"Quote services are unavailable."));
			retry();
		} else if(list()) drawList();
		else drawDetail();
		// Appended under any branch while an attempt is held. Its retry button resends the same
		// attempt and is disabled while that attempt is still in flight.
		if(locked()) {
			divider();
			note(copy(busy() ? "正在等待操作回执…" :
					"操作结果待确认，原请求号与内容已保留。",
					busy() ? "Waiting for the result…" :
					"The result is unknown. The original request and ID are retained."));
			button(body,copy(busy() ? "正在保存…" :
					"重试原报价操作",busy() ? "Saving…" :
					"Retry the original update"),"retry",true,
					()->write(memory.attempt)).setEnabled(!busy());
		}
		if(!memory.notice.isEmpty()) note(memory.notice);
		paintDisabled(body);
		// Puts the old scroll offset back after layout unless a saved position is being restored,
		// which restorePosition() handles.
		if(!restoring) scroll.post(()->{
			if(!closed && !returning) scroll.scrollTo(0,scrollY);
		});
		// Focus goes back to an editor only when not locked, since locked editors are disabled.
		if(focused!=null && !locked() && focused.isAttachedToWindow()) {
			EditText field=focused;
			int selection=caret;
			focused.post(()->{
				if(closed || returning || !field.isAttachedToWindow())
					return;
				field.requestFocus();
				if(selection>=0) field.setSelection(
					Math.min(selection,field.length()));
			});
		}
		restorePosition();
	}

	/**
	 * Shows the conversation's quote rows with paging, the new-quote form and its product picker,
	 * and links back to chat.
	 */
	private void drawList() {
		if(route.entity.isEmpty()) {
			heading(copy("请从已解锁的会话进入",
				"Open quotes from an unlocked conversation"));
			return;
		}
		if(problem.equals("conversation_unavailable")) {
			heading(copy("报价暂不可用","Quotes unavailable"));
			note(copy("请从已解锁的会话进入。",
				"Open quotes from an unlocked conversation."));
			button(body,copy("返回聊天","Back to chat"),
				"conversation",false,()->action(
					"open-conversation",null,route.entity));
			return;
		}
		LinearLayout header=row();
		TextView title=text(copy("会话报价","Conversation quotes"),16,
			TEXT,strong,22.4f);
		if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
		header.addView(title,new LinearLayout.LayoutParams(0,-2,1));
		TextView refresh=buttonStyle(copy("刷新","Refresh"),false);
		bind(refresh,"refresh",refresh.getText().toString(),
			()->load(false));
		refresh.setEnabled(!locked() && !loading);
		header.addView(refresh);
		add(body,header,0);
		for(NativeQuotesData.Quote quote : memory.rows) {
			LinearLayout row=row();
			row.setGravity(Gravity.TOP);
			row.setPadding(0,dp(8),0,dp(8));
			row.setMinimumHeight(dp(60));
			row.setBackground(new Rule());
			LinearLayout left=column();
			add(left,text(quote.primaryTitle(route.chinese),14,650,
				strong,19.6f),0);
			add(left,text(copy(quote.role.equals("seller") ?
						"我发出的" : "我收到的",
					quote.role.equals("seller") ? "Sent" : "Received") +
					" · "+copy("版本 ","Version ")+quote.version,13,
				400,muted,18.85f),3);
			row.addView(left,new LinearLayout.LayoutParams(0,-2,1));
			LinearLayout right=column();
			right.setGravity(Gravity.END);
			add(right,amount(quote.amount,false),0);
			TextView status=state(quote);
			status.setGravity(Gravity.END);
			add(right,status,3);
			LinearLayout.LayoutParams rightLayout=
				new LinearLayout.LayoutParams(-2,-2);
			rightLayout.leftMargin=dp(8);
			row.addView(right,rightLayout);
			// Each row gets its own focus key, so a saved focus can bring back the exact row.
			bind(row,"quote:"+quote.id,
				quote.primaryTitle(route.chinese)+" · "+quote.amount+
				" USD · "+stateName(quote.status),
				()->action("open-view","C21",quote.id));
			add(body,row,0);
		}
		if(loading) note(copy("正在读取报价…","Loading quotes…"));
		else if(!problem.isEmpty()) {
			note(copy("报价读取失败，请刷新。",
				"Could not load quotes. Refresh to try again."));
			retry();
		} else if(memory.loaded && memory.rows.isEmpty())
			note(copy("本会话还没有报价。",
				"There are no quotes in this conversation."));
		if(memory.next!=null) button(body,
			copy("加载更多","Load more"),"more",false,()->load(true))
			.setEnabled(!locked() && !loading);
		// The new-quote button appears only once candidates exist, more candidate pages are left,
		// or the form is already open.
		if(memory.loaded && (!memory.targets.isEmpty() ||
				memory.targetNext!=null || memory.formOpen)) {
			button(body,copy("新建报价","New quote"),"new-quote",true,
				()->{
					memory.formOpen=!memory.formOpen;
					draw();
					if(memory.formOpen) {
						View field=controls.get("target");
						if(field!=null) field.requestFocus();
					}
				}).setEnabled(!locked());
			if(memory.formOpen) {
				divider();
				drawForm(memory.composer,false);
			}
		}
		if(!targetProblem.isEmpty()) note(error(targetProblem));
		button(body,copy("返回聊天","Back to chat"),"conversation",
			false,()->action("open-conversation",null,route.entity));
	}

	/**
	 * Shows the current quote with actions that depend on its state: view the order, accept or
	 * decline, or revise and withdraw. NativeQuotesData.allows decides which actions are offered.
	 */
	private void drawDetail() {
		if(!problem.isEmpty()) {
			heading(copy(problem.equals("missing_quote") ?
					"报价暂不可用" : "暂时无法读取报价",
				problem.equals("missing_quote") ?
					"Quote unavailable" : "Could not load the quote"));
			// A missing quote gets no retry button; other read failures do.
			if(!problem.equals("missing_quote")) retry();
			return;
		}
		NativeQuotesData.Quote quote=memory.current;
		if(quote==null) {
			heading(copy(loading ? "正在读取报价…" :
					problem.equals("missing_quote") ?
					"报价暂不可用" : "暂时无法读取报价",
				loading ? "Loading quote…" :
					problem.equals("missing_quote") ?
					"Quote unavailable" : "Could not load the quote"));
			if(!loading && !problem.equals("missing_quote")) retry();
			return;
		}
		LinearLayout status=row();
		status.setGravity(Gravity.CENTER_VERTICAL);
		status.addView(text(copy("报价总额","Quote total"),13,400,
			muted,18.85f),new LinearLayout.LayoutParams(0,-2,1));
		status.addView(state(quote));
		add(body,status,0);
		add(body,amount(quote.amount,true),12);
		heading(quote.primaryTitle(route.chinese));
		fact(copy("报价版本","Quote version"),String.valueOf(quote.version),
			false);
		fact(copy("报价编号","Quote ID"),quote.id,true);
		terms(quote);
		if(!problem.isEmpty() && !loading) note(error(problem));
		// An existing order takes priority over any other action on the quote.
		if(NativeQuotesData.orderId(quote.orderId))
			button(body,copy("查看订单","View order"),"order",true,
				()->action("open-order",null,quote.orderId));
		else if(NativeQuotesData.allows(quote,"accept")) {
			// On the review page a confirm button creates the order. Elsewhere, accept only opens
			// the review page, so accepting always passes through it.
			if(confirming()) {
				note(copy("接受报价后生成待付款订单。货款直接付给卖方。",
					"Accepting creates an order awaiting payment. Pay the seller directly."));
				button(body,copy("确认并创建订单","Confirm and create order"),
					"accept",true,()->mutate("accept"))
					.setEnabled(!locked() && !loading &&
						memory.blockedVersion!=quote.version);
				if(memory.blockedVersion==quote.version)
					button(body,copy("刷新报价","Refresh quote"),
						"refresh",false,()->load(false));
			} else {
				button(body,copy("核对并接受","Review and accept"),
					"accept",true,
					()->action("open-view","C22",quote.id));
				button(body,copy("拒绝报价","Decline quote"),"reject",
					false,()->mutate("reject"));
			}
		} else if(!confirming() && NativeQuotesData.allows(quote,"revise")) {
			button(body,copy("修订报价","Revise quote"),"revise",true,
				this::beginRevision)
				.setEnabled(!locked() && !loading && !memory.editing);
			button(body,copy("撤回报价","Withdraw quote"),"withdraw",
				false,()->mutate("withdraw"));
		}
		if(confirming())
			button(body,copy("查看报价详情","View quote details"),
				"details",false,()->action("open-view","C21",quote.id));
		else {
			button(body,copy("会话报价","Conversation quotes"),
				"conversation",false,()->action("open-view","C20",
					quote.conversationId));
			button(body,copy("返回聊天","Back to chat"),
				"conversation",false,()->action("open-conversation",null,
					quote.conversationId));
		}
		// Earlier versions are listed only when more than one exists, skipping the version shown
		// above.
		if(!confirming() && quote.versions.size()>1) {
			divider();
			menu(copy("历史版本","Previous versions"),"history",
				memory.historyOpen,()->{
					memory.historyOpen=!memory.historyOpen;
					draw();
				});
			if(memory.historyOpen) {
				for(NativeQuotesData.Version version : quote.versions) {
					if(version.version==quote.version) continue;
					heading(copy("版本 ","Version ")+version.version);
					add(body,amount(version.amount,false),7);
					note(version.primaryTitle(route.chinese));
					terms(version);
					note(copy("发送时间","Published")+" · "+
						date(version.publishedAt));
				}
			}
		}
		if(!confirming() && memory.editing) {
			divider();
			drawForm(memory.editor,true);
			button(body,copy("取消修订","Cancel edit"),"cancel-edit",
				false,()->{
					memory.editing=false;
					memory.editBase=null;
					memory.editProduct=null;
					memory.editor=new Draft();
					draw();
				});
		}
	}

	/**
	 * Draws the new-quote form (composer) or the revise form (editor) and sets renderedDraft so
	 * typing updates that draft. The product picker appears only for new quotes. Its label shows
	 * the last six characters of the id, which assumes ids are at least six long; for example,
	 * "p00123456" shows as "123456".
	 */
	private void drawForm(Draft source,boolean edit) {
		renderedDraft=source;
		heading(copy(edit ? "修订报价" : "发送新报价",
			edit ? "Revise quote" : "New quote"));
		if(!edit) {
			label(copy("报价商品","Product for this quote"));
			NativeQuotesData.Target target=
				memory.targets.get(source.target);
			TextView pick=button(body,target==null ?
				copy("选择一个商品","Choose a product") :
				target.primaryTitle(route.chinese)+" · "+
				target.id.substring(target.id.length()-6),
				"target",false,this::chooseTarget);
			pick.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
			pick.setTextSize(16);
			pick.setMinHeight(dp(46));
			pick.setBackground(shape(background,line,10));
			pick.setEnabled(!locked() && !targetsLoading &&
				!memory.targets.isEmpty());
			if(memory.targets.isEmpty())
				note(copy("当前没有可报价的已上架商品。",
					"No eligible published products on this page."));
			if(memory.targetNext!=null)
				button(body,copy("加载更多商品","Load more products"),
					"more-targets",false,()->loadTargets(true))
					.setEnabled(!locked() && !targetsLoading);
		}
		fieldEditor(copy("金额（USD）","Amount (USD)"),amount,
			source.amount,"amount");
		fieldEditor(copy("报价范围","Scope"),scope,source.scope,"scope");
		fieldEditor(copy("交付约定","Delivery terms"),delivery,
			source.delivery,"delivery");
		label(copy("有效期（本地时间）","Valid until (local time)"));
		TextView expiry=button(body,source.expiry.isEmpty() ?
			copy("选择日期和时间","Choose date and time") :
			source.expiry.replace('T',' '),"expiry",false,
			()->chooseExpiry(source));
		expiry.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
		expiry.setTextSize(16);
		expiry.setMinHeight(dp(46));
		expiry.setBackground(shape(background,line,10));
		// A new quote needs a product from the loaded candidates; a revise reuses the product
		// checked by beginRevision().
		button(body,copy(edit ? "发送新版报价" : "发送报价",
				edit ? "Publish revised quote" : "Publish quote"),
				"submit",true,this::submit)
				.setEnabled(!locked() && !loading &&
					(edit || memory.targets.containsKey(source.target)));
	}

	/**
	 * Lists candidates in load order and stores the chosen id in the composer, not in the draft on
	 * screen.
	 */
	private void chooseTarget() {
		if(locked() || memory.targets.isEmpty()) return;
		List<NativeQuotesData.Target> values=
			new ArrayList<>(memory.targets.values());
		String[] labels=new String[values.size()];
		for(int index=0;index<labels.length;index++)
			labels[index]=values.get(index).primaryTitle(route.chinese)+
				" · "+values.get(index).id.substring(
				values.get(index).id.length()-6);
		show(new AlertDialog.Builder(activity)
			.setTitle(copy("报价商品","Product for this quote"))
			.setItems(labels,(di,which)->{
				memory.composer.target=values.get(which).id;
				draw();
				publishState();
			}).setNegativeButton(copy("取消","Cancel"),(di,w)->{})
			.create());
	}

	/**
	 * The pickers start from the draft's expiry, or from now if it cannot be parsed. The date is
	 * picked first, then the time, and the result is stored as local "uuuu-MM-dd'T'HH:mm".
	 * DatePicker months start at zero, so month index 2 is stored as "03".
	 */
	private void chooseExpiry(Draft source) {
		if(locked()) return;
		Calendar calendar=Calendar.getInstance();
		try {
			calendar.setTimeInMillis(
				NativeQuotesData.expiry(source.expiry));
		} catch(IllegalArgumentException ignored) {}
		int hour=calendar.get(Calendar.HOUR_OF_DAY);
		int minute=calendar.get(Calendar.MINUTE);
		show(new DatePickerDialog(activity,(picker,year,month,day)->
			show(new TimePickerDialog(activity,(time,selectedHour,
					selectedMinute)->{
				source.expiry=LocalDateTime.of(year,month+1,day,
					selectedHour,selectedMinute)
					.format(DateTimeFormatter.ofPattern(
						"uuuu-MM-dd'T'HH:mm"));
				draw();
				publishState();
			},hour,minute,DateFormat.is24HourFormat(activity))),
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH)));
	}

	/**
	 * Records which button was pressed as the focus key, and runs the action only if the same
	 * identity is still signed in.
	 */
	private void confirm(String title,String confirmLabel,
			Runnable action) {
		if(locked()) return;
		show(new AlertDialog.Builder(activity).setTitle(title)
			.setNegativeButton(copy("取消","Cancel"),(di,w)->{
				memory.focus="cancel";
				publishState();
			}).setPositiveButton(confirmLabel,(di,w)->{
				memory.focus="confirm";
				publishState();
				if(actor!=null && memory.matches(actor) &&
						actor.cookie.equals(cookie())) action.run();
			}).create());
	}

	/**
	 * Dismissing removes each dialog from the set through its listener, so the loop runs over a
	 * copy.
	 */
	private void closeDialogs() {
		for(AlertDialog dialog : new ArrayList<>(dialogs))
			dialog.dismiss();
		dialogs.clear();
	}

	private void show(AlertDialog dialog) {
		dialogs.add(dialog);
		dialog.setOnDismissListener(value->dialogs.remove(dialog));
		dialog.show();
	}

	/**
	 * Only the listed actions get through. All are refused while settling or locked, and only
	 * "refresh" is allowed while returning. Page ids and order or conversation ids are checked
	 * first, then the current state is published and the request handed to the host.
	 */
	private void action(String value,String target,String id) {
		if(closed || settling || locked() ||
				(returning && !value.equals("refresh")) ||
				!value.matches("back|refresh|sign-in|open-view|"+
				"open-order|open-conversation")) return;
		try {
			JSONObject detail=stateDetail().put("action",value);
			if(value.equals("open-view")) {
				if(!NativeQuotesRoute.target(target,id)) return;
				detail.put("pageId",target).put("id",id);
			} else if(value.equals("open-order") ||
					value.equals("open-conversation")) {
				if(value.equals("open-order")
						? !NativeQuotesData.orderId(id)
						: !NativeQuotesData.conversationId(id)) return;
				detail.put("id",id);
			}
			publishState();
			listener.returned(detail);
		} catch(JSONException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Scroll is clamped to 0–10,000,000 dp and written with four decimals in the ROOT locale, so
	 * the decimal point is always '.'; for example, 150.5 becomes "150.5000".
	 */
	private JSONObject stateDetail() throws JSONException {
		return new JSONObject().put("entry",route.entry)
			.put("screen",route.page).put("entity",route.entity)
			.put("accountId",actor==null ? "" : actor.account)
			.put("sessionId",actor==null ? "" : actor.session)
			.put("scroll",String.format(java.util.Locale.ROOT,"%.4f",
				Math.max(0,Math.min(10_000_000,memory.scroll))))
			.put("focus",memory.focus);
	}

	private void publishState() {
		if(closed) return;
		try { listener.state(stateDetail()); }
		catch(JSONException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Scrolls to the saved dp offset after layout. If the offset lies past the end, it waits for
	 * pending loads or pulls the next list page, and the redraw after that load calls this again.
	 * Once it settles, it restores focus, stops restoring and records the real offset. For
	 * example, 800 dp at density 2 is 1600 px; with a maximum of 1000 px and no more pages it
	 * stops at 1000 px and stores 500.
	 */
	private void restorePosition() {
		if(!restoring || !identityReady || getHeight()==0) return;
		scroll.post(()->{
			if(closed || returning || !restoring) return;
			int wanted=(int)Math.round(memory.scroll*
				getResources().getDisplayMetrics().density);
			int maximum=Math.max(0,body.getHeight()-scroll.getHeight());
			if(wanted>maximum && (loading || targetsLoading)) return;
			if(wanted>maximum && list() && memory.next!=null &&
					!locked()) {
				load(true);
				return;
			}
			View view=controls.get(memory.focus);
			if(view!=null) view.requestFocus();
			scroll.scrollTo(0,Math.min(wanted,maximum));
			restoring=false;
			memory.scroll=scroll.getScrollY()/
				(double)getResources().getDisplayMetrics().density;
			publishState();
		});
	}

	/**
	 * While locked, only "retry" and "back" stay enabled. Clicks are ignored while closed,
	 * returning or busy. A click or focus records the key so it can be restored later.
	 */
	private void bind(View view,String key,String title,Runnable action) {
		view.setClickable(true);
		view.setFocusable(true);
		view.setEnabled(!locked() || key.equals("retry") ||
			key.equals("back"));
		view.setContentDescription(title);
		view.setOnClickListener(v -> {
			if(!closed && !returning && !busy()) {
				memory.focus=key;
				publishState();
				action.run();
			}
		});
		view.setOnFocusChangeListener((value,hasFocus)->{
			if(hasFocus) {
				memory.focus=key;
				publishState();
			}
		});
		controls.put(key,view);
	}

	/**
	 * Dims disabled controls after each draw: editors to 60% and other clickable views to 50%.
	 */
	private void paintDisabled(View view) {
		if(view.isClickable() || view instanceof EditText)
			view.setAlpha(view.isEnabled() ? 1 :
				view instanceof EditText ? .60f : .50f);
		if(view instanceof ViewGroup) {
			ViewGroup group=(ViewGroup)view;
			for(int index=0;index<group.getChildCount();index++)
				paintDisabled(group.getChildAt(index));
		}
	}

	/**
	 * Moves the shared EditText to its new place. Text is set only when it differs, so the caret
	 * and any text being composed are kept.
	 */
	private void fieldEditor(String title,EditText field,String value,
			String key) {
		label(title);
		ViewGroup parent=(ViewGroup)field.getParent();
		if(parent!=null) parent.removeView(field);
		if(!field.getText().toString().equals(value))
			field.setText(value);
		field.setEnabled(!locked());
		field.setContentDescription(title);
		field.setOnFocusChangeListener((target,hasFocus)->{
			if(hasFocus) {
				memory.focus=key;
				publishState();
			}
		});
		controls.put(key,field);
		add(body,field,5);
	}

	/**
	 * The length filter caps what can be typed. Multi-line fields start at three lines and align
	 * their text to the top.
	 */
	private EditText editor(int maximum,boolean multiline) {
		EditText field=new EditText(activity);
		field.setTypeface(font);
		field.setTextSize(16);
		field.setTextColor(strong);
		field.setHintTextColor(muted);
		field.setPadding(dp(10),dp(9),dp(10),dp(9));
		field.setMinHeight(dp(46));
		field.setBackground(shape(background,line,10));
		field.setFilters(new InputFilter[]{
			new InputFilter.LengthFilter(maximum)});
		field.setSingleLine(!multiline);
		field.setInputType(InputType.TYPE_CLASS_TEXT|
			(multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
		if(multiline) {
			field.setMinLines(3);
			field.setMinHeight(dp(80));
			field.setGravity(Gravity.TOP);
		}
		return field;
	}

	private void watch(EditText field,Runnable action) {
		field.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence value,int start,
				int count,int after) {}
			public void onTextChanged(CharSequence value,int start,
				int before,int count) { action.run(); }
			public void afterTextChanged(Editable value) {}
		});
	}

	/**
	 * The large total scales with screen width: width in dp × 0.085, clamped to 29–40. For
	 * example, 360 dp gives 30.6 and 600 dp is capped at 40. The " USD" suffix is drawn smaller
	 * and muted, starting after the value and its space.
	 */
	private TextView amount(String value,boolean large) {
		float size=large ?
			Math.max(29,Math.min(40,getResources().getDisplayMetrics()
				.widthPixels/getResources().getDisplayMetrics().density*
				.085f)) : 16;
		SpannableString text=new SpannableString(value+" USD");
		text.setSpan(new AbsoluteSizeSpan(large ? 15 : 12,true),
			value.length()+1,text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(muted),value.length()+1,
			text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView view=text("",size,large ? 740 : 650,strong,size*1.15f);
		view.setText(text);
		view.setFontFeatureSettings("tnum");
		if(large) view.setLetterSpacing(-.03f);
		return view;
	}

	/**
	 * Published quotes use the warning colour, accepted ones the positive colour, and any other
	 * status the muted colour.
	 */
	private TextView state(NativeQuotesData.Quote quote) {
		return text(stateName(quote.status),13,
			650,quote.status.equals("published") ? warning :
				quote.status.equals("accepted") ? positive : muted,18.85f);
	}

	private void terms(NativeQuotesData.Version source) {
		LinearLayout panel=column();
		panel.setPadding(0,dp(12),0,dp(12));
		panel.setBackground(new DoubleRule());
		term(panel,copy("有效期","Valid until"),date(source.expiresAt));
		term(panel,copy("报价范围","Scope"),source.scope);
		term(panel,copy("交付约定","Delivery terms"),source.delivery);
		add(body,panel,12);
	}

	/**
	 * The first item has no top gap; later items are 12 dp below the previous one.
	 */
	private void term(LinearLayout parent,String title,String value) {
		LinearLayout item=column();
		add(item,text(title,13,400,muted,18.85f),0);
		TextView detail=text(value,14,400,strong,21);
		detail.setTextIsSelectable(true);
		add(item,detail,3);
		add(parent,item,parent.getChildCount()==0 ? 0 : 12);
	}

    private final TextView feedback;
	/**
	 * Draws a 1 dp line at the top and bottom of the terms panel in the current line colour.
	 */
	private final class DoubleRule extends Drawable {
		final Paint paint=new Paint();
		@Override public void draw(Canvas canvas) {
			paint.setColor(line);
			canvas.drawRect(0,0,getBounds().width(),dp(1),paint);
			canvas.drawRect(0,getBounds().height()-dp(1),
				getBounds().width(),getBounds().height(),paint);
		}
		@Override public int getOpacity() {
			return PixelFormat.TRANSLUCENT; }
		@Override public void setAlpha(int alpha) {}
		@Override public void setColorFilter(ColorFilter filter) {}
	}

	/**
	 * Selectable values are stacked under their title on screens narrower than 540 dp, so long ids
	 * get the full width; for example, a 411 dp wide phone stacks them.
	 */
	private void fact(String title,String value,boolean selectable) {
		boolean stacked=selectable && getResources()
			.getDisplayMetrics().widthPixels/
			getResources().getDisplayMetrics().density<540;
		LinearLayout row=new LinearLayout(activity);
		row.setOrientation(stacked ? LinearLayout.VERTICAL :
			LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.TOP);
		row.addView(text(title,13,400,muted,18.85f),
			new LinearLayout.LayoutParams(stacked ? -1 : 0,-2,
				stacked ? 0 : 1));
		TextView detail=text(value,selectable ? 13 : 14,400,strong,
			selectable ? 18.85f : 21);
		detail.setTextIsSelectable(true);
		if(!stacked) detail.setGravity(Gravity.END);
		LinearLayout.LayoutParams detailLayout=
			new LinearLayout.LayoutParams(stacked ? -1 : -2,-2);
		if(stacked) detailLayout.topMargin=dp(3);
		else detailLayout.leftMargin=dp(12);
		row.addView(detail,detailLayout);
		add(body,row,8);
	}

	/**
	 * Expand row whose chevron turns 90 degrees when open.
	 */
	private void menu(String title,String key,boolean open,
			Runnable action) {
		LinearLayout row=row();
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dp(44));
		row.addView(text(title,14,650,strong,20),
			new LinearLayout.LayoutParams(0,-2,1));
		FrameLayout chevron=icon("no1_home_chevron_right",muted);
		chevron.setRotation(open ? 90 : 0);
		row.addView(chevron,new LinearLayout.LayoutParams(dp(20),dp(20)));
		bind(row,key,title,action);
		add(body,row,0);
	}

	/**
	 * Overrides the enabled state set by bind(): while locked, only "retry" stays enabled.
	 */
	private TextView button(LinearLayout parent,String label,String key,
			boolean primary,Runnable action) {
		TextView view=buttonStyle(label,primary);
		bind(view,key,label,action);
		view.setEnabled(!locked() || key.equals("retry"));
		add(parent,view,12);
		return view;
	}

	/**
	 * A 999 dp radius makes a pill. Primary buttons are yellow with dark text and no stroke; the
	 * others use the page colour with a line stroke.
	 */
	private TextView buttonStyle(String label,boolean primary) {
		TextView view=text(label,14,650,primary ?
			Color.rgb(30,35,41) : strong,18.9f);
		view.setMinHeight(dp(primary ? 48 : 44));
		view.setMinWidth(dp(44));
		view.setGravity(Gravity.CENTER);
		view.setPadding(dp(14),dp(8),dp(14),dp(8));
		view.setBackground(shape(primary ? yellow : background,
			primary ? 0 : line,999));
		return view;
	}

	private void divider() {
		View rule=new View(activity);
		rule.setBackgroundColor(line);
		LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(
			-1,dp(1));
		layout.topMargin=dp(20);
		layout.bottomMargin=dp(16);
		body.addView(rule,layout);
	}

	/**
	 * The first view in the body gets no top margin, so content starts flush with the body
	 * padding.
	 */
	private void heading(String value) {
		TextView view=text(value,16,680,strong,22.4f);
		if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
		add(body,view,body.getChildCount()==0 ? 0 : 12);
	}

	private void label(String value) {
		add(body,text(value,13,400,muted,18.85f),12);
	}

	private void note(String value) {
		if(!value.isEmpty()) add(body,text(value,13,400,muted,18.85f),12);
	}

	private void retry() {
		button(body,copy("重试","Retry"),"retry",false,
			()->load(false));
	}

	/**
	 * Every label uses the bundled font at the given weight, with font padding removed and the
	 * line height applied through FontText.
	 */
	private TextView text(String value,float size,int weight,int color,
			float line) {
		NativeAccountScreen.FontText view=
			new NativeAccountScreen.FontText(activity);
		view.setText(value);
		view.setTextSize(size);
		view.setTypeface(font);
		view.setFontVariationSettings("'wght' "+weight);
		view.setTextColor(color);
		view.setIncludeFontPadding(false);
		view.lineHeight(line);
		view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
		return view;
	}

	private void add(LinearLayout parent,View child,int topDp) {
		LinearLayout.LayoutParams layout=
			new LinearLayout.LayoutParams(-1,-2);
		layout.topMargin=dp(topDp);
		parent.addView(child,layout);
	}

	private LinearLayout column() {
		LinearLayout view=new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		return view;
	}

	/**
	 * The drawable is looked up by name at runtime and hidden from accessibility, since its parent
	 * carries the description.
	 */
	private FrameLayout icon(String name,int color) {
		FrameLayout container=new FrameLayout(activity);
		android.widget.ImageView image=new android.widget.ImageView(activity);
		image.setImageResource(getResources().getIdentifier(name,"drawable",activity.getPackageName()));
		image.setColorFilter(color);
		image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
		image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		container.addView(image,new FrameLayout.LayoutParams(dp(20),dp(20),Gravity.CENTER));
		return container;
	}

	private LinearLayout row() {
		LinearLayout view=new LinearLayout(activity);
		view.setOrientation(LinearLayout.HORIZONTAL);
		return view;
	}

	/**
	 * Recursive, because enabling a container does not enable its children.
	 */
	private void enabled(View view,boolean value) {
		view.setEnabled(value);
		if(view instanceof ViewGroup) {
			ViewGroup group=(ViewGroup)view;
			for(int index=0;index<group.getChildCount();index++)
				enabled(group.getChildAt(index),value);
		}
	}

	/**
	 * When system animations are off, durations become 0 and transitions jump straight to their
	 * end.
	 */
	private boolean motion() {
		return ValueAnimator.areAnimatorsEnabled();
	}

	/**
	 * Draws a 1 dp line along the bottom edge of a list row.
	 */
	private final class Rule extends Drawable {
		final Paint paint=new Paint();
		@Override public void draw(Canvas canvas) {
			paint.setColor(line);
			canvas.drawRect(0,getBounds().height()-dp(1),
				getBounds().width(),getBounds().height(),paint);
		}
		@Override public void setAlpha(int alpha) {}
		@Override public void setColorFilter(ColorFilter filter) {}
		@Override public int getOpacity() {
			return PixelFormat.TRANSLUCENT; }
	}

	/**
	 * Caps the measured width at 720 dp and keeps the measure mode, so content stays readable on
	 * wide screens.
	 */
	private final class Bounded extends LinearLayout {
		Bounded() { super(activity); }
		@Override protected void onMeasure(int widthSpec,int heightSpec) {
			if(MeasureSpec.getSize(widthSpec)>dp(720))
				widthSpec=MeasureSpec.makeMeasureSpec(dp(720),
					MeasureSpec.getMode(widthSpec));
			super.onMeasure(widthSpec,heightSpec);
		}
	}

	/**
	 * A stroke value of 0 means no border.
	 */
	private GradientDrawable shape(int fill,int stroke,int radiusDp) {
		GradientDrawable shape=new GradientDrawable();
		shape.setColor(fill);
		shape.setCornerRadius(dp(radiusDp));
		if(stroke!=0) shape.setStroke(dp(1),stroke);
		return shape;
	}

	/**
	 * Any status not listed, including "expired", is labelled as expired.
	 */
	private String stateName(String status) {
		return copy(status.equals("published") ? "待接受" :
				status.equals("accepted") ? "已接受" :
				status.equals("withdrawn") ? "已撤回" :
				status.equals("rejected") ? "已拒绝" : "已过期",
			status.equals("published") ? "Awaiting acceptance" :
				status.equals("accepted") ? "Accepted" :
				status.equals("withdrawn") ? "Withdrawn" :
				status.equals("rejected") ? "Declined" : "Expired");
	}

	/**
	 * Maps error codes to messages. Both "expired" and "sign_in_required" ask the user to sign in
	 * again; null or unknown codes fall back to a generic message that the result is unconfirmed.
	 */
	private String error(String code) {
		String value=code==null ? "" : code;
		return copy(value.equals("revision_conflict") ?
				"报价或商品版本已更新。请核对当前版本。" :
				value.equals("quote_expired") ?
				"报价已过期。请在聊天中联系卖方获取新报价。" :
				value.equals("offer_unavailable") ?
				"该报价关联的商品暂不可用。" :
				value.equals("conversation_unavailable") ?
				"这段会话暂不能进行报价操作。" :
				value.equals("invalid_expiry") ?
				"请选择一个未来的有效期。" :
				value.equals("invalid_amount") ?
				"请输入大于 0 的美元金额，最多两位小数。" :
				value.equals("invalid_scope") ?
				"请填写报价范围，最多 1000 个字符。" :
				value.equals("invalid_delivery") ?
				"请填写交付约定，最多 500 个字符。" :
				value.equals("invalid_transition") ?
				"报价状态已变更。请核对当前状态。" :
				value.equals("expired") ||
				value.equals("sign_in_required") ?
				"会话已失效，请重新登录。" :
				"操作结果暂未确认，请重试。",
			value.equals("revision_conflict") ?
				"The quote or product has changed. Review the current version." :
				value.equals("quote_expired") ?
				"This quote has expired. Ask the seller for a new quote in chat." :
				value.equals("offer_unavailable") ?
				"The product for this quote is unavailable." :
				value.equals("conversation_unavailable") ?
				"Quote actions are unavailable for this conversation." :
				value.equals("invalid_expiry") ?
				"Choose an expiration time in the future." :
				value.equals("invalid_amount") ?
				"Enter a positive USD amount with up to two decimal places." :
				value.equals("invalid_scope") ?
				"Enter the scope using up to 1,000 characters." :
				value.equals("invalid_delivery") ?
				"Enter delivery terms using up to 500 characters." :
				value.equals("invalid_transition") ?
				"The quote status changed. Review its current state." :
				value.equals("expired") ||
				value.equals("sign_in_required") ?
				"Session expired. Sign in again." :
				"The result could not be confirmed. Try again.");
	}

	private String copy(String chinese,String english) {
		return route.chinese ? chinese : english;
	}

	/**
	 * Formats a medium date and short time in the route's language and the device time zone,
	 * followed by the zone's short name for that moment, taking daylight saving into account.
	 */
	private String date(long millis) {
		java.util.Locale language = route.chinese
				? java.util.Locale.CHINA : java.util.Locale.US;
		java.util.Date moment = new java.util.Date(millis);
		TimeZone zone = TimeZone.getDefault();
		return java.text.DateFormat.getDateTimeInstance(
				java.text.DateFormat.MEDIUM,
				java.text.DateFormat.SHORT,
				language).format(moment) +
			" " + zone.getDisplayName(zone.inDaylightTime(moment),
				TimeZone.SHORT, language);
	}

	/**
	 * Converts dp to whole pixels with rounding; for example, 12 dp at density 2.625 gives 31.5,
	 * which rounds to 32.
	 */
	private int dp(float value) {
		return Math.round(value*
			getResources().getDisplayMetrics().density);
	}

	/**
	 * Each notice removes any tap-to-retry handler, so that handler lasts only until the next
	 * message.
	 */
	private void notice(String message) {
		feedback.setText(message);
		feedback.setVisibility(message.isEmpty() ? GONE : VISIBLE);
		feedback.setOnClickListener(null);
	}

	/**
	 * Reads the WebView cookie for the session path on origin, or "" if there is none. Many checks
	 * compare against it to detect a sign-out or a switch of account.
	 */
	private String cookie() {
		String value=CookieManager.getInstance()
			.getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
		return value==null ? "" : value;
	}

	/**
	 * Form contents kept as raw strings. from() fills it from a quote being revised and converts
	 * its expiry to the picker's local format.
	 */
	static final class Draft {
		String target="", amount="", scope="", delivery="", expiry="";
		void from(NativeQuotesData.Quote quote) {
			target=quote.publicationId;
			amount=quote.amount;
			scope=quote.scope;
			delivery=quote.delivery;
			expiry=NativeQuotesData.localTime(quote.expiresAt);
		}
	}

	/**
	 * A request kept unchanged so it can be resent. busy and unknown are set from the main thread.
	 */
	static final class Attempt {
		final NativeContactScreen.Identity owner;
		final String path, method, action, quote, conversation,
			publication, body;
		final long expectedVersion;
		volatile boolean busy, unknown;

		Attempt(NativeContactScreen.Identity owner,String path,
				String method,JSONObject body,String action,String quote,
				String conversation,String publication,long expectedVersion)
				throws JSONException {
			this.owner=owner;
			this.path=path;
			this.method=method;
			this.action=action;
			this.quote=quote;
			this.conversation=conversation;
			this.publication=publication;
			this.expectedVersion=expectedVersion;
			// The body is copied through a string round trip and given a requestId made once, so
			// every retry sends identical content and the caller's object is not changed.
			this.body=new JSONObject(body.toString())
				.put("requestId",UUID.randomUUID().toString()).toString();
		}
	}

	/**
	 * Per-user screen state that can pass from one screen instance to another. owner ties it to
	 * one identity, and changed lets a finishing write tell whichever screen is attached.
	 */
	static final class Memory {
		String route="", notice="", focus="", navigateAction="",
			navigateId="";
		double scroll;
		boolean loaded, targetsLoaded, formOpen, editing,
			historyOpen, backPending;
		long blockedVersion=-1;
		Runnable changed;
		NativeContactScreen.Identity owner;
		final List<NativeQuotesData.Quote> rows=new ArrayList<>();
		final Map<String,NativeQuotesData.Target> targets=
			new LinkedHashMap<>();
		Draft composer=new Draft(), editor=new Draft();
		String next, targetNext;
		NativeQuotesData.Quote editBase, current;
		NativeQuotesData.Target editProduct;
		Attempt attempt;
		/**
		 * With no owner bound it matches nothing, so a cleared Memory never looks like it belongs
		 * to any identity.
		 */
		boolean matches(NativeContactScreen.Identity candidate) {
			return owner!=null && owner.same(candidate);
		}
		/**
		 * Binding a different identity wipes everything first; binding the same one keeps drafts
		 * and any pending attempt.
		 */
		void bind(NativeContactScreen.Identity candidate) {
			if(!matches(candidate)) {
				clear();
				owner=candidate;
			}
		}
		/**
		 * Drops all user data, including the owner and any held attempt, but keeps the changed
		 * hook.
		 */
		void clear() {
			owner=null;
			route=notice=focus=navigateAction=navigateId="";
			scroll=0;
			loaded=targetsLoaded=formOpen=editing=
				historyOpen=backPending=false;
			blockedVersion=-1;
			rows.clear();
			targets.clear();
			composer=new Draft();
			editor=new Draft();
			next=targetNext=null;
			editBase=current=null;
			editProduct=null;
			attempt=null;
		}
	}
}
