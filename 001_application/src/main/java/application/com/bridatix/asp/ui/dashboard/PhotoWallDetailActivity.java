/*
 * Hosts one PhotoWallDetailFragment in the photo_wall_fragment_container, reusing the one restored
 * under its tag when there is one, and publishes it through a static field so other classes, such
 * as the edit toolbar, can call it. The launching intent's "index" extra is stored, and activity
 * results are passed to the fragment.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import application.com.bridatix.asp.ui.LifecycleTrackingActivity;

import com.samsung.android.slinkcloud.R;

public class PhotoWallDetailActivity extends LifecycleTrackingActivity {
    private static final String PHOTO_WALL_DETAIL_FRAG = "photo_wall_detail_fragment";
    /**
     * Static, so it is shared by every instance and points to the fragment from the most recent
     * onCreate.
     */
    public static PhotoWallDetailFragment mPhotoWallDetailFragment;
    public int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_wall_detail);
        Intent intent = getIntent();
        // The value is -1 when the intent has no "index" extra.
        mIndex = intent.getIntExtra("index", -1);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Each onCreate points the static reference at the restored fragment, or at a new one when
        // there is none yet.
        mPhotoWallDetailFragment = (PhotoWallDetailFragment) fm.findFragmentByTag(PHOTO_WALL_DETAIL_FRAG);
        // After a recreation, the fragment manager has already restored the fragment under its
        // tag, so a second one is not added.
        if (mPhotoWallDetailFragment == null) {
            mPhotoWallDetailFragment = new PhotoWallDetailFragment();
            ft.add(R.id.photo_wall_fragment_container, mPhotoWallDetailFragment,
                    PHOTO_WALL_DETAIL_FRAG);
        }
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on to the fragment as soon as it exists.
        if (mPhotoWallDetailFragment != null) {
            mPhotoWallDetailFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
