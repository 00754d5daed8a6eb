package top.ralravex.script.project;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Packing a project encrypts scripts, the project file and page definitions only. */
public class ProjectConfigTest {
    @Test
    public void encryptsScriptsProjectFileAndPages() {
        assertTrue(ProjectConfig.shouldEncryptRelativePath("main.js"));
        assertTrue(ProjectConfig.shouldEncryptRelativePath("sub\\ralravexScript.json"));
        assertTrue(ProjectConfig.shouldEncryptRelativePath("pages/home.json"));
        assertTrue(ProjectConfig.shouldEncryptRelativePath("a/floats/x.json"));
        assertFalse(ProjectConfig.shouldEncryptRelativePath("mypages/x.json"));
        assertFalse(ProjectConfig.shouldEncryptRelativePath("data/x.json"));
        assertFalse(ProjectConfig.shouldEncryptRelativePath("img/logo.png"));
    }
}
