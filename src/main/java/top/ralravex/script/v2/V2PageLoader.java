/*
 * Resolves project references to pages, floating windows and components into V2Page objects,
 * reading their JSON from the device and binding each to its script, and checks JSON and
 * JavaScript text for the first error. The three load methods share one static cache map keyed by
 * relative JSON path, so a repeat call returns the same instance until clearCache or loadFresh
 * removes it. Loading failures give null with no detail, while the validate methods return a Fail
 * value that renders as "source:line:column message" or as a map for the hot-update error queue.
 */
package top.ralravex.script.v2;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

import Messages.ErrorFormatter;
import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;

/**
 * 页面加载器 —— V2 框架
 * <p>
 * 从设备读取页面 / 组件 / 悬浮 JSON 文件，解析为 V2Page 并缓存，
 * 同时提供 JSON 与 JavaScript 的校验。
 */
public final class V2PageLoader {

    /**
     * One shared Gson instance maps every parsed JSON object to V2Page in this class.
     */
    private static final Gson GSON = new Gson();

    /** 页面缓存：JSON 相对路径 → V2Page */
    private static final Map<String, V2Page> CACHE = new HashMap<>();
    /** Gson 错误位置提取器（例：Expected ... at line 3 column 5） */
    private static final Pattern GSON_POS = Pattern.compile("line (\\d+)(?: column (\\d+))?");

    /**
     * 从异常链提取 JSON 行列。
     */
    public static int[] gsonPos(Throwable throwable) {
        Throwable item = throwable;
        while (item != null) {
            int[] pair = gsonPos(item.getMessage());
            if (pair[0] > 0) return pair;
            item = item.getCause();
        }
        return new int[]{0, 0};
    }

    /**
     * 从 Gson 消息提取行列。
     */
    public static int[] gsonPos(String message) {
        if (message == null || message.isEmpty()) return new int[]{0, 0};
        Matcher matcher = GSON_POS.matcher(message);
        if (!matcher.find()) return new int[]{0, 0};
        int line = Integer.parseInt(matcher.group(1));
        int col = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
        return new int[]{line, col};
    }

    private V2PageLoader() {
    }

    /**
     * 清除所有 JSON 页面缓存。
     */
    public static void clearCache() {
        // Pages, floats and components all live in this one map, so all are dropped and the next
        // load of each rereads its file.
        CACHE.clear();
    }

    /**
     * 校验 JavaScript 文本并返回首个错误。
     */
    public static Fail failJs(String fileName, String content) {
        // Blank or null text counts as valid here, unlike failJson, which reports empty content; a
        // missing file name falls back to "page.js" so errors still name a source.
        if (content == null || content.trim().isEmpty()) return null;
        String name = (fileName == null || fileName.isEmpty()) ? "page.js" : fileName;
        // Context.enter binds a Rhino context to the current thread; the exit in finally pairs
        // with it on every path, including returns from the catch blocks.
        Context context = Context.enter();
        try {
            // Level -1 selects Rhino's interpreter and ES6 sets the accepted syntax; compileString
            // parses and compiles without running the script.
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            context.compileString(content, name, 1, null);
            return null;
        } catch (RhinoException exception) {
            // Positions are clamped to at least 0, and display later omits a 0 line or column.
            int line = Math.max(0, exception.lineNumber());
            int column = Math.max(0, exception.columnNumber());
            String source = exception.sourceName() == null || exception.sourceName().isEmpty()
                    ? name : exception.sourceName();
            String message = exception.getMessage() == null ? exception.toString() : exception.getMessage();
            // Rhino's script stack trace, when present, is appended on its own line after the
            // message.
            String trace = exception.getScriptStackTrace();
            if (trace != null && !trace.isEmpty()) message = message + "\n" + trace;
            return Fail.of(source, line, column, "脚本错误：" + message, exception);
        } catch (Exception exception) {
            String message = exception.getMessage() == null ? exception.toString() : exception.getMessage();
            return Fail.of(name, 0, 0, "脚本校验失败：" + message, exception);
        } finally {
            Context.exit();
        }
    }

    /**
     * 从设备读取并校验 JavaScript。
     */
    private static Fail failJsFile(android.content.Context context, String path) {
        // A missing path or unreadable file counts as no error, so a page without a script passes
        // validation.
        if (path == null || path.isEmpty()) return null;
        String contents = ScriptFiles.readTextFile(context, path);
        return contents == null ? null : failJs(path, contents);
    }

