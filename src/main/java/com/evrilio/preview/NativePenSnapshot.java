/*
 * Serves a bundled document to a WebView as a JSON response that wraps a gzipped asset in metadata
 * read from a manifest asset. The body is streamed rather than built in memory: the manifest
 * fields open the object, the decompressed document follows as its document value, and a closing
 * brace ends it. A read or parse failure while building the response yields a 503 JSON body whose
 * status is unavailable.
 */
package com.evrilio.preview;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePenSnapshot {
  private NativePenSnapshot() {}

  static WebResourceResponse response(Context context) {
    try {
      JSONObject manifest = new JSONObject(read(context, "no1-v4/manifest.json"));
      String version = manifest.getString("version");
      String source = manifest.getString("sourceVersion");
      String savedAt = manifest.getString("savedAt");
      String envelope = new JSONObject()
          .put("status", "current")
          .put("version", version)
          .put("sourceVersion", source)
          .put("savedAt", savedAt)
          .toString();
      // Cuts the closing brace from the serialized envelope and appends the document key, leaving
      // an open object that the streamed asset and final brace complete, so the asset must itself
      // hold exactly one JSON value.
      String prefix = envelope.substring(0, envelope.length() - 1) + ",\"document\":";
      // The gzip header is read when this stream is created, so a missing or corrupt asset fails
      // here and takes the 503 path; later errors surface only while the WebView reads the body.
      GZIPInputStream document = new GZIPInputStream(
          context.getAssets().open("no1-v4/pen-v4.json.gz"));
      SequenceInputStream body = new SequenceInputStream(Collections.enumeration(Arrays.asList(
          new ByteArrayInputStream(prefix.getBytes(StandardCharsets.UTF_8)),
          document,
          new ByteArrayInputStream("}".getBytes(StandardCharsets.UTF_8)))));
      return new WebResourceResponse(
          "application/json",
          "UTF-8",
          200,
          "OK",
          java.util.Collections.singletonMap("Cache-Control", "no-store"),
          body);
    } catch (IOException | JSONException unavailable) {
      byte[] empty = "{\"status\":\"unavailable\",\"document\":null}".getBytes(StandardCharsets.UTF_8);
      return new WebResourceResponse(
          "application/json",
          "UTF-8",
          503,
          "Unavailable",
          java.util.Collections.singletonMap("Cache-Control", "no-store"),
          new ByteArrayInputStream(empty));
    }
  }

  /**
   * Reads a whole asset as UTF-8 text and closes both streams.
   */
  private static String read(Context context, String name) throws IOException {
    try (InputStream input = context.getAssets().open(name);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      for (int count; (count = input.read(buffer)) != -1; ) {
        output.write(buffer, 0, count);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
