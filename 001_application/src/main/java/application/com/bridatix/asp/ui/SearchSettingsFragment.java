/*
 * Shows and edits one boolean, "search_history_enabled" in the "asp_pref_15" preferences,
 * defaulting to true. The toggle appears in one of two places: on phones running L or later it is
 * a Switch in the fragment's own sub action bar area, and otherwise it is the action view of a
 * menu item. That menu is only requested on non-tablet devices. Both switches report to
 * onCheckedChanged, which saves the value and copies it to UIContext.
 */
package application.com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.UIContext;

public class SearchSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private ViewGroup actionBarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On tablets no options menu is requested, so onCreateOptionsMenu is not invoked for this
        // fragment and only the layout switch path in onActivityCreated can show a toggle.
        if (!ServiceLocator.get(ASPApplication.class).isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_settings_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same file name and key, with a default of true, are read here, in
        // onCreateOptionsMenu and written in onCheckedChanged; a missing key therefore shows as
        // on.
        final SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", 0);
        boolean isLocked = pref.getBoolean("search_history_enabled", true);
        
        actionBarView = UiUtils.getActionbarView(getActivity());
        // Tapping anywhere on the custom action bar view acts as the back key.
        actionBarView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        
        // Only in this theme is the in-layout switch shown; the menu path hides its own switch in
        // the same case so just one toggle is visible.
        if (isZeroTheme()) {
            View layout = getView().findViewById(R.id.sub_action_bar_area);
            Switch switcher = (Switch) getView().findViewById(R.id.option_switch);
            TextView text = (TextView) getView().findViewById(R.id.sub_action_bar_on);
            
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
            
            if (switcher != null) {
                // The checked state is set before the listener is attached, so restoring the saved
                // value does not trigger a write back to preferences.
                switcher.setChecked(isLocked);
                switcher.setOnCheckedChangeListener(this);
                UiUtils.addClickListener(switcher);
                
                if (text != null) {
                    if (isLocked) {
                        text.setText(R.string.common_on);
                    } else {
                        text.setText(R.string.common_off);
                    }
                }
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.settings_menu, menu);

        MenuItem item = menu.findItem(R.id.option_switch);
        if (item != null) {
            // Hidden here because the switch is provided in the layout instead (see
            // onActivityCreated).
            if (isZeroTheme()) {
                item.setVisible(false);
            } else {

                final SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", 0);
                boolean isLocked = pref.getBoolean("search_history_enabled", true);
                
                // The cast assumes the menu item's action view is a Switch; a different view type
                // would throw ClassCastException.
                Switch switcher = (Switch) item.getActionView();
                switcher.setChecked(isLocked);
                switcher.setOnCheckedChangeListener(this);
                
                UiUtils.addClickListener(switcher);
                int marginRight = getResources().getDimensionPixelSize(R.dimen.settings_switch_right_margin);
                // Keeps the existing left, top and bottom padding and replaces only the right
                // padding with the settings dimension.
                switcher.setPadding(switcher.getPaddingLeft(), switcher.getPaddingTop(), marginRight, switcher.getPaddingBottom());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("search_history_enabled", isChecked);
        // commit writes synchronously, so the new value is on disk before UIContext is updated.
        edit.commit();
        UIContext.getInstance().mReleaseLockSetting = isChecked;
        
        if (isZeroTheme()) {
            // The text label only exists in the zero theme layout, so it is updated only on that
            // path, mirroring the on/off text set in onActivityCreated.
            TextView text = (TextView) getView().findViewById(R.id.sub_action_bar_on);
            
            if (text != null) {
                if (isChecked) {
                    text.setText(R.string.common_on);
                } else {
                    text.setText(R.string.common_off);
                }
            }
        }
    }
    
    public void updateLockImage(boolean isLocked) {
    }
    
    /**
     * True only for phones on Android L or later, for example a tablet on L gives false and uses
     * the menu switch path instead.
     */
    private boolean isZeroTheme() {
        return ASPApplication.IS_PHONE && UiUtils.isLOrLater();
    }
}
