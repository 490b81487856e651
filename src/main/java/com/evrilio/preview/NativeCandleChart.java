/*
 * Renders an interactive candlestick chart: a header with the selected bar's open, high, low and
 * close, a drawn price-and-volume plot, and a toolbar. The chart keeps a visible window of bars
 * and one selected bar. Static helpers validate and sort the bars, clamp windows, compute
 * moving-average or band overlays, and lay bars out in a coordinate space 240 units high. Buttons,
 * touch, pinch, wheel, keys and accessibility actions go through pan, zoom, scale, inspect, latest
 * or setWindow. Each of these changes window or selected, clears the cached Geometry, calls update
 * to refresh text, control states and descriptions, and usually runs the change listener. The Plot
 * rebuilds its Geometry when it is next needed, sizing the axis gutter from measured label widths.
 */
package com.evrilio.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The chart stacks a 44dp details header, a 240dp plot and a 44dp toolbar, 328dp in all, which
 * matches the fixed height that onMeasure forces.
 */
final class NativeCandleChart extends LinearLayout {
    /**
     * Holds one immutable candle. time is read as seconds, because date multiplies it by 1000
     * before treating it as epoch milliseconds.
     */
    static final class Bar {
        final long time;
        final double open;
        final double high;
        final double low;
        final double close;
        final double volume;

        Bar(long time, double open, double high, double low, double close, double volume) {
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            this.volume = volume;
        }
    }

    /**
     * Holds drawing coordinates for one bar in Geometry units: x is the candle centre, and the
     * wick and body come from mapping prices through geometry.y.
     */
    static final class Placement {
        final Bar bar;
        final double x;
        final double bodyWidth;
        final double wickTop;
        final double wickBottom;
        final double bodyTop;
        final double bodyHeight;
        final double volumeHeight;

        Placement(Bar bar, double x, double bodyWidth, Geometry geometry) {
            this.bar = bar;
            this.x = x;
            this.bodyWidth = bodyWidth;
            wickTop = geometry.y(bar.high);
            wickBottom = geometry.y(bar.low);
            // The body top is capped at bottom - 1 so that a body forced to a height of 1 stays at
            // least partly inside the price area.
            bodyTop = Math.min(geometry.bottom - 1, Math.min(geometry.y(bar.open), geometry.y(bar.close)));
            // A bar with open equal to close would have zero height, so the body is at least 1
            // unit tall and a flat candle still shows.
            bodyHeight = Math.max(1, Math.abs(geometry.y(bar.open) - geometry.y(bar.close)));
            // Volume scales linearly into the volume band against the tallest volume in the same
            // bar list, so the largest bar fills the band from volumeTop to volumeBottom.
            volumeHeight = bar.volume / geometry.maxVolume * (geometry.volumeBottom - geometry.volumeTop);
        }
    }

    /**
     * Maps one list of bars onto the plot's unit space: horizontal margins, price and volume
     * bands, a padded price range and one Placement per bar. The Plot builds a fresh instance
     * whenever its window or width changes.
     */
    static final class Geometry {
        final double width;
        final double height;
        final double left;
        final double right;
        final double top;
        final double bottom;
        final double volumeTop;
        final double volumeBottom;
        final double low;
        final double high;
        final double maxVolume;
        final double step;
        final List<Placement> candles;

        /**
         * Uses no extra gutter, so the right margin falls back to the layout minimum of 52 or 76
         * units.
         */
        Geometry(List<Bar> bars, double width, double height, List<Double> indicators) {
            this(bars, width, height, indicators, 0);
        }

        Geometry(
            List<Bar> bars,
            double width,
            double height,
            List<Double> indicators,
            double rightGutter
        ) {
            // Non-finite sizes fall back to 640 by 340, and results are raised to at least 280 by
            // 240, so later divisions by the plot extent never see zero.
            this.width = Math.max(280, Double.isFinite(width) ? width : 640);
            this.height = Math.max(240, Double.isFinite(height) ? height : 340);
            // The minimum height uses a fixed compact layout.
            boolean compact = this.height == 240;
            left = compact ? 4 : 8;
            // The right edge leaves the larger of the layout minimum and the caller's gutter. A
            // NaN or infinite gutter counts as 0.
            right = this.width - Math.max(compact ? 52 : 76, Double.isFinite(rightGutter) ? rightGutter : 0);
            // In the compact layout the top moves from 8 to 22 when the indicator list is not
            // empty, leaving room for the legend drawn at y 12.
            top = compact ? indicators.isEmpty() ? 8 : 22 : 14;
            // In the non-compact layout the bands scale with height: for example, 340 gives a
            // price bottom of 228, a volume top of 255 and a volume bottom of 310.
            bottom = compact ? 166 : Math.round(this.height * 0.67);
            volumeTop = compact ? 190 : Math.round(this.height * 0.75);
            volumeBottom = compact ? 220 : this.height - 30;
            // With no bars, the range starts at 0..1 so that y still has a non-zero span.
            // Otherwise minimum starts at the largest double so that the first low replaces it.
            double minimum = bars.isEmpty() ? 0 : Double.MAX_VALUE;
            double maximum = bars.isEmpty() ? 1 : 0;
            // maxVolume starts at 1, so bars whose volumes all stay below 1 draw shorter than the
            // full band, and zero volume draws nothing.
            double maxVolume = 1;
            for (Bar bar : bars) {
                minimum = Math.min(minimum, bar.low);
                maximum = Math.max(maximum, bar.high);
                maxVolume = Math.max(maxVolume, bar.volume);
            }
            // Finite indicator values widen the price range so overlay lines stay inside the plot.
            // Null and NaN entries are skipped.
            for (Double value : indicators) {
                if (value != null && Double.isFinite(value)) {
                    minimum = Math.min(minimum, value);
                    maximum = Math.max(maximum, value);
                }
            }
            // Padding is the largest of 6% of the range, 0.5% of the maximum and 1e-8. For lows of
            // 100 and highs of 110, the pad is max(0.6, 0.55) = 0.6, giving a range of
            // 99.4..110.6.
            double pad = Math.max(
                Math.max((maximum - minimum) * 0.06, maximum * 0.005),
                1e-8
            );
            // The lower bound never goes below 0, since normalize rejects negative prices. The
            // upper bound is capped so that adding the pad cannot exceed the largest double.
            low = Math.max(0, minimum - pad);
            high = Math.min(Double.MAX_VALUE, maximum + pad);
            this.maxVolume = maxVolume;
            // Each bar gets an equal slot. Math.max(1, ...) keeps an empty list from dividing by
            // zero.
            step = (right - left) / Math.max(1, bars.size());
            List<Placement> result = new ArrayList<>();
            for (int index = 0; index < bars.size(); index++) {
                // Each candle is centred in its slot, and its body takes 65% of the slot, clamped
                // to 1..12. With left 4 and a step of 3.7, bar 0 sits at x 5.85 with a body 2.405
                // wide.
                result.add(new Placement(
                    bars.get(index),
                    left + (index + 0.5) * step,
                    Math.max(1, Math.min(12, step * 0.65)),
                    this
                ));
            }
            candles = Collections.unmodifiableList(result);
        }

        /**
         * Maps price linearly so that high lands on top and low on bottom. With low 99.4, high
         * 110.6, top 22 and bottom 166, a price of 105 maps to 166 - 0.5 * 144 = 94.
         */
        double y(double value) {
            return bottom - (value - low) / (high - low) * (bottom - top);
        }
    }

