package com.siemens.mp.io.file;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import com.sun.cdc.io.j2me.file.Protocol;

/*
 * Stand-in for the Siemens phones' file system registry (com.siemens.mp.io.file), which no
 * registry serves. Each folder inside Protocol.root() is a root, named with a trailing '/'.
 */
public class FileSystemRegistry {

    public static Enumeration listRoots() {
        Vector roots = new Vector();
        File[] files = Protocol.root().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory() && !files[i].isHidden()) {
                roots.addElement(files[i].getName() + "/");
            }
        }
        return roots.elements();
    }
}
