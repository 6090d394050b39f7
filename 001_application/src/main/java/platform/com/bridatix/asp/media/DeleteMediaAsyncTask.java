/*
 * Lets a delete task take a media set instead of a key list. The init overload keeps the set, and
 * getKeys then runs the set's queries and gathers each row's key field; without a set the base
 * class supplies the keys.
 */
package platform.com.bridatix.asp.media;

import android.content.ContentResolver;
import android.database.Cursor;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;

import java.util.ArrayList;

import platform.com.bridatix.asp.util.CloudGatewayMediaSetHelper;

/**
 * A delete task that can also take its rows as a media set: the keys are read from the set's rows.
 */
public abstract class DeleteMediaAsyncTask extends BaseDeleteMediaAsyncTask {
	private CloudGatewayMediaSet mediaSet;

	public void init(String keyField, CloudGatewayMediaSet mediaSet, IDeleteProgress progress) {
		// The base init gets null for its two other inputs, leaving the media set as the only
		// source of keys.
		init(keyField, null, null, progress);
		this.mediaSet = mediaSet;
	}

	@Override
	protected String[] getKeys(ContentResolver cr) {
		if (mediaSet == null) {
			return super.getKeys(cr);
		}
		final ArrayList<String> keys = new ArrayList<String>();
		new CloudGatewayMediaSetHelper().runQueries(cr, mediaSet, new String[] {getKeyField()}, new CloudGatewayMediaSetHelper.CursorRowHandler() {
			@Override
			public boolean handleCursorRow(Cursor cursor) {
				// Column 0 is the key field, the only column asked for.
				keys.add(cursor.getString(0));
				return true;
			}
		});
		return keys.toArray(new String[keys.size()]);
	}
}
