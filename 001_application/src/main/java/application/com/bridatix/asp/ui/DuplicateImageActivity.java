package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Lists the duplicated images found across the devices, one card per set of devices
 * (DuplicateImageFragment); a card opens DuplicateImageMultilaneActivity.
 */
public class DuplicateImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// After a rotation the restored fragment is already there; adding another would stack a
		// second list.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new DuplicateImageFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up just closes this screen, returning to the one that opened it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
