package top.ralravex.script.project.json;

/**
 * ralravexScript.json "floatWindow.menus" 中的一项。
 */
public class RalravexScriptJsonFloatMenu {

    private String id = "";
    private String icon = "";
    private String label = "";
    /** 点击时调用的脚本函数名 */
    private String onTap = "";
    /** always | running | idle */
    private String show = "always";
    private String background = "";

    public String getId() {
        return id == null ? "" : id;
    }

    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public String getOnTap() {
        return onTap == null ? "" : onTap;
    }

    public String getShow() {
        return show == null ? "always" : show;
    }

    public String getBackground() {
        return background == null ? "" : background;
    }
}
