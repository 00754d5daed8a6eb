/*
 * Opens the system document picker for images and returns the chosen content URIs through a Done
 * callback. pick stores the callback and cap in static fields, so only one request is pending at a
 * time and a new pick replaces the old callback. The host Activity must pass onActivityResult to
 * deliver, which clears that state, takes persistable permissions, trims to the cap and calls the
 * callback once.
 */
package top.ralravex.script.v2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 图片选择入口：唤起系统文档选择器（ACTION_OPEN_DOCUMENT）拿 content:// uri；结果由宿主 Activity.onActivityResult 经 deliver 回送。 */
public final class V2ImagePick {

    /** v2 图片选择的独立 requestCode。 */
    static final int REQ = 57001;

    /** 选择结果拿到后的回调。 */
    public interface Done {
        /**
         * Receives URI strings; the list is empty on cancel, failure or missing host.
         */
        void accept(List<String> uris);
    }

    /** 当前等待的回调（每次 pick 覆盖）。 */
    private static Done pending;

    /** 本次请求的张数上限（deliver 端按它裁剪）。 */
    private static int pendingCap;

    private V2ImagePick() {}

    /**
     * 打开图片选择器；maxCount > 1 允许多选，结果经 onPick 回送（已裁至 maxCount）。
     * 无宿主 Activity、maxCount ≤ 0 或无法启动选择器时回送空列表。
     */
    public static void pick(Context ctx, int maxCount, Done onPick) {
        Activity host = V2PageBinder.activityOf(ctx);
        if (host == null || maxCount <= 0) {
            // Failure is reported through the same callback with an empty list, so callers always
            // get an answer.
            if (onPick != null) onPick.accept(Collections.emptyList());
            return;
        }
        pending = onPick;
        pendingCap = Math.max(1, maxCount);

        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("image/*");
        // Multi-select is offered only when more than one image is allowed.
        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pendingCap > 1);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The persistable flag is requested so takePersistableUriPermission in deliver can keep
        // access past this session.
        it.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            host.startActivityForResult(it, REQ);
        } catch (Exception e) {
            // Clearing pending stops any later result for this code from reaching a callback that
            // already got its empty list.
            pending = null;
            if (onPick != null) onPick.accept(Collections.emptyList());
        }
    }

    /** 系统选择器结果回送：非本请求返回 false；否则为每个 uri 申请持久授权并把 uri 列表交给等待的回调。 */
    public static boolean deliver(int requestCode, int resultCode, Intent data, Context ctx) {
        // false tells the host the result belongs to some other request.
        if (requestCode != REQ) return false;
        Done cb = pending;
        int cap = pendingCap;
        // State is cleared before the callback runs, so a callback that starts another pick keeps
        // its new request.
        pending = null;
        pendingCap = 0;
        // The result is still consumed when nothing waits for it.
        if (cb == null) return true;

        List<String> uris = new ArrayList<>();
        // A cancelled or empty result still calls the callback, with an empty list.
        if (resultCode == Activity.RESULT_OK && data != null && ctx != null) {
            ContentResolver resolver = ctx.getContentResolver();
            ClipData clip = data.getClipData();
            if (clip != null) {
                int n = clip.getItemCount();
                // The loop stops at the cap: five clipped items with a cap of 3 deliver the first
                // three non-null URIs.
                for (int i = 0; i < n && uris.size() < cap; i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    persist(resolver, data, uri);
                    if (uri != null) uris.add(uri.toString());
                }
            } else if (data.getData() != null) {
                persist(resolver, data, data.getData());
                uris.add(data.getData().toString());
            }
        }
        cb.accept(uris);
        return true;
    }

    /** 按结果 Intent 的读写标志申请 persistable 授权（无标志时只申请读）；失败时忽略。 */
    private static void persist(ContentResolver resolver, Intent data, Uri uri) {
        if (resolver == null || uri == null) return;
        // Only the read and write grant bits of the result Intent are kept for the persist
        // request.
        int flags = (data == null ? 0 : data.getFlags())
            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (flags == 0) flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        try {
            // Any exception, such as a URI that was not granted persistably, is swallowed, and the
            // URI is still delivered.
            resolver.takePersistableUriPermission(uri, flags);
        } catch (Exception ignored) {
        }
    }
}
