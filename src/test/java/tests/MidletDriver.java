package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TimeZone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screens;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, as its users run it, and works it through
 * its screens. One MicroEmulator a JVM: Maven forks one for each test class. The phone's roots are
 * the folders in target/phones/ClassName/.microemulator/filesystem, and each test starts the MIDlet
 * afresh on its main menu.
 */
public abstract class MidletDriver {

    static final String[] JSR75 = {"--impl", "org.microemu.cldc.file.FileSystem", "Manager.Manager"};

    /** The phone's root "e". */
    protected static File root;

    private static Displayable last;

    /** Starts MicroEmulator with these arguments, the phone's files in a new folder. */
    protected static void boot(Class test, String[] arguments) throws IOException {
        boot(test, arguments, "File Manager");
    }

    /** The same, waiting for the first screen with this title. */
    protected static void boot(Class test, String[] arguments, String title) throws IOException {
        File home = new File("target/phones/" + test.getSimpleName()).getAbsoluteFile();
        delete(home);
        root = new File(home, ".microemulator/filesystem/e");
        new File(home, ".microemulator/filesystem/c").mkdirs();
        root.mkdirs();
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getPath());
        Headless.main(arguments);
        last = null;
        next(title);
    }

    /** Destroys the running MIDlet and starts a new one; the record store stays. */
    protected static void restart() {
        last = current();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Starts the MIDlet afresh on a phone set to this time zone. */
    protected static void zone(String id) {
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        restart();
        next("File Manager");
    }

    /** The machine's own time zone again for the next test. */
    @After
    public void machineZone() {
        TimeZone.setDefault(null);
    }

    protected static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * Waits for a screen other than the one the last action was taken on, with this title (or any,
     * for null).
     */
    protected static Displayable next(String title) {
        long end = System.currentTimeMillis() + 30000;
        Displayable screen = current();
        while (screen == null || screen == last || title != null && !title.equals(screen.getTitle())) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + title + ", shown: " + (screen == null ? null : screen.getTitle() + " " + text(screen)));
            }
            sleep(20);
            screen = current();
        }
        // the task that put the screen up clears its busy flag just after
        sleep(100);
        last = screen;
        return screen;
    }

    protected static void press(String label) {
        Displayable screen = current();
        last = screen;
        Screens.press(screen, label);
    }

    protected static boolean has(String label) {
        return Screens.has(current(), label);
    }

    /** Highlights the entry of the list shown now and presses select on it. */
    protected static void select(String entry) {
        List list = (List) current();
        last = list;
        Screens.select(list, index(list, entry));
    }

    /** Highlights the entry of the list shown now, then presses the command. */
    protected static void on(String entry, String label) {
        List list = (List) current();
        list.setSelectedIndex(index(list, entry), true);
        press(label);
    }

    protected static int index(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        throw new AssertionError(entry + " is not in " + text(list));
    }

    /** The entries of a list, or the texts of a form, one a line. */
    protected static String text(Displayable screen) {
        StringBuffer text = new StringBuffer();
        if (screen instanceof List) {
            List list = (List) screen;
            for (int i = 0; i < list.size(); i++) {
                text.append(list.getString(i)).append('\n');
            }
        } else if (screen instanceof Form) {
            Form form = (Form) screen;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item instanceof StringItem) {
                    text.append(((StringItem) item).getText().trim());
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup choice = (ChoiceGroup) item;
                    text.append(item.getLabel()).append(": ").append(choice.getString(choice.getSelectedIndex()));
                } else {
                    text.append(item.getLabel());
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    protected static String text() {
        return text(current());
    }

    /** Chooses an entry of a choice group on the form shown now. */
    protected static void choose(int item, int index) {
        ((ChoiceGroup) ((Form) current()).get(item)).setSelectedIndex(index, true);
    }

    /** Types into the text field of the form shown now and presses the command. */
    protected static void type(String value, String label) {
        ((TextField) ((Form) current()).get(0)).setString(value);
        press(label);
    }

    protected static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream output = new FileOutputStream(file);
        output.write(content.getBytes("UTF-8"));
        output.close();
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    protected static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    protected static void assertShown(String expected) {
        assertEquals(expected, text());
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
