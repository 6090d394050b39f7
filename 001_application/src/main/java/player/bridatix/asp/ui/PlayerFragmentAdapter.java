/*
 * Supplies the pager with one PlayerFragment per row of the activity's content cursor, and keys
 * each page by its ContentId rather than by its position, so a page can follow its row when rows
 * move. instantiateItem and destroyItem queue fragment adds and removals on one shared
 * transaction, and finishUpdate commits it. Three maps stay in step with those calls: mFragments
 * holds the live fragments, mSavedState holds the states of released ones, and mIdsToPositionMap
 * caches each id's last known row. getItemPosition reports whether a key is gone, moved or
 * unchanged. The setPrimaryItem and onPageSelected paths meet in setPrimaryItemInner, and
 * saveState and restoreState carry both fragment maps through a saved instance state.
 */
package player.bridatix.asp.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.util.AspLogLevels;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import uicommon.com.bridatix.asp.util.Log;

class PlayerFragmentAdapter extends PagerAdapterEx implements ViewPagerEx.OnPageChangeListener {
    private static final String TAG = "mfl_PlayerFragmentAdapter";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private final ContentAdapter<ContentId> mContentAdapter;
    /**
     * Holds the instance states of fragments that destroyItem released or saveState captured,
     * keyed by content id; instantiateItem reapplies one when the same id comes back.
     */
    private final HashMap<ContentId, Fragment.SavedState> mSavedState = new HashMap<ContentId, Fragment.SavedState>();
    /**
     * Holds the fragments this adapter has added to the FragmentManager, keyed by the same
     * ContentId object that the pager receives as the page key.
     */
    private final HashMap<ContentId, PlayerFragment> mFragments = new HashMap<ContentId, PlayerFragment>();

    /**
     * Caches the last known row of each id; null means stale. notifyDataSetInvalidated nulls it,
     * getItemPosition rebuilds it from getIdIndexes over all live ids, and instantiateItem starts
     * an empty one if needed.
     */
    private HashMap<ContentId, Integer> mIdsToPositionMap = null;

    private PlayerFragment mCurrentPrimaryFragment = null;
    /**
     * Holds the primary fragment captured when a drag begins, so that onPageScrollStateChanged can
     * tell it it went offscreen once scrolling settles.
     */
    private PlayerFragment mScrollingOffFragment = null;
    private final PlayerActivity mActivity;

    public PlayerFragmentAdapter(FragmentManager fm, PlayerActivity activity) {
        mFragmentManager = fm;
        mActivity = activity;
        mContentAdapter = activity.getContentAdapter();
    }

    /**
     * Moves the shared content cursor to the position and builds a fresh id from that row, or
     * returns null when the row does not exist; the cursor is left on that row afterwards.
     */
    private ContentId getContentIdForPosition(int position) {
        ContentId idForPosition = null;
        if (mContentAdapter.moveToPosition(position)) {
            idForPosition = mContentAdapter.instantiateId();
            idForPosition.setValues(mContentAdapter);
        }

        return idForPosition;
    }

    @Override
    public int getItemPosition(Object object, int pagerPosition) {
        int result;
        ContentId id = (ContentId) object;

        if (id == null) {
            // position none
            result = -2;
        } else {
            if (mIdsToPositionMap == null) {
                // Built only once per invalidation, from the ids of all live fragments, so later
                // keys are answered from the map without scanning the cursor.
                mIdsToPositionMap = mContentAdapter.getIdIndexes(mFragments.keySet());
            }

            Integer mappedResult = mIdsToPositionMap.get(id);
            if (mappedResult != null) {
                result = mappedResult;
            } else {
                // The single selected item has its own row lookup in the content adapter,
                // so check it before falling back to getRowOfId.
                if (id.equals(mContentAdapter.getSingleSelectedId())) {
                    result = mContentAdapter.getSingleSelectedRow();
                } else {
                    result = mContentAdapter.getRowOfId(id);
                }
            }

            // A negative row covers ids that are no longer in the cursor.
            if (result < 0) {
                // position none
                result = -2;
            } else {
                PlayerFragment fragment = mFragments.get(id);
                if (fragment != null) {
                    // Keeps the fragment's index and the cache in step, so the next lookup for
                    // this id hits the map with the new row.
                    if (fragment.mCurrentIndex != result) {
                        fragment.mCurrentIndex = result;
                        mIdsToPositionMap.put(id, result);
                    }
                }

                if (pagerPosition == result) {
                    // position unchanged
                    result = -1;
                }
            }
        }

        return result;
    }

