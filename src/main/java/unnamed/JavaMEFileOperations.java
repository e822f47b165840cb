/*
 * Implements the file operations over the JSR-75 FileConnection and FileSystemRegistry APIs,
 * acting on the shared Manager's paths, list, flags and progress gauge. Navigation goes through
 * changeDirectory. It adjusts folderDepth, lists the target through populateEntries, and commits
 * the new path only if the listing works. Delete, create and rename build URLs from currentPath or
 * savedPath, then refresh the list. copyFile opens the source from savedPath and then the
 * destination in currentPath, streams it in 1 KB chunks while moving the gauge, and releases both
 * through closeOutput and closeInput, so open and close calls pair up on one instance.
 */
package unnamed;

import Manager.Manager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/*
 * Generic Java ME file operations class
 * Uses standard JSR-75 file API
 */

public final class JavaMEFileOperations extends FileOperations {

    private Manager manager;
    /**
     * Destination connection from openForWrite; closeOutput deletes through it when asked, then
     * closes and nulls it.
     */
    private FileConnection connection;
    /**
     * Source connection from openForRead, closed and nulled by closeInput.
     */
    private FileConnection inputConnection;
    /**
     * Name of the folder just left by moving up. populateEntries selects the entry matching it,
     * ignoring case, then clears it so only the first match is selected.
     */
    private String lastDirName = null;

    /**
     * Keeps the shared manager, whose path, folder depth and list fields every method here reads
     * and rewrites.
     */
    public JavaMEFileOperations(Manager manager) {
        this.manager = manager;
    }

    public final void showRoots(boolean _show) {
        try {
            // A folder depth of 0 means root level, so changeDirectory lists roots again instead of
            // opening a path.
            manager.currentPath = "file:///"; 
            lastDirName = null; 
            manager.folderDepth = 0; 
            populateEntries(FileSystemRegistry.listRoots());
            if (_show) manager.display.setCurrent(manager.fileList);

        } catch (Exception e) { 
            manager.showStatus(manager.strings[80], true, false);
        }
    }

    /**
     * Rebuilds the list from names in which folders end with "/". Folders lose the slash and are
     * inserted at a running index that starts at firstItemIndex, so they stay ahead of appended
     * files. Example: with firstItemIndex 1, the names "a/", "x.txt", "b/" put a at 1 and b at 2
     * ahead of x.txt, leaving dirCount at 3.
     */
    private void populateEntries(final Enumeration contents) {
        manager.buildFileList();
        int dirCount = manager.firstItemIndex;

        String entry;
        while (contents.hasMoreElements() == true) {
            if ((entry = ((String)contents.nextElement())).endsWith("/")) {
                manager.insertItem(dirCount, entry = entry.substring(0, entry.length() - 1));
                if (lastDirName != null && 
                        lastDirName.toLowerCase().equals(entry.toLowerCase()) == true) {
                    lastDirName = null; 
                    manager.fileList.setSelectedIndex(dirCount, true);
                }
                ++dirCount;
            } else {
                manager.appendFile(entry);
            }
        }

        // The flag array is sized to the final list and the date cache is always dropped. The
        // selection marks and the size cache are replaced only outside paste mode.
        final int itemCount = manager.fileList.size();
        manager.isDirectory = new boolean[itemCount];
        if (manager.fileDates != null) {
            manager.fileDates = null;
        }
        if (!manager.pasteMode) {
            manager.selected = new boolean[itemCount];
            if (manager.fileSizes != null) {
                manager.fileSizes = null;
            }
        }

        // Every index below dirCount is flagged as a folder, including the slots before
        // firstItemIndex; in the example, indices 0 to 2.
        for (int i = 0; i < dirCount; i++) {
            manager.isDirectory[i] = true;
        }
    }

    /**
     * Returns false on any failure instead of throwing. A one-step gauge appears only for a paste
     * that is not a move and has not failed; otherwise the gauge already shown advances by one,
     * capped at its maximum.
     */
    public final boolean deleteFile(String _filename, boolean _isDirectory, boolean _fromSavedPath) {
        String url;

        if (manager.pasteMode && !manager.moveMode && !manager.operationFailed) 
            manager.showGauge(1, _filename);

        if (_fromSavedPath == false) {
            url = manager.currentPath + _filename;
        } else {
            url = manager.savedPath + _filename;
        }

        // Folder URLs need a trailing slash for the connection to name the directory.
        if (_isDirectory) {
            url += '/';
        }

        try {
            FileConnection connection = (FileConnection)Connector.open(url);
            try { connection.delete(); } finally { connection.close(); }

            // advance the progress gauge
            if (manager.progressGauge.getValue() < manager.progressGauge.getMaxValue()) {
                manager.progressGauge.setValue(manager.progressGauge.getValue() + 1);
            }
            return true;
        } catch(Exception e) { 
            return false;
        }
    }

