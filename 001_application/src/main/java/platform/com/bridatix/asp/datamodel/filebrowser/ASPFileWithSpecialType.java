package platform.com.bridatix.asp.datamodel.filebrowser;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;

/**
 * A browsed file that may stand for a special directory (a storage root, a HomeSync bucket).
 */
public abstract class ASPFileWithSpecialType implements ASPFile {
    private ASPFileSpecialType specialType;

    public ASPFileSpecialType getSpecialType() {
        return specialType;
    }

    public void setSpecialType(ASPFileSpecialType specialType) {
        this.specialType = specialType;
    }

    @Override
    public String getSpecialDirectoryType() {
        // This is null for an ordinary file, otherwise the enum constant's name, so renaming a
        // constant changes what callers receive.
        return (specialType == null) ? null : specialType.name();
    }
}
