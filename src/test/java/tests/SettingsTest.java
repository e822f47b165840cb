/*
 * Checks how the MIDlet loads, falls back from and keeps its settings, held as one record in the
 * record store btfilemanagersettings. startWith puts a chosen record there and restarts the
 * MIDlet, record builds one in the layout these tests rely on, and the tests read the effects from
 * the screens' text, including the live language switch.
 */
package tests;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Locale;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest extends MidletDriver {

    @BeforeClass
    public static void start() throws Exception {
        boot(SettingsTest.class, JSR75);
    }

    /**
     * Exits the MIDlet, gives it this settings record (none for null) and starts it again.
     */
    static void startWith(byte[] record) throws Exception {
        restart();
        next(null);
        // The previous test may have left any language, so Exit is looked for under each
        // translation and the first one present is pressed.
        String[] exit = {"Exit", "Konec", "Koniec", "Выход"};
        for (int i = 0; i < exit.length; i++) {
            if (has(exit[i])) {
                press(exit[i]);
                break;
            }
        }
        // The record is swapped while the MIDlet is not running; the restart below makes it read
        // the new one.
        RecordStore.deleteRecordStore("btfilemanagersettings");
        if (record != null) {
            RecordStore store = RecordStore.openRecordStore("btfilemanagersettings", true);
            // The new record is the store's only record.
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        restart();
    }

    /**
     * Writes a flag, the packet-size index, a fixed byte, the language index, two ints and a
     * closing flag, in that order; only the two indexes vary between tests.
     */
    static byte[] record(int bufferSizeIndex, int languageIndex) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeBoolean(true);
        output.writeByte(bufferSizeIndex);
        output.writeByte(2);
        output.writeByte(languageIndex);
        output.writeInt(0);
        output.writeInt(0);
        output.writeBoolean(true);
        return bytes.toByteArray();
    }

    @Test
    public void startsInThePhonesLanguage() throws Exception {
        // With no stored record the language follows the default Locale; finally resets it so
        // later tests start in English.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            startWith(null);
            next("Файловый менеджер");
            assertShown("Телефон\nBluetooth\n");
        } finally {
            Locale.setDefault(Locale.ENGLISH);
        }
    }

    @Test
    public void aBadRecordGivesTheDefaults() throws Exception {
        // Packet-size index 4 is accepted, so language 1 applies and the title is Czech; index 7
        // makes the whole record fall back to the defaults, English and 8192 B packets.
        startWith(record(4, 1));
        next("Správce souborů");
        startWith(record(7, 1));
        next("File Manager");
        press("Settings");
        next("Settings");
        select("Connection");
        next("Connection");
        assertShown("Keep connection: Yes\nPacket size: 8192 B\n");
    }

    @Test
    public void settingsKeptAcrossARestartAndTheLanguageSwitchedLive() throws Exception {
        startWith(null);
        next("File Manager");
        // The file's size shows up in Details after the restart as plain bytes, since the View
        // choices below turn size units off.
        write(new File(root, "a.txt"), new String(new char[1536])).setLastModified(1700000000000L);
        press("Settings");
        next("Settings");
        select("View");
        next("View");
        // These choices are read back after the restart: in View, going up through the ".." item
        // and no size units; in Connection, not keeping the connection and 2048 B packets.
        choose(0, 0);
        choose(1, 1);
        press("Back");
        next("Settings");
        select("Connection");
        next("Connection");
        choose(0, 1);
        choose(1, 2);
        press("Back");
        next("Settings");
        select("Time");
        List times = (List) next("Time");
        // Moves the time setting two entries on, wrapping within 48 entries: index 47 becomes 1.
        times.setSelectedIndex((times.getSelectedIndex() + 2) % 48, true);
        press("Back");
        next("Settings");
        select("Language");
        ((List) next("Language")).setSelectedIndex(2, true);
        // Picking language 2 switches the running MIDlet to Slovak at once, so the next screens
        // carry Slovak titles.
        next("Jazyk");
        press("Späť");
        next("Nastavenia");
        press("Späť");
        next("Správca súborov");
        press("Koniec");
        // Exiting and restarting shows the choices were stored, not only held in memory.
        restart();
        next("Správca súborov");
        press("Nastavenia");
        next("Nastavenia");
        select("Zobrazenie");
        next("Zobrazenie");
        assertShown("Nahor pomocou: Položka \"..\"\nVeľkosti v jednotkách: Nie\n");
        press("Späť");
        next("Nastavenia");
        select("Pripojenie");
        next("Pripojenie");
        assertShown("Udržiavať spojenie: Nie\nVeľkosť paketu: 2048 B\n");
        press("Späť");
        next("Nastavenia");
        press("Späť");
        next("Správca súborov");
        select("Telefón");
        next("Telefón");
        select("e");
        next("Telefón");
        // With ".." chosen as the way up, the folder screen has no Back command.
        assertFalse(has("Späť"));
        on("a.txt", "Podrobnosti");
        next("Podrobnosti");
        // The size stays in plain bytes and the Modified time follows the time setting moved
        // above.
        assertShown("Názov\na.txt\nTyp:\nSúbor\nVeľkosť:\n1536 B\nZmenené:\n14.11.2023 23:13:20\n");
    }
}
