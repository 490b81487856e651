/*
 * Renders a fixed 720×880 share poster: the shop name and a prompt on top, a QR code drawn cell by
 * cell, and a footer. grid maps the QR module count onto a 540-pixel square centred horizontally.
 * bitmap checks the name, gets the matrix from NativeQrCodec and draws onto a white bitmap; a
 * runtime failure recycles the bitmap and is rethrown as IOException.
 */
package com.evrilio.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import com.google.zxing.common.BitMatrix;

import java.io.IOException;

final class NativeShopPoster {
    static final int WIDTH = 720, HEIGHT = WIDTH + 160;
    private static final int qrSize = 540;

    static Grid grid(int count) throws IOException {
        if (count < 1 || count > qrSize) throw new IOException("Invalid QR grid");
        // Integer division leaves leftover pixels that are split evenly. For 25 modules the cell
        // is 21, covering 525 pixels with offset 7, so left = 7 + 90 = 97 and top = 7 + 209 = 216.
        int cell = qrSize / count;
        int offset = (qrSize - count * cell) / 2;
        return new Grid(cell, offset + (WIDTH - qrSize) / 2, offset + 209);
    }

    static String prompt(boolean chinese) { return chinese ? "扫码进入店铺" : "Scan to visit the shop"; }
    static String footer(boolean chinese) { return chinese ? "NO1 服务商店铺" : "NO1 Provider Shop"; }

    static Bitmap bitmap(String shopName, String qrContent, boolean chinese) throws IOException {
        if (shopName == null || shopName.trim().isEmpty() || shopName.length() > 80 || shopName.indexOf(0) >= 0) {
            throw new IOException("Invalid shop name");
        }
        BitMatrix matrix = NativeQrCodec.matrix(qrContent); Grid grid = grid(matrix.getWidth());
        Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(image); canvas.drawColor(Color.WHITE);
            line(canvas, shopName, 45f, 600, 0xFF15171C, 110, 618); line(canvas, prompt(chinese), 25f, 400, 0xFF565D68, 164, 600);
            Paint black = new Paint(); black.setColor(0xFF111111); black.setAntiAlias(false);
            // Each set module is filled as one whole-pixel rectangle; anti-aliasing is off so cell
            // edges stay sharp for scanning.
            for (int y = 0; y < matrix.getHeight(); y++) for (int x = 0; x < matrix.getWidth(); x++) if (matrix.get(x, y)) {
                canvas.drawRect(grid.left + grid.cell * x, grid.top + grid.cell * y, grid.left + grid.cell * (x + 1), grid.top + grid.cell * (y + 1), black);
            }
            line(canvas, footer(chinese), 25f, 400, 0xFF111111, HEIGHT - 66, 600); return image;
        } catch (RuntimeException error) { image.recycle(); throw new IOException("Share image unavailable", error); }
    }

    /**
     * Draws one centred line with its baseline at y. The layout is sized to the measured width
     * plus 2 so it never wraps. Wider text is squeezed horizontally to maximum: a measured 800
     * with maximum 618 scales by 0.7725, while narrower text keeps scale 1.
     */
    private static void line(Canvas canvas, String value, float size, int weight, int color, int y, int maximum) {
        // Tabs, newlines, form feeds and carriage returns become spaces so a name cannot break
        // onto a second line.
        String text = value.replace('\t', ' ').replace('\n', ' ').replace('\f', ' ').replace('\r', ' ');
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG); paint.setTextSize(size); paint.setColor(color);
        // API 28 and above take the numeric weight; older versions only switch to bold at weight
        // 600 or more.
        paint.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), weight, false) : Typeface.create("sans-serif", weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        float desired = Layout.getDesiredWidth(text, paint); int layoutWidth = Math.max(1, (int)Math.ceil(desired) + 2);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR).setIncludePad(false).setMaxLines(1).build();
        // Moving to the centre, then back by half the layout width and by the first baseline, puts
        // the text's centre at WIDTH/2 and its baseline at y.
        canvas.save(); canvas.translate(WIDTH / 2f, y); canvas.scale(Math.min(1f, maximum / Math.max(1f, desired)), 1f); canvas.translate(-layoutWidth / 2f, -layout.getLineBaseline(0)); layout.draw(canvas); canvas.restore();
    }

    static final class Grid { final int cell, left, top; Grid(int cell, int left, int top) { this.cell = cell; this.left = left; this.top = top; } }
}
