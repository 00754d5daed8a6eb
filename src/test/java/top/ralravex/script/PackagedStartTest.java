package top.ralravex.script;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import top.ralravex.script.start.StartApp;

/** The packaged kind: its config names another applicationId and its project lies in assets/js. */
@RunWith(StartApp.PackagedRunner.class)
public class PackagedStartTest {
    @Test
    public void packagedOpensScriptActivityWithTheProjectsFirstPage() throws Exception {
        Activity opened = StartPathsTest.launch(null);
        assertTrue(opened instanceof ScriptActivity);
        assertTrue(StartPathsTest.shows(opened.getWindow().getDecorView(), "示例工程"));
    }
}
