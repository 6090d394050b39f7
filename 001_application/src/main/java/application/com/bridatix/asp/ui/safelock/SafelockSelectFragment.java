/*
 * Shows the items that are not yet locked in a four-column grid, all of them selected at first,
 * and lets the user change the selection and confirm it. Selection is kept in the public static
 * selectedItems set, shared with SafelockSelectAdapter. Each change ends with the same refresh of
 * the select-all box, the count header and the done button's color. Confirming passes the ids to
 * SafeLockActivityManager, which replies through onReceivedLockIntentCallback. An OK result then
 * hands the ids to SafeLockManager on a background thread and opens the contents screen.
 */
package application.com.bridatix.asp.ui.safelock;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.NoNetworkDialogFragment;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.RemoteLogger;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import platform.com.samsung.android.slinkcloud.safelock.SafeLockManager;

import uicommon.com.bridatix.asp.util.CachedExecutorService;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;

public class SafelockSelectFragment extends Fragment implements AdapterCallback, ILockIntentCallback {
    private static final int GRID_COLUMN = 4;

    public static final String SELECTED_ITEMS_SIZE = "selected_items_size";
    /**
     * Replaced with a new set on each onCreateView, before the adapter that reads it is built.
     * Being static, it outlives this fragment instance.
     */
    public static Set<Integer> selectedItems;
    private RecyclerView recyclerView;
    private SafelockSelectAdapter safelockSelectAdapter;
    private TextView actionModeText;
    private CheckBox allCheckbox;
    private ArrayList<SafeLockManager.SafeLockItemInfoView> safeboxList;
    private Context mContext;
    /**
     * Tracks whether the done button shows its selected color, so changeDoneBtn recolors only when
     * the selection crosses between empty and non-empty.
     */
    private boolean selectedFlag = false;
    private TextView doneBtn;
    private ViewGroup actionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast ties this fragment to SafelockSelectActivity. Any other host throws
        // ClassCastException here.
        mContext = (SafelockSelectActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        selectedItems = new HashSet<>();
        safeboxList = new ArrayList<>();

        // Only items with lockFlag 0 are offered, and grid order follows the map's value
        // iteration.
        for (SafeLockManager.SafeLockItemInfoView infoView : SafeLockManager.safelockDCMMap.values()) {
            if (infoView.lockFlag == 0) safeboxList.add(infoView);
        }

        // Built after selectedItems is reassigned above, because the adapter captures the set at
        // construction.
        safelockSelectAdapter = new SafelockSelectAdapter(mContext, safeboxList, this);
        View parent = inflater.inflate(R.layout.fragment_safelock_select, null);

        parent = initView(parent);
        setRecylerViewLayoutManager();
        recyclerView.setAdapter(safelockSelectAdapter);

        return parent;
    }

