/*
 * Runs a file manager that browses local storage through a FileOperations backend or a remote
 * device's folders through BluetoothFolderBrowser, and copies, moves, deletes, renames and creates
 * entries on both. commandAction dispatches commands by Displayable and Command identity;
 * startTask runs each I/O step on a new thread through run, which phoneMode routes to one side. A
 * copy or move snapshots the source side, path, listing and depth, lets the user browse to the
 * target in paste mode, then resetAfterTask restores it. Loops stop on the shared operationFailed
 * and cancelled flags; settings and saved devices live in records 1 and 2 of one store.
 */
package Manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.BluetoothFolderBrowser;
import unnamed.FileOperations;
import unnamed.JavaMEFileOperations;
import unnamed.Languages;
import unnamed.SiemensFileOperations;

/**
 * Serves as the command listener of every screen it builds and as the Runnable of every task
 * thread, so commandAction on the UI thread and run on a task thread can execute at the same time
 * on these shared fields.
 */
public class Manager extends MIDlet implements CommandListener, Runnable {
    /**
     * Chosen once by initBackend: the standard FileConnection implementation when that API exists,
     * otherwise a vendor-specific one. Tasks use it whenever phoneMode is true and for the local
     * half of a transfer.
     */
    public FileOperations fileBackend;
    public Display display;
    /**
     * Replaced by each progress screen (showGauge, showProgressForm, showProgressCount,
     * showDiscovery); the transfer loops fill it to its maximum after each finished file, and
     * ProgressUpdater steps it while gaugeAnimating is set.
     */
    public Gauge progressGauge;

    /**
     * While true, every ProgressUpdater tick advances progressGauge by one and wraps from 20 back
     * to 0; stopDiscovery clears it.
     */
    public boolean gaugeAnimating;

    /**
     * The listing on screen. isDirectory, fileSizes, fileDates and selected are indexed by its
     * positions, the ".." entry included, and the folder walks replace its content as they
     * descend.
     */
    public List fileList;
    /**
     * Devices found by a search, filled through addDevice; its positions index btClient.urls when
     * a device is connected or saved.
     */
    public List deviceList;

    /**
     * Starts at -1; goUp treats 0 as a level with no parent. deleteFolder and paste mode keep it
     * in savedDepth and restore it afterwards.
     */
    public int folderDepth;
    /**
     * Set by any failed step or by the stop command; the loops check it before each item, and run
     * clears it once a task ends.
     */
    public boolean operationFailed;
    /**
     * isDirectory, fileSizes, fileDates and selected run parallel to fileList; a fileSizes value
     * below 0 and a null fileDates entry hide those lines in showItemInfo.
     */
    public boolean[] isDirectory;
    public long[] fileSizes;
    public String[] fileDates;
    /**
     * Marks entries chosen for copy, move or delete; marked files show icons[2]. copyItems,
     * sendItems and receiveItems read it against savedList positions, the source listing.
     */
    public boolean[] selected;

    /**
     * True from prepareTransfer until resetAfterTask, and also for the length of deleteFolder; it
     * switches the menu titles and the command sets of the main menu, connect menu and file list.
     */
    public boolean pasteMode;
    /**
     * Makes each paste routine delete a source item after it has been written; resetAfterTask
     * clears it.
     */
    public boolean moveMode;
    /**
     * When true, buildConnectMenu lists deviceName as its first entry, the connect menu switch
     * shifts by one, and canUseBluetooth may reconnect. commandAction clears it when it drops the
     * link or picks another device.
     */
    public boolean hasSavedDevice;
    /**
     * Read before any disconnect or remote re-listing; the folder walks also skip stepping back up
     * the remote tree while it is false.
     */
    public boolean linkOpen;

    /**
     * 0 to 4, the position in the 512 to 8192 byte choice list; a stored value outside that range
     * makes the constructor reset all settings.
     */
    public int bufferSizeIndex;
    /**
     * Path of the folder being browsed; the folder walks append "name/" when they enter a target
     * folder and cut the last component off again on the way out.
     */
    public String currentPath;
    /**
     * Path of the paste source, kept from prepareTransfer; resetAfterTask moves it back into
     * currentPath and sets it to null.
     */
    public String savedPath;

    public int firstItemIndex;
    /**
     * Localised texts from Languages, addressed by fixed indices throughout. reloadLanguage
     * replaces it, and createCommands must then run again because command labels are copied from
     * it.
     */
    public String[] strings;
    /**
     * True only when the stop command interrupted a task. It tells a user stop from a real error,
     * so the ending code shows the file list instead of the error form; error paths set it back to
     * false so their message is shown.
     */
    public boolean cancelled;

    /**
     * Bytes moved since the last ProgressUpdater tick; the updater reads it as the amount for the
     * last interval and then sets it to 0.
     */
    public int bytesTransferred;
    /**
     * Loaded from /0.png to /7.png. Uses in this class: 0 for inserted items, 1 for files without
     * a mapped extension, 2 for marked files, 3 and 4 for the main menu entries (4 also for
     * devices), 5 and 6 for the connect menu entries, 7 for "..".
     */
    private Image[] icons;
    /**
     * 0 means no transfer lines; 1 shows only the speed line, 2 shows remaining time and speed, 3
     * only remaining time, as beginTransfer sets it and ProgressUpdater reads it.
     */
    private int progressState;
    /**
     * Bytes still to transfer; ProgressUpdater subtracts each tick's bytesTransferred from it
     * before estimating the remaining time.
     */
    private long progressTotal;
    /**
     * The running updater or null; stopUpdater cancels it and startUpdater replaces the reference
     * with a new thread.
     */
    private ProgressUpdater progressThread;

    /**
     * -1 asks the constructor to pick a language from the device locale; 0 to 3 follow the order
     * of the language list.
     */
    private int languageIndex;
    /**
     * Holds folderDepth of the paste source or of the folder being deleted, so it can be restored
     * once the operation ends.
     */
    private int savedDepth;
    /**
     * Target of most dialogs. commandAction routes commands by comparing with this reference, so
     * only the form last assigned here receives the dialog commands.
     */
    private Form currentForm;
    /**
     * Holds the short-lived screens (waiting, busy, simple messages) so currentForm keeps the
     * dialog that commands[9] returns to.
     */
    private Form secondaryForm;

    /**
     * Remote side of every task while phoneMode is false, and the remote source or target of
     * transfers that cross sides.
     */
    private BluetoothFolderBrowser btClient;
    /**
     * True to work on local storage through fileBackend, false to work on the remote device
     * through btClient.
     */
    private boolean phoneMode;
    /**
     * phoneMode of the paste source; resetAfterTask restores phoneMode from it, and the paste
     * routines compare the two to choose a local copy, an upload or a download.
     */
    private boolean savedPhoneMode;
    /**
     * 48 slots filled by createCommands; slot 19 is swapped between two labels when paste mode
     * starts and ends.
     */
    private Command[] commands;

    private List mainMenu;
    private List savedList;
    private List connectMenu;
    private List settingsMenu;
    /**
     * Reused for the language list, the time list and the saved-device list; commandAction tells
     * them apart only by the commands each one carries.
     */
    private List optionsList;

    /**
     * Text input of the current name form; read by validateName, saveDeviceName and the rename
     * command.
     */
    private TextField nameField;
    /**
     * The two exclusive choice groups of whichever settings form is open; applySettings reads them
     * according to editIndex.
     */
    private ChoiceGroup firstChoice;
    private ChoiceGroup secondChoice;

    /**
     * Task number read by run; startTask sets it just before starting the thread.
     */
    private int pendingTask;

    /**
     * Name of the highlighted folder for a folder paste or a folder-tree delete.
     */
    private String selectedName;
    /**
     * Name entered for a new folder or a rename, checked by validateName before the task starts.
     */
    private String newName;
    /**
     * Name of the chosen remote device, used as the remote file list title and as the first
     * connect menu entry.
     */
    private String deviceName;

    /**
     * Set while a task from 0 to 11 runs; run drops any such task started in the meantime.
     */
    private boolean busy;
    /**
     * Shared meanings: the entry being renamed, a saved device index, -1 for a new device or the
     * language list, -2 for the view form or a folder clash, -3 for the connection form, or the
     * seconds snapshot of the time list.
     */
    private int editIndex;
    /**
     * Count of marked files to paste, or -1 for a single folder; the clash check and the skip
     * commands lower it as clashing files are dropped.
     */
    private int pendingCount;

    /**
     * When false, run opens the remote link before each task and closes it after; stored as the
     * first field of the settings record.
     */
    private boolean keepConnection;
    /**
     * Choice 0 to 2 from the view settings; buildFileList applies it.
     */
    private int goUpWith;
    /**
     * Milliseconds added to remote 'Z' timestamps and to local modification times; applySettings
     * derives it from the time list.
     */
    private int timeOffset;
    /**
     * The device zone's raw offset as last seen, rounded toward zero to a half hour; a different
     * value at start-up replaces timeOffset.
     */
    private int savedTimeOffset;
    /**
     * True shows sizes scaled by formatSize, false shows raw byte counts.
     */
    private boolean showSizeUnits;
    /**
     * True while the language list is open; ProgressUpdater polls it to apply a new highlight
     * without a confirm command.
     */
    private boolean awaitingLanguage;
    /**
     * Maps extensions from icons.ini to images; getIconForFile lowercases the file's extension
     * before the lookup, so only lowercase keys can match.
     */
    private Hashtable iconByExtension;
    /**
     * Rows of [name, url] read from record 2; saveDevices sets it to null, so callers reload it
     * before reading again.
     */
    private String[][] savedDevices;

    /**
     * Sets defaults, loads and range-checks the stored settings, adjusts timeOffset to a zone
     * change, loads strings and commands, probes both backends and shows the first screen. Any
     * failure in the stored record falls back to resetSettings.
     */
    public Manager() {
        this.gaugeAnimating = false;
        this.folderDepth = -1;
        this.operationFailed = false;
        this.pasteMode = false;
        this.moveMode = false;
        this.hasSavedDevice = false;
        this.linkOpen = false;
        this.bufferSizeIndex = 4;
        this.firstItemIndex = 0;
        this.cancelled = false;
        this.bytesTransferred = 0;
        this.icons = new Image[8];
        this.progressState = 0;
        this.progressTotal = 0;
        this.languageIndex = -1;
        this.savedDepth = 0;
        this.phoneMode = false;
        this.commands = new Command[48];
        this.pendingTask = 0;
        this.busy = false;
        this.editIndex = 0;
        this.pendingCount = 0;
        this.keepConnection = true;
        this.goUpWith = 2;
        this.timeOffset = 0;
        this.savedTimeOffset = 0;
        this.showSizeUnits = true;
        this.awaitingLanguage = false;

        this.display = Display.getDisplay(this);
        boolean settingsInvalid = false;
        RecordStore store = null;
        DataInputStream input = null;

        try {
            // One store holds two records: 1 for these settings and 2 for saved devices, created
            // in that order.
            store = RecordStore.openRecordStore("btfilemanagersettings", true);
            if (store.getNumRecords() == 0) {
                // An empty store gets the defaults written as record 1 right away, so the device
                // list can later rely on record 1 existing.
                this.persistSettings(true);
            } else {
                byte[] record = store.getRecord(1);
                input = new DataInputStream(new ByteArrayInputStream(record));
                // The read order must match persistSettings field for field: a boolean, three
                // bytes, two ints and a boolean; a shorter record throws and counts as invalid.
                this.keepConnection = input.readBoolean();
                this.bufferSizeIndex = input.readByte();
                this.goUpWith = input.readByte();
                this.languageIndex = input.readByte();
                this.timeOffset = input.readInt();
                this.savedTimeOffset = input.readInt();
                this.showSizeUnits = input.readBoolean();
                // The ranges mirror the choice lists: five buffer sizes, three go-up options and
                // four languages plus -1 for automatic.
                if (this.bufferSizeIndex < 0 || this.bufferSizeIndex > 4) {
                    settingsInvalid = true;
                }

                if (this.goUpWith > 2 || this.goUpWith < 0) {
                    settingsInvalid = true;
                }

                if (this.languageIndex > 3 || this.languageIndex < -1) {
                    settingsInvalid = true;
                }
            }
        } catch (Exception e) {
            settingsInvalid = true;
        } finally {
            try {
                store.closeRecordStore();
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }

        }

        // Invalid settings are replaced as a whole, not field by field.
        if (settingsInvalid) {
            this.resetSettings();
        }

        TimeZone zone;
        // Integer division truncates toward zero, so the zone offset is rounded to whole half
        // hours: a +5:45 zone (20700000 ms) gives 11 × 1800000 = 19800000. A result unlike the
        // stored one means the zone changed, and the manual timeOffset is replaced by it.
        if ((zone = TimeZone.getDefault()).getRawOffset() / 1800000 * 1800000 != this.savedTimeOffset) {
            this.savedTimeOffset = zone.getRawOffset() / 1800000 * 1800000;
            this.timeOffset = this.savedTimeOffset;
        }

        if (this.languageIndex == -1) {
            // The detected index now differs from the stored -1, so destroyApp writes it and later
            // starts skip detection.
            this.languageIndex = Languages.indexForLocale(System.getProperty("microedition.locale"));
            this.strings = Languages.stringsFor(this.languageIndex);
        } else {
            this.strings = Languages.stringsFor(this.languageIndex);
        }

        // Command labels come from strings, so this must follow the string load.
        this.createCommands();
        // Bluetooth is probed first; if either probe fails, initBackend has already shown a fatal
        // form and no menu is built.
        if (this.initBackend(false) && this.initBackend(true)) {
            if (this.loadIcons()) {
                this.buildMainMenu();
                this.display.setCurrent(this.mainMenu);
            } else {
                // A failed icon load still builds the menu but shows the error form loadIcons
                // prepared; its OK command (slot 15) then opens the main menu.
                this.buildMainMenu();
                this.display.setCurrent(this.currentForm);
            }
        }

    }

    /**
     * Probes an optional API with Class.forName: false checks Bluetooth and creates btClient, true
     * picks the standard file API or, failing that, the vendor one. Returns false after showing a
     * fatal form with an exit command.
     */
    private boolean initBackend(boolean fileSystem) {
        try {
            if (!fileSystem) {
                Class.forName("javax.bluetooth.RemoteDevice");
                this.btClient = new BluetoothFolderBrowser(this);
            } else {
                try {
                    Class.forName("javax.microedition.io.file.FileConnection");
                    this.fileBackend = new JavaMEFileOperations(this);
                } catch (ClassNotFoundException e) {
                    // Reached only when the standard file API is absent; if this class is absent
                    // too, the outer catch reports the file error.
                    Class.forName("com.siemens.mp.io.file.FileConnection");
                    this.fileBackend = new SiemensFileOperations(this);
                }
            }

            return true;
        } catch (ClassNotFoundException e) {
            if (!fileSystem) {
                this.showMessage(this.strings[19], true);
            } else {
                this.showMessage(this.strings[20], true);
            }

            return false;
        }
    }

