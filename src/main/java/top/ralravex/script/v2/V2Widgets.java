/*
 * Turns a component's JSON description into native Android views and later refreshes an already
 * rendered subtree with the latest bound values. Types are first normalised by canonical, which
 * also drives the classification predicates, the create switch and the patch switch; any type not
 * handled here is forwarded to V2Extra. Each form widget reads its current value through
 * V2Form.resolveValue, writes changes through V2PageEvents.commitChange and then repaints itself,
 * so the same paint method serves first render, user interaction and external patches. Paint
 * methods find their views by string tags set at creation, because the created root may be wrapped
 * by withLabel or may be the view a patch receives. The swiper and index bar keep extra state in
 * their views and in main-thread handlers, and the index bar fixes its height to the surrounding
 * scroll viewport through layout listeners.
 */
package top.ralravex.script.v2;

import static top.ralravex.script.func.ScriptUtils.dpToPx;

import androidx.core.view.ViewCompat;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import top.ralravex.script.R;

/**
 * v2 组件：将组件 JSON 描述（type + 属性）转为原生 View，并按最新绑定值回填已渲染的组件子树。
 *
 * <p>各组件的交互走 {@link V2PageEvents}——写入 {@code formValues} 并触发 change/tap。
 */
final class V2Widgets {

  private static final String LINE = "#DAE5E3";
  private static final String MUTED = "#6F7978";

  /** 返回箭头默认尺寸（dp）。 */
  static final int NAV_BACK_DP = 32;

  private static final int RATE_ICON_DP = 32;
  private static final String STAR = "#E6A817";
  private static final String TEXT = "#191C1C";

  /** 索引提示气泡的延时隐藏。 */
  private static final Handler INDEX_HINT = new Handler(Looper.getMainLooper());

  private V2Widgets() {
  }

  /** 是否渲染为叶子/小组件（区别于容器）。 */
  public static boolean isWidget(String rawType) {
    // The raw type goes through canonical first, so aliases such as "overlay" or "image-picker"
    // land on their internal names before the switch compares them.
    switch (canonical(rawType)) {
      case "imageViewer":
      case "stepper":
      case "segmented":
      case "avatar":
      case "imageUploader":
      case "dialog":
      case "navBar":
      case "swiper":
      case "pageIndicator":
      case "collapse":
      case "popover":
      case "mask":
      case "rate":
      case "steps":
      case "toast":
      case "indexBar":
      case "ellipsis":
      case "selector":
      case "actionSheet":
      case "noticeBar":
      case "progressCircle":
      case "skeleton":
      case "sideBar":
        return true;
      default:
        return false;
    }
  }

  /** 是否表单类组件。 */
  public static boolean isForm(String rawType) {
    // Also answered on the canonical name, so any accepted alias of these types counts as a form
    // component.
    switch (canonical(rawType)) {
      case "stepper":
      case "rate":
      case "segmented":
      case "steps":
      case "sideBar":
      case "progressCircle":
      case "imageUploader":
      case "collapse":
      case "pageIndicator":
      case "selector":
      case "cascader":
        return true;
      default:
        return false;
    }
  }

  /** 是否浮层组件。 */
  public static boolean isOverlay(String rawType) {
    // Compared after canonical, so "overlay" is reported as an overlay because it maps to "mask".
    switch (canonical(rawType)) {
      case "actionSheet":
      case "imageViewer":
      case "popup":
      case "dialog":
      case "modal":
      case "popover":
      case "toast":
      case "mask":
        return true;
      default:
        return false;
    }
  }

  /** 归一命名别名：忽略大小写、连字符与下划线，映射到内部构建名；未识别时返回去空白的原值。 */
  public static String canonical(String type) {
    // Null becomes an empty string, so no caller needs its own null check and the empty result
    // matches no case in any switch.
    if (type == null) return "";
    String t = type.trim();
    // The lookup key drops case, hyphens and underscores: "Image-Picker" becomes "imagepicker" and
    // maps to "imageUploader", and "progress_bar" becomes "progress". A type with no alias, such
    // as "  Button ", comes back trimmed with its case kept as "Button", so the switches in this
    // class compare it exactly.
    String key = t.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
    switch (key) {
      case "circleprogress":
      case "progresscircle":
        return "progressCircle";
      case "imageuploader":
      case "imagepicker":
      case "uploader":
        return "imageUploader";
      case "imageviewer":
        return "imageViewer";
      case "overlay":
        return "mask";
      case "navbar":
        return "navBar";
      case "indexbar":
        return "indexBar";
      case "progressbar":
        return "progress";
      case "actionsheet":
        return "actionSheet";
      case "pageindicator":
        return "pageIndicator";
      case "searchbar":
        return "search";
      case "noticebar":
        return "noticeBar";
      case "sidebar":
        return "sideBar";
      default:
        return t;
    }
  }

  public static View create(String type, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    // Switches on the canonical name, but the fallback passes the caller's original type string on
    // to V2Extra.create, not the normalised one.
    switch (canonical(type)) {
      case "imageViewer":
        return imageViewer(host, config, data);
      case "stepper":
        return stepper(host, config, data);
      case "segmented":
        return segmented(host, config, data);
      case "avatar":
        return avatar(host.context(), config, data);
      case "imageUploader":
        return imageUploader(host, config, data);
      case "navBar":
        return navBar(host, config, data);
      case "swiper":
        return swiper(host, config, data);
      case "rate":
        return rate(host, config, data);
      case "steps":
        return steps(host, config, data);
      case "indexBar":
        return indexBar(host, config, data);
      case "ellipsis":
        return ellipsis(host.context(), config, data);
      case "actionSheet":
        return actionSheet(host, config, data);
      case "noticeBar":
        return noticeBar(host.context(), config, data);
      case "progressCircle":
        return progressCircle(host, config, data);
      case "skeleton":
        return skeleton(host.context(), config, data);
      case "sideBar":
        return sideBar(host, config, data);
      default:
        // 未命中的类型交给 V2Extra
        return V2Extra.create(type, host, config, data);
    }
  }

  /** 用最新绑定值回填已渲染的组件子树；返回是否已处理。 */
  public static boolean patch(View view, JsonObject config, V2PageRenderer.Host host, JsonObject data) {
    // The type is read from the config itself, not from the view, so the config must be the one
    // used to create the view. Most branches report true once their paint method has run; swiper
    // and indexBar return what their paint method reports, and unknown types defer to
    // V2Extra.patch.
    switch (canonical(V2Style.str(config, "type"))) {
      case "imageViewer":
        paintImageViewer(view, host, config, data);
        return true;
      case "stepper":
        paintStepper(view, host, config, data);
        return true;
      case "segmented":
        paintSegmented(view, host, config, data);
        return true;
      case "imageUploader":
        paintImageUploader(view, host, config, data);
        return true;
      case "swiper":
        return paintSwiper(view, host, config, data);
      case "rate":
        paintRate(view, host, config, data);
        return true;
      case "steps":
        paintSteps(view, host, config, data);
        return true;
      case "indexBar":
        return paintIndexBar(view, host, config, data);
      case "progressCircle":
        paintProgressCircle(view, host, config, data);
        return true;
      case "sideBar":
        paintSideBar(view, host, config, data);
        return true;
      default:
        return V2Extra.patch(view, config, host, data);
    }
  }

  // ====================================================================================
  //  头像 avatar — 圆形图片占位（只读）
  // ====================================================================================

