/*
 * Opens and closes custom pages hosted in PageActivity. open checks that the page loads, then
 * starts a new PageActivity carrying the page id and a params JSON string as extras. Pages
 * register through attach, held weakly in livePages, so finishAllPages can finish them newest
 * first.
 */
package top.ralravex.script.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 页面导航：
 * <ul>
 *   <li>open  - 打开一个页面（始终新开 PageActivity）</li>
 *   <li>back  - 关闭/销毁当前页面（等同 finishPage）</li>
 * </ul>
 */
public final class V2Navigator {
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_PARAMS = "params";

    /**
     * Weak references so an activity that is never detached can still be collected.
     */
    private static final List<WeakReference<PageActivity>> livePages = new ArrayList<>();

    private V2Navigator() {}

    /** 打开页面 - 每次新建 PageActivity（支持栈式返回） */
    public static void open(Context ctx, String pageId, JsonObject params) {
        // Null context or empty id is ignored silently.
        if (ctx == null || pageId == null || pageId.isEmpty()) return;
        // 预校验：目标页面不存在时提示并返回
        if (V2PageLoader.load(ctx, pageId) == null) {
            Toast.makeText(ctx, "页面不存在：" + pageId, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(ctx, PageActivity.class);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        // Null params are sent as "{}", so the page always receives a JSON object string.
        intent.putExtra(EXTRA_PARAMS, params == null ? "{}" : params.toString());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /** 关闭当前自定义页 */
    public static void finishPage(Context ctx) {
        // No-op for any context that is not a PageActivity.
        if (ctx instanceof PageActivity) ((PageActivity) ctx).finish();
    }

    /** 与 finishPage 等同 */
    public static void back(Context ctx) {
        finishPage(ctx);
    }

    /** 关闭所有自定义页 */
    public static void finishAllPages() {
        // Live pages are collected first, so the tracked list is cleared before any page is
        // finished.
        List<PageActivity> live = new ArrayList<>();
        for (WeakReference<PageActivity> r : livePages) {
            PageActivity p = r.get();
            if (p != null && !p.isFinishing()) live.add(p);
        }
        livePages.clear();
        // Reverse order finishes the most recently attached page first.
        for (int i = live.size() - 1; i >= 0; i--) live.get(i).finish();
    }

    public static void attach(PageActivity page) {
        // Detaching first avoids duplicate entries and prunes cleared references.
        detach(page);
        if (page != null) livePages.add(new WeakReference<>(page));
    }

    public static void detach(PageActivity page) {
        livePages.removeIf(ref -> {
            PageActivity p = ref.get();
            return p == null || p == page;
        });
    }
}
