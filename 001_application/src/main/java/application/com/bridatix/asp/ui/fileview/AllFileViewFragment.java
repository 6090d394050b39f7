/*
 * Shows one storage summary page per device in a horizontal pager, with signed-in web storages
 * first and the local device last. onCreateView builds the adapter, which creates and indexes
 * every page fragment up front from the data model's prepared device list. It then sizes the pager
 * from the display width and jumps to the page index saved in private preferences. Selecting a
 * page writes its index back under the same key, so the next onCreateView reopens at the page last
 * stored.
 */
package application.com.bridatix.asp.ui.fileview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.FileListFragment;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.datamodel.IDevice;

public class AllFileViewFragment extends ListFragment implements OnChangingPagerViewListener {

	private FileListViewPager mFileInfoViewPager;
	/**
	 * Display width in pixels, read once in each onCreateView and used to size the pager.
	 */
	public int mMaxWidth;
	AllFileViewAdapter mAllFileAdapter;

	private static final String LEFTMOST_DEVICE_INDEX = "LEFTMOST_DEVICE_INDEX";
	private static final String VISIBLE_LANE_COUNT = "VISIBLE_LANE_COUNT";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Opened here but read only after the page listener is set, to restore the saved page.
		SharedPreferences pref = getActivity().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
		View result = inflater.inflate(R.layout.fragment_all_file_view, container, false);
		mFileInfoViewPager = (FileListViewPager) result.findViewById(R.id.fileinfo_viewpager);
		mAllFileAdapter = new AllFileViewAdapter(getChildFragmentManager());
		mFileInfoViewPager.setAdapter(mAllFileAdapter);

		mMaxWidth = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// Example: a 1080 pixel wide display passes 1620 and 1080 to the pager's setWidth.
		mFileInfoViewPager.setWidth(mMaxWidth * 3 / 2, mMaxWidth);
		mFileInfoViewPager.setPageMargin(2);
		mFileInfoViewPager.setPageMarginDrawable(R.drawable.multi_bg_divider);

		mFileInfoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Caps the stored index at a third of the page count, rounded down. With 7 pages,
				// selecting page 5 stores 2, while selecting page 1 stores 1.
				if (position > (mFileInfoViewPager.getAdapter().getCount() / 3)) {
					position = (mFileInfoViewPager.getAdapter().getCount() / 3);
				}

				SharedPreferences pref = getActivity().getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt(LEFTMOST_DEVICE_INDEX, position);
				// commit writes synchronously, so the value is saved before a later onCreateView
				// reads it.
				editor.commit();

				Log.d("asmith", "AllFileViewFragment::onPageSelected leftMostDevice: " + position);

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		int leftMostDevice = pref.getInt(LEFTMOST_DEVICE_INDEX, 0);
		// false skips the scroll animation; with no saved value, page 0 is shown.
		mFileInfoViewPager.setCurrentItem(leftMostDevice, false);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	public class AllFileViewAdapter extends FragmentPagerAdapter {

		/**
		 * Every page fragment, created once in the constructor and keyed by page index; getItem
		 * and getCount read only this map.
		 */
		SparseArray<FileInfoViewFragment> mRegisteredFragments = new SparseArray<FileInfoViewFragment>();

		public AllFileViewAdapter(FragmentManager fm) {
			super(fm);

			// Signed-in web storages come first, the local device is always placed last
			int position = 0;
			IDevice localIDevice = null;
			for (IDevice device : DataModel.getAppInstance().getPreparedDeviceList()) {
				// Devices that are neither local nor signed in get no page.
				if (device.isLocalDevice() || device.isWebStorageSignedIn()) {
					if (device.isLocalDevice()) {
						localIDevice = device;
					} else {
						Log.d("jdoe", "getItem::: " + position + ": " + device.getDisplayName() + "  id: " + device.getId());
						Bundle mArgs = new Bundle();
						mArgs.putInt(FileInfoViewFragment.INTENT_DEVICE_ID, device.getId());
						FileInfoViewFragment frg = (FileInfoViewFragment) Fragment.instantiate(getActivity(),
								FileInfoViewFragment.class.getName(), mArgs);
						// The post-increment stores the fragment under the current index, and
						// setPosition(position-1) hands the fragment that same index.
						mRegisteredFragments.put(position++, frg);
						frg.setPosition(position-1);
					}
				}
			}
			// Example: two signed-in storages and the local device give indices 0 and 1 to the
			// storages and 2 to the local device.
			if (localIDevice != null) {
				Bundle mArgs = new Bundle();
				mArgs.putInt(FileInfoViewFragment.INTENT_DEVICE_ID, localIDevice.getId());
				Log.d("jdoe", "getItem::: " + position + ": " + localIDevice.getDisplayName() + "  id: " + localIDevice.getId());

				FileInfoViewFragment frg = (FileInfoViewFragment) Fragment.instantiate(getActivity(), FileInfoViewFragment.class.getName(),
						mArgs);
				mRegisteredFragments.put(position++ , frg);
				frg.setPosition(position-1);
			}
		}

		@Override
		public float getPageWidth(int position) {

			// Three or more pages show three across. Fewer pages share the width, so two pages get
			// half each and one page fills it.
			return mRegisteredFragments.size() >= 3 ? 1f / 3f : 1f / mRegisteredFragments.size();

		}

		@Override
		public Fragment getItem(int position) {
			return mRegisteredFragments.get(position);
		}

		@Override
		public int getCount() {
			return mRegisteredFragments.size();
		}

	}

	@Override
	public void changeViewSize(FileViewPagerTag tag, int width) {

	}

	@Override
	public void selectPage(FileViewPagerTag tag) {
	}

	@Override
	public FileListFragment getSelectedPage() {
		return null;
	}

	@Override
	public void changeViewType(ZOOM_TYPE type) {
	}

	@Override
	public void dragFile(float x, float y) {

	}

	@Override
	public void setDragMode(boolean bdrag) {

	}

	@Override
	public void getDragFragPositionIn(int id, int side) {

	}

	@Override
	public void sendTofile() {

	}

	@Override
	public void changeFrg(boolean changed) {

	}

}
