/*
 * Builds and drives an Android account form that, depending on the privacy flag passed to the
 * constructor, shows either visibility and messaging toggles plus a reading-language picker, or
 * avatar, display name, country, interests and bio editors. Edits flow from the views into a
 * NativeProfileDraft, which holds the values, and save() turns the draft's pending changes into a
 * JSON body that carries the expected revision and hands it to the submit callback. Server data
 * enters through Snapshot.parse and then apply or restore, which load the draft and call paint to
 * push values back into the views and reveal the form. The painting flag mutes view listeners
 * during that push, while loaded, busy, writing and blocked decide which controls respond. A
 * generation counter invalidates any open reading-language dialog whenever the form is repainted,
 * hidden or detached.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.Collator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vertical LinearLayout that starts hidden (GONE) and becomes visible only once a snapshot has
 * been painted.
 */
final class NativeProfileForm extends LinearLayout {
    /**
     * Path of the profile API, exposed as a package constant.
     */
    static final String ENDPOINT = "/api/ops/account/profile";

    private final NativeAccountScreen host;
    /**
     * Fixed at construction: true builds the privacy toggles and reading-language row, false
     * builds the profile editors, and the draft is created with the same flag.
     */
    private final boolean privacy;
    private final Consumer<JSONObject> submit;
    /**
     * Single source of truth for field values; the views are filled from it in paint and write
     * back into it from their listeners.
     */
    private final NativeProfileDraft draft;
    private final TextView save;
    /**
     * Text inputs and their error labels keyed by draft field name; both are LinkedHashMaps, so
     * paint visits fields in the order they were built.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    private final Map<String, TextView> errors = new LinkedHashMap<>();
    /**
     * Every interactive view, save included; setBusy toggles all except save, whose state is owned
     * by updateSave.
     */
    private final List<View> controls = new ArrayList<>();
    private final List<View> avatarChoices = new ArrayList<>();
    /**
     * Parallel to the spinner's labels: index 0 holds an empty string for "Not set" and the rest
     * hold sorted ISO region codes.
     */
    private final List<String> countryCodes = new ArrayList<>();
    private final List<ToggleRow> toggles = new ArrayList<>();
    private Spinner country;
    private LinearLayout readingRow, readingGroup;
    private TextView readingValue;
    private AlertDialog readingDialog;
    /**
     * Bumped by dismissReading and by the dialog's dismiss listener, so a row click captured under
     * an older value is ignored.
     */
    private int readingGeneration;
    /**
     * loaded means a snapshot has been painted; busy and writing come from setBusy; painting is
     * true only inside paint; blocked disables saving and the reading row until the next paint.
     */
    private boolean loaded, busy, writing, painting, blocked;
    /**
     * Revision of the last painted snapshot, sent back as expectedRevision when saving.
     */
    private long revision;

    /**
     * Builds every child view up front but leaves the form GONE and its controls inert until apply
     * or restore paints a snapshot; submit receives the request body built by save().
     */
    NativeProfileForm(NativeAccountScreen host, boolean privacy, Consumer<JSONObject> submit) {
        super(host.getContext());
        this.host = host;
        this.privacy = privacy;
        this.submit = submit;
        draft = new NativeProfileDraft(privacy);
        setOrientation(VERTICAL);
        // The privacy layout uses toggles and the reading-language row; the other branch builds
        // the profile editors in display order, and their field lengths (36, 80, 240) match the
        // limits Snapshot.parse enforces.
        if (privacy) {
            addView(host.text(host.copy("双方解锁后可查看对方的站内昵称和头像。未解锁来信只提示有人发来消息。", "Once both sides unlock, they can see each other’s in-app names and avatars. Locked requests only show that a message arrived."), 12, 450, host.muted));
            gap(12);
            toggle("showBio", host.copy("显示简介", "Show bio"), host.copy("对已解锁的聊天对象可见", "Visible to unlocked chat partners"), false);
            toggle("showCountry", host.copy("显示国家或地区", "Show country or region"), host.copy("对已解锁的聊天对象可见", "Visible to unlocked chat partners"), true);
            toggle("translateIncoming", host.copy("来信翻译偏好", "Incoming translation preference"), host.copy("有译文时，与原文一起显示", "When available, show translations alongside the original"), true);
            toggle("messageNotifications", host.copy("消息提醒", "Message alerts"), host.copy("在消息页面提醒新来信，静音会话除外", "Show new-message alerts on the Messages page, except for muted chats"), true);
            readingLanguage();
        } else {
            avatarPicker();
            field("displayName", host.copy("站内昵称", "In-app display name"), 36, false);
            countryPicker();
            field("interests", host.copy("关注领域", "Areas of interest"), 80, false);
            field("bio", host.copy("个人简介", "Bio"), 240, true);
            gap(16);
            addView(host.text(host.copy("请勿填写电话号码、邮箱或站外链接。", "Keep phone numbers, email addresses and external links out of your profile."), 12, 450, host.muted));
        }
        gap(privacy ? 16 : 20);
        save = host.button(host.copy("保存", "Save"), true, this::save);
        save.setTextColor(host.onYellow());
        save.setId(View.generateViewId());
        // Framework state saving is turned off here and on the other inputs, so after recreation
        // the form is rebuilt from snapshots rather than from restored view state.
        save.setSaveEnabled(false);
        addView(save, new LayoutParams(-1, -2));
        controls.add(save);
        setVisibility(GONE);
    }

