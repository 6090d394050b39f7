package platform.com.bridatix.asp.ui;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;

import java.util.Comparator;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

/**
 * The orders of the platform's device lists, as uicommon's DeviceSorter orders the app's: the local
 * device first, then devices that are there (a TV never counts as there), the newest registered,
 * then by name; storages by name, or by the server's order when a name is missing.
 */
public class DeviceSorterSLPF {

	/**
	 * Names compare without regard to case, and a missing name sorts after every named device.
	 */
	private static final Comparator<String> NAME_ORDER = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);

	/**
	 * false sorts before true, so each negated test puts the devices that pass it first: the local
	 * device, then present non-TV devices, then the newest registration date.
	 */
	public static final Comparator<DeviceSLPF> DEVICE_COMPARATOR = Comparator.comparing((DeviceSLPF d) -> !d.isLocalDevice())
			.thenComparing(d -> !d.isPresence() || d.isDevicePhysicalType(CloudGatewayDevicePhysicalType.TV))
			.thenComparing(DeviceSLPF::getRegistrationDate, Comparator.reverseOrder())
			.thenComparing(DeviceSLPF::getDisplayName, NAME_ORDER);

	/**
	 * Falls back to the server's order when either name is missing.
	 */
	public static final Comparator<DeviceSLPF> STORAGE_DEVICE_COMPARATOR = (d1, d2) -> d1.getDisplayName() != null && d2.getDisplayName() != null
			? d1.getDisplayName().compareToIgnoreCase(d2.getDisplayName())
			: Integer.compare(d1.getServerSortKey(), d2.getServerSortKey());
}
