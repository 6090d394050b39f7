/*
 * Declares the device model's contract. It offers lookups over IDevice records: all devices,
 * online ones, by transport or physical type, and by id, local IP, peer id, IMEI or storage type.
 * It also converts between physical types and strings, sends local broadcasts, and has a get/set
 * pair for a send-to file browser of ASPFile.
 */
package uicommon.com.bridatix.asp.datamodel;

import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;

import java.util.List;
import java.util.Set;

/**
 * The app's model of the user's devices (application's DataModel): finds them by id, peer, type
 * or address and tells the screens of changes.
 */
public interface IDataModel {

	Context getContext();
	Set<IDevice> getDevices();
	List<IDevice> getDevicesByType(CloudGatewayDeviceTransportType type);
	List<IDevice> getOnlineDevices();
	List<IDevice> getDevicesByPhysicalType(CloudGatewayDevicePhysicalType type);
	IDevice getLocalDevice();
	IDevice getAllDevicesDevice();
	IDevice getDeviceById(long id);
	void sendLocalBroadcast(Intent intent);
	IDevice getDeviceByLocalIp(String ip);
	/**
	 * Takes the device id as an int, while getDeviceById takes a long.
	 */
	boolean isLocalDevice(int deviceId);
	void registerContentObserver();
	void unregisterContentObserver();
	void removeDevice(IDevice device);
	IDevice getDeviceByPeerId(String peerId);
	IDevice getDeviceByImei(String imei);
	IDevice getFirstDeviceForStorageType(String type);
	CloudGatewayDevicePhysicalType getPhysicalTypeForString(String deviceTypeString);
	String getDeviceTypeCode(CloudGatewayDevicePhysicalType deviceType);
	String getDeviceTypeForDeviceInfo(CloudGatewayDevicePhysicalType deviceType);
	/**
	 * Model-wide, plural counterpart of IDevice.clearCachedHomeSyncPassword.
	 */
	void clearCachedHomeSyncPasswords();
	ASPFileBrowser<ASPFile> getSendToFileBrowser();
	void setSendToFileBrowser(ASPFileBrowser<ASPFile> fileBrowser);
	UIContext getUIContext();
	/**
	 * Only a getter and this removal are declared for the UI context; there is no setter.
	 */
	void removeUIContext();
}
