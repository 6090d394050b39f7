/*
 * Chooses an ASPFileProvider from the device's transport type. SLINK devices get
 * ASP10FileProvider. Web-storage and local devices get a CachedFileProvider wrapping either the
 * device's cloud storage sync or a LocalFileProvider. A null device or any other type gets an
 * EmptyFileProvider.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPFileProvider;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;

public class ASPFileProviderFactory {
    private ASPFileProviderFactory() {
    }

    public static ASPFileProvider getFileProviderForDevice(Context context, DeviceSLPF device) {
        ASPFileProvider rc;
        // Every branch assigns a new provider, so callers never receive null, even for a null
        // device.
        if (device == null) {
            rc = new EmptyFileProvider(context, device);
        } else {
            switch (device.getDeviceTransportType()) {
                case SLINK:
                    rc = new ASP10FileProvider(context, device);
                    break;
                case WEB_STORAGE:
                    rc = new CachedFileProvider(device.getCloudStorageSync(), context, device);
                    break;
                case LOCAL:
                    rc = new CachedFileProvider(new LocalFileProvider(context, device), context, device);
                    break;
                default:
                    rc = new EmptyFileProvider(context, device);
                    break;
            }
        }
        return rc;
    }
}
