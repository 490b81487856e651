package com.evrilio.preview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

// Order delivery, payment evidence and aftercare attachments: the accepted types and names, and
// the chunked reads and writes that stop as soon as the caller's check throws.
final class NativeOrderDeliveryFile {
    /**
     * PDF, JPG, PNG or WebP, up to 5 MB: the picker offers only these types.
     */
    static final String[] TYPES = {"application/pdf", "image/jpeg", "image/png", "image/webp"};
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the same cap the order data puts on a stored attachment.
     */
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    /**
     * Rejects path separators, reserved file-name characters, control characters, surrogates and
     * bidirectional marks.
     */
    private static final Pattern UNSAFE_NAME = Pattern.compile("[\\\\/:*?\"<>|\\p{Cc}\\p{Cs}"
            + "\\u061C\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]");

    /**
     * Runs between chunks. Callers throw from it once their ticket is retired or the screen is
     * paused, which ends the transfer.
     */
    interface Check {
        void run() throws IOException;
    }

    static final class Input {
        final String name;
        final String mime;
        final byte[] bytes;

        private Input(String name, String mime, byte[] bytes) {
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    static boolean mime(String mime) {
        return mime != null && Arrays.asList(TYPES).contains(mime);
    }

    /**
     * The extension is compared case-insensitively and must fit the MIME type: "scan.JPEG" passes
     * for image/jpeg, and a name without a dot fails. At most 255 UTF-8 bytes, with no surrounding
     * spaces.
     */
    static boolean name(String name, String mime) {
        if (name == null || mime == null || name.isEmpty() || !name.trim().equals(name)
                || name.getBytes(StandardCharsets.UTF_8).length > 255
                || UNSAFE_NAME.matcher(name).find()) return false;
        int cut = name.lastIndexOf('.');
        if (cut == -1) return false;
        String extension = name.substring(cut + 1).toLowerCase(Locale.ROOT);
        switch (mime) {
            case "application/pdf": return "pdf".equals(extension);
            case "image/jpeg": return "jpg".equals(extension) || "jpeg".equals(extension);
            case "image/png": return "png".equals(extension);
            case "image/webp": return "webp".equals(extension);
            default: return false;
        }
    }

    /**
     * Reads a picked document. The provider's type must be one of TYPES and its display name must
     * fit that type; the content must hold 1 to 5 MB.
     */
    static Input read(Context context, Uri uri, Check check) throws IOException {
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("Invalid document");
        check.run();
        String mime = context.getContentResolver().getType(uri);
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && !cursor.isNull(index)) name = cursor.getString(index);
            }
        }
        if (!mime(mime) || !name(name, mime)) throw new IOException("Unsupported document");
        byte[] bytes = read(context.getContentResolver().openInputStream(uri), MAX_BYTES, check);
        if (bytes.length == 0) throw new IOException("Empty document");
        return new Input(name, mime, bytes);
    }

    /**
     * Reads the whole stream and closes it. A missing stream or more than limit bytes fails; the
     * check runs before each chunk.
     */
    static byte[] read(InputStream input, int limit, Check check) throws IOException {
        if (input == null) throw new IOException("Missing stream");
        try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] part = new byte[8192];
            while (true) {
                check.run();
                int read = source.read(part);
                if (read == -1) break;
                // The cap is checked before each write, so the buffer never exceeds it.
                if (buffer.size() + read > limit) throw new IOException("Too large");
                buffer.write(part, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Writes all bytes in chunks, with the check before each, then flushes and closes the stream.
     * A missing stream fails.
     */
    static void write(OutputStream output, byte[] bytes, Check check) throws IOException {
        if (output == null) throw new IOException("Missing stream");
        try (OutputStream target = output) {
            for (int offset = 0; offset < bytes.length; offset += 8192) {
                check.run();
                target.write(bytes, offset, Math.min(8192, bytes.length - offset));
            }
            check.run();
            target.flush();
        }
    }

    /**
     * A save target from the create-document dialog: only content URIs.
     */
    static boolean destination(Uri uri) {
        return uri != null && "content".equals(uri.getScheme());
    }

    /**
     * Deletes a created document that was not written in full.
     */
    static void discard(Context context, Uri uri) {
        try {
            DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (IOException | RuntimeException ignored) {
            // Best-effort cleanup.
        }
    }
}