    /**
     * Loads the eight fixed icons, then reads /icons.ini to map file extensions to extra images.
     * Any failure prepares a non-fatal error form without showing it and returns false; an empty
     * icons.ini is accepted.
     */
    private boolean loadIcons() {
        this.iconByExtension = new Hashtable();
        int iconIndex = 0;

        try {
            // All eight are needed; on the first failure the array is replaced with an empty one
            // and the message names the index that failed.
            for (iconIndex = 0; iconIndex < 8; ++iconIndex) {
                this.icons[iconIndex] = Image.createImage((new StringBuffer()).append("/").append(iconIndex).append(".png").toString());
            }
        } catch (IOException e) {
            this.icons = new Image[8];
            this.showMessage((new StringBuffer()).append(this.strings[106]).append(" ").append(iconIndex).append(".png").toString(), false);
            return false;
        }

        try {
            InputStream resource;
            int available;
            // A missing resource yields null, and the resulting NullPointerException lands in the
            // outer catch with the icons.ini message.
            if ((available = (resource = Class.class.getResourceAsStream("/icons.ini")).available()) == 0) {
                resource.close();
                return true;
            }

            // The whole file is read in one call sized by available().
            byte[] data = new byte[available];
            resource.read(data, 0, available);
            resource.close();
            // the first three bytes are the UTF-8 byte order mark
            String content = new String(data, 3, available - 3, "UTF-8");
            int position = 0;

            // each line has the form "image=ext1,ext2,..."
            for (int lineEnd = 0; lineEnd != content.length(); position = lineEnd + 2) {
                if ((lineEnd = content.indexOf('\n', position + 1) - 1) == -2) {
                    lineEnd = content.length();
                }

                // lineEnd is 0 only when '\n' sits at index 1, an empty first line; parsing then
                // stops with success and no mappings.
                if (lineEnd == 0) {
                    return true;
                }

                String line;
                // position now holds the '=' index within the line; an image name of at least one
                // character is required.
                if ((position = (line = content.substring(position, lineEnd)).indexOf('=')) < 1) {
                    this.showMessage(this.strings[105], false);
                    return false;
                }

                try {
                    // One image object is shared by every extension on the line.
                    Image image = Image.createImage((new StringBuffer()).append("/icons/").append(line.substring(0, position)).toString());

                    // position walks from one separator to the next; an empty extension, as in
                    // "x.png=jpg,,gif", is a format error.
                    while (line.indexOf(',', position + 1) > -1) {
                        if (position + 1 == line.indexOf(',', position + 1)) {
                            this.showMessage(this.strings[105], false);
                            return false;
                        }

                        this.iconByExtension.put(line.substring(position + 1, position = line.indexOf(',', position + 1)), image);
                    }

                    // A line ending in '=' or ',' leaves no last extension, which is also a format
                    // error.
                    if (position + 1 == line.length()) {
                        this.showMessage(this.strings[105], false);
                        return false;
                    }

                    // The text after the last separator is the final, or only, extension.
                    this.iconByExtension.put(line.substring(position + 1, line.length()), image);
                } catch (IOException e) {
                    this.showMessage((new StringBuffer()).append(this.strings[106]).append(" ").append(line.substring(0, position)).toString(), false);
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            this.showMessage((new StringBuffer()).append(this.strings[106]).append(" icons.ini").toString(), false);
            return false;
        }
    }

    /**
     * commandAction tells commands apart by object identity, so slots sharing a label (0, 4, 7, 27
     * …) stay distinct. The third argument is the priority.
     */
    private void createCommands() {
        // Each call creates new Command objects, so screens built earlier keep the old ones;
        // reloadLanguage rebuilds the main and settings menus right after calling this.
        this.commands[0] = new Command(this.strings[1], Command.BACK, 1);
        this.commands[1] = new Command(this.strings[2], Command.SCREEN, 2);
        this.commands[2] = new Command(this.strings[0], Command.OK, 1);
        // Slots 3 and 29 share a label: 3 on the file list opens the exit confirmation, while 29
        // on the main menu and on fatal forms exits at once.
        this.commands[3] = new Command(this.strings[3], Command.BACK, 12);
        this.commands[4] = new Command(this.strings[1], Command.BACK, 1);
        this.commands[5] = new Command(this.strings[4], Command.STOP, 1);
        this.commands[6] = new Command(this.strings[5], Command.SCREEN, 6);
        this.commands[7] = new Command(this.strings[1], Command.BACK, 1);
        this.commands[8] = new Command(this.strings[0], Command.OK, 1);
        this.commands[9] = new Command(this.strings[0], Command.OK, 1);
        this.commands[10] = new Command(this.strings[6], Command.SCREEN, 3);
        this.commands[11] = new Command(this.strings[7], Command.SCREEN, 1);
        this.commands[12] = new Command(this.strings[8], Command.BACK, 1);
        this.commands[13] = new Command(this.strings[9], Command.SCREEN, 7);
        this.commands[14] = new Command(this.strings[10], Command.SCREEN, 8);
        // Slot 15 leads back to the main menu and slot 2 to the file list; showStatus offers one
        // of the two.
        this.commands[15] = new Command(this.strings[0], Command.OK, 1);
        this.commands[16] = new Command(this.strings[4], Command.STOP, 1);
        this.commands[17] = new Command(this.strings[11], Command.SCREEN, 10);
        this.commands[18] = new Command(this.strings[0], Command.OK, 1);
        this.commands[19] = new Command(this.strings[12], Command.SCREEN, 4);
        this.commands[20] = new Command(this.strings[7], Command.SCREEN, 1);
        this.commands[21] = new Command(this.strings[13], Command.SCREEN, 2);
        this.commands[22] = new Command(this.strings[8], Command.SCREEN, 3);
        this.commands[23] = new Command(this.strings[14], Command.SCREEN, 4);
        this.commands[24] = new Command(this.strings[15], Command.SCREEN, 5);
        this.commands[25] = new Command(this.strings[16], Command.SCREEN, 1);
        this.commands[26] = new Command(this.strings[17], Command.SCREEN, 2);
        this.commands[27] = new Command(this.strings[1], Command.BACK, 1);
        this.commands[28] = new Command(this.strings[18], Command.SCREEN, 3);
        this.commands[29] = new Command(this.strings[3], Command.BACK, 1);
        this.commands[30] = new Command(this.strings[1], Command.BACK, 3);
        this.commands[31] = new Command(this.strings[86], Command.SCREEN, 2);
        this.commands[32] = new Command(this.strings[88], Command.SCREEN, 1);
        this.commands[33] = new Command(this.strings[6], Command.SCREEN, 3);
        this.commands[34] = new Command(this.strings[7], Command.SCREEN, 1);
        this.commands[35] = new Command(this.strings[8], Command.BACK, 1);
        this.commands[36] = new Command(this.strings[1], Command.BACK, 2);
        this.commands[37] = new Command(this.strings[0], Command.OK, 1);
        this.commands[38] = new Command(this.strings[11], Command.SCREEN, 2);
        this.commands[39] = new Command(this.strings[93], Command.SCREEN, 1);
        this.commands[40] = new Command(this.strings[14], Command.SCREEN, 13);
        this.commands[41] = new Command(this.strings[97], Command.BACK, 12);
        this.commands[42] = new Command(this.strings[1], Command.BACK, 1);
        this.commands[43] = new Command(this.strings[99], Command.SCREEN, 11);
        this.commands[44] = new Command(this.strings[7], Command.SCREEN, 1);
        this.commands[45] = new Command(this.strings[8], Command.BACK, 1);
        this.commands[46] = new Command(this.strings[100], Command.SCREEN, 3);
        this.commands[47] = new Command(this.strings[32], Command.SCREEN, 9);
    }

    /**
     * Starts the progress updater for a transfer of total bytes: a positive total enables the
     * remaining-time line (state 2 with speed, 3 without), while 0 or less gives state 1, speed
     * only. bytesTransferred restarts at 0.
     */
    public final void beginTransfer(long total, boolean showSpeed) {
        if (total > 0) {
            if (showSpeed) {
                this.progressState = 2;
            } else {
                this.progressState = 3;
            }
        } else {
            this.progressState = 1;
        }

        this.progressTotal = total;
        this.bytesTransferred = 0;
        // The 3000 ms interval matches ProgressUpdater, which divides each interval's bytes by 3
        // to get a per-second rate.
        this.startUpdater(3000);
    }

    /**
     * Hides the transfer lines by setting state 0 and stops the updater.
     */
    public final void resetProgress() {
        this.progressState = 0;
        this.stopUpdater();
    }

    /**
     * cancel only clears the running flag, so the thread ends after its current sleep; the
     * reference is dropped at once.
     */
    private void stopUpdater() {
        if (this.progressThread != null) {
            this.progressThread.cancel();
            this.progressThread = null;
        }

    }

    /**
     * Intervals in use: 500 ms to poll the language list and 3000 ms for transfers.
     */
    public final void startUpdater(int interval) {
        this.progressThread = new ProgressUpdater(this, interval);
        this.progressThread.start();
    }

    /**
     * Parses "YYYYMMDD?HHMMSS": characters 0 to 7 are the date, 8 is skipped, 9 to 14 are the
     * time; a shorter string throws. A 'Z' anywhere, together with a nonzero timeOffset, shifts
     * the result by that offset. MONTH is 0-based, hence −1 and +1.
     */
    private String formatTimestamp(String timestamp) {
        // Calendar.getInstance uses the device's default zone, so a timestamp without 'Z' is read
        // and shown as local time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(timestamp.substring(0, 4)));
        calendar.set(Calendar.MONTH, Integer.parseInt(timestamp.substring(4, 6)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(timestamp.substring(6, 8)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timestamp.substring(9, 11)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(timestamp.substring(11, 13)));
        calendar.set(Calendar.SECOND, Integer.parseInt(timestamp.substring(13, 15)));
        // Example: with timeOffset 3600000 a time of 12:00:00 marked 'Z' is shown as 13:00:00,
        // while the same time without 'Z' stays 12:00:00.
        if (timestamp.indexOf('Z') > -1 && this.timeOffset != 0) {
            Date time = calendar.getTime();
            time.setTime(time.getTime() + this.timeOffset);
            calendar.setTime(time);
        }

        // Day, month and hour are not padded, while minutes and seconds get a leading zero below
        // 10, so 9 h 5 min 7 s ends in " 9:05:07".
        String text = (new StringBuffer()).append(calendar.get(Calendar.DAY_OF_MONTH)).append(".").append(calendar.get(Calendar.MONTH) + 1).append(".").append(calendar.get(Calendar.YEAR)).append(" ").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").toString();
        if (calendar.get(Calendar.MINUTE) > 9) {
            text = (new StringBuffer()).append(text).append(calendar.get(Calendar.MINUTE)).append(":").toString();
        } else {
            text = (new StringBuffer()).append(text).append("0").append(calendar.get(Calendar.MINUTE)).append(":").toString();
        }

        if (calendar.get(Calendar.SECOND) > 9) {
            text = (new StringBuffer()).append(text).append(calendar.get(Calendar.SECOND)).toString();
        } else {
            text = (new StringBuffer()).append(text).append("0").append(calendar.get(Calendar.SECOND)).toString();
        }

        return text;
    }

    /**
     * time is in milliseconds since the epoch, and timeOffset is added before the fields are read
     * in GMT, so the device's own zone is not added a second time. Output format is the same as
     * formatTimestamp.
     */
    private String formatTime(long time) {
        // Example: with timeOffset 7200000, a time whose GMT clock reads 10:30:00 is shown as
        // 12:30:00.
        Date date = new Date(time + this.timeOffset);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        String text = (new StringBuffer()).append(calendar.get(Calendar.DAY_OF_MONTH)).append(".").append(calendar.get(Calendar.MONTH) + 1).append(".").append(calendar.get(Calendar.YEAR)).append(" ").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").toString();
        if (calendar.get(Calendar.MINUTE) > 9) {
            text = (new StringBuffer()).append(text).append(calendar.get(Calendar.MINUTE)).append(":").toString();
        } else {
            text = (new StringBuffer()).append(text).append("0").append(calendar.get(Calendar.MINUTE)).append(":").toString();
        }

        if (calendar.get(Calendar.SECOND) > 9) {
            text = (new StringBuffer()).append(text).append(calendar.get(Calendar.SECOND)).toString();
        } else {
            text = (new StringBuffer()).append(text).append("0").append(calendar.get(Calendar.SECOND)).toString();
        }

        return text;
    }

    /**
     * Scales size by 1024 up to three steps when showSizeUnits is set, printing two decimals after
     * a comma; otherwise, or below 1024, it prints the raw count. Unit labels are cut from
     * strings[104]: one character at offset 0 for bytes, then two characters at offsets 2, 5 and 8
     * for units 0, 1 and 2.
     */
    private String formatSize(long size) {
        if (this.showSizeUnits) {
            int divisor = 1;
            int unit = -1;

            // unit ends at -1 below 1024, 0 from 1024, 1 from 1048576 and 2 from 1073741824;
            // stopping at 2 keeps divisor * 1024 within int range.
            for (; unit < 2 && size / (divisor * 1024) >= 1L; ++unit) {
                divisor *= 1024;
            }

            if (unit > -1) {
                int whole = (int)(size / divisor);
                int hundredths;
                // The remainder becomes hundredths by truncation: 1536 gives 1 and 50, printed
                // "1,50"; 1100 gives 1 and 7, printed "1,07" by the padded branch.
                if ((hundredths = (int)(size % divisor * 100L / divisor)) > 9) {
                    return (new StringBuffer()).append(whole).append(",").append(hundredths).append(" ").append(this.strings[104].substring(2 + 3 * unit, 4 + 3 * unit)).toString();
                }

                return (new StringBuffer()).append(whole).append(",0").append(hundredths).append(" ").append(this.strings[104].substring(2 + 3 * unit, 4 + 3 * unit)).toString();
            }
        }

        return (new StringBuffer()).append(size).append(" ").append(this.strings[104].substring(0, 1)).toString();
    }

    /**
     * Restores every setting to its constructor default and writes it at once; at the next start
     * the zone check replaces the zero offsets unless the zone offset rounds to 0.
     */
    private void resetSettings() {
        this.languageIndex = -1;
        this.keepConnection = true;
        this.showSizeUnits = true;
        this.bufferSizeIndex = 4;
        this.goUpWith = 2;
        this.timeOffset = this.savedTimeOffset = 0;
        this.persistSettings(true);
    }

    /**
     * With force false, writes only when a field differs from record 1, comparing in the order the
     * fields are written; an unreadable record resets all settings to defaults instead. With force
     * true, writes unconditionally, adding record 1 to an empty store or overwriting it.
     */
    private void persistSettings(boolean force) {
        RecordStore store = null;
        if (!force) {
            boolean readFailed = false;
            DataInputStream input = null;

            try {
                store = RecordStore.openRecordStore("btfilemanagersettings", true);
                byte[] record = store.getRecord(1);
                input = new DataInputStream(new ByteArrayInputStream(record));
                // The || chain stops reading at the first difference, which already decides that a
                // write is needed.
                if (this.keepConnection != input.readBoolean() || this.bufferSizeIndex != input.readByte() || this.goUpWith != input.readByte() || this.languageIndex != input.readByte() || this.timeOffset != input.readInt() || this.savedTimeOffset != input.readInt() || this.showSizeUnits != input.readBoolean()) {
                    force = true;
                }
            } catch (Exception e) {
                readFailed = true;
            } finally {
                try {
                    store.closeRecordStore();
                    store = null;
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }

            }

            // resetSettings writes the defaults itself and force stays false, so nothing is
            // written a second time below.
            if (readFailed) {
                this.resetSettings();
            }
        }

        if (force) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);

            try {
                store = RecordStore.openRecordStore("btfilemanagersettings", true);
                output.writeBoolean(this.keepConnection);
                output.writeByte(this.bufferSizeIndex);
                output.writeByte(this.goUpWith);
                output.writeByte(this.languageIndex);
                output.writeInt(this.timeOffset);
                output.writeInt(this.savedTimeOffset);
                output.writeBoolean(this.showSizeUnits);
                byte[] data = buffer.toByteArray();
                // Write errors are swallowed; the settings then live in memory only.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
            } finally {
                try {
                    store.closeRecordStore();
                    output.close();
                    buffer.close();
                } catch (Exception e) {
                }

            }
        }

    }

    /**
     * Shows fixed credit and version text under localised headings; commands[4] goes back to the
     * main menu.
     */
    private void showAbout() {
        this.currentForm = new Form(this.strings[18]);
        this.currentForm.append((new StringBuffer()).append(this.strings[21]).append("\nExample Author\n").toString());
        this.currentForm.append((new StringBuffer()).append(this.strings[22]).append("\nauthor@mail.example\n").toString());
        this.currentForm.append((new StringBuffer()).append(this.strings[23]).append("\nhttp://www.project.example\n").toString());
        this.currentForm.append((new StringBuffer()).append(this.strings[24]).append("\n1.2.0\n").toString());
        this.currentForm.addCommand(this.commands[4]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Rebuilds the main menu for the current mode; the title tells browsing, copy target and move
     * target apart. Entry 0 opens local storage and entry 1 the connect menu, the order
     * commandAction's switch depends on.
     */
    private void buildMainMenu() {
        if (!this.pasteMode) {
            this.mainMenu = new List(this.strings[25], List.IMPLICIT);
        } else if (!this.moveMode) {
            this.mainMenu = new List(this.strings[107], List.IMPLICIT);
        } else {
            this.mainMenu = new List(this.strings[108], List.IMPLICIT);
        }

        this.mainMenu.append(this.strings[26], this.icons[3]);
        // In paste mode the second entry is offered only while phoneMode is true.
        if (!this.pasteMode || this.phoneMode) {
            this.mainMenu.append(this.strings[27], this.icons[4]);
        }

        // Outside paste mode: exit (29), settings (26) and about (28); in paste mode only slot 23,
        // which starts task 11 to leave paste mode.
        if (!this.pasteMode) {
            this.mainMenu.addCommand(this.commands[29]);
            this.mainMenu.addCommand(this.commands[26]);
            this.mainMenu.addCommand(this.commands[28]);
        } else {
            this.mainMenu.addCommand(this.commands[23]);
        }

        this.mainMenu.setCommandListener(this);
    }

    /**
     * Lists the saved device name when hasSavedDevice is set, then two fixed entries; that leading
     * entry shifts the positions commandAction's connect switch reads. Slot 25, offered only
     * outside paste mode with a device present, drops the link.
     */
    private void buildConnectMenu() {
        this.connectMenu = new List(this.strings[27], List.IMPLICIT);
        if (this.hasSavedDevice) {
            this.connectMenu.append(this.deviceName, this.icons[4]);
        }

        this.connectMenu.append(this.strings[28], this.icons[5]);
        this.connectMenu.append(this.strings[87], this.icons[6]);
        this.connectMenu.addCommand(this.commands[4]);
        if (this.pasteMode) {
            this.connectMenu.addCommand(this.commands[23]);
        } else if (this.hasSavedDevice) {
            this.connectMenu.addCommand(this.commands[25]);
        }

        this.connectMenu.setCommandListener(this);
        this.display.setCurrent(this.connectMenu);
    }

    /**
     * Offers 48 half-hour steps as local clock times, each labelled with hour slot/2 and the
     * minutes of the current moment, and preselects the one equal to the current local time.
     */
    private void showTimeZones() {
        this.optionsList = new List(this.strings[94], List.EXCLUSIVE);
        this.optionsList.addCommand(this.commands[27]);
        this.optionsList.setCommandListener(this);
        // seconds elapsed since midnight (UTC)
        this.editIndex = (int)(((new Date()).getTime() % 86400000L) / 1000L);
        // slotTime starts at the seconds into the current half hour, so every label shares the
        // current minute: at 10:10:00 UTC (36600 s) it is 600 and the labels run "0:10", "0:40",
        // "1:10" and on.
        int slotTime;
        if ((slotTime = this.editIndex % 3600) >= 1800) {
            slotTime -= 1800;
        }

        // Current local time in seconds since UTC midnight, not reduced modulo a day; the slot
        // whose slotTime equals it is selected. With timeOffset 3600000: 3600 + 36600 = 40200 =
        // 600 + 1800 × 22, so slot 22, "11:10", is preselected.
        int localTime = this.timeOffset / 1000 + this.editIndex;

        for (int slot = 0; slot < 48; ++slot) {
            int minutes;
            if ((minutes = slotTime % 3600 / 60) > 9) {
                this.optionsList.append((new StringBuffer()).append(slot / 2).append(":").append(minutes).toString(), null);
            } else {
                this.optionsList.append((new StringBuffer()).append(slot / 2).append(":0").append(minutes).toString(), null);
            }

            if (localTime == slotTime) {
                this.optionsList.setSelectedIndex(slot, true);
            }

            slotTime += 1800;
        }

        this.display.setCurrent(this.optionsList);
    }

    /**
     * Entry order matches commandAction's settings switch: language, view, connection, time.
     */
    private void buildSettingsMenu() {
        this.settingsMenu = new List(this.strings[17], List.IMPLICIT);
        this.settingsMenu.append(this.strings[29], null);
        this.settingsMenu.append(this.strings[30], null);
        this.settingsMenu.append(this.strings[31], null);
        this.settingsMenu.append(this.strings[94], null);
        this.settingsMenu.addCommand(this.commands[4]);
        this.settingsMenu.setCommandListener(this);
    }

    /**
     * The names follow language indices 0 to 3, the order Languages and showLoadingScreen use. No
     * confirm command is added: the 500 ms updater commandAction starts alongside this menu polls
     * the highlight and loads a newly chosen language, and slot 27 closes the list through
     * applySettings.
     */
    private void showLanguageMenu() {
        this.optionsList = new List(this.strings[29], List.EXCLUSIVE);
        this.optionsList.append("English", null);
        this.optionsList.append("Čeština", null);
        this.optionsList.append("Slovenčina", null);
        this.optionsList.append("Русский", null);
        this.optionsList.setSelectedIndex(this.languageIndex, true);
        this.optionsList.addCommand(this.commands[27]);
        this.optionsList.setCommandListener(this);
        this.editIndex = -1;
        this.awaitingLanguage = true;
        this.display.setCurrent(this.optionsList);
    }

    /**
     * Choice positions are stored as they are: goUpWith 0 to 2, and showSizeUnits true at
     * position 0.
     */
    private void showViewSettings() {
        this.firstChoice = new ChoiceGroup(this.strings[33], ChoiceGroup.EXCLUSIVE);
        this.firstChoice.append(this.strings[34], null);
        this.firstChoice.append(this.strings[35], null);
        this.firstChoice.append(this.strings[36], null);
        this.firstChoice.setSelectedIndex(this.goUpWith, true);
        this.secondChoice = new ChoiceGroup(this.strings[96], ChoiceGroup.EXCLUSIVE);
        this.secondChoice.append(this.strings[7], null);
        this.secondChoice.append(this.strings[8], null);
        if (this.showSizeUnits) {
            this.secondChoice.setSelectedIndex(0, true);
        } else {
            this.secondChoice.setSelectedIndex(1, true);
        }

        this.currentForm = new Form(this.strings[30]);
        this.currentForm.append(this.firstChoice);
        this.currentForm.append(this.secondChoice);
        this.currentForm.addCommand(this.commands[27]);
        this.currentForm.setCommandListener(this);
        this.editIndex = -2;
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Position 0 of the first group means keepConnection true; position i of the second is
     * bufferSizeIndex i, labelled 512 << i bytes. Slot 27 applies both through applySettings.
     */
    private void showConnectionSettings() {
        this.firstChoice = new ChoiceGroup(this.strings[37], ChoiceGroup.EXCLUSIVE);
        this.firstChoice.append(this.strings[7], null);
        this.firstChoice.append(this.strings[8], null);
        if (this.keepConnection) {
            this.firstChoice.setSelectedIndex(0, true);
        } else {
            this.firstChoice.setSelectedIndex(1, true);
        }

        this.secondChoice = new ChoiceGroup(this.strings[38], ChoiceGroup.EXCLUSIVE);
        this.secondChoice.append("512 B", null);
        this.secondChoice.append("1024 B", null);
        this.secondChoice.append("2048 B", null);
        this.secondChoice.append("4096 B", null);
        this.secondChoice.append("8192 B", null);
        this.secondChoice.setSelectedIndex(this.bufferSizeIndex, true);
        this.currentForm = new Form(this.strings[31]);
        this.currentForm.append(this.firstChoice);
        this.currentForm.append(this.secondChoice);
        this.currentForm.addCommand(this.commands[27]);
        this.currentForm.setCommandListener(this);
        this.editIndex = -3;
        this.display.setCurrent(this.currentForm);
    }

    /**
     * All setup, including the first screen, is done in the constructor, so start and pause do
     * nothing.
     */
    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * Drops an open link, then writes the settings only if they changed; both exit commands call
     * it before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        if (this.linkOpen) {
            this.btClient.disconnect();
        }

        this.persistSettings(false);
    }

    /**
     * Reads record 2, a short count followed by a name and URL string for each device, into
     * savedDevices; with showList it also shows them in stored order, so list positions equal row
     * indices.
     */
    private void loadSavedDevices(boolean showList) {
        short count = 0;
        RecordStore store = null;
        DataInputStream input = null;

        try {
            store = RecordStore.openRecordStore("btfilemanagersettings", true);
            // Only the settings record exists: saveDevices writes an empty list as record 2, and
            // since it clears savedDevices the empty array is recreated afterwards.
            if (store.getNumRecords() == 1) {
                this.savedDevices = new String[0][2];
                this.saveDevices(null, null, -1);
                this.savedDevices = new String[0][2];
            } else {
                byte[] record = store.getRecord(2);
                count = (input = new DataInputStream(new ByteArrayInputStream(record))).readShort();
                this.savedDevices = new String[count][2];

                for (int index = 0; index < count; ++index) {
                    this.savedDevices[index][0] = input.readUTF();
                    this.savedDevices[index][1] = input.readUTF();
                }
            }
        } catch (Exception e) {
            // Any read error leaves an empty device array.
            this.savedDevices = new String[0][2];
        } finally {
            try {
                store.closeRecordStore();
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }

        }

        if (showList) {
            this.optionsList = new List(this.strings[64], List.IMPLICIT);
            // Slot 30 returns to the connect menu, 33 asks to delete and 38 renames; selecting a
            // row or any other command connects to that device.
            this.optionsList.addCommand(this.commands[30]);
            this.optionsList.addCommand(this.commands[32]);
            this.optionsList.addCommand(this.commands[33]);
            this.optionsList.addCommand(this.commands[38]);
            this.optionsList.setCommandListener(this);

            for (int index = 0; index < count; ++index) {
                this.optionsList.append(this.savedDevices[index][0], this.icons[4]);
            }

            this.display.setCurrent(this.optionsList);
        }

    }

    /**
     * Slot 34 removes the highlighted saved device and reloads the list; slot 35 returns to it
     * unchanged.
     */
    private void showDeleteConfirm() {
        this.currentForm = new Form(this.strings[53]);
        this.currentForm.append(this.strings[89]);
        this.currentForm.addCommand(this.commands[34]);
        this.currentForm.addCommand(this.commands[35]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Asks for a device name of up to 200 characters, titled for renaming or for saving a new
     * device; slot 37 saves through saveDeviceName and slot 36 goes back.
     */
    private void showNameInput(String name, boolean newDevice) {
        this.nameField = new TextField(this.strings[57], name, 200, TextField.ANY);
        if (!newDevice) {
            this.currentForm = new Form(this.strings[11]);
        } else {
            this.currentForm = new Form(this.strings[101]);
        }

        this.currentForm.append(this.nameField);
        this.currentForm.addCommand(this.commands[36]);
        this.currentForm.addCommand(this.commands[37]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Rewrites record 2 from savedDevices, leaving out the row at removeIndex when it is 0 or more
     * and appending name and url when name is set. The leading count is adjusted by -1, +1 or 0 to
     * match.
     */
    private void saveDevices(String name, String url, int removeIndex) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("btfilemanagersettings", true);
            int length = this.savedDevices.length;
            if (removeIndex > -1) {
                output.writeShort(length - 1);
            } else if (name != null) {
                output.writeShort(length + 1);
            } else {
                output.writeShort(length);
            }

            for (int index = 0; index < length; ++index) {
                if (index != removeIndex) {
                    output.writeUTF(this.savedDevices[index][0]);
                    output.writeUTF(this.savedDevices[index][1]);
                }
            }

            if (name != null) {
                output.writeUTF(name);
                output.writeUTF(url);
            }

            byte[] data = buffer.toByteArray();
            // Record 2 is added when only the settings record exists, otherwise overwritten; write
            // errors are swallowed.
            if (store.getNumRecords() == 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(2, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
                output.close();
                buffer.close();
            } catch (Exception e) {
            }

        }

        // The array is dropped after every write, so callers reload it with loadSavedDevices
        // before the next use.
        this.savedDevices = null;
    }

    /**
     * Slot 42 returns to the connect menu and slot 39 starts a device search as task 12.
     */
    public final void showHelp() {
        this.currentForm = new Form(this.strings[39]);
        this.currentForm.append(this.strings[40]);
        this.currentForm.addCommand(this.commands[42]);
        this.currentForm.addCommand(this.commands[39]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Picks an icon from the text after the last dot, lowercased, so "Photo.JPG" looks up "jpg".
     * Names with no dot or only a leading dot, and unmapped extensions, get icons[1].
     */
    private Image getIconForFile(String fileName) {
        if (fileName.lastIndexOf('.') < 1) {
            return this.icons[1];
        } else {
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();
            if (this.iconByExtension.containsKey(extension)) {
                return (Image)this.iconByExtension.get(extension);
            } else {
                return this.icons[1];
            }
        }
    }

    /**
     * Adds one entry to deviceList with the device icon; its position must match btClient.urls,
     * which commandAction indexes with the list selection.
     */
    public final void addDevice(String name) {
        this.deviceList.append(name, this.icons[4]);
    }

    /**
     * Inserts at index with icons[0] rather than an extension icon.
     */
    public final void insertItem(int index, String name) {
        this.fileList.insert(index, name, this.icons[0]);
    }

    public final void appendFile(String name) {
        this.fileList.append(name, this.getIconForFile(name));
    }

    /**
     * Restores the extension icon, used when a mark is removed.
     */
    private void replaceItem(int index, String name) {
        this.fileList.set(index, name, this.getIconForFile(name));
    }

    /**
     * firstItemIndex is 1 when ".." sits at index 0, otherwise 0, and every loop over entries
     * starts there. goUpWith 1 drops the ".." entry, 0 drops the up command, 2 keeps both.
     */
    public final void buildFileList() {
        // The remote listing is titled with the device name, the local one with a fixed string.
        if (!this.phoneMode) {
            this.fileList = new List(this.deviceName, List.IMPLICIT);
        } else {
            this.fileList = new List(this.strings[26], List.IMPLICIT);
        }

        if (this.goUpWith != 1) {
            this.firstItemIndex = 1;
            this.fileList.append("..", this.icons[7]);
        } else {
            this.firstItemIndex = 0;
        }

        if (this.goUpWith != 0) {
            this.fileList.addCommand(this.commands[0]);
        }

        // Always present: new folder (6), main menu (41) and refresh (43, task 10).
        this.fileList.addCommand(this.commands[6]);
        this.fileList.addCommand(this.commands[41]);
        this.fileList.addCommand(this.commands[43]);
        // Outside paste mode: info (1), exit (3), delete (10), mark (13), mark all (14), unmark
        // all (47), copy (19), move (24), and rename (17) only on the local side. In paste mode:
        // leave (40) and slot 19, which prepareTransfer relabelled and which now runs the clash
        // check.
        if (!this.pasteMode) {
            this.fileList.addCommand(this.commands[1]);
            this.fileList.addCommand(this.commands[3]);
            this.fileList.addCommand(this.commands[10]);
            this.fileList.addCommand(this.commands[13]);
            this.fileList.addCommand(this.commands[14]);
            this.fileList.addCommand(this.commands[47]);
            this.fileList.addCommand(this.commands[19]);
            this.fileList.addCommand(this.commands[24]);
            if (this.phoneMode) {
                this.fileList.addCommand(this.commands[17]);
            }
        } else {
            this.fileList.addCommand(this.commands[40]);
            this.fileList.addCommand(this.commands[19]);
        }

        this.fileList.setCommandListener(this);
    }

    /**
     * Shows a fixed message for a file or folder paste, copy or move, with the stop command;
     * showGauge later puts a gauge on this form.
     */
    private void showPasting(boolean folder) {
        this.currentForm = new Form(this.strings[41]);
        if (!folder) {
            if (!this.moveMode) {
                this.currentForm.append(this.strings[42]);
            } else {
                this.currentForm.append(this.strings[45]);
            }
        } else if (!this.moveMode) {
            this.currentForm.append(this.strings[43]);
        } else {
            this.currentForm.append(this.strings[46]);
        }

        this.currentForm.addCommand(this.commands[16]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Keeps the message at index 0, places the new gauge at index 1 and deletes anything after it,
     * such as old speed or time lines. Example: a form holding message, gauge and time line loses
     * the time line and gets the new gauge. Does nothing after a stop.
     */
    public final void showGauge(int maxValue, String label) {
        if (!this.cancelled) {
            this.progressGauge = new Gauge(label, false, maxValue, 0);

            while(this.currentForm.size() > 2) {
                this.currentForm.delete(2);
            }

            if (this.currentForm.size() > 1) {
                this.currentForm.set(1, this.progressGauge);
            } else {
                this.currentForm.append(this.progressGauge);
            }
        }

    }

    /**
     * Uses secondaryForm so currentForm, where error messages go, stays intact; the task's ending
     * code shows the next screen.
     */
    private void showWaiting() {
        this.secondaryForm = new Form(this.strings[41]);
        this.secondaryForm.append(this.strings[84]);
        this.display.setCurrent(this.secondaryForm);
    }

    /**
     * Shows a busy form with a gauge of maximum 4 on secondaryForm, leaving currentForm untouched.
     */
    public final void showProgressForm() {
        this.progressGauge = new Gauge("", false, 4, 0);
        this.secondaryForm = new Form(this.strings[41]);
        this.secondaryForm.append(this.strings[48]);
        this.secondaryForm.append(this.progressGauge);
        this.display.setCurrent(this.secondaryForm);
    }

    /**
     * With a count, the gauge has one step per marked item; 0, used for folder deletes, shows only
     * a message.
     */
    private void showProgressCount(int count) {
        this.currentForm = new Form(this.strings[41]);
        if (count > 0) {
            this.currentForm.append(this.strings[49]);
            this.progressGauge = new Gauge("", false, count, 0);
            this.currentForm.append(this.progressGauge);
        } else {
            this.currentForm.append(this.strings[50]);
        }

        this.currentForm.addCommand(this.commands[16]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Asks about one name clash: a folder (pendingCount below 0) gets a general message, a file
     * its name. Overwrite (20) and skip (22) are always offered; with more than one file pending,
     * overwrite all (21), skip all clashes (46) and leave paste mode (23) are added.
     */
    private void showOverwriteConfirm(String name) {
        this.currentForm = new Form(this.strings[53]);
        if (this.pendingCount < 0) {
            this.currentForm.append(this.strings[98]);
        } else {
            this.currentForm.append((new StringBuffer()).append(this.strings[52]).append(" \n").append(name).toString());
        }

        this.currentForm.addCommand(this.commands[20]);
        this.currentForm.addCommand(this.commands[22]);
        if (this.pendingCount > 1) {
            this.currentForm.addCommand(this.commands[21]);
            this.currentForm.addCommand(this.commands[46]);
            this.currentForm.addCommand(this.commands[23]);
        }

        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * commands[11] confirms through startDelete(true), and commands[12] clears every selection.
     */
    private void showFileDeleteConfirm(int kind) {
        this.currentForm = new Form(this.strings[53]);
        switch(kind) {
            case 0:
                this.currentForm.append(this.strings[54]);
                break;
            case 1:
                this.currentForm.append(this.strings[55]);
                break;
            case 2:
                this.currentForm.append(this.strings[56]);
        }

        this.currentForm.addCommand(this.commands[11]);
        this.currentForm.addCommand(this.commands[12]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Shows name, kind and, for files, size and modification time; a size below 0 or a time of 0
     * or less hides that line. The time is read through formatTime.
     */
    public final void showFileInfo(String name, boolean directory, long size, long modified) {
        this.currentForm = new Form(this.strings[2]);
        this.currentForm.append((new StringBuffer()).append(this.strings[57]).append("\n").toString());
        this.currentForm.append((new StringBuffer()).append(name).append("\n").toString());
        this.currentForm.append((new StringBuffer()).append(this.strings[58]).append("\n").toString());
        if (directory) {
            this.currentForm.append((new StringBuffer()).append(this.strings[59]).append("\n").toString());
        } else {
            this.currentForm.append((new StringBuffer()).append(this.strings[60]).append("\n").toString());
            if (size > -1L) {
                this.currentForm.append((new StringBuffer()).append(this.strings[61]).append("\n").toString());
                this.currentForm.append((new StringBuffer()).append(this.formatSize(size)).append("\n").toString());
            }

            if (modified > 0L) {
                this.currentForm.append((new StringBuffer()).append(this.strings[92]).append("\n").toString());
                this.currentForm.append((new StringBuffer()).append(this.formatTime(modified)).append("\n").toString());
            }
        }

        this.currentForm.addCommand(this.commands[2]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Same layout as showFileInfo, but taken from the cached listing; the date is a timestamp
     * string, so formatTimestamp reads it.
     */
    private void showItemInfo(int index) {
        this.currentForm = new Form(this.strings[2]);
        this.currentForm.append((new StringBuffer()).append(this.strings[57]).append("\n").toString());
        this.currentForm.append((new StringBuffer()).append(this.fileList.getString(index)).append("\n").toString());
        this.currentForm.append((new StringBuffer()).append(this.strings[58]).append("\n").toString());
        if (this.isDirectory[index]) {
            this.currentForm.append((new StringBuffer()).append(this.strings[59]).append("\n").toString());
        } else {
            this.currentForm.append((new StringBuffer()).append(this.strings[60]).append("\n").toString());
            if (this.fileSizes[index] > -1L) {
                this.currentForm.append((new StringBuffer()).append(this.strings[61]).append("\n").toString());
                this.currentForm.append((new StringBuffer()).append(this.formatSize(this.fileSizes[index])).append("\n").toString());
            }

            if (this.fileDates[index] != null) {
                this.currentForm.append((new StringBuffer()).append(this.strings[92]).append("\n").toString());
                this.currentForm.append((new StringBuffer()).append(this.formatTimestamp(this.fileDates[index])).append("\n").toString());
            }
        }

        this.currentForm.addCommand(this.commands[2]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Slot 44 exits through destroyApp, slot 45 returns to the file list.
     */
    private void showConfirmExit() {
        this.currentForm = new Form(this.strings[53]);
        this.currentForm.append(this.strings[83]);
        this.currentForm.addCommand(this.commands[44]);
        this.currentForm.addCommand(this.commands[45]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Shows the search form with a 20-step gauge, the range ProgressUpdater wraps at, and prepares
     * an empty deviceList for results. Stop (5) cancels the search; on the device list slot 42
     * goes back, 31 saves a device and selecting connects.
     */
    public final void showDiscovery() {
        this.progressGauge = new Gauge("", false, 20, 0);
        this.currentForm = new Form(this.strings[62]);
        this.currentForm.append(this.strings[63]);
        this.currentForm.append(this.progressGauge);
        this.currentForm.addCommand(this.commands[5]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
        this.deviceList = new List(this.strings[64], List.IMPLICIT);
        this.deviceList.addCommand(this.commands[32]);
        this.deviceList.addCommand(this.commands[42]);
        this.deviceList.addCommand(this.commands[31]);
        this.deviceList.setCommandListener(this);
    }

    /**
     * Halts the gauge animation and the updater together.
     */
    public final void stopDiscovery() {
        this.gaugeAnimating = false;
        this.stopUpdater();
    }

    /**
     * A fatal message gets the exit command and is shown at once; a non-fatal one gets OK back to
     * the main menu and is only prepared, for the caller to show.
     */
    private void showMessage(String message, boolean fatal) {
        this.currentForm = new Form(this.strings[65]);
        this.currentForm.append(message);
        if (!fatal) {
            this.currentForm.addCommand(this.commands[15]);
        } else {
            this.currentForm.addCommand(this.commands[29]);
        }

        this.currentForm.setCommandListener(this);
        if (fatal) {
            this.display.setCurrent(this.currentForm);
        }

    }

    /**
     * Builds a result or error form on currentForm; backToMenu gives OK to the main menu (15)
     * instead of the file list (2). With deferred nothing is shown yet: folder walks build
     * messages this way and their ending code shows currentForm.
     */
    public final void showStatus(String message, boolean backToMenu, boolean deferred) {
        this.currentForm = new Form(this.strings[65]);
        this.currentForm.append(message);
        if (backToMenu) {
            this.currentForm.addCommand(this.commands[15]);
        } else {
            this.currentForm.addCommand(this.commands[2]);
        }

        this.currentForm.setCommandListener(this);
        if (!deferred) {
            this.display.setCurrent(this.currentForm);
        }
    }

    /**
     * Shown on secondaryForm so commands[9] can return to currentForm with the entered text kept.
     */
    private void showSimpleMessage(String message) {
        this.secondaryForm = new Form(this.strings[65]);
        this.secondaryForm.append(message);
        this.secondaryForm.addCommand(this.commands[9]);
        this.secondaryForm.setCommandListener(this);
        this.display.setCurrent(this.secondaryForm);
    }

    /**
     * readField true reads a new folder name from the field and checks it against all entries;
     * false uses the newName the rename command set and skips the entry being renamed, so "a.txt"
     * may become "A.TXT". Empty names, names with any of nine reserved characters and duplicates
     * ignoring case are refused with a message.
     */
    private boolean validateName(boolean readField) {
        if (readField) {
            this.newName = this.nameField.getString();
        }

        if (this.newName.length() < 1) {
            this.showSimpleMessage(this.strings[66]);
            return false;
        } else if (this.newName.indexOf('/') <= -1 && this.newName.indexOf(':') <= -1 && this.newName.indexOf('*') <= -1 && this.newName.indexOf('?') <= -1 && this.newName.indexOf('"') <= -1 && this.newName.indexOf('<') <= -1 && this.newName.indexOf('>') <= -1 && this.newName.indexOf('|') <= -1 && this.newName.indexOf('\\') <= -1) {
            for(int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                if ((index != this.editIndex || readField) && this.fileList.getString(index).toLowerCase().equals(this.newName.toLowerCase())) {
                    this.showSimpleMessage(this.strings[68]);
                    return false;
                }
            }

            return true;
        } else {
            this.showSimpleMessage((new StringBuffer()).append(this.strings[67]).append("\n").append("\\ / : * ? \" < > |").toString());
            return false;
        }
    }

    /**
     * Snapshots the source side, path, listing and depth, enters paste mode and shows the main
     * menu so the user can pick the target side. Slot 19 gets a new command with the paste label,
     * which file lists built from now on carry.
     */
    private void prepareTransfer() {
        this.savedPath = this.currentPath;
        this.savedPhoneMode = this.phoneMode;
        this.savedList = this.fileList;
        this.savedDepth = this.folderDepth;
        this.pasteMode = true;
        this.commands[19] = new Command(this.strings[95], Command.SCREEN, 4);
        this.buildMainMenu();
        this.display.setCurrent(this.mainMenu);
    }

    /**
     * Unconfirmed, asks about the highlighted folder, the marked files, or the highlighted file,
     * which it marks first. Confirmed, deletes the highlighted folder tree (task 5) when nothing
     * is marked, otherwise every marked entry (task 4).
     */
    private void startDelete(boolean confirmed) {
        if (this.fileList.size() > 0) {
            boolean anySelected = false;
            for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                if (this.selected[index]) {
                    anySelected = true;
                    break;
                }
            }

            if (confirmed) {
                if (this.isDirectory[this.fileList.getSelectedIndex()] && !anySelected) {
                    this.selectedName = this.fileList.getString(this.fileList.getSelectedIndex());
                    this.startTask(5);
                    return;
                }

                this.startTask(4);
                return;
            }

            // Nothing marked and ".." highlighted: there is nothing to delete.
            if (this.fileList.getSelectedIndex() <= this.firstItemIndex - 1 && !anySelected) {
                return;
            }

            if (this.isDirectory[this.fileList.getSelectedIndex()] && !anySelected) {
                this.showFileDeleteConfirm(2);
            } else {
                this.showFileDeleteConfirm(1);
            }

            // For a lone file this replaces the form just shown with the single-file question; the
            // mark set here is what task 4 deletes.
            if (!anySelected && !this.isDirectory[this.fileList.getSelectedIndex()]) {
                this.selected[this.fileList.getSelectedIndex()] = true;
                this.showFileDeleteConfirm(0);
            }
        }

    }

    /**
     * move true sets moveMode, which makes the paste routines delete each source after it has
     * been written. pendingCount then holds the number of selected files, or -1 with selectedName
     * for a single highlighted folder. With nothing selected, the highlighted file is selected on
     * its own. In paste mode the same command runs the clash check instead.
     */
    private void prepareSelection(boolean move) {
        // A list holding only ".." has nothing to copy, unless the command is the paste it stands
        // for in paste mode.
        if (this.fileList.size() > this.firstItemIndex || this.pasteMode) {
            if (this.pasteMode) {
                this.checkClashes(this.firstItemIndex, 0);
            } else {
                this.moveMode = move;
                this.pendingCount = 0;

                for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                    if (this.selected[index]) {
                        ++this.pendingCount;
                    }
                }

                // Nothing marked: the highlighted entry, unless it is "..", becomes the selection.
                if (this.fileList.getSelectedIndex() > this.firstItemIndex - 1 && this.pendingCount == 0) {
                    this.selected[this.fileList.getSelectedIndex()] = true;
                    if (this.isDirectory[this.fileList.getSelectedIndex()]) {
                        this.selectedName = this.fileList.getString(this.fileList.getSelectedIndex());
                        this.pendingCount = -1;
                    } else {
                        this.pendingCount = 1;
                    }
                }

                this.prepareTransfer();
            }
        }

    }

    /**
     * Field capacity is 200, or the name's length if longer, so an existing long name fits. rename
     * picks the title and the confirm slot (18 renames, 8 creates); slot 7 cancels to the file
     * list.
     */
    private void showRenameField(boolean rename, String name) {
        if (name.length() < 201) {
            this.nameField = new TextField(this.strings[57], name, 200, TextField.ANY);
        } else {
            this.nameField = new TextField(this.strings[57], name, name.length(), TextField.ANY);
        }

        if (!rename) {
            this.currentForm = new Form(this.strings[5]);
            this.currentForm.addCommand(this.commands[8]);
        } else {
            this.currentForm = new Form(this.strings[11]);
            this.currentForm.addCommand(this.commands[18]);
        }

        this.currentForm.append(this.nameField);
        this.currentForm.addCommand(this.commands[7]);
        this.currentForm.setCommandListener(this);
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Reconnects to the saved device when keepConnection is false and no link is open; only a
     * 160 result lets the task run. In every other state it passes.
     */
    private boolean canUseBluetooth() {
        if (!this.keepConnection && this.hasSavedDevice && !this.linkOpen) {
            return this.btClient.reconnect() == 160;
        } else {
            return true;
        }
    }

    /**
     * Runs on the thread from startTask. phoneMode false sends the task to btClient, true
     * sends it to fileBackend. Tasks: 0 start browsing, 1 up one level, 2 enter the highlighted
     * folder, 3 new folder, 4 delete selected, 5 delete a folder tree, 6 paste selected files, 7
     * paste a folder, 8 rename, 9 the info command on the fileBackend side, 10 re-list, 11 leave
     * paste mode.
     */
    public void run() {
        // Search (12) and language load (13) return before the busy check, so they run even during
        // another task and never set busy.
        if (this.pendingTask == 12) {
            this.btClient.discover();
            return;
        }

        if (this.pendingTask == 13) {
            this.reloadLanguage();
            return;
        }

        // A task from 0 to 11 started while another runs is dropped.
        if (!this.busy) {
            this.busy = true;
            if (!this.phoneMode) {
                // While keepConnection is false the link is opened per task by canUseBluetooth
                // and closed again after the task.
                if (this.canUseBluetooth()) {
                    switch(this.pendingTask) {
                        case 0:
                            this.btClient.connectAndBrowse();
                            break;
                        case 1:
                            this.goUpRemote();
                            break;
                        case 2:
                            this.enterRemoteFolder();
                            break;
                        case 3:
                            this.createFolder();
                            break;
                        case 4:
                            this.deleteRemoteFiles();
                            break;
                        case 5:
                            this.deleteFolder();
                            break;
                        case 6:
                            this.sendItems();
                            break;
                        case 7:
                            this.pasteFolder();
                            break;
                        // The busy form goes up before the remote listing is read.
                        case 10:
                            this.showProgressForm();
                            this.btClient.listFolder(true);
                            break;
                        case 11:
                            this.leavePasteMode();
                            break;
                        default:
                            break;
                    }

                    if (this.linkOpen && !this.keepConnection) {
                        this.btClient.disconnect();
                    }
                }
            } else if (!this.pasteMode || this.savedPhoneMode || this.canUseBluetooth()) {
                // A paste from the device reads through btClient, so it opens the link as above.
                switch(this.pendingTask) {
                    case 0:
                        this.fileBackend.showRoots(true);
                        break;
                    case 1:
                        this.fileBackend.changeDirectory("", true, true, false);
                        break;
                    case 2:
                        // Entering uses the highlighted name.
                        this.fileBackend.changeDirectory(this.fileList.getString(this.fileList.getSelectedIndex()), false, true, false);
                        break;
                    case 3:
                        this.showProgressForm();
                        this.fileBackend.createDirectory(this.newName, false, true);
                        break;
                    case 4:
                        this.deleteLocalFiles();
                        break;
                    case 5:
                        this.deleteFolder();
                        break;
                    case 6:
                        // The target is on the fileBackend side, and savedPhoneMode, the
                        // source side, picks the routine: receiveItems downloads through btClient,
                        // copyItems copies through fileBackend.copyFile.
                        if (!this.savedPhoneMode) {
                            this.receiveItems();
                        } else {
                            this.copyItems();
                        }
                        break;
                    case 7:
                        this.pasteFolder();
                        break;
                    case 8:
                        this.showProgressForm();
                        // editIndex is the renamed entry's position, stored when the rename form
                        // opened.
                        this.fileBackend.renameFile(this.isDirectory[this.editIndex], this.fileList.getString(this.editIndex), this.newName);
                        break;
                    case 9:
                        this.fileBackend.showDetails(this.fileList.getString(this.fileList.getSelectedIndex()), this.isDirectory[this.fileList.getSelectedIndex()]);
                        break;
                    case 10:
                        this.fileBackend.changeDirectory("", false, true, false);
                        break;
                    case 11:
                        this.leavePasteMode();
                        break;
                    default:
                        break;
                }

                if (this.linkOpen && !this.keepConnection) {
                    this.btClient.disconnect();
                }
            }

            // The flags are cleared after each task, so a stop or error never carries into the
            // next one.
            this.busy = false;
            this.operationFailed = false;
            this.cancelled = false;
        }
    }

    /**
     * Ends paste mode: restores the copy label in slot 19, returns phoneMode, currentPath and
     * folderDepth to the source snapshot, drops savedList and rebuilds the main menu. After a
     * paste the view therefore goes back to the source folder.
     */
    public final void resetAfterTask() {
        this.commands[19] = new Command(this.strings[12], Command.SCREEN, 4);
        this.moveMode = false;
        this.pasteMode = false;
        this.phoneMode = this.savedPhoneMode;
        // savedPath is null outside paste mode, and currentPath is then left as it is.
        if (this.savedPath != null) {
            this.currentPath = this.savedPath;
            this.savedPath = null;
        }

        this.folderDepth = this.savedDepth;
        this.savedList = null;
        this.buildMainMenu();
    }

    /**
     * Cancels paste mode and re-lists the source folder: locally, changeDirectory returning true
     * means failure and shows an error leading to the main menu; remotely the busy form covers
     * listFolder.
     */
    private void leavePasteMode() {
        this.resetAfterTask();
        if (this.phoneMode) {
            if (!this.fileBackend.changeDirectory("", false, false, false)) {
                this.display.setCurrent(this.fileList);
                return;
            }

            this.showStatus(this.strings[80], true, false);
        } else {
            this.showProgressForm();
            this.btClient.listFolder(true);
        }

    }

    private void pasteFolder() {
        // Shows the paste form; errors during the walk go to currentForm as deferred messages and
        // are shown at the end.
        this.showPasting(true);
        if (this.savedPhoneMode == this.phoneMode) {
            // a folder must not be copied into itself or into one of its subfolders
            int end = 7;
            int start;
            // Path components are read from index 8 on, so currentPath must carry a '/' at index 7
            // ahead of its first component. Only the component at depth savedDepth, where the
            // source folder sits, is compared, and the comparison ignores case. Example: with
            // savedDepth 1 and folder A, a target whose second component is A is refused.
            for (int level = 0; level < this.savedDepth + 1 && (end = this.currentPath.indexOf("/", start = end + 1)) != -1; ++level) {
                if (level == this.savedDepth && this.currentPath.substring(start, end).toLowerCase().equals(this.selectedName.toLowerCase())) {
                    this.operationFailed = true;
                    this.showStatus(this.strings[85], false, true);
                    break;
                }
            }

            // Same source and target folder, compared ignoring case: pasting there is refused.
            if ((new StringBuffer()).append(this.savedPath).append(this.selectedName).toString().toLowerCase().equals((new StringBuffer()).append(this.currentPath).append(this.selectedName).toString().toLowerCase())) {
                this.operationFailed = true;
                this.showStatus(this.strings[69], false, true);
            }
        }

        // The source side picks the routine first. A source with savedPhoneMode false always
        // goes to downloadFolder. Otherwise the target side chooses between uploadFolder and
        // copyFolder.
        if (!this.operationFailed) {
            if (!this.savedPhoneMode) {
                this.downloadFolder(this.selectedName, -1);
            } else if (!this.phoneMode) {
                this.uploadFolder(this.selectedName, -1);
            } else {
                this.copyFolder(this.selectedName, -1);
            }
        }

        // After the walk phoneMode and currentPath are back on the source side, which is re-listed
        // here.
        this.resetAfterTask();
        if (this.phoneMode) {
            if (this.fileBackend.changeDirectory("", false, false, false)) {
                this.showStatus(this.strings[80], true, true);
                this.operationFailed = true;
            }
        } else if (this.linkOpen) {
            this.btClient.listFolder(false);
        }

        // The error form for real failures, the file list when the user stopped or everything went
        // well.
        if (this.operationFailed && !this.cancelled) {
            this.display.setCurrent(this.currentForm);
        } else {
            this.display.setCurrent(this.fileList);
        }

        this.cancelled = false;
        this.operationFailed = false;
    }

    /**
     * Copies folder name and its tree within local storage, recursing into subfolders; with
     * moveMode each source file and finally the folder are deleted. Errors set operationFailed and
     * build a deferred message, and depth records how far the paths were extended so both are cut
     * back on the way out.
     */
    private void copyFolder(String name, int mode) {
        int fileCount = 0;
        int depth = 0;
        if (!this.operationFailed) {
            // changeDirectory returns true on failure. The cut of savedPath at the end expects it
            // to have gained one component here, and the loops read fileList as the entered
            // folder's content.
            if (this.fileBackend.changeDirectory(name, false, false, true)) {
                this.operationFailed = true;
                this.cancelled = false;
                this.showStatus(this.strings[80], false, true);
            } else {
                // The target folder is created under currentPath, which then gains the component
                // by hand.
                if (!this.fileBackend.createDirectory(name, false, false)) {
                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus(this.strings[70], false, true);
                }

                this.currentPath = (new StringBuffer()).append(this.currentPath).append(name).append('/').toString();
                depth = 2;
            }

            // Only files are handled in this pass; folders are collected after it.
            files:
            for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                if (!this.isDirectory[index]) {
                    if (this.operationFailed) {
                        break;
                    }

                    ++fileCount;
                    // Codes 8, 9, 10 and 224 each stop the walk with their own message; 160
                    // continues unless the stop command was used, and any other code is treated as
                    // success.
                    switch(this.fileBackend.copyFile(this.fileList.getString(index))) {
                        case 8:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[91]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                        case 9:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[51]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                        case 10:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[47]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                        case 160:
                            if (this.cancelled) {
                                break files;
                            }
                            break;
                        case 224:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[74]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                        default:
                            break;
                    }

                    // With moveMode, a source file is removed only after its copy returned
                    // without error.
                    if (!this.operationFailed && this.moveMode && !this.fileBackend.deleteFile(this.fileList.getString(index), false, true)) {
                        this.operationFailed = true;
                        this.cancelled = false;
                        this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                        break;
                    }

                    // Filling the gauge marks this file as done.
                    this.progressGauge.setValue(this.progressGauge.getMaxValue());
                }
            }

            int folderCount;
            // Folder names are the first folderCount entries after firstItemIndex, so the listing
            // must place all folders before the files. Example: "..", two folders and three files
            // give 6 - 3 - 1 = 2, entries 1 and 2. The names are copied out first because each
            // recursive call replaces fileList.
            if (!this.operationFailed && (folderCount = this.fileList.size() - fileCount - this.firstItemIndex) > 0) {
                String[] folders = new String[folderCount];

                for (int index = this.firstItemIndex; index < folderCount + this.firstItemIndex; ++index) {
                    folders[index - this.firstItemIndex] = this.fileList.getString(index);
                }

                for (int index = 0; index < folderCount; ++index) {
                    if (!this.operationFailed) {
                        this.copyFolder(folders[index], mode);
                    }
                }
            }
        }

        // savedPath loses its last component; lastIndexOf starts at length - 2 to skip the
        // trailing '/', so "/a/b/" becomes "/a/".
        if (depth > 0) {
            this.savedPath = this.savedPath.substring(0, this.savedPath.lastIndexOf('/', this.savedPath.length() - 2) + 1);
        }

        if (depth > 1) {
            this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1);
        }

        // With moveMode the emptied source folder goes last; the second argument true marks a
        // folder, as in deleteLocalFolder.
        if (!this.operationFailed && this.moveMode && !this.fileBackend.deleteFile(name, true, true)) {
            this.operationFailed = true;
            this.cancelled = false;
            this.showStatus((new StringBuffer()).append(this.strings[73]).append(" ").append(name).toString(), false, true);
        }

    }

    /**
     * Copies a local folder tree to the remote side: creates or enters the remote folder, enters
     * the local source, uploads its files, recurses into subfolders and steps back on both sides.
     * With moveMode the local source files and folder are deleted after upload.
     */
    private void uploadFolder(String name, int mode) {
        int depth = 0;
        if (!this.operationFailed) {
            int result;
            // A third argument true creates and enters the folder, as createFolder shows by
            // stepping back up after it; if that fails while the link is still open, the folder is
            // entered as an existing one.
            if ((result = this.btClient.setPath(name, false, true)) != 160 && this.linkOpen) {
                result = this.btClient.setPath(name, false, false);
            }

            switch(result) {
                // -1 fails without a message of its own here.
                case -1:
                    this.operationFailed = true;
                    this.cancelled = false;
                    break;
                case 160:
                    depth = 1;
                    // depth 1 means only the remote side was entered, 2 both sides.
                    if (this.fileBackend.changeDirectory(name, false, false, true)) {
                        this.operationFailed = true;
                        this.cancelled = false;
                        this.showStatus(this.strings[80], false, true);
                        break;
                    }

                    depth = 2;
                    break;
                default:
                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus(this.strings[70], false, true);
                    break;
            }

            int fileCount = 0;
            files:
            for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                if (!this.isDirectory[index]) {
                    if (this.operationFailed) {
                        break;
                    }

                    ++fileCount;
                    // Unlike copyFolder, any unlisted code is an error here and only 160 counts as
                    // success.
                    switch(this.btClient.uploadFile(this.fileList.getString(index))) {
                        case -1:
                            this.operationFailed = true;
                            break files;
                        case 9:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus(this.strings[44], false, true);
                            break files;
                        case 10:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[47]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                        case 160:
                            if (this.cancelled) {
                                break files;
                            }

                            if (!this.operationFailed && this.moveMode && !this.fileBackend.deleteFile(this.fileList.getString(index), false, true)) {
                                this.operationFailed = true;
                                this.cancelled = false;
                                this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                                break files;
                            }

                            this.progressGauge.setValue(this.progressGauge.getMaxValue());
                            break;
                        case 224:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[74]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                        default:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[51]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                    }
                }
            }

            int folderCount;
            if (!this.operationFailed && (folderCount = this.fileList.size() - fileCount - this.firstItemIndex) > 0) {
                String[] folders = new String[folderCount];

                for (int index = this.firstItemIndex; index < folderCount + this.firstItemIndex; ++index) {
                    folders[index - this.firstItemIndex] = this.fileList.getString(index);
                }

                for (int index = 0; index < folderCount; ++index) {
                    if (!this.operationFailed) {
                        this.uploadFolder(folders[index], mode);
                    }
                }
            }
        }

        if (depth > 0 && this.linkOpen) {
            // Steps back up on the remote side; if that fails while an earlier error message is
            // pending, that message is kept, otherwise a new one offers the main menu.
            switch(this.btClient.setPath("", true, false)) {
                case -1:
                    this.operationFailed = true;
                    this.cancelled = false;
                    break;
                case 160:
                    break;
                default:
                    if (this.operationFailed && !this.cancelled) {
                        break;
                    }

                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus(this.strings[80], true, true);
                    break;
            }
        }

        // Only savedPath, the local source path, is cut back; uploadFolder never extends
        // currentPath.
        if (depth > 1) {
            this.savedPath = this.savedPath.substring(0, this.savedPath.lastIndexOf('/', this.savedPath.length() - 2) + 1);
        }

        if (!this.operationFailed && this.moveMode && !this.fileBackend.deleteFile(name, true, true)) {
            this.operationFailed = true;
            this.cancelled = false;
            this.showStatus((new StringBuffer()).append(this.strings[73]).append(" ").append(name).toString(), false, true);
        }

    }

    /**
     * Copies a remote folder tree to local storage: enters and re-lists the remote folder, creates
     * the local folder, downloads its files with their listed sizes, recurses and steps back. With
     * moveMode each remote file and then the folder are deleted.
     */
    private void downloadFolder(String name, int mode) {
        int fileCount = 0;
        int depth = 0;
        if (!this.operationFailed) {
            switch(this.btClient.setPath(name, false, false)) {
                case -1:
                    this.operationFailed = true;
                    this.cancelled = false;
                    break;
                case 160:
                    depth = 1;
                    // The loops below read fileList as the entered folder's content, so they rely
                    // on this re-listing.
                    if (this.btClient.listFolder(false) != 160) {
                        this.operationFailed = true;
                        this.cancelled = false;
                        break;
                    }

                    if (!this.fileBackend.createDirectory(name, false, false)) {
                        this.operationFailed = true;
                        this.cancelled = false;
                        this.showStatus(this.strings[70], false, true);
                        break;
                    }

                    // The local target folder extends currentPath, which is cut back after the
                    // walk.
                    this.currentPath = (new StringBuffer()).append(this.currentPath).append(name).append('/').toString();
                    depth = 2;
                    break;
                default:
                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus(this.strings[80], false, true);
                    break;
            }

            files:
            for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                if (!this.isDirectory[index]) {
                    if (this.operationFailed) {
                        break;
                    }

                    ++fileCount;
                    // The cached listed size goes with each request.
                    switch(this.btClient.downloadFile(this.fileList.getString(index), this.fileSizes[index])) {
                        case -1:
                            this.operationFailed = true;
                            break files;
                        case 9:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus(this.strings[44], false, true);
                            break files;
                        case 10:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[51]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                        case 160:
                            if (this.cancelled) {
                                break files;
                            }

                            if (this.moveMode && !this.operationFailed) {
                                switch(this.btClient.deleteFile(this.fileList.getString(index))) {
                                    case -1:
                                        this.operationFailed = true;
                                        this.cancelled = false;
                                        break files;
                                    case 160:
                                        break;
                                    default:
                                        this.operationFailed = true;
                                        this.cancelled = false;
                                        this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                                        break files;
                                }
                            }

                            this.progressGauge.setValue(this.progressGauge.getMaxValue());
                            break;
                        case 224:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[74]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                        default:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[47]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                    }
                }
            }

            int folderCount;
            if (!this.operationFailed && (folderCount = this.fileList.size() - fileCount - this.firstItemIndex) > 0) {
                String[] folders = new String[folderCount];

                for (int index = this.firstItemIndex; index < folderCount + this.firstItemIndex; ++index) {
                    folders[index - this.firstItemIndex] = this.fileList.getString(index);
                }

                for (int index = 0; index < folderCount; ++index) {
                    if (!this.operationFailed) {
                        this.downloadFolder(folders[index], mode);
                    }
                }
            }
        }

        if (depth > 0 && this.linkOpen) {
            switch(this.btClient.setPath("", true, false)) {
                case -1:
                    this.operationFailed = true;
                    this.cancelled = false;
                    break;
                case 160:
                    break;
                default:
                    if (this.operationFailed && !this.cancelled) {
                        break;
                    }

                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus(this.strings[80], true, true);
                    break;
            }
        }

        if (depth > 1) {
            this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1);
        }

        // With moveMode the remote source folder is removed after its contents, and only 160
        // counts as success.
        if (!this.operationFailed && this.moveMode) {
            switch(this.btClient.deleteFile(name)) {
                case -1:
                    this.operationFailed = true;
                    this.cancelled = false;
                    return;
                case 160:
                    return;
                default:
                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus((new StringBuffer()).append(this.strings[73]).append(" ").append(name).toString(), false, true);
                    break;
            }
        }

    }

    /**
     * Pastes marked files from the local source listing into the local target folder, one copyFile
     * each; with moveMode each source is deleted after its copy. Any error restores the source
     * snapshot and reports it, and a stop ends the loop after the current file.
     */
    private void copyItems() {
        this.showPasting(false);

        for (int index = this.firstItemIndex; index < this.savedList.size(); ++index) {
            if (this.selected[index] && !this.operationFailed) {
                String name = this.savedList.getString(index);
                switch(this.fileBackend.copyFile(name)) {
                    case 8:
                        this.resetAfterTask();
                        // changeDirectory returns true when re-listing fails, so OK then leads to
                        // the main menu instead of the file list.
                        this.showStatus((new StringBuffer()).append(this.strings[91]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                        return;
                    case 9:
                        this.resetAfterTask();
                        this.showStatus((new StringBuffer()).append(this.strings[51]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                        return;
                    case 10:
                        this.resetAfterTask();
                        this.showStatus((new StringBuffer()).append(this.strings[47]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                        return;
                    case 224:
                        this.resetAfterTask();
                        this.showStatus((new StringBuffer()).append(this.strings[74]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                        return;
                    default:
                        if (this.moveMode && !this.operationFailed && !this.fileBackend.deleteFile(name, false, true)) {
                            this.resetAfterTask();
                            this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                            return;
                        }

                        // operationFailed here means the stop command was used: the loop ends
                        // without a message and the source folder is re-listed.
                        if (this.operationFailed) {
                            this.resetAfterTask();
                            this.cancelled = false;
                            this.operationFailed = false;
                            if (this.fileBackend.changeDirectory("", false, true, false)) {
                                this.showStatus(this.strings[80], true, false);
                            }

                            return;
                        }

                        this.progressGauge.setValue(this.progressGauge.getMaxValue());
                        break;
                }
            }
        }

        // All done: back to the source folder, or an error form when it cannot be re-listed.
        this.resetAfterTask();
        if (!this.fileBackend.changeDirectory("", false, false, false)) {
            this.display.setCurrent(this.fileList);
        } else {
            this.showStatus(this.strings[80], true, false);
        }

    }

    /**
     * Uploads the marked local files to the current remote folder, following copyItems but through
     * uploadFile; -1 ends without a message and only 160 counts as success.
     */
    private void sendItems() {
        this.showPasting(false);

        for (int index = this.firstItemIndex; index < this.savedList.size(); ++index) {
            if (this.selected[index] && !this.operationFailed) {
                String name = this.savedList.getString(index);
                switch(this.btClient.uploadFile(name)) {
                    case -1:
                        this.resetAfterTask();
                        return;
                    case 9:
                        this.resetAfterTask();
                        this.showStatus(this.strings[44], this.fileBackend.changeDirectory("", false, false, false), false);
                        return;
                    case 10:
                        this.resetAfterTask();
                        this.showStatus((new StringBuffer()).append(this.strings[47]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                        return;
                    case 160:
                        if (this.moveMode && !this.operationFailed && !this.fileBackend.deleteFile(name, false, true)) {
                            this.resetAfterTask();
                            this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                            return;
                        }

                        if (this.operationFailed) {
                            this.resetAfterTask();
                            this.cancelled = false;
                            this.operationFailed = false;
                            if (this.fileBackend.changeDirectory("", false, true, false)) {
                                this.showStatus(this.strings[80], true, false);
                            }

                            return;
                        }

                        this.progressGauge.setValue(this.progressGauge.getMaxValue());
                        break;
                    case 224:
                        this.resetAfterTask();
                        this.showStatus((new StringBuffer()).append(this.strings[74]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                        return;
                    default:
                        this.resetAfterTask();
                        this.showStatus((new StringBuffer()).append(this.strings[51]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                        return;
                }
            }
        }

        this.resetAfterTask();
        if (!this.fileBackend.changeDirectory("", false, false, false)) {
            this.display.setCurrent(this.fileList);
        } else {
            this.showStatus(this.strings[80], true, false);
        }

    }

    /**
     * Downloads the marked remote files, with their listed sizes, into the current local folder;
     * with moveMode each remote source is deleted afterwards. After restoring the snapshot the
     * source side is remote, so errors are reported only if btClient can re-list it.
     */
    private void receiveItems() {
        this.showPasting(false);

        for (int index = this.firstItemIndex; index < this.savedList.size(); ++index) {
            if (this.selected[index] && !this.operationFailed) {
                String name = this.savedList.getString(index);
                switch(this.btClient.downloadFile(name, this.fileSizes[index])) {
                    case -1:
                        this.resetAfterTask();
                        return;
                    case 9:
                        this.resetAfterTask();
                        if (this.btClient.listFolder(false) == 160) {
                            this.showStatus(this.strings[44], false, false);
                        }

                        return;
                    case 10:
                        this.resetAfterTask();
                        if (this.btClient.listFolder(false) == 160) {
                            this.showStatus((new StringBuffer()).append(this.strings[51]).append(" ").append(name).toString(), false, false);
                        }

                        return;
                    case 160:
                        if (this.moveMode && !this.operationFailed) {
                            switch(this.btClient.deleteFile(name)) {
                                case -1:
                                    this.resetAfterTask();
                                    return;
                                case 160:
                                    break;
                                default:
                                    this.resetAfterTask();
                                    if (this.btClient.listFolder(false) == 160) {
                                        this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(name).toString(), false, false);
                                    }

                                    return;
                            }
                        }

                        if (this.operationFailed) {
                            this.resetAfterTask();
                            this.cancelled = false;
                            this.operationFailed = false;
                            this.btClient.listFolder(true);
                            return;
                        }

                        this.progressGauge.setValue(this.progressGauge.getMaxValue());
                        break;
                    case 224:
                        this.resetAfterTask();
                        if (this.btClient.listFolder(false) == 160) {
                            this.showStatus((new StringBuffer()).append(this.strings[74]).append(" ").append(name).toString(), false, false);
                        }

                        return;
                    default:
                        this.resetAfterTask();
                        if (this.btClient.listFolder(false) == 160) {
                            this.showStatus((new StringBuffer()).append(this.strings[47]).append(" ").append(name).toString(), false, false);
                        }

                        return;
                }
            }
        }

        this.resetAfterTask();
        this.btClient.listFolder(true);
    }

    /**
     * Creates a folder on the remote side: on 160 it steps back up from the new folder and
     * re-lists; -1 ends silently; other codes re-list and report the failure.
     */
    private void createFolder() {
        this.showProgressForm();
        switch(this.btClient.setPath(this.newName, false, true)) {
            case -1:
                return;
            case 160:
                this.btClient.setPath("", true, false);
                this.btClient.listFolder(true);
                return;
            default:
                if (this.btClient.listFolder(false) == 160) {
                    this.showStatus(this.strings[70], false, false);
                }

        }
    }

    /**
     * Removes the folder named in selectedName with all its contents, on the side phoneMode
     * selects. folderDepth is kept in savedDepth and restored after the walk, and pasteMode is held
     * true for its duration.
     */
    private void deleteFolder() {
        this.pasteMode = true;
        this.savedDepth = this.folderDepth;
        this.showProgressCount(0);
        if (!this.phoneMode) {
            this.deleteRemoteFolder(this.selectedName);
        } else {
            this.deleteLocalFolder(this.selectedName);
        }

        this.pasteMode = false;
        this.folderDepth = this.savedDepth;
        // Re-lists after the walk; a local failure turns into an error form leading to the main
        // menu.
        if (this.phoneMode) {
            if (this.fileBackend.changeDirectory("", false, false, false)) {
                this.showStatus(this.strings[80], true, true);
                this.operationFailed = true;
            }
        } else if (this.linkOpen) {
            this.btClient.listFolder(false);
        }

        if (this.operationFailed && !this.cancelled) {
            this.display.setCurrent(this.currentForm);
        } else {
            this.display.setCurrent(this.fileList);
        }

        this.cancelled = false;
        this.operationFailed = false;
    }

    /**
     * Deletes a remote folder tree depth first: enters and re-lists it, deletes its files,
     * recurses into subfolders, steps back up and deletes the folder itself.
     */
    private void deleteRemoteFolder(String name) {
        int fileCount = 0;
        int depth = 0;
        if (!this.operationFailed) {
            switch(this.btClient.setPath(name, false, false)) {
                case -1:
                    this.operationFailed = true;
                    this.cancelled = false;
                    break;
                case 160:
                    depth = 1;
                    // depth stays 1 even when re-listing fails, so the step back up still runs.
                    if (this.btClient.listFolder(false) != 160) {
                        this.operationFailed = true;
                        this.cancelled = false;
                    }
                    break;
                default:
                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus(this.strings[80], false, true);
                    break;
            }

            files:
            for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                if (!this.isDirectory[index]) {
                    if (this.operationFailed) {
                        break;
                    }

                    ++fileCount;
                    switch(this.btClient.deleteFile(this.fileList.getString(index))) {
                        case -1:
                            this.operationFailed = true;
                            this.cancelled = false;
                            break files;
                        case 160:
                            this.progressGauge.setValue(this.progressGauge.getMaxValue());
                            break;
                        default:
                            this.operationFailed = true;
                            this.cancelled = false;
                            this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                            break files;
                    }
                }
            }

            int folderCount;
            if (!this.operationFailed && (folderCount = this.fileList.size() - fileCount - this.firstItemIndex) > 0) {
                String[] folders = new String[folderCount];

                for (int index = this.firstItemIndex; index < folderCount + this.firstItemIndex; ++index) {
                    folders[index - this.firstItemIndex] = this.fileList.getString(index);
                }

                for (int index = 0; index < folderCount; ++index) {
                    if (!this.operationFailed) {
                        this.deleteRemoteFolder(folders[index]);
                    }
                }
            }
        }

        // Only 160 from setPath counts as success; an earlier pending message is kept, as in
        // uploadFolder.
        if (depth == 1 && this.linkOpen) {
            switch(this.btClient.setPath("", true, false)) {
                case -1:
                    this.operationFailed = true;
                    this.cancelled = false;
                    break;
                case 160:
                    break;
                default:
                    if (this.operationFailed && !this.cancelled) {
                        break;
                    }

                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus(this.strings[80], true, true);
                    break;
            }
        }

        if (!this.operationFailed) {
            switch(this.btClient.deleteFile(name)) {
                case -1:
                    this.operationFailed = true;
                    this.cancelled = false;
                    return;
                case 160:
                    return;
                default:
                    this.operationFailed = true;
                    this.cancelled = false;
                    this.showStatus((new StringBuffer()).append(this.strings[73]).append(" ").append(name).toString(), false, true);
                    break;
            }
        }

    }

    /**
     * Local counterpart of deleteRemoteFolder: enters the folder, deletes its files, recurses,
     * cuts currentPath back by one component and removes the folder; the cut expects
     * changeDirectory to have added that component.
     */
    private void deleteLocalFolder(String name) {
        int fileCount = 0;
        int depth = 0;
        if (!this.operationFailed) {
            if (this.fileBackend.changeDirectory(name, false, false, false)) {
                this.operationFailed = true;
                this.cancelled = false;
                this.showStatus(this.strings[80], false, true);
            } else {
                depth = 1;
            }

            for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                if (!this.isDirectory[index]) {
                    if (this.operationFailed) {
                        break;
                    }

                    ++fileCount;
                    // The second argument false marks a file; true is used for the folder itself
                    // below.
                    if (!this.fileBackend.deleteFile(this.fileList.getString(index), false, false)) {
                        this.operationFailed = true;
                        this.cancelled = false;
                        this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(this.fileList.getString(index)).toString(), false, true);
                        break;
                    }

                    this.progressGauge.setValue(this.progressGauge.getMaxValue());
                }
            }

            int folderCount;
            if (!this.operationFailed && (folderCount = this.fileList.size() - fileCount - this.firstItemIndex) > 0) {
                String[] folders = new String[folderCount];

                for (int index = this.firstItemIndex; index < folderCount + this.firstItemIndex; ++index) {
                    folders[index - this.firstItemIndex] = this.fileList.getString(index);
                }

                for (int index = 0; index < folderCount; ++index) {
                    if (!this.operationFailed) {
                        this.deleteLocalFolder(folders[index]);
                    }
                }
            }
        }

        if (depth == 1) {
            this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1);
        }

        if (!this.operationFailed && !this.fileBackend.deleteFile(name, true, false)) {
            this.operationFailed = true;
            this.cancelled = false;
            this.showStatus((new StringBuffer()).append(this.strings[73]).append(" ").append(name).toString(), false, true);
        }

    }

    /**
     * Deletes each marked remote entry after counting them for the gauge; a stop re-lists and
     * ends, and any code other than 160 or -1 re-lists and reports.
     */
    private void deleteRemoteFiles() {
        int count = 0;
        for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
            if (this.selected[index]) {
                ++count;
            }
        }

        this.showProgressCount(count);
        for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
            if (this.selected[index] && !this.operationFailed) {
                String name = this.fileList.getString(index);
                switch(this.btClient.deleteFile(name)) {
                    case -1:
                        return;
                    case 160:
                        if (this.operationFailed) {
                            this.cancelled = false;
                            this.operationFailed = false;
                            this.btClient.listFolder(true);
                            return;
                        }
                        break;
                    default:
                        if (this.btClient.listFolder(false) == 160) {
                            this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(name).toString(), false, false);
                        }

                        return;
                }
            }
        }

        this.btClient.listFolder(true);
    }

    /**
     * Local counterpart: deletes marked entries, reports the first failure and re-lists at the
     * end.
     */
    private void deleteLocalFiles() {
        int count = 0;
        for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
            if (this.selected[index]) {
                ++count;
            }
        }

        this.showProgressCount(count);
        for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
            if (this.selected[index] && !this.operationFailed) {
                String name = this.fileList.getString(index);
                if (!this.fileBackend.deleteFile(name, false, false)) {
                    // The re-listing result picks backToMenu, as in copyItems.
                    this.showStatus((new StringBuffer()).append(this.strings[72]).append(" ").append(name).toString(), this.fileBackend.changeDirectory("", false, false, false), false);
                    return;
                }

                if (this.operationFailed) {
                    this.cancelled = false;
                    this.operationFailed = false;
                    this.fileBackend.changeDirectory("", false, true, false);
                    return;
                }
            }
        }

        if (!this.fileBackend.changeDirectory("", false, false, false)) {
            this.display.setCurrent(this.fileList);
            return;
        }

        this.showStatus(this.strings[80], true, false);
    }

    /**
     * Steps to the remote parent and re-lists; -1 ends silently, restoring the source snapshot if
     * a paste was under way.
     */
    private void goUpRemote() {
        this.showProgressForm();
        switch(this.btClient.setPath("", true, false)) {
            case -1:
                if (this.pasteMode) {
                    this.resetAfterTask();
                }

                return;
            case 160:
                this.btClient.listFolder(true);
                return;
            default:
                if (this.btClient.listFolder(false) == 160) {
                    this.showStatus(this.strings[80], false, false);
                }

        }
    }

    /**
     * Enters the highlighted remote folder, with the same outcomes as goUpRemote.
     */
    private void enterRemoteFolder() {
        this.showProgressForm();
        switch(this.btClient.setPath(this.fileList.getString(this.fileList.getSelectedIndex()), false, false)) {
            case -1:
                if (this.pasteMode) {
                    this.resetAfterTask();
                }

                return;
            case 160:
                this.btClient.listFolder(true);
                return;
            default:
                if (this.btClient.listFolder(false) == 160) {
                    this.showStatus(this.strings[80], false, false);
                }
        }

    }

    /**
     * action 0 compares source items from start on against the current listing and stops at the
     * first name clash (ignoring case) to ask. action 1 skips the check. action 2 unselects every
     * clashing item and lowers pendingCount once for each. The scan only runs for file selections
     * (pendingCount > 0) or when start is firstItemIndex, the first call of a paste.
     */
    private void checkClashes(int start, int action) {
        // sourceIndex runs over the source listing, targetIndex over the target listing now on
        // screen.
        if ((this.pendingCount > 0 || start == this.firstItemIndex) && action != 1) {
            for (int sourceIndex = start; sourceIndex < this.savedList.size(); ++sourceIndex) {
                if (this.selected[sourceIndex]) {
                    for (int targetIndex = this.firstItemIndex; targetIndex < this.fileList.size(); ++targetIndex) {
                        if (this.savedList.getString(sourceIndex).toLowerCase().equals(this.fileList.getString(targetIndex).toLowerCase())) {
                            if (action != 2) {
                                // For a folder clash editIndex is -2, so resuming with
                                // commands[20] passes start -1 and the scan is skipped.
                                if (this.pendingCount == -1) {
                                    this.editIndex = -2;
                                } else {
                                    this.editIndex = sourceIndex;
                                }

                                this.showOverwriteConfirm(this.savedList.getString(sourceIndex));
                                return;
                            }

                            this.selected[sourceIndex] = false;
                            --this.pendingCount;
                        }
                    }
                }
            }
        }

        // Files left start task 6, a folder task 7; when skips left nothing, paste mode ends and
        // the list is refreshed.
        if (this.pendingCount > 0) {
            this.startTask(6);
        } else if (this.pendingCount == -1) {
            this.startTask(7);
        } else {
            this.resetAfterTask();
            this.startTask(10);
        }

    }

    /**
     * Each call starts a new thread on run; pendingTask is set before start so the thread reads
     * this task number.
     */
    public final void startTask(int task) {
        Thread thread = new Thread(this);
        this.pendingTask = task;
        thread.start();
    }

    /**
     * At folder depth 0 there is no parent, so the main menu is shown instead.
     */
    private void goUp() {
        if (this.folderDepth > 0) {
            this.startTask(1);
        } else {
            this.display.setCurrent(this.mainMenu);
        }

    }

    /**
     * Saves the name typed for a device: editIndex -1 adds the device highlighted in deviceList, a
     * row index renames that saved row. A name equal to another saved name, ignoring case, is
     * refused.
     */
    private void saveDeviceName() {
        String name = this.nameField.getString();
        if (this.editIndex == -1) {
            this.loadSavedDevices(false);
        } else {
            String current = this.savedDevices[this.editIndex][0];
            // Same length and found at index 0 means the name is unchanged, so nothing is written.
            if (name.length() == current.length() && name.indexOf(current) == 0) {
                this.display.setCurrent(this.optionsList);
                return;
            }
        }

        // The renamed row is skipped, so changing only the case of its name passes.
        for (int index = 0; index < this.savedDevices.length; ++index) {
            if (index != this.editIndex && name.toLowerCase().equals(this.savedDevices[index][0].toLowerCase())) {
                this.showSimpleMessage(this.strings[90]);
                return;
            }
        }

        if (this.editIndex == -1) {
            // The URL keeps everything from the first ':' of the discovered URL and puts "btspp"
            // before it, so "scheme:rest" becomes "btspp:rest".
            this.saveDevices(name, (new StringBuffer()).append("btspp").append(((String)this.btClient.urls.elementAt(this.deviceList.getSelectedIndex())).substring(((String)this.btClient.urls.elementAt(this.deviceList.getSelectedIndex())).indexOf(":"))).toString(), -1);
            this.display.setCurrent(this.deviceList);
        } else {
            // The list selection is the row editIndex was taken from when the form opened.
            this.savedDevices[this.optionsList.getSelectedIndex()][0] = name;
            this.saveDevices(null, null, -1);
            this.loadSavedDevices(true);
        }

    }

    /**
     * editIndex says what is being confirmed: -3 the connection form, -2 the view form, -1 the
     * language list. Any value of 0 or more is the seconds snapshot taken by showTimeZones.
     */
    private void applySettings() {
        switch(this.editIndex) {
            case -3:
                if (this.firstChoice.getSelectedIndex() == 0) {
                    this.keepConnection = true;
                } else {
                    this.keepConnection = false;
                }

                this.bufferSizeIndex = this.secondChoice.getSelectedIndex();
                break;
            case -2:
                this.goUpWith = this.firstChoice.getSelectedIndex();
                if (this.secondChoice.getSelectedIndex() == 0) {
                    this.showSizeUnits = true;
                } else {
                    this.showSizeUnits = false;
                }
                break;
            case -1:
                this.awaitingLanguage = false;
                this.stopUpdater();
                break;
            default:
                // timeOffset is the chosen slot's slotTime minus the snapshot, in seconds, where
                // slotTime = 1800 × index + snapshot % 1800. With snapshot 36600 and slot 22:
                // 39600 + 600 - 36600 = 3600 s, so 3600000 ms.
                this.timeOffset = 1800 * this.optionsList.getSelectedIndex() + this.editIndex % 3600 - this.editIndex;
                if (this.editIndex % 3600 >= 1800) {
                    this.timeOffset -= 1800;
                }

                this.timeOffset *= 1000;
        }

        // Lists (language, time) and forms (view, connection) are dropped by type; the new values
        // are written only when destroyApp calls persistSettings.
        if (this.editIndex > -2) {
            this.optionsList = null;
        } else {
            this.currentForm = null;
        }

        this.display.setCurrent(this.settingsMenu);
    }

    /**
     * Routes by the screen that raised the command, then by Command identity. Every dialog built
     * on currentForm shares the first block, so a slot behaves the same on any form that carries
     * it.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this.currentForm) {
            if (command == this.commands[2]) {
                this.display.setCurrent(this.fileList);
                return;
            }

            if (command == this.commands[4]) {
                this.display.setCurrent(this.mainMenu);
                return;
            }

            // Stop during the device search: cancel it, halt the gauge and return to the connect
            // menu.
            if (command == this.commands[5]) {
                this.btClient.cancel();
                this.stopDiscovery();
                this.buildConnectMenu();
                return;
            }

            if (command == this.commands[7]) {
                this.display.setCurrent(this.fileList);
                return;
            }

            if (command == this.commands[8]) {
                if (this.validateName(true)) {
                    this.startTask(3);
                }
                return;
            }

            if (command == this.commands[11]) {
                this.startDelete(true);
                return;
            }

            if (command == this.commands[12]) {
                for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                    if (this.selected[index]) {
                        this.selected[index] = false;
                        this.replaceItem(index, this.fileList.getString(index));
                    }
                }

                this.display.setCurrent(this.fileList);
                return;
            }

            if (command == this.commands[15]) {
                this.display.setCurrent(this.mainMenu);
                return;
            }

            // The stop command flags a user cancel only when no error is pending, so an error
            // already reported keeps cancelled false; the waiting screen stays until the task
            // shows its result.
            if (command == this.commands[16]) {
                if (!this.operationFailed) {
                    this.operationFailed = true;
                    this.cancelled = true;
                }

                this.showWaiting();
            } else {
                if (command == this.commands[18]) {
                    this.newName = this.nameField.getString();
                    // An unchanged name closes the form; otherwise newName is already read, so
                    // validateName does not read the field again.
                    if (this.fileList.getString(this.editIndex).equals(this.newName)) {
                        this.display.setCurrent(this.fileList);
                    } else if (this.validateName(false)) {
                        this.startTask(8);
                    }
                    return;
                }

                // Overwrite: this clashing item stays selected and the scan resumes after it.
                if (command == this.commands[20]) {
                    this.checkClashes(this.editIndex + 1, 0);
                    return;
                }

                // Overwrite all: action 1 skips the remaining check and starts the paste.
                if (command == this.commands[21]) {
                    this.checkClashes(this.editIndex, 1);
                    return;
                }

                // Skip: with several files pending, unselect this one and continue the scan; with
                // one file or a folder nothing remains, so paste mode ends and the list is
                // refreshed.
                if (command == this.commands[22]) {
                    if (this.pendingCount > 1) {
                        this.selected[this.editIndex] = false;
                        this.checkClashes(this.editIndex + 1, 0);
                        --this.pendingCount;
                    } else {
                        this.resetAfterTask();
                        this.startTask(10);
                    }
                    return;
                }

                // Skip all: action 2 unselects every remaining clash from this one on.
                if (command == this.commands[46]) {
                    this.checkClashes(this.editIndex, 2);
                    return;
                }

                if (command == this.commands[23]) {
                    this.startTask(11);
                    return;
                }

                if (command == this.commands[27]) {
                    this.applySettings();
                    return;
                }

                // Deletes the highlighted saved device and shows the reloaded list.
                if (command == this.commands[34]) {
                    this.saveDevices(null, null, this.optionsList.getSelectedIndex());
                    this.loadSavedDevices(true);
                    return;
                }

                if (command == this.commands[35]) {
                    this.display.setCurrent(this.optionsList);
                    return;
                }

                // Cancel from the name form: back to the search results for a new device, or to
                // the saved list for a rename.
                if (command == this.commands[36]) {
                    if (this.editIndex == -1) {
                        this.display.setCurrent(this.deviceList);
                    } else {
                        this.display.setCurrent(this.optionsList);
                    }
                    return;
                }

                if (command == this.commands[37]) {
                    this.saveDeviceName();
                    return;
                }

                if (command == this.commands[39]) {
                    this.startTask(12);
                    return;
                }

                if (command == this.commands[42]) {
                    this.buildConnectMenu();
                    return;
                }

                // Both exit commands save settings through destroyApp first.
                if (command == this.commands[44] || command == this.commands[29]) {
                    this.destroyApp(false);
                    this.notifyDestroyed();
                    return;
                }

                if (command == this.commands[45]) {
                    this.display.setCurrent(this.fileList);
                }
            }
            return;
        }

        if (displayable == this.fileList) {
            if (command == this.commands[0]) {
                this.goUp();
                return;
            }

            if (command == this.commands[3]) {
                this.showConfirmExit();
                return;
            }

            if (command == this.commands[6]) {
                this.showRenameField(false, "");
                return;
            }

            if (command == this.commands[10]) {
                this.startDelete(false);
                return;
            }

            if (command == this.commands[19]) {
                this.prepareSelection(false);
                return;
            }

            if (command == this.commands[24]) {
                this.prepareSelection(true);
                return;
            }

            if (command == this.commands[41]) {
                this.display.setCurrent(this.mainMenu);
                return;
            }

            if (command == this.commands[43]) {
                this.startTask(10);
                return;
            }

            if (command == this.commands[40]) {
                this.startTask(11);
                return;
            }

            // The remaining commands and the select action need at least one entry.
            if (this.fileList.size() > 0) {
                if (command == this.commands[1]) {
                    // Info: remote entries use the cached listing, local ones are read by task 9.
                    if (this.fileList.getSelectedIndex() > this.firstItemIndex - 1) {
                        if (!this.phoneMode) {
                            this.showItemInfo(this.fileList.getSelectedIndex());
                        } else {
                            this.startTask(9);
                        }
                    }
                    return;
                }

                if (command == this.commands[13]) {
                    int selectedIndex = this.fileList.getSelectedIndex();
                    // Marking applies to files only; the icon shows the mark and replaceItem
                    // restores the extension icon.
                    if (!this.isDirectory[selectedIndex]) {
                        if (this.selected[selectedIndex]) {
                            this.selected[selectedIndex] = false;
                            this.replaceItem(selectedIndex, this.fileList.getString(selectedIndex));
                        } else {
                            this.selected[selectedIndex] = true;
                            this.fileList.set(selectedIndex, this.fileList.getString(selectedIndex), this.icons[2]);
                        }
                    }
                    return;
                }

                if (command == this.commands[14]) {
                    for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                        if (!this.isDirectory[index] && !this.selected[index]) {
                            this.selected[index] = true;
                            this.fileList.set(index, this.fileList.getString(index), this.icons[2]);
                        }
                    }
                    return;
                }

                if (command == this.commands[17]) {
                    if (this.fileList.getSelectedIndex() > this.firstItemIndex - 1) {
                        this.editIndex = this.fileList.getSelectedIndex();
                        this.showRenameField(true, this.fileList.getString(this.editIndex));
                    }
                    return;
                }

                if (command == this.commands[47]) {
                    for (int index = this.firstItemIndex; index < this.fileList.size(); ++index) {
                        if (!this.isDirectory[index] && this.selected[index]) {
                            this.selected[index] = false;
                            this.replaceItem(index, this.fileList.getString(index));
                        }
                    }
                    return;
                }

                // The select action: a folder is entered, ".." leads to goUp, and a file toggles
                // its mark outside paste mode. The ".." entry reaches goUp only when its
                // isDirectory flag is set.
                int selectedIndex = this.fileList.getSelectedIndex();
                if (this.isDirectory[selectedIndex]) {
                    if (this.fileList.getSelectedIndex() > this.firstItemIndex - 1) {
                        this.startTask(2);
                    } else {
                        this.goUp();
                    }
                    return;
                }

                if (!this.pasteMode) {
                    if (this.selected[selectedIndex]) {
                        this.selected[selectedIndex] = false;
                        this.replaceItem(selectedIndex, this.fileList.getString(selectedIndex));
                    } else {
                        this.selected[selectedIndex] = true;
                        this.fileList.set(selectedIndex, this.fileList.getString(selectedIndex), this.icons[2]);
                    }

                    return;
                }
            }

            return;
        }

        // commands[9] closes a simple message and returns to the form it covered.
        if (displayable == this.secondaryForm && command == this.commands[9]) {
            this.display.setCurrent(this.currentForm);
        }

        // The time and language lists carry only slot 27; the saved-device list uses the other
        // commands.
        if (displayable == this.optionsList) {
            if (command == this.commands[27]) {
                this.applySettings();
                return;
            }

            if (command == this.commands[30]) {
                this.savedDevices = null;
                this.display.setCurrent(this.connectMenu);
                return;
            }

            if (this.optionsList.size() > 0) {
                if (command == this.commands[33]) {
                    this.showDeleteConfirm();
                    return;
                }

                if (command == this.commands[38]) {
                    this.editIndex = this.optionsList.getSelectedIndex();
                    this.showNameInput(this.optionsList.getString(this.editIndex), false);
                    return;
                }

                // Any other command on the saved list connects to the highlighted device, dropping
                // a current link first.
                if (this.linkOpen) {
                    this.btClient.disconnect();
                }

                this.hasSavedDevice = false;
                this.deviceName = this.savedDevices[this.optionsList.getSelectedIndex()][0];
                this.btClient.url = this.savedDevices[this.optionsList.getSelectedIndex()][1];
                this.savedDevices = null;
                this.startTask(0);
            }
            return;
        }

        if (displayable == this.mainMenu) {
            if (command == this.commands[23]) {
                this.startTask(11);
                return;
            }

            if (command == this.commands[28]) {
                this.showAbout();
            } else {
                if (command == this.commands[26]) {
                    this.buildSettingsMenu();
                    this.display.setCurrent(this.settingsMenu);
                    return;
                }

                if (command == this.commands[29]) {
                    this.destroyApp(false);
                    this.notifyDestroyed();
                    return;
                }

                // Menu order fixes this mapping: 0 sets phoneMode true and browses through
                // fileBackend, 1 opens the device menu.
                switch(this.mainMenu.getSelectedIndex()) {
                    case 0:
                        this.phoneMode = true;
                        this.startTask(0);
                        break;
                    case 1:
                        this.phoneMode = false;
                        this.buildConnectMenu();
                }
            }

            return;
        }

        if (displayable == this.connectMenu) {
            if (command == this.commands[4]) {
                this.display.setCurrent(this.mainMenu);
                return;
            }

            if (command == this.commands[23]) {
                this.startTask(11);
                return;
            }

            if (command == this.commands[25]) {
                if (this.linkOpen) {
                    this.btClient.disconnect();
                }

                this.hasSavedDevice = false;
                this.buildConnectMenu();
                return;
            }

            // Positions shift with hasSavedDevice: with a saved device 0 reconnects, 1 searches
            // anew and 2 opens the saved list; without one, 0 searches and 1 falls through to the
            // saved list.
            switch(this.connectMenu.getSelectedIndex()) {
                case 0:
                    if (this.hasSavedDevice) {
                        this.startTask(0);
                    } else {
                        if (this.linkOpen) {
                            this.hasSavedDevice = false;
                            this.btClient.disconnect();
                        }

                        this.startTask(12);
                    }
                    break;
                case 1:
                    if (this.hasSavedDevice) {
                        if (this.linkOpen) {
                            this.hasSavedDevice = false;
                            this.btClient.disconnect();
                        }

                        this.startTask(12);
                        break;
                    }
                case 2:
                    this.loadSavedDevices(true);
            }

            return;
        }

        if (displayable == this.deviceList) {
            if (command == this.commands[42]) {
                this.buildConnectMenu();
                return;
            }

            if (command == this.commands[31]) {
                // -1 tells saveDeviceName this is a new device taken from deviceList.
                this.editIndex = -1;
                this.showNameInput(this.deviceList.getString(this.deviceList.getSelectedIndex()), true);
            } else {
                // Connects to the highlighted device, its URL rewritten to the btspp scheme as in
                // saveDeviceName.
                this.btClient.url = (new StringBuffer()).append("btspp").append(((String)this.btClient.urls.elementAt(this.deviceList.getSelectedIndex())).substring(((String)this.btClient.urls.elementAt(this.deviceList.getSelectedIndex())).indexOf(":"))).toString();
                this.deviceName = this.deviceList.getString(this.deviceList.getSelectedIndex());
                this.startTask(0);
            }

            return;
        }

        if (displayable == this.settingsMenu) {
            if (command == this.commands[4]) {
                this.display.setCurrent(this.mainMenu);
                return;
            }

            switch(this.settingsMenu.getSelectedIndex()) {
                case 0:
                    this.showLanguageMenu();
                    // The 500 ms updater polls the language list for a new highlight.
                    this.startUpdater(500);
                    break;
                case 1:
                    this.showViewSettings();
                    break;
                case 2:
                    this.showConnectionSettings();
                    break;
                case 3:
                    this.showTimeZones();
            }
        }

    }

    /**
     * Runs as task 13: loads the chosen strings, recreates every command with the new labels,
     * rebuilds the main and settings menus and reopens the language list, which arms the poll
     * again.
     */
    private void reloadLanguage() {
        this.strings = Languages.stringsFor(this.languageIndex);
        this.createCommands();
        this.buildMainMenu();
        this.buildSettingsMenu();
        this.showLanguageMenu();
    }

    /**
     * Called from the ProgressUpdater thread when the highlight changes: clears awaitingLanguage
     * first so the next tick does not fire again, adopts the highlighted index and shows a waiting
     * text in that language, written out here because its strings are not loaded yet.
     */
    private void showLoadingScreen() {
        this.awaitingLanguage = false;
        this.languageIndex = this.optionsList.getSelectedIndex();
        switch(this.languageIndex) {
            case 0:
            default:
                this.currentForm = new Form("Loading");
                this.currentForm.append("Please wait");
                break;
            case 1:
                this.currentForm = new Form("Nahrávam");
                this.currentForm.append("Prosím čekejte");
                break;
            case 2:
                this.currentForm = new Form("Nahrávam");
                this.currentForm.append("Prosím čakajte");
                break;
            case 3:
                this.currentForm = new Form("Загрузка");
                this.currentForm.append("Ожидайте");
        }

        this.display.setCurrent(this.currentForm);
        this.startTask(13);
    }

    /**
     * These static accessors give ProgressUpdater access to private fields; consumeProgress
     * subtracts a tick's bytes from progressTotal and returns what remains.
     */
    public static boolean isAwaitingLanguage(Manager manager) {
        return manager.awaitingLanguage;
    }

    public static int getLanguageIndex(Manager manager) {
        return manager.languageIndex;
    }

    public static List getOptionsList(Manager manager) {
        return manager.optionsList;
    }

    public static void triggerLanguageLoad(Manager manager){
        manager.showLoadingScreen();
    }

    public static int getProgressState(Manager manager) {
        return manager.progressState;
    }

    public static long consumeProgress(Manager manager, long amount) {
        return manager.progressTotal -= amount;
    }

    public static Form getCurrentForm(Manager manager) {
        return manager.currentForm;
    }

    public static long getProgressTotal(Manager manager) {
        return manager.progressTotal;
    }
}
