package com.evrilio.preview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat presence. The instance tells the server, while the activity is resumed and someone is
 * signed in, that this account is present: `PUT /api/ops/chat/presence` with the session cookie,
 * at once on resume and then every 30 s. Nothing is sent while paused, and close stops it for good.
 * The server marks a present account `"online": true` in the conversation and contact replies it
 * sends with `presence=1`; the statics read that flag and draw the dot.
 */
final class NativePresence {
  static final String DOT = "no1-presence-dot";
  private static final long BEAT_MS = 30_000;
  /** Each shown dot remembers the view it describes and that view's own description. */
  private static final Map<View, Object[]> described = new WeakHashMap<>();

  private final Uri origin;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final Runnable beat = this::beat;
  private boolean resumed, closed;

  NativePresence(Uri origin) {
    this.origin = origin;
  }

  void resume() {
    if (closed || resumed) return;
    resumed = true;
    beat();
  }

  void pause() {
    resumed = false;
    main.removeCallbacks(beat);
  }

  void close() {
    pause();
    closed = true;
    network.shutdownNow();
  }

  private void beat() {
    if (closed || !resumed) return;
    String cookie = CookieManager.getInstance().getCookie(
        origin.buildUpon().path("/api/ops/session").build().toString());
    // Without a session cookie nobody is signed in, so there is nothing to tell.
    if (cookie != null && cookie.contains("no1_ops_session=")) network.execute(() -> send(cookie));
    main.postDelayed(beat, BEAT_MS);
  }

  private void send(String cookie) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "")
          + "/api/ops/chat/presence").openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(8_000);
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Cookie", cookie);
      connection.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
      // The answer carries nothing the app needs; a failed beat is simply repeated by the next.
      connection.getResponseCode();
    } catch (Exception ignored) {
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The optional "online" flag of a contact row or conversation. Absent means offline; a present
   * flag must be a JSON boolean, and it counts only where presence is allowed.
   */
  static boolean online(JSONObject object, boolean allowed) throws JSONException {
    if (!object.has("online")) return false;
    Object value = object.get("online");
    if (!(value instanceof Boolean)) throw new JSONException("Invalid presence");
    return allowed && (Boolean) value;
  }

  /** A small online dot with a ring of the background colour, for the corner of an avatar. */
  static View dot(Context context, boolean light, int background, int ring) {
    View dot = new View(context);
    GradientDrawable shape = new GradientDrawable();
    shape.setShape(GradientDrawable.OVAL);
    shape.setColor(light ? Color.rgb(22, 163, 74) : Color.rgb(74, 222, 128));
    shape.setStroke(Math.round(ring * context.getResources().getDisplayMetrics().density), background);
    dot.setBackground(shape);
    dot.setTag(DOT);
    // The target's description says "online"; the dot itself is not read out.
    dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return dot;
  }

  /**
   * Makes the target's description, just set to label, say the person is online when a visible dot
   * stands for it. The target's accessibility delegate stays as it is.
   */
  static void describe(View dot, View target, String label, boolean chinese) {
    if (dot == null || target == null || dot.getVisibility() != View.VISIBLE) return;
    target.setContentDescription(label + (chinese ? "，在线" : ", online"));
    described.put(dot, new Object[] {new WeakReference<>(target), label});
  }

  /** Hides every dot under root, when presence is no longer fresh, and restores descriptions. */
  static void hideDots(View root) {
    if (root == null) return;
    if (DOT.equals(root.getTag())) {
      root.setVisibility(View.GONE);
      Object[] entry = described.remove(root);
      Object target = entry == null ? null : ((WeakReference<?>) entry[0]).get();
      if (target != null) ((View) target).setContentDescription((String) entry[1]);
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int index = 0; index < group.getChildCount(); index++) hideDots(group.getChildAt(index));
    }
  }
}
