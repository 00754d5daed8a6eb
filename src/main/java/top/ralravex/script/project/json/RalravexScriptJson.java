package top.ralravex.script.project.json;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ralravexScript.json 项目配置（Gson 读取，见 Project.info）。
 * <pre>
 * {
 *   "name": "项目名", "icon": "images/logo.png", "home": "home",
 *   "pages": [{"id": "home", "path": "pages/home", "title": "首页"}],
 *   "window": {...}, "tabBar": {...},
 *   "bottomMenus": [{"title": "首页", "icon": "...", "selectedIcon": "...", "page": "home", "badge": ""}],
 *   "bottomMenusHidden": false,
 *   "floatWindow": {"menus": [{"id": "run", "icon": "...", "label": "运行", "onTap": "onRun", "show": "always"}]}
 * }
 * </pre>
 */
public class RalravexScriptJson {

    private String name = "";
    private String icon = "";
    /** 首页页面引用（页面 id 或 pages/ 下的相对路径） */
    private String home = "";
    private List<RalravexScriptJsonPageRef> pages = new ArrayList<>();
    private JsonObject window;
    private JsonObject tabBar;
    private List<RalravexScriptJsonBottomMenu> bottomMenus = new ArrayList<>();
    private boolean bottomMenusHidden;
    private RalravexScriptJsonFloatWindow floatWindow;
    /** 打包器安装包下载地址 */
    private String packagerApkUrl = "https://downloads.example/assets/apk/packager-app-release.apk";

    public String getName() {
        return name == null ? "" : name;
    }

    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public JsonObject getWindow() {
        return window == null ? new JsonObject() : window;
    }

    public JsonObject getTabBar() {
        return tabBar == null ? new JsonObject() : tabBar;
    }

    public List<RalravexScriptJsonBottomMenu> getButtonMenus() {
        return bottomMenus;
    }

    public boolean getBottomMenusHidden() {
        return bottomMenusHidden;
    }

    public RalravexScriptJsonFloatWindow getFloatWindow() {
        return floatWindow;
    }

    public boolean hasFloatWindow() {
        return floatWindow != null;
    }

    public String getPackagerApkUrl() {
        return packagerApkUrl;
    }

    /**
     * The configured home page; without one, the first page entry, then the first bottom menu's
     * page. "" when the project names no page at all.
     */
    public String resolveHomePage() {
        String spec = clean(home);
        if (!spec.isEmpty()) return spec;
        if (pages != null) {
            for (RalravexScriptJsonPageRef ref : pages) {
                if (ref == null) continue;
                String id = ref.getId().isEmpty() ? clean(ref.getPath()) : ref.getId();
                if (!id.isEmpty()) return id;
            }
        }
        if (bottomMenus != null) {
            for (RalravexScriptJsonBottomMenu menu : bottomMenus) {
                if (menu != null && !clean(menu.getPage()).isEmpty()) return clean(menu.getPage());
            }
        }
        return "";
    }

    /** Page entry by id or by path; null when the project lists none. */
    public RalravexScriptJsonPageRef findPage(String pageId) {
        String spec = clean(pageId);
        if (spec.isEmpty() || pages == null) return null;
        String file = underDir(spec, "pages/");
        for (RalravexScriptJsonPageRef ref : pages) {
            if (ref == null) continue;
            if (spec.equals(ref.getId())) return ref;
            String path = clean(ref.getPath());
            if (!path.isEmpty() && (path.equals(spec) || path.equals(file))) return ref;
        }
        return null;
    }

    /**
     * Project-relative folder (or .json file) of a page: a listed page's path, else the spec
     * itself under pages/ ("home" → "pages/home", "pages/a/b" stays).
     */
    public String resolvePageFile(String pageSpec) {
        String spec = clean(pageSpec);
        if (spec.isEmpty()) return "";
        RalravexScriptJsonPageRef ref = findPage(spec);
        if (ref != null && !clean(ref.getPath()).isEmpty()) return clean(ref.getPath());
        return underDir(spec, "pages/");
    }

    /** Project-relative folder (or .json file) of a component: "card" → "components/card". */
    public String resolveComponentFile(String spec) {
        String s = clean(spec);
        return s.isEmpty() ? "" : underDir(s, "components/");
    }

    private static String underDir(String spec, String dir) {
        return spec.toLowerCase(Locale.ROOT).startsWith(dir) ? spec : dir + spec;
    }

    private static String clean(String spec) {
        if (spec == null) return "";
        String s = spec.replace('\\', '/').trim();
        while (s.startsWith("./")) s = s.substring(2);
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