    /**
     * 校验 JSON 文本。
     */
    public static Fail failJson(String fileName, String content, boolean component) {
        // Checks stop at the first failure, in order: blank text, a top-level value that is not an
        // object, a null mapping, then the component flag only when component is true; these carry
        // position 1:1 since they have no real location.
        String name = fileName == null ? "" : fileName;
        if (content == null || content.trim().isEmpty()) {
            return Fail.of(name, 1, 1, "JSON 文件为空");
        }
        try {
            JsonElement element = JsonParser.parseString(content);
            if (element == null || !element.isJsonObject()) {
                return Fail.of(name, 1, 1, "JSON 必须是对象");
            }
            V2Page page = GSON.fromJson(element, V2Page.class);
            if (page == null) return Fail.of(name, 1, 1, "JSON 无法解析为页面");
            if (component && !page.isComponent()) {
                return Fail.of(name, 1, 1, "组件 JSON 需要 \"component\": true");
            }
            return null;
        } catch (JsonSyntaxException exception) {
            // Both catch blocks take line and column from the exception chain through gsonPos;
            // with no match the position is 0:0 and display shows none.
            int[] pos = gsonPos(exception);
            String message = exception.getMessage() == null
                    ? exception.toString() : exception.getMessage();
            return Fail.of(name, pos[0], pos[1], ErrorFormatter.concat("JSON 语法错误：", message), exception);
        } catch (RuntimeException exception) {
            int[] pos = gsonPos(exception);
            String message = exception.getMessage() == null ? exception.toString() : exception.getMessage();
            return Fail.of(name, pos[0], pos[1], ErrorFormatter.concat("JSON 解析失败：", message), exception);
        }
    }

    /**
     * 加载页面 → 从设备读 JSON → 返回 V2Page。
     *
     * @param context  上下文
     * @param pageSpec 页面引用（空则用首页）
     * @return V2Page 实例，null 表示加载失败
     */
    public static V2Page load(android.content.Context context, String pageSpec) {
        RalravexScriptJson project = Project.info(context);
        if (project == null) return null;

        // An empty spec falls back to the project's home page; if that is empty too, nothing is
        // loaded.
        String spec = pageSpec;
        if (spec == null || spec.isEmpty()) spec = project.resolveHomePage();
        if (spec == null || spec.isEmpty()) return null;

        String file = project.resolvePageFile(spec);
        if (file.isEmpty()) return null;

        // The JSON path is also the cache key, shared with loadFloat.
        String relativeJson = V2Page.jsonFileOf(file);
        if (relativeJson.isEmpty()) return null;

        // A cache hit returns the very instance handed out before, so changes made to it are seen
        // by every caller.
        V2Page cached = CACHE.get(relativeJson);
        if (cached != null) return cached;

        // Only JsonSyntaxException is caught below; a missing, blank or non-object file returns
        // null rather than a Fail.
        String json = ScriptFiles.readTextFile(context, relativeJson);
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) return null;
            JsonObject object = element.getAsJsonObject();

            V2Page page = GSON.fromJson(object, V2Page.class);
            if (page == null) return null;

