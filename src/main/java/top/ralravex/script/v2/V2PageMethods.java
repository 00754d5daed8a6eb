/*
 * Routes page actions from scripts, such as navigation, toasts, external links, title bar styling,
 * the loading overlay, popup flags, scrolling and stopping pull-to-refresh, to Android views and
 * navigator calls. dispatch turns the first script argument into a JsonObject through options,
 * climbs to the root session, and picks a handler by action name. Each handler gets its context or
 * host from that root session and runs its UI work through onMain, so the work happens on the main
 * thread. The loading overlay is found again by the shared LOADING_TAG, so a later show or hide
 * call acts on the same overlay child. Navigate, redirect, switchTab and back return early for
 * float overlay sessions.
 */
package top.ralravex.script.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.mozilla.javascript.Undefined;

import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.js.V2UiNode;

/**
 * 页面方法分发：navigate / redirect / switchTab / back / toast / openUrl /
 * setTitle / showLoading / hideLoading / showPopup / hidePopup / scrollTo /
 * stopPullDownRefresh。
 */
final class V2PageMethods {
    /**
     * Marks the loading overlay view; findLoading compares tags with equals, which is identity for
     * a plain Object, so only views built by makeLoading match.
     */
    private static final Object LOADING_TAG = new Object();

    private V2PageMethods() {}

    // 跳转到指定页面，type 为 redirect 时关闭当前页。
    public static void navigate(V2PageRenderer.Host host, JsonObject options) {
        if (host == null) return;
        // Only a type of "redirect" closes the current page; any other type, or none, opens the
        // target on top.
        navigate(host.session(), options, "redirect".equals(V2Style.str(options, "type")));
    }

    // 打开外链。
    public static void openUrl(V2PageRenderer.Host host, JsonObject options) {
        openUrl(host == null ? null : host.session(), options);
    }

    // 显示提示文本。
    public static void toast(V2PageRenderer.Host host, JsonObject options) {
        toast(host == null ? null : host.session(), options);
    }

    /**
     * 到指定页面。redirect 为 true 时打开目标页后关闭当前页；悬浮窗会话不跳转。
     *
     * options: { page: 'page-id', params: {...} }
     */
    public static void navigate(V2Ui.Session session, JsonObject options, boolean redirect) {
        // A null session is not rejected here, but contextOf then yields null and the method
        // returns below.
        if (session != null && session.isFloatOverlay()) return;
        Context context = contextOf(session);
        // page is checked before url, and first returns "" when both are missing, so page is never
        // null.
        String page = first(options, "page", "url");
        if (context == null || page.isEmpty()) return;

        // A params value that is missing or not an object, such as a string, is replaced by an
        // empty object.
        JsonObject params = (options != null && options.has("params") && options.get("params").isJsonObject())
                ? options.getAsJsonObject("params") : new JsonObject();
        onMain(() -> {
            // redirect 会关闭原页面，先确认目标页面有效再操作。
            if (V2PageLoader.load(context, page) == null) {
                Toast.makeText(context, "页面不存在：" + page, Toast.LENGTH_SHORT).show();
                return;
            }
            // The target page is opened before the current one is finished.
            V2Navigator.open(context, page, params);
            if (redirect) V2Navigator.finishPage(context);
        });
    }

    /**
     * 打开外链，用 VIEW intent 交给系统打开。
     *
     * options: { url: 'https://…' } 或 { page: 'https://…' }
     */
    public static void openUrl(V2Ui.Session session, JsonObject options) {
        Context context = contextOf(session);
        String url = first(options, "url", "page");
        if (context == null || url.isEmpty()) return;
        onMain(() -> openExternalUrl(context, url));
    }

    /** Toast 文本提示。 */
    public static void toast(V2Ui.Session session, JsonObject options) {
        Context context = contextOf(session);
        String text = first(options, "text", "title", "toast");
        if (context == null || text.isEmpty()) return;
        // LONG is chosen when duration is the string "long", when type is "long", or when duration
        // is a JSON number above 2000. For example {duration: 3000} gives LONG and {duration:
        // 2000} gives SHORT. {duration: "3000"} also gives SHORT, because a string primitive is
        // not a number.
        int duration = ("long".equals(first(options, "duration"))
                || "long".equals(V2Style.str(options, "type"))
                || (options != null && options.has("duration")
                && options.get("duration").isJsonPrimitive()
                && options.get("duration").getAsJsonPrimitive().isNumber()
                && options.get("duration").getAsInt() > 2000))
                ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        onMain(() -> Toast.makeText(context, text, duration).show());
    }

