package top.ralravex.script.project.json;

/**
 * ralravexScript.json "bottomMenus" 中的一项（底部导航）。
 */
public class RalravexScriptJsonBottomMenu {

    private String title = "";
    private String icon = "";
    private String selectedIcon = "";
    /** 页面引用；空则打开首页 */
    private String page = "";
    private String badge = "";
    /** 页面类型，默认 v2 */
    private String type = "v2";

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public String getSelectedIcon() {
        return selectedIcon == null ? "" : selectedIcon;
    }

    public String getPage() {
        return page == null ? "" : page;
    }

    public String getBadge() {
        return badge == null ? "" : badge;
    }

    public String getType() {
        return type == null ? "" : type;
    }
}
