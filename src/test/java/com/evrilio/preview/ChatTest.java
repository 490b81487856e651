/*
 * Exercises the messaging screens of the native preview on the chat seed: inbox, thread, first
 * contact, friends directory and add-friend routes, presence beats, and an attachment save asked
 * for over the page's WebMessage port. Most tests start through signedIn(), which sets the session
 * cookie before any screen opens. Since replies arrive later than the taps that cause them, checks
 * wait through until(), awaitLog() or awaitReturn() instead of reading once. Every stub edit is
 * made under synchronized(app.stub.store), and record(), balance() and presence() read under that
 * same lock. The last test calls the reply parsers directly and expects each malformed reply to
 * throw JSONException.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.CookieManager;
import android.webkit.WebMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboWebMessagePort;

/**
 * Chat and friends: the inbox (C16), a thread (C19), first contact (C17), the friends directory and
 * add-friend views, presence, and the page's attachment save over its message port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class ChatTest {
  /**
   * The base entry value; later tests derive other entry values from it with replace.
   */
  static final String ENTRY = "0123456789abcdef0123456789abcdef";
  /**
   * Bob's conversation is the unlocked thread with messages; Carol's starts locked for alice and
   * is unlocked by a fee in the tests below.
   */
  static final String BOB = "CHT-AB0000000000000001";
  static final String CAROL = "CHT-AC0000000000000002";
  /**
   * Query tail shared by every route, appended after each screen's own parameters.
   */
  static final String QUERY = "lang=en&theme=dark&entry=" + ENTRY;

  /** The app with the chat seed, signed in as alice_01 through her session cookie. */
  private static App signedIn() throws Exception {
    App app = App.start("/seed/chat.json");
    // The cookie's path is /api/ops, so it goes with every ops request; it is set after App.start
    // and before any screen opens.
    CookieManager.getInstance().setCookie(App.origin() + "/api/ops/session",
        "no1_ops_session=1111111111111111111111111111111111111111111111111111111111111111; Path=/api/ops");
    return app;
  }

  /** Waits, bounded, until the condition holds: screens read the server off the main thread. */
  private static boolean until(App app, BooleanSupplier condition) throws InterruptedException {
    // At most 40 polls of 0.1 s, about four seconds, stopping early once the condition holds.
    for (int tries = 0; tries < 40 && !condition.getAsBoolean(); tries++) app.waitSeconds(0.1);
    // Checked once more after the loop, so a condition that became true during the last wait still
    // passes.
    return condition.getAsBoolean();
  }

  /** Waits, bounded, until the stub has answered a request whose log line starts so. */
  private static void awaitLog(App app, String start) throws InterruptedException {
    List<String> log = new ArrayList<>();
    // The non-short-circuit | always drains the log, even when a match is already held; with || a
    // true addAll would end the check without matching.
    assertTrue(start, until(app, () -> log.addAll(app.stub.drainLog()) | log.stream().anyMatch(line -> line.startsWith(start))));
  }

  /** The next result handed back to the page with this action (state refreshes pass by). */
  private static JSONObject awaitReturn(App app, String action) throws Exception {
    List<JSONObject> seen = new ArrayList<>();
    // Results that do not match are kept in seen and consumed, so state refreshes handed back in
    // between do not block the wait.
    until(app, () -> {
      seen.addAll(app.newReturns());
      return seen.stream().anyMatch(result -> action.equals(result.optString("action")));
    });
    // Returns the first matching result in arrival order; the error lists everything seen.
    for (JSONObject result : seen) if (action.equals(result.optString("action"))) return result;
    throw new AssertionError("no " + action + " in " + seen);
  }

  private static JSONObject record(App app, String list, String id) {
    // Looks the record up by id under the store lock; null if no record has that id.
    synchronized (app.stub.store) { return app.stub.find(list, "id", id); }
  }

  /** Alice's NO1 balance, in her wallet. */
  private static long balance(App app) {
    // The wallet stores the balance as a string under no1, parsed here to a long.
    synchronized (app.stub.store) { return Long.parseLong(app.stub.find("wallets", "member", "alice_01").optString("no1")); }
  }

  private static long presence(App app, String account) {
    // optLong gives 0 for an account that has never beaten.
    synchronized (app.stub.store) { return app.stub.store.optJSONObject("presence").optLong(account); }
  }

  private static JSONObject lastMessage(App app, String conversation) throws Exception {
    JSONArray messages = record(app, "conversations", conversation).getJSONArray("messages");
    // The last element of the stored messages array, which is the newest message sent.
    return messages.getJSONObject(messages.length() - 1);
  }

  private static void openThread(App app, String conversation) {
    // The thread route names the conversation to open.
    app.open("/__native/thread?screen=C19&conversation=" + conversation + "&" + QUERY);
  }

  // ---- inbox -------------------------------------------------------------------------------

  @Test
  public void inboxListsFiltersSearchesAndOpensAThread() throws Exception {
    try (App app = signedIn()) {
      app.open("/__native/inbox?screen=C16&" + QUERY);
      // The unread total across the inbox before any filter.
      app.waitFor("3 unread");
      // Carol's first message is locked to alice, so its row stays anonymous.
      app.waitFor("New contact message, Unlock to read the message, 1 unread");
      // Bob's row reads name, last message, unread count, time and online state in one label.
      app.waitFor("Bob, Please read the brief, 2 unread, 1/1/25, online");
      // An order that names the conversation puts it under Orders; no other conversation has one.
      synchronized (app.stub.store) { app.stub.list("orders").put(new JSONObject().put("id", "ORD-1").put("conversationId", BOB)); }
      // Orders now lists Bob's conversation and not Carol's locked one.
      app.tap("Orders");
      app.waitSeconds(0.5);
      app.waitFor("Bob, Please read the brief");
      assertFalse(app.screen(), app.shows("New contact message"));
      // Searching with a capital letter: the request below carries q=happy, lowercased, with the
      // page size and presence flag.
      app.type("Search conversations", "Happy");
      app.waitSeconds(0.5);
      app.waitFor("Bob, Please read the brief");
      awaitLog(app, "GET /api/ops/chat/inbox?q=happy&limit=25&presence=1 200");
      // Tapping a search result hands back both the conversation id and the query as the user
      // typed it.
      app.tap("Bob, Please read the brief, 2 unread, 1/1/25, online");
      JSONObject result = awaitReturn(app, "open-thread");
      assertEquals(BOB, result.getString("conversationId"));
      assertEquals("Happy", result.getString("query"));
    }
  }

  @Test
  public void inboxLoadsMorePagesByCursor() throws Exception {
    try (App app = signedIn()) {
      synchronized (app.stub.store) {
        // Ids use 17 upper-case hex digits: index 23 is 0x17, giving CHT-F00000000000000017.
        for (int index = 1; index <= 28; index++) {
          String id = String.format("CHT-F%017X", index);
          // Each conversation's only message is older as the index grows, so Note 1 is the newest
          // row.
          app.stub.list("conversations").put(new JSONObject().put("id", id).put("sender", "dave_04").put("recipient", "alice_01")
              .put("state", "unlocked").put("listingTitle", "Copy").put("messages", new JSONArray().put(new JSONObject()
                  .put("id", String.format("MSG-F%017X", index)).put("from", "dave_04").put("at", 1_700_000_000_000L - index)
                  .put("text", "Note " + index))));
        }
      }
      app.open("/__native/inbox?screen=C16&" + QUERY);
      app.waitFor("Dave, Note 1, 1 unread");
      app.tap("Load more");
      // With the seed's two conversations, the first 25-row page ends at conversation 23, and the
      // next request's cursor names it.
      awaitLog(app, "GET /api/ops/chat/inbox?filter=all&limit=25&presence=1&before=CFC1." + String.format("CHT-F%017X", 23) + ".");
      // Note 28 is on the second page, so tapping it proves the next page rendered.
      app.tap("Dave, Note 28, 1 unread, 11/14/23");
      assertEquals(String.format("CHT-F%017X", 28), awaitReturn(app, "open-thread").getString("conversationId"));
    }
  }

  // ---- thread ------------------------------------------------------------------------------

  @Test
  public void threadReadsMarksReadAndSendsTextRepliesAndProducts() throws Exception {
    try (App app = signedIn()) {
      openThread(app, BOB);
      app.waitFor("Please read the brief");
      app.waitFor("brief.pdf");
      // The newest incoming message was on screen, so the thread marked it read.
      assertTrue(until(app, () -> "MSG-000000000000000004".equals(
          record(app, "conversations", BOB).optJSONObject("readThrough").optString("alice_01"))));

      app.type("Message", "Here is my idea");
      app.tap("Send");
      // Sent appears once the stub has stored the message, and the stored text matches.
      app.waitFor("Sent");
      assertEquals("Here is my idea", lastMessage(app, BOB).getString("text"));

      // Reply quotes a message before the product picker opens from the chat tools.
      app.tap("Reply");
      app.tap("More chat tools");
      app.tap("Send a product");
      app.waitFor("Bob Studio");
      app.tap("Logo design");
      app.tap("Send product");
      app.waitFor("View product Logo design");
      JSONObject sent = lastMessage(app, BOB);
      // The sent message carries the chosen product's id and the quoted message's id.
      assertEquals("post-1735689600001", sent.getJSONObject("product").getString("id"));
      assertEquals("MSG-000000000000000001", sent.getString("replyTo"));
    }
  }

  @Test
  public void threadSendsImagesAndFilesAndSavesAttachments() throws Exception {
    // A 40 by 30 red PNG written to a temporary file stands in as the picked photo.
    File photo = File.createTempFile("photo", ".png");
    Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    try (FileOutputStream output = new FileOutputStream(photo)) { red.compress(Bitmap.CompressFormat.PNG, 100, output); }
    // Target file for the Save flow below.
    File saved = File.createTempFile("saved", ".pdf");
    try (App app = signedIn()) {
      openThread(app, BOB);
      app.waitFor("Please read the brief");
      app.tap("More chat tools");
      app.tap("Add attachment");
      app.pick(photo);
      app.tap("Send file");
      // The bubble loads its thumbnail from the server, and a tap opens the preview.
      app.waitFor("(" + photo.getName() + ")");
      JSONObject attachment = lastMessage(app, BOB).getJSONObject("attachment");
      assertEquals("image/png", attachment.getString("mime"));
      // The stored size equals the picked file's length in bytes.
      assertEquals(photo.length(), attachment.getLong("size"));
      app.tap("Preview image " + photo.getName());
      app.waitFor("Download");
      app.back();

      // Downloading the seed's brief goes through the save picker answered by app.save.
      app.tap("Download attachment brief.pdf");
      app.save(saved);
      app.waitFor("Saved");
      // The saved bytes are the attachment's 17 bytes: the 9 of the first line and the 8 of the
      // second, newlines included.
      assertEquals("%PDF-1.4\n% brief\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }
  }

  @Test
  public void threadSearchesChangesSettingsAndUnlocks() throws Exception {
    try (App app = signedIn()) {
      openThread(app, BOB);
      app.waitFor("Please read the brief");
      app.tap("Conversation options");
      app.tap("Search conversation");
      app.type("Enter a message keyword", "brief");
      // Search results list the matching message under its sender label; tapping one jumps there
      // and offers a way back to the latest.
      app.tap("Search");
      app.waitFor("Other participant");
      app.tap("Please read the brief");
      app.waitFor("Return to latest");

      app.tap("Conversation options");
      app.tap("Conversation settings");
      app.tap("Mute conversation");
      app.waitFor("Settings saved.");
      JSONObject preferences = record(app, "conversations", BOB).getJSONObject("preferences").getJSONObject("alice_01");
      assertTrue(preferences.getBoolean("muted"));
      // The muted preference is stored per account with its own revision, now 2.
      assertEquals(2, preferences.getLong("revision"));
      app.back();
      app.back();

      openThread(app, CAROL);
      // Carol's locked thread shows the 20 NO1 fee and hides the message until it is unlocked.
      app.waitFor("20 NO1");
      assertFalse(app.screen(), app.shows("Could you translate my site?"));
      app.tap("Confirm charge and unlock");
      app.waitFor("Could you translate my site?");
      assertEquals("unlocked", record(app, "conversations", CAROL).getString("state"));
      // After the 20 NO1 charge the wallet holds 80.
      assertEquals(80, balance(app));
    }
  }

  /** NativePresence beats while resumed; the thread shows a peer online only while the peer beats. */
  @Test
  public void presenceIsSentWhileResumedAndShownForPresentPeers() throws Exception {
    try (App app = signedIn()) {
      // A pause and resume cycle; the next check wants a beat stored soon after.
      app.controller.pause().resume();
      // A beat counts if it was stored within the last ten seconds.
      assertTrue(until(app, () -> System.currentTimeMillis() - presence(app, "alice_01") < 10_000));

      openThread(app, BOB);
      app.waitFor("View public profile · Bob, online");
      // Bob's last beat is set to 1, far in the past, so the refreshed thread no longer shows him
      // online.
      synchronized (app.stub.store) { app.stub.store.getJSONObject("presence").put("bob_02", 1); }
      app.tap("Refresh");
      app.waitFor("View public profile · Bob)");
    }
  }

  /** Unlock refusals (fee changed, balance too low), a refused send, and a session revoked mid-thread. */
  @Test
  public void threadShowsUnlockAndSendFailuresAndSignsOutOnARevokedSession() throws Exception {
    try (App app = signedIn()) {
      openThread(app, CAROL);
      app.waitFor("20 NO1");
      // Raising the fee and policy version after the page was drawn makes the unlock meet a
      // changed fee.
      synchronized (app.stub.store) { app.stub.store.getJSONObject("chatPolicy").put("fee", 30).put("version", 4); }
      app.tap("Confirm charge and unlock");
      app.waitFor("The unlock fee changed. Review and confirm again.");
      // The page now shows the new 30 NO1 fee for a second confirmation.
      app.waitFor("30 NO1");
      // A balance of 10 is below the 30 NO1 fee.
      synchronized (app.stub.store) { app.stub.find("wallets", "member", "alice_01").put("no1", "10"); }
      app.tap("Confirm charge and unlock");
      app.waitFor("Insufficient NO1 balance.");
      // Neither refusal unlocked anything: the conversation stays pending.
      assertEquals("pending", record(app, "conversations", CAROL).getString("state"));
      app.back();

      openThread(app, BOB);
      app.waitFor("Please read the brief");
      app.tap("Reply");
      // The quoted message is gone from the server before the reply is sent.
      synchronized (app.stub.store) { record(app, "conversations", BOB).getJSONArray("messages").remove(0); }
      app.type("Message", "About that");
      app.tap("Send");
      app.waitFor("The original message can no longer be quoted. Remove the quote and send again.");
      // optString gives an empty string when the last message has no text, which also counts as
      // not sent.
      assertFalse(lastMessage(app, BOB).optString("text").equals("About that"));

      // Dropping the first stored session makes the next refresh find no session and show the
      // sign-in prompt.
      synchronized (app.stub.store) { app.stub.list("sessions").remove(0); }
      app.tap("Refresh");
      app.waitFor("Sign in to use messages");
    }
  }

  @Test
  public void signedOutInboxAndThreadOfferSignInAndNoChatFeatureShowsUnavailable() throws Exception {
    // Started without signedIn(), so no session cookie is set.
    try (App app = App.start("/seed/chat.json")) {
      app.open("/__native/inbox?screen=C16&" + QUERY);
      app.waitFor("Sign in to use messages");
      app.tap("Sign in");
      awaitReturn(app, "sign-in");
      openThread(app, BOB);
      app.waitFor("Sign in to use messages");
      assertFalse(app.screen(), app.shows("Please read the brief"));
      app.back();
      // Going back from the signed-out thread hands a back result to the page.
      awaitReturn(app, "back");

      // Without the "chat" feature there is no messaging at all.
      synchronized (app.stub.store) { app.stub.store.getJSONObject("features").put("signedOut", new JSONArray()); }
      // A different entry value opens this inbox route anew instead of reusing the earlier one.
      app.open("/__native/inbox?screen=C16&" + QUERY.replace(ENTRY, "1123456789abcdef0123456789abcdef"));
      app.waitFor("Messaging is unavailable.");
    }
  }

  // ---- contact -----------------------------------------------------------------------------

  @Test
  public void contactStartsConversationsFromAPostAShopOrAFriend() throws Exception {
    try (App app = signedIn()) {
      // Alice already talks with Bob, whose shop published the post.
      app.open("/__native/contact?screen=C17&" + QUERY + "&target=post-1735689600002");
      app.waitFor("Brand guide");
      app.waitFor("Existing conversation");
      app.tap("Continue to chat");
      JSONObject open = awaitReturn(app, "open-thread");
      assertEquals(BOB, open.getString("conversationId"));

      // Dave's shop has no conversation with alice yet, so this asks for the contact fee.
      app.open("/__native/contact?screen=C17&" + QUERY.replace(ENTRY, "1123456789abcdef0123456789abcdef") + "&target=SHP-D00000000000000004");
      app.waitFor("Dave Words");
      app.waitFor("20 NO1");
      app.type("First message", "Could you write my copy?");
      app.tap("Confirm fee and send");
      JSONObject started = awaitReturn(app, "open-thread");
      // The started conversation is stored pending for Dave, holds the first message, and leaves
      // 80 NO1 after the 20 NO1 fee.
      JSONObject conversation = record(app, "conversations", started.getString("conversationId"));
      assertEquals("dave_04", conversation.getString("recipient"));
      assertEquals("pending", conversation.getString("state"));
      assertEquals("Could you write my copy?", lastMessage(app, conversation.getString("id")).getString("text"));
      assertEquals(80, balance(app));

      // Dave is also alice's friend: the conversation just sent waits for him to unlock it.
      app.open("/__native/contact?screen=C17&" + QUERY.replace(ENTRY, "2123456789abcdef0123456789abcdef") + "&target=FRD-D00000000000000001");
      app.waitFor("Contact friend");
      app.waitFor("Waiting for the recipient to unlock");
    }
  }

  @Test
  public void contactRefusesOwnListingsGoneListingsAndShowsFeeAndBalanceFailures() throws Exception {
    try (App app = signedIn()) {
      // The seed gives this post to alice herself, so contact is refused with a way back to the
      // plaza.
      app.open("/__native/contact?screen=C17&" + QUERY + "&target=post-1735689600009");
      app.waitFor("You cannot contact yourself about your own listing.");
      app.tap("Open Plaza");
      awaitReturn(app, "open-plaza");

      // A withdrawn post is refused as unavailable.
      synchronized (app.stub.store) { app.stub.find("posts", "id", "post-1735689600002").put("status", "withdrawn"); }
      app.open("/__native/contact?screen=C17&" + QUERY.replace(ENTRY, "1123456789abcdef0123456789abcdef") + "&target=post-1735689600002");
      app.waitFor("Listing unavailable");
      app.tap("Open Plaza");
      // Discards the open-plaza result so it does not mix with later returns.
      app.newReturns();

      app.open("/__native/contact?screen=C17&" + QUERY.replace(ENTRY, "2123456789abcdef0123456789abcdef") + "&target=SHP-D00000000000000004");
      app.waitFor("Dave Words");
      app.type("First message", "Hello Dave");
      // The fee changes after the message is typed but before it is sent.
      synchronized (app.stub.store) { app.stub.store.getJSONObject("chatPolicy").put("fee", 30).put("version", 4); }
      app.tap("Confirm fee and send");
      // The refusal keeps the typed text, so the second confirmation sends the same message.
      app.waitFor("The contact fee changed. Your message is retained. Review and confirm again.");
      app.waitFor("30 NO1");
      synchronized (app.stub.store) { app.stub.find("wallets", "member", "alice_01").put("no1", "10"); }
      app.tap("Confirm fee and send");
      app.waitFor("Insufficient NO1 balance.");
      app.waitFor("Hello Dave");
      // The conversation count is still two after both refused sends, so neither created one.
      assertEquals(2, app.stub.list("conversations").length());
    }
  }

  // ---- friends ---------------------------------------------------------------------

  @Test
  public void friendsDirectoryListsContactsFiltersOnlineAndAnswersRequests() throws Exception {
    try (App app = signedIn()) {
      // The friends route with view=contacts opens the contact directory.
      app.open("/__native/friends?screen=C16&" + QUERY + "&view=contacts");
      app.waitFor("Bob · SG · Logo and brand design, online");
      app.waitFor("Dave");
      app.waitFor("Erin");
      // The search reads the country code too.
      app.type("Name, country or business", "SG");
      app.waitSeconds(0.5);
      app.waitFor("Bob · SG · Logo and brand design, online");
      assertFalse(app.screen(), app.shows("Dave"));
      // Clearing the search brings the full list back.
      app.type("Search contacts", "");
      app.waitFor("Dave");
      // The Online filter leaves out Dave's offline row.
      app.tap("Online");
      app.waitSeconds(0.5);
      app.waitFor("Bob · SG · Logo and brand design, online");
      assertFalse(app.screen(), app.shows("(Dave)"));

      app.tap("Accept");
      app.waitFor("Added");
      // Accept stores the pending request as accepted.
      assertEquals("accepted", record(app, "friendships", "FRD-E00000000000000002").getString("status"));
      // Not connected lists Erin, whose request is no longer pending after the accept.
      app.tap("Not connected");
      app.waitSeconds(0.5);
      app.waitFor("(Erin)");
      app.tap("Dave");
      JSONObject result = awaitReturn(app, "open-contact");
      // Tapping a friend hands back an open-contact result with the friendship id.
      assertEquals("FRD-D00000000000000001", result.getString("id"));
    }
  }

  @Test
  public void addFriendLooksUpRequestsSharesAndScansCodes() throws Exception {
    // Temporary files for the saved code image and the photo fed to the scanner.
    File saved = File.createTempFile("qrcode", ".png");
    File scanned = File.createTempFile("bob", ".png");
    try (App app = signedIn()) {
      app.open("/__native/friends?screen=C16&" + QUERY + "&view=add-friend");
      app.waitFor("My account ID");
      app.type("Their account ID", "carol_03");
      // Find looks the account up by its full ID before a request can be sent.
      app.tap("Find");
      app.waitFor("Carol");
      app.tap("Send friend request");
      app.waitFor("Request sent");
      JSONObject request;
      // The new request is found by its addressee and stored pending, with alice as requester.
      synchronized (app.stub.store) { request = app.stub.find("friendships", "addressee", "carol_03"); }
      assertEquals("alice_01", request.getString("requester"));
      assertEquals("pending", request.getString("status"));

      app.tap("My QR code");
      app.waitFor("Save QR code");
      String code;
      // The code the stub stores for alice is what the saved image and the clipboard must both
      // carry.
      synchronized (app.stub.store) { code = app.stub.find("friendCodes", "account", "alice_01").getString("code"); }
      app.tap("Save QR code");
      app.save(saved);
      app.waitFor("QR code saved.");
      // The saved PNG is decoded back to pixels and read with NativeQrCodec.friend, which must
      // give the stored code.
      Bitmap image = BitmapFactory.decodeFile(saved.getPath());
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      assertEquals(code, NativeQrCodec.friend(pixels, image.getWidth(), image.getHeight()));
      app.tap("Copy friend code");
      android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
          app.activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
      // Copy friend code puts the same code text on the clipboard.
      assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

      // Bob's code, photographed: the picked PNG is read on the device and looked up.
      try (FileOutputStream output = new FileOutputStream(scanned)) {
        // NativeQrCodec.bitmap draws a code image for Bob's friend code text, saved as PNG for the
        // picker.
        NativeQrCodec.bitmap("NO1-FRIEND:FRQ-B0B00000000000000000000000000002").compress(Bitmap.CompressFormat.PNG, 100, output);
      }
      app.tap("Scan friend code");
      app.tap("Take or choose a photo");
      app.pick(scanned);
      // The picked photo is decoded on the device and its code looked up, which shows Bob's
      // profile.
      app.waitFor("Bob");
      app.tap("Send friend request");
      app.waitFor("Request sent");
      synchronized (app.stub.store) { request = app.stub.find("friendships", "addressee", "bob_02"); }
      assertEquals("pending", request.getString("status"));
    }
  }

  @Test
  public void addFriendRefusesUnknownOwnAndExpiredCodesAndPhotosWithoutOne() throws Exception {
    // A 64 by 64 all-white PNG holds no code at all.
    File blank = File.createTempFile("blank", ".png");
    Bitmap white = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    white.eraseColor(Color.WHITE);
    try (FileOutputStream output = new FileOutputStream(blank)) { white.compress(Bitmap.CompressFormat.PNG, 100, output); }
    try (App app = signedIn()) {
      app.open("/__native/friends?screen=C16&" + QUERY + "&view=add-friend");
      app.waitFor("My account ID");
      app.type("Their account ID", "zed_99");
      app.tap("Find");
      // An ID with no account behind it is refused with a hint to check the full ID.
      app.waitFor("No available account found. Check the complete ID.");
      app.type("Their account ID", "alice_01");
      app.tap("Find");
      app.waitFor("You cannot add your own account.");
      app.tap("Scan friend code");
      // Typing the code text takes the same lookup path as a scanned photo.
      app.type("Friend QR code text", "NO1-FRIEND:FRQ-CA000000000000000000000000000003");
      app.tap("Find by friend code");
      app.waitFor("This code is no longer valid. Scan a new code from the other person.");
      app.tap("Take or choose a photo");
      app.pick(blank);
      // The blank photo is refused as holding no valid friend code.
      app.waitFor("Use a photo containing one valid NO1 friend QR code.");
      // Still two friendships, so none of the refused lookups sent a request.
      assertEquals(2, app.stub.list("friendships").length());
    }
  }

  // ---- attachment save over the page's port --------------------------------------------------

  @Test
  public void pageSavesAnAttachmentOverItsMessagePort() throws Exception {
    File saved = File.createTempFile("port", ".pdf");
    try (App app = signedIn()) {
      // The live page for Bob's conversation, loaded both in the WebView and in the harness page.
      String page = App.origin() + "/live?surface=android&mode=app&entity=" + BOB + "#C19";
      app.web.loadUrl(page);
      app.page.load(page);
      List<RoboWebMessagePort[]> ports = shadowOf(app.web).getCreatedPorts();
      // Takes the second port of the newest channel the WebView created and posts on it as the
      // page would.
      RoboWebMessagePort pagePort = ports.get(ports.size() - 1)[1];
      String path = "/api/ops/chat/conversations/" + BOB + "/attachments/MSG-000000000000000003";
      // The request names the attachment path, file name, type, account and the size the page
      // expects, 17 bytes.
      JSONObject request = new JSONObject().put("id", "save-000000000001").put("path", path).put("name", "brief.pdf")
          .put("mime", "application/pdf").put("accountId", "alice_01").put("size", 17);
      pagePort.postMessage(new WebMessage(request.toString()));
      // The save first opens a picker started for a result; app.save answers it with the target
      // file.
      assertTrue(until(app, () -> shadowOf(app.activity).peekNextStartedActivityForResult() != null));
      app.save(saved);
      assertTrue(until(app, () -> pagePort.getReceivedMessages().size() == 1));
      // The reply echoes the request id with a status, here saved.
      assertEquals("{\"id\":\"save-000000000001\",\"status\":\"saved\"}", pagePort.getReceivedMessages().get(0));
      assertEquals("%PDF-1.4\n% brief\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

      // A size the server does not confirm fails; a message of a conversation the page does not show is unavailable.
      pagePort.postMessage(new WebMessage(request.put("id", "save-000000000002").put("size", 18).toString()));
      assertTrue(until(app, () -> pagePort.getReceivedMessages().size() == 2));
      // Size goes back to 17 and only the path changes, to a message in Carol's conversation.
      pagePort.postMessage(new WebMessage(request.put("id", "save-000000000003").put("size", 17)
          .put("path", "/api/ops/chat/conversations/" + CAROL + "/attachments/MSG-000000000000000011").toString()));
      assertTrue(until(app, () -> pagePort.getReceivedMessages().size() == 3));
      // A size of 18 does not match the 17 the server confirms, so this save fails.
      assertEquals("{\"id\":\"save-000000000002\",\"status\":\"failed\"}", pagePort.getReceivedMessages().get(1));
      // Carol's conversation is not the one the page shows, so that attachment is unavailable.
      assertEquals("{\"id\":\"save-000000000003\",\"status\":\"unavailable\"}", pagePort.getReceivedMessages().get(2));
    }
  }

  // ---- the rules the screens read replies by ----------------------------------------------------

  private interface Parse { void run() throws Exception; }

  /**
   * Passes only when the parse throws JSONException; any other exception propagates, and no
   * exception at all fails as accepted.
   */
  private static void refused(Parse parse) throws Exception {
    try {
      parse.run();
    } catch (org.json.JSONException expected) {
      return;
    }
    throw new AssertionError("accepted");
  }

  /** The inbox, directory, presence and thread parsers refuse replies that break their rules. */
  @Test
  public void chatParsersRefuseMalformedReplies() throws Exception {
    // The smallest locked row: id, state, unread count and time.
    JSONObject locked = new JSONObject().put("id", CAROL).put("state", "locked").put("unreadCount", 1).put("at", 1);
    assertEquals(1, NativeInboxScreen.Row.parse(locked).unread);
    // A locked row stays anonymous.
    refused(() -> NativeInboxScreen.Row.parse(new JSONObject(locked.toString()).put("listingTitle", "Translation")));
    JSONObject read = new JSONObject().put("id", BOB).put("state", "unlocked").put("unreadCount", 0).put("at", 2).put("listingTitle", "Logo");
    JSONObject page = new JSONObject().put("ok", true).put("filter", "unread").put("conversations", new JSONArray().put(read))
        .put("nextBefore", JSONObject.NULL);
    // Under "unread" an unlocked row needs unread messages; under "all" it passes.
    refused(() -> NativeInboxSearch.FilterPage.parse(page, "unread", 25));
    assertEquals(1, NativeInboxSearch.FilterPage.parse(new JSONObject(page.toString()).put("filter", "all"), "all", 25).rows.size());
    // A cursor must name the last row of its page.
    refused(() -> NativeInboxSearch.FilterPage.parse(new JSONObject(page.toString()).put("filter", "all")
        .put("nextBefore", "CFC1." + CAROL + ".AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"), "all", 25));
    // A search page must echo exactly the normalized query, and hold only unlocked rows.
    refused(() -> NativeInboxSearch.Page.parse(new JSONObject().put("ok", true).put("query", "Logo")
        .put("conversations", new JSONArray()).put("nextBefore", JSONObject.NULL), "logo", 25));
    refused(() -> NativeInboxSearch.Page.parse(new JSONObject().put("ok", true).put("query", "logo")
        .put("conversations", new JSONArray().put(locked)).put("nextBefore", JSONObject.NULL), "logo", 25));
    // Summary.parse returns the unread count itself, and needs ok: true next to it.
    assertEquals(3, NativeInboxScreen.Summary.parse(new JSONObject().put("ok", true).put("unreadCount", 3)));
    refused(() -> NativeInboxScreen.Summary.parse(new JSONObject().put("unreadCount", 3)));
    // Presence is a JSON boolean, and counts only where it is allowed.
    refused(() -> NativePresence.online(new JSONObject().put("online", "true"), true));
    assertFalse(NativePresence.online(new JSONObject().put("online", true), false));
    // An online directory row needs a conversation and "online": true.
    JSONObject contact = new JSONObject().put("id", BOB).put("conversationId", BOB).put("friendshipId", JSONObject.NULL)
        .put("peer", new JSONObject().put("displayName", "Bob").put("avatarId", "orbit"));
    JSONObject directory = new JSONObject().put("ok", true).put("query", "").put("filter", "online")
        .put("contacts", new JSONArray().put(contact)).put("nextBefore", JSONObject.NULL);
    // This directory row lacks online: true, so the online page is refused; once the field is
    // added it parses with online set.
    refused(() -> new NativeFriendsData.DirectoryPage(directory, "", "online", 25));
    contact.put("online", true);
    assertTrue(new NativeFriendsData.DirectoryPage(new JSONObject(directory.toString()).put("contacts", new JSONArray().put(contact)),
        "", "online", 25).rows.get(0).online);
    // A locked conversation has exactly its id and state.
    refused(() -> new NativeThreadData.Conversation(new JSONObject().put("id", CAROL).put("state", "locked").put("role", "recipient"), CAROL));
  }
}