    /**
     * A folder that already exists counts as success. With _showStatus the gauge is filled and the
     * current folder relisted by changeDirectory with an empty name, which keeps path and depth.
     * On failure the relisting's result is passed to showStatus.
     */
    public final boolean createDirectory(String _name, boolean _fromSavedPath, boolean _showStatus) {
        String url;

        if (_fromSavedPath == false) {
            url = manager.currentPath + _name + '/';
        } else {
            url = manager.savedPath + _name + '/';
        }

        try {
            FileConnection connection = (FileConnection)Connector.open(url);
            try {
                if (connection.exists() == false) connection.mkdir();
            } finally { connection.close(); }

            if (_showStatus) {
                manager.progressGauge.setValue(manager.progressGauge.getMaxValue());
                changeDirectory("", false, true, false);
            }
            return true;
        } catch (Exception e) {
            if (_showStatus) {
                manager.showStatus(manager.strings[70], changeDirectory("", false, false, false), false);
            }
            return false;
        }
    }

    public final long openForRead(String _source) {
        try {
            // Reads from savedPath and returns -1 on any failure. The source keeps a connection
            // field of its own, as copyFile holds it open while openForWrite fills connection.
            inputConnection = (FileConnection)Connector.open(manager.savedPath + _source, Connector.READ);
            inputStream = inputConnection.openInputStream();
            return inputConnection.fileSize();
        } catch (Exception e) { return -1; } 
    }

    /**
     * The stream is closed before its connection, and both fields are nulled so the next
     * openForRead starts fresh.
     */
    public final void closeInput() {
        try {
            if (inputStream != null) inputStream.close();
            if (inputConnection != null) inputConnection.close();
            inputStream = null;
            inputConnection = null;
        } catch (Exception e) { return; }
    }

    public final long openForWrite(String _destination) {
        try {
            // Writes into currentPath, over an existing file cut to length 0 first. The returned
            // free space lets copyFile refuse a file that would not fit.
            connection = (FileConnection)Connector.open(manager.currentPath + _destination);
            if (connection.exists() == false) connection.create(); else connection.truncate(0);

            outputStream = connection.openOutputStream();
            return connection.availableSize();
        } catch (Exception e) { return -1; } 
    }

    /**
     * The stream closes in its own try, so a failing close still lets the file be deleted and the
     * connection closed; copyFile passes true to remove a refused or partial copy.
     */
    public final void closeOutput(boolean _deleteFile) {
        try {
            if (outputStream != null) outputStream.close();
        } catch (Exception e) { }
        try {
            if (_deleteFile) connection.delete();
            if (connection != null) connection.close();
            outputStream = null;
            connection = null;
        } catch (Exception e) { return; }
    }

    /**
     * Returns 8 when savedPath and currentPath match ignoring case, and 10 if the source cannot be
     * opened. It returns 9 if the destination cannot be opened or an IOException interrupts the
     * copy, 224 if the source exceeds the reported free space, and 160 otherwise. Only a 160
     * result with operationFailed still false keeps the written file.
     */
    public final int copyFile(String _filename) {
        if (manager.savedPath.toLowerCase().equals(manager.currentPath.toLowerCase()) == true) 
            return 8;

        long freeSpace, sourceSize;
        if ((sourceSize = openForRead(_filename)) == -1) {
            closeInput();
            return 10;
        }

        if ((freeSpace = openForWrite(_filename)) == -1) {
            closeOutput(true); closeInput();
            return 9;
        } 

        if (sourceSize > freeSpace) {
            closeOutput(true); closeInput();
            return 224;
        }

        long increments = 0;
        final byte[] buffer = new byte[1024];
        int current = 0;
        int bytesToRead = 1024;

        int statusMessage = 160;

        // Bytes per gauge step. A 10,000-byte file gives 200, so after the first 1,024 bytes the
        // gauge jumps to 5 and ends at 50. At 50 bytes or less it stays -1 and the loop leaves the
        // gauge alone.
        int interval;

        // if file size is greater than 50 bytes
        if(sourceSize > 50) {
            // init the progress gauge
            interval = (int)sourceSize / 50;
            manager.showGauge(50, _filename);
        } else {
            // single-step progress gauge
            manager.showGauge(1, _filename);
            interval = -1;
        }

        manager.beginTransfer(sourceSize, false);

        long position = 0;
        // readFully either fills the requested count or throws EOFException, an IOException, if
        // the source ends early, turning the result into 9.
        DataInputStream source = new DataInputStream(inputStream);
        try {
            while (position < sourceSize) {
                // The final chunk is cut to what remains; 2,500 bytes go as 1,024, 1,024 and 452.
                if (sourceSize - position < bytesToRead) {
                    bytesToRead = (int)(sourceSize - position);
                }
                source.readFully(buffer, 0, bytesToRead);
                outputStream.write(buffer, 0, bytesToRead);

                // update transferred file size
                manager.bytesTransferred += bytesToRead;

                if (interval > 0) {
                    increments += bytesToRead;
                    if (current < (increments / interval)) {
                        current = (int)(increments / interval);
                        manager.progressGauge.setValue(current);
                    }
                }

                // Checked after each written chunk; breaking keeps the status at 160, but the test
                // below still deletes the partial file.
                if (manager.operationFailed) {
                    break;
                }

                position = position + bytesToRead;
            }

        } catch (IOException e) {
            statusMessage = 9;
        }

        manager.resetProgress();
        if (statusMessage == 160 && 
                manager.operationFailed == false) {
            closeOutput(false);
        } else {
            closeOutput(true);
        }
        closeInput();
        return statusMessage;
    }

