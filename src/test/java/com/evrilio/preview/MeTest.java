/*
 * Robolectric tests that start App from a seed, open a native screen by its path and drive it by
 * tapping visible text. Each test then checks one of three things: the screen's text, the JSON
 * objects the screen handed back to the page (returns, newReturns), or the stub's JSON store.
 * Cases are built by editing that store between steps, so the next request the screen makes sees
 * the change. Every test runs inside try-with-resources, so App is closed even when an assertion
 * fails. The update tests add APK files signed through ApkChecks and inspect the cache directory
 * and the intents started, through Robolectric shadows.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * My account (C39) with its tiles, the app update it checks, downloads, verifies and hands to the
 * installer, and the language screen (C07), run through MainActivity with the page stand-in and
 * the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkChecks.Mapped.class, ApkChecks.Signers.class})
public final class MeTest {
  static final String SEED = "/seed/me.json";
  static final String ALICE = "1111111111111111111111111111111111111111111111111111111111111111";
  static final String ENTRY = "0123456789abcdef0123456789abcdef";
  // The path carries screen id, language, theme and ENTRY as query parameters; tests reopen it
  // after each tap because a tapped entry hands control back instead of navigating.
  static final String ME = "/__native/me?screen=C39&lang=en&theme=dark&entry=" + ENTRY;
  static final String APK = "application/vnd.android.package-archive";

  // Reads the stub's "profiles" entry whose "account" is alice_01; the language tests read its
  // languageTag and revision from it.
  static JSONObject profile(App app) {
    return app.stub.find("profiles", "account", "alice_01");
  }

  // ---- My account -------------------------------------------------------------------------

  @Test
  public void meShowsTheProfileAndHandsEachEntryToThePage() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(ME);
      app.waitFor("Alice");
      // Passing screen() as the message makes a failed assertion print what was on screen; the
      // tests use this pattern throughout.
      assertTrue(app.screen(), app.shows("◉") && app.shows("Avatar, name and bio") && app.shows("Privacy settings"));
      app.tap("Saved items");
      // The first object handed back is the entry just tapped, with the signed-in account and
      // session attached.
      JSONObject saved = app.returns().get(0);
      assertEquals("open-entry", saved.getString("action"));
      assertEquals("saved", saved.getString("id"));
      assertEquals("alice_01", saved.getString("accountId"));
      assertEquals("SES-0123456789ABCDEF01", saved.getString("sessionId"));
      assertEquals("C39", saved.getString("screen"));

      // Reopened because the previous tap ended the screen's turn; without this the next tap would
      // find nothing.
      app.open(ME);
      app.waitFor("Alice");
      app.tap("Personal profile");
      assertEquals("profile", app.returns().get(0).getString("id"));
      app.open(ME);
      app.waitFor("Alice");
      app.tap("Language");
      assertEquals("language", app.returns().get(0).getString("id"));
    }
  }

  @Test
  public void meSignedOutOffersSignInAndHidesTheAccountsEntries() throws Exception {
    try (App app = App.start(SEED)) {
      app.open(ME);
      app.waitFor("Welcome to NO1");
      // Saved items needs the favorites feature (signed in only here); privacy needs an account.
      assertFalse(app.screen(), app.shows("Saved items") || app.shows("Privacy settings") || app.shows("Alice"));
      assertTrue(app.shows("My orders") && app.shows("Service provider"));
      app.tap("Sign in");
      JSONObject signIn = app.returns().get(0);
      assertEquals("sign-in", signIn.getString("action"));
      // Signed out, the hand-back still carries accountId, but as an empty string.
      assertEquals("", signIn.getString("accountId"));
    }
  }

  // ---- App update -------------------------------------------------------------------------

  static JSONObject release(App app) throws Exception {
    // Returns the live object inside the store, so a put on the result changes what the next
    // update check reads.
    synchronized (app.stub.store) { return app.stub.store.getJSONObject("releases").getJSONObject("android"); }
  }

  static File[] cached() {
    // listFiles returns null when the directory does not exist yet, before any download; that case
    // becomes an empty array so callers can count.
    File[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app-updates").listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  public void updateDownloadsVerifiesAndHandsTheInstallerTheApk() throws Exception {
    // The same debug key signs the update and has installed() called on it once App runs; the
    // refusal test shows an APK signed by another key is rejected.
    ApkChecks.Key debug = ApkChecks.Key.debug();
    File apk = debug.sign(File.createTempFile("update", ".apk"));
    byte[] bytes = Files.readAllBytes(apk.toPath());
    try (App app = App.start(SEED)) {
      debug.installed();
      release(app).put("apk", apk.getPath());
      app.open(ME);
      app.waitFor("Check for updates");
      app.tap("Check for updates");
      app.waitFor("Update available");
      // Example: a 3,145,728-byte file gives 3,145,728 / 1,048,576 = 3.0, shown as "v1.0.0 · 3.0
      // MiB"; Locale.ROOT keeps a period as the decimal mark whatever the default locale.
      assertTrue(app.screen(), app.shows(String.format(java.util.Locale.ROOT, "v1.0.0 · %.1f MiB", bytes.length / 1048576.0)));
      assertTrue(app.shows("Preview build."));
      app.tap("Download update");
      app.waitFor("Update ready");
      String sha = NativeAppUpdate.sha256(apk, null);
      // The cached copy is named by the file's SHA-256 from NativeAppUpdate.sha256 plus ".apk", in
      // the cache's app-updates directory.
      File stored = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "app-updates"), sha + ".apk");
      assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));

      // The app may not install packages yet: it opens the system setting for it first.
      app.tap("Install update");
      app.waitFor("Allow update installation");
      app.tap("Open settings");
      // getNextStartedActivity returns the next intent the activity started and removes it from
      // the shadow's queue.
      Intent settings = shadowOf(app.activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
      assertEquals("package:com.evrilio.preview", settings.getDataString());
      // Granting the permission and then pausing and resuming the activity stands for the return
      // from the system setting, so the screen looks again on resume.
      shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
      app.controller.pause().resume();
      app.settle();
      // Back from the setting, the dialog reopens with the downloaded update.
      app.waitFor("Update ready");
      app.tap("Install update");
      Intent install = null;
      // Polls up to 60 times at 0.25 s, about 15 seconds, because the install intent may be
      // started after the tap has returned.
      for (int round = 0; round < 60 && install == null; round++) {
        app.waitSeconds(0.25);
        install = shadowOf(app.activity).getNextStartedActivity();
      }
      // The system installer is not part of Robolectric: the test ends at the intent it is handed.
      assertNotNull("no install intent", install);
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      // The installer gets a content URI under the app's updates authority rather than the cache
      // file's path.
      assertEquals(Uri.parse("content://com.evrilio.preview.updates/app-updates/" + sha + ".apk"), install.getData());
      assertEquals(APK, install.getType());
      // The read grant together with ClipData holding the same URI lets the receiving app open it.
      assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
      // Opening the URI through the app's own resolver must yield exactly the bytes that were
      // downloaded.
      try (InputStream input = app.activity.getContentResolver().openInputStream(install.getData())) {
        assertArrayEquals(bytes, input.readAllBytes());
      }
    }
  }

  /** Checks for the update, downloads it and sees it refused. */
  static void refused(App app) throws Exception {
    // Each refusal ends by closing the dialog, so the next check starts again from the account
    // screen.
    app.tap("Check for updates");
    app.waitFor("Update available");
    app.tap("Download update");
    app.waitFor("Download incomplete");
    app.tap("Close");
  }

  @Test
  public void updateCheckTellsUpToDateNoReleaseAndNoVersionService() throws Exception {
    try (App app = App.start(SEED)) {
      app.open(ME);
      app.waitFor("Check for updates");
      // The release is the build package Robolectric has installed: the app is that release.
      app.tap("Check for updates");
      app.waitFor("App is up to date");
      assertTrue(app.screen(), app.shows("v1.0.0"));
      app.tap("Done");

      // Without an android release the check has nothing to offer.
      synchronized (app.stub.store) { app.stub.store.getJSONObject("releases").remove("android"); }
      app.tap("Check for updates");
      app.waitFor("No download available");
      app.tap("Done");

      JSONObject build;
      // remove returns the build object, which is kept so it can be put back.
      synchronized (app.stub.store) { build = (JSONObject) app.stub.store.remove("build"); }
      app.tap("Check for updates");
      app.waitFor("Unable to check for updates");
      // put returns that same object, so the store now holds it; a uiVersion that is not hex still
      // makes the check fail.
      synchronized (app.stub.store) { app.stub.store.put("build", build.put("uiVersion", "not hex")); }
      app.tap("Retry");
      app.waitFor("Unable to check for updates");
      // The failure must not be reported as "no download".
      assertFalse(app.shows("No download available"));
      // The store holds this very object, so removing uiVersion here edits the stored build
      // without another put; the retry then succeeds and, with the release still gone, reports no
      // download.
      synchronized (app.stub.store) { build.remove("uiVersion"); }
      app.tap("Retry");
      app.waitFor("No download available");
    }
  }

  @Test
  public void updateRefusesADownloadThatIsNotThePublishedRelease() throws Exception {
    ApkChecks.Key debug = ApkChecks.Key.debug();
    File apk = debug.sign(File.createTempFile("update", ".apk"));
    File foreign = new ApkChecks.Key("Someone else").sign(File.createTempFile("update", ".apk"));
    try (App app = App.start(SEED)) {
      debug.installed();
      app.open(ME);
      app.waitFor("Check for updates");
      // The file no longer has the hash the release was published with.
      release(app).put("apk", apk.getPath()).put("sha256", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
      refused(app);
      // Served as something other than an APK.
      release(app).remove("sha256");
      // Each case first removes the previous case's change, so only one rule is broken at a time.
      release(app).put("type", "application/octet-stream");
      refused(app);
      // An APK of another version than the release names.
      release(app).remove("type");
      release(app).put("version", "1.0.1");
      refused(app);
      // The right package and version, signed by someone else.
      release(app).put("version", "1.0.0").put("apk", foreign.getPath());
      refused(app);
      // After four refusals no file remains, whether or not the app-updates directory exists.
      assertEquals("nothing refused stays in the cache", 0, cached().length);

      // With the correct file back and every change undone, the same download is accepted and
      // cached once.
      release(app).put("apk", apk.getPath());
      app.tap("Check for updates");
      app.waitFor("Update available");
      app.tap("Download update");
      app.waitFor("Update ready");
      assertEquals(1, cached().length);
    }
  }

  // ---- Language ---------------------------------------------------------------------------

  static final String LANGUAGE = "/__native/language?screen=C07&lang=en&theme=light&entry=" + ENTRY;

  @Test
  public void languageSavesTheChoiceToTheSignedInProfile() throws Exception {
    try (App app = App.start(SEED)) {
      App.signIn(ALICE);
      app.open(LANGUAGE);
      app.waitFor("简体中文");
      // Tapping a language hands back "language-applied" and, when signed in, also writes to the
      // profile.
      app.tap("简体中文");
      JSONObject applied = app.returns().get(0);
      assertEquals("language-applied", applied.getString("action"));
      assertEquals("zh", applied.getString("id"));
      assertEquals("alice_01", applied.getString("accountId"));
      assertEquals("zh-CN", profile(app).getJSONObject("profile").getString("languageTag"));
      // The seed's revision is 3 (the signed-out test shows it unchanged); one save makes it 4.
      assertEquals(4, profile(app).getLong("revision"));
    }
  }

  @Test
  public void languageAppliesAtOnceSignedOutAndStopsWhenAnotherDeviceChangedTheProfile() throws Exception {
    try (App app = App.start(SEED)) {
      // Opened in Chinese (lang=zh), so the entry tapped is the English label.
      app.open("/__native/language?screen=C07&lang=zh&theme=light&entry=" + ENTRY);
      app.waitFor("English");
      app.tap("English");
      JSONObject applied = app.returns().get(0);
      assertEquals("language-applied", applied.getString("action"));
      assertEquals("en", applied.getString("id"));
      assertEquals("", applied.getString("accountId"));
      // Signed out, the choice is applied without writing, so the profile keeps the seed's
      // revision 3.
      assertEquals(3, profile(app).getLong("revision"));

      App.signIn(ALICE);
      app.open(LANGUAGE);
      app.waitFor("简体中文");
      // Another device saves the profile after this screen read it.
      synchronized (app.stub.store) { profile(app).put("revision", 4).getJSONObject("profile").put("bio", "Audits"); }
      app.tap("简体中文");
      app.waitFor("Another device updated the profile. Select a language again.");
      // A refused save hands nothing back to the page.
      assertTrue(app.newReturns().isEmpty());
      // The profile keeps its old languageTag.
      assertEquals("en", profile(app).getJSONObject("profile").getString("languageTag"));
      // Chosen again against the profile as it now is, the language is saved.
      app.tap("简体中文");
      assertEquals("zh", app.returns().get(0).getString("id"));
      assertEquals("zh-CN", profile(app).getJSONObject("profile").getString("languageTag"));
      // The retry saves against revision 4, making it 5.
      assertEquals(5, profile(app).getLong("revision"));
    }
  }
}
