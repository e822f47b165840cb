package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/*
 * Stand-in for the Siemens phones' file connection (com.siemens.mp.io.file), which no registry
 * serves. It holds only the members that unnamed.SiemensFileOperations calls; the work is done by
 * com.sun.cdc.io.j2me.file.Protocol, which Connector hands out for "file:" URLs on such a phone.
 */
public interface FileConnection extends Connection {

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    boolean exists();

    long fileSize() throws IOException;

    long availableSize();

    long lastModified();

    Enumeration list() throws IOException;

    void create() throws IOException;

    void mkdir() throws IOException;

    void delete() throws IOException;

    void rename(String newName) throws IOException;
}
