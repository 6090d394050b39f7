/*
 * Feeds the audio player's list into the shared content adapter machinery. Rows come from the
 * AudioPlaylist singleton's cursor, narrowed by an optional id list and an inverse flag. The
 * initial selection is the track the player reports as now playing. Observer and notification
 * hooks are overridden with empty bodies, and loadData requeries at once. Both filter fields
 * travel through the Parcel after the superclass state, in a fixed order that the Parcel
 * constructor reads back.
 */
package uicommon.com.bridatix.asp.ui.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;

import java.util.ArrayList;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.util.AudioPlaylist;
import uicommon.com.bridatix.asp.util.IAudioPlayer;

public class AudioPlayerContentAdapter extends SingleMediaTypeContentAdapter {

    /**
     * Passed to makeCursor as is. A presence byte keeps null distinct from an empty list across
     * parcelling.
     */
    private ArrayList<Long> mFilteredIds = null;
    /**
     * Passed to makeCursor together with the id list.
     */
    private boolean mFilteredInverse = false;

    public AudioPlayerContentAdapter() {
        super();
    }

    @Override
    public void initContext(final Context context) {
        // An existing selection is left alone; only a missing one is seeded from the player's
        // now-playing id.
        if(getSingleSelectedId() == null) {
            final IAudioPlayer audioplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
            final MultiColumnContentId initialSelectedId = instantiateId();
            initialSelectedId.setMediaId((long) audioplayer.getNowPlayingId());
            super.setSingleSelectedId(initialSelectedId);
        }
        // The seeding happens before this call, so the superclass already sees the selection.
        super.initContext(context);
    }

    @Override
    public MultiColumnContentId instantiateId() {
        return new MultiColumnContentId();
    }

    @Override
    protected MultiColumnContentId copyId(final MultiColumnContentId orig) {
        // A null id stays null; any other id is copied with the copy constructor instead of being
        // shared.
        MultiColumnContentId ret = null;
        if(orig != null) {
            ret = new MultiColumnContentId(orig);
        }
        return ret;
    }

    @Override
    protected Cursor openCursor() {
        return AudioPlaylist.getInstance().makeCursor(mFilteredIds, mFilteredInverse);
    }

    @Override
    public void loadData() {
        // Once destroyed, the adapter ignores load requests entirely.
        if (!isDestroyed()) {
            super.loadData();
            // After the superclass load, a requery runs immediately, using the value returned by
            // getAndIncrementLoadToken.
            doRequery(true, getAndIncrementLoadToken());
        }
    }

    @Override
    public void registerContentObserver(final ContentObserver observer) {
    }

    @Override
    public void unregisterContentObserver(final ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
    }

    @Override
    public void setNotificationUri(final ContentResolver cr, final Uri notifyUri) {
    }

    @Override
    public int describeContents() {
        // Zero is the Parcelable value for contents that hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The superclass state is written first, then the inverse flag, then a presence byte, then
        // the list only when present. The Parcel constructor must read in exactly this order.
        super.writeToParcel(dest, flags);
        dest.writeByte(mFilteredInverse ? (byte) 1 : (byte) 0);
        dest.writeByte(mFilteredIds == null ? (byte) 0 : (byte) 1);
        if(mFilteredIds != null) {
            dest.writeList(mFilteredIds);
        }
    }

    protected AudioPlayerContentAdapter(final Parcel parcel) {
        super(parcel);
        mFilteredInverse = (parcel.readByte() != 0);
        final boolean idPresent = (parcel.readByte() != 0);
        if(idPresent ) {
            // A fresh list is created because readList adds into the list it is given.
            mFilteredIds = new ArrayList<Long>();
            parcel.readList(mFilteredIds, getClass().getClassLoader());
        }
    }

    /**
     * The Parcelable contract requires this static CREATOR to rebuild the adapter from a Parcel.
     */
    public static final Parcelable.Creator<AudioPlayerContentAdapter> CREATOR =
            new Parcelable.Creator<AudioPlayerContentAdapter>() {
                @Override
                public AudioPlayerContentAdapter createFromParcel(final Parcel source) {
                    return new AudioPlayerContentAdapter(source);
                }

                @Override
                public AudioPlayerContentAdapter[] newArray(final int size) {
                    return new AudioPlayerContentAdapter[size];
                }
            };
}