    /**
     * Disables every non-save control while a write is running, and additionally the reading row
     * while busy or blocked; a busy but non-writing state leaves the text fields, spinner and
     * toggles usable. Opening work dismisses any reading dialog first.
     */
    void setBusy(boolean value, boolean writing) {
        if (value) {
            dismissReading();
        }
        busy = value;
        // writing can only be true while busy is true; setBusy(false, true) still clears it.
        this.writing = value && writing;
        updateSave();
        // The save button is skipped here because updateSave decides its enabled state from the
        // draft's pending changes.
        for (View view : controls) {
            if (view != save) {
                view.setEnabled(loaded && !this.writing
                        && (view != readingRow || (!blocked && !busy)));
            }
        }
    }

    /**
     * Stops saving and the reading-language picker without hiding the form; the next paint clears
     * blocked again.
     */
    void block() {
        blocked = true;
        dismissReading();
        if (readingRow != null) {
            readingRow.setEnabled(false);
        }
        updateSave();
    }

    /**
     * Returns the form to its pre-snapshot state: listeners stop writing to the draft because
     * loaded is false, the form hides and save is disabled.
     */
    void clear() {
        loaded = false;
        blocked = true;
        dismissReading();
        setVisibility(GONE);
        updateSave();
    }

    /**
     * When already loaded and asked to preserve, the snapshot is merged into the draft and the
     * merge result is returned; otherwise the draft is replaced and false is returned.
     * Short-circuiting means merge is never called on a first load or a non-preserving apply.
     */
    boolean apply(Snapshot snapshot, boolean preserve) {
        boolean changed = loaded && preserve && draft.merge(snapshot.profile);
        if (!loaded || !preserve) draft.adopt(snapshot.profile);
        paint(snapshot);
        return changed;
    }

    /**
     * Returns null before any snapshot is loaded, letting callers tell "no form yet" from "no
     * edits".
     */
    Map<String, Object> dirtyInputs() {
        return loaded ? draft.dirtyInputs() : null;
    }

    long revision() {
        return revision;
    }

