/*
 * Keeps one static bottom-bar state and repaints a BottomNavigationView from it: the page's tabBar
 * config, overlaid with runtime bar patches (MIRROR) and per-index item patches. setStyle,
 * setItem, setBar and restore hop to the main thread, change that state, then call apply. apply
 * re-tints, retitles, re-badges and shows or hides the existing menu items without rebuilding
 * them; only fill rebuilds a menu. bind must run for the root page first, because rootView is what
 * restore returns to. setBar can install a substitute item list, which on a PageActivity goes on
 * an overlay bar whose taps only toast.
 */
package top.ralravex.script.v2;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.project.json.RalravexScriptJsonBottomMenu;

/**
 * V2 底栏管理。当前实时底栏即 {@link #liveView}，由 {@link #apply} 根据 {@link #MIRROR} 与 {@link #ITEM_PATCHES} 重算后刷新。
 * 状态只存：
 * <ul>
 *   <li>{@link #MIRROR}：底栏样式补丁（tabBar 字段）；{@link #ITEM_PATCHES}：按项索引的样式补丁。</li>
 *   <li>{@link #liveMenus}：当前显示菜单；null=宿主项</li>
 * </ul>
 * 覆盖页离开时由 {@link #detach} 调用 {@link #restore()}，复位到根页底栏。
 */
public final class V2TabBar {

    /**
     * Keys here overwrite same-named tabBar config keys in mergedStyle. They accumulate across
     * setStyle calls until bind, install or resetToRoot empties the object.
     */
    private static final JsonObject MIRROR = new JsonObject();          // 底栏样式补丁（tabBar 字段）
    /**
     * Keyed by menu position, not by item id. A patch therefore sticks to whatever item sits at
     * that index after the menu list changes, unless it is cleared.
     */
    private static final Map<Integer, JsonObject> ITEM_PATCHES = new HashMap<>(); // setItem(index,…) 补丁
    /** 当前实时底栏（真实生效对象；含最终层） */
    private static WeakReference<BottomNavigationView> liveView = new WeakReference<>(null);
    /** 首个（根页）底栏，切回时用 */
    private static WeakReference<BottomNavigationView> rootView = new WeakReference<>(null);
    /**
     * Set only when install runs inside a PageActivity. detach uses it to tell whether the leaving
     * activity owns the overlay, and resetToRoot uses it to decide whether to clear and hide that
     * bar or to refill the host bar.
     */
    private static WeakReference<BottomNavigationView> overlayView = new WeakReference<>(null);
    /**
     * -1 means nothing is waiting. Any other value is a menu index that applyPendingSelect will
     * select once the fragment state allows it.
     */
    private static int pendingSelect = -1;
    /** 当前页项：非空=覆盖显示（含最终层过渡）；null=宿主项。 */
    private static List<RalravexScriptJsonBottomMenu> liveMenus;
    /**
     * Config of the last applied or installed page. The patch methods and resetToRoot do nothing
     * while it is null, so some apply, bind or install call must come first.
     */
    private static RalravexScriptJson liveInfo;

    /**
     * Static holder only, never instantiated.
     */
    private V2TabBar() {}

