package top.ralravex.script.project.json;

import java.util.ArrayList;
import java.util.List;

/**
 * ralravexScript.json "floatWindow"：悬浮球展开后的菜单。
 */
public class RalravexScriptJsonFloatWindow {

    private List<RalravexScriptJsonFloatMenu> menus = new ArrayList<>();

    public List<RalravexScriptJsonFloatMenu> getMenus() {
        return menus == null ? new ArrayList<>() : menus;
    }
}
