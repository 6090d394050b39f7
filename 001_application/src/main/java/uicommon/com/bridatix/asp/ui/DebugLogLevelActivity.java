/*
 * A debug screen for viewing and editing the log settings held in the private SharedPreferences
 * file named by AspLogLevels.LOG_FILENAME. On create and on "Restore defaults", it calls
 * AspLogLevels.saveLogLevels, reads every entry into mData and sorts the list. Integer entries are
 * shown as a seek bar with a level name, and boolean entries as a checkbox. Edits change the
 * shared LogData objects in place and reach the file only when "Save" commits them. Saving then
 * copies the preference XML to external storage and calls AspLogLevels.loadLogLevels. A top seek
 * bar sets every integer entry at once.
 */
package uicommon.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import uicommon.com.bridatix.asp.util.Log;

public class DebugLogLevelActivity extends Activity {
	public static final String TAG = "mfl_DebugLogLevelActivity";
	
	/**
	 * Option-menu ids, offset from Menu.FIRST so the two stay distinct.
	 */
	private static final int MENU_SAVE = Menu.FIRST;
	private static final int MENU_RESTORE = Menu.FIRST + 1;
	
	private ListView mList;
	private MyListAdapter mAdapter;
	
	/**
	 * The one list the adapter reads and the seek bars and checkboxes write to. Changes stay in
	 * memory until saveLogLevels runs.
	 */
	private final List<LogData> mData = new ArrayList<LogData>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.debug_loglevel);
		
		mList = (ListView) findViewById(android.R.id.list);
		mAdapter = new MyListAdapter(this);
		mList.setAdapter(mAdapter);
				
		TextView itemText = (TextView) findViewById(R.id.itemText);
		if(itemText != null) { itemText.setText("-- Log Level --"); }
		
		TextView levelText = (TextView) findViewById(R.id.levelText);
		if(levelText != null) { levelText.setText("-- ALL --"); }
		
		final SeekBar levelSeek = (SeekBar) findViewById(R.id.levelSeek);
		if(levelSeek != null) {
			levelSeek.setProgress(5); // seekbar is zero based; actual loglevel starts at 2 (Verbose)
			// The listener is attached after setProgress(5), so that initial position does not
			// overwrite any entry.
			levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    @Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			    @Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
			    @Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			    { 
			    	// Progress p maps to level p + 2, so 0 becomes 2 and 5 becomes 7. Only integer
			    	// entries change; boolean entries keep their values.
			    	final int logLevel = progress + 2;
			    	mAdapter.notifyDataSetInvalidated();
			    	for(LogData logdata: mData) {
			    		if(logdata.isIntValue()) {
			    			logdata.itemValue = logLevel;
			    		}
			    	}
			    	mAdapter.notifyDataSetChanged();
			    }
			});
		}
		
		loadLogLevels();
	}
	
	private void loadLogLevels() {
		mAdapter.notifyDataSetInvalidated();
		mData.clear();
		// AspLogLevels.saveLogLevels runs before the file is read. The clear above drops any
		// unsaved edits held in mData.
		AspLogLevels.saveLogLevels(this);
		
	    SharedPreferences mSharedPreferences = getSharedPreferences(AspLogLevels.LOG_FILENAME, MODE_PRIVATE);
		if(mSharedPreferences != null) {
		    Map<String, ?> keys = mSharedPreferences.getAll();	    
		    for(Map.Entry<String,?> entry : keys.entrySet()) {
		    	final String key = entry.getKey();
		    	final Object value = entry.getValue();
		    	
		    	// The raw value is kept as is. Entries that are neither Integer nor Boolean stay
		    	// in the list but get neither control in getView and are skipped by saveLogLevels.
		    	LogData data = new LogData(key, value);
		    	mData.add(data);
		    }
		    
		    // boolean entries first, then by display name
		    Collections.sort(mData, new Comparator<LogData>() {

				@Override
				public int compare(LogData lhs, LogData rhs) {
					boolean isLeftBool = lhs.isBoolValue();
					boolean isRightBool = rhs.isBoolValue();
					if( isLeftBool && !isRightBool)
						return -1;
					if(!isLeftBool &&  isRightBool)
						return 1;
					// Entries of the same kind are ordered by their shortened display name, not by
					// the stored key.
					return lhs.getDisplayString().compareTo(rhs.getDisplayString());
				}
		    
		    });
		    
		    mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)  {
	    super.onPrepareOptionsMenu(menu);
	    // Clearing first keeps the two items from being added again each time the menu is
	    // prepared.
	    menu.clear();
	    menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save");
	    menu.add(Menu.NONE, MENU_RESTORE, Menu.NONE, "Restore defaults");
	    
	    return true;
	 }
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // The superclass result is ignored. Only the two ids defined here return true.
	     super.onOptionsItemSelected(item);
	     
	     boolean handled = false;
	     switch(item.getItemId()) {
	     case MENU_SAVE:
	    	 saveLogLevels();
	    	 Toast.makeText(this, "Saved " + mData.size() + " items. NOTE: some settings require restarting app", Toast.LENGTH_LONG).show();
	    	 handled = true;
	    	 break;
	     case MENU_RESTORE:
	    	 loadLogLevels();
	    	 Toast.makeText(this, "Restored " + mData.size() + " items", Toast.LENGTH_LONG).show();
	    	 handled = true;
	    	 break;
	     default:
	    	 handled = false;
	    	 break;
	     }
	     
	     return handled;
	 }
	
	/**
	 * Writes only integer and boolean entries. Keys of other types keep whatever the file already
	 * holds, because the editor only puts values.
	 */
	private void saveLogLevels() {
	    SharedPreferences mSharedPreferences = getSharedPreferences(AspLogLevels.LOG_FILENAME, MODE_PRIVATE);
		if(mSharedPreferences != null) {
	    	SharedPreferences.Editor editor = mSharedPreferences.edit();

	    	for(int i=0; i<mData.size(); i++) {
	    		LogData logdata = mData.get(i);
	    		if(logdata.isIntValue()) {
	    			editor.putInt(logdata.itemText, logdata.getIntValue());
	    		} else if(logdata.isBoolValue()) {
	    			editor.putBoolean(logdata.itemText, logdata.getBoolValue());
	    		}
	    	}
	    	
	    	// A synchronous commit, so the XML file is on disk before it is copied below.
	    	editor.commit();
			
			File dstFile = Environment.getExternalStorageDirectory();
			// The cache directory's parent plus shared_prefs gives the app's preference folder.
			// The file is copied into the root of external storage.
			File dir = new File(getApplication().getCacheDir(), "../shared_prefs");
			File srcFile = new File(dir, AspLogLevels.LOG_FILENAME + ".xml");
			try {
				FileUtils.copyFileToDirectory(srcFile, dstFile);
			} catch (IOException e) {
				// A failed copy is only logged at debug level, and the reload below still runs.
				Log.d(TAG, "IOException: copyFileToDirectory: "+srcFile+" to "+dstFile+", "+e.getMessage());
			}

			
			// Runs after the commit, so it reads the values just saved.
			AspLogLevels.loadLogLevels(this);
		}
	}
	
	/**
	 * Levels 2 to 7 map to names, and anything else prints as UNKNOWN. For example, 5 gives
	 * "WARN(5)" and 9 gives "UNKNOWN(9)".
	 */
	private void setLevelText(TextView textView, int logLevel) {
		String loglevelOut = "UNKNOWN";
		switch(logLevel) {
		case 2:
			loglevelOut = "VERBOSE";
			break;
		case 3:
			loglevelOut = "DEBUG";
			break;
		case 4:
			loglevelOut = "INFO";
			break;
		case 5:
			loglevelOut = "WARN";
			break;
		case 6:
			loglevelOut = "ERROR";
			break;
		case 7:
			loglevelOut = "ASSERT";
			break;
		}

		textView.setText(loglevelOut + "("+logLevel+")");
	}
	
	
	
	/**
	 * One preference entry. itemText is the stored key and itemValue the live value that the row
	 * controls edit.
	 */
	private static class LogData {
		public String itemText;
		public Object itemValue;

		public LogData(String itemText, Object itemValue) {
			this.itemText = itemText;
			this.itemValue = itemValue;
		}

		/**
		 * Strips the "LOGLEVEL_" prefix, or else the "_LogLevel.LOGLEVEL" suffix. A key with both
		 * loses only the prefix, and a key with neither is returned whole.
		 */
		public String getDisplayString() {
			String LOGLEVEL_ = "LOGLEVEL_";
			String DISPLAY_LEVEL_ = "_LogLevel.LOGLEVEL";
			
			String display = itemText;
			if(display.startsWith(LOGLEVEL_)) {
				display = display.substring(LOGLEVEL_.length());
			} else if(display.endsWith(DISPLAY_LEVEL_)) {
				display = display.substring(0, display.length() - DISPLAY_LEVEL_.length());
			}
			
			return display;
		}

		public boolean isIntValue() {
			return (itemValue instanceof Integer);
		}

		public boolean isBoolValue() {
			return (itemValue instanceof Boolean);
		}

		/**
		 * Returns -1 for entries that are not integers, and getBoolValue likewise returns false
		 * for non-booleans.
		 */
		public int getIntValue() {
			if(!isIntValue()) { return -1; }

			return (Integer)itemValue;
		}

		public boolean getBoolValue() {
			if(!isBoolValue()) { return false; }

			return (Boolean)itemValue;
		}
	};
	
	/**
	 * Caches the four row views in the row's tag, so a recycled row skips repeated findViewById
	 * calls.
	 */
	private static class ViewHolder {
		public TextView itemText;
		public TextView levelText;
		public SeekBar levelSeek;
		public CheckBox levelCheck;
	};
	
	public class MyListAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		
		public MyListAdapter(Activity activity) {
			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}
	
		@Override
		public Object getItem(int position) {
			// Returns the position, not the LogData. Callers read mData directly.
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
	
			if( convertView == null ) {
				holder = new ViewHolder();
	
				convertView = mInflater.inflate(R.layout.debug_logitem, null);
	
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.levelText = (TextView) convertView.findViewById(R.id.levelText);
				holder.levelSeek = (SeekBar) convertView.findViewById(R.id.levelSeek);
				holder.levelCheck = (CheckBox) convertView.findViewById(R.id.levelCheck);
				
				convertView.setTag(holder);
			} else {
				// A recycled row reuses the holder stored when it was first inflated.
				holder = (ViewHolder) convertView.getTag();
			}

			final LogData logData = mData.get(position);
			holder.itemText.setText(logData.getDisplayString());
			if(logData.isIntValue()) {
				holder.levelCheck.setVisibility(View.GONE);
				
				holder.levelText.setVisibility(View.VISIBLE);
				holder.levelSeek.setVisibility(View.VISIBLE);
				
				final int logLevel = logData.getIntValue();

				final TextView textView = holder.levelText;
				// The new listener is attached before setProgress, so any callback that
				// setProgress triggers writes to this row's LogData, not to the row it showed
				// before recycling.
				holder.levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				    @Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				    @Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
				    @Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				    { 
				    	// Shadows the outer logLevel. Progress p stores level p + 2 into the
				    	// shared LogData, which saveLogLevels later reads.
				    	final int logLevel = progress + 2;
				    	setLevelText(textView, logLevel);
				    	logData.itemValue = logLevel;
				    }
				});
				// Level 4 (INFO) becomes progress 2.
				holder.levelSeek.setProgress(logLevel - 2);
				
				// Needed because setProgress fires no callback when the progress is already at
				// that value, which would leave the text stale.
				setLevelText(holder.levelText, logLevel);
			} else if(logData.isBoolValue()) {
				holder.levelText.setVisibility(View.GONE);
				holder.levelSeek.setVisibility(View.GONE);
				
				holder.levelCheck.setVisibility(View.VISIBLE);
				// Any old listener from a recycled view is detached before the check state is set,
				// so it does not receive this change.
				holder.levelCheck.setOnCheckedChangeListener(null);
				holder.levelCheck.setChecked(logData.getBoolValue());
				holder.levelCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Stores a Boolean, so the entry still counts as boolean when it is saved.
						logData.itemValue = isChecked;
					}
				});
			}
	
			return convertView;
		}
	}

}