    /** V2 装载页：宿主底栏绝对钉定（只隐藏，绝不重排/重建 menu）。 */
    public static void apply(Context context, BottomNavigationView bottomNavigation, RalravexScriptJson info) {
        // The early return also skips updating liveView and liveInfo, so a null call leaves the
        // previous bar as the patch target.
        if (bottomNavigation == null || info == null) return;
        liveView = new WeakReference<>(bottomNavigation);
        liveInfo = info;
        pin(bottomNavigation);
        // A deep copy of the config with MIRROR on top, so merging never writes runtime keys into
        // the page's own tabBar object.
        JsonObject style = mergedStyle(info);
        String unselectedText = resolveTextColor(style, false);
        String selectedText = resolveTextColor(style, true);
        JsonObject tabBar = of(info);
        // The raw config tabBar is passed alongside MIRROR so that a patch setting only text
        // colors does not drag the icons along; see resolveIconColor.
        String iconNormal = resolveIconColor(style, MIRROR, tabBar, false);
        String iconSelected = resolveIconColor(style, MIRROR, tabBar, true);
        // Keys are tried in order. For example, {"backgroundColor":"#000"} gives "#000", and a
        // style with neither key gives white.
        String background = first(style, "#FFFFFF", "background", "backgroundColor");
        String border = first(style, "#EEEEEE", "borderColor", "border");
        ColorStateList textColors = colorStates(selectedText, unselectedText);
        ColorStateList iconColors = colorStates(iconSelected, iconNormal);
        List<RalravexScriptJsonBottomMenu> menus = menus();
        if (menus == null) menus = Collections.emptyList();
        Menu menu = bottomNavigation.getMenu();
        // Items beyond the shorter of the two lists are left exactly as they were. Example: 4
        // configured entries on a 5-item menu leave the fifth item untouched.
        int count = Math.min(menus.size(), menu.size());
        boolean stateIcons = false;
        // The decision is all-or-nothing for the bar. If any single item has a selected icon from
        // config or patch, no icon is tinted, so the supplied selected and normal images keep
        // their own colors.
        for (int i = 0; i < count; i++) {
            RalravexScriptJsonBottomMenu source = menus.get(i);
            JsonObject patch = ITEM_PATCHES.get(i);
            if (!source.getSelectedIcon().isEmpty() || (patch != null && !V2Style.str(patch, "selectedIcon").isEmpty())) {
                stateIcons = true;
            }
        }
        String name = info.getName();
        for (int i = 0; i < count; i++) {
            RalravexScriptJsonBottomMenu source = menus.get(i);
            MenuItem item = menu.getItem(i);
            JsonObject patch = ITEM_PATCHES.get(i);
            Drawable icon = stateIcon(context, source, patch);
            if (icon != null) {
                // The tint is applied per drawable as well as through setItemIconTintList, so
                // icons loaded here follow the same checked/unchecked colors.
                if (!stateIcons) icon = tinted(icon, iconColors);
                item.setIcon(icon);
            }
            String title = patchTitle(source, patch);
            // An empty title leaves the item's current title in place rather than blanking it.
            // "{NAME}" is replaced with the page name, e.g. "{NAME} Home" with name "Demo" becomes
            // "Demo Home".
            if (!title.isEmpty()) item.setTitle(title.replace("{NAME}", name));
            item.setVisible(!itemHidden(patch));
            // Badges are looked up by item id. An empty result from badgeText removes any existing
            // badge on that item.
            paintBadge(bottomNavigation, item.getItemId(), badgeText(source.getBadge(), patch));
        }
        bottomNavigation.setItemTextColor(textColors);
        // A null tint list lets state-list icons show their own pixels. Otherwise both states get
        // the resolved icon colors.
        bottomNavigation.setItemIconTintList(stateIcons ? null : iconColors);
        GradientDrawable barBackground = new GradientDrawable();
        barBackground.setColor(V2Style.color(background, Color.WHITE));
        // Keeps the stroke at least 1 px. If dpToPx returns 3 for 1 dp, the width is 3 / 2 + 1 = 2
        // px.
        int borderWidth = Math.max(1, ScriptUtils.dpToPx(context, 1) / 2 + 1);
        barBackground.setStroke(borderWidth, V2Style.color(border, Color.parseColor("#EEEEEE")));
        bottomNavigation.setBackground(barBackground);
        bottomNavigation.setElevation(0f);
        ViewParent parent = bottomNavigation.getParent();
        View barParent = parent instanceof View ? (View) parent : null;
        // Only a LinearLayout parent is repainted, so the area around the bar matches its
        // background there; other parents keep their own color.
        if (barParent instanceof LinearLayout) barParent.setBackgroundColor(V2Style.color(background, Color.WHITE));
        // A "hidden" key in the runtime patch overrides the configured flag; JSON null counts as
        // absent. A bar with no items stays gone.
        bottomNavigation.setVisibility(bool(MIRROR,"hidden",info.getBottomMenusHidden()) || menu.size() == 0 ? View.GONE : View.VISIBLE);
        float fontSize = fontSizeSp(style);
        if (fontSize > 0f) {
            // Posted so that it runs after the bar has laid out its item views. Otherwise
            // applyLabelSize could find no TextViews to resize.
            bottomNavigation.post(() -> applyLabelSize(bottomNavigation, fontSize));
        }
    }

