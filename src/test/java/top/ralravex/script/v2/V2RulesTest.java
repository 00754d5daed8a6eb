package top.ralravex.script.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules that page loading, live reload checks and data binding rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class V2RulesTest {
    private static JsonObject obj(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void pageJsonChecksReportPositionAndShape() {
        assertNull(V2PageLoader.validateJsonText("{\"body\":[\"hi\"]}", false));
        String broken = V2PageLoader.validateJsonText("{\n  \"body\": [1,\n  }", false);
        assertTrue(broken, broken.startsWith("3:") && broken.contains("JSON 语法错误"));
        assertEquals("1:1 JSON 必须是对象", V2PageLoader.validateJsonText("[1]", false));
        assertEquals("1:1 JSON 文件为空", V2PageLoader.validateJsonText("  ", false));
        assertTrue(V2PageLoader.validateJsonText("{\"body\":[]}", true).contains("\"component\": true"));
        assertNull(V2PageLoader.validateJsonText("{\"component\":true}", true));
    }

    @Test
    public void pageJsCheckReportsFileAndLine() {
        assertNull(V2PageLoader.validateJsText("page.js", "Page({ data: {} });"));
        String fail = V2PageLoader.validateJsText("pages/a/page.js", "Page({\n  onTap() { return ; }\n  x: 1\n});");
        assertTrue(fail, fail.startsWith("pages/a/page.js:3") && fail.contains("脚本错误"));
    }

    @Test
    public void pageAndFloatFilesFollowTheirSpec() {
        assertEquals("pages/home/page.json", V2Page.jsonFileOf("pages/home/"));
        assertEquals("pages/x.JSON", V2Page.jsonFileOf("pages\\x.JSON"));
        assertEquals("pages/home/page.js", V2Page.siblingJs("pages/home/page.json"));
        assertEquals("comp/card/component.json", V2Page.componentFileOf("comp/card"));
        assertEquals("floats/Tips", V2PageLoader.resolveFloatPath(" Tips/ "));
        assertEquals("Pages/x", V2PageLoader.resolveFloatPath("Pages/x"));
        assertEquals("", V2PageLoader.resolveFloatPath("/"));
    }

    @Test
    public void dataUnderNodeIdFillsTextOrValueButNeverTypeOrId() {
        JsonObject data = obj("{\"title\":\"Hi\",\"age\":3,\"box\":{\"type\":\"image\",\"id\":\"x\",\"text\":\"T\"},\"list\":[1]}");
        JsonObject text = V2Ui.apply(obj("{\"type\":\"text\",\"id\":\"title\"}"), data);
        assertEquals("Hi", text.get("text").getAsString());
        JsonObject input = V2Ui.apply(obj("{\"type\":\"input\",\"id\":\"age\"}"), data);
        assertEquals(3, input.get("value").getAsInt());
        assertTrue(!input.has("text"));
        JsonObject box = V2Ui.apply(obj("{\"type\":\"text\",\"id\":\"box\"}"), data);
        assertEquals("text", box.get("type").getAsString());
        assertEquals("box", box.get("id").getAsString());
        assertEquals("T", box.get("text").getAsString());
        JsonObject list = obj("{\"type\":\"text\",\"id\":\"list\"}");
        assertSame(list, V2Ui.apply(list, data));
    }

    @Test
    public void mergeDataWritesDottedPathsAndPopupIdsMapToTheirFlag() {
        V2Ui.Session s = V2Ui.create("p");
        V2Ui.mergeData(s, obj("{\"form.email\":\"a@b.c\",\"n\":1}"));
        assertEquals("a@b.c", V2Expr.getPath(s.data, "form.email").getAsString());
        assertEquals(1, V2Ui.getData(s, "n").getAsInt());
        V2Page page = new com.google.gson.Gson().fromJson(
                "{\"popups\":[{\"type\":\"popup\",\"id\":\"sheet\",\"showIf\":\"data.ui.sheetOpen\"}]}", V2Page.class);
        assertEquals("ui.sheetOpen", V2Popup.dataPath(page, "sheet"));
        assertEquals("other", V2Popup.dataPath(page, "other"));
    }
}
