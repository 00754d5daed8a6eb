package top.ralravex.script.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

import top.ralravex.script.project.json.RalravexScriptJson;

/** ralravexScript.json, read by Gson as Project.info does, names the pages that V2 loads. */
public class ProjectJsonTest {
    private static RalravexScriptJson read(String json) {
        return new Gson().fromJson(json, RalravexScriptJson.class);
    }

    @Test
    public void homePageFallsBackToFirstPageThenFirstTab() {
        assertEquals("start", read("{\"home\":\"./start/\",\"pages\":[{\"id\":\"a\"}]}").resolveHomePage());
        assertEquals("pages/a", read("{\"pages\":[{\"path\":\"/pages/a\"}],\"bottomMenus\":[{\"page\":\"b\"}]}").resolveHomePage());
        assertEquals("b", read("{\"bottomMenus\":[{\"title\":\"t\"},{\"page\":\"b\"}]}").resolveHomePage());
        assertEquals("", read("{}").resolveHomePage());
    }

    @Test
    public void pageFilesResolveByListedEntryOrUnderPages() {
        RalravexScriptJson p = read("{\"pages\":[{\"id\":\"home\",\"path\":\"screens\\\\main\",\"title\":\"Main\"},"
                + "{\"path\":\"pages/about\"}]}");
        assertEquals("screens/main", p.resolvePageFile("home"));
        assertEquals("pages/other", p.resolvePageFile("other"));
        assertEquals("pages/a/b", p.resolvePageFile("pages/a/b"));
        assertEquals("", p.resolvePageFile(" "));
        // A listed page is found by its id, its path, or its path without the pages/ folder.
        assertEquals("Main", p.findPage("home").getTitle());
        assertEquals("pages/about", p.findPage("about").getPath());
        assertNull(p.findPage("missing"));
        assertEquals("components/card", p.resolveComponentFile("card"));
    }
}
