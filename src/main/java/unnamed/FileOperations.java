package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/*
 * Abstract base class for file operations
 * Provides common interface for different device API implementations
 * All concrete classes must implement these abstract methods
 */
public abstract class FileOperations {

    // Shared stream references - accessible to all subclasses
    public OutputStream outputStream;
    /**
     * Set by openForRead and openForWrite, and nulled by closeInput and closeOutput in the
     * subclasses shown. Since copyFile works through these single fields, one instance can carry
     * only one copy at a time. Both opening methods return -1 on failure and a size otherwise.
     */
    public InputStream inputStream;

    /**
     * Show root file systems
     */
    public abstract void showRoots(boolean _show);

    /**
     * Delete a file or directory
     */
    public abstract boolean deleteFile(String _filename, boolean _isDirectory, boolean _fromSavedPath);

    /**
     * Create a directory
     */
    public abstract boolean createDirectory(String _name, boolean _fromSavedPath, boolean _showStatus);

    /**
     * Open file for reading from saved path
     */
    public abstract long openForRead(String _source);

    /**
     * Close the input stream and its connection safely
     */
    public abstract void closeInput();

    /**
     * Open file for writing to current path
     */
    public abstract long openForWrite(String _destination);

    /**
     * Close output stream and optionally delete file
     */
    public abstract void closeOutput(boolean _deleteFile);

    /**
     * Copy file with progress tracking
     */
    public abstract int copyFile(String _filename);

    /**
     * Rename a file or directory
     */
    public abstract boolean renameFile(boolean _isDirectory, String _oldName, String _newName);

    /**
     * Show the details of an entry
     */
    public abstract void showDetails(String _path, boolean _isDirectory);

    /**
     * Change directory
     */
    public abstract boolean changeDirectory(String _dirName, boolean _moveUp, boolean _showDirectory, boolean _changeSavedDir);
}
