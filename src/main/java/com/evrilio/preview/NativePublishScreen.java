/*
 * Runs one native panel for composing, listing and inspecting publication posts, with three modes
 * chosen from the route: a two-step composer for page "C37", a filtered, paged list of the
 * account's posts, and a single-post detail view. Reads run on one single-thread executor and
 * writes, media reading and uploads on another. Each result is posted back to the UI thread and
 * dropped if the generation, paint revision, bound identity or WebView cookie has moved on. Form
 * state lives in Memory drafts keyed by route and bound to one account, session and cookie triple,
 * so it outlives a screen instance but is wiped when the identity changes. Navigation and scroll
 * or focus snapshots leave through Listener.returned and Listener.state.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * The host drives it through the NativePrimaryPanel callbacks (activate, refresh, pause, close and
 * the return handshake). Every async completion rechecks closed, foreground, returning and
 * identity before touching views.
 */
final class NativePublishScreen extends FrameLayout implements NativePrimaryPanel {
  /**
   * chooseMedia asks the host for a picker tagged with a selection id, and the result comes back
   * through onMediaPicked with the same id. returned carries navigation actions built from
   * stateDetail. state receives scroll and focus snapshots that the host can hand back as restore
   * state.
   */
  interface Listener {
    void chooseMedia(String selectionId);
    void returned(JSONObject detail);
    void state(JSONObject detail);
  }

  /**
   * Pick gets the index chosen in a choose dialog. Change gets the full new text of an EditText
   * after each edit.
   */
  private interface Pick { void accept(int index); }
  private interface Change { void accept(String value); }

  /**
   * HTTP failure carrying the status and the server's error code. The code may be empty, and
   * callers then build "http_" plus the status: a 404 with no code becomes "http_404", which
   * errorMessage reports as a post unavailable to the account.
   */
  private static final class Failure extends IOException {
    final int status; final String code;
    Failure(int status, String code) { this.status = status; this.code = code; }
  }

  /**
   * One media item of a draft. key is unique per item and names its controls. id stays empty for a
   * local file until an upload succeeds, and mediaReady relies on that. thumb and thumbRequested
   * cache and gate thumbnail work.
   */
  private static final class Media {
    final String key, mime;
    String id = "", url = "", error = "";
    int size; boolean legacy;
    byte[] bytes; Bitmap thumb; boolean thumbRequested;
    /**
     * Locally picked file: the key is "local-" plus a UUID without dashes. The bytes stay in
     * memory for upload, and size is later compared with the size in the server's receipt.
     */
    Media(String mime, byte[] data) { key = "local-" + UUID.randomUUID().toString().replace("-", ""); this.mime = mime; bytes = data; size = data.length; }
    /**
     * Item already stored on the server: key equals id and bytes stay null, so thumbnails and
     * viewing must fetch it from url through mediaBytes.
     */
    Media(NativePublishData.Asset asset) { key = asset.id; id = asset.id; mime = asset.mime; size = asset.size; url = asset.url; }
    /**
     * Cover held as a data-URL string. The mime is PNG only when the prefix says so, otherwise
     * JPEG, and the bytes are Base64 after the first comma. Legacy items are never listed in
     * mediaIds; removing one makes save send cover as null.
     */
    Media(String cover) throws JSONException {
      key = "legacy"; legacy = true;
      mime = cover.startsWith("data:image/png") ? "image/png" : "image/jpeg";
      size = NativePublishData.coverBytes(cover);
      bytes = Base64.decode(cover.substring(cover.indexOf(',') + 1), Base64.DEFAULT);
    }
  }

  /**
   * One write request whose body is frozen at creation. busy is set while the writes executor runs
   * it. unknown marks an outcome the client cannot know, so the same Attempt must be resent rather
   * than rebuilt.
   */
  private static final class Attempt {
    final String path, method, body, action, target; final NativeContactScreen.Identity actor; final Draft draft;
    volatile boolean busy, unknown;
    Attempt(String path, String method, JSONObject request, String action, String target, NativeContactScreen.Identity actor, Draft draft) throws JSONException {
      // The request is copied and given a fresh requestId once. Resending this Attempt repeats the
      // identical body and id, while each new save or mutation builds a new Attempt with a new id.
      this.path = path; this.method = method; body = new JSONObject(request.toString()).put("requestId", UUID.randomUUID().toString()).toString();
      this.action = action; this.target = target; this.actor = actor; this.draft = draft;
    }
  }

  /**
   * Editable form state for one route key. step is 1 or 2. checkedSteps is a bitmask of the steps
   * whose issues are shown: bit 0 is step 1, bit 1 is step 2, and 3 means both. errors keeps
   * insertion order so the first entry is the first issue reported. A non-null attempt locks the
   * form.
   */
  private static final class Draft {
    String kind = "", title = "", description = "", category = "", country = "", location = "", min = "", max = "", price = "", unit = "", mode = "quote", template = "", notice = "";
    boolean initialized, dirty, mediaBusy, templatesReady, validationRequired; int step = 1, checkedSteps;
    NativePublishData.Post current; final Map<String, NativePublishData.Issue> errors = new LinkedHashMap<>(); final List<Media> media = new ArrayList<>(); List<NativeOrdersData.Template> templates = new ArrayList<>(); Attempt attempt;
    /**
     * Overwrites every field from a server post, rebuilds media with any legacy cover first and
     * then the stored assets, and marks the draft initialized and clean. A null template becomes
     * "".
     */
    void adopt(NativePublishData.Post post) throws JSONException {
      current = post; kind = post.kind; title = post.title; description = post.description; category = post.categoryId; country = post.country; location = post.location;
      min = post.min; max = post.max; price = post.price; unit = post.unit; mode = post.orderMode; template = post.template == null ? "" : post.template.id;
      media.clear(); if (!post.cover.isEmpty()) media.add(new Media(post.cover));
      for (NativePublishData.Asset asset : post.media) media.add(new Media(asset));
      initialized = true; dirty = false;
    }
  }

  /**
   * Returned by retain so a new screen instance can continue the same drafts, list filter, type
   * and receiving state. changed is run by background completions that finish while no live screen
   * shows their identity.
   */
  static final class Memory {
    private String account = "", session = "", cookie = "", filter = "all", type = "all"; private Runnable changed; private final Map<String, Draft> drafts = new LinkedHashMap<>(); final NativeOrderReceivingSection.Memory receiving = new NativeOrderReceivingSection.Memory();
    /**
     * All three of account, session and cookie must match. A null identity never matches.
     */
    private boolean matches(NativeContactScreen.Identity identity) { return identity != null && account.equals(identity.account) && session.equals(identity.session) && cookie.equals(identity.cookie); }
    private void clear() { drafts.clear(); receiving.clear(); account = session = cookie = ""; filter = "all"; type = "all"; }
    /**
     * A different identity wipes every draft and the receiving memory before it is adopted; the
     * same identity keeps them.
     */
    private void bind(NativeContactScreen.Identity identity) { if (!matches(identity)) { clear(); account = identity.account; session = identity.session; cookie = identity.cookie; } }
    /**
     * Creates an empty Draft the first time a route key is asked for, so callers never see null.
     */
    private Draft draft(String key) { Draft value = drafts.get(key); if (value == null) { value = new Draft(); drafts.put(key, value); } return value; }
  }

  /**
   * restore is a snapshot from the host. It is applied once after the first successful load and
   * cleared by any user touch on the scroll view.
   */
  final NativePublishRoute route; private final Activity activity; private final Uri origin; private final Typeface font; private final Listener listener; private final Memory memory; private NativePublishData.State restore;
  /**
   * controls maps focus keys to live views and is rebuilt on each paint. errors and summary hold
   * the per-field error and summary labels of the current paint. reading holds the cancellable
   * connections that pause, close and filter changes disconnect.
   */
  private final int background, strong, muted, line, yellow; private final LinearLayout page, head, body, footer; private final ScrollView scroll; private final TextView message, retry; private final Map<String, View> controls = new LinkedHashMap<>(); private final Map<String, String[]> categories = new LinkedHashMap<>(); private final List<NativePublishData.Post> posts = new ArrayList<>(); private final Map<String, TextView> errors = new LinkedHashMap<>(); private final Map<String, TextView> summary = new LinkedHashMap<>(); private final ExecutorService reads = Executors.newSingleThreadExecutor(), writes = Executors.newSingleThreadExecutor(); private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Bumping generation makes in-flight loads and dialogs from an older state drop their results.
   * paintRevision does the same for posted focus and scroll work after a repaint. offset and
   * restoreOffset are in dp, not pixels.
   */
  private NativePublicationRegions publicationRegions; private NativeOrderReceivingSection receivingSection; private AlertDialog dialog; private VideoView video; private File videoFile; private NativeContactScreen.Identity actor; private NativePublishData.Post selected; private NativePublishData.Limits limits; private Draft selectionDraft; private String focus = "", next, problem = "", selectionId = "", selectionCookie = ""; private int generation, paintRevision; private double offset, restoreOffset; private boolean foreground = true, loading, backgroundReady, returning, settling, restoring, painting, backPending;
  /**
   * closed is volatile because the worker threads read it inside json and readBytes to abandon
   * retired work.
   */
  private volatile boolean closed; private boolean active;
  private final PathInterpolator easing = new PathInterpolator(.22f, .74f, .24f, 1f); private final Runnable stateNotice = this::publishState;
  /**
   * Run through Memory.changed when a write finished away from view. It repaints and reloads only
   * when this screen is open, active, visible, not returning and idle.
   */
  private final Runnable memoryChanged = () -> { if (closed || !active || !foreground || returning) return; paint(); if (!busy() && !loading) load(false); };

