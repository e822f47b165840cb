/*
 * Walks one file through browsing, details, a new folder, rename, copy and delete on a phone
 * without JSR-75, checking each step against the host folder root, which the Siemens file
 * connection maps to the root e.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A phone without JSR-75: Maven runs this class without microemu-jsr-75, so the MIDlet works
 * through SiemensFileOperations and the stand-ins in stubs/.
 */
public class SiemensTest extends MidletDriver {

    @BeforeClass
    public static void start() throws Exception {
        // Boots with this one-element list where the other tests pass JSR75.
        boot(SiemensTest.class, new String[] {"Manager.Manager"});
    }

    @Test
    public void thePhonesFilesThroughTheSiemensApi() throws Exception {
        write(new File(root, "docs/a.txt"), "hello").setLastModified(1700000000000L);
        PhoneTest.open("docs");
        assertShown("..\na.txt\n");
        on("a.txt", "Details");
        next("Details");
        // The Siemens path reports the same name, type, size and date lines as the JSR-75 one.
        assertShown("Name\na.txt\nType:\nFile\nSize:\n5 B\nModified:\n14.11.2023 22:13:20\n");
        press("OK");
        next("Phone");
        press("New folder");
        next("New folder");
        type("copies", "OK");
        next("Phone");
        assertTrue(new File(root, "docs/copies").isDirectory());
        on("a.txt", "Rename");
        next("Rename");
        type("b.txt", "OK");
        next("Phone");
        on("b.txt", "Copy");
        next("Copy to");
        PhoneTest.open("docs/copies");
        press("Paste");
        next("Phone");
        assertEquals("hello", read(new File(root, "docs/copies/b.txt")));
        on("copies", "Delete");
        next("Confirm");
        press("Yes");
        next("Phone");
        // Deleting copies also removes the b.txt copied into it; a.txt is gone because it was
        // renamed.
        assertShown("..\nb.txt\n");
        assertFalse(new File(root, "docs/copies").exists());
        assertFalse(new File(root, "docs/a.txt").exists());
    }
}