    /**
     * Replaces the draft with the snapshot and then reapplies the given changes on top, dropping
     * keys the draft reports it does not support, before repainting.
     */
    void restore(Snapshot snapshot, Map<String, Object> changes) {
        draft.adopt(snapshot.profile);
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
            if (draft.supports(entry.getKey())) draft.set(entry.getKey(), entry.getValue());
        }
        paint(snapshot);
    }

    /**
     * Pushes the draft into every view and unlocks the form; listeners fired by these programmatic
     * updates see painting set and leave the draft untouched.
     */
    private void paint(Snapshot snapshot) {
        // Any open dialog belongs to the old revision, so it is closed before the revision
        // changes.
        dismissReading();
        painting = true;
        revision = snapshot.revision;
        loaded = true;
        blocked = false;
        paintReading();
        // Text is replaced only when it differs, so a repaint that changes nothing leaves the
        // cursor and selection where the user left them.
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
            String value = (String) draft.value(entry.getKey());
            if (!entry.getValue().getText().toString().equals(value)) entry.getValue().setText(value);
        }
        if (country != null) {
            // Region codes are sorted by their localised display names with a Collator, so the
            // order follows the interface language rather than the codes.
            List<String> values = new ArrayList<>(snapshot.countries);
            Locale locale = host.isChinese() ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
            Collator collator = Collator.getInstance(locale);
            values.sort((left, right) -> collator.compare(countryName(left, locale), countryName(right, locale)));
            countryCodes.clear();
            // Position 0 is the "Not set" entry; its empty-string code is never written to the
            // draft, since the spinner listener maps position 0 to null.
            countryCodes.add("");
            countryCodes.addAll(values);
            List<String> labels = new ArrayList<>();
            labels.add(host.copy("未设置", "Not set"));
            for (String code : values) labels.add(countryName(code, locale));
            // The adapter builds fresh rows on each call instead of reusing convert; the closed
            // spinner shows a label with a drawn chevron, the dropdown shows plain labels.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, labels) {
                @Override public View getView(int position, View convert, ViewGroup parent) {
                    FrameLayout row = new FrameLayout(getContext());
                    TextView label = host.text(getItem(position), 16, 400, host.strong);
                    label.setMinHeight(host.dp(44));
                    label.setPadding(host.dp(12), host.dp(10), host.dp(36), host.dp(10));
                    label.setSingleLine(true);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(label, new FrameLayout.LayoutParams(-1, -2));
                    // Down chevron drawn on a 24-unit grid
                    View chevron = new View(getContext()) {
                        @Override protected void onDraw(Canvas canvas) {
                            super.onDraw(canvas);
                            canvas.save();
                            // Scales the canvas so the 24-unit path fills the view; at 16dp each
                            // unit is 16/24 of a dp and the 1.7 stroke scales with it.
                            canvas.scale(getWidth() / 24f, getHeight() / 24f);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setColor(host.muted);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(1.7f);
                            paint.setStrokeCap(Paint.Cap.ROUND);
                            paint.setStrokeJoin(Paint.Join.ROUND);
                            Path path = new Path();
                            path.moveTo(6, 9);
                            path.lineTo(12, 15);
                            path.lineTo(18, 9);
                            canvas.drawPath(path, paint);
                            canvas.restore();
                        }
                    };
                    chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    FrameLayout.LayoutParams icon = new FrameLayout.LayoutParams(
                            host.dp(16), host.dp(16), Gravity.END | Gravity.CENTER_VERTICAL);
                    icon.setMarginEnd(host.dp(12));
                    row.addView(chevron, icon);
                    return row;
                }
                @Override public View getDropDownView(int position, View convert, ViewGroup parent) {
                    TextView view = host.text(getItem(position), 16, 400, host.strong);
                    view.setMinHeight(host.dp(44));
                    view.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
                    return view;
                }
            };
            country.setAdapter(adapter);
            // A null or unknown country code gives indexOf -1, which Math.max turns into 0, the
            // "Not set" entry; for example null compares unequal to the empty string at index 0.
            country.setSelection(Math.max(0, countryCodes.indexOf(draft.value("countryCode"))));
        }
        // Validation messages from an earlier save attempt are cleared because they refer to
        // values that may have just been replaced.
        for (TextView error : errors.values()) {
            error.setText("");
            error.setVisibility(GONE);
        }
        // Toggles refresh without animation and re-evaluate their visibility against the freshly
        // loaded draft.
        for (ToggleRow toggle : toggles) toggle.refresh();
        paintAvatars();
        painting = false;
        setVisibility(VISIBLE);
        // Called after loaded is set so the controls become enabled and save reflects the draft's
        // current changes.
        setBusy(false, false);
    }

    boolean hasSnapshot() {
        return loaded;
    }

    /**
     * setTextSize takes scaled pixels, so reapplying 16 recomputes each input's pixel size under
     * the current font scale.
     */
    void fontScaleChanged() {
        for (EditText input : inputs.values()) input.setTextSize(16);
        requestLayout();
    }

    /**
     * Builds a locale from an empty language and the region code and asks it for the region's name
     * in the display locale.
     */
    private static String countryName(String code, Locale locale) {
        return new Locale("", code).getDisplayCountry(locale);
    }

    /**
     * Returns early while the button does not exist yet; otherwise save is enabled only when
     * loaded, not busy, not blocked and the draft has pending changes.
     */
    private void updateSave() {
        if (save == null) return;
        boolean enabled = loaded && !busy && !blocked && !draft.changes().isEmpty();
        save.setEnabled(enabled);
        // A disabled save button is dimmed to 55% opacity.
        save.setAlpha(enabled ? 1 : .55f);
    }

    /**
     * Repeats the enable checks because the method is reachable through the button's own callback.
     */
    private void save() {
        if (!loaded || busy || blocked) return;
        Map<String, Object> changes = draft.changes();
        if (changes.isEmpty()) return;
        // A returned key names the failing text field; its error label is shown, the input
        // focused, and nothing is submitted.
        String invalid = NativeProfileDraft.invalidTextField(changes);
        if (invalid != null) {
            TextView error = errors.get(invalid);
            error.setText(host.copy("请检查长度或移除不可见的控制字符。",
                    "Check the length or remove unsupported control characters."));
            error.setVisibility(VISIBLE);
            inputs.get(invalid).requestFocus();
            return;
        }
        try {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Object> entry : changes.entrySet()) {
                // JSONObject.put with a null value removes the key, so JSONObject.NULL is used to
                // keep a cleared value, such as an unset country, explicit in the request.
                values.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
            JSONObject body = new JSONObject();
            // The server receives the revision the edits were made against, which lets it detect
            // that the profile changed since the last paint.
            body.put("expectedRevision", revision);
            body.put("changes", values);
            submit.accept(body);
        } catch (JSONException error) {
            // Building JSON from these key and value types is not expected to fail, so a
            // JSONException is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Spacer view that is 1 pixel wide and the given number of dp tall.
     */
    private void gap(int value) {
        addView(new View(getContext()), new LayoutParams(1, host.dp(value)));
    }

    private TextView label(String title) {
        TextView label = host.text(title, 14, 650, host.strong);
        addView(label);
        gap(6);
        return label;
    }

    /**
     * Adds a title, an EditText capped at maxLength characters, and a hidden error label, and
     * registers the input under key so paint and save can find it.
     */
    private void field(String key, String titleValue, int maxLength, boolean multiline) {
        gap(16);
        TextView title = label(titleValue);
        EditText input = new EditText(getContext());
        input.setId(View.generateViewId());
        input.setSaveEnabled(false);
        input.setTypeface(host.typeface);
        input.setFontVariationSettings("'wght' 400");
        input.setTextSize(16);
        input.setTextColor(host.strong);
        input.setIncludeFontPadding(false);
        input.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        input.setSingleLine(!multiline);
        // The filter stops typing past maxLength, matching the limits Snapshot.parse checks on the
        // server's values.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
        input.setMinHeight(host.dp(multiline ? 84 : 44));
        input.setBackground(host.surface(host.background, 999, true));
        if (multiline) input.setMinLines(3);
        title.setLabelFor(input.getId());
        addView(input, new LayoutParams(-1, -2));
        TextView error = host.text("", 12, 400, host.negative);
        error.setVisibility(GONE);
        addView(error);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Accessibility services see the field as invalid, with the error text, only while its
        // error label is visible and non-empty.
        input.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                boolean invalid = error.getVisibility() == VISIBLE && error.length() > 0;
                info.setContentInvalid(invalid);
                if (invalid) info.setError(error.getText());
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                // Ignores text set by paint or arriving before a snapshot loads; a real edit
                // updates the draft, hides any stale error and recomputes the save state.
                if (painting || !loaded) return;
                draft.set(key, text.toString());
                error.setVisibility(GONE);
                updateSave();
            }
        });
        inputs.put(key, input);
        errors.put(key, error);
        controls.add(input);
    }

    /**
     * "zh" and "en" map to their language names; null or anything else means following the
     * interface language.
     */
    private String readingLabel(Object value) {
        return "zh".equals(value) ? host.copy("简体中文", "Simplified Chinese")
                : "en".equals(value) ? host.copy("英语", "English")
                : host.copy("跟随界面", "Use interface language");
    }

    /**
     * Builds the reading-language row inside a group that stays hidden until paintReading finds
     * the draft supports the setting.
     */
    private void readingLanguage() {
        readingGroup = new LinearLayout(getContext());
        readingGroup.setOrientation(VERTICAL);
        readingGroup.setVisibility(GONE);
        View divider = new View(getContext());
        divider.setBackgroundColor(host.line);
        readingGroup.addView(divider, new LayoutParams(-1, host.dp(1)));
        readingRow = new LinearLayout(getContext());
        readingRow.setGravity(Gravity.CENTER_VERTICAL);
        readingRow.setPadding(0, host.dp(12), 0, host.dp(12));
        readingRow.setMinimumHeight(host.dp(56));
        readingRow.setFocusable(true);
        readingRow.setClickable(true);
        readingRow.setSaveEnabled(false);
        TextView title = host.text(host.copy("聊天阅读语言", "Reading language"), 14, 650, host.strong);
        title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        readingRow.addView(title, new LayoutParams(0, -2, 1));
        readingValue = host.text("", 13, 400, host.muted);
        readingValue.setGravity(Gravity.END);
        readingValue.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams valueLayout = new LayoutParams(-2, -2);
        valueLayout.setMarginStart(host.dp(12));
        readingRow.addView(readingValue, valueLayout);
        ImageView chevron = new ImageView(getContext());
        // The drawable is looked up by name at runtime rather than through a generated resource
        // constant.
        chevron.setImageResource(getResources().getIdentifier("no1_me_chevron_right", "drawable", getContext().getPackageName()));
        chevron.setColorFilter(host.muted);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams chevronLayout = new LayoutParams(host.dp(16), host.dp(16));
        chevronLayout.setMarginStart(host.dp(8));
        readingRow.addView(chevron, chevronLayout);
        // Presented to accessibility services as a button, with the row's content description
        // carrying both title and current value.
        readingRow.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName("android.widget.Button");
            }
        });
        readingRow.setOnClickListener(view -> chooseReading());
        readingGroup.addView(readingRow, new LayoutParams(-1, -2));
        addView(readingGroup, new LayoutParams(-1, -2));
        controls.add(readingRow);
    }

    /**
     * Does nothing in the profile layout, where the group was never built; otherwise shows the row
     * and refreshes its value and spoken description.
     */
    private void paintReading() {
        if (readingGroup == null) return;
        boolean visible = draft.supports("chatReadingLanguage");
        readingGroup.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            String value = readingLabel(draft.value("chatReadingLanguage"));
            readingValue.setText(value);
            readingRow.setContentDescription(host.copy("聊天阅读语言：", "Reading language: ") + value);
        }
    }

    /**
     * Incrementing the generation before dismissing makes clicks from the old dialog fail their
     * generation check, and clearing readingDialog first makes the dismiss listener skip its own
     * bookkeeping.
     */
    private void dismissReading() {
        readingGeneration += 1;
        AlertDialog dialog = readingDialog;
        readingDialog = null;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Opens a dialog with three options only while the form is loaded, idle, unblocked, attached
     * and the draft supports the setting.
     */
    private void chooseReading() {
        if (!loaded || busy || writing || blocked || !isAttachedToWindow()
                || !draft.supports("chatReadingLanguage")) return;
        dismissReading();
        // Generation and revision are captured after the previous dialog is dismissed, so they
        // describe this dialog and the snapshot it was opened against.
        int generation = readingGeneration;
        long requestRevision = revision;
        Object current = draft.value("chatReadingLanguage");
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        content.setPadding(host.dp(16), host.dp(8), host.dp(16), host.dp(8));
        content.setBackgroundColor(host.background);
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout close = new FrameLayout(getContext());
        close.setContentDescription(host.copy("取消", "Cancel"));
        close.setFocusable(true);
        ImageView closeIcon = new ImageView(getContext());
        closeIcon.setImageResource(getResources().getIdentifier("no1_thread_close",
                "drawable", getContext().getPackageName()));
        closeIcon.setColorFilter(host.strong);
        closeIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        close.addView(closeIcon, new FrameLayout.LayoutParams(
                host.dp(20), host.dp(20), Gravity.CENTER));
        header.addView(close, new LayoutParams(host.dp(44), host.dp(44)));
        TextView title = host.text(host.copy("聊天阅读语言", "Reading language"), 17, 600, host.strong);
        title.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        header.addView(title, new LayoutParams(0, -2, 1));
        header.addView(new View(getContext()), new LayoutParams(host.dp(44), 1));
        content.addView(header, new LayoutParams(-1, -2));
        // Stored before the option rows are built so each row's click check can compare against
        // this exact dialog.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(content).create();
        readingDialog = dialog;
        close.setOnClickListener(view -> dialog.dismiss());
        // null stands for following the interface language, matching how readingLabel and the
        // draft represent it.
        String[] values = {null, "zh", "en"};
        for (String value : values) {
            // Objects.equals lets the null option match a null current value.
            boolean selected = Objects.equals(value, current);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(host.dp(56));
            row.setPadding(host.dp(4), host.dp(8), host.dp(4), host.dp(8));
            row.setFocusable(true);
            TextView label = host.text(readingLabel(value), 14, 500, host.strong);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(label, new LayoutParams(0, -2, 1));
            View check = new View(getContext()) {
                @Override protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(host.yellow);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(host.dp(1.8f));
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    Path path = new Path();
                    path.moveTo(getWidth() * .2f, getHeight() * .5f);
                    path.lineTo(getWidth() * .42f, getHeight() * .72f);
                    path.lineTo(getWidth() * .82f, getHeight() * .28f);
                    canvas.drawPath(path, paint);
                }
            };
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            check.setVisibility(selected ? VISIBLE : INVISIBLE);
            row.addView(check, new LayoutParams(host.dp(20), host.dp(20)));
            row.setSelected(selected);
            row.setContentDescription(readingLabel(value)
                    + (selected ? host.copy("，已选择", ", selected") : ""));
            row.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(view, info);
                    info.setClassName("android.widget.RadioButton");
                    info.setCheckable(true);
                    info.setChecked(selected);
                }
            });
            // Every precondition is checked again on click because the form may have been
            // repainted (revision changed), made busy or blocked while the dialog was open; any
            // mismatch drops the click silently.
            row.setOnClickListener(view -> {
                if (readingDialog != dialog || !dialog.isShowing() || generation != readingGeneration
                        || requestRevision != revision || !loaded || busy || writing || blocked
                        || !isAttachedToWindow() || !draft.supports("chatReadingLanguage")) return;
                // The choice goes into the draft first so paintReading and updateSave see the new
                // value.
                draft.set("chatReadingLanguage", value);
                // Dismissing through dismissReading clears readingDialog, so the dismiss listener
                // leaves the generation and focus alone.
                dismissReading();
                paintReading();
                updateSave();
                readingRow.requestFocus();
            });
            content.addView(row, new LayoutParams(-1, -2));
        }
        // Handles dismissals that did not go through dismissReading, such as the close button,
        // back or tapping outside.
        dialog.setOnDismissListener(ignored -> {
            if (readingDialog == dialog) {
                readingDialog = null;
                // Bumping the generation here stops a late click on this dialog from being
                // accepted.
                readingGeneration += 1;
                if (loaded && !writing && !blocked && isAttachedToWindow()
                        && draft.supports("chatReadingLanguage")) readingRow.requestFocus();
            }
        });
        dialog.show();
        // Sizing is applied after show; the width is the smaller of 440dp and the screen width
        // minus 32dp, so a 360dp screen gives 328dp.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(Math.min(host.dp(440),
                    getResources().getDisplayMetrics().widthPixels - host.dp(32)),
                    LayoutParams.WRAP_CONTENT);
        }
    }
    /**
     * A dialog left open would outlive this view, so it is closed on detach and whenever the
     * window or this view stops being visible.
     */
    @Override protected void onDetachedFromWindow() {
        dismissReading();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) dismissReading();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) dismissReading();
    }

    /**
     * Adds the country title and a dialog-mode Spinner whose items come later from paint.
     */
    private void countryPicker() {
        gap(16);
        TextView title = label(host.copy("国家或地区", "Country or region"));
        // The dialog uses the light or dark Material alert theme to match the host's current
        // appearance.
        Context themed = new ContextThemeWrapper(getContext(), host.isLight()
                ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert);
        country = new Spinner(themed, Spinner.MODE_DIALOG);
        country.setId(View.generateViewId());
        country.setSaveEnabled(false);
        country.setPrompt(host.copy("国家或地区", "Country or region"));
        country.setMinimumHeight(host.dp(44));
        country.setBackground(host.surface(host.background, 999, true));
        country.setPadding(0, 0, 0, 0);
        title.setLabelFor(country.getId());
        addView(country, new LayoutParams(-1, -2));
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Skips selections fired by paint, before loading, with an out-of-range position, or
            // whose position no longer matches the spinner's current selection.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (painting || !loaded || position >= countryCodes.size()
                        || position != country.getSelectedItemPosition()) return;
                // Position 0 stores null, so "Not set" clears the country rather than storing an
                // empty code.
                draft.set("countryCode", position == 0 ? null : countryCodes.get(position));
                updateSave();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        controls.add(country);
    }

    /**
     * Builds four equal-width avatar choices whose tags hold the ids that Snapshot.parse accepts
     * for avatarId.
     */
    private void avatarPicker() {
        label(host.copy("头像", "Avatar"));
        gap(2);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        String[] ids = {"default", "orbit", "spark", "wave"};
        String[] marks = {"", "◉", "✦", "≈"};
        String[] labels = {host.copy("默认", "Default"), host.copy("轨道", "Orbit"),
                host.copy("星芒", "Spark"), host.copy("波纹", "Wave")};
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            LinearLayout choice = new LinearLayout(getContext());
            choice.setOrientation(VERTICAL);
            choice.setGravity(Gravity.CENTER);
            choice.setMinimumHeight(host.dp(74));
            choice.setPadding(host.dp(1), host.dp(4), host.dp(1), host.dp(4));
            choice.setTag(id);
            choice.setFocusable(true);
            choice.setContentDescription(labels[i]);
            FrameLayout visual = new FrameLayout(getContext());
            visual.setBackground(host.surface(host.background, 999, true));
            // The default choice draws a person outline; the others show a text glyph.
            if (id.equals("default")) {
                visual.addView(new ProfileIcon(), new FrameLayout.LayoutParams(
                        host.dp(17), host.dp(17), Gravity.CENTER));
            } else {
                TextView mark = host.text(marks[i], 22, 400, host.strong);
                mark.setGravity(Gravity.CENTER);
                visual.addView(mark, new FrameLayout.LayoutParams(-1, -1));
            }
            visual.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            choice.addView(visual, new LayoutParams(host.dp(42), host.dp(42)));
            TextView name = host.text(labels[i], 12, 400, host.muted);
            name.setGravity(Gravity.CENTER);
            LayoutParams labelLayout = new LayoutParams(-1, -2);
            labelLayout.topMargin = host.dp(5);
            choice.addView(name, labelLayout);
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Exposed as radio buttons whose checked state is read from the draft each time
            // accessibility queries the node.
            choice.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(view, info);
                    info.setClassName("android.widget.RadioButton");
                    info.setCheckable(true);
                    info.setChecked(loaded && id.equals(draft.value("avatarId")));
                }
            });
            // A click stores the tagged id in the draft and then restyles all choices so exactly
            // the clicked one shows as selected.
            choice.setOnClickListener(view -> {
                if (!loaded || writing) return;
                draft.set("avatarId", id);
                paintAvatars();
                updateSave();
            });
            LayoutParams layout = new LayoutParams(0, -2, 1);
            if (i > 0) layout.setMarginStart(host.dp(6));
            row.addView(choice, layout);
            avatarChoices.add(choice);
            controls.add(choice);
        }
        addView(row, new LayoutParams(-1, -2));
    }

    /**
     * Selection comes from comparing each choice's tag with the draft's avatarId; nothing is
     * selected before a snapshot loads.
     */
    private void paintAvatars() {
        for (View view : avatarChoices) {
            boolean selected = loaded && view.getTag().equals(draft.value("avatarId"));
            GradientDrawable shape = host.surface(host.background, 999, true);
            // Only the selected choice gets a 1dp accent border.
            if (selected) shape.setStroke(host.dp(1), host.accent);
            view.setBackground(shape);
            view.setSelected(selected);
            // Relies on the name label being the choice's last child, as avatarPicker builds it.
            LinearLayout choice = (LinearLayout) view;
            ((TextView) choice.getChildAt(choice.getChildCount() - 1)).setTextColor(
                    selected ? host.strong : host.muted);
        }
    }

    /**
     * Registers the row both for refresh during paint and for enabling in setBusy.
     */
    private void toggle(String key, String title, String hint, boolean line) {
        ToggleRow row = new ToggleRow(key, title, hint, line);
        addView(row);
        toggles.add(row);
        controls.add(row);
    }

    /**
     * A switch-like row whose drawn knob position is animated between off (progress 0) and on
     * (progress 1) from the draft value for its key.
     */
    private final class ToggleRow extends LinearLayout {
        final String key;
        final boolean line;
        final View mark;
        /**
         * The running knob animation, cancelled before a new one starts and on detach.
         */
        ValueAnimator animation;
        float progress;
        /**
         * Set on touch-down and cleared on cancel, so only touch-driven clicks animate; keyboard
         * and accessibility clicks jump straight to the new state.
         */
        boolean touchClick;

        ToggleRow(String key, String titleValue, String hint, boolean line) {
            super(NativeProfileForm.this.getContext());
            this.key = key;
            this.line = line;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(host.dp(54));
            setPadding(0, host.dp(8), 0, host.dp(8));
            // LinearLayout skips onDraw by default, so drawing must be enabled for the divider
            // line.
            setWillNotDraw(false);
            LinearLayout text = new LinearLayout(getContext());
            text.setOrientation(VERTICAL);
            TextView title = host.text(titleValue, 14, 600, host.strong);
            text.addView(title);
            TextView detail = host.text(hint, 12, 450, host.muted);
            LayoutParams detailLayout = new LayoutParams(-1, -2);
            detailLayout.topMargin = host.dp(3);
            text.addView(detail, detailLayout);
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            addView(text, new LayoutParams(0, -2, 1));
            mark = new View(getContext()) {
                @Override protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // The track colour follows the draft value, while the knob position follows
                    // progress so it can lag behind during the animation.
                    boolean on = loaded && Boolean.TRUE.equals(draft.value(key));
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(on ? host.yellow : host.background);
                    // Centres a 36 by 20 dp track vertically within the 44dp-tall mark.
                    float y = (getHeight() - host.dp(20)) / 2f;
                    canvas.drawRoundRect(0, y, host.dp(36), y + host.dp(20),
                            host.dp(10), host.dp(10), paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(host.dp(1));
                    paint.setColor(on ? host.yellow : host.muted);
                    canvas.drawRoundRect(host.dp(.5f), y + host.dp(.5f),
                            host.dp(35.5f), y + host.dp(19.5f),
                            host.dp(10), host.dp(10), paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(on ? host.onYellow() : host.muted);
                    // The knob centre moves from 10dp to 26dp; at progress 0.5 it sits at 18dp.
                    canvas.drawCircle(host.dp(10 + progress * 16), getHeight() / 2f,
                            host.dp(7), paint);
                }
            };
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams markLayout = new LayoutParams(host.dp(36), host.dp(44));
            markLayout.setMarginStart(host.dp(10));
            addView(mark, markLayout);
            setFocusable(true);
            setContentDescription(titleValue + ". " + hint);
            setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(view, info);
                    info.setClassName("android.widget.Switch");
                    info.setCheckable(true);
                    info.setChecked(loaded && Boolean.TRUE.equals(draft.value(key)));
                }
            });
            // Returning false lets the normal press and click handling continue after the flag is
            // recorded.
            setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchClick = true;
                else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) touchClick = false;
                return false;
            });
            // Flips the boolean in the draft, animating only if the click came from touch, then
            // resets the touch flag and recomputes the save state.
            setOnClickListener(view -> {
                if (!loaded || writing || !draft.supports(key)) return;
                draft.set(key, !Boolean.TRUE.equals(draft.value(key)));
                refresh(touchClick);
                touchClick = false;
                updateSave();
            });
        }

        void refresh() {
            refresh(false);
        }

        /**
         * Hides the row when the draft does not support the key, cancels any running animation and
         * moves progress to 1 or 0 from the draft.
         */
        private void refresh(boolean animate) {
            setVisibility(draft.supports(key) ? VISIBLE : GONE);
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
            float target = loaded && Boolean.TRUE.equals(draft.value(key)) ? 1 : 0;
            // Jumps without animating when not asked to, when the host reports motion disabled, or
            // when already at the target.
            if (!animate || !host.motionEnabled() || progress == target) {
                progress = target;
                mark.invalidate();
                return;
            }
            // Starts from the current progress, so a reversal mid-animation continues from where
            // the knob is.
            animation = ValueAnimator.ofFloat(progress, target);
            animation.setDuration(160);
            animation.setInterpolator(new PathInterpolator(.23f, 1, .32f, 1));
            animation.addUpdateListener(value -> {
                progress = (float) value.getAnimatedValue();
                mark.invalidate();
            });
            animation.start();
        }

        @Override protected void onDetachedFromWindow() {
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
            super.onDetachedFromWindow();
        }

        /**
         * Draws a 1dp divider across the top when the row was created with line set.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (line) {
                Paint paint = new Paint();
                paint.setColor(host.line);
                canvas.drawRect(0, 0, getWidth(), host.dp(1), paint);
            }
        }
    }

    /**
     * Person outline on a 24-unit grid: a head circle above rounded shoulders.
     */
    private final class ProfileIcon extends View {
        ProfileIcon() {
            super(NativeProfileForm.this.getContext());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(host.strong);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawCircle(12, 8, 3.5f, paint);
            Path path = new Path();
            path.moveTo(4, 21);
            path.lineTo(4, 19);
            // The two quarter arcs round the shoulders' upper corners between the vertical sides
            // and the flat top.
            path.arcTo(4, 14, 14, 24, 180, 90, false);
            path.lineTo(15, 14);
            path.arcTo(10, 14, 20, 24, 270, 90, false);
            path.lineTo(20, 21);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    /**
     * Parsed server state: the revision, the profile values keyed by draft field name, and the
     * de-duplicated allowed region codes.
     */
    static final class Snapshot {
        final long revision;
        final Map<String, Object> profile;
        final List<String> countries;

        Snapshot(long revision, Map<String, Object> profile, List<String> countries) {
            this.revision = revision;
            this.profile = profile;
            this.countries = countries;
        }

        /**
         * Rejects any response that is not exactly ok:true or has a malformed field, throwing
         * JSONException instead of returning partial data.
         */
        static Snapshot parse(JSONObject data) throws JSONException {
            if (!Boolean.TRUE.equals(data.opt("ok"))) {
                throw new JSONException("Invalid profile response");
            }
            Object revisionValue = data.opt("revision");
            // The revision must be a whole number from 0 to 2^53 − 1; a value of 3.5 fails because
            // its double 3.5 differs from its long 3.
            if (!(revisionValue instanceof Number)
                    || ((Number) revisionValue).doubleValue()
                    != ((Number) revisionValue).longValue()
                    || ((Number) revisionValue).longValue() < 0
                    || ((Number) revisionValue).longValue() > 9_007_199_254_740_991L) {
                throw new JSONException("Invalid profile revision");
            }
            // updatedAt must be present, may be null, and otherwise must parse as an ISO-8601
            // instant; the parsed value is not kept.
            if (!data.has("updatedAt")) throw new JSONException("Missing profile timestamp");
            if (!data.isNull("updatedAt")) {
                try {
                    Instant.parse(data.getString("updatedAt"));
                } catch (RuntimeException error) {
                    throw new JSONException("Invalid profile timestamp");
                }
            }
            JSONArray countryArray = data.getJSONArray("countryCodes");
            List<String> regions = new ArrayList<>();
            // Between 1 and 300 entries are allowed, each exactly two uppercase ASCII letters;
            // repeats are dropped while keeping first-seen order.
            if (countryArray.length() < 1 || countryArray.length() > 300) {
                throw new JSONException("Invalid profile regions");
            }
            for (int i = 0; i < countryArray.length(); i++) {
                String code = countryArray.getString(i);
                if (!code.matches("[A-Z]{2}")) throw new JSONException("Invalid profile region");
                if (!regions.contains(code)) regions.add(code);
            }
            JSONObject profileData = data.getJSONObject("profile");
            Map<String, Object> values = new LinkedHashMap<>();
            // The four text fields are required strings; get throws JSONException when a key is
            // missing.
            for (String key : new String[]{"displayName", "avatarId", "interests", "bio"}) {
                Object value = profileData.get(key);
                if (!(value instanceof String)) throw new JSONException("Invalid profile text");
                values.put(key, value);
            }
            // Lengths count UTF-16 units, the same unit the input LengthFilters use, so stored
            // values never exceed what the editors accept.
            if (!Arrays.asList("default", "orbit", "spark", "wave").contains(values.get("avatarId"))
                    || ((String) values.get("displayName")).length() > 36
                    || ((String) values.get("interests")).length() > 80
                    || ((String) values.get("bio")).length() > 240) {
                throw new JSONException("Invalid profile fields");
            }
            // These three preferences are required booleans; a string such as "true" is rejected.
            for (String key : new String[]{"showBio", "showCountry", "translateIncoming"}) {
                Object value = profileData.get(key);
                if (!(value instanceof Boolean)) throw new JSONException("Invalid profile preference");
                values.put(key, value);
            }
            // The key must be present even when null, and a non-null code must be one of the
            // allowed regions.
            if (!profileData.has("countryCode")) throw new JSONException("Missing profile region");
            String code = profileData.isNull("countryCode") ? null : profileData.getString("countryCode");
            if (code != null && !regions.contains(code)) {
                throw new JSONException("Invalid selected region");
            }
            values.put("countryCode", code);
            // The language tag is required and format-checked but not stored in the profile map.
            Object language = profileData.get("languageTag");
            if (language != JSONObject.NULL && (!(language instanceof String)
                    || !((String) language).matches("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,4}"))) {
                throw new JSONException("Invalid profile language");
            }
            // Optional: when the key is absent the map gets no entry at all, unlike a present
            // null, which is stored as a Java null.
            if (profileData.has("chatReadingLanguage")) {
                Object reading = profileData.get("chatReadingLanguage");
                if (reading != JSONObject.NULL && (!(reading instanceof String)
                        || (!reading.equals("zh") && !reading.equals("en")))) {
                    throw new JSONException("Invalid chat reading language");
                }
                values.put("chatReadingLanguage", reading == JSONObject.NULL ? null : reading);
            }
            // Also optional, and when present it must be a boolean.
            if (profileData.has("messageNotifications")) {
                Object messageNotifications = profileData.get("messageNotifications");
                if (!(messageNotifications instanceof Boolean)) {
                    throw new JSONException("Invalid message alerts");
                }
                values.put("messageNotifications", messageNotifications);
            }
            // The revision is read through longValue, already checked to be exact.
            return new Snapshot(((Number) revisionValue).longValue(), values, regions);
        }
    }
}
