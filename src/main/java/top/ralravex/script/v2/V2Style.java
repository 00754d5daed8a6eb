/*
 * Reads style values from Gson JSON props and applies them to Android views. Scalar, color,
 * percent and dimension parsing feed applyLayout, which sets layout params, margins, padding,
 * alpha, a GradientDrawable background and rounded clipping. Percent widths and heights cannot be
 * resolved until a host has a size, so applyLayout stores WRAP_CONTENT and binds attach listeners
 * that recompute the size on each host layout. Three static WeakHashMaps keep one listener per
 * view for each purpose, so binding again replaces the earlier one. Text, ripple, button, switch
 * and tag helpers turn props into gravity, sizes, flags and style defaults.
 */
package top.ralravex.script.v2;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import top.ralravex.script.func.ScriptUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * v2 脚本模块的样式与 UI 构造辅助。
 */
final class V2Style {
  
  
  private V2Style() {
  }

  // ====== 基础取值 ======

  public static String str(JsonObject o, String key) {
    // A null object, a missing key and JSON null all read as the empty string, which callers treat
    // as "not set".
    if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
      return "";
    }
    JsonElement e = o.get(key);
    // Primitives return their text, so the number 16 gives "16"; objects and arrays return their
    // serialized JSON.
    return e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  /** 取 props.style 对象，没有时返回空对象。 */
  public static JsonObject of(JsonObject props) {
    // A style that is not an object, such as a string, is ignored. The fresh empty object returned
    // in that case is not attached to props, so writes to it are not seen there.
    if (props != null && props.has("style") && props.get("style").isJsonObject()) {
      return props.getAsJsonObject("style");
    }
    return new JsonObject();
  }

  /**
   * Turns a loose JSON value into a boolean. Booleans are taken as they are, and numbers are true
   * unless zero. Strings are interpolated with data, then count as false only when blank or one of
   * a fixed set of off words. Any other element kind is decided by V2Expr.isTruthy.
   */
  public static boolean flag(JsonElement e, JsonObject data) {
    if (e == null || e.isJsonNull()) {
      return false;
    }
    if (e.isJsonPrimitive()) {
      JsonPrimitive p = e.getAsJsonPrimitive();
      if (p.isBoolean()) {
        return p.getAsBoolean();
      }
      if (p.isNumber()) {
        return p.getAsDouble() != 0;
      }
      String s = V2Expr.interpolate(p.getAsString(), data).trim();
      if (s.isEmpty()) {
        return false;
      }
      // English off words are compared case-insensitively, so "OFF" is false, while the two
      // Chinese words are compared against the trimmed text as written.
      String lower = s.toLowerCase(Locale.ROOT);
      return !("false".equals(lower) || "0".equals(lower) || "no".equals(lower)
        || "off".equals(lower) || "none".equals(lower)
        || "隐藏".equals(s) || "关".equals(s));
    }
    return V2Expr.isTruthy(e);
  }

  /** 第一个存在且非 null 的键对应的值。 */
  private static JsonElement firstPresent(JsonObject o, String... keys) {
    if (o == null) {
      return null;
    }
    // Key order is priority, and a present false value still wins: with {"loading": false, "busy":
    // true}, the lookup for loading then busy returns false.
    for (String key : keys) {
      if (o.has(key) && !o.get(key).isJsonNull()) {
        return o.get(key);
      }
    }
    return null;
  }

  /** 第一个非空的字符串值，都为空时返回 ""。 */
  private static String firstNonEmpty(JsonObject o, String... keys) {
    // Unlike firstPresent, an empty string is skipped, so "" under the first key falls through to
    // the next key.
    for (String key : keys) {
      String value = str(o, key);
      if (!value.isEmpty()) {
        return value;
      }
    }
    return "";
  }