    /**
     * Returns null when the position has no row or when no live fragment exists for that row's id.
     */
    public PlayerActivity.PlayerInterface getItemAt(int position) {
        ContentId contentId = getContentIdForPosition(position);
        return mFragments.get(contentId);
    }

    public PlayerActivity.PlayerInterface getCurrentItem() {
        return mCurrentPrimaryFragment;
    }

    public int getCurrentItemIndex() {
        int index = -1;
        if (null != mCurrentPrimaryFragment) {
            index = mCurrentPrimaryFragment.getCurrentIndex();
        }
        return index;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ContentId contentId = getContentIdForPosition(position);
        PlayerFragment instantiatedFragment = null;
        if (contentId == null) {
            // no content at this position, so there is no key object for the ViewPager
            return contentId;
        }

        // A map started here holds only ids added from now on, so getItemPosition misses for other
        // ids and falls back to row lookups.
        if (mIdsToPositionMap == null) {
            mIdsToPositionMap = new HashMap<ContentId, Integer>();
        }

        PlayerFragment fragment = mFragments.get(contentId);
        if (fragment != null) {
            // We already know about this Fragment. Keep it in sync with its new position.
            fragment.mCurrentIndex = position;
            mIdsToPositionMap.put(contentId, position);
            instantiatedFragment = fragment;
        } else {
            // One transaction is shared by every add and remove until finishUpdate commits it.
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            // createItem moves the cursor itself and returns null for a missing row, a missing
            // media_type column or an unknown media type.
            PlayerFragment f = createItem(position);
            if (LOG_LEVEL.value() >= 2) {
                Log.v(TAG, "Adding item #" + position + ": f=" + f);
            }

            if (null != f) {
                // If we have a saved state for this fragment, reapply it so that the
                // newly-instantiated page looks as it did before the fragment was released
                Fragment.SavedState fss = mSavedState.get(contentId);
                if (fss != null) {
                    f.setInitialSavedState(fss);
                }
                // Keeps the menu hidden until setPrimaryItemInner makes this fragment the primary
                // page.
                f.setMenuVisibility(false);
                instantiatedFragment = f;

                mFragments.put(contentId, instantiatedFragment);
                mIdsToPositionMap.put(contentId, position);
                // Added into the pager container's id; the add only takes effect when finishUpdate
                // commits.
                mCurTransaction.add(container.getId(), instantiatedFragment);
            } else {
                // A null key tells the pager that no page exists for this position.
                contentId = null;
            }
        }

        return contentId;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        // Forces getItemPosition to rebuild the row cache on its next call.
        mIdsToPositionMap = null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object key) {
        ContentId id = (ContentId) key;
        PlayerFragment f = mFragments.get(id);
        if (f != null) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            if (LOG_LEVEL.value() >= 2) {
                Log.v(TAG, "Removing item #" + position + ": f=" + key + " v=" + f.getView());
            }

            // The state is captured before removal so that instantiateItem can restore the page if
            // this id returns; a null state drops any older one, so it is not reapplied.
            Fragment.SavedState state = mFragmentManager.saveFragmentInstanceState(f);
            if (state != null) {
                mSavedState.put(id, state);
            } else {
                mSavedState.remove(id);
            }

            mFragments.remove(id);
            if (null != mIdsToPositionMap) {
                mIdsToPositionMap.remove(id);
            }

            mCurTransaction.remove(f);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        ContentId contentId = (ContentId) object;
        PlayerFragment fragment = null;
        if (contentId != null) {
            fragment = mFragments.get(contentId);
        }
        // Pager-driven calls never count as user touches.
        setPrimaryItemInner(fragment, position, false);
    }

