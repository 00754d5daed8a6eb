package top.ralravex.script.service.http;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.service.AccessibilityScreenshot;
import top.ralravex.script.service.MediaProjectionService;

/**
 * The node viewer's HTTP server, started by HttpServerService on port 8080 of every interface.
 * GET / is a page that shows the screen and the node tree; GET /nodes gives the accessibility node
 * tree as JSON (ScriptUtils.getNodeInfos, optional query "index"); GET /screenshot gives the
 * screen as JPEG; POST /script runs the posted text as a script (query "name" names it).
 */
public class MyHttpService extends NanoHTTPD {

    private static final String MIME_JSON = "application/json; charset=utf-8";
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>节点查看器</title></head>"
            + "<body style=\"display:flex;gap:12px;font-family:monospace\">"
            + "<img id=\"s\" style=\"max-height:95vh;border:1px solid #888\" alt=\"screen\">"
            + "<pre id=\"n\" style=\"flex:1;max-height:95vh;overflow:auto\"></pre>"
            + "<script>function load(){document.getElementById('s').src='/screenshot?t='+Date.now();"
            + "fetch('/nodes').then(r=>r.json()).then(j=>{document.getElementById('n').textContent=JSON.stringify(j,null,2)})"
            + ".catch(e=>{document.getElementById('n').textContent=e})}load();document.body.ondblclick=load;</script>"
            + "</body></html>";

    private final Context context;
    private final Gson gson = new Gson();

    public MyHttpService(int port, Context context) {
        super(port);
        this.context = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (Method.GET.equals(session.getMethod())) {
                switch (uri) {
                    case "/":
                        return newFixedLengthResponse(Response.Status.OK, MIME_HTML + "; charset=utf-8", PAGE);
                    case "/nodes":
                        return newFixedLengthResponse(Response.Status.OK, MIME_JSON,
                                gson.toJson(ScriptUtils.getNodeInfos(intParam(session, "index"))));
                    case "/screenshot":
                        byte[] jpeg = screenshot();
                        if (jpeg == null) {
                            return error(Response.Status.SERVICE_UNAVAILABLE, "截图不可用：请开启图色服务或无障碍");
                        }
                        return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(jpeg), jpeg.length);
                    default:
                        break;
                }
            } else if (Method.POST.equals(session.getMethod()) && "/script".equals(uri)) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                String code = files.get("postData");
                if (code == null || code.isEmpty()) {
                    return error(Response.Status.BAD_REQUEST, "脚本内容为空");
                }
                String name = param(session, "name");
                boolean started = AiScriptExecutor.execute(context, name == null ? "http.js" : name, code);
                if (!started) {
                    return error(Response.Status.CONFLICT, "执行中，请先停止程序");
                }
                return result(Response.Status.OK, 0, "已开始运行");
            }
            return error(Response.Status.NOT_FOUND, "未知请求：" + uri);
        } catch (Exception e) {
            Log.e("MyHttpService", "处理请求失败：" + uri, e);
            return error(Response.Status.INTERNAL_ERROR, String.valueOf(e.getMessage()));
        }
    }

    /**
     * The projection capture is tried first; during screen recording or without a projection the
     * accessibility screenshot is the fallback.
     */
    private static byte[] screenshot() {
        MediaProjectionService service = MediaProjectionService.mediaProjectionService;
        byte[] jpeg = service != null ? service.getScreenImage() : null;
        if (jpeg == null && AccessibilityScreenshot.isAvailable()) {
            jpeg = AccessibilityScreenshot.captureJpeg(3000);
        }
        return jpeg;
    }

    private static String param(IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Integer intParam(IHTTPSession session, String name) {
        String value = param(session, name);
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    private Response error(Response.Status status, String message) {
        return result(status, status.getRequestStatus(), message);
    }

    private Response result(Response.Status status, int code, String message) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("message", message);
        return newFixedLengthResponse(status, MIME_JSON, gson.toJson(body));
    }
}
