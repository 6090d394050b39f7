/*
 * Shows a dialog that lists every device whose transport type is web storage as a radio option.
 * The user picks one, and the picked device id goes to the host activity on submit. onCreateView
 * inflates the layout, wires cancel and submit, and builds one radio button per device from
 * getWebStorage. Clicking an option stores that device's id in TARGET_CLOUD, and the submit
 * handler reads it later.
 */
package application.com.bridatix.asp.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.List;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;

public class CloudSelectDialogFragment extends DialogFragment {
	
	/**
	 * The host activity must implement this callback; onSubmit receives the chosen device id.
	 */
	public interface onDialogActionListener{
		public void onSubmit(int i);
	}

	private RadioGroup cloudSelector;
	private Button cancelButton;
	private Button submitButton;
	/**
	 * Id of the last clicked option. It holds 0 until an option is clicked, so submitting without
	 * a choice passes 0.
	 */
	private int TARGET_CLOUD;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_dialog_memory_move_cloud, container);

		cancelButton = (Button) view.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		submitButton = (Button) view.findViewById(R.id.button_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The cast requires the host activity to implement onDialogActionListener; if
					// it does not, the click throws ClassCastException.
					onDialogActionListener listener = (onDialogActionListener) getActivity();
					listener.onSubmit(TARGET_CLOUD);
					dismiss();
				}
			});
		
		 cloudSelector = (RadioGroup)view.findViewById(R.id.cloud_selector_group);
		final List<DeviceSLPF> devices = getWebStorage();
		for(final DeviceSLPF device: devices){
			RadioButton cloudOption = new RadioButton(getActivity());
			cloudOption.setText(device.getDisplayName());
			cloudOption.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TARGET_CLOUD = device.getId();
					
				}
			});
			// Devices that are not signed in are still listed but disabled, so they cannot be
			// picked.
			if(!device.isWebStorageSignedIn()) cloudOption.setEnabled(false);
			cloudSelector.addView(cloudOption);
		}
		

		getDialog().setTitle("Move to Cloud");
		
		
		return view;
	}

	/**
	 * Filters the shared data model's devices by transport type and keeps their order. When none
	 * match it returns an empty list, which leaves the radio group with no options.
	 */
	public List<DeviceSLPF> getWebStorage() {
		List<DeviceSLPF> listDevice = new ArrayList<DeviceSLPF>();
		DataModelSLPF dataModel = DataModelSLPF.getInstance();

		for (DeviceSLPF device : dataModel.getDevices()) {
			if (device.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE) {
				listDevice.add(device);
			}
		}

		return listDevice;
	}
}
