package top.ralravex.script.project.json;

/**
 * ralravexScript.json "pages" 中的一项：页面 id、所在目录（或 page.json 路径）与标题。
 */
public class RalravexScriptJsonPageRef {

    private String id = "";
    private String path = "";
    private String title = "";

    public String getId() {
        return id == null ? "" : id.trim();
    }

    public String getPath() {
        return path == null ? "" : path;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }
}