  /** 对 node.style 中含 "{" 的字符串值做插值，原地替换。 */
  public static void interpolateStyle(JsonObject node, JsonObject data) {
    if (node == null || data == null || !node.has("style") || !node.get("style").isJsonObject()) {
      return;
    }
    JsonObject style = node.getAsJsonObject("style");
    // Iterates over a copy of the key set because addProperty rewrites entries of the same object
    // during the loop.
    for (String key : new ArrayList<>(style.keySet())) {
      JsonElement e = style.get(key);
      // Only string values are interpolated; numbers, booleans and nested objects are kept as they
      // are.
      if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
        continue;
      }
      String value = e.getAsString();
      // Strings with no brace are left untouched and skip the interpolation call.
      if (value.indexOf('{') < 0) {
        continue;
      }
      style.addProperty(key, V2Expr.interpolate(value, data));
    }
  }

  
  /**
   * Maps align and valign words to Gravity bits and returns 0 when neither names a known value.
   * valign falls back to verticalAlign only when valign is empty. For example, align "end" with
   * valign "middle" gives END | CENTER_VERTICAL.
   */
  public static int childGravity(JsonObject s) {
    String align = str(s, "align");
    String valign = str(s, "valign");
    if (valign.isEmpty()) {
      valign = str(s, "verticalAlign");
    }
    int g = 0;
    if ("center".equals(align)) {
      g = Gravity.CENTER_HORIZONTAL;
    } else if ("right".equals(align) || "end".equals(align)) {
      g = Gravity.END;
    } else if ("left".equals(align) || "start".equals(align)) {
      g = Gravity.START;
    }
    if ("center".equals(valign) || "middle".equals(valign)) {
      g |= Gravity.CENTER_VERTICAL;
    } else if ("bottom".equals(valign) || "end".equals(valign)) {
      g |= Gravity.BOTTOM;
    } else if ("top".equals(valign) || "start".equals(valign)) {
      g |= Gravity.TOP;
    }
    return g;
  }

  public static int containerGravity(JsonObject s, int fallback) {
    int g = childGravity(s);
    // A gravity of 0 means no alignment was set, so the caller's default is used.
    return g != 0 ? g : fallback;
  }

  public static String sticky(JsonObject s) {
    // Case-insensitive; "true" counts as top, and any other value gives "".
    String v = str(s, "sticky").toLowerCase(Locale.ROOT);
    if ("bottom".equals(v) || "end".equals(v)) {
      return "bottom";
    }
    if ("top".equals(v) || "start".equals(v) || "true".equals(v)) {
      return "top";
    }
    return "";
  }

  /**
   * Only a view already holding LinearLayout params with MATCH_PARENT height is switched to a
   * weighted fill; anything else is left as it is.
   */
  public static void stretchHeight(View v) {
    if (v == null) {
      return;
    }
    ViewGroup.LayoutParams params = v.getLayoutParams();
    if (!(params instanceof LinearLayout.LayoutParams)) {
      return;
    }
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
    if (lp.height != LinearLayout.LayoutParams.MATCH_PARENT) {
      return;
    }
    fillRemaining(v);
  }

  /**
   * Makes the view a weighted filler. Height 0 with a positive weight lets a LinearLayout give it
   * the space left after the other children. Params that are not LinearLayout params are replaced
   * by new ones, and an existing positive weight is kept.
   */
  public static void fillRemaining(View v) {
    if (v == null) {
      return;
    }
    ViewGroup.LayoutParams params = v.getLayoutParams();
    LinearLayout.LayoutParams lp = params instanceof LinearLayout.LayoutParams
      ? (LinearLayout.LayoutParams) params
      : new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
    lp.height = 0;
    if (lp.weight <= 0) {
      lp.weight = 1f;
    }
    v.setLayoutParams(lp);
  }

  /** container.style 子项间距，支持 int / string / 0 */
  public static int gap(JsonObject s, Context ctx, int fallback) {
    // Accepts 8, "8" or "8dp". A percent or an unparsable string gives fallback, and a negative
    // value gives -1 through dp.
    return dp(ctx, scalar(s, "gap", fallback));
  }

  // ====== 数字、颜色、尺寸 ======

  public static float num(JsonObject o, String key, float fallback) {
    if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
      return fallback;
    }
    JsonElement e = o.get(key);
    if (!e.isJsonPrimitive()) {
      return fallback;
    }
    // Unlike scalar, no unit suffix is stripped here, so "16dp" fails to parse and returns
    // fallback.
    try {
      return e.getAsJsonPrimitive().isNumber()
        ? e.getAsFloat() : Float.parseFloat(e.getAsString());
    } catch (Exception ex) {
      return fallback;
    }
  }

  /** 取标量字面量，支持 number / 字符串；"16dp" 之类剥掉单位后缀，百分比返回 fallback。 */
  public static float scalar(JsonObject o, String key, float fallback) {
    if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
      return fallback;
    }
    return scalar(o.get(key), fallback);
  }

  /**
   * Strips one unit suffix before parsing, so " 16dp " gives 16, "2dip" gives 2 and "12sp" gives
   * 12. The unit itself is dropped, so px and sp values reach dp as plain dp numbers. Percent
   * strings return fallback, which leaves percent handling to parsePercent.
   */
  public static float scalar(JsonElement e, float fallback) {
    if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return fallback;
    try {
      if (e.getAsJsonPrimitive().isNumber()) return e.getAsFloat();
      String s = e.getAsString().trim().toLowerCase(Locale.ROOT);
      if (s.isEmpty() || s.endsWith("%")) return fallback;
      if (s.endsWith("dip")) s = s.substring(0, s.length() - 3).trim();
      else if (s.endsWith("dp") || s.endsWith("px") || s.endsWith("sp"))
        s = s.substring(0, s.length() - 2).trim();
      return Float.parseFloat(s);
    } catch (Exception ignore) {
      return fallback;
    }
  }

  /**
   * Negative input returns -1 instead of being converted, and applyPadding and the radius check in
   * applyLayout read -1 as unset. Zero and positive values go to ScriptUtils.dpToPx.
   */
  public static int dp(Context ctx, float dip) {
    if (dip < 0) {
      return -1;
    }
    return ScriptUtils.dpToPx(ctx, dip);
  }

  /**
   * Any parse exception, null or empty string returns fallback.
   */
  public static int color(String c, int fallback) {
    if (c == null || c.isEmpty()) {
      return fallback;
    }
    try {
      return Color.parseColor(c);
    } catch (Exception e) {
      return fallback;
    }
  }

  

  /**
   * Button style.size normalized to sm / md / lg.
   */
  public static String buttonSize(JsonObject props) {
    // A top-level size wins over style.size. The value is matched exactly, with no trimming or
    // lowercasing, and anything unknown or empty becomes "lg", so "Small" gives lg.
    String size = str(props, "size");
    if (size.isEmpty()) {
      size = str(of(props), "size");
    }
    switch (size) {
      case "xs":
      case "tiny":
      case "sm":
      case "small":
      case "非常小":
      case "小":
        return "sm";
      case "md":
      case "medium":
      case "中":
        return "md";
      default:
        return "lg";
    }
  }

  /** Button built-in size table for sm / md / lg. */
  public static int[] buttonSpec(String size) {
    // Each call returns a new array, and any size other than sm or md gets the last row.
    switch (size) {
      case "sm":
        return new int[]{12, 10, 6, 32, 4};
      case "md":
        return new int[]{14, 14, 8, 40, 6};
      default:
        return new int[]{16, 16, 10, 48, 8};
    }
  }

  /** Whether the button is in loading state. */
  public static boolean buttonLoading(JsonObject props, JsonObject data) {
    // The first present alias decides, and flag evaluates it, so string values may use data
    // interpolation.
    return flag(firstPresent(props, "loading", "busy", "加载", "加载中"), data);
  }

  /** Text shown while loading, interpolated with data; "" when not set. */
  public static String buttonLoadingText(JsonObject props, JsonObject data) {
    String text = firstNonEmpty(props, "loadingText", "loadText", "加载文案", "加载文字");
    // Interpolation runs only on non-empty text, so an unset loading text stays "".
    return text.isEmpty() ? "" : V2Expr.interpolate(text, data);
  }

  /** Button ripple, on unless ripple / 涟漪 is set to a false value. */
  public static boolean buttonRipple(JsonObject props) {
    JsonElement e = firstPresent(props, "ripple", "涟漪");
    // No key means ripple on. When a key is present, flag receives no data, so only its literal
    // value decides.
    return e == null ? true : flag(e, null);
  }

  /**
   * Switch size: same sm / md / lg as buttons.
   */
  public static String switchSize(JsonObject props) {
    return buttonSize(props);
  }

  /** Switch scale: sm 0.78 / md 0.88 / lg 1.0. */
  public static float switchScale(String size) {
    // A null size reads as lg, and so does any unknown size.
    switch (size == null ? "lg" : size) {
      case "sm":
        return 0.78f;
      case "md":
        return 0.88f;
      default:
        return 1.0f;
    }
  }

  /**
   * Switch fixed row height in dp (sm/md/lg).
   */
  public static int switchRowDp(String size) {
    // Same null and unknown-size handling as switchScale.
    switch (size == null ? "lg" : size) {
      case "sm":
        return 36;
      case "md":
        return 42;
      default:
        return 48;
    }
  }


  /** Button.variant outline / line / ghost / 描边 / 线框 / 边框; anything else is not outline. */
  public static boolean buttonOutline(JsonObject props) {
    // A top-level variant wins over style.variant. Unlike buttonSize, the value is trimmed and
    // lowercased before matching, so " Outline " counts.
    String v = str(props, "variant").trim().toLowerCase(Locale.ROOT);
    if (v.isEmpty()) {
      v = str(of(props), "variant").trim().toLowerCase(Locale.ROOT);
    }
    switch (v) {
      case "outline":
      case "line":
      case "ghost":
      case "描边":
      case "线框":
      case "边框":
        return true;
      default:
        return false;
    }
  }

  /**
   * Tag filled color: only style.variant filled / solid / 实心 /
   * 纯色 / fill / plain takes effect, default off (light background).
   */
  public static boolean tagSolid(JsonObject props) {
    // Uses the same lookup order as buttonOutline, with its own list of filled words.
    String v = str(props, "variant").trim().toLowerCase(Locale.ROOT);
    if (v.isEmpty()) {
      v = str(of(props), "variant").trim().toLowerCase(Locale.ROOT);
    }
    switch (v) {
      case "filled":
      case "solid":
      case "fill":
      case "plain":
      case "实心":
      case "纯色":
        return true;
      default:
        return false;
    }
  }

  /**
   * Tag style default: light background, radius 4 and small default padding.
   * Only style.variant=filled etc. uses theme primary background + white text;
   * fields set explicitly are kept.
   */
  public static JsonObject tagDefaults(JsonObject style) {
    return tagDefaults(style, null);
  }

  public static JsonObject tagDefaults(JsonObject style, JsonObject data) {
    // Works on a deep copy, so the caller's style is not changed. The second object is read by
    // tagSolid in the same way as props, so a variant there or in the style itself makes the tag
    // solid.
    JsonObject s = style == null ? new JsonObject() : style.deepCopy();
    boolean solid = tagSolid(data) || tagSolid(s);
    if (!s.has("background")) {
      s.addProperty("background", solid ? V2Theme.primaryHex() : "#EEF2F1");
    }
    if (solid && !s.has("color")) {
      s.addProperty("color", "#FFFFFF");
    }
    if (!s.has("radius")) {
      s.addProperty("radius", 4);
    }
    // Default padding is added only when no padding key at all is present; setting just
    // paddingLeft leaves the other edges without defaults.
    if (!(s.has("padding") || s.has("paddingLeft") || s.has("paddingRight")
      || s.has("paddingTop") || s.has("paddingBottom"))) {
      s.addProperty("paddingLeft", 8);
      s.addProperty("paddingRight", 8);
      s.addProperty("paddingTop", 3);
      s.addProperty("paddingBottom", 3);
    }
    return s;
  }


  /** Ripple color picked from the luminance of the text color. */
  public static int rippleColorForText(int textColor) {
    // Weights red, green and blue into a luminance from 0 to 1, so white text gives 1.0 and a
    // white overlay, and black text gives 0 and a black overlay.
    float lum = (0.2126f * Color.red(textColor)
      + 0.7152f * Color.green(textColor)
      + 0.0722f * Color.blue(textColor)) / 255f;
    // Light text -> white overlay; dark text -> black overlay
    return lum > 0.55f ? Color.argb(70, 255, 255, 255)
      : Color.argb(52, 0, 0, 0);
  }

  // ====== 布局参数 ======

  public static int dimen(Context ctx, JsonObject style, String key, int def) {
    // Resolves a size to pixels or a LayoutParams constant. "match", "match_parent" and "100%"
    // give MATCH_PARENT, while "wrap" and "wrap_content" give WRAP_CONTENT. Other percents and
    // negative or unparsable values give def. Numbers such as 24 or "24dp" are converted from dp.
    if (style == null || !style.has(key) || style.get(key).isJsonNull()) {
      return def;
    }
    JsonElement e = style.get(key);
    if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
      String s = e.getAsString().trim();
      if ("match".equals(s) || "match_parent".equals(s) || "100%".equals(s)) {
        return ViewGroup.LayoutParams.MATCH_PARENT;
      }
      if ("wrap".equals(s) || "wrap_content".equals(s)) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
      }
      // Percentages strictly between 0 and 100 are resolved by the percent listeners instead, so
      // here they yield the default.
      if (parsePercent(s) != null) {
        return def;
      }
    }
    float dip = scalar(style, key, -1f);
    if (dip < 0) {
      return def;
    }
    return dp(ctx, dip);
  }

  public static Float parsePercent(JsonObject style, String key) {
    if (style == null || !style.has(key) || style.get(key).isJsonNull()) {
      return null;
    }
    JsonElement e = style.get(key);
    if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
      return null;
    }
    return parsePercent(e.getAsString());
  }

  /**
   * Returns a fraction, not the percent, so "25%" gives 0.25. Values at or below 0, at or above
   * 100, or unparsable return null, which is why dimen checks "100%" itself first.
   */
  public static Float parsePercent(String value) {
    if (value == null) {
      return null;
    }
    String s = value.trim();
    // A lone "%" is rejected by the length check.
    if (!s.endsWith("%") || s.length() < 2) {
      return null;
    }
    try {
      float percent = Float.parseFloat(s.substring(0, s.length() - 1));
      if (percent <= 0 || percent >= 100) {
        return null;
      }
      return percent / 100f;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Picks the view whose height a percent is taken from. A scroll viewport parent is used
   * directly. Otherwise the view itself is used when its height is not WRAP_CONTENT, or else the
   * nearest ancestor that is a scroll viewport or has a non-wrap height. When the walk reaches a
   * parent that is not a View, the starting view is returned.
   */
  public static View percentHeightHost(View child) {
    if (child == null) {
      return null;
    }
    ViewParent parent = child.getParent();
    if (isScrollViewport(parent)) {
      return (View) parent;
    }
    ViewGroup.LayoutParams childLp = child.getLayoutParams();
    // Null params are treated like WRAP_CONTENT, so the walk continues upward.
    if (childLp != null && childLp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
      return child;
    }
    View current = child;
    while (current.getParent() instanceof View) {
      View parentView = (View) current.getParent();
      if (isScrollViewport(parentView)) {
        return parentView;
      }
      ViewGroup.LayoutParams lp = parentView.getLayoutParams();
      if (lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
        return parentView;
      }
      current = parentView;
    }
    return child;
  }

  /**
   * Example: a host of 1000 px with 20 px padding, anchor padding 0, siblings using 300 px and a
   * percent of 0.5 gives round(680 * 0.5) = 340. A negative sibling total counts as 0, and the
   * result is at least 1 px even when available is negative.
   */
  public static int percentHeightPx(int hostHeight, int hostVerticalPadding,
    int anchorVerticalPadding, int siblingUsedHeight, float percent) {
    int available = hostHeight - hostVerticalPadding - anchorVerticalPadding
      - Math.max(0, siblingUsedHeight);
    return Math.max(1, Math.round(available * percent));
  }

  private static boolean isScrollViewport(Object parent) {
    return parent instanceof NestedScrollView || parent instanceof ScrollView;
  }

  /** 容器中除 anchor 外可见子项占用的高度（已布局取 height，否则取 measuredHeight），含上下外边距 */
  private static int siblingUsedHeight(ViewGroup host, View anchor) {
    int used = 0;
    for (int i = 0; i < host.getChildCount(); i++) {
      View child = host.getChildAt(i);
      // The target itself and GONE children take no space, while INVISIBLE children are still
      // counted.
      if (child == anchor || child.getVisibility() == View.GONE) continue;
      int h = child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
      if (h > 0) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int vm = 0;
        // Only MarginLayoutParams carry margins; for other params only the height is added.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
          ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
          vm = mp.topMargin + mp.bottomMargin;
        }
        used += h + vm;
      }
      // Children whose height is not known yet are skipped.
    }
    return used;
  }

  /** Percent-height attach listener per view, so a repeated bind replaces the previous one. */
  private static final Map<View, View.OnAttachStateChangeListener> PERCENT_HEIGHT_LISTENERS =
    new WeakHashMap<>();

  /**
   * Any previous listener is removed and detached first, so its layout hook on the old host is
   * dropped. If the view is already attached, the new listener runs at once, because the framework
   * calls it only on a later attach.
   */
  private static void bindPercentHeight(View target, float percent) {
    View.OnAttachStateChangeListener previous = PERCENT_HEIGHT_LISTENERS.remove(target);
    if (previous != null) {
      target.removeOnAttachStateChangeListener(previous);
      previous.onViewDetachedFromWindow(target);
    }
    View.OnAttachStateChangeListener listener = new PercentHeightAttachListener(percent);
    PERCENT_HEIGHT_LISTENERS.put(target, listener);
    target.addOnAttachStateChangeListener(listener);
    if (target.isAttachedToWindow()) {
      listener.onViewAttachedToWindow(target);
    }
  }

  static void applyPercentHeightNow(View target, View anchor, View host, float percent) {
    if (host == null) {
      // Without a host the anchor stands in. A host with no height yet leaves the target untouched
      // until the next host layout calls this again.
      host = anchor;
    }
    if (host == null) {
      return;
    }
    int hostHeight = host.getHeight();
    if (hostHeight <= 0) {
      return;
    }
    // Inside a scroll viewport, also subtract the anchor's vertical padding and
    // the height used by the target's siblings.
    int siblingUsed = 0;
    int anchorVertPad = 0;
    int hostVertPad = host.getPaddingTop() + host.getPaddingBottom();
    // Outside a scroll viewport only the host padding is subtracted. The anchor must be the
    // viewport's direct child and a ViewGroup so that its other children can be counted.
    if (isScrollViewport(host) && anchor.getParent() == host && anchor instanceof ViewGroup) {
      anchorVertPad = anchor.getPaddingTop() + anchor.getPaddingBottom();
      siblingUsed = siblingUsedHeight((ViewGroup) anchor, target);
    }
    int px = percentHeightPx(hostHeight, hostVertPad, anchorVertPad, siblingUsed, percent);
    ViewGroup.LayoutParams lp = target.getLayoutParams();
    // Params are written only when the height changes, because setLayoutParams requests a layout
    // and an unchanged value would request one on every host layout pass.
    if (lp != null && lp.height != px) {
      lp.height = px;
      target.setLayoutParams(lp);
    }
  }

  /**
   * Entry point used by PercentHeightAttachListener; it forwards the call unchanged.
   */
  public static void applyHostPercentHeight(View target, View anchor, View host, float percent) {
    applyPercentHeightNow(target, anchor, host, percent);
  }

  private static int marginPx(Context ctx, JsonObject style, String key) {
    // Missing or unparsable values read as 0 dp. The value goes to ScriptUtils.dpToPx without dp's
    // check for negatives.
    return ScriptUtils.dpToPx(ctx, scalar(style, key, 0));
  }

  private static int marginEdge(Context ctx, JsonObject style, String key, int fallback) {
    if (style == null || !style.has(key) || style.get(key).isJsonNull()) {
      return fallback;
    }
    return marginPx(ctx, style, key);
  }

  /**
   * margin sets all four edges, and each marginLeft, marginTop, marginRight or marginBottom
   * overrides its own side. For example, margin 8 with marginTop 0 gives 8, 0, 8, 8 dp before
   * conversion. Unset edges become 0 once any edge is set, and the params are not touched when no
   * edge is.
   */
  private static void applyMargin(ViewGroup.LayoutParams lp, JsonObject style, Context ctx) {
    if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
      return;
    }
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
    // Integer.MIN_VALUE marks an edge with no value, so negative margins stay apart from unset
    // ones.
    int all = style.has("margin") ? marginPx(ctx, style, "margin") : Integer.MIN_VALUE;
    int l = marginEdge(ctx, style, "marginLeft", all);
    int t = marginEdge(ctx, style, "marginTop", all);
    int r = marginEdge(ctx, style, "marginRight", all);
    int b = marginEdge(ctx, style, "marginBottom", all);
    if (l != Integer.MIN_VALUE || t != Integer.MIN_VALUE
      || r != Integer.MIN_VALUE || b != Integer.MIN_VALUE) {
      mlp.setMargins(
        l == Integer.MIN_VALUE ? 0 : l,
        t == Integer.MIN_VALUE ? 0 : t,
        r == Integer.MIN_VALUE ? 0 : r,
        b == Integer.MIN_VALUE ? 0 : b);
    }
  }

  private static int edge(Context ctx, JsonObject style, String key, int fallback) {
    if (style == null || !style.has(key) || style.get(key).isJsonNull()) {
      return fallback;
    }
    return dp(ctx, scalar(style, key, 0));
  }

  /**
   * Here -1 marks unset, and dp turns a negative padding into -1, so negative values count as
   * unset. Unset edges are written as 0 once any edge has a value, and the existing padding is
   * kept when no edge has one.
   */
  private static void applyPadding(View v, JsonObject style, Context ctx) {
    int all = -1;
    if (style.has("padding")) {
      all = dp(ctx, scalar(style, "padding", 0));
    }
    int left = edge(ctx, style, "paddingLeft", all);
    int top = edge(ctx, style, "paddingTop", all);
    int right = edge(ctx, style, "paddingRight", all);
    int bottom = edge(ctx, style, "paddingBottom", all);
    if (left >= 0 || top >= 0 || right >= 0 || bottom >= 0) {
      v.setPadding(Math.max(left, 0), Math.max(top, 0),
        Math.max(right, 0), Math.max(bottom, 0));
    }
  }

  /**
   * Width is the fraction of the host's content width, its width minus horizontal padding. A 400
   * px host with 16 px padding on each side and 0.5 gives round(368 * 0.5) = 184. In square mode
   * the height is also set to 184. A host with no width yet, or a child without params, is left
   * unchanged.
   */
  private static void applyPercentWidth(View child, View host, float percent, boolean square) {
    int contentWidth = host.getWidth() - host.getPaddingLeft() - host.getPaddingRight();
    if (contentWidth <= 0) {
      return;
    }

    int width = Math.max(1, Math.round(contentWidth * percent));
    ViewGroup.LayoutParams lp = child.getLayoutParams();
    if (lp == null) {
      return;
    }
    // Returning early on an unchanged size avoids setLayoutParams and the layout request it makes.
    if (lp.width == width && (!square || lp.height == width)) {
      return;
    }
    lp.width = width;
    if (square) {
      lp.height = width;
    }
    child.setLayoutParams(lp);
  }

  public static void applyHostPercentWidth(View child, View host, float percent, boolean square) {
    applyPercentWidth(child, host, percent, square);
  }

  /** Percent-width attach listener per view, so a repeated bind replaces the previous one. */
  private static final Map<View, View.OnAttachStateChangeListener> PERCENT_WIDTH_LISTENERS =
    new WeakHashMap<>();

  /**
   * Follows the same replace-then-attach sequence as bindPercentHeight, but the host is always the
   * direct parent. The anonymous listener keeps its own viewport and layout hook.
   */
  private static void bindPercentWidth(View target, float percent, boolean square) {
    View.OnAttachStateChangeListener previous = PERCENT_WIDTH_LISTENERS.remove(target);
    if (previous != null) {
      target.removeOnAttachStateChangeListener(previous);
      previous.onViewDetachedFromWindow(target);
    }
    View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
      private View boundViewport;
      private View.OnLayoutChangeListener layoutListener;

      @Override
      public void onViewAttachedToWindow(View v) {
        // Drops any hook left from an earlier attach, since this callback is run both by
        // bindPercentWidth and by the framework.
        onViewDetachedFromWindow(v);
        ViewParent parent = v.getParent();
        if (!(parent instanceof View)) {
          return;
        }
        View viewport = (View) parent;
        applyHostPercentWidth(v, viewport, percent, square);
        layoutListener = (view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) ->
          applyHostPercentWidth(v, viewport, percent, square);
        boundViewport = viewport;
        viewport.addOnLayoutChangeListener(layoutListener);
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        if (boundViewport != null && layoutListener != null) {
          boundViewport.removeOnLayoutChangeListener(layoutListener);
        }
        boundViewport = null;
        layoutListener = null;
      }
    };
    PERCENT_WIDTH_LISTENERS.put(target, listener);
    target.addOnAttachStateChangeListener(listener);
    if (target.isAttachedToWindow()) {
      listener.onViewAttachedToWindow(target);
    }
  }

  /**
   * Caps the radius at half the shorter side, so a 100x40 view with radius 30 gets 20. When a side
   * is 0, as before layout, the radius is returned unclamped.
   */
  private static float clampRadius(float radius, int w, int h) {
    float maxRadius = Math.min(w, h) / 2f;
    if (maxRadius <= 0) {
      return radius;
    }
    return Math.min(radius, maxRadius);
  }

  public static float roundRadius(float radius, int w, int h) {
    return clampRadius(radius, w, h);
  }

  private static final Map<View, View.OnLayoutChangeListener> ROUND_LISTENERS =
    new WeakHashMap<>();

  /**
   * Clips the view to a rounded outline whose radius is clamped to the current size each time the
   * outline is built. On each layout it also moves the background's corner radius to the clamped
   * value. Only the latest layout listener per view is kept in ROUND_LISTENERS, and the outline
   * provider is replaced on every call.
   */
  private static void bindRoundClip(View view, GradientDrawable bg, float radius) {
    view.setClipToOutline(true);
    view.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View v, Outline outline) {
        int w = Math.max(v.getWidth(), 1);
        int h = Math.max(v.getHeight(), 1);
        outline.setRoundRect(0, 0, w, h, roundRadius(radius, w, h));
      }
    });
    View.OnLayoutChangeListener old = ROUND_LISTENERS.remove(view);
    if (old != null) {
      view.removeOnLayoutChangeListener(old);
    }
    View.OnLayoutChangeListener listener = (v, l, t, r, b, ol, ot, or, ob) -> {
      float next = clampRadius(radius, Math.max(v.getWidth(), 0),
        Math.max(v.getHeight(), 0));
      // A difference of half a pixel or less skips setCornerRadius.
      if (Math.abs(bg.getCornerRadius() - next) > 0.5f) {
        bg.setCornerRadius(next);
      }
      // Makes the outline provider rebuild the rounded rect for the new size.
      v.invalidateOutline();
    };
    ROUND_LISTENERS.put(view, listener);
    view.addOnLayoutChangeListener(listener);
  }

  // ====== 布局参数 / 间距 ======

  public static void applyLayout(View v, JsonObject style, Context ctx) {
    // Layout params, with margins, weight and gravity, are set before the percent listeners are
    // bound. A bound listener on an attached view rewrites those params at once, and a later
    // setLayoutParams would put WRAP_CONTENT back. Padding, minimum sizes and alpha follow, and
    // the background is built last.
    if (style == null) {
      style = new JsonObject();
    }
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    boolean hasWidth = style.has("width");
    boolean hasHeight = style.has("height");
    Float widthPercent = parsePercent(style, "width");
    Float heightPercent = parsePercent(style, "height");
    // Square when width is a percent and height is absent or the same percent.
    boolean square = widthPercent != null
      && (!hasHeight
        || (heightPercent != null
          && Float.compare(heightPercent, widthPercent) == 0));

    // Percent sizes start as WRAP_CONTENT; the attach listeners set the real size.
    int width = widthPercent != null ? ViewGroup.LayoutParams.WRAP_CONTENT
      : hasWidth ? dimen(ctx, style, "width", ViewGroup.LayoutParams.MATCH_PARENT)
        : (lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT);
    // A square view keeps WRAP_CONTENT height here, because the width listener sets its height as
    // well.
    int height = square ? ViewGroup.LayoutParams.WRAP_CONTENT
      : (hasHeight
        ? dimen(ctx, style, "height", ViewGroup.LayoutParams.WRAP_CONTENT)
        : (lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));

    if (lp == null) {
      // A view without params gets LinearLayout params, so the weight and gravity below still
      // apply.
      lp = new LinearLayout.LayoutParams(width, height);
    } else {
      lp.width = width;
      lp.height = height;
    }
    applyMargin(lp, style, ctx);
    if (lp instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams llp =
        (LinearLayout.LayoutParams) lp;
      if (style.has("weight")) {
        // An unparsable weight becomes 0.
        llp.weight = num(style, "weight", 0f);
      }
      int g = childGravity(style);
      if (g != 0) {
        llp.gravity = g;
      }
    }
    v.setLayoutParams(lp);
    // Percent sizes are recomputed whenever the parent / host lays out.
    if (widthPercent != null) {
      bindPercentWidth(v, widthPercent, square);
    }
    // The width listener fully handles a square view, so no height listener is bound for it.
    if (heightPercent != null && !square) {
      bindPercentHeight(v, heightPercent);
    }
    applyPadding(v, style, ctx);
    if (style.has("minWidth")) {
      v.setMinimumWidth(dimen(ctx, style, "minWidth", 0));
    }
    if (style.has("minHeight")) {
      v.setMinimumHeight(dimen(ctx, style, "minHeight", 0));
    }

    if (style.has("opacity")) {
      // Clamped to 0..1, so 1.5 gives 1 and -0.2 gives 0.
      v.setAlpha(Math.max(0f, Math.min(1f, num(style, "opacity", 1f))));
    }

    // Background / radius / border
    String background = str(style, "background");
    // An absent radius gives -1, because scalar falls back to -1 and dp maps negatives to -1.
    int radius = dp(ctx, scalar(style, "radius", -1));
    float borderWidth = scalar(style, "borderWidth", -1);
    String borderColor = str(style, "borderColor");
    boolean hasBorder = borderWidth > 0 || !borderColor.isEmpty();
    // A view with no background, radius or border keeps its current background.
    if (background.isEmpty() && radius <= 0 && !hasBorder) {
      return;
    }
    GradientDrawable bg = new GradientDrawable();
    // With no background the fill starts transparent, and an unparsable color gives 0, which is
    // also transparent.
    int fill = color(background.isEmpty() ? "#00000000" : background, 0);
    float r = radius;
    // Without an explicit background / radius, keep those of the existing GradientDrawable.
    Drawable old = v.getBackground();
    // Restyling a view that already has a GradientDrawable keeps its fill and corner radius unless
    // new ones are given.
    if (old instanceof GradientDrawable) {
      GradientDrawable od = (GradientDrawable) old;
      if (background.isEmpty() && od.getColor() != null) {
        fill = od.getColor().getDefaultColor();
      }
      if (r <= 0) {
        r = od.getCornerRadius();
      }
    }
    bg.setColor(fill);
    if (r > 0) {
      bg.setCornerRadius(r);
    }
    if (hasBorder) {
      // A border color alone draws a 1 dp stroke, and a border width alone uses the theme primary
      // color. The stroke is at least 1 px.
      bg.setStroke(Math.max(1, dp(ctx, borderWidth > 0 ? borderWidth : 1)),
        color(borderColor.isEmpty() ? V2Theme.primaryHex(ctx) : borderColor, V2Theme.primary(ctx)));
    }
    // Clears any background tint so it does not recolor the new drawable.
    ViewCompat.setBackgroundTintList(v, null);
    v.setBackground(bg);
    // Outline clipping is bound only for rounded backgrounds, so the view's content follows the
    // same corners.
    if (r > 0) {
      bindRoundClip(v, bg, r);
    }
  }

  // ====== 文字样式 ======

  /** 按 sp 设置字号，非正数时不处理 */
  public static void textSizeSp(TextView view, float sp) {
    if (view == null || sp <= 0) {
      return;
    }
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
  }

  /**
   * Resizes only the hint by rebuilding it as a SpannableString with an AbsoluteSizeSpan in dip
   * units (the true flag), rounding sp to a whole number, so 13.6 becomes 14. Any spans on the old
   * hint are lost, and an empty hint is left as it is.
   */
  public static void applyHintSp(TextView view, float sp) {
    if (view == null || sp <= 0) {
      return;
    }
    CharSequence hint = view.getHint();
    if (hint == null || hint.length() == 0) {
      return;
    }
    android.text.SpannableString value = new android.text.SpannableString(hint.toString());
    value.setSpan(new android.text.style.AbsoluteSizeSpan(Math.round(sp), true),
      0, value.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    view.setHint(value);
  }



  public static void applyText(TextView view, JsonObject style) {
    // Uses scalar, so "14sp" and 14 give the same size; zero, negative or unparsable sizes keep
    // the current size.
    float fontSize = scalar(style, "fontSize", 0);
    if (fontSize > 0) {
      textSizeSp(view, fontSize);
    }
    String color = str(style, "color");
    if (!color.isEmpty()) {
      // An unparsable color falls back to black.
      view.setTextColor(color(color, Color.BLACK));
    }
    // Only the exact word "bold" changes the typeface; other weights leave it as it is.
    if ("bold".equals(str(style, "fontWeight"))) {
      view.setTypeface(Typeface.DEFAULT_BOLD);
    }
    // text.align: left/start, center, right/end
    // text.valign: top/start, center/middle, bottom/end
    String align = str(style, "align");
    String valign = str(style, "valign");
    if (valign.isEmpty()) {
      valign = str(style, "verticalAlign");
    }
    int horizontal = Gravity.START;
    if ("center".equals(align)) horizontal = Gravity.CENTER_HORIZONTAL;
    else if ("right".equals(align) || "end".equals(align)) horizontal = Gravity.END;
    int vertical = Gravity.TOP;
    // align center with no valign centers in both directions, so align "center" alone gives
    // CENTER_HORIZONTAL | CENTER_VERTICAL, while align "right" alone gives END | TOP.
    if ("center".equals(valign) || "middle".equals(valign)
      || ("center".equals(align) && valign.isEmpty())) {
      vertical = Gravity.CENTER_VERTICAL;
    } else if ("bottom".equals(valign) || "end".equals(valign)) {
      vertical = Gravity.BOTTOM;
    }
    // Gravity is set only when align or valign is given, so the view keeps its default gravity
    // otherwise.
    if (!align.isEmpty() || !valign.isEmpty()) {
      view.setGravity(horizontal | vertical);
    }
    // lines / maxLines: limit line count and ellipsize at the end.
    float lines = scalar(style, "lines", 0);
    if (lines <= 0) {
      lines = scalar(style, "maxLines", 0);
    }
    if (lines > 0) {
      // lines takes precedence over maxLines. A value of 2.6 rounds to 3, and values below 0.5 are
      // raised to 1.
      view.setMaxLines(Math.max(1, Math.round(lines)));
      view.setEllipsize(TextUtils.TruncateAt.END);
    }
  }

  // ====== 交互效果 ======

  /** 给控件添加 ripple 前景，不改动原背景。 */
  public static void applyRipple(View view, int rippleColor, float radius) {
    if (view == null) return;
    // The mask only defines the ripple's shape and corners, while the visible color comes from
    // rippleColor. setForeground replaces any existing foreground.
    GradientDrawable mask = new GradientDrawable();
    mask.setColor(Color.WHITE);
    if (radius > 0) mask.setCornerRadius(radius);
    view.setForeground(new RippleDrawable(
      android.content.res.ColorStateList.valueOf(rippleColor), null, mask));
  }

  /**
   * 复制样式并使宽高相同：缺 width 时取 height，两者都缺时为 50%，
   * 最后 height 取 width 的值。
   */
  public static JsonObject squareSize(JsonObject style) {
    // Example: width 30 with height 60 gives 30 by 30 because width wins, and a style with neither
    // key gives "50%" for both.
    JsonObject out = style == null ? new JsonObject() : style.deepCopy();
    if (!out.has("width") && out.has("height")) {
      out.add("width", out.get("height"));
    }
    if (!out.has("width")) {
      out.addProperty("width", "50%");
    }
    out.add("height", out.get("width"));
    return out;
  }
}