    /**
     * The old primary loses its menu and gets onPageUnselected when its selected state is 1. The
     * new one gets its menu, its cursor index, and onPageSelected unless it is already in state 1.
     * The content adapter's single selected row is updated on every call, even when the fragment
     * is unchanged.
     */
    private void setPrimaryItemInner(PlayerFragment fragment, int position, boolean fromUserTouch) {
        if (fragment != mCurrentPrimaryFragment) {
            if (mCurrentPrimaryFragment != null) {
                mCurrentPrimaryFragment.setMenuVisibility(false);

                if (mCurrentPrimaryFragment.getPageSelectedState() == 1) {
                    mCurrentPrimaryFragment.onPageUnselected();
                }
            }

            // Take the selection reason before switching to the new fragment.
            PlayerActivity.PlayerInterface.SelectionReason reason = mActivity.getAndClearSelectionReason();
            // The reason is read and cleared even when the new fragment is null, so a pending
            // reason never carries over to a later page.
            PlayerFragment oldFragment = mCurrentPrimaryFragment;

            mCurrentPrimaryFragment = fragment;
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setCursorIndex(position);

                if (fragment.getPageSelectedState() != 1) {
                    if (fromUserTouch) {
                        // A user touch overrides whatever reason the activity had stored.
                        reason = PlayerActivity.PlayerInterface.SelectionReason.USER_SCROLLED_PAGE;
                    }
                    fragment.onPageSelected(oldFragment, reason);
                }
            }
        }
        mContentAdapter.setSingleSelectedRow(position);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committing while allowing state loss avoids the exception commit throws after the
            // activity saved its state; executePendingTransactions then runs it at once, so
            // fragment views exist before isViewFromObject is asked.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        ContentId id = (ContentId) object;
        PlayerFragment fragment = null;
        if (id != null) {
            fragment = mFragments.get(id);
        }
        // A page matches only when its key has a live fragment whose view is this exact view.
        return fragment != null && fragment.getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        Set<ContentId> keys = mFragments.keySet();

        for (Iterator<ContentId> iterator = keys.iterator(); iterator.hasNext();) {
            ContentId key = iterator.next();
            PlayerFragment f = mFragments.get(key);
            if (f != null) {
                // Save the iFragment's state
                Fragment.SavedState iFragmentState = mFragmentManager.saveFragmentInstanceState(f);
                if (iFragmentState == null) {
                    mSavedState.remove(key);
                } else {
                    mSavedState.put(key, iFragmentState);
                }
            }
        }

        // Save out all of the savedStates
        if (mSavedState.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
            ContentId[] savedStateKeys = new ContentId[mSavedState.size()];

            int i = 0;
            // i advances together with the iterator, so savedStateKeys[i] and fss[i] always belong
            // together.
            for (Iterator<ContentId> iterator = mSavedState.keySet().iterator(); iterator.hasNext(); i++) {
                ContentId key = iterator.next();
                savedStateKeys[i] = key;
                fss[i] = mSavedState.get(key);
            }

            state.putParcelableArray("state_keys", savedStateKeys);
            state.putParcelableArray("states", fss);
        }