    // 切换底栏页面；悬浮窗会话不切换。
    public static void switchTab(V2Ui.Session session, JsonObject options) {
        if (session != null && session.isFloatOverlay()) return;
        Context context = contextOf(session);
        // context may be null here; selectTab still tries the switch and only skips the toast.
        onMain(() -> selectTab(options, context));
    }

    // 切换底栏页面。
    public static void selectTab(JsonObject options, Context context) {
        // When select reports failure, the page stack is left untouched and a toast is shown only
        // if a context exists.
        if (!V2TabBar.select(options)) {
            if (context != null)
                Toast.makeText(context, "不是底栏页面", Toast.LENGTH_SHORT).show();
            return;
        }
        // 切换成功后清空当前页面栈。
        V2Navigator.finishAllPages();
    }

    /**
     * 停止滚动容器外层 SwipeRefreshLayout 的刷新动画。
     */
    public static void stopRefreshSpinner(V2PageRenderer.Host host) {
        // host must not be null; stopPullDownRefresh checks this before posting.
        View scroll = host.scroll();
        if (scroll == null) return;
        ViewParent parent = scroll.getParent();
        // Only the direct parent is checked, so the scroll view must sit immediately inside the
        // SwipeRefreshLayout.
        if (parent instanceof SwipeRefreshLayout)
            ((SwipeRefreshLayout) parent).setRefreshing(false);
    }

    /** 返回上一页。 */
    public static void back(V2Ui.Session session) {
        if (session != null && session.isFloatOverlay()) return;
        Context context = contextOf(session);
        if (context == null) return;
        onMain(() -> V2Navigator.back(context));
    }

    /**
     * 标题栏样式：修改当前 Activity 顶栏的标题、背景色和标题颜色。
     *
     * options: { text, background, color }
     */
    public static void applyToolbarStyle(Context context, String text,
            String background, String color) {
        Activity activity = V2PageBinder.activityOf(context);
        if (activity == null) return;
        // ScriptActivity's toolbar is tried first, then the page toolbar, the float toolbar and
        // the page top bar; with none, nothing changes.
        Toolbar bar = activity.findViewById(R.id.toolbar);
        if (bar == null) bar = activity.findViewById(R.id.v2_toolbar);
        if (bar == null) bar = activity.findViewById(R.id.v2_float_toolbar);
        if (bar == null) bar = activity.findViewById(R.id.page_top_bar);
        if (bar == null) return;
        // An empty string leaves that property unchanged; setTitle passes "" for keys that are
        // missing.
        if (!text.isEmpty()) bar.setTitle(text);
        if (!background.isEmpty()) {
            // Color.TRANSPARENT is passed as the fallback color for this background value.
            int bg = V2Style.color(background, Color.TRANSPARENT);
            bar.setBackgroundColor(bg);
            // The status bar strip gets the same color so it matches the toolbar.
            View status = activity.findViewById(R.id.v2_status_bar);
            if (status == null)
                status = activity.findViewById(R.id.v2_float_status_bar);
            if (status != null) status.setBackgroundColor(bg);
        }
        if (!color.isEmpty())
            bar.setTitleTextColor(V2Style.color(color, Color.BLACK));
    }

    // 按动作名分发到对应的页面方法，第一个参数转为 options。
    public static void dispatch(V2Ui.Session session, String action, Object[] args) {
        // Only args[0] is used and extra arguments are ignored; with no arguments every handler
        // receives an empty object.
        JsonObject options = options(args != null && args.length != 0 ? args[0] : null);
        // Every handler acts on the top-level session's host. The handlers also call root
        // themselves, which gives the same session when given the root.
        V2Ui.Session root = root(session);
        // An action name with no matching case falls out of the switch and does nothing.
        switch (action) {
            case "navigate":
                navigate(root, options, false);
                return;
            case "redirect":
                navigate(root, options, true);
                return;
            case "switchTab":
                switchTab(root, options);
                return;
            case "back":
                back(root);
                return;
            case "toast":
                toast(root, options);
                return;
            case "openUrl":
                openUrl(root, options);
                return;
            case "setTitle":
                setTitle(root, options);
                return;
            case "showLoading":
                loading(root, options, true);
                return;
            case "hideLoading":
                loading(root, options, false);
                return;
            case "showPopup":
                popup(root, options, true);
                return;
            case "hidePopup":
                popup(root, options, false);
                return;
            case "scrollTo":
                scrollTo(root, options);
                return;
            case "stopPullDownRefresh":
                stopPullDownRefresh(root);
        }
    }

