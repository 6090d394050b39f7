/*
 * Presents a java.io.File as an ASPFile. Name, size, date and directory state are read from the
 * file on each call, so they follow later changes on disk. It is never secure or personal, and its
 * string form is the absolute path.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import java.io.File;

/**
 * A file of the local device's storage.
 */
public class LocalASPFileSLPF extends ASPFileWithSpecialType {
    private final File file;

    public LocalASPFileSLPF(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isPersonal() {
        return false;
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }
}
