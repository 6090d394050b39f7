/*
 * Holds the metadata of one file or directory entry: name, size, modification time, URI, parent
 * link, a sort key and the file system it belongs to. It can write itself to a DataOutput in a
 * versioned layout. The setters for name and URI turn null into an empty string, so neither getter
 * can return null. The file system type alone decides the secure and personal flags the superclass
 * asks for.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import java.io.DataOutput;
import java.io.IOException;
import java.text.CollationKey;

import org.apache.commons.lang3.StringUtils;

public class ASP10File extends ASPFileWithSpecialType {

    /**
     * Written as the first int of every serialized record, ahead of all other fields.
     */
    private static final int STREAM_VERSION = 3;
    private String name = "";
    private boolean isDirectory;
    private long length;
    private long lastModified;
    private String uri = "";
    private boolean useURI = false;
    private ASP10File parentDir;
    /**
     * Null until setCollationKey is called; this class only stores the key and never computes it.
     */
    private CollationKey collationKey = null;
    /**
     * Defaults to ASP_DEVICE, for which isSecure and isPersonal both return false.
     */
    private ASP10FileSystemType fileSystemType = ASP10FileSystemType.ASP_DEVICE;

    public static enum ASP10FileSystemType {
        ASP_DEVICE,
        HOMESYNC_FAKE_ROOT,
        HOMESYNC_DEVICE_SECURED,
        HOMESYNC_DEVICE_PERSONAL
    }

    public String getName() {
        return name;
    }

    public CollationKey getCollationKey() {
        return collationKey;
    }

    public void setCollationKey(CollationKey mkey) {
        this.collationKey = mkey;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public long length() {
        return length;
    }

    public void setName(String name) {
        this.name = StringUtils.defaultString(name);
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = StringUtils.defaultString(uri);
    }

    public long lastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setParentDir(ASP10File dir) {
        this.parentDir = dir;
    }

    public ASP10File getParentDir() {
        return this.parentDir;
    }

    @Override
    public String toString() {
        // Directories print as their quoted name, files as name and length, e.g. file: a.txt, len:
        // 12.
        return isDirectory() ? "\"" + getName() + "\"" : "file: " + getName() + ", len: " + length();
    }

    /**
     * The field order is version, directory flag, name, URI, modified time, length, then two
     * optional strings, each preceded by a presence boolean; anything reading the record has to
     * consume fields in exactly this order.
     */
    protected void toDataOutput(DataOutput out) throws IOException {
        out.writeInt(STREAM_VERSION);
        out.writeBoolean(isDirectory);
        out.writeUTF(name);
        out.writeUTF(uri);
        out.writeLong(lastModified);
        out.writeLong(length);
        // A false marker means no string follows, so a null special type still yields a readable
        // record.
        out.writeBoolean(getSpecialType() != null);
        if (getSpecialType() != null) {
            out.writeUTF(getSpecialType().toString());
        }
        out.writeBoolean(fileSystemType != null);
        if (fileSystemType != null) {
            out.writeUTF(fileSystemType.toString());
        }
    }

    public boolean useURI() {
        return useURI;
    }

    public void setUseURI(boolean useURI) {
        this.useURI = useURI;
    }

    public ASP10FileSystemType getFileSystemType() {
        return fileSystemType;
    }

    /**
     * Package-private, so only code in this package can change the file system type.
     */
    void setFileSystemType(ASP10FileSystemType fileSystemType) {
        this.fileSystemType = fileSystemType;
    }

    @Override
    public boolean isSecure() {
        // Comparing enum constants with == returns false when fileSystemType is null, so no null
        // check is needed.
        return ASP10FileSystemType.HOMESYNC_DEVICE_SECURED == fileSystemType;
    }

    @Override
    public boolean isPersonal() {
        return ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL == fileSystemType;
    }

}
