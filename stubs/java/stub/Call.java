/*
 * Wraps one exchange of the JDK's built-in HTTP server. The constructor decodes the raw query into
 * a map, where a repeated key keeps its last value and a key without "=" maps to "". The body is
 * read once and cached. The session cookie resolves to an account. Exactly one reply is written: a
 * second throws IllegalStateException, which fail swallows. HEAD replies send headers only. Fail
 * carries the status and code of an error reply.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/** One request to the stub and its reply. */
public final class Call {
  /** Ends a handler with an error reply {"ok":false,"code":code}. */
  public static final class Fail extends Exception {
    final int status;
    final String code;
    public Fail(int status, String code) {
      super(status + " " + code);
      this.status = status; this.code = code;
    }
  }

  public final Stub stub;
  public final String method;
  public final String path;
  public final Map<String, String> query = new LinkedHashMap<>();
  final HttpExchange exchange;
  Matcher matcher;
  private byte[] body;
  private int status;

  Call(Stub stub, HttpExchange exchange) {
    this.stub = stub;
    this.exchange = exchange;
    method = exchange.getRequestMethod();
    path = exchange.getRequestURI().getRawPath();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        if (pair.isEmpty()) continue;
        int equals = pair.indexOf('=');
        query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
      }
    }
  }

  private static String decode(String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  /** A group of the route's path pattern. */
  public String group(int index) { return matcher.group(index); }

  public String query(String key) { return query.get(key); }

  public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

  /** The value of one cookie of the request, or null. */
  public String cookie(String name) {
    String header = header("Cookie");
    if (header == null) return null;
    for (String part : header.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals(name)) return pair[1];
    }
    return null;
  }

  public byte[] bytes() throws IOException {
    if (body == null) {
      try (InputStream input = exchange.getRequestBody()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        body = output.toByteArray();
      }
    }
    return body;
  }

  /** The request's JSON body; a missing or malformed one is a 400 invalid_request. */
  public JSONObject json() throws IOException, Fail {
    try {
      String text = new String(bytes(), StandardCharsets.UTF_8);
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } catch (JSONException malformed) {
      throw new Fail(400, "invalid_request");
    }
  }

  /** The signed-in session record of the request's session cookie, or null. */
  public JSONObject session() {
    return SessionApi.session(stub, cookie("no1_ops_session"));
  }

  /** The signed-in account, or null. */
  public JSONObject account() {
    JSONObject session = session();
    return session == null ? null : stub.find("accounts", "id", session.optString("account"));
  }

  /** The signed-in account, or a 401 sign_in_required. */
  public JSONObject signedIn() throws Fail {
    JSONObject account = account();
    if (account == null) throw new Fail(401, "sign_in_required");
    return account;
  }

  public void setHeader(String name, String value) { exchange.getResponseHeaders().add(name, value); }

  public void setCookie(String value) { setHeader("Set-Cookie", value); }

  /** A 200 JSON reply; "ok":true is added. */
  public void ok(JSONObject value) throws IOException {
    try { value.put("ok", true); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    json(200, value);
  }

  public void ok() throws IOException { ok(new JSONObject()); }

  public void json(int code, JSONObject value) throws IOException {
    raw(code, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
  }

  public void fail(int code, String reason) {
    try {
      json(code, new JSONObject().put("ok", false).put("code", reason));
    } catch (IOException | JSONException | IllegalStateException ignored) {
    }
  }

  public void raw(int code, String type, byte[] bytes) throws IOException {
    if (status != 0) throw new IllegalStateException("replied twice");
    status = code;
    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
    boolean head = method.equals("HEAD");
    exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
    exchange.sendResponseHeaders(code, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
    if (!head && bytes.length > 0) {
      try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
  }

  int status() { return status; }
}