    /**
     * values is indexed like the full bar list, not the visible window. Entries are NaN where the
     * indicator has too few earlier bars.
     */
    static final class Overlay {
        final String name;
        final double[] values;

        Overlay(String name, double[] values) {
            this.name = name;
            this.values = values;
        }
    }

    /**
     * Holds a visible range of count bars from index start. clampWindow builds every value that is
     * assigned to the chart's window field.
     */
    static final class Window {
        final int start;
        final int count;

        Window(int start, int count) {
            this.start = start;
            this.count = count;
        }
    }

    /**
     * Holds the window and selection so a caller can hand them back to restore later.
     */
    static final class Snapshot {
        final int start;
        final int count;
        final int selected;

        Snapshot(int start, int count, int selected) {
            this.start = start;
            this.count = count;
            this.selected = selected;
        }
    }

    /**
     * Validates every bar before sorting a copy by time. The caller's list is not reordered. It
     * throws on a null list, a null bar, a time below 0 or above the fixed bound, a negative or
     * non-finite field, or a low or high that fails to enclose open and close.
     */
    static List<Bar> normalize(List<Bar> input) {
        if (input == null) throw new IllegalArgumentException("Candles must be a list");
        List<Bar> result = new ArrayList<>(input);
        for (Bar bar : result) {
            if (
                bar == null
                    || bar.time < 0
                    || bar.time > 8_640_000_000_000L
                    || !validNumber(bar.open)
                    || !validNumber(bar.high)
                    || !validNumber(bar.low)
                    || !validNumber(bar.close)
                    || !validNumber(bar.volume)
                    || bar.low > Math.min(bar.open, bar.close)
                    || bar.high < Math.max(bar.open, bar.close)
                    || bar.high < bar.low
            ) throw new IllegalArgumentException("Invalid candle");
        }
        // The sort is stable and ascending by time, and duplicates only become adjacent after it,
        // which is why the check below runs afterwards.
        Collections.sort(result, Comparator.comparingLong(bar -> bar.time));
        for (int index = 1; index < result.size(); index++) {
            if (result.get(index).time == result.get(index - 1).time) {
                throw new IllegalArgumentException("Duplicate candle time");
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static boolean validNumber(double value) {
        return Double.isFinite(value) && value >= 0;
    }

    /**
     * Fits a requested range into total bars: count is clamped to 1..total and start to 0..total -
     * count. With total 200, start 190 and count 80, the result is start 120 with count 80. A
     * count of 0 becomes 1.
     */
    static Window clampWindow(int total, int start, int count) {
        if (total < 0) throw new IllegalArgumentException("Invalid candle count");
        if (total == 0) return new Window(0, 0);
        int visible = Math.max(1, Math.min(total, count));
        int adjustedStart = Math.max(0, Math.min(total - visible, start));
        return new Window(adjustedStart, visible);
    }

    /**
     * Normalizes the input first, so invalid bars throw here as well, and treats a null indicator
     * list as empty.
     */
    static Geometry geometry(List<Bar> bars, double width, double height, List<Double> indicators) {
        return new Geometry(normalize(bars), width, height, indicators == null ? Collections.emptyList() : indicators);
    }

    /**
     * Adds 12 units of padding to the widest axis label and never goes below 52: a 40.3-wide label
     * gives ceil(52.3) = 53.
     */
    static double axisGutter(double longestWidth) {
        return Math.max(52, Math.ceil(longestWidth + 12));
    }

    /**
     * Returns three overlays for BOLL, MA or EMA, and an empty list for any other name, including
     * "". A null name throws, which setIndicator prevents by mapping null to "".
     */
    static List<Overlay> overlays(List<Bar> bars, String indicator) {
        List<Overlay> result = new ArrayList<>();
        if (indicator.equals("BOLL")) {
            double[][] bands = new double[][]{
                missing(bars.size()), missing(bars.size()), missing(bars.size())
            };
            // Bands need 20 closes, so the first 19 entries stay NaN. Each later entry uses closes
            // index-19 through index.
            for (int index = 19; index < bars.size(); index++) {
                double mean = mean(bars, index - 19, index + 1);
                double variance = 0;
                for (int item = index - 19; item <= index; item++) {
                    double difference = bars.get(item).close - mean;
                    variance += difference * difference;
                }
                // Divides by 20, the population form, and sets the band half-width to two standard
                // deviations of the close around the mean.
                double band = Math.sqrt(variance / 20) * 2;
                bands[0][index] = mean;
                bands[1][index] = mean + band;
                bands[2][index] = mean - band;
            }
            String[] names = new String[]{"BOLL MID", "BOLL UP", "BOLL LOW"};
            for (int item = 0; item < 3; item++) result.add(new Overlay(names[item], bands[item]));
        } else if (indicator.equals("MA") || indicator.equals("EMA")) {
            // Produces one line for each of the periods 5, 10 and 30, each using a running sum of
            // closes over the last period bars.
            int[] periods = new int[]{5, 10, 30};
            for (int periodIndex = 0; periodIndex < periods.length; periodIndex++) {
                int period = periods[periodIndex];
                double[] values = missing(bars.size());
                double running = 0;
                double previous = Double.NaN;
                for (int index = 0; index < bars.size(); index++) {
                    running += bars.get(index).close;
                    // Once the sum holds period closes, the close leaving the window is
                    // subtracted, so each step costs constant time.
                    if (index >= period) running -= bars.get(index - period).close;
                    if (index >= period - 1) {
                        // If the running sum has overflowed to infinity, the average is recomputed
                        // by mean's overflow-resistant path instead of dividing a non-finite sum.
                        double average = Double.isFinite(running)
                            ? running / period
                            : mean(bars, index - period + 1, index + 1);
                        // EMA is seeded with the first simple average at index period-1 and then
                        // smoothed by 2/(period+1). For period 5, a previous value of 10 and a
                        // close of 13 give 10 + 2 * 3 / 6 = 11.
                        if (indicator.equals("EMA") && Double.isFinite(previous)) {
                            average = previous
                                + 2 * (bars.get(index).close - previous) / (period + 1);
                        }
                        values[index] = average;
                        previous = average;
                    }
                }
                // Names combine the indicator and period, such as MA5 or EMA30. Those names appear
                // in the legend and the spoken summary.
                result.add(new Overlay(indicator + period, values));
            }
        }
        return result;
    }

    private static double[] missing(int length) {
        double[] values = new double[length];
        Arrays.fill(values, Double.NaN);
        return values;
    }

    /**
     * Averages closes over the half-open range start..end.
     */
    private static double mean(List<Bar> bars, int start, int end) {
        double sum = 0;
        for (int index = start; index < end; index++) sum += bars.get(index).close;
        if (Double.isFinite(sum)) return sum / (end - start);
        // Running mean avoids overflow when the plain sum is not finite.
        double average = 0;
        // This pass uses the incremental form avg += (x - avg) / k. Closes 2, 4, 6 step through 2,
        // 3 and 4.
        for (int index = start; index < end; index++) {
            average += (bars.get(index).close - average) / (index - start + 1);
        }
        return average;
    }

    /**
     * Language and theme are fixed at construction: chinese picks every visible and spoken string
     * through copy, and light picks the palette below.
     */
    private final boolean chinese;
    private final boolean light;
    private final Typeface font;
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int accent;
    private final int up;
    private final int down;
    /**
     * time and numbers are replaced each time buildDetails rebuilds the header, so update must run
     * afterwards to refill them.
     */
    private TextView time;
    private final TextView[] numbers = new TextView[4];
    private final FrameLayout details;
    private final Plot plot;
    private final LinearLayout toolbar;
    private final FrameLayout older;
    private final FrameLayout newer;
    private final FrameLayout zoomOut;
    private final FrameLayout zoomIn;
    private final TextView latest;
    /**
     * The chart starts empty with an empty window, and selected is -1 until bars arrive. update
     * clamps selected into the window whenever bars exist.
     */
    private List<Bar> bars = Collections.emptyList();
    private Window window = new Window(0, 0);
    private int selected = -1;
    /**
     * An empty string means no overlay. When trend is true, overlays are not computed and candles
     * are not drawn.
     */
    private String indicator = "";
    private String symbol = "";
    private String interval = "";
    private String priceCurrency = "";
    private String volumeCurrency = "";
    private boolean trend;
    /**
     * indicators is derived from bars, indicator and trend, and every setter that touches one of
     * them recomputes it.
     */
    private List<Overlay> indicators = Collections.emptyList();
    private Runnable changed;
    /**
     * Records the font scale the header was last built for. The -1 start ensures no real scale
     * matches before the first build.
     */
    private float detailFontScale = -1;

    /**
     * Builds the views in a fixed order: details, then plot, then toolbar, then its controls,
     * because control adds to toolbar and buildDetails and update read every control.
     */
    NativeCandleChart(Context context, boolean chinese, boolean light) {
        super(context);
        this.chinese = chinese;
        this.light = light;
        font = Typeface.createFromAsset(context.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(light ? "#1e2329" : "#eaecef");
        muted = Color.parseColor(light ? "#667080" : "#969eac");
        line = Color.parseColor(light ? "#eaecef" : "#303743");
        accent = Color.parseColor(light ? "#8a6700" : "#fcd535");
        up = Color.parseColor(light ? "#0b8f6b" : "#38c99b");
        down = Color.parseColor(light ? "#c84453" : "#eb7286");
        setOrientation(VERTICAL);
        setBackgroundColor(background);
        setClickable(true);
        setSaveEnabled(false);
        setClipChildren(true);

        // The header itself is focusable and speaks update's summary, while its children are
        // hidden from accessibility in buildDetails.
        details = new FrameLayout(context);
        details.setFocusable(true);
        details.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        addView(details, new LayoutParams(-1, dp(44)));

        plot = new Plot(context);
        addView(plot, new LayoutParams(-1, dp(240)));

        toolbar = new LinearLayout(context);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        addView(toolbar, new LayoutParams(-1, dp(44)));
        // Buttons pan by a third of the window, at least one bar. Zoom steps of 1.25 and 0.8 are
        // inverse, anchored at the window centre.
        older = control(
            "older",
            copy("\u5411\u524d\u5e73\u79fb", "Pan older"),
            () -> pan(-Math.max(1, window.count / 3), true)
        );
        newer = control(
            "newer",
            copy("\u5411\u540e\u5e73\u79fb", "Pan newer"),
            () -> pan(Math.max(1, window.count / 3), true)
        );
        zoomOut = control(
            "minus",
            copy("\u7f29\u5c0fK\u7ebf", "Zoom out"),
            () -> zoom(1.25, 0.5, true)
        );
        zoomIn = control(
            "plus",
            copy("\u653e\u5927K\u7ebf", "Zoom in"),
            () -> zoom(0.8, 0.5, true)
        );
        // The Latest button takes the remaining toolbar width through its weight of 1, after the
        // four fixed 44dp round controls.
        latest = text(copy("\u6700\u65b0", "Latest"), 13, 500, strong, 18.2f);
        latest.setGravity(Gravity.CENTER);
        latest.setPadding(dp(8), 0, dp(8), 0);
        latest.setSingleLine(true);
        latest.setEllipsize(TextUtils.TruncateAt.END);
        latest.setContentDescription(copy("\u56de\u5230\u6700\u65b0K\u7ebf", "Show latest"));
        latest.setBackground(controlBackground());
        latest.setFocusable(true);
        latest.setClickable(true);
        latest.setOnClickListener(value -> latest(true));
        LayoutParams latestParams = new LayoutParams(0, dp(44), 1);
        latestParams.setMarginStart(dp(8));
        toolbar.addView(latest, latestParams);
        // buildDetails already calls update once because plot exists. The explicit update below
        // repeats it and leaves the controls disabled while no bars exist.
        buildDetails();
        update(false);
    }

    /**
     * Replaces the data, shows the newest 80 bars or fewer, and selects the newest bar. With 200
     * bars the window starts at 120; with none it becomes (0, 0) and selected becomes -1.
     */
    void setBars(List<Bar> source) {
        bars = normalize(source);
        window = clampWindow(bars.size(), bars.size() - 80, Math.min(80, bars.size()));
        selected = bars.size() - 1;
        indicators = trend ? Collections.emptyList() : overlays(bars, indicator);
        plot.geometry = null;
        update(false);
        notifyChanged();
    }

    /**
     * Returns early when the mode is unchanged, so the listener only fires on a real switch.
     */
    void setTrend(boolean enabled) {
        if (trend == enabled) return;
        trend = enabled;
        indicators = trend ? Collections.emptyList() : overlays(bars, indicator);
        plot.geometry = null;
        update(false);
        notifyChanged();
    }

    void setIndicator(String value) {
        if (value == null || value.equals("off") || value.equals("none")) value = "";
        // matches needs the whole string to match, so only "", MA, EMA and BOLL pass, with case
        // significant. Null, "off" and "none" were mapped to "" above.
        if (!value.matches("|MA|EMA|BOLL")) {
            throw new IllegalArgumentException("Invalid candle indicator");
        }
        if (indicator.equals(value)) return;
        indicator = value;
        indicators = trend ? Collections.emptyList() : overlays(bars, indicator);
        plot.geometry = null;
        update(false);
        notifyChanged();
    }

    /**
     * Each label is checked before any is stored, but an invalid later label throws after the
     * earlier fields have already been assigned.
     */
    void setLabels(String symbol, String interval, String priceCurrency, String volumeCurrency) {
        this.symbol = label(symbol, 100);
        this.interval = label(interval, 20);
        this.priceCurrency = label(priceCurrency, 40);
        this.volumeCurrency = label(volumeCurrency, 40);
        update(false);
    }

    /**
     * Null becomes "". A value longer than maximum, or holding any ASCII control character,
     * throws. (?s) lets .* cross line breaks so the search covers the whole string.
     */
    private static String label(String value, int maximum) {
        if (value == null) return "";
        if (
            value.length() > maximum
                || value.matches("(?s).*[\\x00-\\x1f\\x7f].*")
        ) {
            throw new IllegalArgumentException("Invalid candle label");
        }
        return value;
    }

    Snapshot snapshot() {
        return new Snapshot(window.start, window.count, selected);
    }

    /**
     * Ignored while no bars are loaded. Otherwise the saved range is clamped to the current bar
     * count and the selection is pulled inside it.
     */
    void restore(Snapshot value) {
        if (value == null || bars.isEmpty()) return;
        window = clampWindow(bars.size(), value.start, value.count);
        selected = Math.max(window.start, Math.min(window.start + window.count - 1, value.selected));
        plot.geometry = null;
        update(false);
        notifyChanged();
    }

    void setOnChanged(Runnable listener) {
        changed = listener;
    }

    /**
     * Header text, axis labels and the gutter depend on font size, so the header is rebuilt, the
     * cached geometry dropped and layout and redraw requested.
     */
    void fontScaleChanged() {
        buildDetails();
        NativeAccountScreen.refreshTextMetrics(this);
        plot.geometry = null;
        requestLayout();
        plot.invalidate();
    }

    private void notifyChanged() {
        if (changed != null) changed.run();
    }

    /**
     * Rebuilds the header for the current font scale and records that scale so that onMeasure can
     * detect later changes.
     */
    private void buildDetails() {
        details.removeAllViews();
        detailFontScale = getResources().getConfiguration().fontScale;
        String[] labels = chinese
            ? new String[]{"\u5f00", "\u9ad8", "\u4f4e", "\u6536"}
            : new String[]{"O", "H", "L", "C"};
        // Large font scales get a single scrolling row instead of fixed columns.
        if (detailFontScale > 1.2f) {
            HorizontalScrollView horizontal = new HorizontalScrollView(getContext());
            horizontal.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            // In the scrolling layout the time and the four values sit in one row, sized to their
            // content.
            time = text("— UTC", 10, 400, muted, 16);
            time.setSingleLine(true);
            row.addView(time, new LayoutParams(-2, -1));
            for (int index = 0; index < 4; index++) {
                LinearLayout item = new LinearLayout(getContext());
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.addView(text(labels[index], 10, 400, muted, 16));
                numbers[index] = text("—", 11, 500, strong, 16);
                numbers[index].setSingleLine(true);
                LayoutParams amount = new LayoutParams(-2, -2);
                amount.setMarginStart(dp(5));
                item.addView(numbers[index], amount);
                LayoutParams cell = new LayoutParams(-2, -1);
                cell.setMarginStart(dp(14));
                row.addView(item, cell);
            }
            horizontal.addView(row, new FrameLayout.LayoutParams(-2, -1));
            details.addView(horizontal, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // The default layout puts the time on a 16dp line above four equal-weight columns,
            // each a label above an ellipsized value.
            time = text("— UTC", 10, 400, muted, 16);
            time.setSingleLine(true);
            time.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(time, new FrameLayout.LayoutParams(-1, dp(16)));
            LinearLayout row = new LinearLayout(getContext());
            for (int index = 0; index < 4; index++) {
                LinearLayout item = new LinearLayout(getContext());
                item.setOrientation(VERTICAL);
                item.addView(text(labels[index], 10, 400, muted, 12), new LayoutParams(-1, dp(12)));
                numbers[index] = text("—", 11, 500, strong, 16);
                numbers[index].setSingleLine(true);
                numbers[index].setEllipsize(TextUtils.TruncateAt.END);
                item.addView(numbers[index], new LayoutParams(-1, dp(16)));
                LayoutParams cell = new LayoutParams(0, dp(28), 1);
                if (index > 0) cell.setMarginStart(dp(8));
                row.addView(item, cell);
            }
            FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(-1, dp(28));
            rowParams.topMargin = dp(16);
            details.addView(row, rowParams);
        }
        // The children are hidden from accessibility so that screen readers read the header's
        // single combined description.
        for (int index = 0; index < details.getChildCount(); index++) {
            details.getChildAt(index).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // plot is still null during the constructor's first call, so update only runs once the
        // plot exists.
        if (plot != null) update(false);
    }

    /**
     * Refreshes everything that depends on window and selected: the header text, control states
     * and alpha, the header and plot descriptions, and a redraw. When announce is true, it also
     * speaks the summary.
     */
    private void update(boolean announce) {
        if (!bars.isEmpty()) {
            // Panning or zooming can leave the selection outside the window, so it is clamped to
            // the nearest visible bar. From 120..199 with 199 selected, panning 26 older gives
            // 94..173 and selects 173.
            selected = Math.max(window.start, Math.min(window.start + window.count - 1, selected));
            Bar bar = bars.get(selected);
            time.setText(date(bar.time) + " UTC"
                + (priceCurrency.isEmpty() ? "" : " · " + priceCurrency));
            double[] prices = new double[]{bar.open, bar.high, bar.low, bar.close};
            for (int index = 0; index < prices.length; index++) {
                numbers[index].setText(price(prices[index]));
            }
        } else {
            time.setText("— UTC");
            for (TextView value : numbers) if (value != null) value.setText("—");
        }
        // Zoom in stops at 10 visible bars and zoom out at 300, or at the bar count when there are
        // fewer bars, matching the limits that scale enforces.
        older.setEnabled(!bars.isEmpty() && window.start > 0);
        newer.setEnabled(!bars.isEmpty() && window.start + window.count < bars.size());
        zoomIn.setEnabled(!bars.isEmpty() && window.count > Math.min(10, bars.size()));
        zoomOut.setEnabled(!bars.isEmpty() && window.count < Math.min(300, bars.size()));
        latest.setEnabled(!bars.isEmpty());
        View[] controls = new View[]{older, newer, zoomOut, zoomIn, latest};
        // Disabled controls stay visible but dimmed to 35% opacity.
        for (View control : controls) control.setAlpha(control.isEnabled() ? 1 : 0.35f);
        String summary = description();
        details.setContentDescription(summary);
        plot.setContentDescription(symbol + " " + copy(
            "\u4ef7\u683c\u4e0e\u6210\u4ea4\u91cfK\u7ebf\u56fe\u3002",
            "Price and volume candlestick chart. "
        ) + summary + " " + copy(
            "\u5de6\u53f3\u952e\u67e5\u770bK\u7ebf\uff0c\u52a0\u51cf\u952e\u7f29\u653e\uff0cPageUp\u548cPageDown\u5e73\u79fb\u3002",
            "Use Left/Right to inspect candles, plus/minus to zoom, and PageUp/PageDown to pan."
        ));
        plot.invalidate();
        // Only user-driven changes pass announce as true, so setters and drag moves do not
        // interrupt a screen reader.
        if (announce) plot.announceForAccessibility(summary);
    }

    private String description() {
        if (bars.isEmpty()) return copy("\u6682\u65e0K\u7ebf\u6570\u636e", "No candle data available");
        Bar bar = bars.get(selected);
        String value = date(bar.time) + " UTC"
            + (priceCurrency.isEmpty() ? "" : " · " + priceCurrency)
            + ", " + copy("\u5f00 ", "O ") + price(bar.open)
            + ", " + copy("\u9ad8 ", "H ") + price(bar.high)
            + ", " + copy("\u4f4e ", "L ") + price(bar.low)
            + ", " + copy("\u6536 ", "C ") + price(bar.close)
            + ", " + copy("\u91cf ", "V ") + volume(bar.volume)
            + (volumeCurrency.isEmpty() ? "" : " " + volumeCurrency);
        // Each overlay adds its value at the selected bar, or a dash where the indicator is
        // undefined there.
        for (Overlay overlay : indicators) {
            double overlayValue = overlay.values[selected];
            value += ", " + overlay.name + " "
                + (Double.isFinite(overlayValue) ? price(overlayValue) : "—");
        }
        // The range is reported from 1: a window starting at 120 with 80 bars out of 200 reads
        // "121–200 / 200".
        return value + ", " + (window.start + 1) + "–"
            + (window.start + window.count) + " / " + bars.size();
    }

    /**
     * Clamps the request and returns early when nothing changes, so repeated drag events at an
     * edge neither redraw nor notify.
     */
    private void setWindow(int start, int count, boolean announce) {
        Window next = clampWindow(bars.size(), start, count);
        if (next.start == window.start && next.count == window.count) return;
        window = next;
        plot.geometry = null;
        update(announce);
        notifyChanged();
    }

    /**
     * Shifts the window by movement bars, negative toward older bars. clampWindow stops it at
     * either end.
     */
    private void pan(int movement, boolean announce) {
        if (!bars.isEmpty()) setWindow(window.start + movement, window.count, announce);
    }

    /**
     * anchorRatio marks the point within the window, from 0 to 1, that should stay fixed while the
     * count changes.
     */
    private void zoom(double factor, double anchorRatio, boolean announce) {
        if (!bars.isEmpty()) {
            scale(window.count * factor, window.start + window.count * anchorRatio,
                anchorRatio, announce);
        }
    }

    /**
     * Clamps the new count to between min(10, bar count) and 300, then starts the window so the
     * anchor sits at ratio. For a window of 80 bars at 120 with ratio 0.5, the anchor is 160;
     * zooming by 0.8 gives 64 bars starting at 128.
     */
    private void scale(double count, double anchor, double ratio, boolean announce) {
        int minimum = Math.min(10, bars.size());
        int maximum = (int) Math.min(300, Math.round(count));
        maximum = Math.max(minimum, maximum);
        setWindow((int) Math.round(anchor - ratio * maximum), maximum, announce);
    }

    /**
     * Keeps the current zoom, moves the window to the newest bars and selects the last one.
     */
    private void latest(boolean announce) {
        if (bars.isEmpty()) return;
        window = clampWindow(bars.size(), bars.size() - window.count, window.count);
        selected = bars.size() - 1;
        plot.geometry = null;
        update(announce);
        notifyChanged();
    }

    /**
     * Clamps the target into the data, then scrolls as little as possible: a target before the
     * window becomes its first bar, and a target after it becomes its last.
     */
    private void inspect(int value, boolean announce) {
        if (bars.isEmpty()) return;
        value = Math.max(0, Math.min(bars.size() - 1, value));
        if (value < window.start || value >= window.start + window.count) {
            int start = value < window.start
                ? value
                : value - window.count + 1;
            window = clampWindow(bars.size(), start, window.count);
            plot.geometry = null;
        }
        // The listener only hears about selection changes here, even when the window scrolled to
        // reveal the target.
        boolean changedSelection = selected != value;
        selected = value;
        update(announce);
        if (changedSelection) notifyChanged();
    }

    /**
     * Builds a 44dp round toolbar button with a drawn glyph. Every button after the first gets an
     * 8dp leading gap.
     */
    private FrameLayout control(String icon, String label, Runnable action) {
        FrameLayout control = new FrameLayout(getContext());
        control.setBackground(controlBackground());
        control.setContentDescription(label);
        control.setClickable(true);
        control.setFocusable(true);
        control.addView(new ControlGlyph(icon), new FrameLayout.LayoutParams(
            dp(20),
            dp(20),
            Gravity.CENTER
        ));
        control.setOnClickListener(value -> action.run());
        LayoutParams params = new LayoutParams(dp(44), dp(44));
        if (toolbar.getChildCount() > 0) params.setMarginStart(dp(8));
        toolbar.addView(control, params);
        return control;
    }

    /**
     * StateListDrawable uses the first matching state set, so pressed outranks focused, and the
     * empty set last acts as the default.
     */
    private StateListDrawable controlBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(
            Color.parseColor(light ? "#f5f5f5" : "#262d38"),
            line
        ));
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(background, accent));
        drawable.addState(new int[0], shape(background, line));
        return drawable;
    }

    private GradientDrawable shape(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // A radius this large turns any 44dp box into a pill or circle.
        drawable.setCornerRadius(dp(999));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Creates a styled label. On API 28 and later the variable font uses the exact weight; earlier
     * versions only choose bold at 600 or above.
     */
    private TextView text(String value, float size, int weight, int color, float lineHeight) {
        NativeAccountScreen.FontText label = new NativeAccountScreen.FontText(getContext());
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) label.setFallbackLineSpacing(false);
        label.setTypeface(Build.VERSION.SDK_INT >= 28
            ? Typeface.create(font, weight, false)
            : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        label.lineHeight(lineHeight);
        // Tabular figures give every digit the same width, so values do not shift sideways as they
        // change.
        label.setFontFeatureSettings("tnum");
        label.setTextDirection(TEXT_DIRECTION_FIRST_STRONG);
        label.setSaveEnabled(false);
        return label;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Rebuilds the header if the font scale changed since the last build, before measuring.
        if (detailFontScale != getResources().getConfiguration().fontScale) buildDetails();
        // The parent's height constraint is ignored; the chart is always exactly 328dp tall to
        // hold its three fixed-height rows.
        super.onMeasure(
            widthSpec,
            MeasureSpec.makeMeasureSpec(dp(328), MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        fontScaleChanged();
    }

    /**
     * From the first touch until it ends, scrolling parents are told not to intercept, so
     * horizontal drags and pinches stay with the chart.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = super.dispatchTouchEvent(event);
        if ((
            event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL
        ) && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return handled;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Gives the user's text scale as the ratio of scaled density to density, and is used to size
     * canvas text the way TextViews are sized.
     */
    private float fontScale() {
        return getResources().getDisplayMetrics().scaledDensity
            / getResources().getDisplayMetrics().density;
    }

    private String copy(String zh, String en) {
        return chinese ? zh : en;
    }

    /**
     * Formats the bar time in UTC with a month-first pattern in Chinese and a day-first pattern
     * otherwise.
     */
    private String date(long value) {
        return DateTimeFormatter.ofPattern(
            chinese ? "MM/dd HH:mm" : "dd/MM, HH:mm",
            chinese ? Locale.CHINA : Locale.UK
        ).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(value * 1000));
    }

    /**
     * Switches to three-digit scientific notation at or above 1e12, or for positive values below
     * 1e-6. Values below 1 keep up to 8 decimals and others keep 2, so 1234.567 becomes 1,234.57
     * in the US format.
     */
    private String price(double value) {
        if (!Double.isFinite(value)) return "—";
        if (Math.abs(value) >= 1e12 || (value > 0 && value < 0.000001)) {
            return String.format(Locale.ROOT, "%.3e", value);
        }
        int maximum = value < 1 ? 8 : 2;
        return number(value, maximum, true);
    }

    private String volume(double value) {
        if (!Double.isFinite(value)) return "—";
        // Values of 1e15 and above use scientific notation. Below that, a unit suffix and two
        // decimals apply: in English, 1,234,567 becomes 1.23M. The Chinese branch uses its own
        // steps of 1e4, 1e8 and 1e12.
        if (value >= 1e15) return String.format(Locale.ROOT, "%.3e", value);
        double divisor = 1;
        String suffix = "";
        if (chinese) {
            if (value >= 1e12) {
                divisor = 1e12;
                suffix = "\u4e07\u4ebf";
            } else if (value >= 1e8) {
                divisor = 1e8;
                suffix = "\u4ebf";
            } else if (value >= 10000) {
                divisor = 10000;
                suffix = "\u4e07";
            }
        } else if (value >= 1e12) {
            divisor = 1e12;
            suffix = "T";
        } else if (value >= 1e9) {
            divisor = 1e9;
            suffix = "B";
        } else if (value >= 1e6) {
            divisor = 1e6;
            suffix = "M";
        } else if (value >= 1000) {
            divisor = 1000;
            suffix = "K";
        }
        return number(value / divisor, 2, false) + suffix;
    }

    /**
     * Builds a fresh formatter per call. A minimum of 0 fraction digits drops trailing zeros, so
     * 2.50 prints as 2.5, and HALF_UP rounds 1.005 to 1.01 only when the double is at or above
     * that value.
     */
    private String number(double value, int maximumFraction, boolean grouping) {
        NumberFormat format = NumberFormat.getNumberInstance(chinese ? Locale.CHINA : Locale.US);
        format.setGroupingUsed(grouping);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(maximumFraction);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Axis labels of a million or more use the short volume form so the gutter stays narrow.
     */
    private String axis(double value) {
        return value >= 1_000_000 ? volume(value) : price(value);
    }

    /**
     * Draws a toolbar icon on a 20 by 20 unit grid, with the parent button carrying its
     * description.
     */
    private final class ControlGlyph extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String kind;

        ControlGlyph(String kind) {
            super(NativeCandleChart.this.getContext());
            this.kind = kind;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Scaling by size / 20 lets the glyph coordinates below be written in fixed 20-unit
            // space.
            canvas.scale(getWidth() / 20f, getHeight() / 20f);
            paint.setColor(strong);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (kind.equals("plus") || kind.equals("minus")) {
                canvas.drawLine(4, 10, 16, 10, paint);
                if (kind.equals("plus")) canvas.drawLine(10, 4, 10, 16, paint);
            } else {
                canvas.drawLine(3, 10, 17, 10, paint);
                Path arrow = new Path();
                // The arrow tip sits on the left edge for the older glyph and the right edge for
                // any other arrow kind.
                float tip = kind.equals("older") ? 3 : 17;
                float tail = kind.equals("older") ? 8 : 12;
                arrow.moveTo(tail, 5);
                arrow.lineTo(tip, 10);
                arrow.lineTo(tail, 15);
                canvas.drawPath(arrow, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Draws the chart and handles touch, pinch, wheel, keys and accessibility actions, reading and
     * changing the outer chart's state.
     */
    private final class Plot extends View {
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final DashPathEffect dashes = new DashPathEffect(new float[]{3, 3}, 0);
        final ScaleGestureDetector scaling;
        /**
         * A cached layout for the current window and width. Every state change sets it to null so
         * the next geometry() rebuilds it.
         */
        Geometry geometry;
        boolean pinching;
        boolean inspecting;
        boolean moved;
        float downX;
        float downY;
        /**
         * The window start when the current drag began, so pan distance is always measured from
         * the gesture's origin rather than accumulated.
         */
        int downStart;
        /**
         * The span, count and anchor bar index captured when a pinch begins. Later pinch frames
         * scale relative to these values.
         */
        double pinchSpan;
        double pinchCount;
        double pinchAnchor;
        /**
         * Fires after the long-press timeout. It only enters inspect mode if the finger has not
         * dragged or added a second pointer.
         */
        final Runnable longPress = () -> {
            if (!bars.isEmpty() && !moved && !pinching && isAttachedToWindow()) {
                inspecting = true;
                update(true);
            }
        };

        Plot(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
            setLongClickable(true);
            setSaveEnabled(false);
            scaling = new ScaleGestureDetector(
                context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // An empty chart declines the pinch. Starting one cancels any pending long
                        // press and inspect mode.
                        if (bars.isEmpty()) return false;
                        removeCallbacks(longPress);
                        inspecting = false;
                        pinching = true;
                        // The span is floored at 1 so that the ratio in onScale cannot divide by
                        // zero.
                        pinchSpan = Math.max(1, detector.getCurrentSpan());
                        pinchCount = window.count;
                        // Records the fractional bar index under the focus point, which stays
                        // pinned beneath the fingers as the count changes.
                        pinchAnchor = window.start + ratioAt(detector.getFocusX()) * window.count;
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (!pinching) return false;
                        // The count scales inversely with finger spread: doubling the span from
                        // 200 to 400 over 80 bars asks for 40. The focus's current ratio places
                        // the anchor bar so that it follows the fingers.
                        scale(
                            pinchCount * pinchSpan / Math.max(1, detector.getCurrentSpan()),
                            pinchAnchor,
                            ratioAt(detector.getFocusX()),
                            false
                        );
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        pinching = false;
                    }
                }
            );
        }

        /**
         * Rebuilds the layout when it has been cleared or the width has changed. Width is measured
         * in dp and compared after the same 280 floor that Geometry applies.
         */
        Geometry geometry() {
            double current = getWidth() / getResources().getDisplayMetrics().density;
            if (
                geometry == null
                    || Math.abs(geometry.width - Math.max(280, current)) > 0.1
            ) {
                // Only overlay values inside the visible window feed the price range, so the
                // vertical scale fits what is shown.
                List<Double> indicatorValues = new ArrayList<>();
                for (Overlay overlay : indicators) {
                    for (int index = window.start; index < window.start + window.count; index++) {
                        if (Double.isFinite(overlay.values[index])) {
                            indicatorValues.add(overlay.values[index]);
                        }
                    }
                }
                // With overlays shown but none defined in the window, a NaN keeps the legend row
                // without widening the price range.
                if (!indicators.isEmpty() && indicatorValues.isEmpty()) indicatorValues.add(Double.NaN);
                // A first pass finds the axis range so the label gutter can be measured.
                Geometry base = new Geometry(
                    bars.subList(window.start, window.start + window.count),
                    current,
                    240,
                    indicatorValues
                );
                // A first layout gives the axis range. The widest of its five labels, measured at
                // the drawing text size, sets the gutter for the final layout.
                paint.setTypeface(font);
                paint.setTextSize(10 * fontScale());
                double gutter = 0;
                for (int index = 0; index <= 4; index++) {
                    double value = base.high - index * (base.high - base.low) / 4;
                    gutter = Math.max(gutter, paint.measureText(axis(value)));
                }
                // The final layout shares the first layout's bars and indicator values and differs
                // only in the measured gutter.
                geometry = new Geometry(
                    bars.subList(window.start, window.start + window.count),
                    current,
                    240,
                    indicatorValues,
                    axisGutter(gutter)
                );
            }
            return geometry;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A size change invalidates the cached layout, which is built in dp from the view
            // width.
            geometry = null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With no bars, draws only a centred message in pixels and skips the geometry.
            if (bars.isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(255);
                paint.setPathEffect(null);
                paint.setTypeface(font);
                paint.setTextSize(dp(13) * fontScale());
                paint.setColor(muted);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(
                    copy("\u6682\u65e0K\u7ebf\u6570\u636e", "No candle data available"),
                    getWidth() / 2f,
                    getHeight() / 2f,
                    paint
                );
                return;
            }
            Geometry value = geometry();
            canvas.save();
            // Everything after this draws in Geometry units: x spans value.width and y spans 240,
            // scaled to the view's pixels.
            canvas.scale((float) (getWidth() / value.width), getHeight() / 240f);
            paint.setTypeface(font);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(line);
            paint.setPathEffect(null);
            // Five grid lines divide the price area into quarters, aligned with the five axis
            // labels drawn below.
            for (int index = 0; index <= 4; index++) {
                float position = (float) (value.top + index * (value.bottom - value.top) / 4);
                canvas.drawLine((float) value.left, position, (float) value.right, position, paint);
            }
            // A separator runs 10 units above the volume bars, with the volume caption drawn just
            // above it.
            canvas.drawLine(
                (float) value.left,
                (float) value.volumeTop - 10,
                (float) value.right,
                (float) value.volumeTop - 10,
                paint
            );
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(10 * fontScale());
            paint.setColor(muted);
            paint.setTextAlign(Paint.Align.LEFT);
            // Labels run from high at the top to low at the bottom, placed 8 units right of the
            // plot, with the baseline 4 units lower to centre them on the grid lines.
            for (int index = 0; index <= 4; index++) {
                double axisValue = value.high - index * (value.high - value.low) / 4;
                canvas.drawText(
                    axis(axisValue),
                    (float) value.right + 8,
                    (float) (value.top + index * (value.bottom - value.top) / 4) + 4,
                    paint
                );
            }
            // update has already clamped selected into the window, so this index is valid whenever
            // bars exist.
            Bar selectedBar = bars.get(selected);
            canvas.drawText(
                fit(
                    copy("\u6210\u4ea4\u91cf ", "Volume ")
                        + volume(selectedBar.volume)
                        + (volumeCurrency.isEmpty() ? "" : " " + volumeCurrency),
                    value.right - value.left
                ),
                (float) value.left,
                (float) value.volumeTop - 8,
                paint
            );
            // Candles, the trend line and overlays are clipped to the price area so wicks and
            // lines cannot spill into the axis or volume band.
            canvas.save();
            canvas.clipRect((float) value.left, (float) value.top, (float) value.right, (float) value.bottom);
            for (Placement candle : value.candles) {
                // A bar counts as up when it closes at or above its open, and it takes the up
                // colour for both candle and volume bar.
                paint.setColor(candle.bar.close >= candle.bar.open ? up : down);
                paint.setAlpha(255);
                if (!trend) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    canvas.drawLine((float) candle.x, (float) candle.wickTop, (float) candle.x, (float) candle.wickBottom, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(
                        (float) (candle.x - candle.bodyWidth / 2),
                        (float) candle.bodyTop,
                        (float) (candle.x + candle.bodyWidth / 2),
                        (float) (candle.bodyTop + candle.bodyHeight),
                        paint
                    );
                }
            }
            // Trend mode replaces the candles with one line through the visible closes.
            if (trend) {
                path.reset();
                for (int index = 0; index < value.candles.size(); index++) {
                    Placement candle = value.candles.get(index);
                    if (index == 0) {
                        path.moveTo((float) candle.x, (float) value.y(candle.bar.close));
                    } else {
                        path.lineTo((float) candle.x, (float) value.y(candle.bar.close));
                    }
                }
                paint.setColor(accent);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.2f);
                canvas.drawPath(path, paint);
            }
            // Three colours cover the three overlays that overlays returns for BOLL, MA and EMA.
            int[] overlayColors = new int[]{accent, Color.rgb(111, 142, 234), Color.rgb(176, 107, 202)};
            for (int overlayIndex = 0; overlayIndex < indicators.size(); overlayIndex++) {
                path.reset();
                boolean started = false;
                Overlay overlay = indicators.get(overlayIndex);
                for (int candleIndex = 0; candleIndex < value.candles.size(); candleIndex++) {
                    double overlayValue = overlay.values[window.start + candleIndex];
                    // A NaN value breaks the line, and the next defined value starts a new
                    // sub-path, so undefined stretches leave gaps.
                    if (!Double.isFinite(overlayValue)) {
                        started = false;
                        continue;
                    }
                    Placement candle = value.candles.get(candleIndex);
                    if (started) path.lineTo((float) candle.x, (float) value.y(overlayValue));
                    else {
                        path.moveTo((float) candle.x, (float) value.y(overlayValue));
                        started = true;
                    }
                }
                paint.setColor(overlayColors[overlayIndex]);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.2f);
                canvas.drawPath(path, paint);
            }
            canvas.restore();
            // Volume bars are drawn after the clip is removed so they can sit in the volume band
            // below the price area.
            for (Placement candle : value.candles) {
                if (candle.volumeHeight > 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(candle.bar.close >= candle.bar.open ? up : down);
                    paint.setAlpha(light ? 230 : 128);
                    canvas.drawRect(
                        (float) (candle.x - candle.bodyWidth / 2),
                        (float) (value.volumeBottom - candle.volumeHeight),
                        (float) (candle.x + candle.bodyWidth / 2),
                        (float) value.volumeBottom,
                        paint
                    );
                }
            }
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(8 * fontScale());
            // The legend splits the plot width into three columns at y 12, inside the top margin
            // that the compact layout reserves when overlays exist, and shows each overlay's value
            // at the selected bar.
            for (int index = 0; index < indicators.size(); index++) {
                Overlay overlay = indicators.get(index);
                double overlayValue = overlay.values[selected];
                paint.setColor(overlayColors[index]);
                double column = (value.right - value.left + 18) / 3;
                canvas.drawText(
                    fit(overlay.name + " " + (
                        Double.isFinite(overlayValue) ? price(overlayValue) : "—"
                    ), column - 4),
                    (float) (value.left + index * column),
                    12,
                    paint
                );
            }
            paint.setTextSize(10 * fontScale());
            paint.setColor(muted);
            paint.setTextAlign(Paint.Align.LEFT);
            // The first visible date is always drawn. The last is drawn right-aligned only if both
            // fit with an 8-unit gap.
            String left = date(bars.get(window.start).time);
            String right = date(bars.get(window.start + window.count - 1).time);
            canvas.drawText(left, (float) value.left, 231, paint);
            if (
                window.count > 1
                    && paint.measureText(left) + paint.measureText(right) + 8
                    <= value.right - value.left
            ) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(right, (float) value.right, 231, paint);
            }
            // A middle date appears only when the layout is at least 500 units wide and more than
            // two bars are visible.
            if (value.width >= 500 && window.count > 2) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(
                    date(bars.get(window.start + (window.count - 1) / 2).time),
                    (float) ((value.left + value.right) / 2),
                    231,
                    paint
                );
            }
            // Draws a dashed crosshair through the selected candle's close, spanning price and
            // volume, with a dot at the close.
            if (selected >= window.start && selected < window.start + window.count) {
                Placement candle = value.candles.get(selected - window.start);
                float selectedY = (float) value.y(candle.bar.close);
                paint.setColor(muted);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setPathEffect(dashes);
                canvas.drawLine((float) candle.x, (float) value.top, (float) candle.x, (float) value.volumeBottom, paint);
                canvas.drawLine((float) value.left, selectedY, (float) value.right, selectedY, paint);
                paint.setPathEffect(null);
                paint.setColor(accent);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle((float) candle.x, selectedY, 3, paint);
            }
            // A 2-unit accent border marks keyboard focus, inset from the edges.
            if (isFocused()) {
                paint.setColor(accent);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawRect(1, 1, (float) value.width - 1, 239, paint);
            }
            canvas.restore();
        }

        /**
         * Ellipsizes using the paint's current text size, so callers set the size before fitting.
         */
        private String fit(String value, double width) {
            return TextUtils.ellipsize(
                value,
                paint,
                (float) Math.max(1, width),
                TextUtils.TruncateAt.END
            ).toString();
        }

        /**
         * Converts a pixel x into geometry units and then into a 0..1 fraction across the plot
         * area. It returns the centre when no layout can be made.
         */
        private double ratioAt(float x) {
            if (bars.isEmpty() || getWidth() == 0) return 0.5;
            Geometry value = geometry();
            double chartX = x * value.width / getWidth();
            return Math.max(0, Math.min(1, (chartX - value.left) / (value.right - value.left)));
        }

        /**
         * A ratio of exactly 1 would give count, so the index is capped at the last visible bar.
         * With 80 bars, a ratio of 0.5 selects start + 40.
         */
        private void inspectAt(float x, boolean announce) {
            if (bars.isEmpty()) return;
            inspect(
                window.start + Math.min(
                    window.count - 1,
                    (int) Math.floor(ratioAt(x) * window.count)
                ),
                announce
            );
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Repeats the parent request on every event so an ancestor cannot take the gesture
            // mid-way.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // The pinch detector sees every event before the single-finger handling below.
            scaling.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    downStart = window.start;
                    moved = false;
                    inspecting = false;
                    requestFocus();
                    // A tap selects the candle under the finger at once, silently, and arms the
                    // long-press timer.
                    inspectAt(downX, false);
                    removeCallbacks(longPress);
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    return true;
                // A second finger cancels the long press and marks the gesture as moved, so
                // lifting does not count as a click.
                case MotionEvent.ACTION_POINTER_DOWN:
                    removeCallbacks(longPress);
                    moved = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Single-finger moves are ignored while pinching so the two gestures do not
                    // fight over the window.
                    if (!pinching && event.getPointerCount() <= 1) {
                        float movedX = event.getX() - downX;
                        float movedY = event.getY() - downY;
                        // In inspect mode a drag only moves the selection and never pans.
                        if (inspecting) {
                            inspectAt(event.getX(), false);
                            return true;
                        } else if (
                            Math.abs(movedX) > dp(6)
                                && Math.abs(movedX) > Math.abs(movedY)
                                && !bars.isEmpty()
                        ) {
                            // Pixel drag converts to bars through geometry width and step. On a
                            // 1080px view of 360 units with a step of 3.7, a 100px rightward drag
                            // gives round(-9.0) = -9, moving the window 9 bars older.
                            removeCallbacks(longPress);
                            moved = true;
                            Geometry value = geometry();
                            setWindow(
                                downStart + (int) Math.round(-movedX / getWidth()
                                    * value.width / value.step),
                                window.count,
                                false
                            );
                        } else if (Math.abs(movedY) > dp(8)) {
                            removeCallbacks(longPress);
                            moved = true;
                        }
                        // Outside inspect mode the selection still follows the finger after any
                        // pan, so it stays under the touch point.
                        inspectAt(event.getX(), false);
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    removeCallbacks(longPress);
                    // When pointer 0 lifts, the survivor is at index 1; otherwise it is at 0.
                    // Re-basing on it stops the pan from jumping.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    if (remaining < event.getPointerCount()) {
                        downX = event.getX(remaining);
                        downY = event.getY(remaining);
                        downStart = window.start;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(longPress);
                    // Lifting after a long-press inspection announces the result. Lifting a
                    // stationary tap counts as a click. A cancel does neither.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (inspecting) update(true);
                        else if (!moved) performClick();
                    }
                    pinching = false;
                    inspecting = false;
                    return true;
                default:
                    return true;
            }
        }

        /**
         * A click speaks the current summary as well as running any listener set on the view.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            update(true);
            return true;
        }

        /**
         * Cancels a pending long press so it cannot run on a detached view.
         */
        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(longPress);
            super.onDetachedFromWindow();
        }

        /**
         * Wheel scrolling without Ctrl zooms around the pointer: scrolling up shows 0.8 times as
         * many bars and scrolling down 1.25 times as many. With Ctrl held the event goes to the
         * default handling.
         */
        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            if (
                event.getAction() == MotionEvent.ACTION_SCROLL
                    && (event.getMetaState() & KeyEvent.META_CTRL_ON) == 0
            ) {
                float amount = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if (amount != 0) {
                    zoom(amount > 0 ? 0.8 : 1.25, ratioAt(event.getX()), true);
                    return true;
                }
            }
            return super.onGenericMotionEvent(event);
        }

        /**
         * Left and Right step the selection, plus, equals and minus zoom around the centre, and
         * PageUp and PageDown pan by half a window.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (bars.isEmpty()) return super.onKeyDown(keyCode, event);
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    inspect(selected - 1, true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    inspect(selected + 1, true);
                    return true;
                case KeyEvent.KEYCODE_EQUALS:
                case KeyEvent.KEYCODE_PLUS:
                case KeyEvent.KEYCODE_NUMPAD_ADD:
                    zoom(0.8, 0.5, true);
                    return true;
                case KeyEvent.KEYCODE_MINUS:
                case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                    zoom(1.25, 0.5, true);
                    return true;
                case KeyEvent.KEYCODE_PAGE_UP:
                    pan(-Math.max(1, window.count / 2), true);
                    return true;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    pan(Math.max(1, window.count / 2), true);
                    return true;
                // Home selects the first visible bar. End selects the newest bar, scrolling the
                // window if needed.
                case KeyEvent.KEYCODE_MOVE_HOME:
                    inspect(window.start, true);
                    return true;
                case KeyEvent.KEYCODE_MOVE_END:
                    inspect(bars.size() - 1, true);
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reports an image-like role, scroll actions and an integer range whose current value
            // is the selected bar index.
            info.setClassName(android.widget.ImageView.class.getName());
            if (!bars.isEmpty()) {
                info.setScrollable(true);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                    copy("\u5411\u524d\u5e73\u79fb", "Pan older")
                ));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                    copy("\u5411\u540e\u5e73\u79fb", "Pan newer")
                ));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId(),
                    copy("\u4e0a\u4e00\u6839K\u7ebf", "Previous candle")
                ));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId(),
                    copy("\u4e0b\u4e00\u6839K\u7ebf", "Next candle")
                ));
                info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
                    0,
                    bars.size() - 1,
                    selected
                ));
            }
        }

        /**
         * Scroll backward and forward pan by a third of the window, as the toolbar buttons do,
         * while scroll left and right step the selection.
         */
        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (!bars.isEmpty()) {
                if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    pan(-Math.max(1, window.count / 3), true);
                    return true;
                }
                if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                    pan(Math.max(1, window.count / 3), true);
                    return true;
                }
                if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId()) {
                    inspect(selected - 1, true);
                    return true;
                }
                if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId()) {
                    inspect(selected + 1, true);
                    return true;
                }
            }
            return super.performAccessibilityAction(action, arguments);
        }
    }
}
