package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The project archive that the packager is handed (HomeFragment.zipProject). */
public class ProjectZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void archiveHoldsTheProjectUnderRelativeNamesWithoutTheAppsOwnFolders() throws Exception {
        File project = tmp.newFolder("project");
        write(new File(project, "ralravexScript.json"), "{}");
        write(new File(project, "pages/home/page.js"), "var a = 1;");
        write(new File(project, "@ralravexScript-build/out.bin"), "x");
        write(new File(project, "pages/@ralravexScript-cache/c.txt"), "x");
        write(new File(project, "@ralravexScript-note.txt"), "kept");
        File zip = new File(tmp.getRoot(), "out/sub/project.zip");

        HomeFragment.zipProject(project, zip);

        List<String> names = new ArrayList<>();
        String page = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
                if (e.getName().equals("pages/home/page.js")) page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Collections.sort(names);
        assertEquals(List.of("@ralravexScript-note.txt", "pages/home/page.js", "ralravexScript.json"), names);
        assertEquals("var a = 1;", page);
    }

    @Test
    public void aFileLinkedFromOutsideTheProjectStopsTheArchive() throws Exception {
        File project = tmp.newFolder("p");
        File secret = tmp.newFile("secret.txt");
        Files.createSymbolicLink(new File(project, "link.txt").toPath(), secret.toPath());
        try {
            HomeFragment.zipProject(project, new File(tmp.getRoot(), "p.zip"));
            throw new AssertionError("archived a file outside the project");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("文件不在工程目录内"));
        }
    }
}