    public View initView(View parent) {
        recyclerView = (RecyclerView) parent.findViewById(R.id.recycler_view);
        actionView = (ViewGroup) parent.findViewById(R.id.action_view);
        actionModeText = (TextView) parent.findViewById(R.id.actionmode_text);
        doneBtn = (TextView) parent.findViewById(R.id.done_btn);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection ignores the click. Ids are copied into an int array in the
                // set's iteration order and sent as the "ids" extra. The manager gets this
                // fragment, which implements the lock-intent callback.
                if (selectedItems.size() > 0) {
                    SafeLockActivityManager activityManager = new SafeLockActivityManager(getActivity());
                    Intent intent = new Intent();
                    int[] ids = new int[selectedItems.size()];
                    int i = 0;
                    for (int id : selectedItems) {
                        ids[i++] = id;
                    }
                    intent.putExtra("ids", ids);
                    activityManager.startActivityForLock(SafelockSelectFragment.this, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK, SafeLockActivityManager.LOCK, intent);
                }
            }
        });

        // This is the same confirm action as the done button, so a tap anywhere on the action bar
        // also confirms.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedItems.size() > 0) {
                    SafeLockActivityManager activityManager = new SafeLockActivityManager(getActivity());
                    Intent intent = new Intent();
                    int[] ids = new int[selectedItems.size()];
                    int i = 0;
                    for (int id : selectedItems) {
                        ids[i++] = id;
                    }
                    intent.putExtra("ids", ids);
                    activityManager.startActivityForLock(SafelockSelectFragment.this, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK, SafeLockActivityManager.LOCK, intent);
                }
            }
        });

        allCheckbox = (CheckBox) parent.findViewById(R.id.select_all_checkbox);

        allCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox all = (CheckBox) view;
                int sourceSize = safeboxList.size();

                if (all.isChecked()) {
                    for (int i = 0; i < sourceSize; i++) {
                        SafeLockManager.SafeLockItemInfoView itemView = safeboxList.get(i);
                        selectedItems.add(itemView.id);
                    }
                } else {
                    // Unchecking empties the whole shared set, not only the listed ids.
                    selectedItems.clear();
                }

                safelockSelectAdapter.notifyDataSetChanged();
                verifyCheckBox();
                countSelectedFiles();
                changeDoneBtn();
            }
        });

        recyclerView.setHasFixedSize(true);

        int sourceSize = safeboxList.size();
        // Every listed item starts selected, so the screen opens with select-all checked. With an
        // empty list the set stays empty.
        for (int i = 0; i < sourceSize; i++) {
            SafeLockManager.SafeLockItemInfoView itemView = safeboxList.get(i);
            selectedItems.add(itemView.id);
        }

        verifyCheckBox();
        countSelectedFiles();
        changeDoneBtn();

        return parent;
    }

    private void changeDoneBtn() {
        // For example, going from 0 to 1 selected sets the flag and recolors the button, while
        // going from 1 to 2 changes nothing.
        if (!selectedFlag && selectedItems.size() > 0) {
            selectedFlag = true;

            doneBtn.setTextColor(Color.parseColor("#FF5da1cb"));

        } else if (selectedFlag && selectedItems.size() == 0) {
            selectedFlag = false;
            doneBtn.setTextColor(Color.parseColor("#47000000"));
        }
    }

    private void countSelectedFiles() {
        if (selectedItems.size() > 0) {
            // For example, 3 selected shows "3", and 0 selected shows the select-items string
            // instead.
            String forHeaderText = String.format("%d", selectedItems.size());
            actionModeText.setText(forHeaderText);
        } else {
            actionModeText.setText(R.string.select_items);
        }
    }

    private void verifyCheckBox() {
        // Only the sizes are compared, so an empty list with nothing selected counts as all
        // selected and checks the box.
        if (selectedItems.size() == safeboxList.size()) {
            allCheckbox.setChecked(true);
        } else {
            allCheckbox.setChecked(false);
        }
    }

    private void setRecylerViewLayoutManager() {
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, GRID_COLUMN));
    }

    @Override
    public void onMethodCallback() {
        verifyCheckBox();
        countSelectedFiles();
        changeDoneBtn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK:
                if (resultCode == Activity.RESULT_OK) {
                    final int[] ids = data.getIntArrayExtra("ids");

                    // A null or empty ids array ends handling here, with no lock call and no
                    // navigation.
                    if (ids == null || ids.length == 0) {
                        return;
                    }
                    // The lock work runs on the shared executor, while the navigation below starts
                    // at once without waiting for it.
                    CachedExecutorService.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            SafeLockManager safeLockManager = SafeLockManager.getInstance(getActivity());
                            // count[0] feeds the lock event and count[1] the unlock event. A null
                            // result logs nothing.
                            int[] count = safeLockManager.addMediaStoreIds(ids);

                            if (count != null) {
                                if (count[0] > 0) {
                                    // One remote log entry is added per counted item, so a count
                                    // of 3 adds three entries, followed by a single analytics
                                    // event with the total.
                                    for (int i = 0; i < count[0]; i++) {
                                        RemoteLogger.addGsimLog("0842", null, -1L);
                                    }
                                    AnalyticsManager.logEvent(mContext, "Lock content", "Select view - count : " + count[0]);
                                }
                                if (count[1] > 0) {
                                    for (int i = 0; i < count[1]; i++) {
                                        RemoteLogger.addGsimLog("0843", null, -1L);
                                    }
                                    AnalyticsManager.logEvent(mContext, "Unlock content", "Select view - count : " + count[1]);
                                }
                            }
                        }
                    });
                    Intent intent = new Intent(mContext, ContentsActivity.class);
                    intent.putExtra("target_spinner_position", 0);
                    startActivity(intent);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onReceivedLockIntentCallback(Intent intent) {
        // An error reply shows the no-network dialog on the framework fragment manager, not the
        // support one. Otherwise the returned intent is started with the same request code, so its
        // result arrives in onActivityResult above.
        if (intent.getBooleanExtra("error", false)) {
            FragmentManager fm = getActivity().getFragmentManager();
            NoNetworkDialogFragment dialog = new NoNetworkDialogFragment();
            dialog.show(fm, "noNetworkDialog");
        } else {
            startActivityForResult(intent, SafeLockKeyManager.ACTIVITY_RESULT_SAFELOCK);
        }
    }
}