  /**
   * 头像：size 直径；有 src 时加载图片，无图展示 text 首字。支持 style（background/borderWidth/borderColor）。
   */
  private static View avatar(Context ctx, JsonObject config, JsonObject data) {
    // A flat size is rounded and clamped to at least 16. If it comes out exactly 40, the default,
    // style.size is read instead; so with no flat size and style.size 56 the avatar is 56 wide,
    // while a flat size of 50 ignores style entirely.
    int sizeDp = Math.max(16, Math.round(V2Style.scalar(config, "size", 40f)));
    float sizeCss = (sizeDp == 40)
        ? Math.max(16, Math.round(V2Style.scalar(V2Style.of(config), "size", 40f)))
        : sizeDp;
    int sizePx = dpToPx(ctx, sizeCss);
    String src = V2Expr.interpolate(V2PageRenderer.firstStr(config, "src", "url", "icon"), data);
    String text = V2PageRenderer.textOf(config, data);
    // 形状：circle（默认）/ round / 圆 为圆形；rounded / 圆角 为按尺寸的圆角；其余为小圆角
    String shape = V2Style.str(config, "shape").toLowerCase(Locale.ROOT);
    // An empty shape counts as circle, so circle is the default. "rounded" gives a radius that
    // grows with size, and any other text falls to the fixed 8dp branch below.
    boolean circle = shape.isEmpty() || "circle".equals(shape) || "round".equals(shape) || "圆".equals(shape);
    boolean rounded = "rounded".equals(shape) || "圆角".equals(shape);
    float r;
    if (circle) {
      r = sizePx / 2f;
    } else if (rounded) {
      // Rounded radius is 22% of the size but never below 6dp: size 50 gives 11dp, size 20 gives
      // 6dp.
      r = dpToPx(ctx, Math.max(6f, sizeCss * 0.22f));
    } else {
      r = dpToPx(ctx, 8);
    }
    // 边框：style.borderWidth / borderColor（优先读 style，次读平铺）
    JsonObject st = V2Style.of(config);
    // Border width and colour each prefer style and fall back to the flat key; a style width of 0
    // or less counts as unset, so a flat borderWidth can still apply.
    float borderW = V2Style.scalar(st, "borderWidth", -1f);
    if (borderW <= 0) borderW = V2Style.scalar(config, "borderWidth", -1f);
    String borderCss = V2Style.str(st, "borderColor");
    if (borderCss.isEmpty()) borderCss = V2Style.str(config, "borderColor");
    FrameLayout frame = new FrameLayout(ctx);
    frame.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
    // Blocking descendant focus keeps the image or letter child from taking focus away from the
    // frame, which is the clickable unit.
    frame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    GradientDrawable bg = new GradientDrawable();
    String bgColor = V2Style.str(st, "background");
    // Background colour defaults to a fixed fill when style.background is empty; an unparsable
    // value falls back to the same fill.
    bg.setColor(V2Style.color(bgColor.isEmpty() ? "#D7E6E3" : bgColor, Color.parseColor("#D7E6E3")));
    bg.setCornerRadius(r);
    boolean hasBorder = borderW > 0 || !borderCss.isEmpty();
    // A border exists if either a width or a colour was given. A colour alone gives a 2dp stroke,
    // and the pixel stroke is at least 1 so a tiny width still shows. The stroke colour falls back
    // to the theme primary.
    int strokePx = hasBorder ? Math.max(1, dpToPx(ctx, borderW > 0 ? borderW : 2f)) : 0;
    if (hasBorder) {
      bg.setStroke(strokePx, V2Style.color(borderCss.isEmpty() ? V2Theme.primaryHex(ctx) : borderCss, V2Theme.primary(ctx)));
    }
    frame.setBackground(bg);
    // 外框按形状裁切；图片位于边框内侧
    frame.setClipToOutline(true);
    frame.setOutlineProvider(new android.view.ViewOutlineProvider() {
      @Override
      public void getOutline(android.view.View view, android.graphics.Outline outline) {
        // Width and height are held at 1 or more so the outline is never empty before the view is
        // laid out.
        int w = Math.max(view.getWidth(), 1);
        int h = Math.max(view.getHeight(), 1);
        if (circle) outline.setOval(0, 0, w, h);
        else outline.setRoundRect(0, 0, w, h, r);
      }
    });
    if (!src.isEmpty()) {
      ImageView img = new ImageView(ctx);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // The image is shrunk by the stroke on each side, so with a 40px avatar and a 2px stroke it
      // is 36px and the border stays visible around it.
      int inner = sizePx - strokePx * 2;
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(inner, inner);
      lp.gravity = Gravity.CENTER;
      img.setLayoutParams(lp);
      // The inner corner radius is reduced by the stroke width, which keeps the image corners
      // parallel to the border; it is held at 0 or more for thin shapes.
      float innerR = Math.max(0f, r - strokePx);
      img.setClipToOutline(true);
      img.setOutlineProvider(new android.view.ViewOutlineProvider() {
        @Override
        public void getOutline(android.view.View view, android.graphics.Outline outline) {
          int w = Math.max(view.getWidth(), 1);
          int h = Math.max(view.getHeight(), 1);
          if (circle) outline.setOval(0, 0, w, h);
          else outline.setRoundRect(0, 0, w, h, innerR);
        }
      });
      V2PageRenderer.bindBitmap(img, ctx, src);
      // Image and letter are made non-clickable so taps reach the frame, which is set clickable at
      // the end.
      img.setClickable(false);
      img.setFocusable(false);
      frame.addView(img);
    } else if (!text.isEmpty()) {
      TextView letter = new TextView(ctx);
      letter.setText(text.substring(0, Math.min(1, text.length())));
      letter.setTextColor(V2Theme.accent(ctx, config, "color", "activeColor", "accent"));
      letter.setTypeface(Typeface.DEFAULT_BOLD);
      // Letter size is size divided by 2.4 with a 12sp floor: a 40 avatar gives about 16.7sp, a 20
      // avatar gives 12sp.
      V2Style.textSizeSp(letter, Math.max(12f, sizeCss / 2.4f));
      letter.setGravity(Gravity.CENTER);
      letter.setLayoutParams(new FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER));
      letter.setClickable(false);
      letter.setFocusable(false);
      frame.addView(letter);
    }
    frame.setClickable(true);
    return frame;
  }

  // ====================================================================================
  //  步进器 stepper — 减 [输入框] 加（可编辑，回车/失焦提交）
  // ====================================================================================

  /**
   * 步进器：[ − ] [ EditText ] [ + ]；可手填，失焦/回车按 min/max 钳位并写入 bind。
   */
  private static View stepper(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    // The bound field key is computed once here; rememberId links the component's interpolated id
    // to that key in the page session.
    String key = V2Form.fieldKey(config, data);
    V2Ui.rememberId(V2PageRenderer.sessionOf(host), V2Expr.interpolate(V2Style.str(config, "id"), data), key);
    LinearLayout row = new LinearLayout(ctx);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // The row and input carry tags because paintStepper looks them up again, including when it
    // receives the label wrapper from withLabel instead of the row.
    row.setTag("v2-stepper");
    View btnMinus = stepBtn(ctx, false, config);
    EditText input = new EditText(ctx);
    input.setTag("v2-stepper-value");
    input.setGravity(Gravity.CENTER);
    input.setMinWidth(dpToPx(ctx, 40));
    input.setTextColor(Color.parseColor("#191C1C"));
    V2Style.textSizeSp(input, 15);
    input.setBackground(null);
    input.setPadding(dpToPx(ctx, 4), 0, dpToPx(ctx, 4), 0);
    input.setSingleLine(true);
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    double step = V2Style.scalar(config, "step", 1);
    // A whole-number step keeps the keyboard to integers; a fractional step such as 0.5 also
    // allows a decimal point.
    input.setInputType(step == Math.rint(step) ? InputType.TYPE_CLASS_NUMBER : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
    View btnPlus = stepBtn(ctx, true, config);
    row.addView(btnMinus);
    row.addView(input);
    row.addView(btnPlus);
    // The value is painted before the listeners are attached, so showing the initial value does
    // not trigger a commit.
    paintStepper(row, host, config, data);
    btnMinus.setOnClickListener(v -> nudgeStepper(host, config, data, row, -1));
    btnPlus.setOnClickListener(v -> nudgeStepper(host, config, data, row, 1));
    // Losing focus commits whatever was typed, so leaving the field without pressing done still
    // stores a clamped value.
    input.setOnFocusChangeListener((v, hasFocus) -> {
      if (!hasFocus) commitStepper(host, config, data, row, input.getText() == null ? "" : input.getText().toString());
    });
    // The editor action also commits, then returns false so the action is not consumed and the
    // keyboard's own default handling still runs.
    input.setOnEditorActionListener((v, actionId, event) -> {
      commitStepper(host, config, data, row, input.getText() == null ? "" : input.getText().toString());
      return false;
    });
    return withLabel(ctx, config, data, row);
  }

  /** 步进器输入框回填：仅在未聚焦时刷新。 */
  private static void paintStepper(View area, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    TextView field = null;
    // The input is first searched within the given area; if not found there, the search restarts
    // from the tagged stepper row.
    if (area instanceof ViewGroup) field = findTag((ViewGroup) area, "v2-stepper-value");
    if (field == null && area instanceof ViewGroup) {
      View root = findTagView((ViewGroup) area, "v2-stepper");
      if (root instanceof ViewGroup) field = findTag((ViewGroup) root, "v2-stepper-value");
    }
    // A focused field is left alone so a repaint never overwrites text the user is still typing;
    // commitStepper repaints once focus has gone.
    if (field == null || field.hasFocus()) return;
    double v = numberValue(V2Form.resolveValue(config, host.formValues(), data), config, 0);
    // Whole values print without a decimal part: 3.0 is shown as "3", while 2.5 stays "2.5". The
    // text is set only when it differs, which keeps the cursor stable.
    String text = v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    if (!text.equals(field.getText() == null ? "" : field.getText().toString())) {
      field.setText(text);
    }
  }

  /**
   * Builds one round tinted button holding a plus or minus icon in the accent colour; 28dp with
   * 6dp padding leaves 16dp for the icon.
   */
  private static ImageView stepBtn(Context ctx, boolean plus, JsonObject config) {
    int size = dpToPx(ctx, 28);
    int tone = V2Theme.accent(ctx, config, "color", "activeColor", "accent");
    ImageView b = plus ? V2Icons.plus(ctx, tone, 16) : V2Icons.minus(ctx, tone, 16);
    b.setLayoutParams(new LinearLayout.LayoutParams(size, size));
    int pad = dpToPx(ctx, 6);
    b.setPadding(pad, pad, pad, pad);
    GradientDrawable d = new GradientDrawable();
    d.setColor(Color.parseColor("#EEF2F1"));
    d.setCornerRadius(size / 2f);
    b.setBackground(d);
    b.setClickable(true);
    b.setFocusable(true);
    return b;
  }

  static void nudgeStepper(V2PageRenderer.Host host, JsonObject config, JsonObject data, View area, int dir) {
    String key = V2Form.fieldKey(config, data);
    // Range defaults are min 0, max 99 and step 1, and a step of 0 or less is treated as 1 so a
    // press always moves.
    double min = V2Style.scalar(config, "min", 0);
    double max = V2Style.scalar(config, "max", 99);
    double step = V2Style.scalar(config, "step", 1);
    if (step <= 0) step = 1;
    // When the bound value is missing or not numeric, the config value is used, falling back to
    // min.
    double cur = numberValue(V2Form.resolveValue(config, host.formValues(), data), config, min);
    // One press moves by one step and clamps: from 3 with step 0.5 and dir -1 it goes to 2.5; from
    // 99 with max 99 a plus press stays at 99.
    double next = Math.max(min, Math.min(max, cur + dir * step));
    // Whole results are stored as a long, so 4.0 is written as 4, while 2.5 is written as a
    // double.
    JsonElement out = next == Math.rint(next)
        ? new JsonPrimitive((long) next)
        : new JsonPrimitive(next);
    V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), config, data, key, out);
    paintStepper(area, host, config, data);
  }

  /** 提交手填/失焦后的数值（钳位）；无法解析则按当前值钳位。 */
  static void commitStepper(V2PageRenderer.Host host, JsonObject config, JsonObject data, View area, String text) {
    String key = V2Form.fieldKey(config, data);
    double min = V2Style.scalar(config, "min", 0);
    double max = V2Style.scalar(config, "max", 99);
    // Unparsable text falls back to the current value, so clearing the field and leaving it keeps
    // the old number rather than writing min.
    Double parsed = V2Form.parseRangeNumber(text);
    double raw = parsed == null
        ? numberValue(V2Form.resolveValue(config, host.formValues(), data), config, min)
        : parsed;
    // Typed values are clamped the same way as button presses: typing 150 with max 99 stores 99.
    // They are not snapped to the step.
    double next = Math.max(min, Math.min(max, raw));
    JsonElement out = next == Math.rint(next)
        ? new JsonPrimitive((long) next)
        : new JsonPrimitive(next);
    V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), config, data, key, out);
    paintStepper(area, host, config, data);
  }

  /**
   * Reads a number from a bound JSON value. A numeric primitive is used directly and a string is
   * parsed after trimming; anything else, including an unparsable string, falls back to the
   * config's value key, then to fallback.
   */
  private static double numberValue(JsonElement value, JsonObject config, double fallback) {
    if (value != null && value.isJsonPrimitive()) {
      JsonPrimitive p = value.getAsJsonPrimitive();
      if (p.isNumber()) return p.getAsDouble();
      try { return Double.parseDouble(p.getAsString().trim()); } catch (Exception ignore) { /* 走兜底 */ }
    }
    return V2Style.num(config, "value", (float) fallback);
  }

  // ====================================================================================
  //  进度环 progressCircle — 纯 View 环形进度 + 居中值
  // ====================================================================================

  /** 环形进度条：CircleBar + 居中 TextView（showValue 时显示进度文案）。 */
  private static View progressCircle(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    String key = V2Form.fieldKey(config, data);
    V2Ui.rememberId(V2PageRenderer.sessionOf(host), V2Expr.interpolate(V2Style.str(config, "id"), data), key);
    // Same size rule as avatar, with 88 as the default and 48 as the floor: a flat size of exactly
    // 88 defers to style.size.
    int sizeDp = Math.max(48, Math.round(V2Style.scalar(config, "size", 88f)));
    float sizeCss = (sizeDp == 88)
        ? Math.max(48, Math.round(V2Style.scalar(V2Style.of(config), "size", 88f)))
        : sizeDp;
    int sizePx = dpToPx(ctx, sizeCss);
    FrameLayout frame = new FrameLayout(ctx);
    frame.setTag("v2-pcircle");
    frame.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
    CircleBar bar = new CircleBar(ctx);
    bar.setTag("v2-pcircle-bar");
    frame.addView(bar, new FrameLayout.LayoutParams(sizePx, sizePx));
    TextView valueText = new TextView(ctx);
    valueText.setTag("v2-pcircle-text");
    valueText.setGravity(Gravity.CENTER);
    valueText.setTextColor(Color.parseColor("#191C1C"));
    // Value text scales with the ring: size 88 gives about 21sp, and small rings stay at 13sp.
    V2Style.textSizeSp(valueText, Math.max(13f, sizeCss / 4.2f));
    frame.addView(valueText, new FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER));
    // The first paint runs on the bare frame, before any label wrapper exists.
    paintProgressCircle(frame, host, config, data);
    return withLabel(ctx, config, data, frame);
  }

  private static void paintProgressCircle(View area, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    // The tagged frame is searched from the given area, which may be the frame itself or the label
    // wrapper around it. Only its direct children are then scanned for the ring and the text.
    View root = area instanceof ViewGroup ? findTagView((ViewGroup) area, "v2-pcircle") : area;
    if (!(root instanceof ViewGroup)) return;
    CircleBar bar = null;
    TextView text = null;
    ViewGroup group = (ViewGroup) root;
    for (int i = 0; i < group.getChildCount(); i++) {
      View c = group.getChildAt(i);
      if (c instanceof CircleBar) bar = (CircleBar) c;
      else if ("v2-pcircle-text".equals(c.getTag()) && c instanceof TextView) text = (TextView) c;
    }
    if (bar == null && area instanceof ViewGroup) {
      View nested = findTagView((ViewGroup) area, "v2-pcircle");
      if (nested instanceof ViewGroup) paintProgressCircle((ViewGroup) nested, host, config, data);
      return;
    }
    if (bar == null) return;
    // min and max come from V2Form. If max is not above min, max becomes min + 1 so the division
    // below never divides by zero.
    double min = V2Form.progressMin(config);
    double max = V2Form.progressMax(config);
    double cur = numberValue(V2Form.resolveValue(config, host.formValues(), data), config, min);
    if (max <= min) max = min + 1;
    double bounded = Math.max(min, Math.min(max, cur));
    // The value is clamped before the ratio is taken: with min 0, max 100 and a value of 130 the
    // ratio is 1; with a value of 25 it is 0.25.
    float ratio = (float) ((bounded - min) / (max - min));
    JsonObject st = V2Style.of(config);
    String accent = V2Theme.accentHex(bar.getContext(), config, "color", "activeColor", "accent");
    String trackCss = V2Style.str(config, "trackColor");
    if (trackCss.isEmpty()) trackCss = V2Style.str(st, "trackColor");
    // Flat trackColor wins over style. A value that cannot be parsed is replaced with the
    // default below.
    if (trackCss.isEmpty()) trackCss = "#DAE5E3";
    // A flat strokeWidth of 0 or less defers to style.strokeWidth. The result is held at 2dp or
    // more before the pixel conversion.
    float stroke = V2Style.scalar(config, "strokeWidth", 10f);
    if (stroke <= 0) stroke = V2Style.scalar(st, "strokeWidth", 10f);
    bar.setMetrics(ratio, V2Style.color(accent, V2Theme.primary(bar.getContext())),
        V2Style.color(trackCss, Color.parseColor("#DAE5E3")),
        dpToPx(bar.getContext(), Math.max(2f, stroke)));
    if (text != null) {
      // showValue defaults to on when the key is absent; when off the text is hidden and its
      // content is left unchanged.
      boolean show = !config.has("showValue") || V2Expr.isTruthy(config.get("showValue"));
      text.setVisibility(show ? View.VISIBLE : View.GONE);
      if (show) text.setText(V2Form.progressText(bounded, config));
    }
  }

  /** 纯 View 环形条：背景环 + 进度弧（顺时针，自顶部起）。 */
  public static final class CircleBar extends View {
    private float ratio;
    private int strokePx;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleBar(Context ctx) {
      super(ctx);
      track.setStyle(Paint.Style.STROKE);
      track.setStrokeCap(Paint.Cap.BUTT);
      fill.setStyle(Paint.Style.STROKE);
      fill.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Clamps the ratio to 0..1 and the stroke to at least 4px, applies both paints, then
     * invalidates so the next frame redraws.
     */
    public void setMetrics(float ratio, int fillColor, int trackColor, int strokePx) {
      this.ratio = Math.max(0f, Math.min(1f, ratio));
      this.strokePx = Math.max(4, strokePx);
      fill.setColor(fillColor);
      track.setColor(trackColor);
      fill.setStrokeWidth(this.strokePx);
      track.setStrokeWidth(this.strokePx);
      invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The oval is inset by half the stroke plus 1px so the stroke lies wholly inside the view: a
      // 20px stroke gives an 11px inset on each side.
      float inset = strokePx / 2f + 1f;
      oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
      // -90 degrees is the top of the circle; the track is always a full 360 sweep, and the fill
      // sweeps ratio * 360, so 0.25 draws a quarter.
      canvas.drawArc(oval, -90f, 360f, false, track);
      if (ratio > 0f) {
        canvas.drawArc(oval, -90f, ratio * 360f, false, fill);
      }
    }
  }

  // ====================================================================================
  //  评分 rate — 星级（点击评分，可取半星）+ 分数回填
  // ====================================================================================

  /** 评分：count 颗星（默认 5）；按点击 x 位置得分（可半星）写入 bind。 */
  private static View rate(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    String key = V2Form.fieldKey(config, data);
    V2Ui.rememberId(V2PageRenderer.sessionOf(host), V2Expr.interpolate(V2Style.str(config, "id"), data), key);
    // Star count defaults to 5 and is held at 1 or more; half-star mode and icon size are fixed at
    // creation.
    int count = Math.max(1, Math.round(V2Style.scalar(config, "count", 5f)));
    final boolean half = rateAllowHalf(config);
    final int iconDp = rateIconSize(config);
    LinearLayout row = new LinearLayout(ctx);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setTag("v2-rate");
    int starColor = V2Icons.colorOf(config, Color.parseColor("#E6A817"));
    for (int i = 1; i <= count; i++) {
      final int starIndex = i;
      View star = rateStarView(ctx, starIndex, iconDp, starColor);
      // Each star keeps the last touch position as a fraction of its width, starting at 1. A click
      // with no touch data, such as an accessibility click, therefore scores a full star.
      final float[] touchX = new float[] { 1f };
      star.setOnTouchListener((v, e) -> {
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP) {
          // The fraction is updated on both down and up, so the click, which follows the up event,
          // sees where the finger was lifted.
          touchX[0] = v.getWidth() > 0 ? e.getX() / v.getWidth() : 1f;
        }
        // Returning false leaves the event to normal handling, so the click listener below still
        // fires.
        return false;
      });
      star.setOnClickListener(v -> {
        // With half stars, lifting on the left half of star 3 scores 2.5; anywhere else on it
        // scores 3.
        double score = rateHitScore(starIndex, touchX[0], half);
        JsonElement out = ratePrimitive(score);
        V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), config, data, key, out);
        paintRate(row, host, config, data);
      });
      row.addView(star);
    }
    paintRate(row, host, config, data);
    return withLabel(ctx, config, data, row);
  }

  static void paintRate(View area, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    // Works whether given the tagged row or a wrapper around it. Stars are the children whose tag
    // is an Integer, so other children are skipped.
    ViewGroup row = findTaggedGroup(area, "v2-rate");
    if (row == null) return;
    double score = numberValue(V2Form.resolveValue(config, host.formValues(), data), config, 0);
    for (int i = 0; i < row.getChildCount(); i++) {
      View star = row.getChildAt(i);
      Object tag = star.getTag();
      if (!(tag instanceof Integer)) continue;
      int starIndex = (Integer) tag;
      View fillView = star.findViewWithTag("v2-rate-fill");
      if (!(fillView instanceof ImageView)) continue;
      ImageView fill = (ImageView) fillView;
      Drawable d = fill.getDrawable();
      if (d instanceof ClipDrawable) {
        ((ClipDrawable) d).setLevel(rateFillLevel(score, starIndex));
        fill.invalidate();
      }
    }
  }

  private static View rateStarView(Context ctx, int index, int iconDp, int color) {
    int size = dpToPx(ctx, iconDp);
    int pad = dpToPx(ctx, 3);
    FrameLayout star = new FrameLayout(ctx);
    // The star's tag is its 1-based index, which paintRate uses to compute how much of this star
    // to fill.
    star.setTag(index);
    star.setPadding(pad, 0, pad, 0);
    star.setLayoutParams(new LinearLayout.LayoutParams(pad * 2 + size, size));
    ImageView outline = V2Icons.view(ctx, R.drawable.v2_ic_star_outline, color, iconDp);
    ImageView fill = V2Icons.view(ctx, R.drawable.v2_ic_star, color, iconDp);
    Drawable fillDraw = fill.getDrawable();
    if (fillDraw != null) {
      // The filled drawable is mutated before wrapping so setting its level does not affect other
      // stars that share the same drawable state. The clip starts at level 0, empty.
      ClipDrawable clip = new ClipDrawable(fillDraw.mutate(), Gravity.START, ClipDrawable.HORIZONTAL);
      fill.setImageDrawable(clip);
      clip.setLevel(0);
    }
    fill.setTag("v2-rate-fill");
    star.addView(outline);
    star.addView(fill);
    return star;
  }

  public static JsonPrimitive ratePrimitive(double score) {
    // Scores within 1e-6 of a whole number are written as an integer, so 3.0 is stored as 3 while
    // 2.5 stays a decimal.
    if (Math.abs(score - Math.rint(score)) < 1e-6) {
      return new JsonPrimitive(Math.round(score));
    }
    return new JsonPrimitive(score);
  }

  /** 是否允许半星（allowHalf / allow-half / half / 半星，或 0 &lt; step &lt; 1）。 */
  public static boolean rateAllowHalf(JsonObject config) {
    if (config == null) return false;
    // The first of these keys that is present and not null decides, even when its value is false;
    // only when none is present does the step rule apply.
    for (String k : new String[] { "allowHalf", "allow-half", "half", "半星" }) {
      if (config.has(k) && !config.get(k).isJsonNull()) return V2Expr.isTruthy(config.get(k));
    }
    // A step strictly between 0 and 0.999 enables half stars, so step 0.5 does and step 1 or a
    // missing step does not.
    float step = V2Style.scalar(config, "step", 0f);
    return step > 0f && step < 0.999f;
  }

  public static int rateIconSize(JsonObject config) {
    // Size is read from the flat size key, then flat iconSize, then style.size. Each value of 0 or
    // less passes to the next source, and the result is at least 16: a size of 10 gives 16.
    float sizeCss = V2Style.num(config, "size", -1f);
    if (sizeCss <= 0) sizeCss = V2Style.num(config, "iconSize", -1f);
    if (sizeCss <= 0) sizeCss = V2Style.scalar(V2Style.of(config), "size", 32f);
    if (sizeCss <= 0) sizeCss = 32f;
    return Math.max(16, Math.round(sizeCss));
  }

  /** 触点映射分数：允许半星且点在左半时得半分，否则得整星。 */
  public static double rateHitScore(int starIndex, float touchXFrac, boolean allowHalf) {
    // Indices below 1 score 0. In half mode the left half of star 1 gives 0.5, because the result
    // is held at 0.5 or more.
    if (starIndex < 1) return 0;
    if (allowHalf && touchXFrac < 0.5f) return Math.max(0.5, starIndex - 0.5);
    return starIndex;
  }

  /** 填充 Level：整星满，半星一半，其余空。 */
  public static int rateFillLevel(double score, int starIndex) {
    if (starIndex < 1) return 0;
    // cover is how much of this star the score reaches. Score 2.5 gives star 2 a cover of 1.5
    // (full), star 3 a cover of 0.5 (half) and star 4 a cover of -0.5 (empty). Values just under 1
    // count as full so float noise does not show a half star.
    double cover = score - (starIndex - 1);
    if (cover >= 0.999) return 10000;
    if (cover >= 0.5) return 5000;
    return 0;
  }

  /**
   * Returns root itself when it is a group carrying the tag, otherwise the first tagged group
   * beneath it, or null.
   */
  private static ViewGroup findTaggedGroup(View root, String tag) {
    if (root instanceof ViewGroup && tag.equals(root.getTag())) return (ViewGroup) root;
    if (root instanceof ViewGroup) {
      View found = findTagView((ViewGroup) root, tag);
      if (found instanceof ViewGroup) return (ViewGroup) found;
    }
    return null;
  }

  private static TextView findTag(ViewGroup group, String tag) {
    View found = findTagView(group, tag);
    return found instanceof TextView ? (TextView) found : null;
  }

  /**
   * Depth-first pre-order search starting with the group itself, returning the first view whose
   * tag equals the string; views tagged with other object types never match.
   */
  private static View findTagView(ViewGroup group, String tag) {
    if (group == null || tag == null) return null;
    if (tag.equals(group.getTag())) return group;
    for (int i = 0; i < group.getChildCount(); i++) {
      View c = group.getChildAt(i);
      if (tag.equals(c.getTag())) return c;
      if (c instanceof ViewGroup) {
        View found = findTagView((ViewGroup) c, tag);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static View withLabel(Context ctx, JsonObject config, JsonObject data, View body) {
    String label = V2Expr.interpolate(V2Style.str(config, "label"), data);
    // With no label the body is returned as is, so a component's root can be either the body or
    // this wrapper; the paint methods search by tag for that reason.
    if (label.isEmpty()) return body;
    LinearLayout wrap = new LinearLayout(ctx);
    wrap.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(ctx);
    title.setText(label);
    V2Style.textSizeSp(title, 13);
    title.setTextColor(Color.parseColor("#6F7978"));
    title.setPadding(0, 0, 0, dpToPx(ctx, 4));
    wrap.addView(title);
    wrap.addView(body);
    return wrap;
  }

  // ====================================================================================
  //  分段器 segmented — 互斥选项（写 bind）
  // ====================================================================================

  /**
   * 分段器：等分一行；选项取自 choices；点击写 bind 并重绘选中态。
   */
  private static View segmented(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    String key = V2Form.fieldKey(config, data);
    V2Ui.rememberId(V2PageRenderer.sessionOf(host), V2Expr.interpolate(V2Style.str(config, "id"), data), key);
    LinearLayout row = new LinearLayout(ctx);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setTag("v2-segmented");
    int pad = dpToPx(ctx, 3);
    row.setPadding(pad, pad, pad, pad);
    GradientDrawable box = new GradientDrawable();
    box.setColor(Color.parseColor("#EEF2F1"));
    box.setCornerRadius(dpToPx(ctx, 8));
    row.setBackground(box);
    // Cells are created by paint rather than here, because each repaint rebuilds the whole row
    // from the current choices.
    paintSegmented(row, host, config, data);
    return row;
  }

  /** 重绘分段器；无值时以首个选项为默认并写入表单。 */
  private static void paintSegmented(View area, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    if (!(area instanceof LinearLayout)) return;
    LinearLayout box = (LinearLayout) area;
    // All cells are removed and rebuilt on every paint, so click listeners always capture the
    // current config and data.
    box.removeAllViews();
    Context ctx = box.getContext();
    String key = V2Form.fieldKey(config, data);
    List<JsonObject> choices = V2Form.choices(config);
    String current = V2Expr.stringify(V2Form.resolveValue(config, host.formValues(), data));
    // If nothing is bound yet, the first choice becomes current and is stored through seed rather
    // than commitChange, so the first option shows selected without a click.
    if (current.isEmpty() && !choices.isEmpty()) {
      current = V2Form.choiceValue(choices.get(0));
      if (!key.isEmpty()) V2Form.seed(host.formValues(), key, new JsonPrimitive(current));
    }
    int tone = V2Theme.accent(ctx, config, "color", "activeColor", "selectedColor", "accent");
    for (JsonObject choice : choices) {
      String value = V2Form.choiceValue(choice);
      // Selection compares string forms, so a bound number 2 matches a choice whose value is "2".
      boolean on = value.equals(current);
      TextView cell = new TextView(ctx);
      cell.setText(V2Expr.interpolate(V2Form.choiceLabel(choice), data));
      cell.setGravity(Gravity.CENTER);
      int pad = dpToPx(ctx, 10);
      cell.setPadding(pad, dpToPx(ctx, 6), pad, dpToPx(ctx, 6));
      // Width 0 with weight 1 gives every cell the same share of the row whatever its label
      // length.
      cell.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
      cell.setTextColor(Color.parseColor(on ? "#FFFFFF" : "#6F7978"));
      V2Style.textSizeSp(cell, 13);
      if (on) {
        GradientDrawable sel = new GradientDrawable();
        sel.setColor(tone);
        sel.setCornerRadius(dpToPx(ctx, 6));
        cell.setBackground(sel);
      } else {
        cell.setBackground(null);
      }
      cell.setOnClickListener(v -> onSegmentPick(value, host, config, data, key, box));
      box.addView(cell);
    }
  }

  static void onSegmentPick(String value, V2PageRenderer.Host host, JsonObject config, JsonObject data,
      String key, LinearLayout row) {
    // The picked value is always written as a string primitive, then the row is rebuilt so the
    // highlight moves to the new cell.
    JsonElement out = new JsonPrimitive(value);
    V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), config, data, key, out);
    paintSegmented(row, host, config, data);
  }

  // ====================================================================================
  //  上传 imageUploader — 多图（GridLayout，最多 maxCount 张）
  // ====================================================================================

  /**
   * 多图上传：GridLayout 缩略图 + 删除 ×；末位「添加」格打开 {@link V2ImagePick}；value 维护 URL 数组。
   */
  private static View imageUploader(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    String key = V2Form.fieldKey(config, data);
    V2Ui.rememberId(V2PageRenderer.sessionOf(host), V2Expr.interpolate(V2Style.str(config, "id"), data), key);
    LinearLayout box = new LinearLayout(ctx);
    box.setOrientation(LinearLayout.VERTICAL);
    // The tagged vertical box is what paintImageUploader clears and refills; the grid inside it is
    // rebuilt on each paint.
    box.setTag("v2-uploader");
    paintImageUploader(box, host, config, data);
    return withLabel(ctx, config, data, box);
  }

  static void pickUploaderImages(int max, JsonObject config, V2PageRenderer.Host host, JsonObject data,
      Context ctx, String key, LinearLayout box) {
    // remain tells the picker how many more images can fit, based on the value at the moment the
    // add tile is tapped.
    int remain = max - uploaderUrls(V2Form.resolveValue(config, host.formValues(), data)).size();
    V2ImagePick.pick(ctx, remain, picked -> {
      if (picked == null || picked.isEmpty()) return;
      // The value is read again when the picker returns, since it may have changed while the
      // picker was open. New URLs are appended in order, skipping empty ones and ones already
      // present, and stop once max is reached.
      List<String> cur = uploaderUrls(V2Form.resolveValue(config, host.formValues(), data));
      for (String url : picked) {
        if (cur.size() >= max) break;
        if (url.isEmpty() || cur.contains(url)) continue;
        cur.add(url);
      }
      writeUploader(host, config, data, key, cur);
      paintImageUploader(box, host, config, data);
    });
  }

  static void removeUploaderItem(LinearLayout box, String key, V2PageRenderer.Host host, JsonObject config,
      JsonObject data, int idx) {
    List<String> cur = uploaderUrls(V2Form.resolveValue(config, host.formValues(), data));
    // An index outside the current list leaves it unchanged, but the list is still written back
    // and repainted.
    if (idx >= 0 && idx < cur.size()) cur.remove(idx);
    writeUploader(host, config, data, key, cur);
    paintImageUploader(box, host, config, data);
  }

  private static void writeUploader(V2PageRenderer.Host host, JsonObject config, JsonObject data,
      String key, List<String> urls) {
    // Always writes a JSON array, including an empty one after the last image is removed.
    JsonArray out = new JsonArray();
    for (String url : urls) out.add(url);
    V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), config, data, key, out);
  }

  private static void paintImageUploader(View area, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    View found = findTaggedGroup(area, "v2-uploader");
    if (found == null && area instanceof LinearLayout && "v2-uploader".equals(area.getTag())) found = area;
    if (!(found instanceof LinearLayout)) return;
    LinearLayout box = (LinearLayout) found;
    box.removeAllViews();
    Context ctx = box.getContext();
    String key = V2Form.fieldKey(config, data);
    // max defaults to 9. maxCount, when present, replaces it as the cell limit; otherwise the
    // limit is max. Both are held at 1 or more.
    int max = Math.max(1, Math.round(V2Style.scalar(config, "max", 9f)));
    int maxCount = config.has("maxCount") ? Math.max(1, Math.round(V2Style.scalar(config, "maxCount", max))) : max;
    int columns = Math.max(1, Math.round(V2Style.scalar(config, "columns", 3f)));
    int gap = dpToPx(ctx, 8);
    List<String> urls = uploaderUrls(V2Form.resolveValue(config, host.formValues(), data));
    // When the bound value holds no URLs, a JSON array in the config's value key is shown instead.
    List<String> show = urls.isEmpty() && config.has("value") && config.get("value").isJsonArray()
        ? uploaderUrls(config.get("value")) : urls;
    GridLayout grid = new GridLayout(ctx);
    grid.setColumnCount(columns);
    grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
    grid.setUseDefaultMargins(false);
    grid.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    int cell = 0;
    // cell counts grid positions and stops at maxCount, so extra URLs beyond the limit are not
    // drawn.
    for (int i = 0; i < show.size() && cell < maxCount; i++, cell++) {
      final int idx = i;
      FrameLayout item = uploaderCell(ctx);
      ImageView img = new ImageView(ctx);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      img.setAdjustViewBounds(false);
      img.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
      V2PageRenderer.bindBitmap(img, ctx, show.get(i));
      item.addView(img);
      ImageView close = V2Icons.view(ctx, R.drawable.v2_ic_close, Color.WHITE, 12);
      close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      int cs = dpToPx(ctx, 18);
      GradientDrawable cb = new GradientDrawable();
      cb.setColor(Color.parseColor("#99000000"));
      cb.setCornerRadius(cs / 2f);
      close.setBackground(cb);
      FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(cs, cs);
      clp.gravity = Gravity.TOP | Gravity.END;
      int margin = dpToPx(ctx, 2);
      clp.setMargins(margin, margin, margin, margin);
      item.addView(close, clp);
      // The remove button captures the position in the shown list and removes that index from the
      // bound value.
      close.setOnClickListener(v -> removeUploaderItem(box, key, host, config, data, idx));
      grid.addView(item, uploaderCellLp(gap, cell, columns));
    }
    // The add tile appears only while fewer than maxCount images are shown, and takes the next
    // grid position after the images.
    if (show.size() < maxCount) {
      FrameLayout addTile = uploaderCell(ctx);
      GradientDrawable add = new GradientDrawable();
      add.setColor(Color.parseColor("#F7F8F8"));
      add.setCornerRadius(dpToPx(ctx, 8));
      // The dashed outline uses 4dp dashes with 3dp gaps, on a stroke of at least 1px.
      add.setStroke(Math.max(1, dpToPx(ctx, 1)), Color.parseColor("#DAE5E3"), dpToPx(ctx, 4), dpToPx(ctx, 3));
      addTile.setBackground(add);
      // addText, or text, replaces the plus icon with a label when set.
      String addText = V2Expr.interpolate(V2PageRenderer.firstStr(config, "addText", "text"), data);
      if (addText.isEmpty()) {
        ImageView plus = V2Icons.view(ctx, R.drawable.v2_ic_plus, Color.parseColor("#6F7978"), 28);
        int ps = dpToPx(ctx, 28);
        addTile.addView(plus, new FrameLayout.LayoutParams(ps, ps, Gravity.CENTER));
      } else {
        TextView label = new TextView(ctx);
        label.setText(addText);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setTextColor(Color.parseColor("#6F7978"));
        V2Style.textSizeSp(label, 12);
        addTile.addView(label, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
      }
      addTile.setOnClickListener(v -> pickUploaderImages(maxCount, config, host, data, ctx, key, box));
      grid.addView(addTile, uploaderCellLp(gap, cell, columns));
    }
    box.addView(grid);
  }

  /** 缩略图格：正方形并按 8dp 圆角裁切。 */
  private static FrameLayout uploaderCell(final Context ctx) {
    // SquareFrame makes the cell as tall as its column is wide; clipping to a rounded outline
    // trims the image and the close button area to 8dp corners.
    SquareFrame cell = new SquareFrame(ctx);
    cell.setClipToOutline(true);
    cell.setOutlineProvider(new android.view.ViewOutlineProvider() {
      @Override
      public void getOutline(android.view.View v, android.graphics.Outline o) {
        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dpToPx(ctx, 8));
      }
    });
    return cell;
  }

  /**
   * Places cell number index in a fixed column and row, with weight 1 so columns share the width
   * equally. With 3 columns, index 4 sits at column 1, row 1 with a right gap; index 5 is the last
   * column and gets no right gap, so the grid stays flush with its edge.
   */
  private static GridLayout.LayoutParams uploaderCellLp(int gap, int index, int columns) {
    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
    lp.width = 0;
    lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
    int c = index % columns;
    lp.columnSpec = GridLayout.spec(c, 1f);
    lp.rowSpec = GridLayout.spec(index / columns);
    lp.setMargins(0, 0, c == columns - 1 ? 0 : gap, gap);
    return lp;
  }

  /** 宽=父列宽，高=宽（1:1 正方形）。 */
  public static final class SquareFrame extends FrameLayout {
    public SquareFrame(Context ctx) { super(ctx); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int w = MeasureSpec.getSize(widthMeasureSpec);
      if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && w <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        w = getMeasuredWidth();
      }
      int wSpec = MeasureSpec.makeMeasureSpec(Math.max(1, w), MeasureSpec.EXACTLY);
      super.onMeasure(wSpec, wSpec);
    }
  }

  /**
   * Normalises a value into a list of URL strings. An array yields each non-empty element as a
   * string; any other value yields at most one entry; null yields an empty list.
   */
  private static List<String> uploaderUrls(JsonElement value) {
    List<String> urls = new ArrayList<>();
    if (value == null || value.isJsonNull()) return urls;
    if (value.isJsonArray()) {
      for (JsonElement e : value.getAsJsonArray()) {
        String s = V2Expr.stringify(e);
        if (!s.isEmpty()) urls.add(s);
      }
    } else {
      String s = V2Expr.stringify(value);
      if (!s.isEmpty()) urls.add(s);
    }
    return urls;
  }

  // ====================================================================================
  //  图片查看 imageViewer — 全屏浮层
  // ====================================================================================

  /**
   * 全屏图片查看：遮罩 + 居中大图；图片取自 urls / images / src 或 items；点击遮罩或图片关闭。
   */
  private static View imageViewer(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    FrameLayout scrim = new FrameLayout(ctx);
    // The tag names the popup kind and its placement; the dim layer and the image both close the
    // popup when tapped.
    scrim.setTag("v2-popup:center");
    View dim = new View(ctx);
    dim.setBackgroundColor(Color.parseColor("#CC000000"));
    dim.setOnClickListener(v -> dismissPopup(config, host));
    scrim.addView(dim, new FrameLayout.LayoutParams(-1, -1));
    ImageView img = new ImageView(ctx);
    img.setTag("v2-viewer-img");
    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The image fills the overlay minus a 16dp margin and keeps its proportions through
    // FIT_CENTER.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
    int margin = dpToPx(ctx, 16);
    lp.setMargins(margin, margin, margin, margin);
    scrim.addView(img, lp);
    img.setOnClickListener(v -> dismissPopup(config, host));
    paintImageViewer(scrim, host, config, data);
    return scrim;
  }

  public static void paintImageViewer(View root, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    ImageView img = findViewerImage(root);
    if (img == null || host == null) return;
    JsonArray urls = imageUrls(config, host, data);
    // With no URLs the drawable is cleared, so a repaint after the list empties does not leave the
    // old image showing.
    if (urls.size() == 0) {
      img.setImageDrawable(null);
      return;
    }
    int idx = viewerIndex(config, data);
    // The index is clamped into the list: with 3 URLs an index of 5 shows the last image and a
    // negative one shows the first.
    int pos = Math.max(0, Math.min(idx, urls.size() - 1));
    // Each URL is interpolated against data before loading, so list entries may contain
    // expressions.
    String raw = V2Expr.interpolate(V2Expr.stringify(urls.get(pos)), data);
    V2PageRenderer.bindBitmap(img, img.getContext(), raw);
  }

  /**
   * Returns root if it is an image, then the tagged image, then the first image found in a
   * depth-first search of the children.
   */
  private static ImageView findViewerImage(View root) {
    if (root instanceof ImageView) return (ImageView) root;
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      View tagged = findTagView(group, "v2-viewer-img");
      if (tagged instanceof ImageView) return (ImageView) tagged;
      for (int i = 0; i < group.getChildCount(); i++) {
        ImageView found = findViewerImage(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  private static JsonArray imageUrls(JsonObject config, V2PageRenderer.Host host, JsonObject data) {
    JsonArray single = new JsonArray();
    // The first of urls, images and src that is present decides: an array is returned as is and a
    // primitive is wrapped in a one-element array. A present key holding an object or null is
    // passed over for the next key.
    for (String key : new String[] { "urls", "images", "src" }) {
      if (config.has(key)) {
        JsonElement v = config.get(key);
        if (v.isJsonArray()) return v.getAsJsonArray();
        if (v.isJsonPrimitive()) {
          single.add(v);
          return single;
        }
      }
    }
    return itemsArray(config, host, data);
  }

  private static JsonArray itemsArray(JsonObject config, V2PageRenderer.Host host, JsonObject data) {
    // Items come from V2Ui.itemsOf first; only if that yields nothing is a literal items array in
    // the config used, otherwise an empty array.
    JsonArray items = V2Ui.itemsOf(config, host == null ? null : host.uiData(), data);
    if (items.size() > 0) return items;
    if (config != null && config.has("items") && config.get("items").isJsonArray()) {
      return config.getAsJsonArray("items");
    }
    return new JsonArray();
  }

  public static int viewerIndex(JsonObject config, JsonObject data) {
    // The index is taken from the config's index text, which is interpolated when it contains a
    // brace; then data.index, then data.data.index, then the config scalar, then 0. Text "2.6"
    // rounds to 3; a negative result is raised to 0.
    String raw = V2Style.str(config, "index");
    if (raw.indexOf('{') >= 0) raw = V2Expr.interpolate(raw, data);
    if (!raw.isEmpty()) {
      // Text that does not parse as a number falls through to the data sources instead of failing.
      try { return Math.max(0, (int) Math.round(Double.parseDouble(raw.trim()))); } catch (NumberFormatException ignore) { /* 走后续来源 */ }
    }
    Integer direct = primitiveIndex(data == null ? null : data.get("index"));
    if (direct != null) return Math.max(0, direct);
    if (data != null && data.has("data") && data.get("data").isJsonObject()) {
      Integer nested = primitiveIndex(data.getAsJsonObject("data").get("index"));
      if (nested != null) return Math.max(0, nested);
    }
    return Math.max(0, Math.round(V2Style.scalar(config, "index", 0f)));
  }

  /**
   * Accepts a number or a numeric string and rounds it to int; null, non-primitive, blank or
   * unparsable values give null so the caller tries its next source.
   */
  private static Integer primitiveIndex(JsonElement value) {
    if (value == null || !value.isJsonPrimitive()) return null;
    JsonPrimitive p = value.getAsJsonPrimitive();
    try {
      if (p.isNumber()) return (int) Math.round(p.getAsDouble());
      String s = p.getAsString().trim();
      if (s.isEmpty()) return null;
      return (int) Math.round(Double.parseDouble(s));
    } catch (NumberFormatException ignore) {
      return null;
    }
  }

  // ====================================================================================
  //  轮播 swiper — 自绘横向翻页 + 圆点指示 + 自动轮播
  // ====================================================================================

  private static View swiper(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    SwiperBox wrap = new SwiperBox(ctx);
    // Height comes from style.height, defaulting to 140dp; a primitive flat height overrides it.
    // The result is never below 80dp.
    int height = V2Style.dimen(ctx, V2Style.of(config), "height", dpToPx(ctx, 140));
    if (config.has("height") && config.get("height").isJsonPrimitive()) {
      height = V2Style.dimen(ctx, config, "height", height);
    }
    wrap.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(dpToPx(ctx, 80), height)));
    SwiperStage stage = new SwiperStage(ctx);
    // The box and stage hold references to each other: the stage changes the box's index and
    // timer, and the box fills the stage with the current page.
    stage.box = wrap;
    wrap.stage = stage;
    wrap.addView(stage, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout dots = new LinearLayout(ctx);
    dots.setOrientation(LinearLayout.HORIZONTAL);
    dots.setGravity(Gravity.CENTER);
    dots.setTag("v2-swiper-dots");
    wrap.dots = dots;
    FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(-1, -2);
    dp.gravity = Gravity.BOTTOM;
    dp.bottomMargin = dpToPx(ctx, 8);
    wrap.addView(dots, dp);
    // Binding before attachment builds the pages, but resumeAuto posts nothing until the view has
    // a parent.
    bindSwiper(wrap, host, config, data);
    // Autoplay runs only while attached: attaching restarts the timer and detaching removes the
    // pending tick.
    wrap.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) { wrap.resumeAuto(); }

      @Override
      public void onViewDetachedFromWindow(View v) { wrap.pauseAuto(); }
    });
    return wrap;
  }

  private static void bindSwiper(SwiperBox wrap, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    // The timer is stopped before the pages are replaced, so a pending tick cannot show a page
    // from the old list.
    wrap.pauseAuto();
    wrap.pages.clear();
    wrap.pages.addAll(swiperPages(host, config, data));
    // Autoplay defaults to on when the key is absent; the interval defaults to 3000ms and is never
    // shorter than 1200ms.
    wrap.auto = !config.has("autoplay") || V2Expr.isTruthy(config.get("autoplay"));
    wrap.interval = Math.max(1200, Math.round(V2Style.scalar(config, "interval", 3000f)));
    if (!wrap.pages.isEmpty()) {
      // The current index survives a rebind but is wrapped to the new count: index 5 with 3 pages
      // becomes 2.
      wrap.index = Math.floorMod(wrap.index, wrap.pages.size());
    } else {
      wrap.index = 0;
    }
    wrap.show();
    wrap.resumeAuto();
  }

  public static boolean paintSwiper(View view, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    // Only a SwiperBox with a host is rebound; anything else reports false so patch treats the
    // swiper as not handled.
    if (view instanceof SwiperBox && host != null) {
      bindSwiper((SwiperBox) view, host, config, data);
      return true;
    }
    return false;
  }

  /**
   * A frame that shows one page at a time in its stage, with dots below it. It holds the page
   * list, the current index and an autoplay timer on the main looper.
   */
  public static final class SwiperBox extends FrameLayout {
    boolean auto;
    LinearLayout dots;
    int index;
    SwiperStage stage;
    final List<View> pages = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    int interval = 3000;
    final Runnable tick = new Runnable() {
      @Override
      public void run() {
        // Each tick checks again that the view is attached, autoplay is on and there are at least
        // two pages. If any fails the loop stops without reposting; otherwise it advances, shows
        // the page and schedules itself again.
        if (getParent() == null || !auto || pages.size() < 2) return;
        index++;
        show();
        handler.postDelayed(this, interval);
      }
    };

    public SwiperBox(Context ctx) {
      super(ctx);
      setTag("v2-swiper");
    }

    public void pauseAuto() {
      handler.removeCallbacks(tick);
    }

    public void resumeAuto() {
      // Clearing first guarantees at most one tick is ever queued, however often resume is called.
      pauseAuto();
      if (auto && pages.size() > 1 && getParent() != null) {
        handler.postDelayed(tick, interval);
      }
    }

    public void show() {
      if (stage == null || dots == null) return;
      Context ctx = getContext();
      stage.removeAllViews();
      dots.removeAllViews();
      if (pages.isEmpty()) {
        TextView empty = new TextView(ctx);
        empty.setText("暂无内容");
        empty.setTextColor(Color.parseColor("#6F7978"));
        empty.setGravity(Gravity.CENTER);
        stage.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        return;
      }
      // The index is wrapped here as well, so the stage's plus or minus one and the tick's
      // increment can run past either end: -1 with 4 pages shows page 3.
      index = Math.floorMod(index, pages.size());
      View page = pages.get(index);
      // A page view can have only one parent, so it is detached from wherever it was before being
      // added to the stage.
      if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
      stage.addView(page, new FrameLayout.LayoutParams(-1, -1));
      int dotPx = dpToPx(ctx, 6);
      int ddot = dpToPx(ctx, 18);
      int dotGap = dpToPx(ctx, 2);
      // Dots are rebuilt on every show. Each sits centred in an 18dp square holder that takes the
      // taps, larger than the 6dp dot itself; tapping a holder jumps straight to that page.
      for (int i = 0; i < pages.size(); i++) {
        FrameLayout holder = new FrameLayout(ctx);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ddot, ddot);
        hp.setMarginStart(i == 0 ? 0 : dotGap);
        holder.setLayoutParams(hp);
        View dot = new View(ctx);
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.parseColor(i == index ? "#FFFFFF" : "#66FFFFFF"));
        d.setCornerRadius(dotPx / 2f);
        dot.setBackground(d);
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(dotPx, dotPx);
        dp.gravity = Gravity.CENTER;
        holder.addView(dot, dp);
        holder.setClickable(true);
        final int target = i;
        holder.setOnClickListener(v -> {
          index = target;
          show();
        });
        dots.addView(holder);
      }
    }
  }

  /** 轮播舞台：拦截全部触摸，横滑翻页，轻点转发给当前页内的可点子视图。 */
  public static final class SwiperStage extends FrameLayout {
    /**
     * Gesture lock: none until the finger passes the touch slop, then horizontal or vertical for
     * the rest of the gesture.
     */
    static final int LOCK_H = 1;
    static final int LOCK_NONE = 0;
    static final int LOCK_V = 2;

    SwiperBox box;
    float downX;
    float downY;
    int lock = LOCK_NONE;

    public SwiperStage(Context ctx) {
      super(ctx);
      setTag("v2-swiper-stage");
      setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
      // Always intercepting means child views of a page never receive touches directly; taps reach
      // them only through tapSlide.
      return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
      if (box == null) return super.onTouchEvent(e);
      ViewParent parent = getParent();
      int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
      // A page change needs at least twice the touch slop and at least 40dp of horizontal travel.
      int minSwipe = Math.max(slop * 2, dpToPx(getContext(), 40));
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          downX = e.getX();
          downY = e.getY();
          lock = LOCK_NONE;
          // Pressing pauses autoplay so the page cannot change under the finger, and parents are
          // asked not to intercept until the direction is known.
          box.pauseAuto();
          if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
          return true;
        case MotionEvent.ACTION_MOVE: {
          float dx = e.getX() - downX;
          float dy = e.getY() - downY;
          if (lock == LOCK_NONE && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
            // The dominant axis decides the lock; a tie counts as horizontal. A vertical lock
            // allows parents to intercept again, so an enclosing scroll view can take the gesture
            // over.
            if (Math.abs(dx) >= Math.abs(dy)) {
              lock = LOCK_H;
              if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            } else {
              lock = LOCK_V;
              if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
            }
          }
          return true;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
          float dx = e.getX() - downX;
          // Only an up event may change the page or tap; a cancel just ends the gesture and
          // resumes autoplay.
          boolean commit = e.getActionMasked() == MotionEvent.ACTION_UP;
          if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
          box.resumeAuto();
          if (commit && lock == LOCK_H && Math.abs(dx) >= minSwipe && box.pages.size() > 1) {
            // A leftward swipe (negative dx) shows the next page and a rightward one the previous;
            // show wraps the index.
            box.index += dx < 0 ? 1 : -1;
            box.show();
          } else if (commit && lock == LOCK_NONE) {
            tapSlide(box, e);
          }
          lock = LOCK_NONE;
          return true;
        }
        default:
          return true;
      }
    }
  }

  /**
   * Forwards a tap on the stage to the deepest clickable view of the current page under the
   * finger. If none is found, the page itself takes it when clickable, and failing that the swiper
   * box.
   */
  private static void tapSlide(SwiperBox box, MotionEvent e) {
    if (box == null || box.pages.isEmpty()) return;
    View slide = box.pages.get(Math.floorMod(box.index, box.pages.size()));
    float x = e == null ? 0f : e.getX();
    float y = e == null ? 0f : e.getY();
    View target = hitClickableAt(slide, x, y);
    if (target == null && slide.isClickable()) target = slide;
    if (target != null) {
      target.performClick();
    } else if (box.isClickable()) {
      box.performClick();
    }
  }

  /** 自根向内最深可点命中（坐标为 root 内）。 */
  private static View hitClickableAt(View root, float x, float y) {
    // Invisible views never match. Children are tried from last to first so the one drawn on top
    // wins, and coordinates are shifted into each child's frame by its left and top.
    if (root == null || root.getVisibility() != View.VISIBLE) return null;
    if (root instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) root;
      for (int i = g.getChildCount() - 1; i >= 0; i--) {
        View c = g.getChildAt(i);
        if (x < c.getLeft() || x >= c.getRight() || y < c.getTop() || y >= c.getBottom()) continue;
        View deep = hitClickableAt(c, x - c.getLeft(), y - c.getTop());
        if (deep != null) return deep;
      }
    }
    // When no child matches, root returns itself if clickable, so the deepest clickable ancestor
    // of the point is found.
    return root.isClickable() ? root : null;
  }

  private static List<View> swiperPages(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    List<View> views = new ArrayList<>();
    JsonArray items = itemsArray(config, host, data);
    JsonObject slideTpl = config.has("item") && config.get("item").isJsonObject()
        ? config.getAsJsonObject("item") : null;
    for (int i = 0; i < items.size(); i++) {
      JsonElement item = items.get(i);
      // Every page gets its own deep copy of data with index and item added, so one page's scope
      // cannot leak into another's. A non-object item is wrapped as an object whose src and url
      // both hold it.
      JsonObject scope = data == null ? new JsonObject() : data.deepCopy();
      scope.add("index", new JsonPrimitive(i));
      if (item != null && item.isJsonObject()) {
        scope.add("item", item);
      } else {
        JsonObject wrap = new JsonObject();
        wrap.add("src", item);
        wrap.add("url", item);
        scope.add("item", wrap);
      }
      View page;
      // Pages are built one of three ways: from the item template when one exists, from the item
      // itself when it declares a type, or otherwise as a cover-fit image taking its source from
      // src, url or image.
      if (slideTpl != null) {
        // 模板副本带上条目自身的事件
        page = V2PageRenderer.create(slideTemplate(slideTpl, item), host, scope);
      } else if (item != null && item.isJsonObject() && !V2Style.str(item.getAsJsonObject(), "type").isEmpty()) {
        page = V2PageRenderer.create(item, host, scope);
      } else {
        JsonObject img = new JsonObject();
        img.addProperty("type", "image");
        img.addProperty("fit", "cover");
        img.addProperty("src", item != null && item.isJsonObject()
            ? V2PageRenderer.firstStr(item.getAsJsonObject(), "src", "url", "image") : V2Expr.stringify(item));
        JsonObject style = new JsonObject();
        style.addProperty("width", "match");
        style.addProperty("height", "match");
        img.add("style", style);
        copySlideEvents(img, item);
        page = V2PageRenderer.create(img, host, scope);
      }
      // A null page is skipped, so the page count can be lower than the item count.
      if (page != null) views.add(page);
    }
    return views;
  }

  private static JsonObject slideTemplate(JsonObject tpl, JsonElement item) {
    JsonObject copy = tpl.deepCopy();
    copySlideEvents(copy, item);
    return copy;
  }

  /**
   * Only the five event keys are copied, and only where the target has none of its own, so a
   * template's handlers win over an item's.
   */
  private static void copySlideEvents(JsonObject target, JsonElement item) {
    if (target == null || item == null || !item.isJsonObject()) return;
    JsonObject source = item.getAsJsonObject();
    copyIfAbsent(target, source, "action");
    copyIfAbsent(target, source, "onTap");
    copyIfAbsent(target, source, "onClick");
    copyIfAbsent(target, source, "onDoubleTap");
    copyIfAbsent(target, source, "onLongPress");
  }

  private static void copyIfAbsent(JsonObject target, JsonObject source, String key) {
    if (target != null && source != null && !target.has(key) && source.has(key)) {
      target.add(key, source.get(key));
    }
  }

  // ====================================================================================
  //  侧边栏 sideBar — 纵向选项列表
  // ====================================================================================

  /** 侧边栏：窄列纵向项；选项取自 choices，点击写 bind。 */
  private static View sideBar(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    String key = V2Form.fieldKey(config, data);
    V2Ui.rememberId(V2PageRenderer.sessionOf(host), V2Expr.interpolate(V2Style.str(config, "id"), data), key);
    LinearLayout box = new LinearLayout(ctx);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setTag("v2-sidebar");
    box.setBackgroundColor(Color.parseColor("#F7F8F8"));
    // Width is read from style.width and defaults to 88dp; the column fills the parent's height.
    int widthPx = V2Style.dimen(ctx, V2Style.of(config), "width", dpToPx(ctx, 88));
    box.setLayoutParams(new LinearLayout.LayoutParams(widthPx, -1));
    paintSideBar(box, host, config, data);
    return box;
  }

  /** 重绘侧边栏；高亮行随当前值变化。 */
  private static void paintSideBar(View area, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    if (!(area instanceof LinearLayout)) return;
    LinearLayout box = (LinearLayout) area;
    // Rebuilt in full on every paint, with the same rules as the segmented control: string
    // comparison decides the highlight, and an empty value seeds the first choice.
    box.removeAllViews();
    Context ctx = box.getContext();
    String key = V2Form.fieldKey(config, data);
    List<JsonObject> choices = V2Form.choices(config);
    String current = V2Expr.stringify(V2Form.resolveValue(config, host.formValues(), data));
    if (current.isEmpty() && !choices.isEmpty()) {
      current = V2Form.choiceValue(choices.get(0));
      if (!key.isEmpty()) V2Form.seed(host.formValues(), key, new JsonPrimitive(current));
    }
    int tone = V2Theme.accent(ctx, config, "color", "activeColor", "selectedColor", "accent");
    for (JsonObject choice : choices) {
      String value = V2Form.choiceValue(choice);
      boolean on = value.equals(current);
      LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      int pv = dpToPx(ctx, 12);
      int ph = dpToPx(ctx, 8);
      row.setPadding(0, pv, ph, pv);
      View bar = new View(ctx);
      bar.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(ctx, 3), dpToPx(ctx, 16)));
      // Every row has the indicator bar so labels stay aligned; unselected rows draw it in a fully
      // transparent colour.
      bar.setBackgroundColor(on ? tone : Color.parseColor("#00000000"));
      TextView label = new TextView(ctx);
      label.setText(V2Expr.interpolate(V2Form.choiceLabel(choice), data));
      label.setTextColor(on ? tone : Color.parseColor("#191C1C"));
      label.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      V2Style.textSizeSp(label, 13);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
      lp.setMarginStart(dpToPx(ctx, 8));
      label.setLayoutParams(lp);
      row.addView(bar);
      row.addView(label);
      // Only the selected row gets a solid background, which sets it apart from the column's fill.
      if (on) row.setBackgroundColor(Color.parseColor("#FFFFFF"));
      row.setOnClickListener(v -> onSideBarPick(value, host, config, data, key, box));
      box.addView(row);
    }
  }

  static void onSideBarPick(String value, V2PageRenderer.Host host, JsonObject config, JsonObject data,
      String key, LinearLayout box) {
    JsonElement out = new JsonPrimitive(value);
    V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), config, data, key, out);
    paintSideBar(box, host, config, data);
  }

  // ====================================================================================
  //  步骤条 steps — 只读，按 current 渲染 完成/未到
  // ====================================================================================

  /**
   * 步骤条：direction column/vertical 为纵向，否则横向；已到步骤用 accent，其余为灰；横向时连线亮段随 current。
   */
  private static View steps(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    String key = V2Form.fieldKey(config, data);
    V2Ui.rememberId(V2PageRenderer.sessionOf(host), V2Expr.interpolate(V2Style.str(config, "id"), data), key);
    // Orientation is fixed here from direction; paintSteps reads it back from the box, so a later
    // change of direction in config does not take effect on repaint.
    boolean vertical = "column".equalsIgnoreCase(V2Style.str(config, "direction"))
        || "vertical".equalsIgnoreCase(V2Style.str(config, "direction"));
    LinearLayout box = new LinearLayout(ctx);
    box.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    box.setBaselineAligned(false);
    box.setGravity(Gravity.TOP);
    box.setTag("v2-steps");
    box.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    paintSteps(box, host, config, data);
    return box;
  }

  /** 步骤条回填：按 current 刷新点/连线/文案。 */
  private static void paintSteps(View area, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    if (!(area instanceof LinearLayout)) return;
    LinearLayout box = (LinearLayout) area;
    boolean vertical = box.getOrientation() == LinearLayout.VERTICAL;
    box.setBaselineAligned(false);
    box.setGravity(Gravity.TOP);
    box.removeAllViews();
    List<JsonObject> choices = V2Form.choices(config);
    // current is the bound value rounded to an int and is 0 when unset, so the first step always
    // shows as reached.
    int current = (int) Math.round(numberValue(
        V2Form.resolveValue(config, host.formValues(), data), config, 0));
    int tone = V2Theme.accent(box.getContext(), config, "color", "activeColor", "selectedColor", "accent");
    Context ctx = box.getContext();
    int dot = dpToPx(ctx, 22);
    int lineW = dpToPx(ctx, 2);
    // connSide centres the connector on the dots: a 22px dot and a 2px line give a 10px top
    // margin.
    int connSide = Math.max(0, (dot - lineW) / 2);
    for (int i = 0; i < choices.size(); i++) {
      // Horizontal layout places a stretching connector before every step but the first; vertical
      // layout draws no connectors.
      if (i > 0 && !vertical) {
        View conn = new View(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, lineW, 1f);
        lp.gravity = Gravity.TOP;
        lp.topMargin = connSide;
        conn.setLayoutParams(lp);
        // The connector leading into step i is lit when step i is reached. With three steps and
        // current 1, steps 0 and 1 and the line between them are lit, and the line to step 2 is
        // not.
        conn.setBackgroundColor(i <= current ? tone : Color.parseColor("#DAE5E3"));
        box.addView(conn);
      }
      LinearLayout step = new LinearLayout(ctx);
      step.setOrientation(LinearLayout.VERTICAL);
      step.setGravity(Gravity.CENTER_HORIZONTAL);
      if (!vertical) {
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.gravity = Gravity.TOP;
        step.setLayoutParams(sp);
      }
      TextView dotView = new TextView(ctx);
      dotView.setLayoutParams(new LinearLayout.LayoutParams(dot, dot));
      dotView.setGravity(Gravity.CENTER);
      // done uses the same comparison as the connectors, so a step and the line before it always
      // share a state.
      boolean done = i <= current;
      GradientDrawable dd = new GradientDrawable();
      dd.setColor(done ? tone : Color.parseColor("#FFFFFF"));
      dd.setStroke(dpToPx(ctx, 1), done ? tone : Color.parseColor("#DAE5E3"));
      dd.setCornerRadius(dot / 2f);
      dotView.setBackground(dd);
      dotView.setText(String.valueOf(i + 1));
      dotView.setTextColor(Color.parseColor(done ? "#FFFFFF" : "#6F7978"));
      V2Style.textSizeSp(dotView, 11);
      step.addView(dotView);
      TextView label = new TextView(ctx);
      label.setText(V2Expr.interpolate(V2Form.choiceLabel(choices.get(i)), data));
      label.setTextColor(done ? tone : Color.parseColor("#6F7978"));
      V2Style.textSizeSp(label, 11);
      label.setPadding(0, dpToPx(ctx, 4), 0, 0);
      step.addView(label);
      box.addView(step);
    }
  }

  // ====================================================================================
  //  弹层 actionSheet — 底部抽屉
  // ====================================================================================

  /**
   * action-sheet：底部抽屉（圆角顶）+ 点遮罩/取消关闭；choices 一行一项，点项写 bind、触发 select 并关闭。
   */
  private static View actionSheet(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    FrameLayout scrim = new FrameLayout(ctx);
    // The tag marks this view as a bottom-placed popup, and the dim layer and panel carry their
    // own tags.
    scrim.setTag("v2-popup:bottom");
    View dim = new View(ctx);
    dim.setTag("v2-popup-mask");
    dim.setBackgroundColor(Color.parseColor("#66000000"));
    dim.setOnClickListener(v -> dismissPopup(config, host));
    scrim.addView(dim, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout sheet = new LinearLayout(ctx);
    sheet.setTag("v2-popup-panel");
    sheet.setOrientation(LinearLayout.VERTICAL);
    // A clickable panel absorbs taps, so pressing the sheet itself does not reach the dim layer
    // behind it and close the popup.
    sheet.setClickable(true);
    GradientDrawable sheetBg = new GradientDrawable();
    sheetBg.setColor(Color.WHITE);
    float r = 16;
    // The eight radii are x and y pairs for top-left, top-right, bottom-right and bottom-left, so
    // only the top corners are rounded.
    sheetBg.setCornerRadii(new float[] {
        dpToPx(ctx, r), dpToPx(ctx, r), dpToPx(ctx, r), dpToPx(ctx, r),
        0, 0, 0, 0
    });
    sheet.setBackground(sheetBg);
    String title = V2Expr.interpolate(V2Style.str(config, "title"), data);
    if (!title.isEmpty()) {
      TextView titleView = new TextView(ctx);
      titleView.setText(title);
      titleView.setGravity(Gravity.CENTER);
      titleView.setTextColor(Color.parseColor("#6F7978"));
      V2Style.textSizeSp(titleView, 13);
      titleView.setPadding(0, dpToPx(ctx, 14), 0, dpToPx(ctx, 10));
      sheet.addView(titleView);
    }
    List<JsonObject> choices = V2Form.choices(config);
    // Each option is preceded by a hairline, including the first, separating it from the title or
    // the top edge.
    for (int i = 0; i < choices.size(); i++) {
      JsonObject choice = choices.get(i);
      View line = new View(ctx);
      line.setBackgroundColor(Color.parseColor("#DAE5E3"));
      line.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dpToPx(ctx, 1))));
      sheet.addView(line);
      TextView item = new TextView(ctx);
      item.setText(V2Expr.interpolate(V2Form.choiceLabel(choice), data));
      item.setGravity(Gravity.CENTER);
      item.setTextColor(Color.parseColor("#191C1C"));
      V2Style.textSizeSp(item, 16);
      item.setPadding(0, dpToPx(ctx, 14), 0, dpToPx(ctx, 14));
      String value = V2Form.choiceValue(choice);
      item.setOnClickListener(v -> selectActionSheetItem(value, config, data, host));
      sheet.addView(item);
    }
    String cancelText = V2Expr.interpolate(V2PageRenderer.firstStr(config, "cancelText", "cancel"), data);
    // The cancel label comes from cancelText or cancel, with a fixed default when both are empty.
    if (cancelText.isEmpty()) cancelText = "取消";
    View cancelLine = new View(ctx);
    cancelLine.setBackgroundColor(Color.parseColor("#F5F5F5"));
    cancelLine.setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(ctx, 8)));
    sheet.addView(cancelLine);
    TextView cancel = new TextView(ctx);
    cancel.setText(cancelText);
    cancel.setGravity(Gravity.CENTER);
    cancel.setTextColor(Color.parseColor("#6F7978"));
    V2Style.textSizeSp(cancel, 16);
    cancel.setPadding(0, dpToPx(ctx, 14), 0, dpToPx(ctx, 18));
    cancel.setOnClickListener(v -> dismissPopup(config, host));
    sheet.addView(cancel);
    FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(-1, -2);
    sheetLp.gravity = Gravity.BOTTOM;
    scrim.addView(sheet, sheetLp);
    return scrim;
  }

  static void selectActionSheetItem(String value, JsonObject config, JsonObject data,
      V2PageRenderer.Host host) {
    // The value is written as a string, then the select event is emitted, then the popup closes;
    // the event therefore runs with the new value already committed.
    JsonElement out = new JsonPrimitive(value);
    String key = V2Form.fieldKey(config, data);
    V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), config, data, key, out);
    V2PageEvents.emitNamed(V2PageRenderer.sessionOf(host), config, data, "select", null, "onSelect");
    dismissPopup(config, host);
  }

  static void dismissPopup(JsonObject config, V2PageRenderer.Host host) {
    V2Popup.dismiss(config, V2PageRenderer.sessionOf(host));
  }

  // ====================================================================================
  //  展示组件：省略 / 提醒 / 骨架
  // ====================================================================================

  /** 省略：rows（或 maxLines）行，超出以省略号截断；expand 时可展开/收起。 */
  private static View ellipsis(Context ctx, JsonObject config, JsonObject data) {
    // rows defaults to 2; a maxLines key, when present, overrides it. Both are held at 1 or more.
    int rows = Math.max(1, Math.round(V2Style.scalar(config, "rows", 2f)));
    if (config.has("maxLines")) rows = Math.max(1, Math.round(V2Style.scalar(config, "maxLines", rows)));
    // The expand toggle is shown unless expand is present and falsy.
    boolean expand = !config.has("expand") || V2Expr.isTruthy(config.get("expand"));
    LinearLayout wrap = new LinearLayout(ctx);
    wrap.setOrientation(LinearLayout.VERTICAL);
    TextView body = new TextView(ctx);
    body.setText(V2PageRenderer.textOf(config, data));
    body.setTextColor(Color.parseColor("#191C1C"));
    V2Style.textSizeSp(body, 14);
    body.setMaxLines(rows);
    body.setEllipsize(android.text.TextUtils.TruncateAt.END);
    // Style is applied from a copy with color removed, so the body keeps its set text colour while
    // other text styles apply and config itself is not changed.
    JsonObject textStyle = V2Style.of(config).deepCopy();
    textStyle.remove("color");
    V2Style.applyText(body, textStyle);
    wrap.addView(body);
    if (expand) {
      // The open state lives in a one-element array so the click listener can change it. Opening
      // lifts the line limit and drops the ellipsis; closing restores both.
      final boolean[] open = { false };
      final int collapsedLines = rows;
      TextView toggle = new TextView(ctx);
      toggle.setText("展开");
      toggle.setTextColor(V2Theme.accent(ctx, config, "color", "activeColor", "accent"));
      V2Style.textSizeSp(toggle, 13);
      toggle.setPadding(0, dpToPx(ctx, 4), 0, 0);
      toggle.setOnClickListener(v -> {
        open[0] = !open[0];
        body.setMaxLines(open[0] ? Integer.MAX_VALUE : collapsedLines);
        body.setEllipsize(open[0] ? null : android.text.TextUtils.TruncateAt.END);
        toggle.setText(open[0] ? "收起" : "展开");
      });
      wrap.addView(toggle);
    }
    return wrap;
  }

  /** 提醒条：图标 + 文本；scroll 未关闭时单行跑马灯。 */
  private static View noticeBar(Context ctx, JsonObject config, JsonObject data) {
    LinearLayout bar = new LinearLayout(ctx);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    int pad = dpToPx(ctx, 10);
    int padV = dpToPx(ctx, 8);
    bar.setPadding(pad, padV, pad, padV);
    GradientDrawable bg = new GradientDrawable();
    String bgCss = V2Style.str(V2Style.of(config), "background");
    // A style.background that cannot be parsed falls back to the default color.
    bg.setColor(V2Style.color(bgCss.isEmpty() ? "#FFF7E8" : bgCss, Color.parseColor("#FFF7E8")));
    bg.setCornerRadius(dpToPx(ctx, 6));
    bar.setBackground(bg);
    bar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    View icon = V2Icons.view(ctx, R.drawable.v2_ic_exclaim, Color.parseColor("#B25E09"), 12);
    int is = dpToPx(ctx, 18);
    icon.setLayoutParams(new LinearLayout.LayoutParams(is, is));
    icon.setPadding(dpToPx(ctx, 3), dpToPx(ctx, 2), dpToPx(ctx, 3), dpToPx(ctx, 2));
    GradientDrawable ib = new GradientDrawable();
    ib.setColor(Color.parseColor("#F7D9A8"));
    ib.setCornerRadius(is / 2f);
    icon.setBackground(ib);
    bar.addView(icon);
    TextView text = new TextView(ctx);
    text.setText(V2PageRenderer.textOf(config, data));
    text.setTextColor(Color.parseColor("#B25E09"));
    V2Style.textSizeSp(text, 13);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
    tp.setMarginStart(dpToPx(ctx, 8));
    text.setLayoutParams(tp);
    // Scrolling defaults to on. A marquee needs single-line text and a selected view to move; a
    // repeat limit of -1 keeps it running forever.
    boolean scroll = !config.has("scroll") || V2Expr.isTruthy(config.get("scroll"));
    if (scroll) {
      text.setSingleLine(true);
      text.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
      text.setMarqueeRepeatLimit(-1);
      text.setSelected(true);
    }
    // Style text properties are applied last, so they can replace the size and colour set above.
    V2Style.applyText(text, V2Style.of(config));
    bar.addView(text);
    return bar;
  }

  /** 骨架屏：可选头像行 + rows 条占位（末条较短），带呼吸动画。 */
  private static View skeleton(Context ctx, JsonObject config, JsonObject data) {
    LinearLayout box = new LinearLayout(ctx);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    // The avatar row appears only when avatar is present and truthy; rows defaults to 3 and is at
    // least 1.
    boolean avatar = config.has("avatar") && V2Expr.isTruthy(config.get("avatar"));
    int rows = Math.max(1, Math.round(V2Style.scalar(config, "rows", 3f)));
    if (avatar) {
      LinearLayout head = new LinearLayout(ctx);
      head.setOrientation(LinearLayout.HORIZONTAL);
      head.setGravity(Gravity.CENTER_VERTICAL);
      head.addView(circleBone(ctx, 40));
      LinearLayout lines = new LinearLayout(ctx);
      lines.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
      lp.setMarginStart(dpToPx(ctx, 12));
      lines.setLayoutParams(lp);
      lines.addView(bone(ctx, -1, 12, 4));
      View gap = new View(ctx);
      gap.setLayoutParams(new LinearLayout.LayoutParams(1, dpToPx(ctx, 8)));
      lines.addView(gap);
      lines.addView(bone(ctx, dpToPx(ctx, 120), 12, 4));
      head.addView(lines);
      box.addView(head);
      View spacer = new View(ctx);
      spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dpToPx(ctx, 12)));
      box.addView(spacer);
    }
    // Full-width bars are followed by a shorter 160dp last bar, with 10dp spacers only between
    // bars: rows 3 yields bar, spacer, bar, spacer, short bar.
    for (int i = 0; i < rows; i++) {
      int last = rows - 1;
      box.addView(bone(ctx, i == last ? dpToPx(ctx, 160) : -1, 12, 4));
      if (i < last) {
        View spacer = new View(ctx);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dpToPx(ctx, 10)));
        box.addView(spacer);
      }
    }
    return box;
  }

  /**
   * widthPx is passed straight to layout params, so -1 means match parent and a positive value is
   * an exact pixel width; height and radius are in dp.
   */
  private static View bone(Context ctx, int widthPx, int heightDp, int radiusDp) {
    View v = new View(ctx);
    GradientDrawable d = new GradientDrawable();
    d.setColor(Color.parseColor("#E7EEEC"));
    d.setCornerRadius(dpToPx(ctx, radiusDp));
    v.setBackground(d);
    v.setLayoutParams(new LinearLayout.LayoutParams(widthPx, dpToPx(ctx, heightDp)));
    pulse(v);
    return v;
  }

  private static View circleBone(Context ctx, int sizeDp) {
    int px = dpToPx(ctx, sizeDp);
    View v = new View(ctx);
    GradientDrawable d = new GradientDrawable();
    d.setColor(Color.parseColor("#E7EEEC"));
    d.setShape(GradientDrawable.RECTANGLE);
    // A corner radius of half the size turns the rectangle into a circle; the minimum sizes keep
    // it square even when the row measures it smaller.
    d.setCornerRadius(px / 2f);
    v.setBackground(d);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
    lp.gravity = Gravity.CENTER_VERTICAL;
    v.setLayoutParams(lp);
    v.setMinimumWidth(px);
    v.setMinimumHeight(px);
    pulse(v);
    return v;
  }

  private static void pulse(View v) {
    // Fades from full opacity to 0.42 and back over 1100ms, repeating without end. It starts at
    // once, is cancelled on detach and restarts on the next attach.
    final ObjectAnimator anim = ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0.42f, 1f);
    anim.setDuration(1100);
    anim.setRepeatCount(ValueAnimator.INFINITE);
    anim.start();
    v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View vw) {
        if (!anim.isStarted()) anim.start();
      }

      @Override
      public void onViewDetachedFromWindow(View vw) {
        anim.cancel();
      }
    });
  }

  // =============== 顶栏（navBar）===============

  private static View navBar(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    LinearLayout bar = new LinearLayout(ctx);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    int pad = dpToPx(ctx, 12);
    bar.setPadding(pad, pad, pad, pad);
    bar.setBackgroundColor(Color.parseColor("#FFFFFF"));
    bar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    String left = V2Expr.interpolate(V2PageRenderer.firstStr(config, "leftText", "left"), data);
    // The left text comes from leftText or left, with a fixed default when both are empty; the
    // arrow and text share one colour.
    if (left.isEmpty()) left = "返回";
    int leftColor = navLeftColor(config, data);
    int iconSize = navBackSize(config);
    LinearLayout leftBox = new LinearLayout(ctx);
    leftBox.setOrientation(LinearLayout.HORIZONTAL);
    leftBox.setGravity(Gravity.CENTER_VERTICAL);
    // The left group is at least as tall as the arrow so the bar does not shrink below the icon
    // size.
    leftBox.setMinimumHeight(dpToPx(ctx, iconSize));
    ImageView back = V2Icons.view(ctx, R.drawable.v2_ic_back, leftColor, iconSize);
    back.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(ctx, iconSize), dpToPx(ctx, iconSize)));
    TextView backText = new TextView(ctx);
    backText.setText(left);
    backText.setTextColor(leftColor);
    V2Style.textSizeSp(backText, 15);
    leftBox.addView(back);
    leftBox.addView(backText);
    String onLeft = V2Style.str(config, "onLeft");
    leftBox.setOnClickListener(v -> onNavLeft(onLeft, host, config, data, ctx));
    TextView title = new TextView(ctx);
    title.setText(V2Expr.interpolate(V2PageRenderer.firstStr(config, "title", "text"), data));
    title.setTextColor(Color.parseColor("#191C1C"));
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    V2Style.textSizeSp(title, 16);
    // The title takes all leftover width with weight 1 and centres its text between the two side
    // groups.
    title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
    String right = V2Expr.interpolate(V2PageRenderer.firstStr(config, "rightText", "right"), data);
    TextView rightView = new TextView(ctx);
    rightView.setText(right);
    rightView.setTextColor(V2Theme.accent(ctx, config, "color", "activeColor", "accent"));
    rightView.setGravity(Gravity.END);
    V2Style.textSizeSp(rightView, 15);
    // The right view is always added, with a 48dp minimum width, but it gets a listener only when
    // it has text.
    rightView.setMinWidth(dpToPx(ctx, 48));
    if (!right.isEmpty()) {
      rightView.setOnClickListener(v -> onNavRight(host, config, data));
    }
    bar.addView(leftBox);
    bar.addView(title);
    bar.addView(rightView);
    return bar;
  }

  /** 左侧点击：配置了 onLeft 且页面脚本可用时派发 onLeft，否则返回上一页。 */
  static void onNavLeft(String onLeft, V2PageRenderer.Host host, JsonObject config, JsonObject data,
      Context ctx) {
    // onLeft is emitted only when it is configured and the session has page script; otherwise the
    // tap goes back through V2Navigator. The onLeft text itself is not passed on, as the event is
    // dispatched by name.
    if (!onLeft.isEmpty() && V2PageRenderer.sessionOf(host) != null && V2PageRenderer.sessionOf(host).pageJs != null) {
      V2PageEvents.emitNamed(V2PageRenderer.sessionOf(host), config, data, "tap", null, "onLeft");
    } else {
      V2Navigator.back(ctx);
    }
  }

  private static void onNavRight(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    V2PageEvents.emitNamed(V2PageRenderer.sessionOf(host), config, data, "tap", null, "onRight");
  }

  /**
   * The colour comes from flat leftColor, then style.leftColor, both interpolated; an unparsable
   * value gives the theme primary. With neither set, V2Icons.colorOf picks it with the primary as
   * fallback.
   */
  public static int navLeftColor(JsonObject config, JsonObject data) {
    JsonObject st = V2Style.of(config);
    String css = V2Expr.interpolate(V2Style.str(config, "leftColor"), data);
    if (css.isEmpty()) css = V2Expr.interpolate(V2Style.str(st, "leftColor"), data);
    if (!css.isEmpty()) return V2Style.color(css, V2Theme.primary());
    return V2Icons.colorOf(config, V2Theme.primary());
  }

  /**
   * Reads flat iconSize, then style.iconSize, then 32; values of 0 or less fall through and the
   * result is at least 16.
   */
  public static int navBackSize(JsonObject config) {
    float sizeCss = V2Style.num(config, "iconSize", -1f);
    if (sizeCss <= 0) sizeCss = V2Style.scalar(V2Style.of(config), "iconSize", 32f);
    if (sizeCss <= 0) sizeCss = 32f;
    return Math.max(16, Math.round(sizeCss));
  }

  // =============== 索引列表 indexBar ===============
  //
  //  左侧分组字母头 + 内容列表；右侧索引轨道点字母或按住拖动即跳转对应分组。
  //  分组字段：indexKey（默认 letter），回退 letter|index 与名称首字。

  private static View indexBar(V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    Context ctx = host.context();
    // The root forces an exact height: its own pinned layout height if set, otherwise the viewport
    // found by resolveIndexViewport. Without either it measures normally.
    FrameLayout root = new FrameLayout(ctx) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = pinnedIndexHeight(this);
        if (h <= 0) h = resolveIndexViewport(this);
        super.onMeasure(widthMeasureSpec,
            h > 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) : heightMeasureSpec);
      }
    };
    root.setTag("v2-indexbar");
    // Clipping is turned off so the elevated rail's shadow and the hint are not cut at the root's
    // edges.
    root.setClipChildren(false);
    root.setClipToPadding(false);
    root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
    LinearLayout list = new LinearLayout(ctx);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setTag("v2-indexbar-list");
    list.setPadding(0, 0, 0, 0);
    ScrollView scroll = new ScrollView(ctx);
    scroll.setTag("v2-indexbar-scroll");
    scroll.setFillViewport(true);
    scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    // The list's scroll view asks every ancestor not to intercept, so an outer scroll container
    // does not take vertical drags meant for the list.
    scroll.setOnTouchListener(V2Widgets::interceptIndexBarTouch);
    scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
    root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    // The rail takes every touch from its letter views; bindIndexRail attaches the listener that
    // handles them.
    LinearLayout rail = new LinearLayout(ctx) {
      @Override
      public boolean onInterceptTouchEvent(MotionEvent e) {
        return true;
      }
    };
    rail.setTag("v2-indexbar-rail");
    rail.setOrientation(LinearLayout.VERTICAL);
    rail.setGravity(Gravity.CENTER_HORIZONTAL);
    rail.setClickable(true);
    rail.setFocusable(true);
    rail.setMinimumWidth(dpToPx(ctx, 28));
    int railPad = dpToPx(ctx, 4);
    rail.setPadding(railPad, dpToPx(ctx, 10), railPad, dpToPx(ctx, 10));
    GradientDrawable railBg = new GradientDrawable();
    railBg.setColor(Color.parseColor("#E8F0EF"));
    railBg.setCornerRadius(dpToPx(ctx, 14));
    rail.setBackground(railBg);
    rail.setElevation(dpToPx(ctx, 3));
    FrameLayout.LayoutParams railLp = new FrameLayout.LayoutParams(-2, -2);
    railLp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
    // The rail sits vertically centred at the end edge; its end margin comes from
    // indexRailMarginDp and is applied again on every repaint.
    railLp.setMarginEnd(dpToPx(ctx, indexRailMarginDp(config)));
    root.addView(rail, railLp);
    TextView hint = new TextView(ctx);
    hint.setTag("v2-indexbar-hint");
    hint.setVisibility(View.GONE);
    hint.setGravity(Gravity.CENTER);
    hint.setTextColor(Color.WHITE);
    hint.setTypeface(Typeface.DEFAULT_BOLD);
    V2Style.textSizeSp(hint, 28);
    int hintSize = dpToPx(ctx, 64);
    GradientDrawable hintBg = new GradientDrawable();
    hintBg.setColor(Color.parseColor("#CC006A65"));
    hintBg.setCornerRadius(dpToPx(ctx, 8));
    hint.setBackground(hintBg);
    FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(hintSize, hintSize);
    hintLp.gravity = Gravity.CENTER;
    root.addView(hint, hintLp);
    // The rail was added before the hint, so it is brought to the front to stay on top of it.
    rail.bringToFront();
    // Order matters: the rail gets its touch listener, then list and rail are filled, then the
    // height is pinned to the viewport.
    bindIndexRail(root);
    paintIndexBar(root, host, config, data);
    pinIndexBar(root);
    return root;
  }

  /** 重绘索引列表与轨道；返回是否为可处理的 indexBar 结构。 */
  public static boolean paintIndexBar(View view, V2PageRenderer.Host host, JsonObject config, JsonObject data) {
    // Returns false when the view has no list or rail of the expected kind, so patch reports the
    // indexBar as not handled.
    if (!(view instanceof ViewGroup) || host == null) return false;
    ViewGroup root = (ViewGroup) view;
    ViewGroup listGroup = findTaggedGroup(root, "v2-indexbar-list");
    ViewGroup railGroup = findTaggedGroup(root, "v2-indexbar-rail");
    if (!(listGroup instanceof LinearLayout) || !(railGroup instanceof LinearLayout)) return false;
    LinearLayout list = (LinearLayout) listGroup;
    LinearLayout rail = (LinearLayout) railGroup;
    Context ctx = host.context();
    // Web views in the old rows are destroyed before the rows are removed.
    V2PageRenderer.destroyWebViews(list);
    list.removeAllViews();
    rail.removeAllViews();
    applyIndexRail(root, config);
    Map<String, List<JsonObject>> groups = indexGroups(config, host, data);
    if (groups.isEmpty()) {
      String empty = V2Expr.interpolate(V2Style.str(config, "empty"), data);
      TextView tip = new TextView(ctx);
      tip.setText(empty.isEmpty() ? "暂无数据" : empty);
      tip.setTextColor(Color.parseColor("#6F7978"));
      tip.setGravity(Gravity.CENTER);
      tip.setPadding(dpToPx(ctx, 12), dpToPx(ctx, 24), dpToPx(ctx, 12), dpToPx(ctx, 24));
      V2Style.textSizeSp(tip, 14);
      list.addView(tip);
    } else {
      JsonObject itemTpl = config.has("item") && config.get("item").isJsonObject()
          ? config.getAsJsonObject("item") : null;
      int accent = V2Theme.accent(ctx, config, "color", "activeColor", "accent");
      // The accent is stored on the rail under an id key so paintRailActive can draw the active
      // letter in the same colour.
      rail.setTag(R.id.v2_tag_rail_accent, accent);
      for (Map.Entry<String, List<JsonObject>> entry : groups.entrySet()) {
        TextView head = new TextView(ctx);
        head.setText(entry.getKey());
        // Each group header is tagged with the prefix plus its group key, which jumpIndexBar uses
        // to find the header for a touched rail letter.
        head.setTag("v2-index:" + entry.getKey());
        head.setTextColor(Color.parseColor("#6F7978"));
        head.setBackgroundColor(Color.parseColor("#F5F5F5"));
        head.setPadding(dpToPx(ctx, 12), dpToPx(ctx, 6), dpToPx(ctx, 12), dpToPx(ctx, 6));
        V2Style.textSizeSp(head, 12);
        list.addView(head);
        List<JsonObject> rows = entry.getValue();
        for (int i = 0; i < rows.size(); i++) {
          JsonObject row = rows.get(i);
          // Each row gets its own copy of data with item set to the row and index set to its
          // position inside its group, not in the whole list.
          JsonObject scope = data == null ? new JsonObject() : data.deepCopy();
          scope.add("item", row);
          scope.add("index", new JsonPrimitive(i));
          View child;
          if (itemTpl != null) {
            child = V2PageRenderer.create(itemTpl, host, scope);
          } else {
            TextView name = new TextView(ctx);
            name.setText(V2Expr.interpolate(V2PageRenderer.firstStr(row, "name", "text", "title", "label"), scope));
            name.setTextColor(Color.parseColor("#191C1C"));
            name.setPadding(dpToPx(ctx, 12), dpToPx(ctx, 10), dpToPx(ctx, 12), dpToPx(ctx, 10));
            V2Style.textSizeSp(name, 15);
            child = name;
          }
          if (child != null) list.addView(child);
        }
      }
      // Rail letters follow the groups' insertion order and are tagged with their plain group key,
      // so a letter's tag matches a header tag once the prefix is added.
      for (String letter : groups.keySet()) {
        TextView item = new TextView(ctx);
        item.setText(letter);
        item.setTag(letter);
        item.setClickable(false);
        item.setFocusable(false);
        item.setIncludeFontPadding(false);
        item.setTextColor(accent);
        item.setGravity(Gravity.CENTER);
        V2Style.textSizeSp(item, 11);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        item.setLayoutParams(lp);
        item.setMinWidth(dpToPx(ctx, 18));
        item.setMinHeight(dpToPx(ctx, 16));
        item.setPadding(dpToPx(ctx, 6), dpToPx(ctx, 1), dpToPx(ctx, 6), dpToPx(ctx, 1));
        rail.addView(item);
      }
    }
    // The rail listener is attached again after the rebuild when the root is a FrameLayout, and
    // the height is pinned again.
    if (view instanceof FrameLayout) bindIndexRail((FrameLayout) view);
    pinIndexBar(view);
    return true;
  }

  /** 按 indexKey 分组；带 children 数组的条目按自身 index/letter/text/title 成组。 */
  private static Map<String, List<JsonObject>> indexGroups(JsonObject config, V2PageRenderer.Host host,
      JsonObject data) {
    // A LinkedHashMap keeps groups in the order first seen in the data, so the rail follows data
    // order rather than alphabetical order.
    Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
    String indexKey = V2Style.str(config, "indexKey");
    if (indexKey.isEmpty()) indexKey = "letter";
    JsonArray items = itemsArray(config, host, data);
    // When no items come from itemsArray, a literal items array in the config is tried; non-object
    // entries are skipped.
    JsonArray source = items.size() == 0
        ? (config.has("items") && config.get("items").isJsonArray() ? config.getAsJsonArray("items") : new JsonArray())
        : items;
    for (JsonElement el : source) {
      if (el == null || !el.isJsonObject()) continue;
      JsonObject item = el.getAsJsonObject();
      // An entry with a children array is a ready-made group: its label comes from index, letter,
      // text or title (or "#"), and its object children are appended under it. A label seen twice
      // merges into one group.
      if (item.has("children") && item.get("children").isJsonArray()) {
        String group = V2PageRenderer.firstStr(item, "index", "letter", "text", "title");
        if (group.isEmpty()) group = "#";
        List<JsonObject> members = groups.computeIfAbsent(group, k -> new ArrayList<>());
        for (JsonElement child : item.getAsJsonArray("children")) {
          if (child != null && child.isJsonObject()) members.add(child.getAsJsonObject());
        }
        continue;
      }
      // A plain entry is grouped by indexKey, then letter or index, then the upper-cased first
      // character of its name, text or title, and finally "#". So {name: "bob"} goes under "B".
      String group = V2Style.str(item, indexKey);
      if (group.isEmpty()) group = V2PageRenderer.firstStr(item, "letter", "index");
      if (group.isEmpty()) {
        String name = V2PageRenderer.firstStr(item, "name", "text", "title");
        group = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase(Locale.ROOT);
      }
      groups.computeIfAbsent(group, k -> new ArrayList<>()).add(item);
    }
    return groups;
  }

  /** 索引轨道右侧外边距（dp）：依次读 railMargin / indexMargin / right，再读 style，默认 6。 */
  public static int indexRailMarginDp(JsonObject config) {
    // The first flat key present and not null decides, even when its value is 0; only if none is
    // present is style checked, in its own key order.
    if (config != null) {
      for (String key : new String[] { "railMargin", "indexMargin", "right" }) {
        if (config.has(key) && !config.get(key).isJsonNull()) {
          return Math.max(0, Math.round(V2Style.num(config, key, 6f)));
        }
      }
    }
    JsonObject st = V2Style.of(config);
    for (String key : new String[] { "railMargin", "marginRight", "right" }) {
      if (st.has(key) && !st.get(key).isJsonNull()) {
        return Math.max(0, Math.round(V2Style.num(st, key, 6f)));
      }
    }
    return 6;
  }

  private static void applyIndexRail(View root, JsonObject config) {
    // Reuses the rail's layout params when they are already frame params, so other settings on
    // them survive a repaint.
    View rail = findTaggedGroup(root, "v2-indexbar-rail");
    if (rail == null) return;
    ViewGroup.LayoutParams current = rail.getLayoutParams();
    FrameLayout.LayoutParams lp = current instanceof FrameLayout.LayoutParams
        ? (FrameLayout.LayoutParams) current
        : new FrameLayout.LayoutParams(-2, -2);
    lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
    lp.setMarginEnd(dpToPx(rail.getContext(), indexRailMarginDp(config)));
    rail.setLayoutParams(lp);
    rail.bringToFront();
  }

  private static void bindIndexRail(FrameLayout root) {
    // The touch listener closes over the root, so each rail acts on its own list, scroll view and
    // hint.
    View rail = (LinearLayout) findTaggedGroup(root, "v2-indexbar-rail");
    if (rail == null) return;
    rail.setOnTouchListener((v, e) -> onRailTouch(root, v, e));
  }

  /** 列表滚动区触摸时禁止祖先拦截，事件继续交给 ScrollView。 */
  static boolean interceptIndexBarTouch(View view, MotionEvent event) {
    // Every ancestor up the chain is asked, not just the direct parent, so nested scroll
    // containers all leave the drag to the list.
    for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
      p.requestDisallowInterceptTouchEvent(true);
    }
    return false;
  }

  static boolean onRailTouch(FrameLayout root, View rail, MotionEvent e) {
    // Any touch on the rail stops every ancestor from intercepting, so dragging along it never
    // scrolls the page.
    for (ViewParent p = rail.getParent(); p != null; p = p.getParent()) {
      p.requestDisallowInterceptTouchEvent(true);
    }
    int action = e.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
        || action == MotionEvent.ACTION_UP) {
      int[] location = new int[2];
      rail.getLocationOnScreen(location);
      // The touch is converted to a y relative to the rail's top on screen. Down and up jump with
      // smooth scrolling; moves jump at once so a drag follows the finger.
      jumpIndexBar(root, e.getRawY() - location[1], action != MotionEvent.ACTION_MOVE);
    }
    return true;
  }

  private static void jumpIndexBar(View root, float y, boolean smooth) {
    ViewGroup list = findTaggedGroup(root, "v2-indexbar-list");
    ViewGroup rail = findTaggedGroup(root, "v2-indexbar-rail");
    View scroll = root instanceof ViewGroup ? findTagView((ViewGroup) root, "v2-indexbar-scroll") : null;
    if (!(list instanceof LinearLayout) || !(rail instanceof LinearLayout)) return;
    int count = rail.getChildCount();
    if (count == 0) return;
    // Current child bounds are copied into arrays so railHitIndex can run on plain numbers.
    int[] tops = new int[count];
    int[] bottoms = new int[count];
    for (int i = 0; i < count; i++) {
      View c = rail.getChildAt(i);
      tops[i] = c.getTop();
      bottoms[i] = c.getBottom();
    }
    int hit = railHitIndex(count, y, rail.getHeight(), rail.getPaddingTop(), rail.getPaddingBottom(), tops, bottoms);
    if (hit < 0) return;
    View letter = rail.getChildAt(hit);
    if (letter == null) return;
    Object tag = letter.getTag();
    if (tag == null) return;
    // The active letter and hint update even when no header is found for it; only the scroll
    // depends on finding the header.
    paintRailActive(rail, hit);
    showIndexHint(root, String.valueOf(tag));
    View head = list.findViewWithTag("v2-index:" + tag);
    if (head == null) return;
    scrollIndexTo(root, list, scroll, head, smooth);
  }

  /**
   * 轨道命中：有已测量子项时按子项上下沿命中（在首项之上取首项，否则取末项）；
   * 否则按内容区高度均分。count &lt;= 0 时返回 -1。
   */
  public static int railHitIndex(int count, float y, int height, int padTop, int padBottom, int[] tops, int[] bottoms) {
    // With measured children a y inside an item returns that item, a y above the first returns 0,
    // and any other y, including one in a gap between items, returns the last. With no measured
    // child the content height is split evenly: count 4, height 120 and 10px padding on each side
    // give 100px, so y 60 maps to (60 - 10) * 4 / 100 = 2.
    if (count <= 0) return -1;
    if (tops != null && bottoms != null && tops.length >= count && bottoms.length >= count) {
      boolean measured = false;
      for (int i = 0; i < count; i++) {
        if (bottoms[i] > tops[i]) {
          measured = true;
          break;
        }
      }
      if (measured) {
        for (int i = 0; i < count; i++) {
          if (y >= tops[i] && y < bottoms[i]) return i;
        }
        if (y < tops[0]) return 0;
        return count - 1;
      }
    }
    // The divisor is at least 1, so a rail with no content height does not divide by zero; the
    // result is then clamped into 0..count-1.
    int idx = (int) Math.floor((y - padTop) * count / Math.max(1, height - padTop - padBottom));
    if (idx < 0) return 0;
    if (idx >= count) return count - 1;
    return idx;
  }

  private static void paintRailActive(ViewGroup rail, int active) {
    // Uses the accent stored by paintIndexBar, falling back to the theme primary. Only the active
    // letter gets bold text on a filled rounded background; the rest are reset.
    int tone = V2Theme.primary(rail.getContext());
    Object tag = rail.getTag(R.id.v2_tag_rail_accent);
    if (tag instanceof Integer) tone = (Integer) tag;
    for (int i = 0; i < rail.getChildCount(); i++) {
      View c = rail.getChildAt(i);
      if (!(c instanceof TextView)) continue;
      TextView letter = (TextView) c;
      boolean on = i == active;
      letter.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      letter.setTextColor(on ? Color.parseColor("#FFFFFF") : tone);
      if (on) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(tone);
        d.setCornerRadius(dpToPx(letter.getContext(), 8));
        letter.setBackground(d);
      } else {
        letter.setBackground(null);
      }
    }
  }

  /** 显示居中字母提示，500ms 后隐藏。 */
  private static void showIndexHint(View root, String letter) {
    // A missing or empty letter shows nothing. Any earlier hide for the same hint is cancelled
    // before a new one is posted, so fast dragging keeps the hint up until 500ms after the last
    // jump.
    if (!(root instanceof ViewGroup) || letter == null || letter.isEmpty()) return;
    View found = findTagView((ViewGroup) root, "v2-indexbar-hint");
    if (!(found instanceof TextView)) return;
    TextView hint = (TextView) found;
    hint.setText(letter);
    hint.setVisibility(View.VISIBLE);
    INDEX_HINT.removeCallbacksAndMessages(hint);
    INDEX_HINT.postAtTime(() -> hint.setVisibility(View.GONE), hint, SystemClock.uptimeMillis() + 500L);
  }

  /** 优先滚动内部列表；内部不可滚时滚动外层 NestedScrollView；都没有时请求可见。 */
  private static void scrollIndexTo(View root, ViewGroup list, View scroll, View target, boolean smooth) {
    // The inner scroll view is used only once it has a height and its content is more than 1px
    // taller than it. The target is clamped to the largest scroll: content 1000, view 400 and a
    // header at 800 scroll to 600.
    int top = Math.max(0, target.getTop());
    if (scroll instanceof ScrollView) {
      ScrollView sv = (ScrollView) scroll;
      if (sv.getHeight() > 0) {
        int contentH = (sv.getChildCount() > 0 ? sv.getChildAt(0) : list).getHeight();
        if (contentH > sv.getHeight() + 1) {
          int y = Math.min(top, Math.max(0, contentH - sv.getHeight()));
          if (smooth) {
            sv.smoothScrollTo(0, y);
          } else {
            sv.scrollTo(0, y);
          }
          return;
        }
      }
    }
    // When the inner list cannot scroll, the nearest NestedScrollView ancestor scrolls to the
    // header's offset inside its content; without one the header asks to be brought on screen.
    NestedScrollView outer = findAncestor(root, NestedScrollView.class);
    if (outer != null && outer.getChildCount() != 0) {
      int y = offsetIn(target, outer.getChildAt(0));
      if (smooth) {
        outer.smoothScrollTo(0, y);
      } else {
        outer.scrollTo(0, y);
      }
      return;
    }
    target.requestRectangleOnScreen(new Rect(0, 0, Math.max(1, target.getWidth()), Math.max(1, target.getHeight())),
        true);
  }

  /** view 相对 ancestor 的纵向偏移（扣除途经 ScrollView 的滚动量），不小于 0。 */
  public static int offsetIn(View view, View ancestor) {
    // Adds each view's top on the way up and subtracts the scroll of any ScrollView passed. It
    // stops at ancestor, or early when a parent is not a View, and never returns less than 0.
    if (view == null || ancestor == null) return 0;
    int y = 0;
    View cur = view;
    while (cur != null && cur != ancestor) {
      y += cur.getTop();
      if (cur instanceof ScrollView) y -= ((ScrollView) cur).getScrollY();
      ViewParent p = cur.getParent();
      if (!(p instanceof View)) break;
      cur = (View) p;
    }
    return Math.max(0, y);
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T findAncestor(View view, Class<T> type) {
    // Walks up from the view's parent, so the view itself is never returned; null is returned when
    // no ancestor has the type.
    for (ViewParent p = view == null ? null : view.getParent(); p != null; p = p.getParent()) {
      if (type.isInstance(p)) return type.cast(p);
    }
    return null;
  }

  /**
   * Depth-first search for any view tagged as an index bar; findIndexBar below follows the same
   * order and returns the first one found.
   */
  public static boolean containsIndexBar(View root) {
    if (root == null) return false;
    if ("v2-indexbar".equals(root.getTag())) return true;
    if (root instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) root;
      for (int i = 0; i < vg.getChildCount(); i++) {
        if (containsIndexBar(vg.getChildAt(i))) return true;
      }
    }
    return false;
  }

  public static View findIndexBar(View root) {
    if (root == null) return null;
    if ("v2-indexbar".equals(root.getTag())) return root;
    if (root instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) root;
      for (int i = 0; i < vg.getChildCount(); i++) {
        View found = findIndexBar(vg.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /** 把外层滚动容器内含 indexBar 的列固定为视口高度，并关闭外层嵌套滚动。 */
  public static void lockIndexBarViewport(NestedScrollView scroll, LinearLayout column) {
    if (scroll == null || column == null) return;
    // The layout listener is added only once per scroll view, guarded by an id tag; later calls
    // only pin and post another pass.
    if (scroll.getTag(R.id.v2_tag_indexbar_lock) == null) {
      scroll.setTag(R.id.v2_tag_indexbar_lock, "v2-indexbar-lock");
      scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
          applyIndexBarViewport(scroll, column));
    }
    View idx = findIndexBar(column);
    if (idx != null) pinIndexBar(idx);
    // Posting runs the sizing after the pending layout, when the scroll view has a real height.
    scroll.post(() -> applyIndexBarViewport(scroll, column));
  }

  public static void applyIndexBarViewport(NestedScrollView scroll, LinearLayout column) {
    if (scroll == null || column == null) return;
    View bar = findIndexBar(column);
    ViewGroup.LayoutParams lp = column.getLayoutParams();
    if (lp == null) return;
    // Without an index bar, a column that was given a fixed height goes back to match parent;
    // otherwise nothing is changed.
    if (bar == null) {
      if (lp.height > 0) {
        lp.height = -1;
        column.setLayoutParams(lp);
      }
      return;
    }
    int viewport = resolveIndexViewport(bar);
    // The viewport comes from resolveIndexViewport, or the scroll view's height minus its padding;
    // while still unknown nothing changes, and the layout listener tries again later.
    if (viewport <= 0) viewport = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
    if (viewport <= 0) return;
    // Nested scrolling on the outer scroll view is turned off so the index bar's own list takes
    // vertical drags, and both the bar and its column take the viewport height.
    ViewCompat.setNestedScrollingEnabled(scroll, false);
    pinIndexBarHeight(bar, viewport);
    if (lp.height != viewport) {
      lp.height = viewport;
      lp.width = -1;
      column.setLayoutParams(lp);
    }
  }

  private static void pinIndexBar(View view) {
    if (view == null) return;
    // An id tag ensures the layout listener is added only once per view, though every call posts a
    // new sizing pass.
    if (view.getTag(R.id.v2_tag_indexbar_pinned) == null) {
      view.setTag(R.id.v2_tag_indexbar_pinned, "v2-indexbar-pinned");
      view.addOnLayoutChangeListener(V2Widgets::syncIndexBarHeight);
    }
    view.post(() -> {
      int vp = resolveIndexViewport(view);
      if (vp > 0) pinIndexBarHeight(view, vp);
    });
  }

  private static void syncIndexBarHeight(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
    int vp = resolveIndexViewport(v);
    // 仅在高度确有变化时重写，避免布局回调反复触发
    if (vp > 0 && v.getHeight() != vp) pinIndexBarHeight(v, vp);
  }

  /**
   * The weight is cleared so a LinearLayout parent cannot stretch the view past the pinned height.
   * Layout params are set again only when width or height actually changes, which keeps the layout
   * from looping.
   */
  static void pinIndexBarHeight(View view, int height) {
    if (view == null || height <= 0) return;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp == null) {
      // A view with no layout params gets fresh LinearLayout params, full width at the given
      // height.
      view.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
      return;
    }
    if (lp instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) lp).weight = 0f;
    if (lp.width != -1 || lp.height != height) {
      lp.width = -1;
      lp.height = height;
      view.setLayoutParams(lp);
    }
  }

  /**
   * Returns a positive fixed layout height, or 0 for match or wrap, which tells the root's
   * onMeasure to use the viewport instead.
   */
  private static int pinnedIndexHeight(View view) {
    ViewGroup.LayoutParams lp = view == null ? null : view.getLayoutParams();
    if (lp != null && lp.height > 0) return lp.height;
    return 0;
  }

  /** indexBar 视口高度：优先外层 NestedScrollView（或其父）的内容区高度，其次父视图高度；未知时为 0。 */
  public static int resolveIndexViewport(View view) {
    // Prefers the nearest NestedScrollView ancestor, using its height, then its measured height,
    // then its parent's height. Padding is subtracted: 800 with 16 on top and bottom gives 768,
    // never below 1.
    NestedScrollView scroll = findAncestor(view, NestedScrollView.class);
    if (scroll != null) {
      int h = scroll.getHeight();
      if (h <= 0) h = scroll.getMeasuredHeight();
      if (h <= 0) {
        ViewParent p = scroll.getParent();
        if (p instanceof View) {
          View pv = (View) p;
          h = pv.getHeight() > 0 ? pv.getHeight() : pv.getMeasuredHeight();
        }
      }
      if (h > 0) return Math.max(1, h - scroll.getPaddingTop() - scroll.getPaddingBottom());
    }
    // Without a usable scroll view, the direct parent's height or measured height is used; 0 means
    // the viewport is not known yet.
    if (view != null) {
      ViewParent p = view.getParent();
      if (p instanceof View) {
        View pv = (View) p;
        int h = pv.getHeight() > 0 ? pv.getHeight() : pv.getMeasuredHeight();
        if (h > 0) return h;
      }
    }
    return 0;
  }
}
