/*
 * Builds and re-binds small icon ImageViews from drawable resources, tinting each with SRC_IN so
 * the whole drawable takes one color. Factory methods go through view, which sizes a square view
 * and calls bind; bind sets image and tint and also resets existing views. color picks the tint
 * from a JSON node, and chevrons are one drawable turned by 0, 90 or 180 degrees.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.R;

/** drawable 图标 ImageView 构建 + 染色；按约定 iconColor / color 染色。 */
final class V2Icons {

    private V2Icons() {}

    static final int TEAL = Color.parseColor("#006A65");
    static final int MUTED = Color.parseColor("#6F7978");
    static final int PICK = Color.parseColor("#9AA8A6");
    static final int STAR = Color.parseColor("#E6A817");
    static final int NOTICE = Color.parseColor("#B25E09");
    
    /**
     * Rotation values in degrees, passed straight to setRotation.
     */
    static final int CHEVRON_RIGHT = 0;
    static final int CHEVRON_DOWN = 90;
    static final int CHEVRON_LEFT = 180;

    /** 给已有 ImageView 绑定图标 + 染色（重置用）。 */
    public static void bind(ImageView v, int resId, int color) {
        if (v == null) return;
        v.setImageResource(resId);
        tint(v, color);
    }

    /** 星标：按 on 切换实心 / 空心。 */
    public static void star(ImageView v, boolean on, int color) {
        // Same as setStar.
        setStar(v, on, color);
    }

    public static void setStar(ImageView v, boolean on, int color) {
        bind(v, on ? R.drawable.v2_ic_star : R.drawable.v2_ic_star_outline, color);
    }

    /** 复位箭头：展开时旋转 90 度。 */
    public static void setChevron(ImageView v, boolean expanded, int color) {
        bind(v, R.drawable.v2_ic_chevron, color);
        // bind already ignores null, but setRotation below would not.
        if (v == null) return;
        
        // Rotation is always set, so a reused view loses any earlier angle.
        v.setRotation(expanded ? 90 : 0);
    }

    /** 新建星标图标。 */
    public static ImageView star(Context ctx, boolean on, int color, int size) {
        return view(ctx, on ? R.drawable.v2_ic_star : R.drawable.v2_ic_star_outline, color, size);
    }

    /** 箭头图标，按给定角度旋转。 */
    public static ImageView chevron(Context ctx, int color, int size, int rotation) {
        ImageView v = view(ctx, R.drawable.v2_ic_chevron, color, size);
        v.setRotation(rotation);
        return v;
    }

    /** 箭头：down 为 true 向下 90 度，否则向右 0 度 */
    public static ImageView chevron(Context ctx, int color, int size, boolean right) {
        // true selects CHEVRON_DOWN (90 degrees) and false CHEVRON_RIGHT (0 degrees).
        return chevron(ctx, color, size, right ? CHEVRON_DOWN : CHEVRON_RIGHT);
    }

    /** 箭头：向左 180 度 */
    public static ImageView chevronLeft(Context ctx, int color, int size) {
        return chevron(ctx, color, size, CHEVRON_LEFT);
    }

    /** 关闭按钮用。 */
    public static ImageView close(Context ctx, int color, int size) {
        return view(ctx, R.drawable.v2_ic_close, color, size);
    }

    public static ImageView exclaim(Context ctx, int color, int size) {
        return view(ctx, R.drawable.v2_ic_exclaim, color, size);
    }

    public static ImageView minus(Context ctx, int color, int size) {
        return view(ctx, R.drawable.v2_ic_minus, color, size);
    }

    public static ImageView plus(Context ctx, int color, int size) {
        return view(ctx, R.drawable.v2_ic_plus, color, size);
    }

    /** 取色顺序：style.color > iconColor > color > fallback。 */
    public static int color(JsonObject n, int fb) {
        // A null node skips the lookups and returns the fallback directly.
        if (n == null) return fb;
        String c = V2Style.str(V2Style.of(n), "color");
        // Each next key is tried only while the string found so far is empty; the final string is
        // parsed by V2Style.color with fb as fallback.
        if (c.isEmpty()) c = V2Style.str(n, "iconColor");
        if (c.isEmpty()) c = V2Style.str(n, "color");
        return V2Style.color(c, fb);
    }

    /** 取节点图标色，同 color。 */
    public static int colorOf(JsonObject n, int fb) {
        return color(n, fb);
    }

    /** 新建方形图标 ImageView（边长 size dp），不参与无障碍朗读。 */
    public static ImageView view(Context ctx, int resId, int color, int size) {
        ImageView v = new ImageView(ctx);
        // size is in dp and becomes both width and height in pixels.
        int px = ScriptUtils.dpToPx(ctx, size);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(px, px);
        v.setLayoutParams(lp);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setAdjustViewBounds(true);
        bind(v, resId, color);
        
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so the icon is skipped by screen readers.
        v.setImportantForAccessibility(2);
        return v;
    }

    /** 染色。 */
    public static void tint(ImageView v, int color) {
        if (v == null) return;
        // SRC_IN keeps the drawable's alpha shape and fills every visible pixel with the color.
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
