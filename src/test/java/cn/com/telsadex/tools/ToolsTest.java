/*
 * Runs the command-line tools MD5, Patch and SVNPatch through their static main methods and
 * captures what they print. Patch and SVNPatch read a list file and copy the named files from a
 * source folder into a folder beside the list, named after it (p1.txt gives p1, svn.txt gives
 * svn). Each copied file holds its own relative path, so content checks prove which source file
 * was copied.
 */
package cn.com.telsadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Runs a tool's main and returns what it printed. */
    private static String run(ToolMain tool, String... args) throws Exception {
        // System.out is swapped for a UTF-8 stream and restored in finally, so a throwing main
        // still leaves the real stream in place.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            tool.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    /**
     * Lets method references such as MD5::main be passed whether or not main declares checked
     * exceptions.
     */
    private interface ToolMain {
        void main(String[] args) throws Exception;
    }

    private File file(File dir, String path) throws IOException {
        File file = new File(dir, path);
        FileUtils.write(file, path, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * The list is written into the folder root, so the tool's target folder lands there too.
     */
    private File list(String name, String... lines) throws IOException {
        File list = new File(folder.getRoot(), name);
        FileUtils.writeLines(list, Arrays.asList(lines));
        return list;
    }

    @Test
    public void md5PrintsTheDigestOrUsage() throws Exception {
        // The digest is printed as lowercase hex, and with no argument the usage line is printed
        // instead.
        assertEquals("5d41402abc4b2a76b9719d911017c592\n", run(MD5::main, "hello"));
        assertEquals("Usage: MD5 String\n", run(MD5::main));
    }

    @Test
    public void patchCopiesTheListedFiles() throws Exception {
        File source = folder.newFolder("build");
        for (String path : new String[] { "a.jsp", "classes/Foo.class", "classes/Foo$1.class", "classes/Foo$2.class",
                "classes/Foo$Bar.class", "images/x.png", "images/y.gif", "images/sub/z.png", "lib/one.jar" })
            file(source, path);
        // Entries carry a leading slash; the comment and blank lines are skipped, the missing file
        // and the missing folder are reported, and the two wildcards each select files.
        File list = list("p1.txt", "/a.jsp", "# comment", "", "/missing.jsp", "/classes/Foo.class", "/images/x*",
                "/lib/*", "/none/*");
        String out = run(Patch::main, source.getPath(), list.getPath());
        File target = new File(folder.getRoot(), "p1");
        // Foo.class brings Foo$1 and Foo$2 along but not Foo$Bar, and "x*" takes x.png but neither
        // y.gif nor the sub folder.
        for (String path : new String[] { "a.jsp", "classes/Foo.class", "classes/Foo$1.class", "classes/Foo$2.class",
                "images/x.png", "lib/one.jar" })
            assertEquals(path, FileUtils.readFileToString(new File(target, path), StandardCharsets.UTF_8));
        assertFalse(new File(target, "classes/Foo$Bar.class").exists());
        assertFalse(new File(target, "images/y.gif").exists());
        assertFalse(new File(target, "images/sub").exists());
        assertTrue(out, out.contains("missing.jsp"));
        // Wildcard copies are printed one per line with their slash-led path, and the missing
        // folder is reported by its full source path.
        assertTrue(out, out.contains("Copy /images/x.png\nCopy /lib/one.jar\n"));
        assertTrue(out, out.contains(new File(source, "none").getPath()));
        assertFalse(out, out.contains("comment"));
        assertEquals("Usage: Patch source-folder listfile\n", run(Patch::main));
    }

    @Test
    public void svnPatchMapsProjectPaths() throws Exception {
        File source = folder.newFolder("webapp");
        for (String path : new String[] { "WEB-INF/classes/a/B.class", "WEB-INF/classes/a/B$1.class", "x.jsp",
                "WEB-INF/web.xml", "images/logo.png" })
            file(source, path);
        // A source path under src maps to its compiled class and its numbered inner class under
        // WEB-INF/classes, the WebRoot prefix is dropped, and a slash-led path is taken as it is.
        File list = list("svn.txt", "src/a/B.java", "WebRoot/x.jsp", "/WEB-INF/web.xml", "WebRoot/images/*");
        String out = run(SVNPatch::main, source.getPath(), list.getPath());
        File target = new File(folder.getRoot(), "svn");
        for (String path : new String[] { "WEB-INF/classes/a/B.class", "WEB-INF/classes/a/B$1.class", "x.jsp",
                "WEB-INF/web.xml", "images/logo.png" })
            assertTrue(out, new File(target, path).isFile());
    }
}
