/*
 * Supplies comparators for sorting IDevice lists and keeps a user-chosen device order in the
 * application's shared preferences. The order is stored as a size key plus one string per index
 * under the prefix followed by that index; the get and set methods read and write that layout.
 * CUSTOM_COMPARATOR reads the stored order on every comparison and writes a default order when
 * none is stored. ALL_DEVICE_COMPARATOR puts non-web-storage devices first, ordered by
 * DEVICE_COMPARATOR, and web-storage devices after them, ordered by STORAGE_DEVICE_COMPARATOR.
 */
package uicommon.com.bridatix.asp.ui;

import android.content.SharedPreferences;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Comparator;

import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;

import uicommon.com.bridatix.asp.datamodel.IDevice;

public class DeviceSorter {

    public static final String SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE = "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE";
    public static final String SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX = "SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX";

    /**
     * Sorts the local device first, then online devices, then by newest registration date, then by
     * name ignoring case. A TV always counts as offline, whatever its presence. d1 is checked for
     * being local before d2.
     */
    public static final Comparator<IDevice> DEVICE_COMPARATOR = new Comparator<IDevice>() {
        @Override
        public int compare(IDevice d1, IDevice d2) {
            if (d1.isLocalDevice()) {
                return -1;
            } else if (d2.isLocalDevice()) {
                return 1;
            } else {
                boolean d1Online = d1.isPresence();
                boolean d2Online = d2.isPresence();

                if (d1.isDevicePhysicalType(CloudGatewayDevicePhysicalType.TV)) {
                    d1Online = false;
                }

                if (d2.isDevicePhysicalType(CloudGatewayDevicePhysicalType.TV)) {
                    d2Online = false;
                }

                if (d1Online == true && d2Online == false) {
                    return -1;
                } else if (d1Online == false && d2Online == true) {
                    return 1;
                } else {
                    long d1RegDate = d1.getRegistrationDate();
                    long d2RegDate = d2.getRegistrationDate();

                    // A later registration date sorts first; for example, dates 200 and 100 give a
                    // difference of 100 and a result of -1.
                    long regDateDiff = (d1RegDate - d2RegDate);
                    if (regDateDiff > 0) {
                        return -1;
                    } else if (regDateDiff < 0) {
                        return 1;
                    } else {
                        String d1Name = d1.getDisplayName();
                        String d2Name = d2.getDisplayName();
                        if (d1Name == null) {
                            // A null name sorts after any non-null name, and two null names
                            // compare equal.
                            return d2Name == null ? 0 : 1;
                        }
                        return d2Name == null ? -1 : d1Name.compareToIgnoreCase(d2Name);
                    }
                }
            }
        }
    };

    /**
     * Names are compared ignoring case only when both are non-null; otherwise the devices are
     * ordered by ascending server sort key.
     */
    public static final Comparator<IDevice> STORAGE_DEVICE_COMPARATOR = new Comparator<IDevice>() {
        @Override
        public int compare(IDevice d1, IDevice d2) {
            String d1Name = d1.getDisplayName();
            String d2Name = d2.getDisplayName();

            if (d1Name != null && d2Name != null) {
                return d1Name.compareToIgnoreCase(d2Name);
            } else {
                return Integer.valueOf(d1.getServerSortKey()).compareTo(d2.getServerSortKey());
            }
        }
    };

    public static final Comparator<IDevice> ALL_DEVICE_COMPARATOR = new Comparator<IDevice>() {

        @Override
        public int compare(IDevice d1, IDevice d2) {
            boolean d1WebStorage = d1.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE;
            boolean d2WebStorage = d2.getDeviceTransportType() == CloudGatewayDeviceTransportType.WEB_STORAGE;

            // There are three outcomes: two web-storage devices use the storage order, and a
            // non-web device goes before a web one. The final else covers a web-storage d1 with a
            // non-web d2, which sorts after.
            if (d1WebStorage && d2WebStorage) {
                return STORAGE_DEVICE_COMPARATOR.compare(d1, d2);
            } else if (!d1WebStorage) {
                return (d2WebStorage ? -1 : DEVICE_COMPARATOR.compare(d1, d2));
            } else {
                return 1;
            }
        }
    };

