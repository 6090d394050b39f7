package stubs.device;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's content service, which tells the observers of a URI of a change (a Robolectric shadow,
 * listed under shadows= in robolectric.properties): as on Android, a change at a URI reaches the observers of that
 * URI, of its ancestors that asked for their descendants, and of the URIs under it. Robolectric's content resolver
 * tells the first two; this tells the last too.
 */
@Implements(ContentResolver.class)
public class ContentService extends ShadowContentResolver {

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		super.notifyChange(uri, observer, flags);
		for (Object entry : ReflectionHelpers.<List<?>>getStaticField(ShadowContentResolver.class, "contentObservers")) {
			final Uri under = ReflectionHelpers.getField(entry, "uri");
			final ContentObserver other = ReflectionHelpers.getField(entry, "observer");
			// Unlike Android, this skips the observer that made the change even when it asks for
			// self notifications.
			if (other != observer && String.valueOf(uri.getAuthority()).equals(under.getAuthority())
					&& String.valueOf(under.getPath()).startsWith(uri.getPath() + "/")) {
				other.dispatchChange(false, uri);
			}
		}
	}
}
