/*
 * Boots the MIDlet on a phone lacking JSR-82 and checks that it opens on the fatal message, whose
 * Exit returns control to MicroEmulator's launcher.
 */
package tests;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A phone without JSR-82: Maven runs this class without BlueCove. */
public class NoBluetoothTest extends MidletDriver {

    @BeforeClass
    public static void start() throws Exception {
        // The first screen is titled Message, not the main menu.
        boot(NoBluetoothTest.class, JSR75, "Message");
    }

    @Test
    public void theStartShowsTheFatalMessage() {
        assertShown("This phone has no Bluetooth API (JSR-82).\n");
        press("Exit");
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
