/*
 * Holds an immutable snapshot of a listed file's fields. It is either captured from an ASPFile
 * when a listing is read, or built directly by CachedFileBrowser for a folder or file the app has
 * just created. Renaming yields a new instance instead of changing this one, so listings swap in
 * the copy.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.common.datamodel.ASPFile;

/**
 * An entry of a cached cloud directory listing: what the listing showed of the file, with the
 * file's id at the cloud storage.
 */
public class CachedCloudFile extends ASPFileWithSpecialType {
    /**
     * The id that CachedFileBrowser uses to match entries when it removes or renames them.
     */
    private final String cloudId;
    private final String name;
    private final boolean directory;
    private final long length;
    private final long lastModified;
    private final boolean secure;
    private final boolean personal;

    public CachedCloudFile(ASPFile file, String cloudId) {
        this(cloudId, file.getName(), file.isDirectory(), file.length(), file.lastModified(), file.isSecure(), file.isPersonal());
    }

    /**
     * Used for entries created without a source file, such as those from deltaFileLayerAdd, which
     * pass length 0, the current time and false flags.
     */
    CachedCloudFile(String cloudId, String name, boolean directory, long length, long lastModified, boolean secure, boolean personal) {
        this.cloudId = cloudId;
        this.name = name;
        this.directory = directory;
        this.length = length;
        this.lastModified = lastModified;
        this.secure = secure;
        this.personal = personal;
    }

    public String getCloudId() {
        return cloudId;
    }

    /**
     * Keeps every field except the name, including the cloud id.
     */
    CachedCloudFile renamed(String newName) {
        return new CachedCloudFile(cloudId, newName, directory, length, lastModified, secure, personal);
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean isPersonal() {
        return personal;
    }

    @Override
    public String toString() {
        return name + " (" + cloudId + ")";
    }
}
