/*
 * Serves device icons as a readable stream; openFile is the only supported operation, and every
 * table, URI and content type getter throws UnsupportedOperationException. openFile looks up the
 * device, then reads size, theme and the repeated state parameters from the request URI. For
 * WEB_STORAGE devices it renders the web storage icon to PNG in memory; other devices use a raw
 * resource chosen by DeviceHelperSLPF. A background thread pushes the bytes through a pipe, and
 * the caller receives the read end.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import platform.com.bridatix.asp.ui.DeviceHelperSLPF;
import platform.com.bridatix.asp.ui.StorageTypeHelper;

public class DeviceIconMediaInfo extends MediaInfo {
    public static DeviceIconMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private DeviceIconMediaInfo() {
    }

    private static final Logger logger = LoggerFactory.getLogger(DeviceIconMediaInfo.class);

    @Override
    public Uri getEntryUri(long entryId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri getContentUri() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri getContentUriForDevice(long deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getQueryTableName(MediaInfoContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getInsertUpdateDeleteTableName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getEntryContentType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getContentType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getStreamContentType(MediaInfoContext mediaInfoContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPublicApi() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final MediaInfoContext mediaInfoContext, final long deviceId) throws FileNotFoundException, InterruptedException {
        final Context context = mediaInfoContext.provider.getContext();
        // The long id is narrowed to int for the lookup, and an unknown id ends in
        // FileNotFoundException.
        final DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById((int) deviceId);
        if (device == null) {
            throw new FileNotFoundException("Invalid device id " + deviceId);
        }

        // Enum.valueOf throws IllegalArgumentException for an unknown name, and
        // NullPointerException when the size or theme parameter is missing. Neither is turned into
        // FileNotFoundException.
        final CloudGatewayMediaStore.Device.IconSize size = CloudGatewayMediaStore.Device.IconSize.valueOf(mediaInfoContext.uri.getQueryParameter("size"));
        final CloudGatewayMediaStore.Device.IconTheme theme = CloudGatewayMediaStore.Device.IconTheme.valueOf(mediaInfoContext.uri.getQueryParameter("theme"));
        // The state parameter may repeat: ?state=1&state=3 gives the set {1, 3}, and no state
        // parameter gives an empty set. A non-numeric state throws NumberFormatException.
        final List<String> stateStrings = mediaInfoContext.uri.getQueryParameters("state");
        final Set<Integer> states = new HashSet<>();
        for (final String stateString : stateStrings) {
            states.add(Integer.parseInt(stateString));
        }

        final InputStream inputStream;
        final CloudGatewayDeviceTransportType transportType = device.getDeviceTransportType();

        // On the web storage branch, size and states are not used; only the theme picks the image
        // variant.
        if (transportType == CloudGatewayDeviceTransportType.WEB_STORAGE) {
            final StorageTypeHelper.ImgType imageType;
            switch (theme) {
                case LIGHT:
                    imageType = StorageTypeHelper.ImgType.ICON_SMALL_WHITE_THEME;
                    break;
                case DARK:
                    imageType = StorageTypeHelper.ImgType.ICON_SMALL_BLACK_THEME;
                    break;
                default:
                    // Any theme other than LIGHT or DARK is rejected before an image is loaded.
                    throw new IllegalArgumentException("Unrecognized theme " + theme);
            }
            // A null bitmap from getWebStorageIcon is reported as a missing file.
            final Bitmap icon = StorageTypeHelper.getInstance(context).getWebStorageIcon(context.getCacheDir(), imageType, device.getWebStorageType(), false);
            if (icon == null) {
                throw new FileNotFoundException("Web storage icon not found for " + device.getDisplayName());
            }
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect. The whole image is held in
            // memory before it is streamed.
            icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        }
        else {
            // Other devices get a packaged raw resource id chosen from the device, size, theme and
            // states.
            final int iconId = DeviceHelperSLPF.getExternalIcon(device, size, theme, states);
            inputStream = context.getResources().openRawResource(iconId);
        }

        final ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        }
        catch (IOException e) {
            logger.warn("Trouble creating pipe for device icon", e);
            IOUtils.closeQuietly(inputStream);
            throw new FileNotFoundException(e.getMessage());
        }
        // AutoCloseOutputStream closes the write end when it is closed, and that gives the reader
        // end-of-file.
        final OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);

        // The copy runs on its own thread so openFile can return the read end at once. Otherwise
        // the writer would block once the pipe buffer fills, because nothing would be reading yet.
        new Thread() {
            @Override
            public void run() {
                try {
                    IOUtils.copy(inputStream, outputStream);
                }
                catch (IOException e) {
                    // A copy error is only logged, and the reader then sees the stream end early.
                    logger.warn("Trouble piping device icon", e);
                }
                finally {
                    // Both streams are closed on every path, which releases the source and the
                    // pipe's write end.
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(outputStream);
                }
            }
        }.start();

        return pipe[0];
    }

    private static final class InstanceHolder {
        private static DeviceIconMediaInfo sInstance = new DeviceIconMediaInfo();
    }
}
