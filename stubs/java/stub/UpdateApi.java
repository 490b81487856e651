package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Stand-in for the server's build and app release endpoints:
 * GET /__version (the build the server runs: text/plain, 64 hex digits, with the web bundle's in
 * X-NO1-UI-Version), GET /api/releases (the published Android debug build, 404 when there is none)
 * and GET /downloads/android (that build's APK).
 *
 * Store: "build": {"version": <64 hex>[, "uiVersion": <64 hex>]} (no build: 503);
 * "releases": {"android": {"version", "apk" (the APK file's path, from the working directory),
 * "notes": {"zh", "en"}, "publishedAt"[, "sha256"][, "type"]}}. The size and SHA-256 published are
 * the file's own; a stored "sha256" is the hash the release was published with, which the file may
 * no longer have, and "type" the content type the file is served with (an APK's when left out).
 */
final class UpdateApi {
  static final String APK = "application/vnd.android.package-archive";

  private UpdateApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/__version", call -> {
      JSONObject build;
      synchronized (call.stub.store) { build = call.stub.store.optJSONObject("build"); }
      if (build == null) throw new Call.Fail(503, "build_unavailable");
      if (build.has("uiVersion")) call.setHeader("X-NO1-UI-Version", build.getString("uiVersion"));
      call.raw(200, "text/plain; charset=utf-8", (build.getString("version") + "\n").getBytes(StandardCharsets.UTF_8));
    });
    stub.route("GET", "/api/releases", call -> {
      JSONObject release = android(call.stub);
      byte[] apk = Files.readAllBytes(Paths.get(release.getString("apk")));
      call.setHeader("Cache-Control", "no-store");
      call.ok(new JSONObject().put("android", new JSONObject().put("channel", "debug").put("downloadPath", "/downloads/android")
          .put("version", release.getString("version")).put("sha256", release.optString("sha256", sha256(apk)))
          .put("size", apk.length).put("publishedAt", release.getLong("publishedAt"))
          .put("notes", new JSONObject(release.getJSONObject("notes").toString()))));
    });
    stub.route("GET", "/downloads/android", call -> {
      JSONObject release = android(call.stub);
      call.setHeader("Cache-Control", "no-store");
      call.raw(200, release.optString("type", APK), Files.readAllBytes(Paths.get(release.getString("apk"))));
    });
  }

  /** The published Android release record, or a 404 when there is none. */
  private static JSONObject android(Stub stub) throws Call.Fail {
    synchronized (stub.store) {
      JSONObject releases = stub.store.optJSONObject("releases");
      JSONObject android = releases == null ? null : releases.optJSONObject("android");
      if (android == null) throw new Call.Fail(404, "release_not_found");
      return android;
    }
  }

  static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value & 0xff));
    return hex.toString();
  }
}
