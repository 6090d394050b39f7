/*
 * Binds safe-lock candidate items into grid cells, each with a thumbnail, a source icon, a
 * checkbox and a detail button. Selection lives in the static set owned by SafelockSelectFragment,
 * which the adapter captures when it is built. A checkbox click toggles its id in that set and
 * then calls the callback, so the fragment can refresh its header. The detail button opens that
 * one item in the library's file viewer.
 */
package application.com.bridatix.asp.ui.safelock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayViewerUtils;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Set;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

public class SafelockSelectAdapter extends RecyclerView.Adapter<SafelockSelectAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public ImageView imgView;
        public ImageView deviceView;
        public ImageView detailView;

        public ViewHolder(View safelockItemView) {
            super(safelockItemView);
            imgView = (ImageView) safelockItemView.findViewById(R.id.safelock_item_imgView);
            checkBox = (CheckBox) safelockItemView.findViewById(R.id.safelock_item_checkBox);
            deviceView = (ImageView) safelockItemView.findViewById(R.id.safelock_item_deviceView);
            detailView = (ImageView) safelockItemView.findViewById(R.id.safelock_item_detail);
        }
    }

    private Context mContext;
    private AdapterCallback mAdapterCallback;
    private ArrayList<SafeLockManager.SafeLockItemInfoView> safeboxList;
    /**
     * Read once when the adapter is built, so the fragment must assign its set before constructing
     * the adapter. A later reassignment is not seen here.
     */
    private Set<Integer> selectedItems = SafelockSelectFragment.selectedItems;

    public SafelockSelectAdapter(Context mContext, ArrayList<SafeLockManager.SafeLockItemInfoView> safeboxList, AdapterCallback callback) {
        this.mContext = mContext;
        this.safeboxList = safeboxList;
        this.mAdapterCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View safelockItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.safelock_item_view, null);

        ViewHolder viewHolder = new ViewHolder(safelockItemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        SafeLockManager.SafeLockItemInfoView infoView = safeboxList.get(position);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        final long id = infoView.id;

        // The thumbnail is loaded synchronously on every bind, with the current thread's id passed
        // along. A null result leaves the cell's image empty.
        Bitmap bitmap = CloudGatewayMediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                id, Thread.currentThread().getId(),
                320, 320, false,
                false, options);

        // Rotation is skipped at orientation 0. For example, 90 turns a 400 by 300 bitmap into a
        // new 300 by 400 one.
        if (bitmap != null && infoView.thumbOrientation != 0) {
            bitmap = rotateImage(bitmap, infoView.thumbOrientation);
        }
        holder.imgView.setImageBitmap(bitmap);

        // A null device type and an unrecognised one both fall back to the generic device icon.
        if (infoView.deviceType == null) {
            holder.deviceView.setImageResource(R.drawable.dashboard_interim_icon_thumb_device);
        } else if (infoView.deviceType.equals("dropbox")) {
            holder.deviceView.setImageResource(R.drawable.dashboard_interim_icon_thumb_dropbox);
        } else if (infoView.deviceType.equals("onedrive")) {
            holder.deviceView.setImageResource(R.drawable.dashboard_interim_icon_thumb_onedrive);
        } else if (infoView.deviceType.equals("googledrive")) {
            holder.deviceView.setImageResource(R.drawable.dashboard_interim_icon_thumb_gdrive);
        } else {
            holder.deviceView.setImageResource(R.drawable.dashboard_interim_icon_thumb_device);
        }

        // The item id travels in the view tag, so the shared listeners below need no position and
        // stay correct when the holder is recycled.
        holder.checkBox.setTag(infoView.id);
        holder.checkBox.setOnClickListener(checkboxListener);
        holder.detailView.setTag(infoView.id);
        holder.detailView.setOnClickListener(detailListener);

        // Every bind sets the checkbox explicitly, because a recycled holder still shows its
        // previous item's state. With no set at all, every box shows as checked.
        if (selectedItems != null) {
            if (selectedItems.contains(infoView.id)) holder.checkBox.setChecked(true);
            else holder.checkBox.setChecked(false);
        } else {
            holder.checkBox.setChecked(true);
        }

    }

    final View.OnClickListener detailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds a boxed int id, which this cast unboxes.
            promptOpenFile((int) v.getTag());
        }
    };

    final View.OnClickListener checkboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer id = (Integer) v.getTag();

            // Toggles membership: clicking a selected id removes it, otherwise it is added. The
            // box's own checked state is never read.
            if (selectedItems.contains(id)) {
                selectedItems.remove(id);
            } else {
                selectedItems.add(id);
            }
            mAdapterCallback.onMethodCallback();
        }
    };

    private void promptOpenFile(final int id) {
        try {
            long[] ids = {id};
            CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(ids);
            Intent intent = CloudGatewayViewerUtils.getInstance(mContext).createStartFileViewerIntent(mediaSet);
            intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap rotateImage(final Bitmap src, final float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        // Filtering smooths the rotated pixels. The source bitmap is left as it is and a new one
        // is returned.
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return bitmap;
    }

    @Override
    public int getItemCount() {
        return safeboxList.size();
    }

}