            // The page is bound to its script, given flags from the raw object and the project's
            // window settings, all before it is cached, so a cached page is fully set up.
            page.bindScript(relativeJson);
            page.applyFlags(object);
            page.applyWindow(project.getWindow());
            CACHE.put(relativeJson, page);
            return page;
        } catch (JsonSyntaxException exception) {
            return null;
        }
    }

    /**
     * 加载命名悬浮 JSON。
     *
     * @param context  上下文
     * @param nameSpec 悬浮引用
     * @return 页面实例，失败为 null
     */
    public static V2Page loadFloat(android.content.Context context, String nameSpec) {
        // Float names resolve through resolveFloatPath without the project config; the project is
        // still needed for window settings below.
        String file = resolveFloatPath(nameSpec);
        if (file.isEmpty()) return null;
        RalravexScriptJson project = Project.info(context);
        if (project == null) return null;

        // Uses the same keys as load, so a float whose JSON path equals a page's gets the page
        // already cached under that path.
        String relativeJson = V2Page.jsonFileOf(file);
        if (relativeJson.isEmpty()) return null;
        V2Page cached = CACHE.get(relativeJson);
        if (cached != null) return cached;

        String json = ScriptFiles.readTextFile(context, relativeJson);
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) return null;
            JsonObject object = element.getAsJsonObject();
            V2Page page = GSON.fromJson(object, V2Page.class);
            if (page == null) return null;
            page.bindScript(relativeJson);
            page.applyFlags(object);
            page.applyWindow(project.getWindow());
            CACHE.put(relativeJson, page);
            return page;
        } catch (JsonSyntaxException exception) {
            return null;
        }
    }

    /**
     * 尝试加载组件定义（component=true 的 JSON）。
     *
     * @param context  上下文
     * @param spec     组件引用（名称或相对路径）
     * @return V2Page 组件定义，null 表示不是组件或加载失败
     */
    public static V2Page loadComponent(android.content.Context context, String spec) {
        RalravexScriptJson project = Project.info(context);
        if (project == null || spec == null || spec.isEmpty()) return null;

        // The "component:" prefix keeps a file cached as a component apart from the same file
        // cached as a page or float.
        String file = project.resolveComponentFile(spec);
        if (file.isEmpty()) return null;
        String relativeJson = V2Page.componentFileOf(file);
        if (relativeJson.isEmpty()) return null;
        String cacheKey = "component:" + relativeJson;
        V2Page cached = CACHE.get(cacheKey);
        if (cached != null) return cached;

        String json = ScriptFiles.readTextFile(context, relativeJson);
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) return null;
            JsonObject object = element.getAsJsonObject();
            V2Page page = GSON.fromJson(object, V2Page.class);
            // A file without the component flag gives null; components skip the flags and window
            // steps that pages and floats get.
            if (page == null || !page.isComponent()) return null;
            page.bindScript(relativeJson);
            CACHE.put(cacheKey, page);
            return page;
        } catch (JsonSyntaxException exception) {
            return null;
        }
    }

    /**
     * 从设备重新加载页面（跳过缓存）。
     */
    public static V2Page loadFresh(android.content.Context context, String pageSpec) {
        RalravexScriptJson project = Project.info(context);
        if (project == null) return null;
        // Only this page's entry is removed before load runs, so other cached entries stay and
        // load rereads and recaches this one.
        String spec = pageSpec;
        if (spec == null || spec.isEmpty()) spec = project.resolveHomePage();
        String file = project.resolvePageFile(spec);
        String relativeJson = V2Page.jsonFileOf(file);
        if (relativeJson.isEmpty()) return null;
        CACHE.remove(relativeJson);
        return load(context, spec);
    }

    /**
     * 解析悬浮引用为项目内相对路径（不在 floats/ 或 pages/ 下时补 floats/ 前缀）。
     *
     * @param nameSpec 悬浮名
     * @return 相对路径
     */
    public static String resolveFloatPath(String nameSpec) {
        if (nameSpec == null) return "";
        // Backslashes become slashes and outer whitespace is trimmed, and the loop runs while the
        // text ends with a slash; e.g. " a\b " becomes "a/b" and then "floats/a/b".
        String spec = nameSpec.replace('\\', '/').trim();
        while (spec.endsWith("/")) spec = ErrorFormatter.cut(spec, 1, 0);
        if (spec.isEmpty()) return "";
        String lower = spec.toLowerCase(Locale.ROOT);
        // The prefix test ignores case but the text is returned as given, so "Pages/Menu" comes
        // back unchanged.
        if (lower.startsWith("floats/") || lower.startsWith("pages/")) return spec;
        return "floats/" + spec;
    }

    /**
     * 校验页面：JSON 结构与 JS 语法。
     *
     * @param context  上下文
     * @param pageSpec 页面引用
     * @return 首个错误；null 表示校验通过
     */
    public static Fail validate(android.content.Context context, String pageSpec) {
        RalravexScriptJson project = Project.info(context);
        // Unlike load, each failed step returns a Fail describing it instead of null.
        if (project == null) return Fail.of("", 0, 0, "项目配置无法读取");
        String file = project.resolvePageFile(pageSpec);
        String relativeJson = V2Page.jsonFileOf(file);
        if (relativeJson.isEmpty()) {
            return Fail.of("", 0, 0, ErrorFormatter.concat("找不到页面：", pageSpec));
        }
        String json = ScriptFiles.readTextFile(context, relativeJson);
        // failJson reports null or blank text as empty, so an unreadable file is still reported;
        // once it passes, the text is parsed again to get the page and its bound script path.
        Fail jsonFail = failJson(relativeJson, json, false);
        if (jsonFail != null) return jsonFail;
        V2Page page = GSON.fromJson(JsonParser.parseString(json), V2Page.class);
        if (page == null) return Fail.of(relativeJson, 1, 1, "JSON 无法解析为页面");
        page.bindScript(relativeJson);
        // The script is checked only after the JSON passes, so at most one error comes back.
        return failJsFile(context, page.getJs());
    }

    /**
     * 校验组件：JSON 结构与脚本。
     *
     * @param context  上下文
     * @param spec     组件引用
     * @return 首个错误；null 表示校验通过
     */
    public static Fail validateComponent(android.content.Context context, String spec) {
        RalravexScriptJson project = Project.info(context);
        if (project == null) return Fail.of("", 0, 0, "项目配置无法读取");
        String file = project.resolveComponentFile(spec);
        String relativeJson = V2Page.componentFileOf(file);
        if (relativeJson.isEmpty()) {
            return Fail.of("", 0, 0, ErrorFormatter.concat("找不到组件：", spec));
        }
        String json = ScriptFiles.readTextFile(context, relativeJson);
        // component=true makes failJson also require the component flag before the script is
        // checked.
        Fail jsonFail = failJson(relativeJson, json, true);
        if (jsonFail != null) return jsonFail;
        V2Page page = GSON.fromJson(JsonParser.parseString(json), V2Page.class);
        if (page == null || !page.isComponent()) {
            return Fail.of(relativeJson, 1, 1, "JSON 无法解析，或缺少 \"component\": true");
        }
        page.bindScript(relativeJson);
        return failJsFile(context, page.getJs());
    }

    /** 校验 JavaScript 文本，成功返回 null，失败返回展示文案。 */
    public static String validateJsText(String fileName, String content) {
        // null means valid; otherwise the Fail is flattened through display.
        Fail fail = failJs(fileName, content);
        return fail == null ? null : fail.display();
    }

    /** 校验 JSON 文本，成功返回 null，失败返回展示文案。 */
    public static String validateJsonText(String content, boolean component) {
        // The empty source name means display shows only the position and message.
        Fail fail = failJson("", content, component);
        return fail == null ? null : fail.display();
    }

    /**
     * 校验失败信息（不可变值对象）。
     */
    public static final class Fail {

        /** 出错脚本/JSON 名称。 */
        final String sourceName;
        /** 错误行（1 起算，0 无） */
        final int lineNumber;
        /** 错误列（1 起算，0 无） */
        final int columnNumber;
        /** 展示用纯文本消息 */
        final String message;
        /** 底层异常，可为 null */
        final Throwable cause;

        /**
         * 创建不带异常的失败。
         */
        public static Fail of(String sourceName, int lineNumber, int columnNumber,
                              String message) {
            return of(sourceName, lineNumber, columnNumber, message, null);
        }

        /**
         * 创建失败。
         */
        public static Fail of(String sourceName, int lineNumber, int columnNumber,
                              String message, Throwable cause) {
            return new Fail(sourceName, lineNumber, columnNumber, message, cause);
        }

        private Fail(String sourceName, int lineNumber, int columnNumber,
                     String message, Throwable cause) {
            // Nulls become empty strings and negative positions become 0; as the fields are final
            // and set only here, display and toQueueMap never meet null text or a negative
            // position.
            this.sourceName = sourceName == null ? "" : sourceName;
            this.lineNumber = Math.max(0, lineNumber);
            this.columnNumber = Math.max(0, columnNumber);
            this.message = message == null ? "" : message;
            this.cause = cause;
        }

        /**
         * 从页面 Android 侧异常构造 Fail。
         *
         * @param throwable 异常
         * @return 失败信息
         */
        public static Fail android(Throwable throwable) {
            // Class name, message and the full Android stack trace are joined into one message
            // with no source or position.
            if (throwable == null) return Fail.of("", 0, 0, "页面重新加载失败");
            String base = "页面重新加载失败：" + throwable.getClass().getName();
            if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
                base = ErrorFormatter.concat(base, ": ", throwable.getMessage());
            }
            String full = ErrorFormatter.concat(base, "\n", Log.getStackTraceString(throwable));
            return Fail.of("", 0, 0, full, throwable);
        }

        /**
         * 格式化为展示文案（来源:行:列 消息）。
         */
        public String display() {
            // Missing parts are dropped and a column shows only with a line: ("a.json", 3, 0, "x")
            // gives "a.json:3 x", ("", 5, 2, "x") gives "5:2 x", and ("", 0, 0, "x") gives just
            // "x".
            StringBuilder builder = new StringBuilder();
            if (!sourceName.isEmpty()) builder.append(sourceName);
            if (lineNumber > 0) {
                if (builder.length() > 0) builder.append(':');
                builder.append(lineNumber);
                if (columnNumber > 0) {
                    builder.append(':').append(columnNumber);
                }
            }
            if (builder.length() > 0) builder.append(' ');
            builder.append(message);
            return builder.toString();
        }

        /**
         * 转为队列 Map（热更新错误用）。
         */
        public HashMap<String, Object> toQueueMap() {
            // The keys are fixed, "detail" always holds the same text, and "message" carries the
            // display string.
            HashMap<String, Object> item = new HashMap<>(16);
            item.put("sourceName", sourceName);
            item.put("lineNumber", lineNumber);
            item.put("columnNumber", columnNumber);
            item.put("detail", "热更新失败");
            item.put("message", display());
            return item;
        }
    }
}
