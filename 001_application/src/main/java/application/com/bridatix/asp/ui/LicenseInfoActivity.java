package application.com.bridatix.asp.ui;

import android.os.Bundle;

/**
 * The open-source licence screen: AboutAppInfoDetailActivity's "opensource" page.
 */
public class LicenseInfoActivity extends AboutAppInfoDetailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, and it replaces any "type" that the caller sent.
		getIntent().putExtra("type", "opensource");
		super.onCreate(savedInstanceState);
	}
}
