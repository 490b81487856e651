package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which cannot be had here: a small working replacement that serves
 * http on 127.0.0.1 (port 8787 by default) with only the endpoints the app calls. It keeps an
 * in-memory store, loaded at start from a seed JSON file, and computes every answer from the store
 * and the request. Codes the real server would send by e-mail or SMS are printed on its log.
 * Each area's endpoints live in their own *Api class, registered in {@link #Stub(JSONObject)}.
 *
 * Run on its own: java -cp ... stub.Stub [--seed FILE] [--port N]
 */
public final class Stub {
  /** A handler answers one matched request; it may throw {@link Call.Fail} for an error reply. */
  public interface Handler { void handle(Call call) throws Exception; }

  private static final class Route {
    final String method;
    final Pattern path;
    final Handler handler;
    Route(String method, Pattern path, Handler handler) {
      this.method = method; this.path = path; this.handler = handler;
    }
  }

  private static final SecureRandom random = new SecureRandom();
  /** The store: the seed's JSON, changed in place by writes. Lock on it for every access. */
  public final JSONObject store;
  private final List<Route> routes = new ArrayList<>();
  private final List<String> log = new ArrayList<>();
  private final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
  private HttpServer server;

  public Stub(JSONObject seed) {
    store = seed;
    SessionApi.register(this);
    AuthApi.register(this);
    AccountApi.register(this);
    ProviderApi.register(this);
    BrowseApi.register(this);
    DiscoveryApi.register(this);
    ShopsApi.register(this);
    PostsApi.register(this);
    ReviewsApi.register(this);
    ReceivingApi.register(this);
    MoneyApi.register(this);
    PromotionsApi.register(this);
    OrdersApi.register(this);
    AftercareApi.register(this);
    ChatApi.register(this);
    FriendsApi.register(this);
    HomeApi.register(this);
    UpdateApi.register(this);
    QuotesApi.register(this);
    ReportsApi.register(this);
    NotificationsApi.register(this);
    SupportApi.register(this);
  }

  /** Adds a route; the path is a regular expression over the whole path, its groups for the handler. */
  public void route(String method, String path, Handler handler) {
    routes.add(new Route(method, Pattern.compile(path), handler));
  }

  public static Stub start(String seedFile, int port) throws IOException, JSONException {
    Stub stub = new Stub(new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)));
    stub.listen(port);
    return stub;
  }

  public void listen(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      busy.incrementAndGet();
      Call call = new Call(this, exchange);
      try {
        dispatch(call);
      } catch (Call.Fail failure) {
        call.fail(failure.status, failure.code);
      } catch (Exception error) {
        log("error " + error);
        call.fail(500, "internal");
      } finally {
        log(call.method + " " + exchange.getRequestURI() + " " + call.status());
        exchange.close();
        busy.decrementAndGet();
      }
    });
    server.start();
  }

  /** The first route whose path and method match answers; each route has one handler. */
  private void dispatch(Call call) throws Exception {
    boolean pathKnown = false;
    for (Route route : routes) {
      Matcher matcher = route.path.matcher(call.path);
      if (!matcher.matches()) continue;
      pathKnown = true;
      if (!route.method.equals(call.method)) continue;
      call.matcher = matcher;
      route.handler.handle(call);
      return;
    }
    if (pathKnown) throw new Call.Fail(405, "method_not_allowed");
    throw new Call.Fail(404, "not_found");
  }

  /** True while no request is being answered. */
  public boolean idle() {
    return busy.get() == 0;
  }

  public void stop() {
    if (server != null) server.stop(0);
  }

  public void log(String line) {
    synchronized (log) { log.add(line); }
    if (Boolean.getBoolean("stub.echo")) System.out.println("stub: " + line);
  }

  /** The log lines since the last call. */
  public List<String> drainLog() {
    synchronized (log) {
      List<String> lines = new ArrayList<>(log);
      log.clear();
      return lines;
    }
  }

  /** An array of the store, created empty when the seed has none. */
  public JSONArray list(String key) {
    synchronized (store) {
      JSONArray value = store.optJSONArray(key);
      if (value == null) {
        value = new JSONArray();
        try { store.put(key, value); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
      }
      return value;
    }
  }

  /** The first object of an array of the store whose key holds value, or null. */
  public JSONObject find(String list, String key, String value) {
    synchronized (store) {
      JSONArray items = list(list);
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item != null && value != null && value.equals(item.optString(key, null))) return item;
      }
      return null;
    }
  }

  /** Random uppercase hex digits after a prefix, e.g. id("SES-", 18). */
  public static String id(String prefix, int digits) {
    return prefix + hex(digits).toUpperCase(Locale.ROOT);
  }

  public static String hex(int digits) {
    StringBuilder value = new StringBuilder();
    while (value.length() < digits) value.append(Integer.toHexString(random.nextInt(16)));
    return value.toString();
  }

  /** A numeric code, as sent by e-mail or SMS. */
  public static String code(int digits) {
    StringBuilder value = new StringBuilder();
    while (value.length() < digits) value.append(random.nextInt(10));
    return value.toString();
  }

  public static void main(String[] args) throws Exception {
    String seed = "stubs/seed.json";
    int port = 8787;
    for (int index = 0; index + 1 < args.length; index += 2) {
      if (args[index].equals("--seed")) seed = args[index + 1];
      else if (args[index].equals("--port")) port = Integer.parseInt(args[index + 1]);
    }
    System.setProperty("stub.echo", "true");
    start(seed, port);
    System.out.println("stub: serving http://127.0.0.1:" + port + " from " + seed);
  }
}