    /** 绑定根页底栏：清空样式补丁与覆盖菜单后重新应用。 */
    public static void bind(Context context, BottomNavigationView bottomNavigation, RalravexScriptJson info) {
        // Emptied in place because MIRROR is a final shared object. A root bind must not inherit
        // style or item patches left by a previous page.
        MIRROR.entrySet().clear();
        ITEM_PATCHES.clear();
        liveMenus = null;
        overlayView = new WeakReference<>(null);
        rootView = new WeakReference<>(bottomNavigation);
        apply(context, bottomNavigation, info);
    }

    /**
     * Returns the fallback when the patch is null, lacks the key or holds JSON null. Any other
     * value is judged by V2Expr.isTruthy.
     */
    private static boolean bool(JsonObject patch, String key, boolean fallback) {
        return (patch != null && patch.has(key) && !patch.get(key).isJsonNull()) ? V2Expr.isTruthy(patch.get(key)) : fallback;
    }
    /**
     * Both a missing key and an empty string give the fallback, because V2Style.str result
     * emptiness is the only test.
     */
    public static String color(JsonObject patch, String key, String fallback) {
        if (patch == null) return fallback;
        String value = V2Style.str(patch, key);
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Selected color keys are tried in order before falling back to the theme primary. Unselected
     * text reads only "color", with a fixed grey fallback.
     */
    public static String resolveTextColor(JsonObject patch, boolean selected) {
        return selected
                ? first(patch, V2Theme.primaryHex(), "selectedColor", "activeColor", "colorSelected")
                : first(patch, "#6F7978", "color");
    }

    /**
     * The checked entry must come before the empty state set, because ColorStateList returns the
     * first matching entry and the empty set matches every state.
     */
    private static ColorStateList colorStates(String selected, String normal) {
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{V2Style.color(selected, V2Theme.primary()), V2Style.color(normal, Color.parseColor("#6F7978"))});
    }

    /**
     * A window.tabBar object wins over the top-level tabBar. The returned object may be the
     * config's own instance, so callers that change it must copy it first, as mergedStyle does.
     */
    public static JsonObject of(RalravexScriptJson info) {
        if (info == null) return new JsonObject();
        JsonObject window = info.getWindow();
        if (window != null && window.has("tabBar") && window.get("tabBar").isJsonObject())
            return window.getAsJsonObject("tabBar");
        return info.getTabBar();
    }
    public static void onHostResumed() { applyPendingSelect(); }

    /**
     * When the activity's fragment manager reports isStateSaved(), the selection stays pending and is retried
     * by onHostResumed. The index is checked against the current menu size and cleared before
     * selecting, so a listener that calls select again starts from -1.
     */
    private static void applyPendingSelect() { if (pendingSelect < 0) return; BottomNavigationView b = rootView.get(); if (b == null)b = liveView.get(); if (b == null || pendingSelect >= b.getMenu().size()) return; Activity a = V2PageBinder.activityOf(b.getContext()); if (a instanceof FragmentActivity && ((FragmentActivity)a).getSupportFragmentManager().isStateSaved()) return; int i = pendingSelect;pendingSelect = -1; b.setSelectedItemId(b.getMenu().getItem(i).getItemId()); }
    /**
     * The patch is located by its "index" or "page" field against the currently shown list, so an
     * overlay list is matched by its own pages. Its keys are merged over earlier patches for that
     * index, and the whole bar is reapplied. An unmatched patch is dropped.
     */
    static void mergeItemPatch(JsonObject patch) { BottomNavigationView b = liveView.get(); if (b == null || liveInfo == null || patch == null) return; int i = itemIndex(menus(), patch); if (i < 0) return; JsonObject old = ITEM_PATCHES.get(i); if (old == null) { old = new JsonObject(); ITEM_PATCHES.put(i, old); } mergeInto(old, patch); apply(b.getContext(), b, liveInfo); }
    /**
     * A "badge" key in the patch replaces the configured badge even when it is empty. After
     * trimming, "", "0" and "false" all mean no badge. Example: raw " 5 " with no patch gives "5",
     * while raw "0" gives "".
     */
    public static String badgeText(String raw, JsonObject patch) { String s = raw == null ? "" : raw; if (patch != null && patch.has("badge")) s = V2Expr.stringify(patch.get("badge")); s = s == null ? "" : s.trim(); return s.isEmpty() || "0".equals(s) || "false".equals(s) ? "" : s; }

