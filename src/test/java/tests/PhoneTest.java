/*
 * Drives the MIDlet's phone file browser in MicroEmulator and checks each screen against files the
 * tests put in root, the host folder the phone lists as its root e. fresh() empties that folder
 * and restarts the MIDlet before every test, so no test sees another's files. The static helpers
 * chain the presses that one operation needs: open walks to a folder, paste picks a target and
 * pastes, clash reads an overwrite question and stop halts a running task. open is also used by
 * SiemensTest.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;

public class PhoneTest extends MidletDriver {

    @BeforeClass
    public static void start() throws Exception {
        boot(PhoneTest.class, JSR75);
    }

    @Before
    public void fresh() {
        // Root is deleted and recreated before the restart, so the MIDlet starts on an empty
        // folder e.
        delete(root);
        root.mkdirs();
        restart();
        next("File Manager");
    }

    /** Opens the phone's folder e/path from the main menu. */
    static void open(String path) {
        select("Phone");
        next("Phone");
        select("e");
        next("Phone");
        // "".split("/") yields one empty name, so an empty path is turned into no names and
        // open("") stops in e itself.
        String[] names = path.length() == 0 ? new String[0] : path.split("/");
        for (int i = 0; i < names.length; i++) {
            select(names[i]);
            next("Phone");
        }
    }

    @Test
    public void browse() throws Exception {
        write(new File(root, "docs/a.txt"), "hello");
        new File(root, "docs/sub").mkdirs();
        assertShown("Phone\nBluetooth\n");
        select("Phone");
        next("Phone");
        assertShown("..\nc\ne\n");
        select("e");
        next("Phone");
        assertShown("..\ndocs\n");
        select("docs");
        next("Phone");
        // The ".." entry comes first and folders come before files, as sub ahead of a.txt shows.
        assertShown("..\nsub\na.txt\n");
        select("..");
        next("Phone");
        assertShown("..\ndocs\n");
        select("docs");
        next("Phone");
        // The file is removed outside the MIDlet; the list drops it only after Refresh.
        new File(root, "docs/a.txt").delete();
        press("Refresh");
        next("Phone");
        assertShown("..\nsub\n");
        // Back climbs one level at a time, from docs to e, then to the list of roots, then to the
        // main menu; Menu below jumps to the main menu from a folder.
        press("Back");
        next("Phone");
        press("Back");
        next("Phone");
        assertShown("..\nc\ne\n");
        press("Back");
        next("File Manager");
        select("Phone");
        next("Phone");
        press("Menu");
        next("File Manager");
    }

    @Test
    public void details() throws Exception {
        write(new File(root, "a.txt"), "hello").setLastModified(1700000000000L);
        new File(root, "docs").mkdirs();
        // A fixed time zone keeps the Modified line below independent of the machine running the
        // test.
        zone("GMT+02:00");
        open("");
        on("a.txt", "Details");
        next("Details");
        // "hello" is five bytes, below 1024, so the size stays in bytes.
        assertShown("Name\na.txt\nType:\nFile\nSize:\n5 B\nModified:\n15.11.2023 0:13:20\n");
        press("OK");
        next("Phone");
        on("docs", "Details");
        next("Details");
        // A folder shows no size or date lines.
        assertShown("Name\ndocs\nType:\nFolder\n");
    }

    @Test
    public void markAndDeleteMarked() throws Exception {
        write(new File(root, "a.txt"), "a");
        write(new File(root, "b.txt"), "b");
        write(new File(root, "c.txt"), "c");
        new File(root, "docs").mkdirs();
        open("");
        // Mark all marks everything; Mark on b.txt and docs toggles those two back off, leaving
        // a.txt and c.txt marked.
        press("Mark all");
        on("b.txt", "Mark");
        on("docs", "Mark");
        // While marks exist, Delete acts on the marked entries rather than only the highlighted
        // c.txt, so the question speaks of marked files.
        on("c.txt", "Delete");
        next("Confirm");
        assertShown("Delete the marked files?\n");
        press("Yes");
        next("Phone");
        assertShown("..\ndocs\nb.txt\n");
        assertTrue(new File(root, "b.txt").exists());
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "c.txt").exists());
        // After Unmark all no marks remain, so Delete falls back to the highlighted b.txt and asks
        // about one file; No keeps it.
        press("Mark all");
        press("Unmark all");
        on("b.txt", "Delete");
        next("Confirm");
        assertShown("Delete this file?\n");
        press("No");
        next("Phone");
        on("b.txt", "Delete");
        next("Confirm");
        press("Yes");
        next("Phone");
        assertShown("..\ndocs\n");
    }

    @Test
    public void deleteFolderTree() throws Exception {
        write(new File(root, "tree/a.txt"), "a");
        write(new File(root, "tree/sub/b.txt"), "b");
        new File(root, "tree/sub/empty").mkdirs();
        open("");
        on("tree", "Delete");
        next("Confirm");
        // A folder gets its own question and is removed with every file and subfolder in it, empty
        // ones included.
        assertShown("Delete this folder and all it holds?\n");
        press("Yes");
        next("Phone");
        assertShown("..\n");
        assertFalse(new File(root, "tree").exists());
    }

    @Test
    public void newFolder() throws Exception {
        new File(root, "docs").mkdirs();
        open("");
        press("New folder");
        next("New folder");
        // Each rejected name shows a message whose OK returns to the same name form, so the next
        // type goes into it.
        type("", "OK");
        next("Message");
        assertShown("Enter a name.\n");
        press("OK");
        next("New folder");
        type("a:b", "OK");
        next("Message");
        assertShown("A name must not contain:\n\\ / : * ? \" < > |\n");
        press("OK");
        next("New folder");
        // Names clash regardless of case: DOCS is refused next to docs.
        type("DOCS", "OK");
        next("Message");
        assertShown("This name is already used here.\n");
        press("OK");
        next("New folder");
        type("music", "OK");
        next("Phone");
        assertTrue(new File(root, "music").isDirectory());
        // The listing's first line is "..", so subtracting one counts the entries: docs and music.
        assertEquals(2, text().split("\n").length - 1);
    }

    @Test
    public void rename() throws Exception {
        write(new File(root, "a.txt"), "a");
        write(new File(root, "b.txt"), "b");
        new File(root, "docs").mkdirs();
        open("");
        on("a.txt", "Rename");
        next("Rename");
        // B.TXT clashes with b.txt regardless of case, yet A.txt is accepted because it only
        // recases a.txt's own name.
        type("B.TXT", "OK");
        next("Message");
        assertShown("This name is already used here.\n");
        press("OK");
        next("Rename");
        type("A.txt", "OK");
        next("Phone");
        assertTrue(new File(root, "A.txt").exists());
        on("docs", "Rename");
        next("Rename");
        type("papers", "OK");
        next("Phone");
        assertTrue(new File(root, "papers").isDirectory());
        assertFalse(new File(root, "docs").exists());
        // The renamed file keeps its content.
        assertEquals("a", read(new File(root, "A.txt")));
    }

    /** Copies or moves what is marked or highlighted and goes to e/target to paste it. */
    static void paste(String command, String target) {
        press(command);
        // The target browser's title depends on the command: Copy leads to "Copy to", Move to
        // "Move to".
        next(command.equals("Copy") ? "Copy to" : "Move to");
        open(target);
        // The caller waits for whatever follows Paste: a question, a message or the folder.
        press("Paste");
    }

    /** The file named by the overwrite question shown now. */
    static File clash() {
        String question = text();
        // Fails with the whole screen text when the current screen is not the overwrite question.
        assertTrue(question, question.startsWith("Already exists. Overwrite?"));
        // The name is everything after the first newline, trimmed, resolved in dst, the target of
        // every paste here; "Already exists. Overwrite?\nb.txt\n" gives root/dst/b.txt.
        return new File(root, "dst/" + question.substring(question.indexOf('\n') + 1).trim());
    }

    @Test
    public void copyFilesAnsweringEachClash() throws Exception {
        String[] names = {"a.txt", "b.txt", "c.txt"};
        for (int i = 0; i < names.length; i++) {
            write(new File(root, "src/" + names[i]), "new");
            write(new File(root, "dst/" + names[i]), "old");
        }
        open("src");
        press("Mark all");
        paste("Copy", "dst");
        next("Confirm");
        // Cancel at the first clash leaves the question and returns to the folder.
        press("Cancel");
        next("Phone");
        press("Mark all");
        paste("Copy", "dst");
        next("Confirm");
        press("No to all");
        next("Phone");
        // No to all keeps every old file.
        for (int i = 0; i < names.length; i++) {
            assertEquals("old", read(new File(root, "dst/" + names[i])));
        }
        press("Mark all");
        paste("Copy", "dst");
        next("Confirm");
        // The MIDlet asks in its own order, so clash() records which file each answer concerns;
        // the third question gets Yes but its file is not checked.
        File first = clash();
        press("Yes");
        next("Confirm");
        File second = clash();
        press("No");
        next("Confirm");
        press("Yes");
        next("Phone");
        assertEquals("new", read(first));
        assertEquals("old", read(second));
        press("Mark all");
        paste("Copy", "dst");
        next("Confirm");
        // Yes to all overwrites all three without further questions.
        press("Yes to all");
        next("Phone");
        for (int i = 0; i < names.length; i++) {
            assertEquals("new", read(new File(root, "dst/" + names[i])));
        }
    }

    @Test
    public void moveFolderTreeAndAnswerTheFolderClash() throws Exception {
        write(new File(root, "tree/a.txt"), "a");
        write(new File(root, "tree/sub/b.txt"), "b");
        write(new File(root, "dst/tree/old.txt"), "old");
        open("");
        on("tree", "Move");
        next("Move to");
        open("dst");
        press("Paste");
        next("Confirm");
        // Moving onto an existing folder of the same name asks whether to merge into it.
        assertShown("A folder with this name exists. Copy into it?\n");
        press("Yes");
        next("Phone");
        // After the merge the source tree is gone, its files sit in dst/tree and the file already
        // there is kept.
        assertFalse(new File(root, "tree").exists());
        assertEquals("a", read(new File(root, "dst/tree/a.txt")));
        assertEquals("b", read(new File(root, "dst/tree/sub/b.txt")));
        assertEquals("old", read(new File(root, "dst/tree/old.txt")));
    }

    @Test
    public void copyFolderTree() throws Exception {
        write(new File(root, "tree/a.txt"), "a");
        write(new File(root, "tree/sub/b.txt"), "b");
        new File(root, "dst").mkdirs();
        open("");
        on("tree", "Copy");
        next("Copy to");
        open("dst");
        press("Paste");
        next("Phone");
        assertEquals("a", read(new File(root, "dst/tree/a.txt")));
        assertEquals("b", read(new File(root, "dst/tree/sub/b.txt")));
        // A copy leaves the source in place.
        assertEquals("b", read(new File(root, "tree/sub/b.txt")));
        // Every file connection opened during the copy must be closed again.
        assertEquals(0, openConnections());
    }

    /** The phone's file connections still open, as MicroEmulator counts them. */
    static int openConnections() throws Exception {
        Object files = ImplFactory.getCGFImplementation("file:///");
        Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((Collection) open.get(files)).size();
    }

    @Test
    public void pasteIntoTheSourceRefused() throws Exception {
        write(new File(root, "tree/sub/b.txt"), "b");
        write(new File(root, "a.txt"), "a");
        open("");
        // Copying a file into its own folder first meets itself as a clash; answering Yes then
        // ends in a message naming the file.
        on("a.txt", "Copy");
        next("Copy to");
        open("");
        press("Paste");
        next("Confirm");
        press("Yes");
        next("Message");
        assertShown("Source and target are the same: a.txt\n");
        press("OK");
        next("Phone");
        on("tree", "Copy");
        next("Copy to");
        // Pasting a folder into its own subfolder is refused at once, with no question, and
        // tree/sub still holds only b.txt.
        open("tree/sub");
        press("Paste");
        next("Message");
        assertShown("A folder cannot be copied into itself.\n");
        assertEquals(1, new File(root, "tree/sub").list().length);
    }

    /**
     * Writes count files named f0.txt up to f(count-1).txt into root/folder and returns that
     * folder.
     */
    static File many(String folder, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            write(new File(root, folder + "/f" + i + ".txt"), "x");
        }
        return new File(root, folder);
    }

    /** Presses Stop as soon as the task's progress form shows. */
    static void stop() {
        // Polls until the current screen is the progress form, so Stop is not pressed before the
        // task has started.
        while (!"Please wait".equals(current().getTitle())) {
            sleep(1);
        }
        press("Stop");
    }

    @Test
    public void stopDuringADelete() throws Exception {
        // 5000 files keep the delete running long enough for Stop to land while it works.
        File folder = many("many", 5000);
        open("");
        on("many", "Delete");
        next("Confirm");
        press("Yes");
        stop();
        next("Phone");
        // The stopped delete leaves the folder listed with files still in it.
        assertShown("..\nmany\n");
        assertTrue(folder.list().length > 0);
    }

    @Test
    public void stopDuringACopy() throws Exception {
        many("many", 3000);
        new File(root, "dst").mkdirs();
        open("");
        on("many", "Copy");
        next("Copy to");
        open("dst");
        press("Paste");
        stop();
        next("Phone");
        String[] copied = new File(root, "dst/many").list();
        // list() gives null if the copy stopped before dst/many was made; otherwise fewer than all
        // 3000 files were copied.
        assertTrue(copied == null || copied.length < 3000);
    }

    static void size(String name, long length) throws Exception {
        // Mode "rw" creates the file if absent, and setLength gives it exactly length bytes
        // without writing them.
        RandomAccessFile file = new RandomAccessFile(new File(root, name), "rw");
        file.setLength(length);
        file.close();
    }

    @Test
    public void sizeAndDateFormats() throws Exception {
        size("a", 1023);
        size("b", 1536);
        size("c", 1034);
        size("d", 2621440);
        size("e", 1342177280L);
        new File(root, "a").setLastModified(1704423849000L);
        open("");
        // Pairs of name and expected size: 1023 stays in bytes; 1536/1024 = 1.5 shows 1,50 kB;
        // 1034/1024 ≈ 1.0098 rounds to 1,00 kB; 2621440 = 2.5 × 1048576 shows 2,50 MB; 1342177280
        // = 1.25 × 1073741824 shows 1,25 GB, with a decimal comma and two places.
        String[] shown = {"a", "1023 B", "b", "1,50 kB", "c", "1,00 kB", "d", "2,50 MB", "e", "1,25 GB"};
        for (int i = 0; i < shown.length; i += 2) {
            on(shown[i], "Details");
            next("Details");
            assertTrue(text(), text().contains("Size:\n" + shown[i + 1] + "\n"));
            // Only a got a set date; its day, month and hour are shown without leading zeros.
            if (i == 0) {
                assertTrue(text(), text().endsWith("Modified:\n5.1.2024 3:04:09\n"));
            }
            press("OK");
            next("Phone");
        }
    }

    @Test
    public void aboutAndExit() throws Exception {
        press("About");
        next("About");
        assertShown("Author:\nExample Author\nE-mail:\nauthor@mail.example\nWeb:\nhttp://www.project.example\nVersion:\n1.2.0\n");
        press("Back");
        next("File Manager");
        open("");
        // Exit from a folder asks first; No returns to the folder.
        press("Exit");
        next("Confirm");
        assertShown("Exit the application?\n");
        press("No");
        next("Phone");
        press("Exit");
        next("Confirm");
        press("Yes");
        // Confirming Exit ends the MIDlet, so MicroEmulator's launcher becomes the current MIDlet.
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
        restart();
        next("File Manager");
        // From the main menu Exit ends the MIDlet without asking.
        press("Exit");
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