        // Save out the iFragments at the keys specified
        for (Iterator<ContentId> iterator = keys.iterator(); iterator.hasNext();) {
            ContentId key = iterator.next();
            PlayerFragment f = mFragments.get(key);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // The key is "f-" followed by the Base64 of the id's parcel bytes; restoreState
                // strips the first two characters to decode it.
                String iFragKey = "f-" + contentIdToString(key);
                mFragmentManager.putFragment(state, iFragKey, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);

            Parcelable[] states = bundle.getParcelableArray("states");
            Parcelable[] stateKeys = bundle.getParcelableArray("state_keys");
            // Clearing first keeps entries from before the restore from mixing with the restored
            // ones.
            mSavedState.clear();
            mFragments.clear();

            // Missing arrays, or arrays of unequal length, are ignored, which leaves mSavedState
            // empty.
            if (null != states && null != stateKeys && stateKeys.length == states.length) {
                for (int i = 0; i < stateKeys.length; i++) {
                    mSavedState.put((ContentId) stateKeys[i], (Fragment.SavedState) states[i]);
                }
            }

            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                if (key.startsWith("f-")) {
                    ContentId tempKey = parseContentIdFromString(key.substring(2));

                    Fragment f = null;

                    try {
                        // FragmentManager.getFragment throws IllegalStateException when the
                        // referenced fragment no longer exists; f then stays null and the key is
                        // logged and skipped below.
                        f = mFragmentManager.getFragment(bundle, key);
                    } catch (IllegalStateException e) {
                    }

                    if (!(f instanceof PlayerFragment) || tempKey == null) {
                        Log.w(TAG, "Bad fragment at key " + key);
                    } else {
                        f.setMenuVisibility(false);
                        mFragments.put(tempKey, (PlayerFragment) f);
                    }
                }
            }
        }
    }

    /**
     * Reverses contentIdToString: the Base64 text is decoded into bytes, the bytes are
     * unmarshalled into a pooled parcel, and the id is read back with this class's loader.
     */
    public ContentId parseContentIdFromString(String str) {
        ContentId object = null;

        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = Base64.decode(str, Base64.DEFAULT);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before reading.
            parcel.setDataPosition(0);

            object = parcel.readParcelable(this.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }

        return object;
    }

    public String contentIdToString(ContentId object) {
        Parcel parcel = Parcel.obtain();

        try {
            // writeParcelable records the class name along with the data, which lets
            // readParcelable recreate the right ContentId type.
            parcel.writeParcelable(object, 0);

            byte[] data = parcel.marshall();
            return Base64.encodeToString(data, Base64.DEFAULT);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Reads media_type at the given row and builds the matching fragment, initialized with the
     * activity's player mode and first-entry flag. The flag is cleared once a fragment is created,
     * so only the first created page sees it set.
     */
    private PlayerFragment createItem(int position) {
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "Enter createItem() : position:" + position);
        }

        PlayerFragment fragment = null;
        // The content adapter is itself a Cursor, so the same shared object is moved here.
        Cursor cursor = mContentAdapter;
        int cursorIndex = position;
        if (cursor != null && cursorIndex >= 0) {
            boolean moveToPosition = cursor.moveToPosition(cursorIndex);
            if (!moveToPosition) {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Exception exception = new Exception("Invalid cursor move: " + cursorIndex);
                    Log.e(TAG, "::getItem: cursor position does not exist: " + cursorIndex, exception);
                }
            } else {
                int mediaTypeIndex = cursor.getColumnIndex("media_type");
                if (mediaTypeIndex == -1) {
                    if (LOG_LEVEL.value() <= Log.ERROR) {
                        Exception exception = new Exception("Invalid column index.");
                        Log.e(TAG, "::getItem: (media_type) column does not exist.", exception);
                    }
                } else {
                    final int mediaFormatCode = cursor.getInt(mediaTypeIndex);

                    fragment = getFragmentForMediaType(mediaFormatCode);
                    if (fragment != null) {
                        fragment.initialize(
                                mActivity.getPlayerMode(),
                                mActivity.getFirstEntry(),
                                position,
                                cursorIndex);

                        mActivity.setFirstEntry(false);
                    }
                }
            }
        }

        return fragment;
    }

    /**
     * Codes 1 and 3 give a PhotoPlayerFragment and code 2 gives a MusicPlayerFragment; any other
     * code gives null, which instantiateItem turns into a null key.
     */
    private PlayerFragment getFragmentForMediaType(final int mediaFormatCode) {
        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "Enter ::getFragmentForMediaType() : mediaType" + mediaFormatCode);
        }
        PlayerFragment fragment = null;
        switch (mediaFormatCode) {
            case 1:
            case 3:
                fragment = new PhotoPlayerFragment();
                break;
            case 2:
                fragment = new MusicPlayerFragment();
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mContentAdapter != null ? mContentAdapter.getCount() : 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // getItemAt moves the cursor; only fragments that are already instantiated receive scroll
        // offsets.
        PlayerFragment fragment = (PlayerFragment) getItemAt(position);
        if (fragment != null) {
            fragment.onPageScrolled(positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position, int oldPosition, boolean fromTouch) {
        // May be null when the page is not yet instantiated; setPrimaryItemInner then clears the
        // primary fragment.
        PlayerFragment fragment = (PlayerFragment) getItemAt(position);

        // mark this so no onPageScrolled events will
        // show the hint
        if (mActivity != null) {
            mActivity.setPagerSwitching(true);
        }

        setPrimaryItemInner(fragment, position, fromTouch);

        //reset the caption sync seekbar when swiping
        if (mActivity != null) {
            mActivity.getCaptionSyncLayout().setVisibility(View.GONE);
            // Resets the seekbar to the middle of its range, for example a max of 200 gives 100 (a
            // max of 201 also gives 100, by integer division).
            mActivity.getCaptionSyncSeekbar().setProgress(mActivity.getCaptionSyncSeekbar().getMax()/2);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // idle
        if (state == 0) {
            if (mCurrentPrimaryFragment != null) {
                mCurrentPrimaryFragment.onPageSettled();
            }

            if (mScrollingOffFragment != null && mScrollingOffFragment != mCurrentPrimaryFragment) {
                mScrollingOffFragment.onPageOffscreen();
            }
            mScrollingOffFragment = null;

            // allow onPageScrolled events to show the hint again
            mActivity.setPagerSwitching(false);
        } else if (state == 1) {
            // dragging
            mScrollingOffFragment = mCurrentPrimaryFragment;
        }
    }

}
