package top.ralravex.script.js;

/**
 * The script's Helper global, bound by Init.
 */
public class Helper {
    public Helper() {
    }
}
