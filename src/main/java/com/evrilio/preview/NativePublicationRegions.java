/*
 * Loads a bounded, validated list of publication regions from JSON and offers lookup, accent- and
 * case-insensitive search, and a modal picker dialog over that list. read() parses and checks the
 * stream and builds Region values, and the directory constructor enforces size and unique codes.
 * search() and options() share fold() and matches() for filtering. options() also puts the
 * all-regions entry and a saved code the directory lacks ahead of the results. choose() builds the
 * dialog around an adapter fed by options(), and a Selection lets at most one pick reach the
 * caller, only while the dialog is showing and its owner is alive.
 */
package com.evrilio.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePublicationRegions {
    /**
     * One directory entry. The constructor accepts only a two-letter uppercase code, two usable
     * names and one of the six listed group keys, so every Region that reaches the list is well
     * formed.
     */
    static final class Region {
        final String code;
        final String zh;
        final String en;
        final String group;

        Region(String code, String zh, String en, String group) {
            if (code == null || !code.matches("[A-Z]{2}") || !name(zh) || !name(en)
                    || group == null || !group.matches("apac|middle-east|europe|americas|africa|more")) {
                throw new IllegalArgumentException("Invalid publication region");
            }
            this.code = code; this.zh = zh; this.en = en; this.group = group;
        }

        String label(boolean chinese) { return chinese ? zh : en; }

        /**
         * Accepts text that is not blank, is at most 160 UTF-16 units long and has no C0 control
         * characters or DEL. The (?s) flag lets the dots span line breaks, so text with more than
         * one newline is still caught.
         */
        private static boolean name(String value) {
            return value != null && !value.trim().isEmpty() && value.length() <= 160
                    && !value.matches("(?s).*[\\x00-\\x1F\\x7F].*");
        }
    }

    /**
     * Read-only copy in file order; search() sorts its own result list and leaves this one alone.
     */
    final List<Region> regions;

    /**
     * Requires 1 to 300 non-null regions with distinct codes; HashSet.add returning false flags
     * the second occurrence of a code. The list is copied before it is wrapped, so later changes
     * to the caller's list are not seen here.
     */
    NativePublicationRegions(List<Region> values) {
        if (values == null || values.isEmpty() || values.size() > 300) {
            throw new IllegalArgumentException("Invalid publication region directory");
        }
        Set<String> codes = new HashSet<>();
        for (Region region : values) {
            if (region == null || !codes.add(region.code)) {
                throw new IllegalArgumentException("Duplicate publication region");
            }
        }
        regions = Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Reads the whole stream into memory with a 131,072-byte cap. The cap is checked before each
     * write, so a stream one chunk past the limit fails without buffering that chunk. JSON and
     * validation errors are both rethrown as IOException, so callers handle one failure type, and
     * try-with-resources closes the stream in every case.
     */
    static NativePublicationRegions read(InputStream input) throws IOException {
        try (InputStream source = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = source.read(buffer)) != -1;) {
                if (bytes.size() + read > 131_072) {
                    throw new IOException("Publication region directory too large");
                }
                bytes.write(buffer, 0, read);
            }
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Object version = root.get("version");
            // A length of 2 allows only the version and regions keys. instanceof Integer rejects
            // 1.0 or "1", and a missing version makes get throw.
            if (root.length() != 2 || !(version instanceof Integer)
                    || (Integer) version != 1) {
                throw new JSONException("Invalid directory version");
            }
            JSONArray items = root.getJSONArray("regions");
            List<Region> values = new ArrayList<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject value = items.getJSONObject(index);
                // Exactly four keys, each read below, means no unknown field can slip through, and
                // a missing one makes get throw.
                if (value.length() != 4) throw new JSONException("Invalid region fields");
                values.add(new Region(string(value, "code"), string(value, "zh"),
                        string(value, "en"), string(value, "group")));
            }
            return new NativePublicationRegions(values);
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException("Invalid publication region directory", error);
        }
    }

    /**
     * Unlike getString, rejects numbers and other non-string values instead of converting them to
     * text.
     */
    private static String string(JSONObject value, String key) throws JSONException {
        Object item = value.get(key);
        if (!(item instanceof String)) throw new JSONException("Invalid region text");
        return (String) item;
    }

    /**
     * Linear scan. A null code matches nothing because equals(null) is false, so the result is
     * null.
     */
    Region find(String code) {
        for (Region region : regions) if (region.code.equals(code)) return region;
        return null;
    }

    /**
     * Falls back to the raw code, so a saved code missing from the directory still shows as text.
     */
    String label(String code, boolean chinese) {
        Region region = find(code);
        return region == null ? code : region.label(chinese);
    }

    /**
     * The query is trimmed and folded once, and anything longer than 256 chars yields an empty
     * list. Each region is matched against its code and both names, so words in either language
     * find it.
     */
    List<Region> search(String query, boolean chinese) {
        String normalized = fold(query == null ? "" : query.trim());
        if (normalized.length() > 256) return Collections.emptyList();
        List<Region> matches = new ArrayList<>();
        for (Region region : regions) {
            if (matches(normalized, region.code + " " + region.zh + " " + region.en)) {
                matches.add(region);
            }
        }
        // PRIMARY strength ignores case and accent differences when ordering labels in the display
        // language.
        Collator collator = Collator.getInstance(chinese ? Locale.SIMPLIFIED_CHINESE
                : Locale.ENGLISH);
        collator.setStrength(Collator.PRIMARY);
        // Exact code matches first, then by localized label, then by code.
        matches.sort((left, right) -> {
            // After folding, the query is lowercase, hence the case-insensitive compare. The query
            // "de" puts a region coded DE ahead of other matches.
            boolean leftCode = left.code.equalsIgnoreCase(normalized);
            boolean rightCode = right.code.equalsIgnoreCase(normalized);
            if (leftCode != rightCode) return leftCode ? -1 : 1;
            int order = collator.compare(left.label(chinese), right.label(chinese));
            return order != 0 ? order : left.code.compareTo(right.code);
        });
        return Collections.unmodifiableList(matches);
    }

    /**
     * Builds the adapter's value list. It holds the empty string for all regions when allowed and
     * matched, then the selected code if the directory lacks it, then the search results. For an
     * empty query with allowAll and a saved code ZZ not in the directory, the list is "", "ZZ",
     * then every directory code.
     */
    List<String> options(String query, boolean chinese, String selected, boolean allowAll) {
        String wanted = fold(query == null ? "" : query.trim());
        List<String> values = new ArrayList<>();
        if (wanted.length() > 256) return values;
        // The bilingual text lets Chinese or English words find the all-regions row.
        if (allowAll && matches(wanted, "全部地区 All regions")) values.add("");
        if (selected != null && !selected.isEmpty() && find(selected) == null && matches(wanted, selected)) {
            values.add(selected);
        }
        for (Region region : search(query, chinese)) values.add(region.code);
        return values;
    }

    /**
     * Every whitespace-separated part of the already folded query must occur in the folded text.
     * For text "US 美国 United States", the query "uni sta" matches and "uni ger" does not.
     */
    private static boolean matches(String query, String text) {
        String folded = fold(text);
        if (query.isEmpty()) return true;
        for (String part : query.split("\\s+")) if (!folded.contains(part)) return false;
        return true;
    }

    /**
     * NFKD splits accented letters into a base letter plus combining marks, and the marks are then
     * stripped, so "Côte" folds to "cote". ROOT keeps the lowercasing free of locale-specific
     * rules.
     */
    private static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * One-shot gate for the picker: the first accepted select or any cancel closes it, so repeat
     * taps or taps after dismissal deliver nothing.
     */
    static final class Selection {
        private final NativePublicationRegions directory;
        private final String original;
        private final boolean all;
        private String picked;
        private boolean active = true;

        Selection(NativePublicationRegions directory, String original, boolean allowAll) {
            this.directory = directory; this.original = original; this.all = allowAll;
        }

        /**
         * Rejects when the gate is closed, when the dialog or its owner is gone, or when the value
         * is none of these: the allowed empty all-regions value, a directory code, or the
         * non-empty original code. original is dereferenced, so it must be non-null.
         */
        boolean select(String value, boolean visible) {
            if (!active || !visible || value == null
                    || !(all && value.isEmpty()) && directory.find(value) == null
                    && (original.isEmpty() || !value.equals(original))) {
                return false;
            }
            picked = value;
            active = false;
            return true;
        }

        void cancel() { active = false; }

        /**
         * Until a pick succeeds, this reports the original value.
         */
        String value() { return picked == null ? original : picked; }
    }

    /**
     * selected must be non-null, and empty for all regions, because both Selection and the row
     * binding call methods on it. Returns the dialog already shown. onPick follows the dismiss()
     * call, and onDismiss runs from the dismiss listener whether or not a value was picked.
     */
    AlertDialog choose(Activity activity, boolean chinese, Typeface font, int background,
            int strong, int muted, int line, String selected, boolean allowAll,
            BooleanSupplier ownerAlive, Consumer<String> onPick,
            Consumer<AlertDialog> onDismiss) {
        Selection selection = new Selection(this, selected, allowAll);
        float density = activity.getResources().getDisplayMetrics().density;
        NativePublicationRegionsUi ui = new NativePublicationRegionsUi(
                density, chinese, activity, font, background, line);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        layout.setBackgroundColor(background);
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout close = new FrameLayout(activity);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(activity.getResources().getIdentifier(
                "no1_thread_close", "drawable", activity.getPackageName()));
        icon.setColorFilter(strong);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        close.addView(icon, new FrameLayout.LayoutParams(ui.dp(20), ui.dp(20), Gravity.CENTER));
        close.setContentDescription(ui.copy("取消", "Cancel"));
        close.setFocusable(true);
        toolbar.addView(close, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        TextView title = ui.text(ui.copy("国家或地区", "Country or region"), 17, 600, strong, 23.8f);
        title.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The empty 44 dp spacer mirrors the close button so the weighted title stays centered.
        toolbar.addView(new View(activity), new LinearLayout.LayoutParams(ui.dp(44), 1));
        layout.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        EditText search = new EditText(activity);
        search.setSingleLine(true);
        // Saving and freezing are off so a recreated view does not restore old query text, and
        // autofill is off for the search field.
        search.setSaveEnabled(false);
        search.setFreezesText(false);
        search.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        search.setTextSize(14f);
        search.setTypeface(font);
        search.setTextColor(strong);
        search.setHintTextColor(muted);
        search.setHint(ui.copy("中文、英文或地区代码", "Country, region or code"));
        search.setContentDescription(ui.copy("搜索国家或地区", "Search country or region"));
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // 256 chars matches the cutoff in search() and options().
        search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
        search.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        search.setMinHeight(ui.dp(48));
        search.setBackground(ui.shape());
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, -2);
        searchParams.topMargin = ui.dp(8);
        layout.addView(search, searchParams);

        FrameLayout listFrame = new FrameLayout(activity);
        ListView list = new ListView(activity);
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        list.setBackgroundColor(background);
        list.setCacheColorHint(0);
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listFrame.addView(list, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = ui.text(ui.copy("没有匹配的国家或地区", "No matching country or region"), 14, 400, muted, 20f);
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        listFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // ListView shows this message whenever the adapter has no rows, and hides it otherwise.
        list.setEmptyView(empty);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                -1, ui.dp(320), 1f);
        listParams.topMargin = ui.dp(8);
        layout.addView(listFrame, listParams);

        // Local adapter over option values. It reads selected, chinese and allowAll from choose()
        // and calls back into options(), find() and label().
        final class RegionsAdapter extends BaseAdapter {
            List<String> values = options("", chinese, selected, allowAll);
            @Override public int getCount() { return values.size(); }
            @Override public String getItem(int position) { return values.get(position); }
            @Override public long getItemId(int position) { return position; }

            /**
             * Row views are built only when no LinearLayout is recycled. Child 0 is a column
             * holding the label and meta text, and child 1 is the check mark; the binding below
             * relies on that order.
             */
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                LinearLayout row = recycled instanceof LinearLayout ? (LinearLayout) recycled
                        : new LinearLayout(activity);
                if (!(recycled instanceof LinearLayout)) {
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), ui.dp(8));
                    row.setMinimumHeight(ui.dp(56));
                    LinearLayout text = new LinearLayout(activity);
                    text.setOrientation(LinearLayout.VERTICAL);
                    text.addView(ui.text("", 14, 500, strong, 19.6f));
                    TextView meta = ui.text("", 12, 400, muted, 16.8f);
                    LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                            -1, -2);
                    metaParams.topMargin = ui.dp(2);
                    text.addView(meta, metaParams);
                    row.addView(text, new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    row.addView(new NativePublicationRegionCheck(
                            activity, ui), new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
                }
                String value = getItem(position);
                Region region = find(value);
                // Marks the row equal to the dialog's starting selection. The mark never moves,
                // because a successful pick closes the dialog.
                boolean checked = selected.equals(value);
                String label = value.isEmpty() ? ui.copy("全部地区", "All regions")
                        : label(value, chinese);
                // Meta shows the name in the other language plus the code, or a note for a saved
                // code the directory lacks. For all regions it is empty, and that line is hidden.
                String meta = value.isEmpty() ? ""
                        : region == null ? ui.copy("已保存的地区代码", "Saved region code")
                        : (chinese ? region.en : region.zh) + " · " + value;
                LinearLayout text = (LinearLayout) row.getChildAt(0);
                ((TextView) text.getChildAt(0)).setText(label);
                TextView metaView = (TextView) text.getChildAt(1);
                metaView.setText(meta);
                text.getChildAt(1).setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);
                // INVISIBLE, not GONE, keeps the 20 dp slot so labels line up across rows.
                row.getChildAt(1).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
                row.setSelected(checked);
                row.setContentDescription(label + (value.isEmpty() ? "" : ", " + value)
                        + (checked ? ui.copy("，已选择", ", selected") : ""));
                return row;
            }

            /**
             * Runs on each keystroke, replaces the values and jumps back to the top of the new
             * list.
             */
            void filter(String value) {
                values = options(value, chinese, selected, allowAll);
                notifyDataSetChanged();
                list.setSelection(0);
            }
        }
        RegionsAdapter adapter = new RegionsAdapter();
        list.setAdapter(adapter);
        // Scrolls the initial list to the saved selection by value, since the all-regions or saved
        // rows may come before it.
        for (int index = 0; index < adapter.getCount(); index++) {
            if (adapter.getItem(index).equals(selected)) { list.setSelection(index); break; }
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).create();
        close.setOnClickListener(value -> dialog.dismiss());
        list.setOnItemClickListener((parent, view, position, identifier) -> {
            String value = adapter.getItem(position);
            // The visibility argument blocks picks while the dialog is closing or its owner is no
            // longer alive. The dialog is dismissed before onPick runs.
            if (selection.select(value, dialog.isShowing() && ownerAlive.getAsBoolean())) {
                dialog.dismiss();
                onPick.accept(value);
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                adapter.filter(text.toString());
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Done only hides the keyboard and consumes the action; it does not pick the top result.
        search.setOnEditorActionListener((value, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            InputMethodManager input = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
            return true;
        });
        // Every dismissal closes the Selection so queued item clicks are ignored, hides the
        // keyboard and hands the dialog to the caller.
        dialog.setOnDismissListener(value -> {
            selection.cancel();
            InputMethodManager input = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
            onDismiss.accept(dialog);
        });
        dialog.show();
        // Window settings are applied after show(). The width is at most 440 dp and leaves 16 dp
        // on each side, so at density 2 on a 1080 px screen it is min(880, 1016) = 880 px. The
        // keyboard starts hidden, and resize mode shrinks the layout when it opens.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(Math.min(ui.dp(440),
                    activity.getResources().getDisplayMetrics().widthPixels - ui.dp(32)),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }
}
