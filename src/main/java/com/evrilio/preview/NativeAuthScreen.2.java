package com.evrilio.preview;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
  final NativeAuthRoute route;
  private final Activity activity;
  private final Memory memory;
  private LinearLayout body;
  private AlertDialog dialog;
  private final Typeface font;
  private final int background;
  private final int strong;
  private final int muted;
  private final int line;
  private NativePhoneRegions phoneRegions;
  private Map<String, View> controls = new LinkedHashMap<>();
  private String focus = "";
  private boolean busy;
  private NativeAuthData.Capabilities capabilities;
  /**
   * Volatile because these are read from view and dialog callbacks to detect a closed,
   * backgrounded or re-rendered screen.
   */
  private volatile boolean closed;
  private volatile boolean foreground = true;
  private volatile int generation;
  private volatile boolean returning;

  private void email() {
    boolean recover = purpose().equals("recover");
    boolean register = purpose().equals("register");
    heading(
        copy(
            recover ? "通过邮箱找回" : register ? "使用邮箱注册" : "邮箱登录",
            recover
                ? "Recover with email"
                : register ? "Sign up with email" : "Log in with email"),
        copy(
            recover
                ? "验证邮箱后，设置新密码。"
                : register ? "先填写邮箱，再完成验证与密码设置。" : "使用邮箱和密码登录。",
            recover
                ? "Verify your email and set a new password."
                : register ? "Enter your email, then verify it and set a password." : "Sign in with your email and password."));
    field(
        "email",
        copy("邮箱", "Email"),
        copy("输入邮箱地址", "Enter your email address"),
        254,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        false);
    // Only plain login asks for a password here. Register and recover send a code first.
    if (!register && !recover) field("password", copy("密码", "Password"), copy("输入密码", "Enter password"), 160, InputType.TYPE_CLASS_TEXT, true);
    if (register) policyAgreement();
    formalButton(
        copy(recover ? "获取验证码" : register ? "继续验证邮箱" : "登录", recover ? "Get verification code" : register ? "Continue to email verification" : "Log in"),
        "submit",
        "email",
        () -> {
          // Register and recover both start by sending an email challenge. Login signs in
          // directly.
          if (register || recover) sendChallenge("email");
          else emailLogin();
        },
        true);
    // Page C01 offers create-account and recovery links. Every other page offers a way back to
    // login.
    if (route.page.equals("C01")) {
      pair(
          quiet(copy("创建账号", "Create account"), "register", () -> action("open-register")),
          quiet(copy("忘记密码？", "Forgot password?"), "recovery", () -> action("open-recovery")));
    } else {
      button(
          copy("返回登录", "Back to login"),
          "sign-in",
          () -> action("open-sign-in"),
          false,
          true);
    }
    availabilityNote("email");
    tickCooldown();
  }

  private void phone(boolean verify) {
    boolean recover = purpose().equals("recover"), register = purpose().equals("register");
    heading(
        copy(
            verify ? "手机验证码" : recover ? "通过手机号找回" : register ? "使用手机号注册" : "手机号登录",
            verify
                ? "Phone verification"
                : recover
                    ? "Recover with phone"
                    : register ? "Sign up with phone" : "Log in with phone"),
        verify && memory.challenge != null
            ? memory.challenge.destination
            : copy("填写国家或地区及手机号。", "Enter your country or region and phone number."));
    if (!verify) {
      country();
      field(
          "phone",
          copy("手机号", "Phone number"),
          copy("输入手机号", "Enter your phone number"),
          30,
          InputType.TYPE_CLASS_PHONE,
          false);
    } else {
      field(
          "phone-code",
          copy("短信验证码", "SMS code"),
          copy("输入6位验证码", "Enter the 6-digit code"),
          6,
          InputType.TYPE_CLASS_NUMBER,
          false);
    }
    if (register) policyAgreement();
    formalButton(
        copy(verify ? "验证并继续" : "获取验证码", verify ? "Verify and continue" : "Get verification code"),
        "submit",
        "phone",
        () -> {
          if (verify) verifyChallenge("phone");
          else sendChallenge("phone");
        },
        true);
    if (verify) {
      formalButton(
          copy("重新获取验证码", "Resend code"),
          "resend",
          "phone",
          () -> sendChallenge("phone"),
          false);
      button(
          copy("修改手机号", "Change number"),
          "change-phone",
          () -> restartFormal("phone"),
          false,
          true);
      // Verify cannot be submitted until a challenge has been issued.
      if (memory.challenge == null) disable("submit");
    }
    button(
        copy("改用邮箱", "Use email instead"),
        "use-email",
        () -> openView("email"),
        false,
        true);
    availabilityNote("phone");
    tickCooldown();
  }

  private void verifyEmail() {
    heading(
        copy("验证邮箱", "Verify your email"),
        memory.challenge == null
            ? copy("请先获取邮箱验证码。", "Request an email code first.")
            : memory.challenge.destination);
    field(
        "email-code",
        copy("邮箱验证码", "Email verification code"),
        copy("输入6位验证码", "Enter the 6-digit code"),
        6,
        InputType.TYPE_CLASS_NUMBER,
        false);
    formalButton(
        copy("验证并继续", "Verify and continue"),
        "submit",
        "email",
        () -> verifyChallenge("email"),
        true);
    formalButton(
        copy("重新获取验证码", "Request another code"),
        "resend",
        "email",
        () -> sendChallenge("email"),
        false);
    button(
        copy("修改邮箱", "Edit email"),
        "change-email",
        () -> restartFormal("email"),
        false,
        true);
    // Same rule as for phone: no challenge, no submit.
    if (memory.challenge == null) disable("submit");
    availabilityNote("email");
    tickCooldown();
  }

  private void password() {
    boolean recover = purpose().equals("recover");
    heading(
        copy(recover ? "设置新密码" : "设置密码", recover ? "Set a new password" : "Set a password"),
        copy("设置登录密码，并再次输入以确认。", "Set a login password and enter it again to confirm."));
    // Falls back to a 15-character hint until capabilities are known. After that it uses their
    // minimum length.
    String lengthHint =
        capabilities == null
            ? copy("至少15位字符", "At least 15 characters")
            : copy("至少" + capabilities.minLength + "位字符", "At least " + capabilities.minLength + " characters");
    field(
        "new-password",
        copy(recover ? "新密码" : "登录密码", recover ? "New password" : "Login password"),
        lengthHint,
        160,
        InputType.TYPE_CLASS_TEXT,
        true);
    field(
        "confirm-password",
        copy("确认密码", "Confirm password"),
        copy("再次输入密码", "Enter the password again"),
        160,
        InputType.TYPE_CLASS_TEXT,
        true);
    if (!recover) policyAgreement();
    formalButton(
        copy(recover ? "更新密码" : "完成注册", recover ? "Update password" : "Complete registration"),
        "submit",
        "email",
        this::completeFormal,
        true);
    // If the verified grant does not match the current email, registration cannot complete.
    // Re-verifying is the only way forward.
    if (!grantMatches("email")) {
      disable("submit");
      button(
          copy("重新验证邮箱", "Verify your email again"),
          "change-email",
          () -> restartFormal("email"),
          false,
          true);
    }
    availabilityNote("email");
  }

  private void result() {
    heading(
        copy(memory.recovered ? "密码已更新" : "注册结果", memory.recovered ? "Password updated" : "Registration result"),
        copy(
            memory.recovered ? "请使用新密码重新登录。" : "请先完成账号验证。",
            memory.recovered ? "Log in again with your new password." : "Complete account verification first."));
    button(
        copy("返回登录", "Back to login"),
        "sign-in",
        () -> action("open-sign-in"),
        true);
  }

  private void country() {
    // Region data loads once per screen. If the asset cannot be read it stays null, loading is
    // tried again on the next render, and the picker falls back to a notice.
    if (phoneRegions == null)
      try {
        InputStream regions = activity.getAssets().open("phone-regions.json");
        phoneRegions = NativePhoneRegions.read(regions);
      } catch (IOException ignored) {
      }
    label(copy("国家或地区", "Country or region"));
    // An unknown or empty stored country shows the placeholder in the muted colour.
    NativePhoneRegions.Region current =
        phoneRegions == null ? null : phoneRegions.find(read("country"));
    String name =
        current == null
            ? copy("选择国家或地区区号", "Choose a country or region")
            : current.label(route.chinese) + "  " + current.dial;
    TextView select = text(name + "  ⌄", 14, 400, current == null ? muted : strong, 19.6f);
    select.setMinHeight(dp(48));
    select.setMaxLines(2);
    select.setPadding(dp(14), dp(12), dp(14), dp(12));
    select.setGravity(Gravity.CENTER_VERTICAL);
    select.setBackground(shape(background, line, 8));
    bind(select, "field:country", copy("国家或地区", "Country or region"), this::chooseCountry);
    add(body, select, 6);
  }

  private void chooseCountry() {
    // Without the region list, the user is asked for a full international number starting with +
    // instead.
    if (phoneRegions == null) {
      notice(
          copy(
              "地区列表暂不可用，请输入以+开头的完整国际号码。",
              "The region list is unavailable. Enter a full international number starting with +."));
      return;
    }
    // Capture the owner scope, generation and current country now, so the callbacks below can tell
    // whether the screen has moved on since the picker opened.
    String scope = memory.ownerScope;
    int callbackGeneration = generation;
    String chosen = read("country");
    hideKeyboard();
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(8), dp(16), dp(8));
    content.setBackgroundColor(background);
    LinearLayout heading = new LinearLayout(activity);
    heading.setGravity(Gravity.CENTER_VERTICAL);
    FrameLayout close = iconButton("no1_thread_close");
    close.setContentDescription(copy("取消", "Cancel"));
    close.setFocusable(true);
    close.setOnClickListener(v -> dismiss());
    heading.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView label =
        text(copy("国家或地区", "Country or region"), 17, 600, strong, 23.8f);
    label.setGravity(Gravity.CENTER);
    label.setAccessibilityHeading(true);
    heading.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    heading.addView(new View(activity), new LinearLayout.LayoutParams(dp(44), 1));
    add(content, heading, 0);
    EditText search = new EditText(activity);
    search.setSingleLine(true);
    // Saving, frozen text and autofill are off, so a search query is not kept or filled in across
    // state restores.
    search.setSaveEnabled(false);
    search.setFreezesText(false);
    search.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    search.setTextSize(14);
    search.setTypeface(font);
    search.setTextColor(strong);
    search.setHintTextColor(muted);
    search.setHint(copy("中文、英文、地区代码或区号", "Country, region, ISO or calling code"));
    search.setContentDescription(copy("搜索国家、地区或区号", "Search country, region or calling code"));
    search.setInputType(InputType.TYPE_CLASS_TEXT);
    search.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The search query is capped at 256 characters.
    search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(256)});
    search.setPadding(dp(14), dp(10), dp(14), dp(10));
    search.setMinHeight(dp(48));
    search.setBackground(shape(background, line, 8));
    add(content, search, 8);
    FrameLayout listFrame = new FrameLayout(activity);
    ListView regions = new ListView(activity);
    regions.setDivider(null);
    regions.setVerticalScrollBarEnabled(false);
    regions.setBackgroundColor(background);
    regions.setCacheColorHint(Color.TRANSPARENT);
    regions.setChoiceMode(ListView.CHOICE_MODE_NONE);
    listFrame.addView(regions, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    TextView empty = text(copy("没有匹配的国家或地区", "No matching country or region"), 14, 400, muted, 20);
    empty.setGravity(Gravity.CENTER);
    empty.setVisibility(View.GONE);
    listFrame.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    regions.setEmptyView(empty);
    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, dp(320), 1);
    listParams.topMargin = dp(8);
    content.addView(listFrame, listParams);
    final class Adapter extends BaseAdapter {
      List<NativePhoneRegions.Region> rows = phoneRegions.search("", route.chinese);

      public int getCount() { return rows.size(); }
      public NativePhoneRegions.Region getItem(int i) { return rows.get(i); }
      public long getItemId(int i) { return i; }
      public View getView(int i, View recycled, ViewGroup parent) {
        // Reuse a recycled row only if it has the shape built below. Otherwise build one, so the
        // index lookups further down stay valid.
        LinearLayout row = recycled instanceof LinearLayout ? (LinearLayout) recycled : new LinearLayout(activity);
        if (!(recycled instanceof LinearLayout)) {
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.setPadding(dp(4), dp(8), dp(4), dp(8));
          row.setMinimumHeight(dp(56));
          LinearLayout labels = new LinearLayout(activity);
          labels.setOrientation(LinearLayout.VERTICAL);
          labels.addView(text("", 14, 500, strong, 19.6f));
          TextView cleanName = text("", 12, 400, muted, 16.8f);
          LinearLayout.LayoutParams cleanParams = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
          cleanParams.topMargin = dp(2);
          labels.addView(cleanName, cleanParams);
          row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
          TextView dial = text("", 14, 500, strong, 19.6f);
          dial.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
          dial.setPadding(dp(8), 0, dp(8), 0);
          row.addView(dial, new LinearLayout.LayoutParams(-2, LinearLayout.LayoutParams.WRAP_CONTENT));
          View check = new RegionCheck();
          row.addView(check, new LinearLayout.LayoutParams(dp(20), dp(20)));
        }
        NativePhoneRegions.Region region = getItem(i);
        // The check mark compares against the country captured when the picker opened, not against
        // later writes.
        boolean selected = chosen.equals(region.iso);
        // These child indices depend on the order the views were added above: labels at 0, dial
        // code at 1, check mark at 2. Keep the two in step.
        LinearLayout labels = (LinearLayout) row.getChildAt(0);
        ((TextView) labels.getChildAt(0)).setText(region.label(route.chinese));
        ((TextView) labels.getChildAt(1)).setText((route.chinese ? region.en : region.zh) + " · " + region.iso);
        ((TextView) row.getChildAt(1)).setText(region.dial);
        row.getChildAt(2).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        row.setSelected(selected);
        // Selection is spoken through the row description, because the check mark itself is hidden
        // from accessibility.
        row.setContentDescription(region.label(route.chinese) + ", " + region.iso + ", " + region.dial + (selected ? copy("，已选择", ", selected") : ""));
        return row;
      }
      /**
       * Replacing the rows resets the scroll to the top, so a new query never starts in the middle
       * of a shorter list.
       */
      void filter(String query) {
        rows = phoneRegions.search(query, route.chinese);
        notifyDataSetChanged();
        regions.setSelection(0);
      }
    }
    Adapter adapter = new Adapter();
    regions.setAdapter(adapter);
    // Scroll the chosen country into view when the picker opens. If nothing matches, the list
    // stays at the top.
    for (int i = 0; i < adapter.getCount(); i++)
      if (adapter.getItem(i).iso.equals(chosen)) {
        regions.setSelection(i);
        break;
      }
    AlertDialog picker =
        new AlertDialog.Builder(activity)
            .setView(content)
            .setNegativeButton(copy("取消", "Cancel"), (ignored, which) -> {})
            .create();
    dialog = picker;
    regions.setOnItemClickListener(
        (parent, view, position, id) -> {
          // Drop a tap that reaches a picker which is no longer current. That covers a replaced
          // dialog, a closed or busy screen, a return in progress, a newer generation, a changed
          // owner scope, or a local owner that is not ready. Without this check a late tap could
          // write a country into another session's values.
          if (dialog != picker
              || closed
              || busy
              || returning
              || callbackGeneration != generation
              || !scope.equals(memory.ownerScope)
              || !localOwnerReady()) return;
          NativePhoneRegions.Region region = adapter.getItem(position);
          // Store the choice first and report the edit, then dismiss. The dismiss listener and the
          // redraw must both see the new value and the restored focus.
          memory.values.put(key("country"), region.iso);
          destinationEdited("country");
          dismiss();
          memory.focus = "field:country";
          focus = memory.focus;
          redrawAuth();
        });
    search.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.filter(s.toString());
          }
          public void afterTextChanged(Editable s) {}
        });
    search.setOnEditorActionListener(
        (view, actionId, event) -> {
          // Done only hides the keyboard and consumes the action. It does not pick a row.
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
            return true;
          }
          return false;
        });
    picker.setOnDismissListener(
        ignored -> {
          // Clear the shared reference only if it still points at this picker, so a newer dialog
          // opened in the meantime is not forgotten.
          if (dialog == picker) dialog = null;
          InputMethodManager manager =
              (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
          // Give focus back to the country selector only while the screen is open, in the
          // foreground and still owned by the same scope.
          if (!closed && foreground && scope.equals(memory.ownerScope)) {
            View restored = controls.get("field:country");
            if (restored != null) restored.requestFocus();
          }
        });
    // show() has to come first, because getButton returns null until the dialog is shown.
    picker.show();
    picker.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(muted);
    if (picker.getWindow() != null) {
      picker.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      // Width is the smaller of 440dp and the screen width less 32dp. On a 360dp-wide screen that
      // gives 328dp, a 16dp gap on each side.
      picker.getWindow().setLayout(
          Math.min(dp(440), getResources().getDisplayMetrics().widthPixels - dp(32)),
          LinearLayout.LayoutParams.WRAP_CONTENT);
      // Keep the keyboard closed when the picker opens. The user opens it by tapping the search
      // box.
      picker.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

  private final class RegionCheck extends View {
    RegionCheck() {
      super(activity);
      // This view is hidden from accessibility because the row description already announces the
      // selection.
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(yellow);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(1.8f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      Path path = new Path();
      // The check mark is drawn as fractions of the view size. At 20dp the points are (4,10),
      // (8.4,14.4) and (16.4,5.6).
      path.moveTo(getWidth() * .2f, getHeight() * .5f);
      path.lineTo(getWidth() * .42f, getHeight() * .72f);
      path.lineTo(getWidth() * .82f, getHeight() * .28f);
      canvas.drawPath(path, paint);
    }
  }
}
