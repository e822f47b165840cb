package com.sun.cdc.io.j2me.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.function.Function;

import javax.microedition.io.Connection;

import org.microemu.MIDletBridge;

import com.siemens.mp.io.file.FileConnection;
import com.sun.cdc.io.ConnectionBaseInterface;

/*
 * Stand-in for the "file:" protocol of a Siemens phone. MicroEmulator's Connector looks it up by
 * this name when microemu-jsr-75 is not on the class path. A URL file:///root/path names the file
 * path inside root() (the same folder as MicroEmulator's JSR-75 file system), so each subfolder
 * there is one of the phone's roots.
 *
 * MicroEmulator's MIDlet class loader keeps its own copy of every class outside java and javax,
 * while Connector finds this class through the system class loader. The connection handed out is
 * therefore made by the MIDlet's copy of this class, so that the MIDlet can cast it to the
 * FileConnection it knows. That copy is made once and called as a Function: reflection called
 * over and over on a MIDlet's class fails on Java 9 and later.
 */
public class Protocol implements ConnectionBaseInterface, FileConnection, Function {

    /** The running MIDlet's copy of this class. */
    private static Function midletSide;

    private File file;

    public static File root() {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem");
    }

    public Connection openPrim(String name, int mode, boolean timeouts) {
        if (getClass().getClassLoader() == ClassLoader.getSystemClassLoader()) {
            ClassLoader midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            if (midletSide == null || midletSide.getClass().getClassLoader() != midlet) {
                try {
                    midletSide = (Function) midlet.loadClass(getClass().getName()).newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                }
            }
            return (Connection) midletSide.apply(name);
        }
        // name is the URL after "file:", such as "///e/folder/"
        file = new File(root(), name.substring(name.indexOf("///") + 3));
        return this;
    }

    /** Opens a connection by this class loader's copy of the class. */
    public Object apply(Object name) {
        return new Protocol().openPrim((String) name, 0, false);
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public boolean exists() {
        return file.exists();
    }

    public long fileSize() throws IOException {
        return file.length();
    }

    public long availableSize() {
        return root().getUsableSpace();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public Enumeration list() throws IOException {
        String[] names = file.list();
        if (names == null) {
            throw new IOException("Not a folder: " + file);
        }
        Vector entries = new Vector();
        for (int i = 0; i < names.length; i++) {
            entries.addElement(new File(file, names[i]).isDirectory() ? names[i] + "/" : names[i]);
        }
        return entries.elements();
    }

    public void create() throws IOException {
        if (!file.createNewFile()) {
            throw new IOException("Cannot create " + file);
        }
    }

    public void mkdir() throws IOException {
        if (!file.mkdir()) {
            throw new IOException("Cannot create the folder " + file);
        }
    }

    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    public void rename(String newName) throws IOException {
        if (!file.renameTo(new File(file.getParentFile(), newName))) {
            throw new IOException("Cannot rename " + file);
        }
    }

    public void close() {
        // the streams are closed by their holders; nothing else stays open
    }
}
