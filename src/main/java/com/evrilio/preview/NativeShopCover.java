/*
 * Draws a fixed decorative line pattern for a shop header, picking one of three shapes from the
 * theme at construction time. The constructor builds three paths once on a 360 x 64 design grid.
 * onDraw stretches that grid to the view's size, strokes the first two paths in a light or dark
 * line colour and strokes the third in yellow. The view asks for at least 64 dp of height and is
 * hidden from accessibility services.
 */
package com.evrilio.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NativeShopCover extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Roles are fixed by index: 0 and 1 take the line colour, and 2 takes the yellow accent.
     */
    private final Path[] paths = {new Path(), new Path(), new Path()};
    private final int line;

    NativeShopCover(Context context, String theme, boolean dark) {
        super(context);
        // A theme outside the three shapes below fails at once instead of leaving the view blank.
        if (theme == null || !theme.matches("grid|mint|blue")) {
            throw new IllegalArgumentException("Invalid shop cover");
        }
        line = dark ? Color.rgb(214, 218, 225) : Color.rgb(65, 74, 88);
        setMinimumHeight(Math.round(64f * getResources().getDisplayMetrics().density));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path primary = paths[0];
        Path secondary = paths[1];
        Path yellow = paths[2];
        // Paths are laid out on a 360 x 64 canvas and scaled in onDraw.
        if (theme.equals("grid")) {
            // The yellow segment (x 140 to 188) lies on the primary line's raised middle run at y
            // 20.
            primary.moveTo(0, 44); primary.lineTo(72, 44); primary.lineTo(104, 20);
            primary.lineTo(224, 20); primary.lineTo(256, 44); primary.lineTo(360, 44);
            secondary.moveTo(0, 20); secondary.lineTo(40, 20); secondary.lineTo(72, 52);
            secondary.lineTo(196, 52); secondary.lineTo(228, 20); secondary.lineTo(360, 20);
            yellow.moveTo(140, 20); yellow.lineTo(188, 20);
        } else if (theme.equals("mint")) {
            // The secondary wave repeats the primary wave 12 units lower.
            primary.moveTo(0, 52); primary.quadTo(90, 4, 180, 28);
            primary.quadTo(270, 52, 360, 12);
            secondary.moveTo(0, 64); secondary.quadTo(90, 16, 180, 40);
            secondary.quadTo(270, 64, 360, 24);
            yellow.moveTo(152, 22); yellow.quadTo(180, 28, 208, 34);
        } else {
            // The primary shape is a closed parallelogram whose left edge runs parallel to the
            // secondary line; the yellow segment lies on the secondary line's top run.
            primary.moveTo(28, 54); primary.lineTo(116, 10); primary.lineTo(332, 10);
            primary.lineTo(244, 54); primary.close();
            secondary.moveTo(72, 64); secondary.lineTo(160, 20); secondary.lineTo(360, 20);
            yellow.moveTo(160, 20); yellow.lineTo(208, 20);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a zero dimension there is nothing visible to draw.
        if (getWidth() == 0 || getHeight() == 0) return;
        int restore = canvas.save();
        // The scale is non-uniform: a 720 x 128 px view gives factors 2 and 2, a 720 x 64 view
        // gives 2 and 1. Stroke widths below are in grid units, so they are scaled too.
        canvas.scale(getWidth() / 360f, getHeight() / 64f);
        paint.setStrokeWidth(1.25f);
        paint.setColor(line);
        canvas.drawPath(paths[0], paint);
        canvas.drawPath(paths[1], paint);
        paint.setStrokeWidth(1.5f);
        paint.setColor(Color.rgb(252, 213, 53));
        canvas.drawPath(paths[2], paint);
        // Restoring to the saved count keeps the scaling out of later drawing on the same canvas.
        canvas.restoreToCount(restore);
    }
}
