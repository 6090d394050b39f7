/*
 * Shows two settings rows, auto upload and service info, each with its own checkbox, and keeps
 * them in step with stored settings. On each resume, reload sets the checkboxes from storage: auto
 * upload from the "asp_pref_15" shared preferences, and service info from the marketing push flag
 * in CloudGatewayUserSettings. onStop writes both checkbox states back to the same places. Tapping
 * anywhere on a row toggles its checkbox. FocusMoveFromKey lets the first key event move focus to
 * the action bar, and only after that makes the checkboxes focusable.
 */
package application.com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;
import application.com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import application.com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;

import com.samsung.android.sdk.slinkcloud.CloudGatewayUserSettings;
import com.samsung.android.slinkcloud.R;

public class NotificationsFragment extends Fragment {
	
	/**
	 * Custom action bar view fetched in onActivityCreated: clicking it acts as back, and
	 * FocusMoveFromKey gives it focus.
	 */
	private ViewGroup actionBarView;
	/**
	 * Set to -1 in onActivityCreated and to 1 once FocusMoveFromKey has moved focus, so that focus
	 * move happens at most once.
	 */
	private int mFocusId;
	/**
	 * Values last loaded by reload; they hold what was read from storage, not later checkbox
	 * changes.
	 */
	private boolean autoUPload = false;
	private boolean maketingPush = false;
	
	@Override
	public void onStop(){
		super.onStop();
		// Reads the live checkbox states, so unsaved toggles are kept. Marketing push is written
		// only when it differs from the stored value.
		CheckBox onoffService = (CheckBox)getActivity().findViewById(R.id.notifications_service_info).findViewById(R.id.notification_checkbox);
		if(onoffService.isChecked() != CloudGatewayUserSettings.getInstance(getActivity()).getMarketingPushEnabled()){		
			CloudGatewayUserSettings.getInstance(getActivity()).setMargetingPushEnabled(onoffService.isChecked());
		}
		CheckBox onoffUpload = (CheckBox)getActivity().findViewById(R.id.notifications_auto_upload).findViewById(R.id.notification_checkbox);
		// apply() saves in the background. reload reads this same file and key on the next resume.
		getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).edit().putBoolean("notifications_auto_upload", onoffUpload.isChecked()).apply();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.notifications_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Looked up through the activity, since the layout from onCreateView is attached by this
		// point.
		View autoUpload = getActivity().findViewById(R.id.notifications_auto_upload);
		final CheckBox onoffUpload = (CheckBox)autoUpload.findViewById(R.id.notification_checkbox);
		// Lets a tap anywhere on the row toggle the checkbox. toggle() also fires the checked
		// listener below.
		autoUpload.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onoffUpload.toggle();
			}
			
		});
		onoffUpload.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Only switching auto upload off is logged. This also runs when reload's
				// setChecked turns a checked box off.
				if(!isChecked){
					AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, AnalyticsItemCode.NUMBER_DEVICES_UNSELECT_AUTO_UPLOAD);
				}
			}
		});
		UiUtils.addClickListener(onoffUpload);
		
		View serviceInfo = getActivity().findViewById(R.id.notifications_service_info);
		final CheckBox onoffService = (CheckBox)serviceInfo.findViewById(R.id.notification_checkbox);
		serviceInfo.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onoffService.toggle();
			}
			
		});
		onoffService.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			}
		});
		UiUtils.addClickListener(onoffService);
		
		// Reset so the next qualifying key in FocusMoveFromKey moves focus again.
		mFocusId = -1;
		actionBarView = UiUtils.getActionbarView(getActivity());
		actionBarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().onBackPressed();
			}
		});
		// Kept unfocusable so D-pad focus starts on the rows. FocusMoveFromKey makes them
		// focusable after its first move.
		onoffUpload.setFocusable(false);
		onoffService.setFocusable(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The home/up button behaves like back.
			case android.R.id.home:
				getActivity().onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads stored values on every resume, overwriting any checkbox state left from before.
		reload();
	}

	private void reload() {

		// Both rows use the same child ids, so the row id picks which row's texts and checkbox are
		// used.
		setSettingsText(R.id.notifications_auto_upload, R.string.storage_autosave_setting, R.string.notifications_auto_upload_text);
		CheckBox onoffUpload = (CheckBox)getActivity().findViewById(R.id.notifications_auto_upload).findViewById(R.id.notification_checkbox);
		// Auto upload opens as onStop last stored it, unchecked the first time.
		autoUPload = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).getBoolean("notifications_auto_upload", false);
		onoffUpload.setChecked(autoUPload);

		CloudGatewayUserSettings userSettings = CloudGatewayUserSettings.getInstance(getActivity());
		// Marketing push comes from CloudGatewayUserSettings, not from shared preferences.
		maketingPush = userSettings.getMarketingPushEnabled();
		
		
		setSettingsText(R.id.notifications_service_info, R.string.settings_notifications_service_info, R.string.notifications_service_info_text);
		CheckBox onoffService = (CheckBox)getActivity().findViewById(R.id.notifications_service_info).findViewById(R.id.notification_checkbox);
		onoffService.setChecked(maketingPush);
	}

	/**
	 * viewId must name a row containing notifications_text and notifications_subtext.
	 */
	private void setSettingsText(int viewId, int textId, int subTextId) {
		View layout = getActivity().findViewById(viewId);
		TextView text = (TextView)layout.findViewById(R.id.notifications_text);
		TextView subText = (TextView)layout.findViewById(R.id.notifications_subtext);
		
		text.setText(textId);
		subText.setText(subTextId);    
	}

	
	/**
	 * Acts only when something has focus and mFocusId is -1. Returns true for DPAD_CENTER or
	 * ENTER. A key-up of any other key moves focus the same way but returns false.
	 */
	public boolean FocusMoveFromKey(KeyEvent event) {

		boolean activeToTop = false;

		if (getActivity().getCurrentFocus() != null) {

			final View onoffUpload = getView().findViewById(R.id.notifications_auto_upload).findViewById(R.id.notification_checkbox);
			final View onoffService = getView().findViewById(R.id.notifications_service_info).findViewById(R.id.notification_checkbox);

			if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && mFocusId == -1) {
				actionBarView.setFocusable(true);
				// Posted so the focus change runs after the current key event is handled. mFocusId
				// becomes 1 only inside the runnable, so a second key before it runs posts again.
				getActivity().getCurrentFocus().post(new Runnable() {
					@Override
					public void run() {
						actionBarView.requestFocus();

						mFocusId = 1;
						onoffUpload.setFocusable(true);
						onoffService.setFocusable(true);
					}
				});

				activeToTop = true;

			} else if (event.getAction() == KeyEvent.ACTION_UP
					&& mFocusId == -1) {
				actionBarView.setFocusable(true);
				getActivity().getCurrentFocus().post(new Runnable() {
					@Override
					public void run() {
						actionBarView.requestFocus();

						mFocusId = 1;
						onoffUpload.setFocusable(true);
						onoffService.setFocusable(true);

					}
				});

			}

		}

		return activeToTop;
	}

}
