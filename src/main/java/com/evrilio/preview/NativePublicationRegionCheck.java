/*
 * Draws a rounded yellow check mark scaled to the view's own size. It is hidden from
 * accessibility, so the row content descriptions announce the selected state instead.
 */
package com.evrilio.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NativePublicationRegionCheck extends View {
        private final NativePublicationRegionsUi ui;

        NativePublicationRegionCheck(Activity activity, NativePublicationRegionsUi ui) {
            super(activity); this.ui = ui; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(252, 213, 53)); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ui.dp(1.8f)); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Points are fractions of the view size. In a 40 px square they run (8, 20), (16.8,
            // 28.8), (32.8, 11.2): a short stroke down, then a long stroke up.
            Path path = new Path(); path.moveTo(getWidth() * .2f, getHeight() * .5f);
            path.lineTo(getWidth() * .42f, getHeight() * .72f);
            path.lineTo(getWidth() * .82f, getHeight() * .28f); canvas.drawPath(path, paint);
        }
    }
