/*
 * Produces and reads QR images with ZXing. Text is encoded into a BitMatrix, scaled into an opaque
 * dark-on-white Bitmap, and written as a PNG to a content URI. In the other direction, a
 * content-URI image is read into memory under size caps, downsampled, flattened onto white and
 * scanned for every QR code, keeping only text that fits the friend-code pattern. Every method is
 * static and no state is shared between calls; save does not recycle the bitmap it is given.
 */
package com.evrilio.preview;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

final class NativeQrCodec {
    /**
     * Encodes as UTF-8 with error correction level M and a four-module quiet zone. Width and
     * height 0 let the writer pick its natural size, so one matrix cell is one module. Writer
     * failures, such as text too long for any QR version, are rethrown as IOException, so callers
     * handle one exception type.
     */
    static BitMatrix matrix(String text) throws IOException {
        if (text == null || text.isEmpty() || text.length() > 4096)
            throw new IOException("Invalid QR text");
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 4);
        try {
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException | IllegalArgumentException e) {
            throw new IOException("QR unavailable", e);
        }
    }

    static Bitmap bitmap(String text) throws IOException {
        BitMatrix matrix = matrix(text);
        // Each module becomes an 8×8 pixel block. Example: a version 1 code is 21 modules plus 4
        // on each side, so 29 wide and 232 px. The 2048 cap allows at most 256 modules and refuses
        // a larger matrix before size*size ints are allocated.
        int scale = 8, size = matrix.getWidth() * scale;
        if (size > 2048) throw new IOException("QR too large");
        int[] pixels = new int[size * size];
        // Integer division by scale maps each pixel back to its module; set modules become
        // near-black 0xff111111 and the rest opaque white, so the image has no transparency.
        for (int y = 0; y < size; ++y)
            for (int x = 0; x < size; ++x)
                pixels[y * size + x] = matrix.get(x / scale, y / scale)
                        ? 0xff111111 : 0xffffffff;
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    static void save(
            ContentResolver r, Uri destination, Bitmap bitmap) throws IOException {
        // Only content-scheme URIs reach the resolver.
        if (destination == null
                || !"content".equals(destination.getScheme()))
            throw new IOException("Invalid destination");
        // "wt" truncates any previous content of the chosen document.
        try (OutputStream output = r.openOutputStream(destination, "wt")) {
            // A null stream and a false return from compress both count as failure; PNG is
            // lossless, so the quality value has no effect.
            if (output == null || !bitmap.compress(
                    Bitmap.CompressFormat.PNG, 100, output))
                throw new IOException("PNG export failed");
            output.flush();
        } catch (RuntimeException e) {
            throw new IOException("PNG export failed", e);
        }
    }

    static String readFriend(ContentResolver r, Uri source)
            throws IOException {
        if (source == null || !"content".equals(source.getScheme()))
            throw new IOException("Invalid photo");
        byte[] data;
        // The whole file is buffered so that BitmapFactory can read the same bytes twice: once for
        // bounds and once for pixels.
        try (InputStream input = r.openInputStream(source);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("Missing photo");
            byte[] part = new byte[8192]; int read;
            while ((read = input.read(part)) != -1) {
                // The read aborts once the running total would pass 16 MiB or the thread is
                // interrupted; both cases report "Photo too large".
                if (Thread.currentThread().isInterrupted()
                        || buffer.size() + read > 16 * 1024 * 1024)
                    throw new IOException("Photo too large");
                buffer.write(part, 0, read);
            }
            data = buffer.toByteArray();
        } catch (RuntimeException e) {
            throw new IOException("Photo unavailable", e);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Undecodable data leaves the bounds non-positive and is rejected here. Example: 8000×4000
        // is exactly 32,000,000 pixels and passes, while 8000×4001 fails.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 8192 || bounds.outHeight > 8192
                || (long) bounds.outWidth * bounds.outHeight
                > 32_000_000L)
            throw new IOException("Photo dimensions");
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bounds.inSampleSize = 1;
        // inSampleSize doubles until longest/inSampleSize is at most 2048. Example: for a longest
        // side of 5000, 5000 → 2500 → 1250, so the photo is decoded at quarter scale.
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / bounds.inSampleSize > 2048)
            bounds.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                data, 0, data.length, bounds);
        if (bitmap == null) throw new IOException("Invalid photo");
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // The decoded bitmap itself is checked, because the loop only bounds the integer
            // quotient.
            if (width > 2048 || height > 2048)
                throw new IOException("Photo dimensions");
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return friend(pixels, width, height);
        } finally { bitmap.recycle(); }
    }

    static String friend(int[] pixels, int width, int height)
            throws IOException {
        // The product is taken as a long so that the length check cannot overflow.
        if (width <= 0 || height <= 0
                || width > 2048 || height > 2048
                || pixels == null
                || (long) width * height != pixels.length)
            throw new IOException("Photo dimensions");
        // Blend translucent pixels onto a white background.
        for (int i = 0; i < pixels.length; ++i) {
            int color = pixels[i], alpha = color >>> 24;
            // RGBLuminanceSource reads only RGB, so a transparent black pixel would otherwise
            // count as dark. Example: 0x80FF0000 gives background 127*255=32385, red
            // (255*128+32385)/255=255 and green 32385/255=127, which makes 0xffff7f7f.
            if (alpha < 255) {
                int background = (255 - alpha) * 255;
                int red = ((color >>> 16) & 255) * alpha + background;
                int green = ((color >>> 8) & 255) * alpha + background;
                int blue = (color & 255) * alpha + background;
                pixels[i] = 0xff000000 | ((red / 255) << 16)
                        | ((green / 255) << 8) | (blue / 255);
            }
        }
        // TRY_HARDER trades speed for more thorough searching, and the multi-reader returns every
        // code it finds.
        EnumMap<DecodeHintType, Object> hints =
                new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET,
                StandardCharsets.UTF_8.name());
        Set<String> values = new HashSet<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(
                            width, height, pixels)));
            for (Result result : new QRCodeMultiReader()
                    .decodeMultiple(bitmap, hints)) {
                String text = result.getText();
                // Non-matching codes are skipped, and the set merges repeats of one code. Two
                // distinct friend codes are an error, and finding none returns "".
                if (text != null && text.matches(
                        "NO1-FRIEND:FRQ-[A-F0-9]{32}"))
                    values.add(text);
            }
        } catch (NotFoundException ignored) {
            return "";
        }
        if (values.size() > 1)
            throw new IOException("Multiple friend codes");
        return values.isEmpty() ? "" : values.iterator().next();
    }
}
