/*
 * Holds the picker's density, language, activity, font and colors, so every region-picker view
 * takes pixel sizes, bilingual copy, styled text and the outlined field background from one place.
 */
package com.evrilio.preview;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

final class NativePublicationRegionsUi {
        final float density; final boolean chinese; final Activity activity;
        final Typeface font; final int background; final int line;

        NativePublicationRegionsUi(float density, boolean chinese, Activity activity,
                Typeface font, int background, int line) {
            this.density = density; this.chinese = chinese; this.activity = activity;
            this.font = font; this.background = background; this.line = line;
        }

        /**
         * Rounds to the nearest pixel: 1.8 dp at density 2.75 gives 4.95, returned as 5.
         */
        int dp(float value) { return Math.round(value * density); }

        String copy(String zh, String en) { return chinese ? zh : en; }

        TextView text(String value, float size, int weight, int color, float height) {
            NativeAccountScreen.FontText text = new NativeAccountScreen.FontText(activity); text.setText(value); text.setTextSize(size);
            // API 28 and later take the numeric weight directly. Older versions offer only bold or
            // normal, so weights of 600 and above become bold and 500 stays normal.
            text.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? Typeface.create(font, weight, false) : Typeface.create(
                            font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
            text.setTextColor(color); text.setIncludeFontPadding(false);
            text.lineHeight(height);
            text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            return text;
        }

        GradientDrawable shape() {
            GradientDrawable value = new GradientDrawable();
            value.setColor(background); value.setCornerRadius(dp(8));
            value.setStroke(dp(1), line); return value;
        }
    }