    /**
     * Only entries in currentPath are renamed, and rename takes just the new name. Success fills
     * the gauge and shows the relisted folder. On failure the message at index 81 (folder) or 82
     * (file) is shown, with the relisting's result as showStatus's second argument.
     */
    public final boolean renameFile(boolean _isDirectory, String _oldName, String _newName) {
        String oldFullName;

        if (_isDirectory) {
            oldFullName = manager.currentPath + _oldName + '/'; 
        } else { 
            oldFullName = manager.currentPath + _oldName; 
        }

        try {
            FileConnection connection = (FileConnection)Connector.open(oldFullName, Connector.WRITE);
            try { connection.rename(_newName); } finally { connection.close(); }

            // update progress gauge to max 
            manager.progressGauge.setValue(manager.progressGauge.getMaxValue());
            changeDirectory("", false, true, false);
            return true;
        } catch (Exception e) {
            if (_isDirectory) {
                manager.showStatus(manager.strings[81], changeDirectory("", false, false, false), false);
            } else {
                manager.showStatus(manager.strings[82], changeDirectory("", false, false, false), false);
            }
            return false;
        }
    }

    public final void showDetails(String _path, boolean _isDirectory) {
        long fileSize = -1, lastModified = -1;

        try {
            // Size and date are fetched only for a file; for a folder, or on failure, both stay -1.
            if (_isDirectory == false) {
                FileConnection connection = (FileConnection)Connector.open(manager.currentPath + _path, Connector.READ);
                fileSize = connection.fileSize();
                lastModified = connection.lastModified(); 
                connection.close();
            }
        } catch(Exception ex) {
            fileSize = lastModified = -1;
        }

        // Any value not read reaches showFileInfo as -1.
        manager.showFileInfo(_path, _isDirectory, fileSize, lastModified);
    }

    /**
     * Works on currentPath, or savedPath when _changeSavedDir is true. It enters _dirName, moves
     * up, or relists in place when the name is empty and _moveUp is false. It returns false on
     * success and true if listing fails. Depth changes before listing and is undone in the catch,
     * and the path is stored only after success, so a failed step leaves both as they were.
     */
    public final boolean changeDirectory(String _dirName, boolean _moveUp, boolean _showDirectory, boolean _changeSavedDir) {
        String path;
        if (_changeSavedDir == false) { 
            path = manager.currentPath; 
        } else { 
            path = manager.savedPath; 
        }

        if (_moveUp == true) { 
            --manager.folderDepth; 
            lastDirName = path.substring(path.lastIndexOf('/', path.length() - 2) + 
                    1, path.length() - 1);
            path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
        } else {
            lastDirName = null;
            if (_dirName.length() > 0) { 
                ++manager.folderDepth; 
                path = path + _dirName + '/'; 
            }
        }

        try {
            // At depth 0 the path is ignored and the roots are listed, so moving up from a root
            // shows the root list again.
            if (manager.folderDepth > 0) {
                FileConnection connection = (FileConnection)Connector.open(path, Connector.READ);
                try { populateEntries(connection.list()); } finally { connection.close(); }
            } else {
                populateEntries(FileSystemRegistry.listRoots());
            }

            if (_showDirectory) {
                manager.display.setCurrent(manager.fileList);
            }

        } catch (Exception e) {
            if (!_moveUp) {
                if (_dirName.length() > 0) { --manager.folderDepth; }
            } else { 
                ++manager.folderDepth; 
            }

            if (_showDirectory) {
                manager.showStatus(manager.strings[80], false, false);
            }
            return true;
        }

        if (_changeSavedDir == false) {
            manager.currentPath = path;
        } else {
            manager.savedPath = path;
        }

        return false;
    }
}
