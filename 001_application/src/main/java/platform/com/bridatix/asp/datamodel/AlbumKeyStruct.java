/*
 * Pairs an album key with an album-artist key to serve as a cache key. Equality compares both
 * fields, with null equal to null, and the hash XORs the non-null field hashes, which gives 0 when
 * both fields are null.
 */
package platform.com.bridatix.asp.datamodel;

import org.apache.commons.lang3.ObjectUtils;

class AlbumKeyStruct {
    public String mAlbumKey;
    public String mAlbumArtistKey;

    @Override
    public int hashCode() {
        int hashCode = 0;
        if (mAlbumKey != null) {
            hashCode = mAlbumKey.hashCode();
        }

        if (mAlbumArtistKey != null) {
            hashCode = hashCode ^ mAlbumArtistKey.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        boolean areEqual = false;
        if (this == obj) {
            areEqual = true;
        } else if (obj != null && obj.getClass() == this.getClass()) {
            AlbumKeyStruct another = (AlbumKeyStruct) obj;
            areEqual = ObjectUtils.equals(another.mAlbumKey, this.mAlbumKey) && ObjectUtils.equals(another.mAlbumArtistKey, this.mAlbumArtistKey);
        }
        return areEqual;
    }
}
