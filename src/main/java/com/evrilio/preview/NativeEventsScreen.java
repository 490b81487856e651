/*
 * Renders a public events feed as a native Android panel in one of three route modes: a tabbed and
 * filterable event list, one event's detail, or a per-city page, all inside a header, a scrolling
 * body and a footer notice line. Activation reads the session on a worker pool, binds the retained
 * Memory to the origin, cookie, account and session, applies any carried state once, and then
 * calls load to fetch the publication snapshot and redraw. Each JSON result is posted back to the
 * UI thread and dropped unless the generation number it captured still matches; pause, close,
 * awaitReturn and cookie changes all bump that number. The host Listener receives state snapshots
 * through publishState and navigation requests through action. The host then drives the return
 * sequence through awaitReturn, returnKept or returnFailed, and finishReturn.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeEventsScreen extends FrameLayout implements NativePrimaryPanel {
  /**
   * Byte cap that cover passes to readBytes for each image download, 4 MiB. A body that would pass
   * it aborts that candidate with an IOException, and the next candidate is tried.
   */
  private static final int BACKGROUND_BYTES = 4 * 1024 * 1024;

	/**
	 * Decoded cover bitmap kept in Memory.photos. city is true when the bitmap came from the city
	 * artwork fallback rather than the poster, and paintPhoto then changes the scale type and adds
	 * a caption.
	 */
	static final class Photo {
		final Bitmap bitmap;
		final boolean city;

		Photo(Bitmap bitmap, boolean city) {
			this.bitmap = bitmap;
			this.city = city;
		}
	}

	/**
	 * State that outlives one screen instance: retain hands it to the host, and the constructor
	 * reuses a passed instance. readIdentity wipes it when ownerScope no longer equals the
	 * identity binding, and resets scroll, focus and link disclosure when the route key changes.
	 */
	static final class Memory {
		/**
		 * True only after the latest load produced a snapshot. A failed load sets it false even
		 * though the older snapshot stays in place.
		 */
		boolean ready;
		NativeEventsData.Snapshot snapshot;
		String ownerScope = "";
		String route = "";
		/**
		 * One of the three tab keys built by list: in-person, online or nomad.
		 */
		String section = "in-person";
		/**
		 * Holds "all" or a day count as text ("7" or "30") picked in choosePeriod. list parses it
		 * with Long.parseLong, and each of the two tabs keeps its own value.
		 */
		String inPersonPeriod = "all";
		String onlinePeriod = "all";
		String cityFilter = "all";
		/**
		 * Empty means not yet chosen; readIdentity and clearPrivate fill it from route.chinese.
		 */
		String readerLanguage = "";
		String focus = "";
		/**
		 * Scroll offset in dp, not pixels, so it holds across density changes; restorePosition
		 * converts it back with the current density.
		 */
		double scroll;
		boolean linksExpanded;
		/**
		 * Per-event reading language keyed by event id. In summary it takes precedence over
		 * readerLanguage.
		 */
		final Map<String, String> readers = new LinkedHashMap<>();
		// Access-ordered cache that keeps the 40 most recently used photos.
		final Map<String, Photo> photos = new LinkedHashMap<String, Photo>(40, .75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Photo> eldest) {
				return size() > 40;
			}
		};

		/**
		 * Resets every field to its initial value, ownerScope and route included. readIdentity
		 * sets ownerScope again right after calling this, and clearPrivate refills readerLanguage.
		 */
		void clear() {
			ownerScope = "";
			route = "";
			snapshot = null;
			ready = false;
			section = "in-person";
			inPersonPeriod = "all";
			onlinePeriod = "all";
			cityFilter = "all";
			readerLanguage = "";
			readers.clear();
			photos.clear();
			focus = "";
			scroll = 0;
			linksExpanded = false;
		}
	}

	/**
	 * Host callbacks. state receives the full stateDetail after each user-visible change. returned
	 * receives the same fields plus an action name and its arguments when the screen asks to
	 * navigate.
	 */
	interface Listener {
		void state(JSONObject detail);

		void returned(JSONObject detail);
	}

  private final Activity activity;
  private final Uri origin;
  final NativeEventsRoute route;
  private final Memory memory;
  private final Listener listener;
  private final Typeface font;
  private final int background;
  private final int strong;
  private final int muted;
  private final int line;
  private final int yellow = Color.rgb(252, 213, 53);
  /**
   * Focusable controls by key, filled by bind. draw forgets every key except "back", because the
   * header button is built once in the constructor. restorePosition looks keys up here to move
   * focus back.
   */
  private final Map<String, View> controls = new LinkedHashMap<>();
  /**
   * Frames waiting on an image download, keyed by the cache key. A key that is present means a
   * download is in flight, so cover queues further frames instead of starting another request.
   */
  private final Map<String, List<FrameLayout>> photoWaiters = new LinkedHashMap<>();
  /**
   * JSON requests run on network and image downloads run on images, so slow images do not occupy
   * the threads that session and feed reads need.
   */
  private final ExecutorService network = Executors.newFixedThreadPool(3);
  private final ExecutorService images = Executors.newFixedThreadPool(2);
  /**
   * Open connections from both pools, kept so disconnect can abort them from the UI thread. The
   * set is concurrent because workers add and remove entries while the UI thread iterates.
   */
  private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Volatile because worker threads read it in readBytes and in the image loop while close sets it
   * on the UI thread.
   */
  private volatile boolean closed;
  /**
   * Carried state applied at most once, on the first successful identity result. While it is
   * non-null, publishState stays silent so the host's copy is not overwritten with defaults before
   * it is applied.
   */
  private NativeEventsData.State restore;
  /**
   * Bumped by pause, close, awaitReturn and clearPrivate. Each JSON task captures it, and its
   * posted result is ignored once the value has moved on.
   */
  private int generation;
  private boolean foreground = true;
  private boolean active;
  private boolean identityReady;
  private boolean loading;
  private boolean identityLoading;
  private boolean restoring;
  private boolean returning;
  /**
   * True from finishReturn until returnKept or returnFailed. While set, action and bound clicks do
   * nothing during the exit animation.
   */
  private boolean settling;
  /**
   * backgroundAcknowledged is set when the host calls backgroundRefreshed. backgroundReady turns
   * true only when that acknowledgement and an identity for the current cookie coexist; the screen
   * then becomes transparent and the swipe-back drag is allowed.
   */
  private boolean backgroundAcknowledged;
  private boolean backgroundReady;
  private boolean feedbackAvailable;
  private boolean linkPending;
  private NativeContactScreen.Identity actor;
  private AlertDialog dialog;
  /**
   * Current scroll position in dp, the value published as "scroll".
   */
  private double offset;
  /**
   * Key of the last focused or clicked control. It is published, and restorePosition focuses the
   * matching control again.
   */
  private String focus = "";
  /**
   * "unavailable" after a failed load, otherwise empty. draw shows a retry row while it is set.
   */
  private String problem = "";
  private final DragPage page;
  private final ScrollView scroll;
  private final LinearLayout body;
  private final TextView footer;
  /**
   * Kept in fields so removeCallbacks cancels exactly the instance that was posted.
   */
  private final Runnable poll = this::poll;
  private final Runnable publish = this::publishState;

  /**
   * Builds the fixed chrome once: header, scrolling body and footer. Later, draw rebuilds only the
   * body's children. No request starts until activate.
   */
  NativeEventsScreen(Activity context, Uri verifiedOrigin, NativeEventsRoute target, NativeEventsData.State carried,
      Memory retained, Listener changed) {
    super(context);
    activity = context;
    origin = verifiedOrigin;
    route = target;
    restore = carried;
    listener = changed;
    memory = retained == null ? new Memory() : retained;
    // The Inter font is loaded from assets each time a screen is constructed.
    font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
    // route.light picks between the two palettes used for the background, text and divider
    // colours.
    background = Color.parseColor(target.light ? "#ffffff" : "#181a20");
    strong = Color.parseColor(target.light ? "#1e2329" : "#ffffff");
    muted = Color.parseColor(target.light ? "#667080" : "#969eac");
    line = Color.parseColor(target.light ? "#eaecef" : "#303743");
    setBackgroundColor(background);
    page = new DragPage();
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(background);
    addView(page, new FrameLayout.LayoutParams(-1, -1));
    Bounded header = new Bounded();
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setMinimumHeight(dp(52));
    header.setPadding(dp(10), 0, dp(10), 0);
    // The header back button is bound under key "back", which draw keeps in controls across
    // redraws.
    FrameLayout back = icon("no1_thread_main_back", 20);
    bind(back, "back", copy("返回", "Back"), () -> action("back", null, null, null));
    header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
    // C62 and C63 have fixed titles. Any other page is treated as a city page and titled from
    // route.city.
    String title = target.page.equals("C62") ? copy("全球 Web3 活动", "Global Web3 Events")
        : target.page.equals("C63") ? copy("活动详情", "Event Details") : cityName(target.city);
    TextView heading = text(title, 17, 700, strong, 21.25f);
    heading.setGravity(Gravity.CENTER);
    if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
    titleParams.setMargins(dp(6), 0, dp(6), 0);
    header.addView(heading, titleParams);
    // An empty 44 dp spacer matches the back button's width so the title stays centred.
    header.addView(new View(activity), new LinearLayout.LayoutParams(dp(44), 1));
    page.addView(header, new LinearLayout.LayoutParams(-1, -2));
    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    // The body is a Bounded layout, capped at 480 dp wide and centred inside the scroll view.
    body = new Bounded();
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(12), dp(16), dp(24));
    FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(-1, -2);
    bodyParams.gravity = Gravity.CENTER_HORIZONTAL;
    scroll.addView(body, bodyParams);
    // Zero height with weight 1 lets the scroll view fill the space between the header and the
    // footer.
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    footer = text("", 13, 400, muted, 19.5f);
    // The footer is a polite live region, so notice text is announced without stealing focus.
    footer.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    footer.setPadding(dp(16), dp(8), dp(16), dp(12));
    footer.setVisibility(GONE);
    page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    // Records the offset in dp and debounces publishState by 120 ms. Scroll changes while a
    // restore is pending are ignored, so a programmatic jump is not reported as the user's
    // position.
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      if (restoring) {
        return;
      }
      // Example: y = 300 px at density 2.0 gives an offset of 150.0 dp.
      offset = (double) y / getResources().getDisplayMetrics().density;
      memory.scroll = offset;
      removeCallbacks(publish);
      postDelayed(publish, 120);
    });
    // Any touch down cancels a pending restore. Returning true while returning consumes the touch,
    // so the content cannot be scrolled during a return.
    scroll.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        restoring = false;
      }
      return returning;
    });
    // The first draw uses whatever the retained Memory holds; a fresh Memory shows only the
    // loading row.
    draw();
  }

  /**
   * Returns the live Memory object itself, so the host sees later changes.
   */
  public Memory retain() {
	    return memory;
	  }

  /**
   * Runs once per screen. It starts the identity read and the 15 s poll chain, which poll keeps
   * reposting.
   */
  public void activate() {
    if (closed || active) {
      return;
    }
    active = true;
    readIdentity();
    postDelayed(poll, 15000);
  }

  /**
   * Sets foreground even when it then returns early. Otherwise it restarts the poll timer from now
   * and reads the identity again.
   */
  public void refresh() {
    foreground = true;
    if (closed || !active || returning) {
      return;
    }
    removeCallbacks(poll);
    postDelayed(poll, 15000);
    readIdentity();
  }

  /**
   * Drops in-flight work by bumping generation and aborting connections. The loading flags are
   * cleared here because the results that would clear them will now be ignored. The opaque
   * background comes back, so the host must acknowledge it again before transparency and dragging
   * return.
   */
  public void pause() {
    foreground = false;
    generation++;
    loading = identityLoading = linkPending = false;
    backgroundReady = false;
    backgroundAcknowledged = false;
    setBackgroundColor(background);
    removeCallbacks(poll);
    disconnect();
    dismiss();
    page.animate().cancel();
    page.setTranslationX(0);
    photoWaiters.clear();
    publishState();
  }

  /**
   * One-way teardown; afterwards every entry point returns early.
   */
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    generation++;
    removeCallbacks(poll);
    removeCallbacks(publish);
    disconnect();
    dismiss();
    // shutdownNow interrupts the workers, which readBytes notices between chunks.
    network.shutdownNow();
    images.shutdownNow();
    photoWaiters.clear();
    actor = null;
    restore = null;
    body.removeAllViews();
  }

  /**
   * After the shared text metrics refresh, reflow relays the page while keeping the scroll
   * position.
   */
  public void fontScaleChanged() {
    NativeAccountScreen.refreshTextMetrics(this);
    reflow();
  }

  /**
   * Captures the scroll position before the layout pass and restores it on the next frame, since a
   * relayout can change the content height and shift the position.
   */
  public void reflow() {
    int y = scroll.getScrollY();
    page.requestLayout();
    scroll.post(() -> {
      if (!closed) {
        scroll.scrollTo(0, y);
      }
    });
  }

  /**
   * Always consumes the back press. An open picker is closed first. While a return is pending, it
   * asks the host to refresh instead of requesting back again.
   */
  public boolean back() {
    if (dialog != null) {
      dismiss();
      return true;
    }
    action(returning ? "refresh" : "back", null, null, null);
    return true;
  }

  /**
   * Freezes the screen while the host prepares the destination: it cancels requests, closes any
   * dialog, disables the body and shows a notice. Bumping generation discards any result still in
   * flight.
   */
  public void awaitReturn(String carried) {
    returning = true;
    generation++;
    linkPending = false;
    loading = false;
    identityLoading = false;
    disconnect();
    dismiss();
    enabled(body, false);
    notice(copy("正在准备页面…", "Preparing page…"));
  }

  /**
   * The host kept this screen. The whole page is re-enabled, and identity is read again because
   * awaitReturn cancelled the pending loads.
   */
  public void returnKept() {
    if (closed) {
      return;
    }
    settling = false;
    returning = false;
    page.setTranslationX(0);
    enabled(page, true);
    notice("");
    readIdentity();
  }

  /**
   * Like returnKept, but it leaves a tappable footer that runs the host's retry callback.
   */
  public void returnFailed(Runnable retry) {
    if (closed) {
      return;
    }
    settling = false;
    returning = false;
    enabled(page, true);
    notice(copy("暂时无法打开，点击重试。", "Could not open the page. Tap to retry."));
    footer.setOnClickListener(view -> retry.run());
    footer.setClickable(true);
    footer.setFocusable(true);
    readIdentity();
  }

  /**
   * Slides the whole screen off with the exit animation.
   */
  public void finishReturn(boolean kept, Runnable complete) {
    settling = true;
    page.animate().cancel();
    // The page's drag offset is moved into the screen's own translation first, so the animation
    // starts from where the finger left the page.
    setTranslationX(getTranslationX() + page.getTranslationX());
    page.setTranslationX(0);
    // A kept screen slides left by its width, otherwise right. The duration is 0 when system
    // animations are off, so complete then runs almost at once.
    animate().translationX(kept ? -getWidth() : getWidth()).setDuration(motion() ? 220 : 0).withEndAction(complete)
        .start();
  }

  /**
   * The host reports that the content behind the screen is ready; transparency still waits for a
   * matching identity.
   */
  public void backgroundRefreshed() {
    backgroundAcknowledged = true;
    exposeBackground();
  }

  /**
   * Turns the screen transparent only while the identity was read for the cookie the WebView holds
   * now. pause and clearPrivate restore the opaque colour.
   */
  private void exposeBackground() {
    if (closed || returning || !backgroundAcknowledged || !identityReady || actor == null
        || !actor.cookie.equals(cookie())) {
      return;
    }
    backgroundReady = true;
    setBackgroundColor(Color.TRANSPARENT);
  }

  /**
   * Identity key stored as Memory.ownerScope. A change in origin, cookie, account or session makes
   * readIdentity wipe the retained state.
   */
  private String binding(NativeContactScreen.Identity value) {
	    return origin.toString() + "|" + value.cookie + "|" + value.account + "|" + value.session;
	  }

  /**
   * Reposts itself every 15 s while in the foreground. It stops when paused, closed or returning,
   * and refresh or activate start it again.
   */
  private void poll() {
    if (closed || !foreground || returning) {
      return;
    }
    readIdentity();
    postDelayed(poll, 15000);
  }

  /**
   * Reads the session on the network pool. identityLoading prevents overlapping reads. If the
   * cookie changed since the current actor was set, private state is wiped before the request goes
   * out.
   */
  private void readIdentity() {
    if (closed || !foreground || returning || identityLoading) {
      return;
    }
    // The cookie is captured on the UI thread. json checks it against the live cookie both before
    // connecting and after reading.
    String requestCookie = cookie();
    if (actor != null && !actor.cookie.equals(requestCookie)) {
      clearPrivate();
    }
    identityLoading = true;
    int token = generation;
    network.execute(() -> {
      NativeContactScreen.Identity nextActor = null;
    	boolean nextFeedback = false;
    	try {
    		JSONObject value = json("/api/ops/session", requestCookie);
    		nextActor = NativeContactScreen.Identity.parse(value, requestCookie);
    		// A missing features array throws after nextActor is already set, so the identity is
    		// still used with feedback turned off.
    		JSONArray features = value.getJSONArray("features");
    		boolean publications = false;
    		boolean feedback = false;
    		for (int i = 0; i < features.length(); i++) {
    			publications |= features.getString(i).equals("eventPublications");
    			feedback |= features.getString(i).equals("eventFeedback");
    		}
    		// Feedback links appear only when both the publications and the feedback features are
    		// listed.
    		nextFeedback = publications && feedback;
    	} catch (IOException | JSONException ignore) {
    	}
      NativeContactScreen.Identity resolved = nextActor;
      boolean resolvedFeedback = nextFeedback;
      // Applies the result on the UI thread. When the token is stale, identityLoading was already
      // cleared by whichever call bumped generation.
      post(() -> {
        if (closed || !foreground || returning || token != generation) {
          return;
        }
        identityLoading = false;
        // The cookie changed during the request: private state is wiped and the read restarts with
        // the new cookie.
        if (!requestCookie.equals(cookie())) {
          clearPrivate();
          readIdentity();
          return;
        }
        // A session failure still loads the public feed, since that request sends no cookie.
        if (resolved == null) {
          notice(copy("暂时无法确认账号状态。", "Could not verify the account state."));
          load();
          return;
        }
	        String binding = binding(resolved);
	        // reset forces a full redraw on the first identity after construction or clearPrivate,
	        // and whenever the binding differs from the retained owner.
	        boolean reset = !identityReady;
	        actor = resolved;
	        identityReady = true;
          feedbackAvailable = resolvedFeedback;
	        if (!memory.ownerScope.equals(binding)) {
	          memory.clear();
	          memory.ownerScope = binding;
	          reset = true;
	        }
	        // Example: page C62 with no event id and no city gives the key "C62::". Any part that
	        // differs counts as a new route.
	        String routeKey = route.page + ":" + route.eventId + ":" + route.city;
	        if (!memory.route.equals(routeKey)) {
	          memory.route = routeKey;
	          memory.scroll = 0;
          	memory.focus = "";
          	memory.linksExpanded = false;
	        }
        // Filled only when empty, so a retained or restored choice is kept.
        if (memory.readerLanguage.isEmpty()) {
          memory.readerLanguage = route.chinese ? "zh" : "en";
        }
        // Carried state is applied only if it matches the resolved identity, and it is dropped
        // either way, so it is used at most once. Setting restoring holds back publishState until
        // restorePosition has placed the view.
        if (restore != null) {
          if (restore.matches(resolved)) {
            memory.section = restore.section;
	           memory.inPersonPeriod = restore.inPersonPeriod;
	           memory.onlinePeriod = restore.onlinePeriod;
            memory.cityFilter = restore.cityFilter;
            memory.readerLanguage = restore.readerLanguage;
            memory.focus = restore.focus;
            memory.scroll = restore.scroll;
            restoring = true;
            // On a detail route, the carried language also becomes this event's own reading
            // choice.
            if (!route.eventId.isEmpty()) {
              memory.readers.put(route.eventId, restore.readerLanguage);
            }
          }
          restore = null;
        }
        focus = memory.focus;
        offset = memory.scroll;
        // When the identity was already in place and unchanged, the existing views stay, and load
        // decides whether a redraw is needed.
        if (reset) {
          draw();
          restorePosition();
        }
        exposeBackground();
        load();
      });
    });
  }

  /**
   * Wipes everything tied to the previous account and redraws without it. The generation bump
   * discards any result still in flight.
   */
  private void clearPrivate() {
    generation++;
    actor = null;
    identityReady = false;
    feedbackAvailable = false;
    loading = false;
    identityLoading = false;
    linkPending = false;
    restore = null;
    restoring = false;
    memory.clear();
    memory.readerLanguage = route.chinese ? "zh" : "en";
    focus = "";
    offset = 0;
    backgroundReady = false;
    backgroundAcknowledged = false;
    setBackgroundColor(background);
    photoWaiters.clear();
    draw();
  }

  /**
   * Fetches the public snapshot without a cookie. The owner scope is captured so a result that
   * arrives after the binding changed is discarded and the load repeats.
   */
  private void load() {
    if (closed || !foreground || returning || loading) {
      return;
    }
    loading = true;
    int token = generation;
    String owner = memory.ownerScope;
    // The loading row is drawn only when there is no snapshot to show yet.
    if (memory.snapshot == null) {
      draw();
    }
    network.execute(() -> {
      NativeEventsData.Snapshot value = null;
      try {
        value = new NativeEventsData.Snapshot(json("/api/ops/event-publications/public", null));
      } catch (IOException | JSONException ignore) {
      }
      NativeEventsData.Snapshot loaded = value;
      post(() -> {
        if (closed || !foreground || returning || token != generation) {
          return;
        }
        loading = false;
        // The binding changed while loading. This starts again, which is possible because loading
        // was reset just above.
        if (!owner.equals(memory.ownerScope)) {
          load();
          return;
        }
        // Redraw decision. On success it redraws if the previous load had failed, no snapshot was
        // held, or the signature differs; on failure it starts from the previous ready value.
        // Example: previously ready and the same signature gives false, so the views stay unless
        // the body is empty.
        boolean changed = memory.ready;
        if (loaded != null) {
          changed = !changed || memory.snapshot == null || !memory.snapshot.signature.equals(loaded.signature);
        }
        memory.ready = loaded != null;
        if (loaded != null) {
          memory.snapshot = loaded;
          problem = "";
        } else {
          problem = "unavailable";
        }
        // A failure always redraws so the retry row appears.
        if (changed || body.getChildCount() == 0 || !problem.isEmpty()) {
          draw();
        }
        // Called after loading clears, because restorePosition waits for loaded data.
        restorePosition();
        publishState();
      });
    });
  }

  /**
   * On a detail route, an empty eventId means the snapshot's highlighted event, otherwise a lookup
   * by id. Returns null when there is no snapshot or no match.
   */
  private NativeEventsData.Event selected() {
    if (memory.snapshot == null) {
      return null;
    }
    return route.eventId.isEmpty() ? memory.snapshot.highlighted() : memory.snapshot.find(route.eventId);
  }

  /**
   * Rebuilds the body from Memory on each call. Every control except back is forgotten and
   * registered again by bind. The scroll position is captured first and put back on the next
   * frame, unless a restore is pending, in which case restorePosition places it.
   */
  private void draw() {
    if (closed || returning) {
      return;
    }
    int y = scroll.getScrollY();
    body.removeAllViews();
    // Iterates over a copy of the keys, since removing from the map while looping over it directly
    // would fail.
    for (String key : new ArrayList<>(controls.keySet())) {
      if (!key.equals("back")) {
        controls.remove(key);
      }
    }
    // The loading or failure row goes at the top, above the page content.
    if (!memory.ready) {
      LinearLayout loadingRow = new LinearLayout(activity);
      loadingRow.setGravity(Gravity.CENTER_VERTICAL);
      TextView loadingText = text(
          copy(problem.equals("unavailable") ? "暂时无法更新活动，请重试。" : "正在读取活动…",
              problem.equals("unavailable") ? "Could not refresh events. Try again." : "Loading events…"),
          12, 400, muted, 16.2f);
      loadingText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      loadingRow.addView(loadingText, new LinearLayout.LayoutParams(0, -2, 1));
      if (problem.equals("unavailable")) {
        TextView retry = button(copy("重试", "Retry"), false);
        bind(retry, "retry", retry.getText().toString(), this::load);
        loadingRow.addView(retry, new LinearLayout.LayoutParams(-2, -2));
      }
      add(body, loadingRow, 0);
    }
    // Page dispatch: C62 draws the list, C63 the detail, and any other page the city view.
    if (route.page.equals("C62")) {
      list();
    } else if (route.page.equals("C63")) {
      NativeEventsData.Event event = selected();
      if (event != null) {
        detail(event);
      } else if (memory.ready) {
        note(copy("这场活动暂不可用。", "This event is unavailable."), 12);
      }
    } else {
      city();
    }
    // During a restore, restorePosition below places the view, so the captured position is not
    // reapplied.
    if (!restoring) {
      scroll.post(() -> {
        if (!closed && !returning) {
          scroll.scrollTo(0, y);
        }
      });
    }
    restorePosition();
  }

  /**
   * Draws the tabs, then either the nomad bases or the upcoming events filtered by period and, on
   * the in-person tab, by city.
   */
  private void list() {
    LinearLayout tabs = new LinearLayout(activity);
    String[] keys = { "in-person", "online", "nomad" };
    for (String key : keys) {
      TextView tab = text(sectionName(key), 13, 650, memory.section.equals(key) ? strong : muted, 16.25f);
      tab.setGravity(Gravity.CENTER);
      tab.setMinHeight(dp(44));
      tab.setPadding(dp(2), dp(4), dp(2), dp(10));
      // TabLine draws the divider and, for the selected tab, the yellow marker.
      tab.setBackground(new TabLine(memory.section.equals(key)));
      tab.setSelected(memory.section.equals(key));
      // Switching tabs resets the scroll to the top and moves focus to the tab's key before
      // publishing.
      bind(tab, "section:" + key, sectionName(key), () -> {
        memory.section = key;
        focus = "section:" + key;
        memory.scroll = 0;
        offset = 0;
        draw();
        scroll.scrollTo(0, 0);
        publishState();
      });
      tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
    }
    // The top margin is 0 when the tabs are the first child, meaning no loading row is shown.
    add(body, tabs, body.getChildCount() == 0 ? 0 : 12);
    // The nomad tab lists every nomad event that is not cancelled, ignoring dates and filters.
    if (memory.section.equals("nomad")) {
      int count = 0;
      if (memory.snapshot != null) {
        for (NativeEventsData.Event event : memory.snapshot.events) {
          if (event.format.equals("nomad") && !event.phase.equals("cancelled")) {
            base(event);
            count++;
          }
        }
      }
      if (count == 0 && memory.ready) {
        note(copy("已发布的数字游民基地会在这里显示。", "Published digital nomad bases will appear here."), 12);
      }
      return;
    }
    List<NativeEventsData.Event> events = new ArrayList<>();
    Map<String, String> cities = new LinkedHashMap<>();
    if (memory.snapshot != null) {
      for (NativeEventsData.Event event : memory.snapshot.events) {
	        // Hybrid events appear on both the in-person and online tabs.
	        if (event.upcoming() && (event.format.equals(memory.section) || event.format.equals("hybrid"))) {
          events.add(event);
          if (!event.city.isEmpty()) {
            // Cities are gathered only from listed events, keyed by city id with a localized
            // label. A later event with the same city overwrites the label.
            cities.put(event.city, event.location(route.chinese));
          }
        }
      }
    }
    // A city filter that no current event offers falls back to all. This happens only once data is
    // ready, so a restored filter is not dropped while loading.
    if (memory.ready && !memory.cityFilter.equals("all") && !cities.containsKey(memory.cityFilter)
        && memory.section.equals("in-person")) {
      memory.cityFilter = "all";
    }
	    LinearLayout filters = new LinearLayout(activity);
	    // The period control reads the current tab's own period.
	    String period = memory.section.equals("in-person") ? memory.inPersonPeriod : memory.onlinePeriod;
	    TextView window = select(period.equals("all") ? copy("全部时间", "Any date")
	        : copy("未来 " + period + " 天", period + " days"));
	    bind(window, "period", copy("按时间筛选", "Filter by date"), this::choosePeriod);
	    filters.addView(window, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams cityParams = new LinearLayout.LayoutParams(0, -2, 1);
    cityParams.setMarginStart(dp(6));
    if (memory.section.equals("in-person")) {
      TextView city = select(memory.cityFilter.equals("all") ? copy("全部城市", "All cities") : cities.get(memory.cityFilter));
      bind(city, "city", copy("按城市筛选", "Filter by city"), () -> chooseCity(cities));
      filters.addView(city, cityParams);
    } else {
      filters.addView(new View(activity), cityParams);
    }
	    add(body, filters, 12);
	    // Example: period "7" gives now + 7 × 86,400,000 ms, and events whose starts value is
	    // later are hidden. "all" uses Long.MAX_VALUE, so nothing is cut.
	    long limit = period.equals("all") ? Long.MAX_VALUE : System.currentTimeMillis() + Long.parseLong(period) * 86400000L;
    int count = 0;
    for (NativeEventsData.Event event : events) {
	      // The city filter applies only on the in-person tab.
	      if (event.starts <= limit && (!memory.section.equals("in-person") || memory.cityFilter.equals("all")
	          || event.city.equals(memory.cityFilter))) {
	        eventRow(event);
	        count++;
	      }
	    }
	    if (count == 0 && memory.ready) {
	      note(copy("当前筛选下暂无活动。", "No events match these filters."), 12);
	      // With no filter active, the note just added is reworded as a general empty message;
	      // otherwise a clear-filters button follows it. The cast relies on note having just
	      // appended a TextView as the last child.
	      if (period.equals("all") && (!memory.section.equals("in-person") || memory.cityFilter.equals("all"))) {
	        ((TextView) body.getChildAt(body.getChildCount() - 1)).setText(copy("近期活动发布后会在这里显示。", "Upcoming events will appear here."));
	      } else {
	        TextView clear = button(copy("清除筛选", "Clear filters"), false);
	        // Clearing resets only the current tab's filters and moves focus to the period control
	        // after the redraw.
	        bind(clear, "reset", clear.getText().toString(), () -> {
	          if (memory.section.equals("in-person")) {
	            memory.inPersonPeriod = "all";
	            memory.cityFilter = "all";
	          } else {
	            memory.onlinePeriod = "all";
	          }
	          focus = "period";
	          draw();
	          View control = controls.get("period");
	          if (control != null) {
	            control.requestFocus();
	          }
	          publishState();
	        });
	        add(body, clear, 8);
	      }
	    }
	  }

	  /**
	   * The picked index selects from values, so the label order must match that array.
	   */
	  private void choosePeriod() {
	    String[] values = { "all", "7", "30" };
	    picker(copy("按时间筛选", "Filter by date"), new String[] {
	        copy("全部时间", "Any date"),
	        copy("未来 7 天", "7 days"),
	        copy("未来 30 天", "30 days") }, which -> {
	          if (memory.section.equals("in-person")) {
	            memory.inPersonPeriod = values[which];
	          } else {
	            memory.onlinePeriod = values[which];
	          }
	          memory.scroll = 0;
	          offset = 0;
	          draw();
	          publishState();
	        });
	  }

	  /**
	   * Index 0 is "all". The rest follow the map's insertion order, so values and labels stay
	   * aligned by index.
	   */
	  private void chooseCity(Map<String, String> cities) {
    List<String> values = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    values.add("all");
    labels.add(copy("全部城市", "All cities"));
    for (Map.Entry<String, String> city : cities.entrySet()) {
      values.add(city.getKey());
      labels.add(city.getValue());
    }
    picker(copy("按城市筛选", "Filter by city"), labels.toArray(new String[0]), which -> {
      memory.cityFilter = values.get(which);
      memory.scroll = 0;
      offset = 0;
      draw();
      publishState();
    });
  }

  /**
   * One list row: cover thumbnail, date range, name up to two lines, a meta line and a chevron.
   * Tapping asks the host to open the event.
   */
  private void eventRow(NativeEventsData.Event event) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(56));
    row.setPadding(0, dp(5), 0, dp(5));
    FrameLayout cover = cover(event, false);
    row.addView(cover, new LinearLayout.LayoutParams(dp(78), dp(58.5f)));
    LinearLayout info = new LinearLayout(activity);
    info.setOrientation(LinearLayout.VERTICAL);
    // The year is shown only when the start year differs from the current calendar year.
    info.addView(text(range(event,
        LocalDate.parse(event.dates[0]).getYear() != Calendar.getInstance().get(Calendar.YEAR)),
        12, 400, muted, 16.2f));
    TextView name = text(event.name, 14, 680, strong, 17.5f);
    name.setMaxLines(2);
    name.setEllipsize(TextUtils.TruncateAt.END);
    add(info, name, 2);
	    List<String> parts = new ArrayList<>();
	    // Location, format and type labels are deduplicated and empty ones skipped, then joined
	    // with middle dots.
	    for (String part : new String[] { event.location(route.chinese), format(event), pair(event.type) }) {
	      if (!part.isEmpty() && !parts.contains(part)) {
	        parts.add(part);
	      }
	    }
    add(info, text(join(parts), 12, 400, muted, 16.2f), 2);
    LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1);
    infoParams.setMarginStart(dp(11));
    row.addView(info, infoParams);
    row.addView(icon("no1_home_chevron_right", 16), new LinearLayout.LayoutParams(dp(20), dp(20)));
    // The key "event:" plus the id lets focus return to the same row after a redraw.
    bind(row, "event:" + event.id, event.name, () -> action("open-event", event.id, null, null));
    add(body, row, 6);
  }

  /**
   * Row for one nomad base. The content line appears only when the snapshot is ready and the event
   * is current.
   */
  private void base(NativeEventsData.Event event) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(64));
    row.setPadding(0, dp(9), 0, dp(9));
    FrameLayout badge = icon("no1_home_building_2", 17);
    badge.setBackground(shape(background, line, 9));
    row.addView(badge, new LinearLayout.LayoutParams(dp(34), dp(34)));
    LinearLayout info = new LinearLayout(activity);
    info.setOrientation(LinearLayout.VERTICAL);
    info.addView(text(event.location(route.chinese), 12, 400, muted, 16.2f));
    add(info, text(event.name, 14, 650, strong, 18.9f), 2);
    // content is a two-language pair read through pair.
    if (memory.ready && event.current() && event.content != null) {
      add(info, text(pair(event.content), 12, 400, muted, 16.2f), 2);
    }
    LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1);
    infoParams.setMarginStart(dp(10));
    row.addView(info, infoParams);
    row.addView(icon("no1_home_chevron_right", 16), new LinearLayout.LayoutParams(dp(20), dp(20)));
    bind(row, "event:" + event.id, event.name, () -> action("open-event", event.id, null, null));
    add(body, row, 0);
  }

  /**
   * Builds the detail view. A cancelled event gets no cover and ends after its notice. A nomad
   * base shows its location, summary, site button and feedback links. Other events show facts,
   * summary, a city link, contact and registration.
   */
  private void detail(NativeEventsData.Event event) {
    // Registration links and language details appear only when the data is loaded and the event
    // reports current.
    boolean usable = memory.ready && event.current();
    boolean ended = event.phase.equals("cancelled");
    if (!event.format.equals("nomad") && !ended) {
      add(body, cover(event, true), body.getChildCount() == 0 ? 0 : 12);
    }
    note(pair(event.type) + (event.format.equals("nomad") ? "" : " · " + format(event)), 12);
    TextView title = text(event.name, 24, 700, strong, 28.8f);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    add(body, title, 4);
	    if (event.format.equals("nomad")) {
	      note(event.location(route.chinese), 12);
          if (ended) {
            note(copy("此基地已停止开放。", "This base has closed."), 13);
            return;
          }
      if (usable && !event.readings.isEmpty()) {
        summary(event);
      }
      if (usable) {
        externalButton(event, "site",
            copy("查看基地官网", "View official website"), true);
      }
      feedbackLinks(event, usable);
      return;
	    }
      if (ended) {
        note(copy("活动已取消，报名入口已关闭。", "This event was cancelled. Registration is closed."), 13);
        return;
      }
	    // A named zone becomes its short name at the event's start instant; values starting with
	    // UTC are kept as they are. An invalid zone id is dropped.
	    String timeZone = event.zone;
	    if (!timeZone.isEmpty() && !timeZone.startsWith("UTC")) {
	      try {
	        timeZone = DateTimeFormatter.ofPattern("z", Locale.ENGLISH)
	            .withZone(ZoneId.of(timeZone)).format(Instant.ofEpochMilli(event.starts));
	      } catch (RuntimeException ignore) {
	        timeZone = "";
	      }
	    }
	    // london and dubai get fixed country names. Otherwise the country code becomes a display
	    // name in the UI language, or empty when there is none.
	    String country = event.city.equals("london") ? copy("英国", "United Kingdom")
	        : event.city.equals("dubai") ? copy("阿联酋", "United Arab Emirates")
	        : event.country.isEmpty() ? "" : new Locale("", event.country)
	        .getDisplayCountry(route.chinese ? Locale.CHINA : Locale.ENGLISH);
	    // fact skips rows whose joined value is empty.
	    fact(copy("活动时间", "Date & time"), join(nonempty(range(event, true), pair(event.time), timeZone)));
	    fact(copy("活动地点", "Location"), join(nonempty(event.location(route.chinese), country, event.venue)));
	    fact(copy("主办方", "Organizer"), event.organizer);
	    fact(copy("现场语种", "Event language"), usable && !event.spoken.isEmpty() ? languages(event.spoken)
	        : copy("以主办方日程为准", "Check the organizer’s schedule"));
	    if (usable) {
	      fact(copy("现场口译", "Live interpretation"), languages(event.interpretation));
      if (!event.editorial) {
        fact(copy("语种说明", "Language note"), pair(event.languageNote));
      }
	      // Editorial events report their first reading's language as the source language.
	      String sourceLanguage = event.editorial && !event.readings.isEmpty() ? event.readings.get(0).language
	          : event.sourceLanguage;
	      fact(copy("官网原文语种", "Language on the event page"),
	          sourceLanguage.isEmpty() ? "" : languageName(sourceLanguage, false));
	    }
    summary(event);
    // City pages exist only for london and dubai, and action rejects any other city.
    if (event.city.matches("london|dubai")) {
      TextView links = link(copy("查看" + event.location(route.chinese) + "同城活动", "Explore " + event.location(route.chinese)));
      bind(links, "city:" + event.city, links.getText().toString(), () -> action("open-city", event.city, null, null));
	      add(body, links, 12);
	    }
	    heading(copy("联系与报名", "Contact & registration"));
      if (usable && event.registrationKind.equals("free")) {
        note(copy("免费参加，无需报名。", "Free to attend. No registration required."), 12);
      }
    if (usable && !event.contact.isEmpty()) {
      // Contact label: a mailto link shows the address after the 7-character "mailto:" prefix, a
      // Telegram channel link gets a channel label, and anything else gets a generic label.
      String label = event.contact.startsWith("mailto:")
          ? event.contact.substring(7)
          : event.contact.startsWith("https://t.me/")
          ? copy("活动 Telegram 频道", "Official Telegram channel")
          : copy("在官方页面联系主办方", "Contact the host on the official page");
      externalButton(event, "contact",
          label, false);
    }
    // The ended or closed note takes priority over the under-review note.
    if (event.phase.equals("ended") || event.registrationClosed) {
	      note(copy(event.phase.equals("ended") ? "活动已结束" : "报名已截止",
	          event.phase.equals("ended") ? "Event ended" : "Registration closed"), 12);
	    } else if (!usable) {
	      note(copy("活动资料待复核，暂时无法报名。",
	          "Event details are being checked. Registration is unavailable."), 13);
	    }
    if (usable) {
      // With signup, the label follows registrationKind. Without it, the button opens the site,
      // labelled by whether organizer content exists.
      String signupLabel = event.signup() ? (event.registrationKind.equals("ticket")
          ? copy("前往官方购票", "Get tickets on the official site")
          : event.registrationKind.equals("apply") ? copy("申请参加", "Apply to attend")
              : event.registrationKind.equals("waitlist")
                  ? copy("查看报名与候补", "Check registration and waitlist")
                  : copy("前往官方报名", "Register on official site"))
          : event.content != null
              ? copy("查看主办方原文", "Read the organizer’s original")
              : copy("查看活动官网", "View event website");
      // Only the link kind is passed; openExternal takes the actual URL from a freshly fetched
      // snapshot.
      externalButton(event, event.signup() ? "registration" : "site", signupLabel, true);
    }
    feedbackLinks(event, usable);
	  }

	  /**
	   * Chooses the reading from the event's own choice, or else the global reader language.
	   * event.reading may resolve to another language, which is then saved as the choice.
	   */
	  private void summary(NativeEventsData.Event event) {
	    boolean current = memory.ready && event.current();
	    // Both an event-specific and a global choice are remembered.
	    String reader = memory.readers.containsKey(event.id) ? memory.readers.get(event.id) : memory.readerLanguage;
	    NativeEventsData.Reading selectedReader = current ? event.reading(reader) : null;
	    WrappingRow heading = new WrappingRow();
	    TextView summaryTitle = text(copy("活动内容", "About the event"), 17, 700, strong, 22.95f);
	    if (Build.VERSION.SDK_INT >= 28) summaryTitle.setAccessibilityHeading(true);
	    heading.addView(summaryTitle, new LinearLayout.LayoutParams(-2, -2));
	    if (selectedReader != null) {
	      // The resolved language is written back, so the stored choices match what is shown.
	      memory.readers.put(event.id, selectedReader.language);
	      memory.readerLanguage = selectedReader.language;
	      TextView language = select(languageName(selectedReader.language, true)
	          + (selectedReader.kind.equals("original") ? copy(" · 原文", " · Original") : ""));
	      bind(language, "language", copy(event.editorial ? "阅读语言" : "摘要语言",
                event.editorial ? "Reading language" : "Summary language"), () -> {
              String[] labels = new String[event.readings.size()];
              for (int i = 0; i < labels.length; i++) {
                NativeEventsData.Reading option = event.readings.get(i);
                labels[i] = languageName(option.language, true)
                    + (option.kind.equals("original") ? copy(" · 原文", " · Original") : "");
              }
              picker(copy("阅读语言", "Reading language"), labels, which -> {
                memory.readers.put(event.id, event.readings.get(which).language);
                memory.readerLanguage = event.readings.get(which).language;
                draw();
                publishState();
              });
            });
	      heading.addView(language, new LinearLayout.LayoutParams(-2, -2));
	    }
	    add(body, heading, 16);
	    if (selectedReader == null) {
	      note(copy("活动简介暂未收录。最新议程与参与方式请查看主办方页面。",
	          "An event summary is not available yet. Check the organizer’s page for the agenda and participation details."), 14);
	    } else {
	      TextView summaryText = text(selectedReader.text, 14, 400, strong, 22.4f);
	      // The text locale comes from the reading's language tag, while direction stays forced to
	      // left-to-right.
	      summaryText.setTextLocale(Locale.forLanguageTag(selectedReader.language));
	      summaryText.setTextDirection(View.TEXT_DIRECTION_LTR);
	      add(body, summaryText, 6);
	      add(body, text(copy(selectedReader.kind.equals("original") ? "主办方原文摘录"
	          : selectedReader.kind.equals("translation") ? "审校译文" : "NO1 根据主办方资料整理",
	          selectedReader.kind.equals("original") ? "Organizer’s original excerpt"
	              : selectedReader.kind.equals("translation") ? "Reviewed translation"
	                  : "NO1 summary based on organizer information"), 12, 400, muted, 16.8f),
	          6);
          // Translation feedback is offered only for non-original readings, and only when the
          // feedback feature is on.
          if (feedbackAvailable && !selectedReader.kind.equals("original")) {
            TextView translationFeedback = link(copy("反馈此译文", "Flag this translation"));
            NativeEventsData.Reading reported = selectedReader;
            bind(translationFeedback, "feedback:translation", translationFeedback.getText().toString(),
                () -> feedback(event, reported.language, null));
            add(body, translationFeedback, 0);
          }
	    }
      // A separate organizer link appears only when the registration URL differs from the site.
      if (current && event.signup() && !event.registration.equals(event.site)) {
        externalButton(event, "site", selectedReader == null
            ? copy("查看主办方页面", "View organizer page")
            : copy("主办方原文", "Organizer’s original"), false);
      }
	  }

  /**
   * A disclosure toggles memory.linksExpanded and redraws. When expanded, it lists one report
   * button per link kind that has a URL; nomad bases offer only their site.
   */
  private void feedbackLinks(NativeEventsData.Event event, boolean usable) {
    if (!usable || !feedbackAvailable) {
      return;
    }
    TextView disclosure = link(copy("反馈活动链接", "Report an event link"));
    bind(disclosure, "links", disclosure.getText().toString(), () -> {
      memory.linksExpanded = !memory.linksExpanded;
      draw();
      publishState();
    });
    disclosure.setSelected(memory.linksExpanded);
    add(body, disclosure, 12);
    if (!memory.linksExpanded) {
      return;
    }
    // The cover kind reads event.poster; the other kinds go through event.link.
    for (String kind : event.format.equals("nomad")
        ? new String[] { "site" }
        : new String[] { "site", "registration", "contact", "cover" }) {
      String url = kind.equals("cover") ? event.poster : event.link(kind);
      if (url.isEmpty()) {
        continue;
      }
      String label = kind.equals("site") ? copy("活动官网", "Event website")
          : kind.equals("registration") ? copy("报名链接", "Registration link")
              : kind.equals("contact") ? copy("主办方联系方式", "Organizer contact")
                  : copy("活动封面", "Event cover");
      TextView report = button(label, false);
      bind(report, "feedback:" + kind, label, () -> feedback(event, null, kind));
      add(body, report, 6);
    }
  }

  /**
   * Checks the request against the current snapshot first. A changed version or feedback no longer
   * allowed shows a notice and reloads. A translation or link that no longer qualifies returns
   * silently. Only then does it ask the host for the feedback screen.
   */
  private void feedback(NativeEventsData.Event event, String translationLanguage, String linkKind) {
    NativeEventsData.Event current = memory.snapshot == null ? null : memory.snapshot.find(event.id);
    // Comparing versions ensures the report refers to the publication the user actually saw.
    if (!feedbackAvailable || !memory.ready || current == null || current.version != event.version
        || !current.feedback()) {
      notice(copy("活动资料已更新，请刷新后重试。",
          "The event changed. Refresh and try again."));
      load();
      return;
    }
    try {
      JSONObject detail = new JSONObject().put("publicationVersion", event.version);
      String kind;
      if (translationLanguage != null) {
        NativeEventsData.Reading reported = current.reading(translationLanguage);
        // The reading must resolve to exactly the requested language and must not be the original.
        if (reported == null || !reported.language.equals(translationLanguage)
            || reported.kind.equals("original")) {
          return;
        }
        detail.put("language", translationLanguage);
        kind = "translation";
      } else {
        if (linkKind == null || !linkKind.matches("site|registration|contact|cover")
            || (linkKind.equals("cover") ? current.poster : current.link(linkKind)).isEmpty()) {
          return;
        }
        detail.put("linkKind", linkKind);
        kind = "link";
      }
      action("open-feedback", event.id, kind, detail);
    } catch (JSONException exception) {
      // put on these fixed keys is not expected to fail, so any JSONException is rethrown
      // unchecked.
      throw new IllegalStateException(exception);
    }
  }

	  private void externalButton(NativeEventsData.Event event, String target, String label, boolean filled) {
    TextView button = filled ? button(label, true) : link(label);
    bind(button, "link:" + target, label, () -> openExternal(event, target));
    add(body, button, 8);
  }

  /**
   * Fetches the public snapshot again before launching, so the URL comes from the latest
   * publication. Only site, registration and contact are accepted. linkPending blocks repeat taps
   * until the result arrives.
   */
  private void openExternal(NativeEventsData.Event event, String kind) {
    if (closed || returning || linkPending || !kind.matches("site|registration|contact")) {
      return;
    }
    // pause, clearPrivate and awaitReturn also clear this flag, since the result that would clear
    // it gets discarded.
    linkPending = true;
    int token = generation;
    String owner = cookie();
    notice(copy("正在核对活动信息…", "Checking the event details…"));
    network.execute(() -> {
      NativeEventsData.Snapshot fresh = null;
      try {
        fresh = new NativeEventsData.Snapshot(json("/api/ops/event-publications/public", null));
      } catch (IOException | JSONException ignore) {
      }
      NativeEventsData.Snapshot verified = fresh;
      post(() -> {
        if (closed || !foreground || returning || token != generation) {
          return;
        }
        linkPending = false;
        if (!owner.equals(cookie())) {
          clearPrivate();
          readIdentity();
          return;
        }
        if (verified == null) {
          notice(copy("暂时无法核对链接，请重试。", "Could not verify the link. Try again."));
          return;
        }
        // The fresh snapshot replaces the stored one even when the link is then refused, so the
        // redraw below shows the new data.
        memory.snapshot = verified;
        memory.ready = true;
        NativeEventsData.Event current = verified.find(event.id);
        String target = current == null ? "" : current.link(kind);
        // The version must match what the user tapped, and the link kind must still exist.
        if (current == null || current.version != event.version || target.isEmpty()) {
          notice(copy("活动资料或参与状态已变化，请核对后继续。",
              "The event or participation status changed. Check it before continuing."));
          draw();
          publishState();
          return;
        }
        notice("");
        launch(target);
      });
    });
  }

  /**
   * Opens a URL that passes the https or contact checks, and does nothing once closed, paused or
   * returning. A failure to resolve an app shows a footer notice.
   */
  private void launch(String value) {
    if (closed || !foreground || returning || !(NativeEventsData.https(value) || NativeEventsData.contact(value))) {
      return;
    }
    try {
      // mailto links use SENDTO; everything else uses VIEW with the BROWSABLE category.
      Intent intent = new Intent(value.startsWith("mailto:") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
          Uri.parse(value));
      if (!value.startsWith("mailto:")) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
      }
      activity.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException ignore) {
      notice(copy("未找到可打开此链接的应用。", "No app is available to open this link."));
    }
  }

  /**
   * City page: upcoming events in route.city, followed by one fixed local community row.
   */
  private void city() {
    String city = route.city;
	    // Any city other than london gets the dubai labels, here and below.
	    note(copy(city.equals("london") ? "英国" : "阿联酋",
	        city.equals("london") ? "United Kingdom" : "United Arab Emirates"), 12);
    heading(copy("近期活动", "Upcoming events"));
    int count = 0;
    if (memory.snapshot != null) {
      for (NativeEventsData.Event event : memory.snapshot.events) {
        if (event.upcoming() && event.city.equals(city)) {
          eventRow(event);
          count++;
        }
      }
    }
    // The empty note is shown even before the feed loads, since nothing here checks memory.ready.
    if (count == 0) {
      note(copy("暂无同城近期活动。", "No upcoming events in this city."), 12);
    }
    heading(copy("本地社区", "Local community"));
    // The community key selects the URL through placeUrl and also forms the control key.
    String key = city.equals("london") ? "superteam-uk" : "dmcc-crypto-centre";
    String name = city.equals("london") ? "Superteam UK" : "DMCC Crypto Centre";
    String subtitle = city.equals("london") ? copy("Solana 建设者社区", "Solana builder community")
        : copy("迪拜区块链与 Web3 社区", "Dubai blockchain and Web3 ecosystem");
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(10), 0, dp(10));
    row.addView(icon("no1_home_users_round", 20), new LinearLayout.LayoutParams(dp(24), dp(24)));
    LinearLayout info = new LinearLayout(activity);
    info.setOrientation(LinearLayout.VERTICAL);
    info.addView(text(name, 14, 650, strong, 19.6f));
    add(info, text(subtitle, 12, 400, muted, 16.2f), 3);
    LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1);
    infoParams.setMarginStart(dp(10));
    row.addView(info, infoParams);
    row.addView(icon("no1_home_chevron_right", 16), new LinearLayout.LayoutParams(dp(20), dp(20)));
    bind(row, "place:" + key, name, () -> launch(placeUrl(key)));
    add(body, row, 4);
  }

  /**
   * Fixed key-to-URL table; an unknown key returns an empty string.
   */
  private static String placeUrl(String key) {
    switch (key) {
      case "superteam-uk":
        return "https://superteamuk.org/";
      case "dmcc-crypto-centre":
        return "https://dmcc.ae/ecosystems/crypto-and-blockchain";
      case "the-bureau":
        return "https://thebureaubc.com/coworking-corporate-memberships/";
      case "encode-hub":
        return "https://hub.encodeclub.com/";
      default:
        return "";
    }
  }

  /**
   * Builds a cover frame that first shows the start month and day, then a photo from the cache or
   * a download. The poster is tried before the city artwork.
   */
  private FrameLayout cover(NativeEventsData.Event event, boolean large) {
    FrameLayout frame = new FrameLayout(activity);
    frame.setBackground(shape(background, line, large ? 12 : 9));
    frame.setClipToOutline(true);
    frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    LocalDate start = LocalDate.parse(event.dates[0]);
    LinearLayout date = new LinearLayout(activity);
    date.setGravity(Gravity.CENTER);
    date.setOrientation(LinearLayout.VERTICAL);
    date.addView(text(start.getMonth().getDisplayName(TextStyle.SHORT, route.chinese ? Locale.CHINA : Locale.ENGLISH),
        11, 400, muted, 14), new LinearLayout.LayoutParams(-2, -2));
    TextView day = text(Integer.toString(start.getDayOfMonth()), 24, 720, strong, 26);
    day.setLetterSpacing(-.04f);
    date.addView(day, new LinearLayout.LayoutParams(-2, -2));
    frame.addView(date, new FrameLayout.LayoutParams(-1, -1));
	    // City artwork exists only for three city ids, and its URL is built from the origin with
	    // any trailing slash removed.
	    String cityArtwork = event.city.matches("london|oslo|dubai")
	        ? origin.toString().replaceAll("/$", "") + "/design/assets/home-events/" + event.city + ".jpg" : "";
	    String poster = event.poster;
    // The cache key combines origin, poster and city, so events with the same poster and city
    // share one bitmap.
    String key = origin + "|" + poster + "|" + event.city;
    // The tag lets the download callback check that a frame still shows this key.
    frame.setTag(key);
    if (large) {
      frame.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(145)));
    }
    Photo cached = memory.photos.get(key);
    if (cached != null) {
      paintPhoto(frame, cached, event.city);
      return frame;
    }
    // A download for this key is already running, so the frame just joins its waiters.
    List<FrameLayout> still = photoWaiters.get(key);
    if (still != null) {
      still.add(frame);
      return frame;
    }
    List<FrameLayout> waiting = new ArrayList<>();
    waiting.add(frame);
    photoWaiters.put(key, waiting);
    // Runs on the image pool and tries each candidate in turn until one decodes.
    images.execute(() -> {
      Bitmap loaded = null;
      boolean city = false;
      // The event poster is tried first, the city artwork only as a fallback.
      for (String candidate : new String[] { poster, cityArtwork }) {
        // Uses continue rather than break, so the remaining candidates are skipped once a bitmap
        // exists.
        if (loaded != null || closed || !foreground || candidate.isEmpty()) {
          continue;
        }
        HttpURLConnection connection = null;
        try {
	          // A poster must pass NativeEventsData.poster; city artwork is allowed only when it
	          // equals the URL built above.
	          if (!imageAddress(candidate, cityArtwork)) {
	            continue;
	          }
          connection = (HttpURLConnection) new URL(candidate).openConnection();
          connections.add(connection);
          // Redirects are not followed, so a 3xx reply fails the 200 check and the next candidate
          // is tried.
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(7500);
          connection.setReadTimeout(7500);
          connection.setRequestProperty("Accept-Encoding", "identity");
          connection.setRequestProperty("User-Agent", "NO1NativeEvents/1 Android");
          // Only a 200 reply with an image content type is read.
          if (connection.getResponseCode() != 200 || connection.getContentType() == null
              || !connection.getContentType().toLowerCase(Locale.ROOT).startsWith("image/")) {
            continue;
          }
          byte[] bytes = readBytes(connection.getInputStream(), BACKGROUND_BYTES);
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          // This bounds-only pass reads the dimensions without allocating pixels.
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
          // Rejects images with a zero side or a side above 8192 px before the full decode.
          if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192 || bounds.outHeight > 8192) {
            continue;
          }
          // Downsample by powers of two until both sides fit within 1024 px.
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 1;
          // Example: a 3000 × 2000 image gives 3000 at sample 1 and 1500 at sample 2, both still
          // over 1024; at sample 4 it is 750 × 500, which fits.
          while (bounds.outWidth / options.inSampleSize > 1024
              || bounds.outHeight / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
          }
          loaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
          // Records whether the fallback artwork was used, which paintPhoto needs.
          city = candidate.equals(cityArtwork);
        } catch (IOException ignore) {
        } finally {
          if (connection != null) {
            connections.remove(connection);
            connection.disconnect();
          }
        }
      }
      Bitmap finished = loaded;
      boolean finishedCity = city;
      post(() -> {
        // Waiters are removed even on failure, so a later cover call for the same key starts a new
        // download.
        List<FrameLayout> callbacks = photoWaiters.remove(key);
        if (closed || !foreground || finished == null || callbacks == null) {
          return;
        }
        Photo next = new Photo(finished, finishedCity);
        memory.photos.put(key, next);
        for (FrameLayout callback : callbacks) {
          // Skips frames that were reused for another key or are no longer attached.
          if (key.equals(callback.getTag()) && callback.isAttachedToWindow()) {
            paintPhoto(callback, next, event.city);
          }
        }
      });
    });
	    return frame;
	  }

	  /**
	   * The first rule holds for a poster that passes the data check; the second admits only the
	   * exact city artwork URL.
	   */
	  private boolean imageAddress(String candidate, String cityArtwork) {
	    return NativeEventsData.poster(candidate) || (!cityArtwork.isEmpty() && candidate.equals(cityArtwork));
	  }

	  /**
	   * City artwork is cropped to fill, except for dubai, which is fitted like posters. City
	   * artwork also gets a caption in the bottom-start corner.
	   */
	  private void paintPhoto(FrameLayout frame, Photo photo, String city) {
    frame.removeAllViews();
    ImageView image = new ImageView(activity);
    image.setImageBitmap(photo.bitmap);
	    image.setScaleType(photo.city && !city.equals("dubai") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
	    if (photo.city) {
	      TextView label = text(copy("城市实景", "City view"), 10, 400, Color.WHITE, 12);
	      label.setPadding(dp(3), dp(2), dp(3), dp(2));
	      label.setBackgroundColor(Color.argb(190, 17, 17, 17));
	      FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
	      labelParams.setMargins(dp(4), 0, 0, dp(3));
	      frame.addView(label, labelParams);
	    }
	  }

  /**
   * Makes a single GET to the origin plus path. A null ownerCookie marks a public request sent
   * without a cookie. Requires a 200 JSON reply whose "ok" field is Boolean true, and caps the
   * body at 16 MiB.
   */
  private JSONObject json(String path, String ownerCookie) throws IOException, JSONException {
    // Checked before connecting and again after reading, so a cookie switch during the request
    // discards the result.
    if (closed || !foreground || returning || (ownerCookie != null && !ownerCookie.equals(cookie()))) {
      throw new IOException("Inactive event request");
    }
    // The trailing slash is stripped so the path joins with exactly one slash.
    HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path)
        .openConnection();
    // Registered so pause, close or awaitReturn can abort it through disconnect.
    connections.add(connection);
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(12000);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Cache-Control", "no-store");
      connection.setRequestProperty("User-Agent", "NO1NativeEvents/1 Android");
      if (ownerCookie != null && !ownerCookie.isEmpty()) {
        connection.setRequestProperty("Cookie", ownerCookie);
      }
      if (connection.getResponseCode() != 200 || connection.getContentType() == null
          || !connection.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json")) {
        throw new IOException("Invalid event response");
      }
      JSONObject value = new JSONObject(new String(readBytes(connection.getInputStream(), 16 * 1024 * 1024),
          StandardCharsets.UTF_8));
      // The string "true" or a missing ok field both fail this check.
      if (!Boolean.TRUE.equals(value.opt("ok")) || (ownerCookie != null && !ownerCookie.equals(cookie()))) {
        throw new IOException("Invalid event ownership");
      }
      return value;
    } finally {
      connections.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * Copies the stream in 4 KB chunks and closes it afterwards.
   */
  private byte[] readBytes(InputStream source, int limit) throws IOException {
    try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int size;
      while ((size = input.read(chunk)) != -1) {
        // Aborts on close, pause, thread interrupt from shutdownNow, or when a chunk would pass
        // the limit. Example with 4 MiB: 4,190,000 bytes held plus a 4096-byte chunk gives
        // 4,194,096, which is allowed, while the next full chunk throws.
        if (closed || !foreground || Thread.currentThread().isInterrupted() || output.size() + size > limit) {
          throw new IOException("Event request cancelled or too large");
        }
        output.write(chunk, 0, size);
      }
      return output.toByteArray();
    }
  }

  /**
   * Aborts every open connection. The blocked worker then gets an IOException, and its finally
   * block removes the entry.
   */
  private void disconnect() {
    for (HttpURLConnection connection : connections) {
      connection.disconnect();
    }
  }

  /**
   * Reads the WebView cookies for the session endpoint, using an empty string when there are none,
   * and compares them with each identity.
   */
  private String cookie() {
    String value = CookieManager.getInstance()
        .getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
    return value == null ? "" : value;
  }

  /**
   * Accepts only the listed names, and only refresh while returning. Builds the detail from
   * stateDetail plus the action fields, copies only the known feedback keys, and publishes state
   * before handing the request to the host.
   */
  private void action(String name, String id, String kind, JSONObject feedback) {
    if (closed || settling || (returning && !name.equals("refresh"))
        || !name.matches("back|refresh|open-event|open-city|open-feedback")) {
      return;
    }
    // open-event needs an id that passes NativeEventsRoute.eventId, and open-city accepts only
    // london or dubai.
    if ((name.equals("open-event") && !NativeEventsRoute.eventId(id))
        || (name.equals("open-city") && (id == null || !id.matches("london|dubai")))) {
      return;
    }
    try {
      JSONObject detail = stateDetail().put("action", name);
      if (id != null) {
        detail.put("id", id);
      }
      if (kind != null) {
        detail.put("kind", kind);
      }
      if (feedback != null) {
        // publicationVersion is required here; get throws if feedback lacks it.
        detail.put("publicationVersion", feedback.get("publicationVersion"));
        if (feedback.has("language")) {
          detail.put("language", feedback.getString("language"));
        }
        if (feedback.has("linkKind")) {
          detail.put("linkKind", feedback.getString("linkKind"));
        }
      }
      // Publishing first lets the host save the current position before it navigates.
      publishState();
      listener.returned(detail);
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Snapshot of route, identity, position and filters sent to the host.
   */
  private JSONObject stateDetail() throws JSONException {
	    // The scroll value is clamped to 0 through 10,000,000 and printed with four decimals in
	    // the ROOT locale, so 150 becomes "150.0000" whatever the device locale. readerLanguage
	    // falls back to the route language when it is empty.
	    return new JSONObject()
	        .put("entry", route.entry).put("screen", route.page)
	        .put("eventId", route.eventId).put("city", route.city)
        .put("accountId", actor == null ? "" : actor.account)
        .put("sessionId", actor == null ? "" : actor.session)
        .put("scroll", String.format(Locale.ROOT, "%.4f", Math.max(0, Math.min(10_000_000, offset))))
        .put("focus", focus).put("section", memory.section)
	        .put("inPersonPeriod", memory.inPersonPeriod).put("onlinePeriod", memory.onlinePeriod)
	        .put("cityFilter", memory.cityFilter)
        .put("readerLanguage", memory.readerLanguage.isEmpty()
            ? (route.chinese ? "zh" : "en") : memory.readerLanguage);
  }

  /**
   * Suppressed while a restore is pending or carried state is unused, so the host never receives
   * defaults that would overwrite its saved state. The current offset and focus are copied into
   * Memory first.
   */
  private void publishState() {
    if (closed || restoring || restore != null) {
      return;
    }
    try {
      memory.scroll = offset;
      memory.focus = focus;
      listener.state(stateDetail());
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Waits for the identity, loaded data, no pending load and a nonzero height; draw, load and
   * onSizeChanged each try again. On the next frame it restores focus, scrolls to the saved offset
   * clamped to the scrollable range, ends the restore and publishes the actual position.
   */
  private void restorePosition() {
    if (!restoring || !identityReady || loading || !memory.ready || getHeight() == 0) {
      return;
    }
    scroll.post(() -> {
      if (closed || returning || !restoring) {
        return;
      }
      View control = controls.get(focus);
      if (control != null) {
        control.requestFocus();
      }
      // Example: 500 dp at density 2 is 1000 px. With a 1600 px body in a 1000 px viewport, the
      // maximum is 600, so the view lands at 600 px.
      scroll.scrollTo(0, Math.min((int) Math.round(offset * getResources().getDisplayMetrics().density),
          Math.max(0, body.getHeight() - scroll.getHeight())));
      restoring = false;
      // The offset is recomputed from where the view actually landed, 300 dp in that example.
      offset = scroll.getScrollY() / (double) getResources().getDisplayMetrics().density;
      publishState();
    });
  }

  /**
   * A restore that waited for the first layout can run once the size is known.
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    restorePosition();
  }

	  /**
	   * The field is cleared before dismissing, so back and picker see no open dialog.
	   */
	  private void dismiss() {
	    if (dialog != null) {
      AlertDialog current = dialog;
      dialog = null;
      current.dismiss();
    }
	  }

  /**
   * Replaces any open dialog; a pick, Cancel and outside cancel all clear the field.
   */
  private void picker(String title, String[] labels, IntConsumer chosen) {
    dismiss();
    dialog = new AlertDialog.Builder(activity).setTitle(title).setItems(labels, (value, index) -> {
      dialog = null;
      chosen.accept(index);
    }).setNegativeButton(copy("取消", "Cancel"), (value, index) -> dialog = null)
        .setOnCancelListener(value -> dialog = null).create();
	    dialog.show();
	    // getButton returns a button only after show, hence the tint comes last.
	    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(muted);
	  }

	  /**
	   * Formats a start and end date without repeating shared parts. In English, 3 to 5 March
	   * gives "Mar 3–5" and 30 March to 2 April gives "Mar 30 – Apr 2". The year is added when
	   * asked for, and both years always appear when they differ. Returns empty when dates is
	   * null.
	   */
	  private String range(NativeEventsData.Event event, boolean year) {
	    if (event.dates == null) {
	      return "";
	    }
	    LocalDate start = LocalDate.parse(event.dates[0]);
	    LocalDate end = LocalDate.parse(event.dates[1]);
	    int startYear = start.getYear(); int startMonth = start.getMonthValue(); int startDay = start.getDayOfMonth();
	    int endYear = end.getYear(); int endMonth = end.getMonthValue(); int endDay = end.getDayOfMonth();
	    if (route.chinese) {
	      String first = (year ? startYear + "年" : "") + startMonth + "月" + startDay + "日";
	      return start.equals(end) ? first : first + "至" + (startYear != endYear ? endYear + "年" : "")
	          + (startMonth == endMonth && startYear == endYear ? "" : endMonth + "月") + endDay + "日";
	    }
	    // English month abbreviations are used whatever the device locale.
	    DateTimeFormatter month = DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH);
	    String first = month.format(start) + " " + startDay;
	    if (start.equals(end)) {
	      return first + (year ? ", " + startYear : "");
	    }
	    if (startYear != endYear) {
	      return first + ", " + startYear + " – " + month.format(end) + " " + endDay + ", " + endYear;
	    }
	    return first + (startMonth == endMonth ? "–" : " – " + month.format(end) + " ") + endDay
	        + (year ? ", " + startYear : "");
	  }

  /**
   * With native set, a language is named in itself, with fixed names for five tags. Otherwise it
   * is named in the UI language.
   */
  private String languageName(String language, boolean native_) {
    if (native_) {
      switch (language) {
        case "zh": return "简体中文";
        case "en": return "English";
        case "ru": return "Русский";
        case "nn": return "Norsk nynorsk";
        case "sv": return "Svenska";
        // Any other tag names itself through its own locale.
        default: return Locale.forLanguageTag(language).getDisplayName(Locale.forLanguageTag(language));
      }
    }
    return Locale.forLanguageTag(language).getDisplayName(route.chinese ? Locale.CHINA : Locale.ENGLISH);
  }

  private String languages(List<String> values) {
    List<String> labels = new ArrayList<>();
    for (String language : values) {
      labels.add(languageName(language, false));
    }
    return join(labels);
  }

  /**
   * Any city other than dubai is labelled London.
   */
  private String cityName(String city) {
    return copy(city.equals("dubai") ? "迪拜" : "伦敦", city.equals("dubai") ? "Dubai" : "London");
  }

	  private String sectionName(String section) {
    return copy(section.equals("online") ? "线上活动" : section.equals("nomad") ? "数字游民基地" : "线下活动",
  	        section.equals("online") ? "Online events" : section.equals("nomad") ? "Digital nomad bases" : "In-person events");
	  }

	  /**
	   * Any format other than online or hybrid is labelled in person.
	   */
	  private String format(NativeEventsData.Event event) {
	    return copy(event.format.equals("online") ? "线上" : event.format.equals("hybrid") ? "线上及线下" : "线下",
	        event.format.equals("online") ? "Online" : event.format.equals("hybrid") ? "Hybrid" : "In person");
	  }

	  /**
	   * Index 0 holds the Chinese text and index 1 the English; null gives an empty string.
	   */
	  private String pair(String[] value) {
	    return value == null ? "" : value[route.chinese ? 0 : 1];
	  }

	  private List<String> nonempty(String... values) {
	    List<String> result = new ArrayList<>();
	    for (String value : values) {
	      if (value != null && !value.isEmpty()) {
	        result.add(value);
	      }
	    }
	    return result;
	  }

	  private String join(List<String> values) {
	    StringBuilder text = new StringBuilder();
	    for (String value : values) {
	      if (text.length() > 0) {
	        text.append(" · ");
	      }
	      text.append(value);
	    }
	    return text.toString();
	  }

	  /**
	   * A label and value row with a bottom divider, skipped when the value is empty.
	   */
	  private void fact(String label, String value) {
    if (value.isEmpty()) {
      return;
    }
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.TOP);
    row.setPadding(0, dp(12), 0, dp(12));
    row.addView(text(label, 13, 400, muted, 18.2f), new LinearLayout.LayoutParams(dp(95), -2));
    TextView fact = text(value, 13, 400, strong, 18.2f);
    LinearLayout.LayoutParams factParams = new LinearLayout.LayoutParams(0, -2, 1);
    factParams.setMarginStart(dp(10));
    row.addView(fact, factParams);
    row.setBackground(new BottomLine());
    add(body, row, 0);
  }

  private void heading(String value) {
    TextView heading = text(value, 17, 700, strong, 22.95f);
    if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
    add(body, heading, 16);
  }

  /**
   * The size also sets the line height at 1.4 times, and the top margin is 0 when the body is
   * empty.
   */
  private void note(String value, int size) {
    add(body, text(value, size, 400, muted, size * 1.4f), body.getChildCount() == 0 ? 0 : 8);
  }

  /**
   * An empty text hides the footer.
   */
  private void notice(String value) {
    footer.setText(value);
    footer.setVisibility(value.isEmpty() ? GONE : VISIBLE);
  }

  private TextView select(String value) {
    TextView select = text(value == null ? "" : value, 12, 400, strong, 16.8f);
    select.setGravity(Gravity.CENTER_VERTICAL);
    select.setPadding(dp(8), dp(8), dp(8), dp(8));
    select.setMinHeight(dp(44));
    // A 999 dp radius rounds the select into a pill at any height.
    select.setBackground(shape(background, line, 999));
    return select;
  }

  private TextView button(String value, boolean primary) {
    // The primary style has a yellow fill, dark text and no outline, because shape skips a zero
    // stroke.
    TextView button = text(value, 13, 600, primary ? Color.parseColor("#181a20") : strong, 18.2f);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(44));
    button.setPadding(dp(12), dp(9), dp(12), dp(9));
    button.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 999));
    return button;
  }

  private TextView link(String value) {
    TextView button = text(value, 13, 500, strong, 18.2f);
    button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    button.setMinHeight(dp(44));
    button.setGravity(Gravity.CENTER_VERTICAL);
    return button;
  }

  /**
   * Registers the control under key and makes it clickable and focusable with label as its
   * description. Clicks are ignored while closed, returning or settling. A click records focus and
   * publishes before running the action, so the host's state names the control that triggered it.
   */
  private void bind(View view, String key, String label, Runnable action) {
    controls.put(key, view);
    view.setClickable(true);
    view.setFocusable(true);
    view.setContentDescription(label);
    view.setOnClickListener(value -> {
      if (closed || returning || settling) {
        return;
      }
      // A click cancels any pending restore.
      restoring = false;
      memory.focus = key;
      focus = key;
      publishState();
      action.run();
    });
    view.setOnFocusChangeListener((value, has) -> {
      if (has && !restoring) {
        memory.focus = key;
        focus = key;
        publishState();
      }
    });
    TypedValue selectable = new TypedValue();
    // Takes the theme's selectable background as a foreground ripple, when the theme provides one.
    activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectable, true);
    if (selectable.resourceId != 0) {
      view.setForeground(activity.getDrawable(selectable.resourceId));
    }
  }

	  /**
	   * From API 28, weight is passed as a variable font weight; earlier versions fall back to
	   * bold at 600 or more.
	   */
	  private TextView text(String value, float sizeSp, int weight, int color, float lineSp) {
    NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
    view.setText(value);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (Build.VERSION.SDK_INT >= 28) {
      view.setFallbackLineSpacing(false);
    }
	    // Example: weight 680 on API 27 becomes bold, and weight 400 stays normal.
	    view.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false)
	        : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
	    view.lineHeight(lineSp);
	    // Text direction is forced to left-to-right for every label built here.
	    view.setTextDirection(View.TEXT_DIRECTION_LTR);
	    return view;
	  }

  /**
   * Looks up the drawable by name at run time. An unknown name leaves the image empty but keeps
   * its space. The image is tinted muted and hidden from accessibility.
   */
  private FrameLayout icon(String name, int sizeDp) {
    FrameLayout frame = new FrameLayout(activity);
    ImageView image = new ImageView(activity);
    int id = getResources().getIdentifier(name, "drawable", activity.getPackageName());
    if (id != 0) {
      image.setImageResource(id);
    }
    image.setColorFilter(muted);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    frame.addView(image, new FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp), Gravity.CENTER));
    return frame;
  }

  private GradientDrawable shape(int color, int stroke, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    if (stroke != 0) {
      drawable.setStroke(dp(1), stroke);
    }
    return drawable;
  }

  /**
   * Reuses existing LinearLayout params, such as a large cover's fixed height, so only the top
   * margin changes.
   */
  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = child.getLayoutParams() instanceof LinearLayout.LayoutParams
        ? (LinearLayout.LayoutParams) child.getLayoutParams() : new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }

  private void enabled(View view, boolean value) {
    view.setEnabled(value);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        enabled(((ViewGroup) view).getChildAt(i), value);
      }
    }
  }

  /**
   * Example: 44 dp at density 2.75 gives 121 px.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private String copy(String zh, String en) {
    return route.chinese ? zh : en;
  }

  private boolean motion() {
    return ValueAnimator.areAnimatorsEnabled();
  }

  /**
   * Caps its measured width at 480 dp and keeps the original measure mode, so wide screens get a
   * centred column.
   */
  private final class Bounded extends LinearLayout {
    Bounded() {
      super(activity);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      int width = MeasureSpec.getSize(widthSpec);
      if (width > dp(480)) {
        widthSpec = MeasureSpec.makeMeasureSpec(dp(480), MeasureSpec.getMode(widthSpec));
      }
      super.onMeasure(widthSpec, heightSpec);
    }
  }

  /**
   * Lays out the summary title and language selector side by side, switching to a stacked layout
   * when they do not fit the available width.
   */
  private final class WrappingRow extends LinearLayout {
    WrappingRow() {
      super(activity);
      setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      int available = MeasureSpec.getSize(widthSpec);
      int width = 0;
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        width += child.getMeasuredWidth() + (i > 0 ? dp(10) : 0);
      }
      // Example: with 300 px available, a 180 px title plus a 10 dp gap (20 px at density 2) plus
      // a 130 px selector is 330 px, so the children stack.
      boolean stack = width > available;
      setOrientation(stack ? VERTICAL : HORIZONTAL);
      for (int i = 0; i < getChildCount(); i++) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getChildAt(i).getLayoutParams();
        params.width = stack ? -1 : i == 0 ? 0 : -2;
        params.weight = !stack && i == 0 ? 1 : 0;
        params.leftMargin = !stack && i > 0 ? dp(10) : 0;
        params.topMargin = stack && i > 0 ? dp(4) : 0;
      }
      super.onMeasure(widthSpec, heightSpec);
    }
  }

  /**
   * Draws a 1 dp divider along the bottom; the selected tab adds a yellow bar 18 dp wide and 2 dp
   * tall, centred.
   */
  private final class TabLine extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean selected;

    TabLine(boolean selected) {
      this.selected = selected;
    }

    @Override
    public void draw(Canvas canvas) {
      paint.setColor(line);
      // The divider fills the last 1 dp of the bounds.
      canvas.drawRect(0, getBounds().height() - dp(1), getBounds().width(), getBounds().height(), paint);
      if (selected) {
        paint.setColor(yellow);
        float center = getBounds().width() / 2f;
        canvas.drawRoundRect(center - dp(9), getBounds().height() - dp(2), center + dp(9),
            getBounds().height(), dp(2), dp(2), paint);
      }
    }

    @Override
    public void setAlpha(int value) {
      paint.setAlpha(value);
    }

    @Override
    public void setColorFilter(ColorFilter value) {
      paint.setColorFilter(value);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * 1 dp divider along the bottom edge of a fact row.
   */
  private final class BottomLine extends Drawable {
    final Paint paint = new Paint();

    @Override
    public void draw(Canvas canvas) {
      paint.setColor(line);
      canvas.drawRect(0, getBounds().height() - dp(1), getBounds().width(), getBounds().height(), paint);
    }

    @Override
    public void setAlpha(int value) {
      paint.setAlpha(value);
    }

    @Override
    public void setColorFilter(ColorFilter value) {
      paint.setColorFilter(value);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }

  // Lets a rightward swipe on non-interactive content drag the page and go back.
  private final class DragPage extends LinearLayout {
    /**
     * downX and downY are raw coordinates at touch down. possible means the gesture may still
     * become a drag, and dragging means the page follows the finger.
     */
    float downX;
    float downY;
    boolean dragging;
    boolean possible;

    DragPage() {
      super(activity);
    }

    /**
     * Hit-tests from the top-most child down, offsetting by each group's scroll. Returns true when
     * any visible clickable view lies under the point.
     */
    private boolean interactive(View view, float x, float y) {
      if (view.getVisibility() != VISIBLE) {
        return false;
      }
      if (view.isClickable()) {
        return true;
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        // Children are scanned from the last one down, so views drawn on top are hit first.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
          View child = group.getChildAt(i);
          float childX = x + group.getScrollX() - child.getLeft();
          float childY = y + group.getScrollY() - child.getTop();
          if (childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()
              && interactive(child, childX, childY)) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        downX = event.getRawX();
        downY = event.getRawY();
        // A drag is possible only while the background is exposed, the identity matches the
        // current cookie, nothing is returning or settling, and the touch did not start on a
        // control.
        possible = backgroundReady && identityReady && actor != null && actor.cookie.equals(cookie())
            && !returning && !settling && !interactive(this, event.getX(), event.getY());
        dragging = false;
        animate().cancel();
      } else if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        possible = false;
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
        float x = event.getRawX() - downX;
        float y = Math.abs(event.getRawY() - downY);
        // At density 2: a 20 px leftward move, or a vertical move over 20 px that is at least the
        // horizontal one, cancels. A rightward move of 24 px or more that is at least 1.4 times
        // the vertical one starts the drag and takes the gesture.
        if (x < -dp(10) || (y > dp(10) && y >= x)) {
          possible = false;
        } else if (x >= dp(12) && x >= y * 1.4f) {
          dragging = true;
          return true;
        }
      }
      return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (!dragging) {
        return super.onTouchEvent(event);
      }
      // The page follows the rightward distance only, clamped between 0 and the page width.
      float x = Math.max(0, event.getRawX() - downX);
      float y = Math.abs(event.getRawY() - downY);
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
        setTranslationX(Math.min(getWidth(), x));
      } else if (event.getActionMasked() != MotionEvent.ACTION_UP
          && event.getActionMasked() != MotionEvent.ACTION_CANCEL && event.getPointerCount() <= 1) {
        // Other single-pointer events are consumed without moving the page. An up, a cancel or an
        // extra finger ends the drag below.
        return true;
      } else {
        // Completes on a single-finger up after at least 68 dp to the right (136 px at density 2)
        // with at least 1.5 times as much horizontal as vertical movement. Otherwise the page
        // springs back to 0.
        boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() == 1
            && x >= dp(68) && x >= y * 1.5f;
        dragging = possible = false;
        if (complete) {
          action("back", null, null, null);
        } else {
          animate().translationX(0).setDuration(motion() ? 190 : 0).start();
        }
      }
      return true;
    }
  }
}
