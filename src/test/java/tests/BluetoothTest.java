/*
 * Drives the file manager in MicroEmulator against a FolderDevice that serves a local folder over
 * BlueCove's emulated radio. start brings up the emulator server and runs the device on a thread
 * with its own Bluetooth stack. It then gives the test thread and the MIDlet a second stack before
 * booting the phone, so the two sides are separate devices. Before each test, fresh empties both
 * folders, drops the settings record store and restarts the MIDlet on its main menu. The tests
 * then work through the screens and check both what they show and what the files on disk hold.
 */
package tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import remote.FolderDevice;

public class BluetoothTest extends MidletDriver {

    /**
     * Assigned on the emulator thread in start. The test thread polls it until it is set, and
     * aLostLinkIsMadeAgain uses it to cut the links.
     */
    static FolderDevice device;
    /** The folder the device serves. */
    static File far;
    /**
     * The device's name as the Devices list shows it, set by connect. Every folder screen of the
     * device carries this name as its title, so tests wait with next(name).
     */
    static String name;

    @BeforeClass
    public static void start() throws Exception {
        far = new File("target/phones/BluetoothTest-device").getAbsoluteFile();
        delete(far);
        far.mkdirs();
        // The in-process server is the emulated radio, and it must run before either stack is
        // created.
        EmulatorTestsHelper.startInProcessServer();
        // The Runnable runs on a thread with a new emulated stack, so the FolderDevice built there
        // is a device of its own, apart from the phone.
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    device = new FolderDevice(far);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                device.run();
            }
        });
        // device is set only once the runnable has built it, so waiting here keeps the phone from
        // booting before the device exists.
        while (device == null) {
            sleep(10);
        }
        // Must come before boot, because the MIDlet's threads take the default stack ID that phone
        // sets.
        phone();
        boot(BluetoothTest.class, JSR75);
    }

    /** Gives this thread the phone's stack on the emulated radio, and the MIDlet's threads too. */
    static void phone() throws Exception {
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Reads the ID after useThreadLocalEmulator has given this thread its stack, then makes it
        // the default so that threads the MIDlet starts later use the same stack.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /** Empty folders on both sides; default settings and no saved devices. */
    @Before
    public void fresh() {
        delete(far);
        far.mkdirs();
        delete(root);
        root.mkdirs();
        try {
            // Dropping the store resets the settings and the saved devices. The first test finds
            // no store, which is why the exception is ignored.
            RecordStore.deleteRecordStore("btfilemanagersettings");
        } catch (RecordStoreException e) {
            // none yet
        }
        // Restarts so the new MIDlet reads the empty store; next then waits for its main menu.
        restart();
        next("File Manager");
    }

    /** Starts a search from the main menu, or the paste's. */
    static void search() {
        select("Bluetooth");
        next("Bluetooth");
        select("Search for devices");
        next("Search");
    }

    /** Searches and connects to the device found. */
    static void connect() {
        search();
        List devices = (List) next("Devices");
        // The radio holds exactly one device, the FolderDevice, and its listed name is kept for
        // the folder screen's title.
        assertEquals(1, devices.size());
        name = devices.getString(0);
        select(name);
        next(name);
    }

    @Test
    public void connectAndBrowse() throws Exception {
        write(new File(far, "docs/a.txt"), "hello");
        new File(far, "docs/sub").mkdirs();
        connect();
        assertShown("..\ndocs\n");
        select("docs");
        next(name);
        // A listing puts ".." first, then folders, then files, which is why sub comes before
        // a.txt.
        assertShown("..\nsub\na.txt\n");
        select("..");
        next(name);
        assertShown("..\ndocs\n");
    }

    @Test
    public void stopEndsASearch() {
        search();
        press("Stop");
        next("Bluetooth");
        assertShown("Search for devices\nSaved devices\n");
    }

    @Test
    public void refreshReconnectAndDisconnect() throws Exception {
        new File(far, "docs").mkdirs();
        connect();
        select("docs");
        next(name);
        assertShown("..\n");
        write(new File(far, "docs/a.txt"), "a");
        // The file is written after the listing, so it appears only if Refresh reads the folder
        // again.
        press("Refresh");
        next(name);
        assertShown("..\na.txt\n");
        press("Back");
        next(name);
        assertShown("..\ndocs\n");
        // Menu leaves the link open. The Bluetooth menu then lists the connected device first, and
        // choosing it returns to the folder last shown, here the root after Back.
        press("Menu");
        next("File Manager");
        select("Bluetooth");
        next("Bluetooth");
        assertShown(name + "\nSearch for devices\nSaved devices\n");
        select(name);
        next(name);
        assertShown("..\ndocs\n");
        press("Menu");
        next("File Manager");
        select("Bluetooth");
        next("Bluetooth");
        // Disconnect drops that entry, leaving only the two fixed choices.
        press("Disconnect");
        next("Bluetooth");
        assertShown("Search for devices\nSaved devices\n");
    }

    @Test
    public void detailsOfADeviceFile() throws Exception {
        write(new File(far, "a.txt"), "hello").setLastModified(1700000000000L);
        // The phone's time zone is fixed before connecting, so the Modified text below is the same
        // on any machine. The size is shown in bytes: 5 for "hello".
        zone("GMT-05:00");
        connect();
        on("a.txt", "Details");
        next("Details");
        assertShown("Name\na.txt\nType:\nFile\nSize:\n5 B\nModified:\n14.11.2023 17:13:20\n");
    }

    @Test
    public void newFolderOnTheDevice() throws Exception {
        connect();
        press("New folder");
        next("New folder");
        type("music", "OK");
        next(name);
        assertShown("..\nmusic\n");
        assertTrue(new File(far, "music").isDirectory());
    }

    @Test
    public void deleteOnTheDevice() throws Exception {
        write(new File(far, "a.txt"), "a");
        write(new File(far, "b.txt"), "b");
        write(new File(far, "tree/c.txt"), "c");
        write(new File(far, "tree/sub/d.txt"), "d");
        connect();
        on("a.txt", "Mark");
        // With a.txt marked, Delete on the highlighted b.txt asks about the marked files and
        // removes only a.txt, as the listing that still holds b.txt shows.
        on("b.txt", "Delete");
        next("Confirm");
        assertShown("Delete the marked files?\n");
        press("Yes");
        next(name);
        assertShown("..\ntree\nb.txt\n");
        assertFalse(new File(far, "a.txt").exists());
        // A folder is deleted together with everything it holds, the nested sub included.
        on("tree", "Delete");
        next("Confirm");
        press("Yes");
        next(name);
        assertShown("..\nb.txt\n");
        assertFalse(new File(far, "tree").exists());
    }

    static byte[] bytes(File file, int length) throws Exception {
        byte[] data = new byte[length];
        // Seeding with the length makes the data repeatable, and the array is returned so the test
        // can compare the copy byte for byte. A length of 0 writes an empty file.
        new Random(length).nextBytes(data);
        file.getParentFile().mkdirs();
        FileOutputStream output = new FileOutputStream(file);
        output.write(data);
        output.close();
        return data;
    }

    static void assertHolds(File file, byte[] data) throws Exception {
        assertArrayEquals(file.getPath(), data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void copyFilesPhoneToDevice() throws Exception {
        byte[] a = bytes(new File(root, "src/a.bin"), 20000);
        byte[] b = bytes(new File(root, "src/b.bin"), 3000);
        write(new File(far, "a.bin"), "old");
        write(new File(far, "b.bin"), "old");
        PhoneTest.open("src");
        press("Mark all");
        press("Copy");
        next("Copy to");
        assertShown("Phone\nBluetooth\n");
        connect();
        press("Paste");
        next("Confirm");
        // The two overwrite prompts come in an order the test does not fix, so the file name is
        // read from the second line of the prompt. The first file gets Yes; the other gets No and
        // keeps "old".
        File first = new File(far, text().substring(text().indexOf('\n') + 1).trim());
        press("Yes");
        next("Confirm");
        press("No");
        next("Phone");
        assertHolds(first, first.getName().equals("a.bin") ? a : b);
        assertEquals("old", read(new File(far, first.getName().equals("a.bin") ? "b.bin" : "a.bin")));
        // Copying leaves the source on the phone untouched.
        assertHolds(new File(root, "src/a.bin"), a);
    }

    @Test
    public void moveFolderDeviceToPhone() throws Exception {
        byte[] a = bytes(new File(far, "tree/a.bin"), 20000);
        byte[] b = bytes(new File(far, "tree/sub/b.bin"), 0);
        connect();
        on("tree", "Move");
        next("Move to");
        // With the source on the device, the target list offers only Phone.
        assertShown("Phone\n");
        PhoneTest.open("");
        press("Paste");
        next(name);
        // After the paste, the device's folder shows only "..", because the moved tree, empty file
        // included, is gone from there.
        assertShown("..\n");
        assertHolds(new File(root, "tree/a.bin"), a);
        assertHolds(new File(root, "tree/sub/b.bin"), b);
        assertFalse(new File(far, "tree").exists());
    }

    @Test
    public void copyFilesDeviceToPhone() throws Exception {
        byte[] a = bytes(new File(far, "a.bin"), 70000);
        byte[] b = bytes(new File(far, "b.bin"), 10);
        write(new File(root, "a.bin"), "old");
        connect();
        press("Mark all");
        press("Copy");
        next("Copy to");
        PhoneTest.open("");
        press("Paste");
        next("Confirm");
        // Only a.bin exists on the phone, so a single prompt comes, and b.bin is written without
        // asking.
        assertShown("Already exists. Overwrite? \na.bin\n");
        press("Yes");
        next(name);
        assertHolds(new File(root, "a.bin"), a);
        assertHolds(new File(root, "b.bin"), b);
        // A copy keeps the device's file in place.
        assertHolds(new File(far, "a.bin"), a);
    }

    @Test
    public void moveFolderPhoneToDevice() throws Exception {
        byte[] a = bytes(new File(root, "tree/a.bin"), 9000);
        byte[] b = bytes(new File(root, "tree/sub/b.bin"), 100);
        PhoneTest.open("");
        on("tree", "Move");
        next("Move to");
        connect();
        press("Paste");
        next("Phone");
        assertShown("..\n");
        assertHolds(new File(far, "tree/a.bin"), a);
        assertHolds(new File(far, "tree/sub/b.bin"), b);
        assertFalse(new File(root, "tree").exists());
    }

    /** Sets the connection settings: keep the link (0 yes, 1 no) and the packet size (0 is 512 B). */
    static void connection(int keep, int packetSize) {
        press("Settings");
        next("Settings");
        select("Connection");
        next("Connection");
        // Item 0 is the keep-link choice and item 1 the packet size. Both Backs are needed to get
        // back to the main menu.
        choose(0, keep);
        choose(1, packetSize);
        press("Back");
        next("Settings");
        press("Back");
        next("File Manager");
    }

    @Test
    public void aLinkForEachTaskWithKeepConnectionOff() throws Exception {
        write(new File(far, "docs/a.txt"), "a");
        // Keep connection is off, so browsing and the copy each open their own link, with a packet
        // size other than the first.
        connection(1, 4);
        connect();
        select("docs");
        next(name);
        on("a.txt", "Copy");
        next("Copy to");
        PhoneTest.open("");
        press("Paste");
        next(name);
        assertShown("..\na.txt\n");
        assertEquals("a", read(new File(root, "a.txt")));
    }

    @Test
    public void stopDuringATransferAfterItsProgressLines() throws Exception {
        // The large file keeps the copy running long enough for the progress lines to appear.
        PhoneTest.size("big.bin", 40000000);
        connection(0, 0);
        PhoneTest.open("");
        on("big.bin", "Copy");
        next("Copy to");
        connect();
        press("Paste");
        Form progress = (Form) next("Please wait");
        // The form gets its lines while the copy runs. The four items are the title, the file
        // name, the time left and the speed, which the pattern checks, the speed with a comma
        // decimal.
        while (progress.size() < 4) {
            sleep(50);
        }
        String lines = text(progress);
        assertTrue(lines, lines.matches("Copying files...\nbig.bin\nTime left: \\d\\d:\\d\\d\nSpeed: \\d+,\\d kB/s\n"));
        press("Stop");
        next("Phone");
        // The test requires that no big.bin remains on the device after Stop.
        assertFalse(new File(far, "big.bin").exists());
    }

    @Test
    public void savedDevices() throws Exception {
        search();
        next("Devices");
        press("Save");
        next("Save device");
        type("Far", "OK");
        next("Devices");
        press("Save");
        next("Save device");
        // Saved names are compared regardless of case: "FAR" is refused because "Far" is saved.
        type("FAR", "OK");
        next("Message");
        assertShown("A device with this name is already saved.\n");
        press("OK");
        next("Save device");
        press("Back");
        next("Devices");
        press("Back");
        next("Bluetooth");
        select("Saved devices");
        next("Devices");
        assertShown("Far\n");
        press("Rename");
        next("Rename");
        type("Near", "OK");
        next("Devices");
        assertShown("Near\n");
        // Choosing a saved device connects to it, and the Bluetooth menu then lists it under its
        // saved name.
        select("Near");
        next("Near");
        press("Menu");
        next("File Manager");
        select("Bluetooth");
        next("Bluetooth");
        assertShown("Near\nSearch for devices\nSaved devices\n");
        select("Saved devices");
        next("Devices");
        press("Delete");
        next("Confirm");
        assertShown("Delete this device?\n");
        press("Yes");
        next("Devices");
        assertShown("");
    }

    @Test
    public void theDeviceRefusesAMissingFolder() throws Exception {
        new File(far, "docs").mkdirs();
        connect();
        // The folder vanishes after the listing, so the device refuses the read; the phone reports
        // this and stays on the root.
        delete(new File(far, "docs"));
        select("docs");
        next("Message");
        assertShown("Cannot read the folder.\n");
        press("OK");
        next(name);
        assertShown("..\n");
    }

    @Test
    public void aLostLinkIsMadeAgain() throws Exception {
        new File(far, "docs").mkdirs();
        connect();
        select("docs");
        next(name);
        // Cuts the device's side of the link, so Refresh must make a new link to list the file
        // written in the meantime.
        device.dropLinks();
        write(new File(far, "docs/a.txt"), "a");
        press("Refresh");
        next(name);
        assertShown("..\na.txt\n");
    }
}