  /**
   * Builds a fixed header (back, title, refresh), a scrolling body repainted on every state
   * change, and a footer with a live-region message and retry button. Colors switch on
   * route.light.
   */
  NativePublishScreen(Activity activity, Uri origin, NativePublishRoute route, NativePublishData.State restore, Memory memory, Listener listener) {
    // Installing memoryChanged here means the latest screen built on this Memory receives
    // background completions.
    super(activity); this.activity = activity; this.origin = origin; this.route = route; this.restore = restore; this.listener = listener; this.memory = memory == null ? new Memory() : memory; this.memory.changed = memoryChanged; font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf"); yellow = Color.rgb(252,213,53);
    background = Color.parseColor(route.light ? "#ffffff" : "#181a20"); strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff"); muted = Color.parseColor(route.light ? "#667080" : "#969eac"); line = Color.parseColor(route.light ? "#eaecef" : "#303743"); setBackgroundColor(background);
    // DragPage is the root so a rightward swipe on non-interactive space can trigger back.
    page = new DragPage(); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(background); addView(page, new LayoutParams(-1,-1));
    head = row(); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(8),dp(3),dp(16),dp(3)); head.setMinimumHeight(dp(52)); page.addView(head,new LinearLayout.LayoutParams(-1,-2));
    FrameLayout back = new FrameLayout(activity); back.addView(icon("no1_thread_main_back",strong),new LayoutParams(dp(20),dp(20),Gravity.CENTER)); bind(back,"back",copy("返回","Back"),this::backAction); head.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
    // The title depends on the page and whether a post id is given. Accessibility heading needs
    // API 28.
    TextView title=text(copy(route.page.equals("C37") ? (route.post.isEmpty()?"发布资源":"编辑发布") : "我的发布", route.page.equals("C37") ? (route.post.isEmpty()?"Post a resource":"Edit post") : "My posts"),17,700,strong,23); if(Build.VERSION.SDK_INT>=28)title.setAccessibilityHeading(true); head.addView(title,new LinearLayout.LayoutParams(0,-2,1)); TextView refresh=button(copy("刷新","Refresh"),false); bind(refresh,"retry",copy("刷新","Refresh"),()->load(false)); head.addView(refresh,new LinearLayout.LayoutParams(-2,dp(44)));
    scroll = new ScrollView(activity); scroll.setFillViewport(true); body=column(); body.setPadding(dp(16),dp(12),dp(16),dp(24)); scroll.addView(body,new FrameLayout.LayoutParams(-1,-2)); page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    // Scroll offsets are stored in dp: y 300 at density 2 gives 150.0. publishState is debounced
    // by 120 ms. Scrolls during a restore are ignored so they cannot overwrite the target. A touch
    // cancels any pending restore, and returning true consumes touches while a return is pending.
    scroll.setOnScrollChangeListener((view,x,y,oldX,oldY)->{ if(!restoring){offset=(double)y/getResources().getDisplayMetrics().density;removeCallbacks(stateNotice);postDelayed(stateNotice,120);} }); scroll.setOnTouchListener((view,event)->{ if(event.getActionMasked()==MotionEvent.ACTION_DOWN){restoring=false;this.restore=null;} return returning; });
    footer=column(); footer.setPadding(dp(16),dp(6),dp(16),dp(10)); message=text("",13,400,muted,20); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); footer.addView(message,new LinearLayout.LayoutParams(-1,-2)); retry=button(copy("重试","Retry"),false); retry.setOnClickListener(view->load(false)); footer.addView(retry,new LinearLayout.LayoutParams(-1,-2)); page.addView(footer,new LinearLayout.LayoutParams(-1,-2)); notice(copy("正在读取…","Loading…"),false);
  }

  /**
   * activate starts the first load only once. refresh hands off to the receiving section while it
   * is open, and otherwise reloads only when idle.
   */
  public Memory retain(){return memory;} @Override public void activate(){if(closed||active)return;active=true;load(false);} @Override public void refresh(){foreground=true;if(receivingSection!=null){receivingSection.resume();return;}if(!closed&&active&&!returning&&!busy())load(false);}
  /**
   * Bumping generation and paintRevision drops every pending read result and posted focus task.
   * Tracked reads are disconnected, but write requests are untracked and go on.
   */
  @Override public void pause(){if(receivingSection!=null)receivingSection.pause();foreground=false;++generation;++paintRevision;loading=false;backgroundReady=false;page.animate().cancel();page.setTranslationX(0f);body.animate().cancel();body.setTranslationX(0f);setBackgroundColor(background);dismiss();for(HttpURLConnection connection:reading)connection.disconnect();publishState();}
  /**
   * Reads shut down with interruption, while writes shut down without it so a queued submit or
   * upload still completes. memory.changed is detached only if it still points here, because a
   * newer screen may have installed its own.
   */
  @Override public void close(){if(closed)return;if(receivingSection!=null){receivingSection.close();receivingSection=null;}closed=true;++generation;++paintRevision;dismiss();page.animate().cancel();body.animate().cancel();animate().cancel();removeCallbacks(stateNotice);for(HttpURLConnection connection:reading)connection.disconnect();reads.shutdownNow();writes.shutdown();if(memory.changed==memoryChanged)memory.changed=null;actor=null;selected=null;posts.clear();restore=null;selectionId="";}
  /**
   * reflow keeps the scroll position across the relayout that a font change causes.
   */
  @Override public void fontScaleChanged(){NativeAccountScreen.refreshTextMetrics(this);reflow();} @Override public void reflow(){int y=scroll.getScrollY();page.requestLayout();post(()->{if(!closed)scroll.scrollTo(0,y);});} @Override public boolean back(){backAction();return true;}
  /**
   * Order matters: the receiving overlay and an open dialog consume back first. During a write,
   * back is recorded in backPending and replayed by the completion handler. While a return is
   * pending, back becomes a refresh request.
   */
  private void backAction(){if(receivingSection!=null&&receivingSection.back())return;if(dialog!=null){dismiss();return;}if(busy()){backPending=true;notice(copy("正在提交，请等待本次结果。","Submitting. Wait for this result before leaving."),false);return;}action(returning?"refresh":"back",null);}
  /**
   * The host is preparing the previous page. Loads are cancelled and controls disabled, and retry
   * turns into a cancel that sends "refresh". Its click listener is set after notice, which would
   * otherwise reset it to load.
   */
  @Override public void awaitReturn(String mode){returning=true;++generation;loading=false;dismiss();for(HttpURLConnection connection:reading)connection.disconnect();enabled(body,false);enabled(head,false);notice(copy("正在准备页面…","Preparing page…"),false);retry.setText(copy("取消","Cancel"));retry.setVisibility(View.VISIBLE);retry.setOnClickListener(view->action("refresh",null));}
  /**
   * The host kept this screen after all. The return state is undone, controls are re-enabled, and
   * the screen repaints and reloads.
   */
  @Override public void returnKept(){if(closed)return;settling=false;returning=false;backgroundReady=false;setTranslationX(0f);page.setTranslationX(0f);setBackgroundColor(background);enabled(page,true);retry.setText(copy("重试","Retry"));paint();load(false);}
  @Override public void returnFailed(Runnable retryRunnable){if(closed)return;settling=false;returning=false;enabled(page,true);notice(copy("暂时无法打开，请重试。","Could not open this page. Retry."),true);retry.setText(copy("重试","Retry"));retry.setOnClickListener(view->retryRunnable.run());}
  /**
   * Folds the page's drag offset into the whole panel's translation so the slide continues from
   * where the finger left it. It then slides a full width, negative when backward, over 220 ms, or
   * instantly when animations are off.
   */
  @Override public void finishReturn(boolean backward,Runnable end){settling=true;page.animate().cancel();setTranslationX(getTranslationX()+page.getTranslationX());page.setTranslationX(0f);animate().translationX(backward?-getWidth():getWidth()).setDuration(ValueAnimator.areAnimatorsEnabled()?220:0).setInterpolator(easing).withEndAction(end).start();}
  /**
   * A transparent background shows the page beneath, which the swipe gesture requires. It stays
   * opaque while a write is pending.
   */
  public void backgroundRefreshed(){if(closed||!foreground||returning)return;backgroundReady=true;if(!blocked())setBackgroundColor(Color.TRANSPARENT);}
  /**
   * Drafts are keyed by page, post, kind and shop joined with "|": page "C37", no post, kind
   * "demand" and no shop give "C37||demand|".
   */
  private String key(){return route.page+"|"+route.post+"|"+route.kind+"|"+route.shop;} private Draft draft(){return memory.draft(key());}
  /**
   * busy covers media reading or upload and an attempt on the wire. blocked also covers an attempt
   * kept for a same-ID retry. shop prefers the saved post's shop over the route's.
   */
  private boolean busy(){return actor!=null&&(draft().mediaBusy||draft().attempt!=null&&draft().attempt.busy);} private boolean blocked(){return busy()||actor!=null&&draft().attempt!=null;} private String shop(){return draft().current==null?route.shop:draft().current.shop;}

  /**
   * With append set, the next page of the list is fetched after the cursor next; without it the
   * screen reloads from the start.
   */
  private void load(boolean append){
    // Loads are skipped while one is running or a write is busy, and an append needs a cursor.
    // After a first save the composer has no route post, so the draft's current id is reloaded
    // instead. A cookie change since the actor was bound wipes private state before anything is
    // fetched.
    if(closed||returning||!active||!foreground||loading||busy()||append&&next==null)return;loading=true;final int revision=++generation;final String cookie=cookie();final String status=memory.filter;final String requestedNext=append?next:null;final String requestedPost=!route.post.isEmpty()?route.post:route.page.equals("C37")&&actor!=null&&memory.matches(actor)&&draft().current!=null?draft().current.id:"";notice(copy("正在读取…","Loading…"),false);if(actor!=null&&!actor.cookie.equals(cookie))clearPrivate();
    // The session, then the target post or list page, then composer extras are fetched on the
    // reads executor, and each stage can abort the whole load by throwing.
    reads.execute(()->{String code="";NativeContactScreen.Identity identity=null;NativePublishData.Page page=null;NativePublishData.Post targetPost=null;Map<String,String[]> loadedCategories=null;NativePublishData.Limits loadedLimits=null;List<NativeOrdersData.Template> templates=null;
      // The session call sends only the cookie. An empty account means signed out (401), and a
      // missing publications feature gives 503.
      try{JSONObject account=json("/api/ops/session","GET",new NativeContactScreen.Identity("","",cookie,false),null,false);identity=NativeContactScreen.Identity.parse(account,cookie);if(identity.account.isEmpty())throw new Failure(401,"signed_out");if(!feature(account,"plazaPublications"))throw new Failure(503,"publications_unavailable");
        // The list asks for 25 posts. It applies the stored status filter only if Memory already
        // belongs to this identity, otherwise "all", and passes before for paging.
        if(!requestedPost.isEmpty())targetPost=NativePublishData.Post.parse(json("/api/ops/plaza/posts/"+requestedPost,"GET",identity,null,false),requestedPost);else if(route.page.equals("C39")){Uri.Builder builder=Uri.parse("/api/ops/plaza/posts").buildUpon().appendQueryParameter("limit","25").appendQueryParameter("status",memory.matches(identity)?status:"all");if(requestedNext!=null)builder.appendQueryParameter("before",requestedNext);page=new NativePublishData.Page(json(builder.toString(),"GET",identity,null,false));}
        // Media limits and templates are optional; only a lost session stops the load.
        if(route.page.equals("C37")){loadedCategories=NativePublishData.categories(json("/api/ops/catalogue/categories","GET",null,null,false));if(feature(account,"plazaMedia")){try{loadedLimits=new NativePublishData.Limits(json("/api/ops/plaza/media","GET",identity,null,false));}catch(Failure failure){if(failure.status==401||failure.status==403)throw failure;}catch(IOException|JSONException failure){}}String targetShop=targetPost==null?route.shop:targetPost.shop;if(!targetShop.isEmpty()&&feature(account,"shops")&&feature(account,"orders")&&feature(account,"selfServiceTemplates")){try{JSONArray values=json("/api/ops/self-service/templates?shop="+targetShop,"GET",identity,null,false).getJSONArray("templates");templates=new ArrayList<>();Set<String> ids=new HashSet<>();for(int index=0;index<values.length();++index){NativeOrdersData.Template template=new NativeOrdersData.Template(values.getJSONObject(index));if(!ids.add(template.id))throw new JSONException("Duplicate template");templates.add(template);}}catch(Failure failure){if(failure.status==401)throw failure;}catch(IOException|JSONException failure){}}}
        // A final session check confirms the identity did not change during the reads. A 401 or
        // 403 clears the identity so the UI shows the sign-in state; any other IO or JSON failure
        // becomes "unavailable".
        verify(identity,false);}catch(Failure failure){code=failure.code.isEmpty()?"http_"+failure.status:failure.code;if(failure.status==401||failure.status==403)identity=null;}catch(IOException|JSONException failure){code="unavailable";}
      // Stale results are dropped by generation. If the cookie changed in flight the load
      // restarts. On sign-out, the transparent background is kept only for plain "signed_out"
      // while the page below was ready.
      final NativeContactScreen.Identity result=identity;final String error=code;final NativePublishData.Page resultPage=page;final NativePublishData.Post resultPost=targetPost;final Map<String,String[]> resultCategories=loadedCategories;final NativePublishData.Limits resultLimits=loadedLimits;final List<NativeOrdersData.Template> resultTemplates=templates;post(()->{if(closed||returning||!foreground||revision!=generation)return;loading=false;if(!cookie.equals(cookie())){load(false);return;}if(result==null||result.account.isEmpty()){boolean retain=error.equals("signed_out")&&backgroundReady;clearPrivate();backgroundReady=retain;if(retain)setBackgroundColor(Color.TRANSPARENT);problem=error.isEmpty()?"sign_in_required":error;paint();notice(errorMessage(problem),false);return;}
        // A new identity resets the list, focus, offset and cursor. The restore snapshot is
        // applied only when it belongs to this actor and is consumed either way.
        boolean changed=actor==null||!actor.same(result);memory.bind(result);actor=result;if(changed){selected=null;posts.clear();offset=0;focus="";next=null;}if(restore!=null){if(restore.matches(actor)){focus=restore.focus;restoreOffset=restore.scroll;restoring=true;}restore=null;}problem=error;
        // The composer adopts the loaded post only into an uninitialized draft; afterwards only
        // current is replaced, so unsaved edits survive reloads. Paging rejects repeated ids: page
        // one with A, B and then a page containing B makes the whole load "unavailable".
        try{if(problem.isEmpty()){if(resultPost!=null){selected=resultPost;if(route.page.equals("C37")){Draft value=draft();if(!value.initialized)value.adopt(resultPost);else value.current=resultPost;}}else if(resultPage!=null){if(!append)posts.clear();Set<String> seen=new HashSet<>();for(NativePublishData.Post value:posts)seen.add(value.id);for(NativePublishData.Post value:resultPage.posts){if(!seen.add(value.id))throw new JSONException("Duplicate page");posts.add(value);}next=resultPage.next;}
          // A new composer takes its kind from the route. templatesReady is false when templates
          // failed or were not fetched, which blocks the template picker and changes what save
          // sends.
          if(route.page.equals("C37")){Draft value=draft();if(!value.initialized&&route.post.isEmpty()){value.kind=route.kind;value.initialized=true;}if(resultCategories!=null){categories.clear();categories.putAll(resultCategories);}limits=resultLimits;value.templatesReady=resultTemplates!=null;if(resultTemplates!=null)value.templates=resultTemplates;}}}catch(JSONException failure){problem="unavailable";}
        // Losing access to a post clears the selection. On success the footer shows the draft's
        // stored notice, so a "saved" message survives the reload after a write.
        if(problem.equals("missing_post")||problem.equals("forbidden"))selected=null;paint();restorePosition();notice(problem.isEmpty()?draft().notice:errorMessage(problem),!problem.isEmpty());publishState();});});
  }
  /**
   * Linear search of the session's features array; a missing array throws JSONException.
   */
  private boolean feature(JSONObject value,String name)throws JSONException{JSONArray features=value.getJSONArray("features");for(int index=0;index<features.length();++index)if(name.equals(features.get(index)))return true;return false;}
  /**
   * Guards each write or media step: the live cookie must still match, the session must return the
   * same identity, and publications must still be enabled. write makes the request tracked so a
   * pause does not cut it.
   */
  private void verify(NativeContactScreen.Identity expected,boolean write)throws IOException,JSONException{if(!expected.cookie.equals(cookie()))throw new Failure(401,"sign_in_required");JSONObject value=json("/api/ops/session","GET",new NativeContactScreen.Identity("","",expected.cookie,false),null,write);if(!expected.same(NativeContactScreen.Identity.parse(value,expected.cookie)))throw new Failure(401,"sign_in_required");if(!feature(value,"plazaPublications"))throw new Failure(503,"publications_unavailable");}
  /**
   * Closes the receiving overlay and wipes every draft, filter and cached value in Memory, not
   * only the current screen's state, then paints the signed-out view.
   */
  private void clearPrivate(){if(receivingSection!=null){receivingSection.close();removeView(receivingSection);receivingSection=null;page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);}++paintRevision;body.animate().cancel();body.setTranslationX(0f);actor=null;selected=null;posts.clear();memory.clear();limits=null;restore=null;restoring=false;offset=0;focus="";next=null;selectionId="";backgroundReady=false;setBackgroundColor(background);paint();}

  /**
   * Rebuilds the whole body. The key and caret of a focused EditText are saved first so they can
   * be restored afterwards. Controls except the header's back and footer's retry are forgotten,
   * and painting mutes the TextWatchers while fields are filled.
   */
  private void paint(){if(closed||returning||receivingSection!=null)return;final int revision=++paintRevision,y=scroll.getScrollY();final String saved;final boolean restoredFocus;final int start;View current=findFocus();restoredFocus=current instanceof EditText;saved=restoredFocus?focus:"";start=restoredFocus?((EditText)current).getSelectionStart():0;painting=true;body.removeAllViews();errors.clear();summary.clear();for(String key:new ArrayList<>(controls.keySet()))if(!key.equals("back")&&!key.equals("retry"))controls.remove(key);
    if(actor==null){heading(copy("登录后发布和管理资源","Sign in to post and manage resources"));control(copy("登录","Sign in"),"sign-in",true,()->action("sign-in",null));}else if(route.page.equals("C37"))paintComposer();else if(!route.post.isEmpty())paintDetail();else paintList();
    // A pending attempt disables the body before the same-ID retry button is added, so that button
    // stays usable unless the attempt is on the wire.
    if(busy()||actor!=null&&draft().attempt!=null)enabled(body,false);if(actor!=null&&draft().attempt!=null){note(copy("原提交结果尚未确认，草稿和请求号已保留。","The original result is not confirmed. Your draft and request ID are retained."));control(copy("同号重试原提交","Retry the original request"),"submit",true,()->submit(draft().attempt));if(busy())enabled(body,false);}
    // Runs after the fields exist so error labels and summary values can be filled.
    if(actor!=null&&route.page.equals("C37"))updateComposer(draft());
    // After layout, focus and caret return only if nothing repainted or restored meanwhile. The
    // caret is clamped to the text: a start of 12 in an 8-character field lands at 8.
    painting=false;scroll.post(()->{if(!closed&&foreground&&!returning&&!restoring&&revision==paintRevision){View value=controls.get(saved);if(value instanceof EditText&&value.isEnabled()){value.requestFocus();EditText edit=(EditText)value;edit.setSelection(Math.max(0,Math.min(start,edit.length())));}scroll.scrollTo(0,y);}});}

  /**
   * Step changes without an issue to reveal focus the first body child afterwards.
   */
  private void showStep(Draft value,int step){showStep(value,step,null);}
  /**
   * Ignored unless the draft is current, unlocked and signed in, and the step changes between 1
   * and 2. The keyboard is hidden, scroll reset, and the body slides in 20 dp from the side of
   * travel. After layout it either reveals the pending issue or focuses the first child for
   * accessibility.
   */
  private void showStep(Draft value,int step,NativePublishData.Issue invalid){if(closed||!foreground||returning||settling||blocked()||actor==null||!memory.matches(actor)||!actor.cookie.equals(cookie())||value!=draft()||step<1||step>2||step==value.step)return;final int direction=step>value.step?1:-1;View focusView=findFocus();if(focusView!=null)focusView.clearFocus();InputMethodManager input=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);if(input!=null)input.hideSoftInputFromWindow(getWindowToken(),0);value.step=step;focus="";offset=0;restore=null;restoring=false;scroll.scrollTo(0,0);paint();final Draft target=value;final int targetStep=step,revision=paintRevision;body.animate().cancel();body.setTranslationX(ValueAnimator.areAnimatorsEnabled()?direction*dp(20):0f);body.animate().translationX(0f).setDuration(ValueAnimator.areAnimatorsEnabled()?340:0).setInterpolator(new PathInterpolator(.32f,.72f,0f,1f)).start();scroll.post(()->{if(closed||!foreground||returning||revision!=paintRevision||actor==null||!memory.matches(actor)||!actor.cookie.equals(cookie())||target!=draft()||target.step!=targetStep)return;if(invalid!=null){focusIssue(target,invalid,revision);return;}if(body.getChildCount()>0){View first=body.getChildAt(0);first.setFocusableInTouchMode(true);first.requestFocus();}scroll.scrollTo(0,0);offset=0;publishState();});}
  /**
   * Editing an existing post needs it loaded and editable. Otherwise only a message and a link to
   * the record are shown.
   */
  private void paintComposer(){Draft draft=draft();if(!route.post.isEmpty()&&(selected==null||!selected.editable())){heading(copy(selected==null?"发布记录不可用":"待审核记录暂不可编辑",selected==null?"Post unavailable":"Posts under review cannot be edited"));if(selected!=null)control(copy("查看发布记录","View post"),"mine",false,()->action("open-mine",selected.id));return;}
    // Without a kind, the two choices go back to the host as "open-publish" actions rather than
    // being set locally.
    if(draft.kind.isEmpty()){heading(copy("你想发布什么？","What would you like to post?"));control(copy("找资源","Find resources"),"choose-kind",true,()->action("open-publish","demand"));control(copy("卖资源","Sell resources"),"publish",false,()->action("open-publish","product"));return;}
    // Live posts warn that submitting changes hides them during review.
    heading(copy(draft.kind.equals("demand")?"找资源":(shop().isEmpty()?"卖资源":"店铺商品"),draft.kind.equals("demand")?"Find resources":(shop().isEmpty()?"Sell resources":"Shop product")));note(copy("第 "+draft.step+" 步 / 共 2 步","Step "+draft.step+" of 2"));if(!shop().isEmpty())note(shop());if(draft.current!=null){note(draft.current.id+" · "+status(draft.current.status));if(draft.current.status.equals("live"))note(copy("提交修改后，资源会暂时下架等待审核。","Submitting changes hides this post while it is reviewed."));}
    if(draft.step==1){
      // Titles are capped at 40 characters by the field's length filter.
      field(copy("标题","Title"),"title",draft.title,40,false,value->draft.title=value);
      choice(copy("类别","Category"),"category",category(draft.category),()->chooseCategory(draft));
      if(draft.kind.equals("product"))choice(copy("地区","Region"),"country",country(draft.country),()->chooseCountry(draft));
      // A standard-order product relabels the description as its delivery scope; the draft field
      // stays the same.
      field(copy(draft.kind.equals("product")&&draft.mode.equals("standard")?"交付范围":"详细说明（选填）",draft.kind.equals("product")&&draft.mode.equals("standard")?"Delivery scope":"Description (optional)"),"description",draft.description,500,true,value->draft.description=value);
      // Only step 1 issues are checked before moving on; step 2 issues wait for submit.
      control(copy(draft.kind.equals("demand")?"填写预算与地区":"填写报价与展示",draft.kind.equals("demand")?"Continue to budget & region":"Continue to pricing & media"),"next",true,()->{if(validateStep(draft))showStep(draft,2);});
    } else {
      // Demand posts ask for budget and location. Products choose quote (index 0) or standard
      // (index 1) and then price and unit; the template picker appears only for a shop in standard
      // mode.
      if(draft.kind.equals("demand")){field(copy("最低预算 USD（选填）","Minimum budget USD (optional)"),"min",draft.min,24,false,value->draft.min=value);field(copy("最高预算 USD（选填）","Maximum budget USD (optional)"),"max",draft.max,24,false,value->draft.max=value);choice(copy("地区","Region"),"country",country(draft.country),()->chooseCountry(draft));field(copy("城市 / 地点（选填）","City / location (optional)"),"location",draft.location,20,false,value->draft.location=value);}else{choice(copy("成交方式","Order type"),"order-mode",copy(draft.mode.equals("standard")?"标准直购":"询价",draft.mode.equals("standard")?"Standard order":"By quotation"),()->choose(copy("成交方式","Order type"),new String[]{copy("询价","By quotation"),copy("标准直购","Standard order")},draft.mode.equals("standard")?1:0,value->{draft.mode=value==1?"standard":"quote";draft.dirty=true;paint();}));note(copy(draft.mode.equals("standard")?"固定单价和明确交付范围，买家可核对下单。":"参考价可留空，按具体需求报价。",draft.mode.equals("standard")?"Use a fixed unit price and a clear delivery scope for checkout.":"Leave the reference price blank to quote for specific needs."));field(copy(draft.mode.equals("standard")?"固定单价 USD":"参考价 USD（选填）",draft.mode.equals("standard")?"Fixed unit price USD":"Reference price USD (optional)"),"price",draft.price,24,false,value->draft.price=value);choice(copy("计价单位","Pricing unit"),"unit",unit(draft.unit),()->chooseUnit(draft));if(!shop().isEmpty()&&draft.mode.equals("standard"))paintTemplate(draft);}
      // Submit is offered only while no attempt is pending; a pending one is retried through the
      // button paint adds.
      paintMedia(draft,true); paintSummary(draft); control(copy("上一步","Previous"),"previous",false,()->showStep(draft,1)); if(draft.attempt==null)control(copy("提交审核","Submit for review"),"submit",true,()->save("submit"));
    }
    // Saving a draft is hidden for live posts, which can only be resubmitted.
    if(draft.attempt==null&&(draft.current==null||!draft.current.status.equals("live")))control(copy("保存草稿","Save draft"),"save",false,()->save("save"));
    // Products can open the payment settings overlay from the composer.
    if(draft.kind.equals("product"))control(copy("订单收款设置","Order payment details"),"receiving",false,this::openReceiving);
    control(copy("我的发布","My posts"),"mine",false,()->action("open-mine",null));
  }

  /**
   * The shown template is looked up among loaded templates, then in the saved post's own binding.
   * The picker lists the saved binding first even when it is not loaded, skips repeated ids, and
   * puts "No template" at index 0: a binding of T1 with loaded T1 and T2 gives No template, T1,
   * T2.
   */
  private void paintTemplate(Draft draft){NativeOrdersData.Template selectedTemplate=null;for(NativeOrdersData.Template value:draft.templates)if(value.id.equals(draft.template))selectedTemplate=value;if(selectedTemplate==null&&draft.current!=null&&draft.current.template!=null&&draft.current.template.id.equals(draft.template))selectedTemplate=draft.current.template;choice(copy("自助办理模板（选填）","Self-service template (optional)"),"template",selectedTemplate==null?copy("不使用模板","No template"):selectedTemplate.title[route.chinese?0:1],()->{if(!draft.templatesReady){notice(copy("暂时无法读取模板。现有绑定已保留，请刷新后重试。","Templates could not be loaded. The existing selection is retained. Refresh to retry."),true);return;}List<NativeOrdersData.Template> choices=new ArrayList<>();if(draft.current!=null&&draft.current.template!=null)choices.add(draft.current.template);for(NativeOrdersData.Template template:draft.templates){boolean present=false;for(NativeOrdersData.Template value:choices)if(value.id.equals(template.id))present=true;if(!present)choices.add(template);}String[] labels=new String[choices.size()+1];labels[0]=copy("不使用模板","No template");int selectedIndex=0;for(int index=0;index<choices.size();++index){labels[index+1]=choices.get(index).title[route.chinese?0:1];if(choices.get(index).id.equals(draft.template))selectedIndex=index+1;}choose(copy("自助办理模板","Self-service template"),labels,selectedIndex,value->{draft.template=value==0?"":choices.get(value-1).id;draft.dirty=true;paint();});});if(selectedTemplate!=null)for(String[] item:selectedTemplate.fields)note("• "+item[route.chinese?0:1]);note(copy("确认付款后，买家在订单内填写模板所列资料。","Buyers complete the listed details in their order after payment is confirmed."));}
  /**
   * The type filter only hides cards locally, while the status filter reloads from the server.
   * "Load more" appends the next page.
   */
  private void paintList(){control(copy("订单收款设置","Order payment details"),"receiving",false,this::openReceiving);heading(copy("我的发布","My posts"));choice(copy("状态","Status"),"filter",status(memory.filter),this::chooseFilter);choice(copy("类型","Type"),"type",copy(memory.type.equals("all")?"全部类型":memory.type.equals("demand")?"找资源":"卖资源",memory.type.equals("all")?"All types":memory.type.equals("demand")?"Demand":"Product"),()->choose(copy("类型","Type"),new String[]{copy("全部类型","All types"),copy("找资源","Demand"),copy("卖资源","Product")},memory.type.equals("demand")?1:memory.type.equals("product")?2:0,value->{memory.type=new String[]{"all","demand","product"}[value];focus="type:"+memory.type;paint();publishState();}));boolean any=false;for(NativePublishData.Post post:posts){if(!memory.type.equals("all")&&!memory.type.equals(post.kind))continue;any=true;postCard(post);}if(!any)note(copy(loading?"正在读取发布记录…":"暂无符合筛选的发布记录。",loading?"Loading posts…":"No posts match these filters."));if(next!=null)control(copy("加载更多","Load more"),"more",false,()->load(true));control(copy("发布资源","Post a resource"),"publish",true,this::choosePublish);}
  /**
   * The draft is re-adopted from the shown post when its version differs and no attempt is
   * pending, so the media list matches the server.
   */
  private void paintDetail(){if(selected==null){heading(copy("发布记录不可用","Post unavailable"));return;}NativePublishData.Post post=selected;heading(post.title.isEmpty()?copy("未命名草稿","Untitled draft"):post.title);note(post.id);note(status(post.status)+" · "+copy("修订 ","Revision ")+post.revision);note(copy(post.kind.equals("demand")?"找资源":"卖资源",post.kind.equals("demand")?"Demand":"Product"));if(!post.shop.isEmpty())note(post.shop);if(!post.description.isEmpty())add(body,text(post.description,15,400,strong,23),14);if(!post.price.isEmpty())add(body,text(post.price+" USD "+unit(post.unit),27,700,strong,33),14);if(!post.min.isEmpty()||!post.max.isEmpty())note(copy("预算：","Budget: ")+post.min+(post.max.isEmpty()?"":" – "+post.max)+" USD");note(country(post.country));if(!post.location.isEmpty())note(post.location);if(!post.reason.isEmpty())note(post.reason);Draft draft=draft();if(draft.attempt==null&&(!draft.initialized||draft.current==null||draft.current.version!=post.version))try{draft.adopt(post);}catch(JSONException failure){notice(errorMessage("unavailable"),true);}paintMedia(draft,false);postActions(post);control(copy("全部发布","All posts"),"mine",false,()->action("open-mine",null));}
  /**
   * Each card opens its post through the host with "open-mine" and the post id.
   */
  private void postCard(NativePublishData.Post post){divider();TextView title=text(post.title.isEmpty()?copy("未命名草稿","Untitled draft"):post.title,17,650,strong,24);bind(title,"post:"+post.id,title.getText().toString(),()->action("open-mine",post.id));add(body,title,14);note(post.id+" · "+status(post.status));if(!post.price.isEmpty())add(body,text(post.price+" USD "+unit(post.unit),23,700,strong,30),8);postActions(post);}
  /**
   * Withdraw, delist and relist appear only when the post allows them, and each asks for
   * confirmation first.
   */
  private void postActions(NativePublishData.Post post){if(post.editable())control(copy(post.status.equals("draft")?"继续填写":"编辑后重审",post.status.equals("draft")?"Continue draft":"Edit and resubmit"),"edit:"+post.id,false,()->action("open-edit",post.id));String[] actions={"withdraw","delist","relist"};for(String action:actions)if(post.allows(action))control(actionLabel(action),action+":"+post.id,false,()->confirmMutation(post,action));if(post.status.equals("live"))control(copy("查看公开资源","View public resource"),"resource",false,()->action("open-resource",post.id));}
  /**
   * checked -1 opens the dialog with nothing preselected.
   */
  private void choosePublish(){choose(copy("发布资源","Post a resource"),new String[]{copy("找资源","Find resources"),copy("卖资源","Sell resources")},-1,value->action("open-publish",value==0?"demand":"product"));}
  /**
   * Changing status bumps generation and disconnects reads so a running load's results are
   * dropped, then clears the list and loads from the start.
   */
  private void chooseFilter(){String[] values={"all","draft","pending","live","returned","off","withdrawn"};String[] labels=new String[values.length];int checked=0;for(int index=0;index<values.length;++index){labels[index]=status(values[index]);if(values[index].equals(memory.filter))checked=index;}choose(copy("状态","Status"),labels,checked,value->{memory.filter=values[value];focus="filter:"+memory.filter;++generation;loading=false;for(HttpURLConnection connection:reading)connection.disconnect();posts.clear();next=null;load(false);publishState();});}
  /**
   * An unknown current category leaves nothing preselected (-1). Labels pick index 0 or 1 of each
   * entry by language.
   */
  private void chooseCategory(Draft draft){if(categories.isEmpty()){notice(copy("类别暂不可用，请刷新。","Categories are unavailable. Refresh to retry."),true);return;}String[] keys=categories.keySet().toArray(new String[0]);String[] labels=new String[keys.length];int checked=-1;for(int index=0;index<keys.length;++index){labels[index]=categories.get(keys[index])[route.chinese?0:1];if(keys[index].equals(draft.category))checked=index;}choose(copy("类别","Category"),labels,checked,value->{draft.category=keys[value];draft.dirty=true;paint();});}
  /**
   * The region list is read lazily from the app assets. A failure leaves it null, so the next call
   * tries again.
   */
  private NativePublicationRegions publicationRegions(){if(publicationRegions==null)try{publicationRegions=NativePublicationRegions.read(activity.getAssets().open("publication-regions.json"));}catch(IOException failure){publicationRegions=null;}return publicationRegions;}
  /**
   * The dialog gets a validity check built from values captured now, so a choice after a load,
   * identity change, step change or outside country change is discarded. On close it refocuses the
   * region control only if the screen is still on the same identity and generation.
   */
  private void chooseCountry(Draft draft){if(closed||!foreground||returning||blocked()||actor==null||draft!=draft())return;NativePublicationRegions regions=publicationRegions();if(regions==null){notice(copy("地区列表暂不可用，请重新打开。现有地区已保留。","The region list is unavailable. Reopen to retry. Your current region is retained."),false);return;}final NativeContactScreen.Identity expected=actor;final int expectedGeneration=generation,expectedStep=draft.step;final String expectedCountry=draft.country;dismiss();InputMethodManager input=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);if(input!=null)input.hideSoftInputFromWindow(getWindowToken(),0);dialog=regions.choose(activity,route.chinese,font,background,strong,muted,line,draft.country,false,()->!closed&&foreground&&!returning&&!blocked()&&expectedGeneration==generation&&actor!=null&&expected.same(actor)&&expected.cookie.equals(cookie())&&memory.matches(expected)&&draft==draft()&&draft.step==expectedStep&&expectedCountry.equals(draft.country),value->{draft.country=value;draft.dirty=true;focus="country";paint();publishState();},closedDialog->{if(dialog==closedDialog)dialog=null;if(!closed&&foreground&&!returning&&expectedGeneration==generation&&actor!=null&&expected.same(actor)&&expected.cookie.equals(cookie())){View anchor=controls.get("country");if(anchor!=null)anchor.requestFocus();}});}
  /**
   * An unknown unit preselects the first entry.
   */
  private void chooseUnit(Draft draft){String[] labels=new String[NativePublishData.UNITS.length];int checked=0;for(int index=0;index<labels.length;++index){labels[index]=unit(NativePublishData.UNITS[index]);if(NativePublishData.UNITS[index].equals(draft.unit))checked=index;}choose(copy("计价单位","Pricing unit"),labels,checked,value->{draft.unit=NativePublishData.UNITS[value];draft.dirty=true;paint();});}
  /**
   * Choosing an item dismisses the dialog before running the callback, so a callback may open
   * another dialog.
   */
  private void choose(String title,String[] values,int checked,Pick callback){if(blocked())return;dismiss();dialog=new AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(values,checked,(dialog,value)->{dismiss();callback.accept(value);}).setNegativeButton(copy("取消","Cancel"),(dialog,value)->dismiss()).create();dialog.show();}

  /**
   * Local items without a server id block readiness; legacy covers never do.
   */
  private boolean mediaReady(Draft draft){for(Media media:draft.media)if(!media.legacy&&media.id.isEmpty())return false;return true;}
  /**
   * Recomputes all issues and keeps only those whose step bit is set in checkedSteps, so
   * checkedSteps 1 shows step 1 issues only. Error labels and summary rows are updated in place
   * without a repaint, and the text is written only when it changed.
   */
  private void updateComposer(Draft draft){draft.errors.clear();for(NativePublishData.Issue issue:NativePublishData.issues(draft.kind,draft.title,draft.description,draft.category,draft.country,draft.min,draft.max,draft.price,draft.unit,draft.mode,draft.validationRequired,0,mediaReady(draft)))if((draft.checkedSteps&(1<<(issue.step-1)))!=0)draft.errors.put(issue.key,issue);for(Map.Entry<String,TextView> entry:errors.entrySet()){NativePublishData.Issue issue=draft.errors.get(entry.getKey());String value=issue==null?"":issueMessage(issue.message);if(!entry.getValue().getText().toString().equals(value))entry.getValue().setText(value);entry.getValue().setVisibility(value.isEmpty()?GONE:VISIBLE);}String na=copy("未填写","Not provided"),notSelected=copy("未选择","Not selected");summaryValue("title",!draft.title.trim().isEmpty()?draft.title.trim():na);summaryValue("category",draft.category.isEmpty()?notSelected:category(draft.category));String region=draft.country.isEmpty()?"":country(draft.country);if(draft.kind.equals("demand")&&!draft.location.trim().isEmpty())region=region+(region.isEmpty()?"":" · ")+draft.location.trim();summaryValue("country",region.isEmpty()?notSelected:region);summaryValue("price",NativePublishData.priceSummary(draft.kind,draft.min,draft.max,draft.price,draft.unit,draft.mode,route.chinese));summaryValue("media",draft.media.isEmpty()?copy("未上传","No media"):copy(draft.media.size()+" 项",draft.media.size()+" files"));}
  /**
   * onlyStep 0 checks both steps (mask 3); 1 or 2 set just that bit. The returned issue is the
   * first in insertion order.
   */
  private NativePublishData.Issue validate(Draft draft,boolean show,int onlyStep){draft.validationRequired=show;draft.checkedSteps=onlyStep==0?3:1<<(onlyStep-1);updateComposer(draft);return draft.errors.isEmpty()?null:draft.errors.values().iterator().next();}
  private boolean validateStep(Draft draft){NativePublishData.Issue issue=validate(draft,true,1);if(issue==null)return true;revealIssue(draft,issue);return false;}
  /**
   * An issue on another step switches steps first and passes the issue along, so focus follows
   * once the new step is laid out.
   */
  private void revealIssue(Draft draft,NativePublishData.Issue issue){notice(issueMessage(issue.message),false);if(draft.step!=issue.step){showStep(draft,issue.step,issue);return;}final int revision=paintRevision;scroll.post(()->focusIssue(draft,issue,revision));}
  /**
   * Focus and scroll move to the faulty control with 32 dp of room below, and the message is
   * announced, unless anything changed since the issue was found.
   */
  private void focusIssue(Draft draft,NativePublishData.Issue issue,int revision){if(closed||!active||!foreground||returning||blocked()||revision!=paintRevision||actor==null||!memory.matches(actor)||!actor.cookie.equals(cookie())||draft!=draft()||draft.step!=issue.step)return;View target=controls.get(issue.key);if(target==null)return;restoring=false;restore=null;focus=issue.key;target.setFocusableInTouchMode(true);target.requestFocus();target.requestRectangleOnScreen(new Rect(0,0,target.getWidth(),target.getHeight()+dp(32)),true);target.announceForAccessibility(issueMessage(issue.message));publishState();}
  /**
   * Any key not listed falls back to the generic invalid-amount message.
   */
  private String issueMessage(String key){switch(key){case "title":return copy("请填写标题。","Enter a title.");case "category":return copy("请选择类别。","Choose a category.");case "country":return copy("请选择地区。","Choose a region.");case "budget":return copy("预算上限不能低于下限。","The maximum cannot be below the minimum.");case "price":return copy("价格必须大于 0。","Enter a price greater than zero.");case "standard-price":return copy("请输入大于 0 的固定单价，最多两位小数。","Enter a positive fixed price with up to two decimals.");case "unit":return copy("标准直购需要固定计价单位。","Standard orders require a fixed pricing unit.");case "description":return copy("标准直购需要填写明确的交付范围。","Describe exactly what a standard order includes.");case "media":return copy("请先完成媒体上传，或删除失败项。","Finish uploading media or remove failed items first.");default:return copy("请输入有效金额。","Enter a valid amount.");}}
  /**
   * Demand drafts show the budget row before the region; products show the price after it.
   */
  private void paintSummary(Draft draft){TextView title=text(copy("提交前核对","Review before submitting"),16,650,strong,23);if(Build.VERSION.SDK_INT>=28)title.setAccessibilityHeading(true);add(body,title,22);summaryRow(copy(draft.kind.equals("demand")?"需求":"资源",draft.kind.equals("demand")?"Request":"Resource"),"title");summaryRow(copy("类型","Type"),"category");if(draft.kind.equals("demand"))summaryRow(copy("预算","Budget"),"price");summaryRow(copy("地区","Region"),"country");if(draft.kind.equals("product"))summaryRow(copy("报价","Price"),"price");summaryRow(copy("素材","Media"),"media");}
  /**
   * summary keeps the value label per key so updateComposer can refresh it without a repaint.
   */
  private void summaryRow(String label,String key){LinearLayout row=row();row.setGravity(Gravity.TOP);TextView heading=text(label,13,400,muted,20),value=text("",14,550,strong,21);row.addView(heading,new LinearLayout.LayoutParams(dp(66),-2));row.addView(value,new LinearLayout.LayoutParams(0,-2,1));summary.put(key,value);add(body,row,10);}
  private void summaryValue(String key,String value){TextView label=summary.get(key);if(label!=null&&!label.getText().toString().equals(value))label.setText(value);}
  /**
   * The accessibility delegate reads draft().errors when queried, so invalid state stays current
   * without rebuilding the view. Non-text controls report themselves as buttons.
   */
  private void fieldError(String key,View field){TextView error=text("",13,400,strong,20);error.setVisibility(GONE);error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);errors.put(key,error);add(body,error,5);field.setAccessibilityDelegate(new View.AccessibilityDelegate(){@Override public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(host,info);if(!(host instanceof EditText))info.setClassName("android.widget.Button");NativePublishData.Issue issue=draft().errors.get(key);info.setContentInvalid(issue!=null);info.setError(issue==null?null:issueMessage(issue.message));}});}
  private void save(String action){
    // Saving needs a chosen kind and, for an existing post, an editable selection. Both steps are
    // validated, but errors are forced visible only for submit.
    Draft draft=draft(); if(blocked()||actor==null||draft.kind.isEmpty()||!route.post.isEmpty()&&(selected==null||!selected.editable()))return;boolean submit=action.equals("submit");NativePublishData.Issue issue=validate(draft,submit,0);if(issue!=null){revealIssue(draft,issue);return;}
    // shopId is sent only on creation. selfServiceTemplateId is sent when templates loaded or a
    // quote post carries a binding, and it is null unless a standard post picked one. mediaIds is
    // sent only when the ordered id list differs from the saved one. cover is nulled when the
    // saved cover's legacy item was removed.
    try{JSONObject post=new JSONObject().put("kind",draft.kind).put("title",draft.title.trim()).put("description",draft.description.trim()).put("categoryId",draft.category).put("country",draft.country).put("location",draft.location.trim()).put("currency","USD").put("min",draft.min.trim()).put("max",draft.max.trim()).put("price",draft.price.trim()).put("unit",draft.unit).put("mediaCount",0);if(draft.kind.equals("product"))post.put("orderMode",draft.mode);if(draft.current==null&&!route.shop.isEmpty())post.put("shopId",route.shop);if(draft.kind.equals("product")&&(draft.templatesReady||draft.current!=null&&draft.current.template!=null&&draft.mode.equals("quote")))post.put("selfServiceTemplateId",draft.mode.equals("standard")&&!draft.template.isEmpty()?draft.template:JSONObject.NULL);JSONArray ids=new JSONArray();for(Media media:draft.media)if(!media.legacy)ids.put(media.id);JSONArray current=new JSONArray();if(draft.current!=null)for(NativePublishData.Asset asset:draft.current.media)current.put(asset.id);if(!ids.toString().equals(current.toString()))post.put("mediaIds",ids);if(draft.current!=null&&!draft.current.cover.isEmpty()){boolean legacy=false;for(Media media:draft.media)if(media.legacy)legacy=true;if(!legacy)post.put("cover",JSONObject.NULL);}
    // New posts are POSTed; existing ones are PUT to their id with expectedVersion so the server
    // can detect a concurrent change.
    JSONObject envelope=new JSONObject().put("action",action).put("post",post);String method=draft.current==null?"POST":"PUT",target=draft.current==null?"":draft.current.id,path="/api/ops/plaza/posts"+(target.isEmpty()?"":"/"+target);if(draft.current!=null)envelope.put("expectedVersion",draft.current.version);start(method,path,envelope,action,target);}catch(JSONException failure){throw new IllegalStateException(failure);}}

  /**
   * The confirm dialog shows the title and id, and confirming sends a PUT carrying the action and
   * the post's version.
   */
  private void confirmMutation(NativePublishData.Post post,String action){if(blocked()||!post.allows(action))return;dismiss();dialog=new AlertDialog.Builder(activity).setTitle(actionLabel(action)).setMessage(post.title+"\n"+post.id).setNegativeButton(copy("取消","Cancel"),(dialog,value)->dismiss()).setPositiveButton(copy("确认","Confirm"),(dialog,value)->{dismiss();try{JSONObject envelope=new JSONObject().put("action",action).put("expectedVersion",post.version);start("PUT","/api/ops/plaza/posts/"+post.id,envelope,action,post.id);}catch(JSONException failure){throw new IllegalStateException(failure);}}).create();dialog.show();}
  /**
   * The attempt is stored on the draft before it runs, so it survives pauses, repaints and new
   * screen instances that share the Memory.
   */
  private void start(String method,String path,JSONObject envelope,String action,String target)throws JSONException{if(actor==null||blocked()||returning||!memory.matches(actor))return;Draft draft=draft();Attempt attempt=new Attempt(path,method,envelope,action,target,actor,draft);draft.attempt=attempt;submit(attempt);}
  // A request counts as retryable only while the server cannot have applied it; otherwise it is kept for a same-ID retry.
  private void submit(Attempt attempt){if(closed||returning||attempt==null||attempt.busy||actor==null||!actor.same(attempt.actor)||!memory.matches(actor))return;attempt.busy=true;backPending=false;paint();notice(copy("正在提交…","Submitting…"),false);writes.execute(()->{String code="";NativePublishData.Post value=null;boolean retryable=true,preparing=false;try{verify(attempt.actor,true);preparing=true;value=NativePublishData.Post.parse(json(attempt.path,attempt.method,attempt.actor,attempt.body,true),attempt.target.isEmpty()?null:attempt.target);JSONObject request=new JSONObject(attempt.body);String expected=attempt.action.equals("save")?"draft":attempt.action.equals("submit")?"pending":attempt.action.equals("withdraw")?"withdrawn":attempt.action.equals("delist")?"off":"live";if(!value.status.equals(expected)||request.has("post")&&(!value.kind.equals(request.getJSONObject("post").getString("kind"))||attempt.draft.current==null&&!route.shop.isEmpty()&&!value.shop.equals(route.shop)))throw new JSONException("Wrong publication receipt");verify(attempt.actor,true);}catch(Failure failure){code=failure.code.isEmpty()?"http_"+failure.status:failure.code;retryable=!preparing||value==null&&failure.status>=400&&failure.status<500&&failure.status!=408&&failure.status!=429;}catch(IOException|JSONException failure){code="unknown_result";retryable=!preparing;}final boolean finalRetryable=retryable;final String finalCode=code;final NativePublishData.Post finalValue=value;activity.runOnUiThread(()->{attempt.busy=false;attempt.unknown=!finalRetryable;if(!memory.matches(attempt.actor))return;if(!attempt.actor.cookie.equals(cookie())||finalCode.equals("sign_in_required")||finalCode.equals("http_401")||finalCode.equals("http_403")){if(!closed){clearPrivate();problem="sign_in_required";paint();notice(errorMessage(problem),false);}return;}if(finalRetryable)attempt.draft.attempt=null;
        // A result reaches here only after the status matched the action (save to draft, submit to
        // pending, withdraw to withdrawn, delist to off, otherwise live) and the kind and shop
        // matched the request. A 409 with no receipt stays retryable and the attempt is dropped,
        // while a 500 or 429 after sending keeps it for the same-ID retry.
        if(finalValue!=null&&finalCode.isEmpty()){try{if(attempt.action.matches("save|submit"))attempt.draft.adopt(finalValue);else attempt.draft.current=finalValue;}catch(JSONException failure){attempt.draft.notice=errorMessage("unavailable");}attempt.draft.notice=copy(attempt.action.equals("save")?"草稿已保存。":attempt.action.equals("submit")?"已提交审核。":"发布状态已更新。",attempt.action.equals("save")?"Draft saved.":attempt.action.equals("submit")?"Submitted for review.":"Post status updated.");}else attempt.draft.notice=finalRetryable?errorMessage(finalCode):copy("提交结果尚未确认，请同号重试。草稿已保留。","Submission is not confirmed. Retry the same request. Your draft is retained.");
        // If this screen no longer shows the attempt's identity, Memory.changed lets a newer
        // screen repaint. A successful submit leaves for the post list. Conflicts trigger a
        // reload. A deferred back is replayed only after success.
        if(closed||actor==null||!actor.same(attempt.actor)||!foreground||returning){if(memory.changed!=null)memory.changed.run();return;}if(finalValue!=null&&finalCode.isEmpty()){selected=finalValue;if(attempt.action.equals("submit")){backPending=false;action("open-mine",finalValue.id);return;}paint();notice(attempt.draft.notice,false);if(backPending){backPending=false;action("back",null);return;}}else{backPending=false;paint();notice(attempt.draft.notice,false);if(finalRetryable&&finalCode.matches("revision_conflict|invalid_transition"))load(false);}if(route.page.equals("C39")&&finalValue!=null&&finalCode.isEmpty())load(false);publishState();});});}

  /**
   * Remote images fetch a thumbnail once, local images decode one lazily, and videos use an icon.
   * Sizes show in MiB: 1572864 bytes reads "1.50 MiB". Move up stops below a leading legacy cover,
   * and picking needs loaded limits.
   */
  private void paintMedia(Draft draft,boolean editable){divider();heading(copy("图片或视频（选填）","Images or videos (optional)"));note(copy("首张图片作为展示素材；最多 9 项，共 24 MiB。JPEG/PNG 每项 2 MiB，MP4 每项 12 MiB。","Up to 9 items and 24 MiB total. JPEG/PNG: 2 MiB each; MP4: 12 MiB each."));for(int index=0;index<draft.media.size();++index){Media media=draft.media.get(index);if(media.bytes==null&&!media.mime.equals("video/mp4")&&!media.thumbRequested)loadThumbnail(media);LinearLayout item=column();item.setPadding(dp(10),dp(10),dp(10),dp(10));item.setBackground(shape(background,line,10));LinearLayout row=row();row.setGravity(Gravity.CENTER_VERTICAL);FrameLayout frame=new FrameLayout(activity);ImageView image=new ImageView(activity);image.setScaleType(ImageView.ScaleType.CENTER_CROP);if(media.thumb==null&&media.bytes!=null&&!media.mime.equals("video/mp4"))media.thumb=thumbnail(media.bytes);if(media.thumb!=null)image.setImageBitmap(media.thumb);else image.setImageResource(activity.getResources().getIdentifier(media.mime.equals("video/mp4")?"no1_thread_attachment":"no1_thread_image","drawable",activity.getPackageName()));frame.addView(image,new LayoutParams(-1,-1));bind(frame,"media:"+media.key+":view",copy("查看媒体","View media"),()->viewMedia(media));row.addView(frame,new LinearLayout.LayoutParams(dp(64),dp(64)));TextView info=text((index+1)+" · "+(media.legacy?copy("原有封面","Existing cover"):media.mime)+"\n"+String.format(Locale.ROOT,"%.2f MiB",media.size/1048576d),13,400,strong,20);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);params.setMarginStart(dp(10));row.addView(info,params);item.addView(row,new LinearLayout.LayoutParams(-1,-2));if(!media.error.isEmpty())add(item,text(copy("上传失败，媒体已保留，可重试或删除。","Upload failed. Retry or remove this item."),13,400,muted,20),8);if(editable){LinearLayout actions=row();if(!media.legacy&&media.id.isEmpty())small(actions,copy("重试","Retry"),"media:"+media.key+":retry",()->upload(draft,Collections.singletonList(media)));small(actions,copy("删除","Delete"),"media:"+media.key+":delete",()->{draft.media.remove(media);draft.dirty=true;paint();});if(!media.legacy){int first=draft.media.isEmpty()||!draft.media.get(0).legacy?0:1;final int position=index;if(position>first)small(actions,copy("前移","Move up"),"media:"+media.key+":up",()->{Collections.swap(draft.media,position,position-1);draft.dirty=true;paint();});if(position<draft.media.size()-1)small(actions,copy("后移","Move down"),"media:"+media.key+":down",()->{Collections.swap(draft.media,position,position+1);draft.dirty=true;paint();});}add(item,actions,8);}add(body,item,10);}if(editable){control(copy("添加媒体","Add media"),"add-media",false,this::pickMedia);if(limits==null)note(copy("媒体限额暂不可用，请刷新后再选择。现有素材已保留。","Media limits are unavailable. Refresh before selecting files. Existing items are retained."));}}

  /**
   * The overlay covers the page, which is hidden from accessibility meanwhile, and reads are
   * cancelled. On close an identity change wipes private state; otherwise the screen reloads.
   */
  private void openReceiving(){if(actor==null||blocked()||receivingSection!=null||!actor.cookie.equals(cookie()))return;generation++;loading=false;for(HttpURLConnection connection:reading)connection.disconnect();InputMethodManager input=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);if(input!=null)input.hideSoftInputFromWindow(getWindowToken(),0);page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);receivingSection=new NativeOrderReceivingSection(activity,origin,route.light,route.chinese,actor,memory.receiving,new NativeOrderReceivingSection.Listener(){@Override public void choose(String id){listener.chooseMedia(id);}@Override public void closed(boolean identityChanged){NativeOrderReceivingSection view=receivingSection;receivingSection=null;if(view!=null)removeView(view);page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);if(identityChanged)clearPrivate();else load(false);}});addView(receivingSection,new LayoutParams(-1,-1));receivingSection.activate();}
  /**
   * The selection id, cookie and draft are recorded so only this picker's result is accepted.
   */
  private void pickMedia(){if(actor==null||blocked()||limits==null||draft().media.size()>=limits.count)return;selectionId=UUID.randomUUID().toString();selectionCookie=actor.cookie;selectionDraft=draft();listener.chooseMedia(selectionId);}

  /**
   * Files are read one by one on the writes executor against the limits captured at pick time. A
   * file with the wrong scheme, type, count or size is skipped and only a notice is set: with
   * limits.count 9 and 8 items present, a second picked file fails. Accepted files are appended
   * and then uploaded.
   */
  public void onMediaPicked(String id,Uri[] uris){if(receivingSection!=null&&receivingSection.picked(id,uris))return;if(closed||!foreground||returning||id==null||!id.equals(selectionId)||actor==null||!actor.cookie.equals(selectionCookie)||!actor.cookie.equals(cookie())||selectionDraft!=draft()||limits==null)return;selectionId="";if(uris==null||uris.length==0)return;final Draft draft=draft();final NativeContactScreen.Identity expected=actor;final NativePublishData.Limits expectedLimits=limits;final Uri[] values=uris.clone();draft.mediaBusy=true;paint();notice(copy("正在读取媒体…","Reading media…"),false);writes.execute(()->{List<Media> accepted=new ArrayList<>();long total=0;for(Media value:draft.media)total+=value.size;int count=draft.media.size();String notice="";for(Uri uri:values){try{if(closed||uri==null||!"content".equals(uri.getScheme())||!expected.cookie.equals(cookie()))throw new IOException("Retired selection");String mime=activity.getContentResolver().getType(uri);Integer max=expectedLimits.bytes.get(mime);if(max==null)throw new IOException("Unsupported media");if(count>=expectedLimits.count)throw new IOException("Too many media");InputStream stream=activity.getContentResolver().openInputStream(uri);if(stream==null)throw new IOException("Missing media");byte[] data=readBytes(stream,max,true);if(data.length==0||total+data.length>expectedLimits.total)throw new IOException("Media total exceeded");accepted.add(new Media(mime,data));total+=data.length;++count;}catch(IOException|SecurityException failure){notice=copy("部分文件不符合类型、数量或大小限制。","Some files exceed the type, count or size limits.");}}final String result=notice;activity.runOnUiThread(()->{if(!memory.matches(expected))return;draft.mediaBusy=false;if(closed||actor==null||!actor.same(expected)||!expected.cookie.equals(cookie()))return;draft.media.addAll(accepted);draft.dirty=true;draft.notice=result;paint();if(!accepted.isEmpty())upload(draft,accepted);else{backPending=false;notice(result,false);}});});}
  /**
   * Items upload in sequence, each between two session checks, and the receipt must repeat the
   * mime and size. Failures mark only their item. A sign-in failure wipes Memory. Afterwards
   * repeated server ids are removed, keeping the first occurrence.
   */
  private void upload(Draft draft,List<Media> media){if(actor==null||closed||returning||blocked()||media.isEmpty())return;final NativeContactScreen.Identity expected=actor;draft.mediaBusy=true;paint();notice(copy("正在上传媒体…","Uploading media…"),false);writes.execute(()->{for(Media value:media){if(!memory.matches(expected)||!expected.cookie.equals(cookie()))break;try{verify(expected,true);JSONObject response=binaryUpload(value,expected);NativePublishData.Asset asset=new NativePublishData.Asset(response.getJSONObject("asset"),null);if(!asset.mime.equals(value.mime)||asset.size!=value.size)throw new JSONException("Wrong media receipt");verify(expected,true);value.id=asset.id;value.url=asset.url;value.error="";}catch(Failure failure){value.error=failure.status==401||failure.status==403?"sign_in_required":"upload_failed";}catch(IOException|JSONException failure){value.error="upload_failed";}}activity.runOnUiThread(()->{draft.mediaBusy=false;if(!memory.matches(expected))return;boolean signedOut=false;for(Media value:media)if(value.error.equals("sign_in_required"))signedOut=true;if(signedOut){memory.clear();if(!closed){clearPrivate();paint();notice(errorMessage("sign_in_required"),false);}return;}if(!expected.cookie.equals(cookie())){if(!closed){clearPrivate();paint();}return;}Set<String> seen=new HashSet<>();for(int index=0;index<draft.media.size();){Media value=draft.media.get(index);if(!value.id.isEmpty()&&!seen.add(value.id))draft.media.remove(index);else ++index;}if(closed||actor==null||!actor.same(expected)||!foreground||returning){if(memory.changed!=null)memory.changed.run();return;}paint();notice(draft.notice,false);if(backPending){backPending=false;action("back",null);}});});}
  /**
   * Sends the raw bytes with their own mime as Content-Type and a fixed length. The cookie is
   * rechecked just before the body is written.
   */
  private JSONObject binaryUpload(Media media,NativeContactScreen.Identity expected)throws IOException,JSONException{if(media.bytes==null||media.bytes.length!=media.size)throw new IOException("Missing upload bytes");HttpURLConnection connection=connection("/api/ops/plaza/media","POST",expected);try{connection.setRequestProperty("Origin",base());connection.setRequestProperty("Content-Type",media.mime);connection.setDoOutput(true);connection.setFixedLengthStreamingMode(media.size);if(!expected.cookie.equals(cookie()))throw new Failure(401,"sign_in_required");try(OutputStream output=connection.getOutputStream()){output.write(media.bytes);}return response(connection,true);
  }finally{connection.disconnect();}}
  /**
   * Runs on the cancellable reads executor. thumbRequested stays set after a failure, so a
   * thumbnail is not requested twice.
   */
  private void loadThumbnail(Media media){if(actor==null||closed||!foreground)return;media.thumbRequested=true;final NativeContactScreen.Identity expected=actor;reads.execute(()->{Bitmap value=null;try{verify(expected,false);value=NativePublishScreen.thumbnail(mediaBytes(media,expected));verify(expected,false);}catch(IOException|JSONException failure){}final Bitmap bitmap=value;post(()->{if(closed||!foreground||returning||actor==null||!actor.same(expected)||!expected.cookie.equals(cookie())||bitmap==null)return;media.thumb=bitmap;paint();});});}
  /**
   * Local bytes are shown directly; remote ones are fetched. A result is dropped if the generation
   * changed, for example after a pause.
   */
  private void viewMedia(Media media){if(actor==null||busy()||returning)return;dismiss();final NativeContactScreen.Identity expected=actor;final int expectedGeneration=generation;notice(copy("正在读取媒体…","Loading media…"),false);reads.execute(()->{byte[] data=null;try{verify(expected,false);data=media.bytes!=null?media.bytes:mediaBytes(media,expected);verify(expected,false);}catch(IOException|JSONException failure){}final byte[] bytes=data;post(()->{if(closed||!foreground||returning||actor==null||!actor.same(expected)||!expected.cookie.equals(cookie())||expectedGeneration!=generation)return;String noticeText;if(bytes==null)noticeText=copy("媒体暂不可用，请重试。","Media is unavailable. Retry.");else{noticeText="";showMedia(media,bytes);}notice(noticeText,false);});});}
  /**
   * Only media ids of the form "MED-" plus 24 uppercase hex digits and the two listed URL shapes
   * are fetched. The content type must equal the item's mime exactly, and the byte count must
   * equal its size.
   */
  private byte[] mediaBytes(Media media,NativeContactScreen.Identity expected)throws IOException{if(media.url.isEmpty()||!media.id.matches("MED-[A-F0-9]{24}")||!media.url.matches("/api/ops/plaza/(?:media/MED-[A-F0-9]{24}|posts/post-[0-9]{13}/media/[1-9][0-9]*/MED-[A-F0-9]{24})"))throw new IOException("Invalid media path");HttpURLConnection connection=connection(media.url,"GET",expected);reading.add(connection);try{int status=connection.getResponseCode();if(status!=200)throw new Failure(status,"");if(!media.mime.equals(connection.getContentType()))throw new IOException("Wrong media type");byte[] data=readBytes(connection.getInputStream(),media.size,false);if(data.length!=media.size||!expected.cookie.equals(cookie()))throw new IOException("Wrong media bytes");return data;}finally{reading.remove(connection);connection.disconnect();}}
  private void showMedia(Media media,byte[] data){
    // Any open dialog and video are released before a new one is shown.
    dismiss();
    if(media.mime.equals("video/mp4")){
      // Video plays from a temp file in the cache directory, which releaseVideo deletes when the
      // dialog is dismissed. Its height is set after show, once layout params exist.
      try{videoFile=File.createTempFile("no1-publish-",".mp4",activity.getCacheDir());try(FileOutputStream output=new FileOutputStream(videoFile)){output.write(data);}video=new VideoView(activity);video.setVideoURI(Uri.fromFile(videoFile));MediaController controller=new MediaController(activity);controller.setAnchorView(video);video.setMediaController(controller);video.setOnPreparedListener(value->video.start());dialog=new AlertDialog.Builder(activity).setView(video).setNegativeButton(copy("关闭","Close"),(di,value)->dismiss()).create();dialog.setOnDismissListener(value->releaseVideo());dialog.show();video.getLayoutParams().height=dp(280);}catch(IOException failure){releaseVideo();notice(copy("视频暂无法播放。","Video could not be played."),false);}
    }else{Bitmap bitmap=thumbnailLarge(data);if(bitmap==null){notice(copy("图片暂无法读取。","Image could not be loaded."),false);return;}ImageView view=new ImageView(activity);view.setImageBitmap(bitmap);view.setAdjustViewBounds(true);view.setScaleType(ImageView.ScaleType.FIT_CENTER);dialog=new AlertDialog.Builder(activity).setView(view).setNegativeButton(copy("关闭","Close"),(di,value)->dismiss()).create();dialog.show();}
  }

  /**
   * Thumbnails decode to about 160 px on the longer side; the viewer decodes to about 1200 px.
   */
  private static Bitmap thumbnail(byte[] data){return decode(data,160);} private static Bitmap thumbnailLarge(byte[] data){return decode(data,1200);}
  /**
   * Images with a side outside 1 to 4096 give null. The sample size doubles until the longer side
   * over it is at most side: 4000×3000 needs 32 for 160 (4000/32 = 125) and 4 for 1200 (1000).
   */
  private static Bitmap decode(byte[] data,int side){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);if(bounds.outWidth<1||bounds.outWidth>4096||bounds.outHeight<1||bounds.outHeight>4096)return null;BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/options.inSampleSize>side)options.inSampleSize*=2;return BitmapFactory.decodeByteArray(data,0,data.length,options);}
  /**
   * Redirects are not followed and compression is disabled. Account and session headers are added
   * only for an identity with an account, and the cookie whenever it is non-empty.
   */
  private HttpURLConnection connection(String path,String method,NativeContactScreen.Identity expected)throws IOException{HttpURLConnection connection=(HttpURLConnection)new URL(base()+path).openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(8000);connection.setReadTimeout(12000);connection.setRequestMethod(method);connection.setRequestProperty("Accept","application/json");connection.setRequestProperty("Accept-Encoding","identity");connection.setRequestProperty("User-Agent","NO1NativePublish/1");if(expected!=null){if(!expected.cookie.isEmpty())connection.setRequestProperty("Cookie",expected.cookie);if(!expected.account.isEmpty()){connection.setRequestProperty("X-No1-Account",expected.account);connection.setRequestProperty("X-No1-Session",expected.session);}}return connection;}
  // With tracked set, the request is left out of the cancellable reads and survives a pause.
  private JSONObject json(String path,String method,NativeContactScreen.Identity expected,String body,boolean tracked)throws IOException,JSONException{if(!tracked&&(closed||!foreground)||expected!=null&&!expected.cookie.equals(cookie()))throw new Failure(401,"sign_in_required");HttpURLConnection connection=connection(path,method,expected);if(!tracked)reading.add(connection);try{if(body!=null){if(expected==null||expected.account.isEmpty())throw new Failure(401,"sign_in_required");connection.setRequestProperty("Origin",base());connection.setRequestProperty("Content-Type","application/json");connection.setDoOutput(true);byte[] bytes=body.getBytes(StandardCharsets.UTF_8);connection.setFixedLengthStreamingMode(bytes.length);if(!expected.cookie.equals(cookie()))throw new Failure(401,"sign_in_required");try(OutputStream output=connection.getOutputStream()){output.write(bytes);}}JSONObject value=response(connection,tracked);if(expected!=null&&!expected.cookie.equals(cookie()))throw new Failure(401,"sign_in_required");return value;}finally{reading.remove(connection);connection.disconnect();}}
  /**
   * Anything other than JSON with an error status becomes a Failure with an empty code; with a
   * success status it becomes an IOException. Bodies are capped at 4 MiB (4194304 bytes), and
   * every status other than 200, including 201, becomes a Failure with the server's code.
   */
  private JSONObject response(HttpURLConnection connection,boolean unbounded)throws IOException,JSONException{int status=connection.getResponseCode();String type=connection.getContentType();if(type==null||!type.toLowerCase(Locale.ROOT).startsWith("application/json"))throw status>=400?new Failure(status,""):new IOException("Invalid content type");InputStream stream=status>=400?connection.getErrorStream():connection.getInputStream();if(stream==null)throw new IOException("Missing response");JSONObject value=new JSONObject(new String(readBytes(stream,4_194_304,unbounded),StandardCharsets.UTF_8));if(status!=200)throw new Failure(status,value.optString("code",""));NativePublishData.response(value);return value;}
  // With unbounded set, reading goes on after the screen retires; the size limit always applies.
  private byte[] readBytes(InputStream stream,int limit,boolean unbounded)throws IOException{try(InputStream input=stream;ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int count;while((count=input.read(buffer))!=-1){if(!unbounded&&(closed||!foreground||Thread.currentThread().isInterrupted())||output.size()+count>limit)throw new IOException("Retired or excessive bytes");output.write(buffer,0,count);}return output.toByteArray();}}
  /**
   * base drops one trailing slash. The cookie is read for the session path on the origin, and a
   * missing one becomes "".
   */
  private String base(){return origin.toString().replaceAll("/$","");} private String cookie(){String value=CookieManager.getInstance().getCookie(origin.buildUpon().path("/api/ops/session").build().toString());return value==null?"":value;}
  /**
   * Maps server and client codes to messages; unlisted codes get a generic retry message that says
   * the draft is kept.
   */
  private String errorMessage(String code){if(code.equals("signed_out"))return copy("登录后继续。","Sign in to continue.");if(code.matches("sign_in_required|http_401|http_403"))return copy("登录会话已失效，请重新登录。","Your session expired. Sign in again.");if(code.matches("revision_conflict|invalid_transition"))return copy("发布记录有更新，请重新核对后提交。草稿已保留。","The post changed. Review it before submitting again. Your draft is retained.");if(code.matches("missing_post|forbidden|http_404"))return copy("当前账号无法读取该发布记录。","This post is unavailable to your account.");if(code.matches("invalid_media_ids|media_unavailable|invalid_media|invalid_cover"))return copy("媒体不可用或超出限制，请重试上传或删除失败项。","Media is unavailable or exceeds the limits. Retry uploads or remove failed items.");if(code.matches("incomplete_post|incomplete_standard_offer|invalid_price|invalid_post"))return copy("请核对必填项、成交方式和金额。草稿已保留。","Check required fields, order type and amounts. Your draft is retained.");if(code.equals("request_conflict"))return copy("提交请求发生冲突，请重新核对。","Request conflict. Review the current record.");return copy("暂时无法完成，请重试。草稿已保留。","Could not complete this action. Retry. Your draft is retained.");}
  /**
   * Waits until the load finished and the view has a height, then restores focus and the dp offset
   * in pixels (150.0 at density 2 gives 300). Afterwards the real offset is re-read and published.
   */
  private void restorePosition(){if(!restoring||restore!=null||loading||getHeight()==0)return;scroll.post(()->{if(closed||returning||!restoring)return;View target=controls.get(focus);if(target!=null)target.requestFocus();scroll.scrollTo(0,(int)Math.round(restoreOffset*getResources().getDisplayMetrics().density));restoring=false;offset=(double)scroll.getScrollY()/getResources().getDisplayMetrics().density;publishState();});}
  /**
   * scroll is written with four decimals in the root locale: 150.0 becomes "150.0000".
   */
  private JSONObject stateDetail()throws JSONException{return new JSONObject().put("entry",route.entry).put("screen",route.page).put("kind",route.kind).put("post",route.post).put("shop",route.shop).put("accountId",actor==null?"":actor.account).put("sessionId",actor==null?"":actor.session).put("scroll",String.format(Locale.ROOT,"%.4f",offset)).put("focus",focus);}
  /**
   * Not published while a restore is pending, so the host's snapshot is not overwritten by a
   * half-restored state.
   */
  private void publishState(){if(closed||restore!=null||restoring)return;try{listener.state(stateDetail());}catch(JSONException failure){throw new IllegalStateException(failure);}}
  /**
   * Only "refresh" passes while returning. During a write other actions only set backPending. A
   * target goes under "pageId" for "open-main" and under "id" otherwise.
   */
  private void action(String action,String target){if(closed||settling||returning&&!action.equals("refresh"))return;if(busy()&&!action.equals("refresh")){backPending=true;return;}try{JSONObject detail=stateDetail().put("action",action);if(target!=null)detail.put(action.equals("open-main")?"pageId":"id",target);publishState();listener.returned(detail);}catch(JSONException failure){throw new IllegalStateException(failure);}}
  /**
   * Every notice resets retry to reload, so callers that need another handler must set it after
   * calling notice.
   */
  private void notice(String value,boolean showRetry){message.setText(value);footer.setVisibility(value.isEmpty()?GONE:VISIBLE);retry.setVisibility(showRetry?VISIBLE:GONE);retry.setOnClickListener(view->load(false));}
  /**
   * dismiss clears the field before dismissing so a dismiss listener sees no current dialog, then
   * always releases any video.
   */
  private void releaseVideo(){if(video!=null){video.stopPlayback();video=null;}if(videoFile!=null){videoFile.delete();videoFile=null;}} private void dismiss(){if(dialog!=null){AlertDialog value=dialog;dialog=null;value.dismiss();}releaseVideo();}
  /**
   * Unknown status values are shown as they are.
   */
  private String status(String value){String[] keys={"all","draft","pending","live","returned","off","withdrawn"},zh={"全部状态","草稿","待审核","已发布","已退回","已下架","已撤回"},en={"All statuses","Draft","Pending review","Published","Returned","Off sale","Withdrawn"};for(int index=0;index<keys.length;++index)if(keys[index].equals(value))return copy(zh[index],en[index]);return value;}
  private String actionLabel(String value){return copy(value.equals("withdraw")?"撤回审核":value.equals("delist")?"下架":"重新上架",value.equals("withdraw")?"Withdraw submission":value.equals("delist")?"Delist":"Relist");}
  /**
   * Known codes show as "Label (CODE)". When the label equals the code or the list is unavailable,
   * the code alone is shown.
   */
  private String country(String value){if(value.isEmpty())return copy("请选择地区","Choose region");NativePublicationRegions regions=publicationRegions();String label=regions==null?value:regions.label(value,route.chinese);return label.equals(value)?value:label+" ("+value+")";}
  /**
   * An unknown category shows its raw id; an empty one shows the choose prompt.
   */
  private String category(String value){String[] labels=categories.get(value);return labels==null?(value.isEmpty()?copy("请选择类别","Choose category"):value):labels[route.chinese?0:1];}
  /**
   * In English the listed unit values map to per-period phrases, and any other value shows "By
   * volume".
   */
  private String unit(String value){return value.isEmpty()?copy("请选择单位","Choose unit"):route.chinese?value:value.equals("/ 月")?"per month":value.equals("/ 年")?"per year":value.equals("/ 项目")?"per project":value.equals("/ 件")?"per item":"By volume";}
  /**
   * Views do not save their own state, so the draft always supplies the text. Fields are disabled
   * while an attempt is pending. Each edit writes into the current draft, marks it dirty, clears
   * its notice and revalidates without a repaint.
   */
  private void field(String label,String key,String value,int limit,boolean multiline,Change change){add(body,text(label,14,550,strong,21),14);EditText field=new EditText(activity);field.setText(value);field.setTextColor(strong);field.setHintTextColor(muted);field.setTextSize(16);field.setTypeface(font);field.setInputType(InputType.TYPE_CLASS_TEXT|(multiline?InputType.TYPE_TEXT_FLAG_MULTI_LINE:0));field.setSingleLine(!multiline);if(multiline){field.setMinLines(4);field.setMaxLines(12);field.setGravity(Gravity.TOP);}field.setPadding(dp(12),dp(12),dp(12),dp(12));field.setMinHeight(dp(48));field.setBackground(shape(background,line,10));field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});field.setSaveEnabled(false);field.setEnabled(draft().attempt==null);field.setContentDescription(label);controls.put(key,field);field.setOnFocusChangeListener((view,focused)->{if(focused){focus=key;publishState();}});field.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence value,int start,int count,int after){}@Override public void afterTextChanged(Editable value){}@Override public void onTextChanged(CharSequence value,int start,int before,int count){if(painting)return;change.accept(value.toString());draft().dirty=true;draft().notice="";updateComposer(draft());}});add(body,field,7);fieldError(key,field);}
  /**
   * Choice rows lock while an attempt is pending, like text fields.
   */
  private void choice(String label,String key,String value,Runnable action){add(body,text(label,14,550,strong,21),14);TextView field=button(value,false);bind(field,key,label+": "+value,action);if(actor!=null&&draft().attempt!=null)field.setEnabled(false);add(body,field,7);fieldError(key,field);}
  private void small(LinearLayout parent,String label,String key,Runnable action){TextView button=button(label,false);bind(button,key,label,action);parent.addView(button,new LinearLayout.LayoutParams(0,-2,1));}
  /**
   * The add-media button gets an error slot so a media issue has a place to show.
   */
  private void control(String label,String key,boolean primary,Runnable action){TextView button=button(label,primary);bind(button,key,label,action);add(body,button,12);if(key.equals("add-media"))fieldError(key,button);}
  /**
   * Clicks are ignored while returning or busy. A click or focus records the key so paint and the
   * host can restore focus to it.
   */
  private void bind(View value,String key,String label,Runnable action){value.setFocusable(true);value.setClickable(true);value.setMinimumHeight(dp(44));value.setContentDescription(label);value.setAccessibilityDelegate(new View.AccessibilityDelegate(){@Override public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(host,info);info.setClassName("android.widget.Button");}});value.setOnClickListener(view->{if(!returning&&!busy()){focus=key;action.run();}});value.setOnFocusChangeListener((view,focused)->{if(focused){focus=key;publishState();}});controls.put(key,value);} 
  private LinearLayout column(){LinearLayout value=new LinearLayout(activity);value.setOrientation(LinearLayout.VERTICAL);return value;} private LinearLayout row(){LinearLayout value=new LinearLayout(activity);value.setOrientation(LinearLayout.HORIZONTAL);return value;}
  /**
   * On API 28 and later the exact weight is used; before that, weights of 600 or more become bold.
   */
  private TextView text(String value,float size,int weight,int color,float line){NativeAccountScreen.FontText text=new NativeAccountScreen.FontText(activity);text.setText(value);text.setTextSize(size);text.setTextColor(color);text.setIncludeFontPadding(false);if(Build.VERSION.SDK_INT>=28)text.setFallbackLineSpacing(false);text.setTypeface(Build.VERSION.SDK_INT>=28?Typeface.create(font,weight,false):Typeface.create(font,weight>=600?Typeface.BOLD:Typeface.NORMAL));text.lineHeight(line);text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);return text;}
  /**
   * Primary buttons are yellow pills without a border; others use the page background with a
   * line-colored border.
   */
  private TextView button(String value,boolean primary){TextView button=text(value,14,650,primary?Color.rgb(24,26,32):strong,20);button.setGravity(Gravity.CENTER);button.setPadding(dp(14),dp(8),dp(14),dp(8));button.setMinHeight(dp(primary?48:44));button.setMinWidth(dp(44));button.setBackground(shape(primary?yellow:background,primary?0:line,99));return button;}
  private void heading(String value){TextView heading=text(value,23,710,strong,29);if(Build.VERSION.SDK_INT>=28)heading.setAccessibilityHeading(true);add(body,heading,6);} private void note(String value){if(!value.isEmpty())add(body,text(value,13,400,muted,20),10);}
  /**
   * Dividers are 1 dp views with 16 dp of space above.
   */
  private void divider(){View value=new View(activity);value.setBackgroundColor(line);add(body,value,16);value.getLayoutParams().height=dp(1);} private ImageView icon(String name,int color){ImageView image=new ImageView(activity);image.setImageResource(getResources().getIdentifier(name,"drawable",activity.getPackageName()));image.setColorFilter(color);image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);return image;}
  private void add(LinearLayout parent,View view,int margin){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(margin);parent.addView(view,params);}
  /**
   * Only clickable views change state, searched through the whole subtree.
   */
  private GradientDrawable shape(int fill,int stroke,int radius){GradientDrawable value=new GradientDrawable();value.setColor(fill);value.setCornerRadius(dp(radius));if(stroke!=0)value.setStroke(dp(1),stroke);return value;} private void enabled(View value,boolean state){if(value.isClickable())value.setEnabled(state);if(value instanceof ViewGroup)for(int index=0;index<((ViewGroup)value).getChildCount();++index)enabled(((ViewGroup)value).getChildAt(index),state);} private String copy(String zh,String en){return route.chinese?zh:en;}
  /**
   * Rounds to whole pixels: 44 dp at density 2.75 gives 121.
   */
  private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
  // True when a touch at (x, y) lands on a view that handles touches itself.
  private boolean interactive(View view,float x,float y){if(view instanceof EditText||view!=page&&(view.isClickable()||view.isLongClickable()))return true;if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int index=group.getChildCount()-1;index>=0;--index){View child=group.getChildAt(index);float childX=group.getScrollX()+x-child.getLeft(),childY=group.getScrollY()+y-child.getTop();if(child.getVisibility()==VISIBLE&&childX>=0&&childY>=0&&childX<child.getWidth()&&childY<child.getHeight()&&interactive(child,childX,childY))return true;}}return false;}

  /**
   * Root layout that turns a rightward swipe on non-interactive space into back when the page
   * behind is ready.
   */
  private final class DragPage extends LinearLayout {
    private boolean possible, dragging; private float startX, startY; DragPage(){super(activity);}
    /**
     * Dragging is possible only when a touch starts off interactive views while nothing blocks it.
     * Moving left more than 10 dp, or vertically more than 10 dp and at least as far as
     * horizontally, cancels it. Dragging starts at 12 dp right when that is at least 1.4 times the
     * vertical move.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event){int action=event.getActionMasked();if(action==MotionEvent.ACTION_DOWN){animate().cancel();startX=event.getRawX();startY=event.getRawY();dragging=false;possible=backgroundReady&&!blocked()&&!returning&&!settling&&foreground&&!interactive(this,event.getX(),event.getY());}else if(event.getPointerCount()>1||event.getActionMasked()==MotionEvent.ACTION_CANCEL)possible=false;else if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&possible){float horizontal=event.getRawX()-startX,vertical=Math.abs(event.getRawY()-startY);if(horizontal<-dp(10)||vertical>dp(10)&&vertical>=horizontal){possible=false;return dragging;}if(horizontal>=dp(12)&&horizontal>=vertical*1.4f)dragging=true;}return dragging;}
    /**
     * The page follows the finger between 0 and its width. Release completes back only at 68 dp or
     * more and at least 1.5 times the vertical move, for example 80 dp right and 20 dp down.
     * Anything else springs back over 190 ms.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(!dragging)return super.onTouchEvent(event);float horizontal=Math.max(0,event.getRawX()-startX),vertical=Math.abs(event.getRawY()-startY);if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&event.getPointerCount()==1)setTranslationX(Math.min(getWidth(),horizontal));else if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL||event.getPointerCount()>1){boolean complete=event.getActionMasked()==MotionEvent.ACTION_UP&&event.getPointerCount()==1&&horizontal>=dp(68)&&horizontal>=vertical*1.5f;dragging=false;possible=false;if(complete)backAction();else animate().translationX(0f).setDuration(ValueAnimator.areAnimatorsEnabled()?190:0).setInterpolator(easing).start();}return true;}
  }
}