    /**
     * A PageActivity always uses its runtime bar. Other activities try the window tab bar, then
     * the nav view, and a view of any other type yields null. onMain runs the task inline when
     * already on the main looper and posts it otherwise.
     */
    private static BottomNavigationView barOf(Activity a) { if (a instanceof PageActivity) return a.findViewById(R.id.runtime_bottom); View b = a.findViewById(R.id.window_tab_bar); if (b == null) b = a.findViewById(R.id.nav_view); return b instanceof BottomNavigationView ? (BottomNavigationView) b : null; } private static void onMain(Runnable r) { Looper m = Looper.getMainLooper(); if (m != null && Looper.myLooper() != m) new Handler(m).post(r); else r.run(); }

    /** 有文字时按菜单项 id 取得或创建角标并挂到对应项上，否则移除该项角标。 */
    private static void paintBadge(BottomNavigationView bottomNavigation, int id, String text) {
        // Numeric text goes through setNumber, so the badge applies its own count formatting.
        // Other text, such as "new", is shown verbatim. Any exception leaves the badge unchanged.
        if (text != null && !text.isEmpty()) {
            try {
                BadgeDrawable badge = bottomNavigation.getOrCreateBadge(id);
                badge.setVisible(true); badge.setBackgroundColor(Color.parseColor("#B42318")); badge.setBadgeTextColor(Color.WHITE);
                try { badge.setNumber(Integer.parseInt(text)); } catch (Exception ignored) { badge.setText(text); }
            } catch (Exception ignored) { }
            return;
        }
        bottomNavigation.removeBadge(id);
    }
    /**
     * Restores only when the given activity owns the overlay bar's context. Leaving an unrelated
     * page, or calling this when no overlay is active, changes nothing.
     */
    public static void detach(Activity a) { BottomNavigationView b = overlayView.get(); if (a != null && b != null) { Context ctx = b.getContext(); if (a == ctx || a == V2PageBinder.activityOf(ctx)) restore(); } }
    /**
     * The overlay bar loses its listener and items and is hidden; a host bar that took the items
     * itself gets the configured items back. Patches are cleared before
     * apply, so the root bar shows pure config styles. liveView becomes the same reference as
     * rootView.
     */
    static void resetToRoot() { BottomNavigationView old = overlayView.get(); if (old != null) { old.setOnItemSelectedListener(null); old.getMenu().clear(); old.setVisibility(View.GONE); } else if (liveMenus != null && liveInfo != null) fill(liveView.get(), liveInfo.getButtonMenus(), liveInfo); overlayView = new WeakReference<>(null); liveMenus = null; MIRROR.entrySet().clear(); ITEM_PATCHES.clear(); BottomNavigationView root = rootView.get(); liveView = rootView; if (root != null && liveInfo != null) apply(root.getContext(), root, liveInfo); }
    /**
     * Style patches accumulate in MIRROR, with later keys overwriting earlier ones, and each call
     * repaints the whole bar from the merged result.
     */
    static void applyStylePatch(JsonObject patch) { BottomNavigationView b = liveView.get(); if (b == null || liveInfo == null || patch == null) return; mergeInto(MIRROR, patch); apply(b.getContext(), b, liveInfo); }

