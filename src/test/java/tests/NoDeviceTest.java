/*
 * Checks the screens the MIDlet shows when a Bluetooth search finds no device offering file
 * transfer, with BlueCove's emulator server running in this process.
 */
package tests;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

public class NoDeviceTest extends MidletDriver {

    @BeforeClass
    public static void start() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        BluetoothTest.phone();
        boot(NoDeviceTest.class, JSR75);
    }

    @Test
    public void theHelpFormOffersSearchAgain() {
        BluetoothTest.search();
        next("No devices found");
        assertShown("No device offering file transfer was found. Turn Bluetooth on there, make the device visible and search again.\n");
        // Search again runs a second search, which ends on the same help form; Back from it
        // returns to the Bluetooth screen.
        press("Search again");
        next("Search");
        next("No devices found");
        press("Back");
        next("Bluetooth");
    }
}