    public static void stopPullDownRefresh(V2Ui.Session session) {
        // The host is taken from the root session, so a child session stops the spinner of its
        // top-level page.
        V2PageRenderer.Host host = hostOf(session);
        if (host == null) return;
        onMain(() -> stopRefreshSpinner(host));
    }

    public static void setTitle(V2Ui.Session session, JsonObject options) {
        Context context = contextOf(session);
        if (context == null) return;
        // text is preferred over title, and background is read the same way; a key that is missing
        // becomes "", which leaves that toolbar property as it is.
        String text = first(options, "text", "title");
        String color = V2Style.str(options, "color");
        String background = first(options, "background");
        onMain(() -> applyToolbarStyle(context, text, background, color));
    }

    public static void loading(V2Ui.Session session, JsonObject options, boolean show) {
        // show adds the overlay or updates an existing one, while hide removes it;
        // V2PageRenderer.syncOverlay runs after every change.
        V2PageRenderer.Host host = hostOf(session);
        if (host == null) return;
        FrameLayout overlay = host.overlay();
        if (overlay == null) return;
        // title is checked before text; an empty result hides the message line.
        String text = first(options, "title", "text");
        onMain(() -> {
            // The lookup runs inside the main-thread action, so the overlay's children are read on
            // the UI thread.
            View loading = findLoading(overlay);
            if (!show) {
                if (loading != null) overlay.removeView(loading);
                V2PageRenderer.syncOverlay(overlay);
                return;
            }
            // Repeated showLoading calls reuse the one tagged overlay and only update its text, so
            // overlays never stack.
            if (loading != null) {
                paintLoadingText(loading, text);
                loading.setVisibility(View.VISIBLE);
                V2PageRenderer.syncOverlay(overlay);
                return;
            }
            overlay.addView(
                    makeLoading(overlay.getContext(), text),
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            V2PageRenderer.syncOverlay(overlay);
        });
    }

    public static void popup(V2Ui.Session session, JsonObject options, boolean open) {
        // Sets a boolean at a page data path to open or close a popup; the value lives in session
        // data, not in views.
        V2Ui.Session root = root(session);
        if (root == null) return;
        // The keys are read in the order id, page, text; a plain string argument fills all three
        // through options.
        String id = first(options, "id", "page", "text");
        V2PageRenderer.Host host = root.host;
        String path = V2Popup.dataPath(host == null ? null : host.page(), id);
        // When the page has no popup path for this id, the id itself is normalized into a path; if
        // both are empty, nothing is written.
        if (path.isEmpty()) path = V2Expr.normalizePath(id);
        if (path.isEmpty()) return;

        // 将弹窗的显示状态写入页面数据，并同步到页面脚本。
        JsonObject patch = new JsonObject();
        // The patch uses the whole path as a single key, for example {"<path>": true}, and
        // V2Ui.mergeData interprets it.
        patch.add(path, new JsonPrimitive(open));
        V2Ui.mergeData(root, patch);
        // Without this sync, page scripts would not see the new popup state.
        if (root.pageJs != null) root.pageJs.syncPageDataFromSession();
    }

    public static void scrollTo(V2Ui.Session session, JsonObject options) {
        V2PageRenderer.Host host = hostOf(session);
        if (host == null || host.scroll() == null) return;
        NestedScrollView scroll = host.scroll();
        int y;
        // getAsInt throws for a non-numeric string, which gives 0. For example {y: "120"} gives
        // 120, while {y: "abc"} gives 0.
        if (options != null && options.has("y") && options.get("y").isJsonPrimitive()) {
            try {
                y = options.get("y").getAsInt();
            } catch (Exception e) {
                y = 0;
            }
        } else {
            y = 0;
        }
        // A truthy top forces 0 whatever y is, so {y: 300, top: true} scrolls to the top.
        int top = (options != null && options.has("top")
                && V2Expr.isTruthy(options.get("top"))) ? 0 : y;
        // Scrolling is animated unless the animated key is present and falsy.
        boolean animated = options == null || !options.has("animated")
                || V2Expr.isTruthy(options.get("animated"));
        // Negative positions are clamped, so y = -50 becomes 0.
        int target = Math.max(0, top);
        onMain(() -> {
            if (animated)
                scroll.smoothScrollBy(0 - scroll.getScrollX(), target - scroll.getScrollY());
            else scroll.scrollTo(0, target);
        });
    }

    private static V2PageRenderer.Host hostOf(V2Ui.Session session) {
        V2Ui.Session root = root(session);
        return root == null ? null : root.host;
    }

    private static Context contextOf(V2Ui.Session session) {
        V2PageRenderer.Host host = hostOf(session);
        return host == null ? null : host.context();
    }

    /**
     * Returns the first non-empty value in the order the names are given, or "" when the object is
     * null or all values are empty.
     */
    private static String first(JsonObject object, String... names) {
        if (object == null) return "";
        for (String name : names) {
            String value = V2Style.str(object, name);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /** 数字作为滚动位置 y；字符串同时填入 page/text/url/title/id。 */
    public static JsonObject options(Object value) {
        JsonObject result = new JsonObject();
        // Undefined is what a script call with no argument passes.
        if (value == null || value instanceof Undefined) return result;
        JsonElement element = V2UiNode.fromRhino(value);
        if (element == null || element.isJsonNull()) return result;
        if (element.isJsonObject()) return element.getAsJsonObject();
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                result.add("y", primitive);
            } else {
                String text = primitive.getAsString();
                result.addProperty("page", text);
                result.addProperty("text", text);
                result.addProperty("url", text);
                result.addProperty("title", text);
                result.addProperty("id", text);
            }
        }
        return result;
    }

    private static View findLoading(FrameLayout overlay) {
        for (int index = 0; index < overlay.getChildCount(); index++) {
            View child = overlay.getChildAt(index);
            if (LOADING_TAG.equals(child.getTag())) return child;
        }
        return null;
    }

    /**
     * 构造加载遮罩：半透明背景上居中显示进度条和提示文字。
     */
    private static View makeLoading(Context context, String text) {
        FrameLayout root = new FrameLayout(context);
        root.setTag(LOADING_TAG);
        // Being clickable keeps touches from reaching the page below while the overlay is shown.
        root.setClickable(true);
        root.setBackgroundColor(Color.parseColor("#66000000"));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = ScriptUtils.dpToPx(context, 16);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E6191C1C"));
        background.setCornerRadius(ScriptUtils.dpToPx(context, 10));
        card.setBackground(background);

        card.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
                ScriptUtils.dpToPx(context, 28),
                ScriptUtils.dpToPx(context, 28)));
        TextView message = new TextView(context);
        // This id lets paintLoadingText find the message again when the overlay is reused.
        message.setId(android.R.id.message);
        message.setTextColor(Color.WHITE);
        message.setTextSize(13f);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = ScriptUtils.dpToPx(context, 8);
        card.addView(message, textParams);
        paintLoadingText(message, text);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        root.addView(card, cardParams);
        return root;
    }
    /**
     * Work runs at once when the caller is already on the main looper, and is posted otherwise, so
     * only off-main calls are deferred.
     */
    private static void onMain(Runnable action) {
        Looper looper = Looper.getMainLooper();
        if (looper == null || Looper.myLooper() == looper) action.run();
        else new Handler(looper).post(action);
    }

    /**
     * Accepts either the message TextView itself or the overlay root, which is searched for
     * android.R.id.message.
     */
    private static void paintLoadingText(View view, String text) {
        TextView message = view instanceof TextView
                ? (TextView) view : view.findViewById(android.R.id.message);
        if (message == null) return;
        if (text == null || text.isEmpty()) {
            message.setVisibility(View.GONE);
        } else {
            message.setVisibility(View.VISIBLE);
            message.setText(text);
        }
    }
    static void openExternalUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows parent links to the topmost session; a null session returns null.
     */
    public static V2Ui.Session root(V2Ui.Session session) {
        while (session != null && session.parent != null) session = session.parent;
        return session;
    }
}