    /**
     * Unlike apply, this discards and rebuilds the menu. Titles and icons come straight from the
     * entries, and styling is left to the apply that follows.
     */
    private static void fill(BottomNavigationView bottomNavigation, List<RalravexScriptJsonBottomMenu> menus, RalravexScriptJson info) {
        if (bottomNavigation == null) return;
        pin(bottomNavigation);
        bottomNavigation.getMenu().clear();
        // An empty or null list hides the bar after clearing it, so no stale items remain.
        if (menus == null || menus.isEmpty()) { bottomNavigation.setVisibility(View.GONE); return; }
        String name = info == null ? "" : info.getName();
        // BottomNavigationView accepts a limited number of items, so anything past the fifth entry
        // is dropped instead of added.
        int n = Math.min(menus.size(), 5);
        for (int i = 0; i < n; i++) {
            RalravexScriptJsonBottomMenu source = menus.get(i);
            String title = source.getTitle().replace("{NAME}", name);
            // The item id and order both equal the list index. That lets select, badges and
            // toastOverlay map a clicked item back to its entry position.
            MenuItem item = bottomNavigation.getMenu().add(0, i, i, title);
            Drawable icon = icon(bottomNavigation.getContext(), source.getIcon());
            if (icon != null) item.setIcon(icon);
        }
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * Public entry point that shares the 24-size loading used for every bar icon here.
     */
    public static Drawable icon(Context context, String name) { return loadIcon(context, name); }
    private static Drawable loadIcon(Context context, String name) { return V2Drawables.load(context, name, 24); }
    /**
     * Non-empty patch names replace the configured ones. If only one of the two images loads, it
     * is used for both states. Otherwise a StateListDrawable is built with the checked image
     * listed first, since the empty state set would match everything.
     */
    private static Drawable stateIcon(Context context, RalravexScriptJsonBottomMenu source, JsonObject patch) { String normal = source == null ? "" : source.getIcon(); String selected = source == null ? "" : source.getSelectedIcon(); if (patch != null) { String patchNormal = V2Style.str(patch,"icon"); String patchSelected = V2Style.str(patch,"selectedIcon"); if (!patchNormal.isEmpty()) normal = patchNormal; if (!patchSelected.isEmpty()) selected = patchSelected; } Drawable normalIcon = loadIcon(context, normal); Drawable selectedIcon = loadIcon(context, selected); if (normalIcon == null) return selectedIcon; if (selectedIcon == null) return normalIcon; StateListDrawable state = new StateListDrawable(); state.addState(new int[]{android.R.attr.state_checked}, selectedIcon); state.addState(new int[]{}, normalIcon); return state; }
    /**
     * mutate() gives this drawable its own state, so tinting it does not recolor other users of
     * the same loaded resource. SRC_IN keeps the icon's shape and replaces its color.
     */
    private static Drawable tinted(Drawable drawable, ColorStateList colors) { if (drawable == null || colors == null) return drawable; drawable = drawable.mutate(); drawable.setTintList(colors); drawable.setTintMode(PorterDuff.Mode.SRC_IN); return drawable; }
    /**
     * Returns the first key holding a non-empty string, in the order given. For example, keys
     * ("selectedColor", "activeColor") with only activeColor set return activeColor's value.
     */
    private static String first(JsonObject patch, String fallback, String... keys) { if (patch != null) for (String key : keys) { String value = V2Style.str(patch, key); if (!value.isEmpty()) return value; } return fallback; }
    /**
     * A key holding JSON null or an empty string does not count as present.
     */
    private static boolean hasAny(JsonObject patch, String... keys) { if (patch == null) return false; for (String key : keys) if (patch.has(key) && !patch.get(key).isJsonNull() && !V2Style.str(patch,key).isEmpty()) return true; return false; }
    /**
     * The unit suffix is stripped and the number is always used as sp. For example, "14px" becomes
     * 14 sp. Unparseable or missing values give 0, which apply treats as no override.
     */
    private static float fontSizeSp(JsonObject patch) { String raw = first(patch,"","fontSize","textSize");if (raw.isEmpty()) return 0; try { return Float.parseFloat(raw.replace("sp","").replace("px","").trim());} catch (Exception ignored){return 0;} }
    /**
     * Walks the whole subtree and resizes every TextView, since the bar's label views are not
     * reached by a direct field.
     */
    static void applyLabelSize(View view, float sp){if(view instanceof TextView)((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP,sp);if(view instanceof ViewGroup){ViewGroup g=(ViewGroup)view;for(int i=0;i<g.getChildCount();i++)applyLabelSize(g.getChildAt(i),sp);}}
    /**
     * A patch "title" key wins even when empty. apply then skips setTitle, so the item keeps its
     * previous title instead of falling back to config.
     */
    private static String patchTitle(RalravexScriptJsonBottomMenu source, JsonObject patch) { if (patch != null && patch.has("title")) return V2Style.str(patch,"title"); return source == null ? "" : source.getTitle(); }
    public static boolean itemHidden(JsonObject patch) { return bool(patch, "hidden", false); }
    /**
     * An in-range numeric index wins; an out-of-range or non-integer value falls back to page
     * matching. Pages are normalized, then compared whole, by the patch against the entry's last
     * segment, or last segment to last segment. Example: "home" matches "/pages/home/page.json",
     * because lastSeg("pages/home") is "home".
     */
    public static int itemIndex(List<RalravexScriptJsonBottomMenu> menus, JsonObject patch) { if (menus == null || patch == null) return -1; if (patch.has("index") && patch.get("index").isJsonPrimitive()) { try { int index = patch.get("index").getAsInt(); if (index >= 0 && index < menus.size()) return index; } catch (Exception ignored) { } } String targetPage = normalizePage(V2Style.str(patch, "page")); if (targetPage.isEmpty()) return -1; for (int i = 0; i < menus.size(); i++) { String page = normalizePage(menus.get(i).getPage()); if (targetPage.equals(page) || targetPage.equals(lastSeg(page)) || lastSeg(targetPage).equals(lastSeg(page))) return i; } return -1; }
    /**
     * Merging is by top-level key only. A nested object in the source replaces the target's
     * wholesale, and values are deep-copied so later edits to the source do not leak into stored
     * patches.
     */
    public static void mergeInto(JsonObject target, JsonObject source) { if (target == null || source == null)return; for (Map.Entry<String,JsonElement> e : source.entrySet()) target.add(e.getKey(), e.getValue() == null ? null : e.getValue().deepCopy()); }
    /**
     * menus() prefers the installed overlay list, then the config list, and never returns null.
     * setStyle and setItem only marshal onto the main thread; the merge and repaint happen there.
     */
    private static JsonObject mergedStyle(RalravexScriptJson info) { JsonObject out = of(info).deepCopy(); mergeInto(out, MIRROR);return out; } private static String lastSeg(String value) { int slash = value.lastIndexOf('/'); return slash < 0 ? value : value.substring(slash + 1); } private static List<RalravexScriptJsonBottomMenu> menus() { return liveMenus != null ? liveMenus : (liveInfo != null && liveInfo.getButtonMenus() != null ? liveInfo.getButtonMenus() : Collections.<RalravexScriptJsonBottomMenu>emptyList()); } public static void setStyle(JsonObject patch) { onMain(() -> applyStylePatch(patch)); } public static void setItem(JsonObject patch) { onMain(() -> mergeItemPatch(patch)); }

    /**
     * The index is resolved against the configured host items and the root bar is preferred, so
     * this always targets the root navigation. true means the selection was accepted, even if it
     * is still pending until the host resumes.
     */
    public static boolean select(JsonObject target) { BottomNavigationView b = rootView.get(); if (b == null)b = liveView.get(); if (b == null || liveInfo == null || target == null)return false; int i = itemIndex(liveInfo.getButtonMenus(), target); if(i < 0 || i >= b.getMenu().size())return false; pendingSelect = i;applyPendingSelect();return true; }

    /**
     * Input that isRestore rejects restores the root bar. An array installs its items with no bar
     * styling, while an object installs its "items" and uses its remaining keys as bar style.
     */
    public static void setBar(Context hostContext, JsonElement items) { onMain(() -> { if (isRestore(items)) { restore(); return; } List<RalravexScriptJsonBottomMenu> parsed = parseItems(items); if (parsed == null) { restore(); return; } install(hostContext, parsed, items != null && items.isJsonObject() ? items.getAsJsonObject() : new JsonObject()); }); }
    /**
     * Requires an activity, a config (loaded from the project if none is live yet) and a bar,
     * returning quietly otherwise. Old patches are dropped and the style minus "items" becomes
     * MIRROR. fill rebuilds the menu before apply styles it. On a PageActivity, taps only toast,
     * and returning true still lets the tapped item show as selected.
     */
    private static void install(Context hostContext, List<RalravexScriptJsonBottomMenu> items, JsonObject style) { Activity activity = V2PageBinder.activityOf(hostContext); if (activity == null) return; if (liveInfo == null) liveInfo = Project.info(activity); if (liveInfo == null) return; BottomNavigationView bar = barOf(activity); if (bar == null) return; ITEM_PATCHES.clear(); MIRROR.entrySet().clear(); if (style != null) { JsonObject barPatch = style.deepCopy(); barPatch.remove("items"); mergeInto(MIRROR, barPatch); } liveMenus = new ArrayList<>(items); if (activity instanceof PageActivity) overlayView = new WeakReference<>(bar); liveView = new WeakReference<>(bar); fill(bar, liveMenus, liveInfo); apply(bar.getContext(), bar, liveInfo); if (activity instanceof PageActivity) { bar.setOnItemSelectedListener(item -> { toastOverlay(bar, item);return true; }); bar.setOnItemReselectedListener(item -> toastOverlay(bar, item)); } }
    /**
     * The fallback label is used when the tapped item's title is blank.
     */
    static void toastOverlay(BottomNavigationView b, MenuItem item) { if (b == null || item == null) return; CharSequence title = item.getTitle(); String text = title == null ? "" : title.toString().trim(); Toast.makeText(b.getContext(), (text.isEmpty() ? "演示底栏" : text) + "（演示底栏，不会跳转）", Toast.LENGTH_SHORT).show(); }
    /**
     * Always marshalled to the main thread, because resetToRoot touches views.
     */
    public static void restore() { onMain(() -> resetToRoot()); }
    /**
     * Only an array, or an object with an "items" key, counts as a new bar. An empty array
     * therefore installs nothing, and fill then hides the bar.
     */
    public static boolean isRestore(JsonElement bar) { return bar == null || bar.isJsonNull() || (!bar.isJsonArray() && (!bar.isJsonObject() || !bar.getAsJsonObject().has("items"))); }
    /**
     * Entries that are not JSON objects are skipped, so [1, {"title":"A"}] yields one item. null
     * means there is no item array, which setBar treats as restore.
     */
    public static List<RalravexScriptJsonBottomMenu> parseItems(JsonElement bar) { if (bar == null || bar.isJsonNull()) return null; JsonArray items = bar.isJsonArray() ? bar.getAsJsonArray() : bar.isJsonObject() && bar.getAsJsonObject().get("items") != null && bar.getAsJsonObject().get("items").isJsonArray() ? bar.getAsJsonObject().get("items").getAsJsonArray() : null; if (items == null) return null; Gson gson = new Gson(); List<RalravexScriptJsonBottomMenu> result = new ArrayList<>(); for (JsonElement e : items) if (e != null && e.isJsonObject()) { RalravexScriptJsonBottomMenu menu = gson.fromJson(e, RalravexScriptJsonBottomMenu.class); if (menu != null)  result.add(menu);}return result; }

    /**
     * Example: "\pages\me\page.json" becomes "pages/me". Backslashes turn into slashes, a trailing
     * "/page.json" is cut, trailing slashes go, and one leading slash is removed.
     */
    public static String normalizePage(String page) { String out = page == null ? "" : page.replace('\\', '/').trim(); if (out.endsWith("/page.json")) out = out.substring(0, out.length() - "/page.json".length()); while (out.endsWith("/")) out = out.substring(0, out.length() - 1); return out.startsWith("/") ? out.substring(1) : out; }
    /**
     * Skips bars not attached to a window. The bar is hidden only if it was visible, and only a
     * bar hidden this way is shown again. The flag is shared by all bars, so it tracks whichever
     * bar last hid.
     */
    static void refreshImeVisibility(BottomNavigationView bar) {if (!bar.isAttachedToWindow()) return;syncImeVisibility(bar, V2Focus.keyboardHeightPx(bar) > 0); } private static void syncImeVisibility(BottomNavigationView bar, boolean visible) { if(bar == null)return;if (visible) { if(bar.getVisibility() == View.VISIBLE){bar.setVisibility(View.GONE);barHiddenForIme = true;} return; } if (barHiddenForIme) { bar.setVisibility(View.VISIBLE);barHiddenForIme = false; } }
    /**
     * Forces always-labelled items without horizontal shift or active indicator, so apply's
     * styling is all that changes the bar's look. It also starts keyboard watching the first time
     * a bar passes through here.
     */
    public static void pin(BottomNavigationView b) {if (b == null)return;b.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);b.setItemHorizontalTranslationEnabled(false);b.setItemActiveIndicatorEnabled(false);watchIme(b); } /** 软键盘弹出时隐藏可见的底栏，收起后恢复显示。 */
    /**
     * The flag is static and shared by every bar. The tag marks bars already watched, and the
     * WeakHashMap holds one layout listener per bar without keeping the bar alive.
     */
    private static boolean barHiddenForIme = false; private static final Object IME_WATCH_TAG = new Object(); private static final WeakHashMap<BottomNavigationView, ViewTreeObserver.OnGlobalLayoutListener> IME_LISTENERS = new WeakHashMap<>();
    /**
     * The tag check stops a second registration on the same bar. On attach, the listener is
     * removed and re-added so the new tree has it exactly once. On detach it is dropped with the
     * attach listener, and the shared hidden flag is reset.
     */
    private static void watchIme(final BottomNavigationView bar) {if (bar == null||IME_WATCH_TAG.equals(bar.getTag()))return;bar.setTag(IME_WATCH_TAG);ViewTreeObserver.OnGlobalLayoutListener old = IME_LISTENERS.remove(bar);if (old != null) {ViewTreeObserver tree = bar.getViewTreeObserver();if (tree.isAlive())tree.removeOnGlobalLayoutListener(old);}ViewTreeObserver.OnGlobalLayoutListener listener = () -> refreshImeVisibility(bar);IME_LISTENERS.put(bar, listener);bar.getViewTreeObserver().addOnGlobalLayoutListener(listener);bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {@Override public void onViewAttachedToWindow(View v) {ViewTreeObserver tree = v.getViewTreeObserver();ViewTreeObserver.OnGlobalLayoutListener current = IME_LISTENERS.get(bar);if (tree.isAlive() && current != null) {tree.removeOnGlobalLayoutListener(current);tree.addOnGlobalLayoutListener(current);}}@Override public void onViewDetachedFromWindow(View v) {ViewTreeObserver.OnGlobalLayoutListener current = IME_LISTENERS.remove(bar);ViewTreeObserver tree = v.getViewTreeObserver();if (current != null && tree.isAlive())tree.removeOnGlobalLayoutListener(current);v.removeOnAttachStateChangeListener(this);if (barHiddenForIme)barHiddenForIme = false;}});}
    /**
     * With no mirror, icons fall back directly to the text colors of the given style.
     */
    public static String resolveIconColor(JsonObject style, boolean selected) { return resolveIconColor(style, null, null, selected); }
    /**
     * Explicit icon keys win. Otherwise, when the runtime patch sets only text colors, icons keep
     * the config's own colors. Example: setStyle({"selectedColor":"#F00"}) on a config without
     * icon keys makes selected text red, but resolveIconColor(tabBar, true) falls through to
     * tabBar's selected text color or the theme primary.
     */
    public static String resolveIconColor(JsonObject style, JsonObject mirror, JsonObject current, boolean selected) { String explicit = selected ? first(style,"","selectedIconColor","iconSelectedColor","selectedIconColour") : first(style,"","iconColor","iconColour"); if (!explicit.isEmpty()) return explicit; if (isTextColorOnlyPatch(mirror)) return resolveIconColor(current == null ? new JsonObject() : current, selected); return resolveTextColor(style, selected); } public static boolean isTextColorOnlyPatch(JsonObject patch) { if (patch == null || patch.size() == 0) return false; boolean text = hasAny(patch, "color","selectedColor","activeColor","colorSelected"); boolean icon = hasAny(patch, "iconColor","iconColour","selectedIconColor","iconSelectedColor","selectedIconColour"); return text && !icon; } }