    public static final Comparator<IDevice> CUSTOM_COMPARATOR = new Comparator<IDevice>() {

        @Override
        public int compare(IDevice lhs, IDevice rhs) {

            // Reads preferences on every comparison, so one sort reads them many times. An empty
            // list is seeded with three cloud names plus the local device string and written back,
            // so later calls find it stored.
            ArrayList<String> orderList = getMultiLaneViewDeviceListOrder(SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE, SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX);

            if (orderList.isEmpty()) {
                orderList.add("Dropbox");
                orderList.add("Google Drive");
                orderList.add("OneDrive");
                orderList.add(ServiceLocatorSLPF.get(IASPApplication2.class).getResources().getString(R.string.settings_my_device_name));

                setMultiLaneViewDeviceListOrder(orderList, SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_SIZE, SHAREDPREFERENCES_KEY_MULTILANEVIEW_DEVICE_ORDER_LIST_PREFIX);
            }

            int result = 0;

            String d1Name = lhs.getDisplayName();
            String d2Name = rhs.getDisplayName();
            // The local device's localized name is swapped for the settings_my_device_name string,
            // which is the same string placed in the default list, so the local device matches
            // that entry.
            String localDeviceName = ServiceLocatorSLPF.get(IASPApplication2.class).getResources().getString(R.string.device);
            String localDeviceNameEnglish = ServiceLocatorSLPF.get(IASPApplication2.class).getResources().getString(R.string.settings_my_device_name);
            if (d1Name != null && d1Name.equalsIgnoreCase(localDeviceName)) {
                d1Name = localDeviceNameEnglish;
            }
            if (d2Name != null && d2Name.equalsIgnoreCase(localDeviceName)) {
                d2Name = localDeviceNameEnglish;
            }

            if (d1Name != null && d2Name != null) {
                // An unlisted name gets position 100, so it sorts after every listed name while
                // the list has fewer than 100 entries. Two unlisted names compare equal. If a name
                // appears twice in the list, its later index wins. With the default list,
                // "OneDrive" (2) against "Dropbox" (0) gives 2, so OneDrive sorts after Dropbox.
                int d1N = 100;
                int d2N = 100;
                for (int i = 0; i < orderList.size(); i++) {
                    if (orderList.get(i).equalsIgnoreCase(d1Name)) {
                        d1N = i;
                    }
                    if (orderList.get(i).equalsIgnoreCase(d2Name)) {
                        d2N = i;
                    }
                }
                result = d1N - d2N;
            } else {
                result = Integer.valueOf(lhs.getServerSortKey()).compareTo(rhs.getServerSortKey());
            }

            return result;
        }
    };

    /**
     * A missing size key reads as 0, which gives an empty list. A missing entry inside the size
     * reads as "".
     */
    public static ArrayList<String> getMultiLaneViewDeviceListOrder(String keySize, String keyPrefix) {

        SharedPreferences pref = ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences();

        ArrayList<String> orderList = new ArrayList<String>();

        int size = pref.getInt(keySize, 0);

        for (int i = 0; i < size; i++) {
            orderList.add(pref.getString(keyPrefix + i, ""));
        }

        return orderList;
    }

    /**
     * Writes every entry and the size in one synchronous commit. Entries left over from a longer
     * earlier list stay stored but are never read, because the size bounds the read.
     */
    public static void setMultiLaneViewDeviceListOrder(ArrayList<String> orderList, String keySize, String keyPrefix) {
        SharedPreferences pref = ServiceLocatorSLPF.get(IASPApplication2.class).getSharedPreferences();

        SharedPreferences.Editor edit = pref.edit();
        for (int i = 0; i < orderList.size(); i++) {
            edit.putString(keyPrefix + i, orderList.get(i));
        }
        edit.putInt(keySize, orderList.size());
        edit.commit();
    }

}
