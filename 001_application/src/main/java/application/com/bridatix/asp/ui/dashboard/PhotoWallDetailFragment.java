/*
 * Shows one photo-wall group as a grid whose first cell is a full-width header with the date
 * range, item count and storage icon, followed by one thumbnail per row of a
 * SingleMediaTypeContentAdapter. onResume loads the group and fills the content adapter off the UI
 * thread, then attaches a PhotoWallDetailAdapter that reads rows from that same content adapter by
 * position. A tap plays the item, or, while an action mode is active, toggles its id in the static
 * selectedItemList; the item count and byte total then drive the action-bar text and whether the
 * edit toolbar fragment is shown. The public onSendAction, onDeleteAction and onShareAction turn
 * the selected ids into a media set for transfer, delete or share. Results of the picker and
 * delete activities come back through onActivityResult, which ends the action mode.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.ui.TargetSelectionActivity;
import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.PhotoWallManager;
import application.com.bridatix.asp.util.RemoteLogger;
import application.com.bridatix.asp.util.UiUtils;

import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileDeleteUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewayNetworkMode;
import com.samsung.android.slinkcloud.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.CloudGatewayImageLoaderSingleton;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.ui.ShareViaActivity;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.CachedExecutorService;

public class PhotoWallDetailFragment extends Fragment {
	private static final String TAG = PhotoWallDetailFragment.class.getSimpleName();
	/**
	 * Request code for the target picker; onActivityResult matches it to start the copy or move
	 * with the returned target.
	 */
	public static final int INTENT_TO_TARGET_SELECTION_ACTIVITY = 8000;
	/**
	 * Request code for the modal delete activity; its result only closes the toolbar and the
	 * action mode.
	 */
	public static final int PHOTO_WALL_DELETE_REQUEST = 10003;
	/**
	 * Upper bound on selected items for one copy or move: 1000 items pass, 1001 get the limit
	 * error dialog in onSendToAction.
	 */
	public static final int SEND_TO_MAX_ALLOWED_CONTENT_UNITS = 1000;
	/**
	 * Tag under which showEditToolbar adds the toolbar fragment.
	 */
	public static final String PHOTO_WALL_DETAIL_TOOLBAR_FRAG = "photo_wall_detail_toolbar_fragment";
	
	private PhotoWallDetailActivity mActivity;
	private Context mContext;
    private SingleMediaTypeContentAdapter mContentAdapter;
    private PhotoWallDetailAdapter mPhotoWallDetailAdapter;
    private DashItemPhotoWallGroup  mPhotoWallGroup;
    private RecyclerView recyclerView;
    /**
     * Holds the move-or-copy choice from onSendAction until the picker result arrives, because the
     * result only carries the target.
     */
    private boolean sbMoveOrCopy = false;
    /**
     * Null whenever no toolbar fragment is attached; showEditToolbar and removeEditToolbar use
     * this to choose between adding, showing and removing.
     */
    private Fragment mEditToolbar = null;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; every use checks it for null
     * before calling invalidate or finish.
     */
    private ActionMode mActionMode = null;
    /**
     * Sum of the SIZE column of the selected rows, in bytes. Each toggle adjusts it, and it is
     * reset when action mode starts or ends.
     */
    private int mTotalSize = 0;
    /**
     * True only while the action mode is active. It switches taps from play to select and lets
     * bind draw selection marks.
     */
    private boolean isEditMode = false;
    /**
     * Number of selected items per device id, raised and lowered on each toggle.
     */
    private HashMap<Integer, Integer> selectedItemInfoMap;
    private GridLayoutManager portraitGridLayoutManager;
    private GridLayoutManager landscapeGridLayoutManager;    
    private static final int GRID_COLUMN_LANDSCAPE = 7;
    private static final int GRID_COLUMN_PORTRAIT = 4;
    
    /**
     * Content ids of the selected rows, in selection order. It is static, so every instance shares
     * one list. Both the start and the end of the action mode clear it.
     */
    public static ArrayList<Integer> selectedItemList = new ArrayList<Integer>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	      
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		
		// Requires the host to be a PhotoWallDetailActivity; its mIndex picks the group that
		// onResume loads.
		mActivity = (PhotoWallDetailActivity) getActivity();
		mContext = mActivity.getApplicationContext();
		ActionBar actionBar = mActivity.getActionBar();		
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);  
        actionBar.setDisplayHomeAsUpEnabled(true);   
        
        // Position 0 is the header and spans every column, while every other position takes one
        // cell. With 4 columns the thumbnails fill rows of four under a full-width header.
        portraitGridLayoutManager=new GridLayoutManager(mContext, GRID_COLUMN_PORTRAIT);
        portraitGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 0 ? GRID_COLUMN_PORTRAIT : 1);
            }
        });
        
        // Same arrangement with 7 columns for landscape. Both managers are built once, so a
        // rotation only swaps which one the grid uses.
        landscapeGridLayoutManager=new GridLayoutManager(mContext, GRID_COLUMN_LANDSCAPE);
        landscapeGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 0 ? GRID_COLUMN_LANDSCAPE : 1);
            }
        });
        
        selectedItemInfoMap = new HashMap<Integer,Integer>();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		// Inflated without a parent and returned for the framework to attach.
		View parent = inflater.inflate(R.layout.fragment_photo_wall_select, null);		
		parent = initView(parent);
		
		// Only portrait and landscape pick a manager; any other orientation value sets none here.
		int orientation = getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {		
			recyclerView.setLayoutManager(portraitGridLayoutManager);	
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			recyclerView.setLayoutManager(landscapeGridLayoutManager);		
		}	
		return parent;
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		// When this callback runs instead of a recreation, the grid keeps its adapter and only its
		// layout manager is swapped.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			recyclerView.setLayoutManager(portraitGridLayoutManager);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			recyclerView.setLayoutManager(landscapeGridLayoutManager);
		}
		
		// A toolbar that is showing is removed and added again as a new fragment, so it is built
		// under the new configuration.
		if (mEditToolbar != null) {
			removeEditToolbar();
			showEditToolbar();			
		}		
	}

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the thread-pool executor rather than the default serial one, so this load runs
        // alongside other AsyncTasks instead of waiting behind them.
        new AsyncTask<Void, Void, Void>() {            
        	@Override
            protected void onPreExecute() {
            	// The adapter is detached before the background reload changes the content
            	// adapter, so the grid binds no rows until the new adapter is attached.
            	recyclerView.setAdapter(null);
            	showLoading();
            }
            
            @Override
            protected Void doInBackground(final Void... params) {
    			// When the lookup returns null, the grid stays without an adapter and
    			// onPostExecute only hides the loading view.
    			mPhotoWallGroup = PhotoWallManager.getInstance(mContext)
    					.getPhotoWallGroup(mActivity.mIndex);    			    			
    			if (mPhotoWallGroup != null) {
            		updateContentAdapter(mPhotoWallGroup.mDashItemPhotoWallInfo);            		
    			}
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {            	
            	if (mPhotoWallGroup != null) {
            		// A new detail adapter is made on each resume. It wraps the same
            		// mContentAdapter as the fragment, so clicks and binds share one cursor
            		// position.
            		mPhotoWallDetailAdapter = new PhotoWallDetailAdapter(mContentAdapter, mPhotoWallGroup.oneStorageId);
            		recyclerView.setAdapter(mPhotoWallDetailAdapter);	
            	}
            	hideLoading();		
            }            
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    
    private View initView(View parent) {           	         
    	recyclerView = (RecyclerView)parent.findViewById(R.id.recycler_view);
    	   
    	// Gives every cell 1dp on the left, right and bottom, and only position 0 a 1dp top gap.
    	// Neighbouring cells are therefore 2dp apart side by side and 1dp apart vertically.
    	RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
    		@Override
    	    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    			super.getItemOffsets(outRect, view, parent, state);
    			    			
    			int space = ContentsActivity.dpToPx(mContext, 1);
    			    			
	    		outRect.left = space;
	    		outRect.right = space;	
	    		outRect.bottom = space;
	            
	    		if(parent.getChildLayoutPosition(view) == 0){
	    			outRect.top = space;
	            }
    	    }
    	};    	  
    	
    	recyclerView.addItemDecoration(itemDecoration);
    	    	
        return parent;
    }
    
    /**
     * The content adapter is built and configured from the group's query only on the first call;
     * later calls just reload it, so the first group's query stays in use for this fragment.
     * Loading is synchronous, which is why onResume calls this on its background thread.
     */
    public void updateContentAdapter(DashItemPhotoWallInfo photoWallInfo) {

        if (mContentAdapter == null) {
            mContentAdapter = new SingleMediaTypeContentAdapter();
            mContentAdapter.initContext(mContext); 

            mContentAdapter.setUri(photoWallInfo.getQueryUri());
            mContentAdapter.setNotificationUri(mContext.getContentResolver(), photoWallInfo.getQueryUri());
            mContentAdapter.setProjection(photoWallInfo.getProjection());
            mContentAdapter.setSelection(photoWallInfo.getSelection());
            mContentAdapter.setSelectionArgs(photoWallInfo.getSelectionArgs());
            mContentAdapter.setSortOrder(photoWallInfo.getSortOrder());
            mContentAdapter.setSectionContentAdapter(null);
            mContentAdapter.setIdFields(photoWallInfo.getFieldNames(), photoWallInfo.getFieldTypes());
            mContentAdapter.loadDataSynchronously();
        }  else {
            mContentAdapter.loadDataSynchronously();
        }      
    }     
    
	/**
	 * empty_view serves as the loading indicator here, and the null check tolerates layouts that
	 * lack it.
	 */
	private void showLoading() {
		if (mActivity.findViewById(R.id.empty_view) != null) {
			mActivity.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Counterpart of showLoading, hiding empty_view once the adapter is attached or the group was
	 * not found.
	 */
	private void hideLoading() {
		if (mActivity.findViewById(R.id.empty_view) != null) {
			mActivity.findViewById(R.id.empty_view).setVisibility(View.GONE);
		}		
	}
	
    /**
     * position is already a row index of the content adapter, shifted past the header. Reloading
     * first makes that index refer to current data before the adapter is put into the intent for
     * the player; the reload runs on the UI thread.
     */
    private void onPlay(int position) {
    	
    	mContentAdapter.loadDataSynchronously();
    	mContentAdapter.setSingleSelectedRow(position);
        mContentAdapter.setSectionContentAdapter(null);  
    	
		Intent intent = new Intent();
		// The player is started by explicit package and class name with fixed extras; the content
		// adapter itself travels as an extra.
		intent.setClassName("com.samsung.android.cloudmanager", "player.bridatix.asp.ui.PlayerActivity");
		intent.putExtra("PLAYER_MODE", 0);
		intent.putExtra("PLAYER_HELP_TOAST", false);
		intent.putExtra("CONTENT_ADAPTER", mContentAdapter);
		intent.putExtra("PLAYER_CONTROLLER_TYPE", 0);
		intent.putExtra("IS_VIDEO_SELECT_MODE", false);
		
		startActivity(intent);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.photo_wall_detail_menu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {           
            case android.R.id.home:
                mActivity.finish();                
                 break;                 
            case R.id.option_edit:
                // startActionMode returns null when onCreateActionMode returns false, which
                // happens while the detail adapter is not yet built; then no prompt is set and no
                // log is written.
                if (mActivity.startActionMode(mActionCallback) == null) {
                    break;
                }
                // A new action mode starts with the select-items prompt and no toolbar.
                updateSelectionCount(0, 0);
                
				// write GSIM logs
				Log.i(TAG, "GSIM ::Edit in photo group interim view");
				RemoteLogger.addGsimLog("0841", null, -1L);	
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
    
    /**
     * Splits the formatted size at the space into number and unit for the string resources. For
     * example, three items totalling 1536 bytes give "1.5" and "KB" for the several-files text. A
     * count of zero shows the prompt and removes the toolbar.
     */
    public void updateSelectionCount(int itemCount, long totalFileSize) {
        TextView selectedText = (TextView) mActivity.findViewById(R.id.actionmode_text_info);

        if (itemCount > 0) {
            String[] convertedSize = humanReadableByteCount(totalFileSize).split(" ");

            String fileInfoStr = "";

            if (itemCount > 1) {
                fileInfoStr = String.format(getString(R.string.severel_files_selected), itemCount, convertedSize[0], convertedSize[1]);
            } else if (itemCount == 1) {
                fileInfoStr = String.format(getString(R.string.one_file_selected), convertedSize[0], convertedSize[1]);
            }
            selectedText.setText(fileInfoStr);
            showEditToolbar();
        } else {
            selectedText.setText(getResources().getString(R.string.select_items));
            removeEditToolbar();
        }

		// Makes the action mode run onPrepareActionMode again after the selection changed.
		if (mActionMode != null) {
			mActionMode.invalidate();
		}
    }
    
    /**
     * Uses powers of 1024 and takes the unit from the base-1024 logarithm. For example, 1536 gives
     * exp 1, prefix K and "1.5 KB", and 5242880 gives exp 2 and "5.0 MB". Below 1024 the count
     * stays whole, as in "512 B". The result is always a number, one space, then a unit.
     */
    private String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    /**
     * Adds the toolbar on the first call and only shows it on later ones, so the repeated calls
     * from each selection change do not stack fragments. commitAllowingStateLoss lets this run
     * even after the activity state has been saved.
     */
    public void showEditToolbar() {
    	FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		if (mEditToolbar == null) {
			mEditToolbar = new PhotoWallEditToolbarFragment();
			fragmentTransaction.add(R.id.photo_wall_fragment_edit_toolbar, mEditToolbar, PHOTO_WALL_DETAIL_TOOLBAR_FRAG);
			
		} else {
			fragmentTransaction.show(mEditToolbar);
		}
		fragmentTransaction.commitAllowingStateLoss();
    }
    
    /**
     * Clearing the field makes the next showEditToolbar create a fresh fragment instead of showing
     * the removed one.
     */
    public void removeEditToolbar() {
    	FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		if (mEditToolbar != null) {			
			fragmentTransaction.remove(mEditToolbar);
			fragmentTransaction.commitAllowingStateLoss();
			mEditToolbar = null;
		}    	
    }
    
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case INTENT_TO_TARGET_SELECTION_ACTIVITY:
				removeEditToolbar();
				
				switch (resultCode) {
					case Activity.RESULT_OK: {					
						String targetPath =  data.getStringExtra("SELECTED_TARGET_PATH");					
						// Falls back to the all-devices device id when the result carries no
						// target device.
						int targetDeviceId = data.getIntExtra("TARGET_DEVICE_ID", DataModel.getInstance().getAllDevicesDevice().getId());

						// This must run before mActionMode.finish below: finishing clears
						// selectedItemList, while this call builds the media set from it.
						onSendToAction(sbMoveOrCopy, targetDeviceId, targetPath);
						break;
					}
				}
				
				if(mActionMode != null){
            		mActionMode.finish();
            	}

				break;
			case PHOTO_WALL_DELETE_REQUEST:
				removeEditToolbar();
				if(mActionMode != null){
            		mActionMode.finish();
            	}
				break;
			default:
				break;
		}		
	}       
    
    /**
     * Copies the selected Integer ids into a long array in selection order; an empty selection
     * gives an empty array.
     */
    private CloudGatewayMediaSet getSelectedMediaSet() {
		final long [] contentsIds = new long[selectedItemList.size()];
		int contentsIndex = 0;
		for (final Integer nId : selectedItemList) {
			contentsIds[contentsIndex] = nId;
			contentsIndex++;			
		}
		
		final CloudGatewayMediaSet mediaSet = CloudGatewayMediaSet.createFromCloudGatewayMediaStoreIds(contentsIds);

		return mediaSet;
	}
    
	/**
	 * Saves the choice for onActivityResult, then opens the picker with the move flag and the
	 * current action-bar selection text. The activity starts it, so the result comes back under
	 * INTENT_TO_TARGET_SELECTION_ACTIVITY.
	 */
	public void onSendAction(boolean bMoveOrCopy) {	
		
		sbMoveOrCopy = bMoveOrCopy;
		
		Intent intentForCopy = new Intent(getActivity().getApplicationContext(),TargetSelectionActivity.class);					
		intentForCopy.putExtra("MOVE_MODE", bMoveOrCopy);
		
		if (mActivity != null) {
		String infoText = ((TextView) mActivity.findViewById(R.id.actionmode_text_info)).getText().toString();
		intentForCopy.putExtra("SELECTED_INFO", infoText);
		}
		
		getActivity().startActivityForResult(intentForCopy, INTENT_TO_TARGET_SELECTION_ACTIVITY);
	}
	
	/**
	 * Checks in order. With the network off it shows a notice dialog; with more than
	 * SEND_TO_MAX_ALLOWED_CONTENT_UNITS items it shows the limit error; otherwise it starts the
	 * transfer.
	 */
	private void onSendToAction(final boolean bMove, final int targetId, String targetPath) {
		final boolean isNetworkOff = DataModel.getInstance().getLocalDevice().getDeviceNetworkMode() == CloudGatewayNetworkMode.OFF;

		if (isNetworkOff) {
			showDialog(R.string.common_popup_notification, getResources().getString(R.string.common_no_network));

		} else {
			final int selectedCount = selectedItemList.size();

			if (selectedCount > SEND_TO_MAX_ALLOWED_CONTENT_UNITS) {
				ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.send_noti_transfer_maximum,
					String.valueOf(SEND_TO_MAX_ALLOWED_CONTENT_UNITS));
			} else {
				try {
					// The media set and options are built on the calling thread; only the
					// analytics event and the transfer call run on the executor.
					final CloudGatewayMediaSet mediaSet = getSelectedMediaSet();
					final CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
					options.allowCloudStorageTargetDevice = true;
					options.multiSource = true;
					// A move is a copy that deletes the source files once the transfer completes.
					options.deleteSourceFilesWhenTransferIsComplete = bMove;
					options.useReducedSyncTransfer = true;
					options.targetDirectoryPath = targetPath;
					
					makeToastForTransfer(bMove, selectedCount);

					CachedExecutorService.getInstance().execute(new Runnable() {
						@Override
						public void run() {
							final int selectedItemCount = selectedItemList.size();
							final String targetName = DataModel.getInstance().getDeviceById(targetId).getAliasName();
							String contentType = "File copy";
							// The analytics label follows the delete flag, so a move is logged as
							// a move.
							if (options.deleteSourceFilesWhenTransferIsComplete) {
								contentType = "File move";
							}

							AnalyticsManager.logEvent(mContext,contentType," to " + targetName + ", " + selectedItemCount + " files in photo wall");
							CloudGatewayFileTransferUtils.getInstance(getActivity()).transferFiles(mediaSet, targetId, options);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * The builder may be set up on any thread. Creating the dialog and passing it to the
	 * application object for display are posted to the UI thread.
	 */
	private void showDialog(final int titleId, final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleId);
		builder.setMessage(message);

		builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog builderDialog = builder.create();
				UiUtils.setDialogButtonTextColor(builderDialog, getResources());
				ServiceLocator.get(ASPApplication.class).showDialog(builderDialog);
			}
		});
	}
	
    /**
     * Deletion runs in a modal activity created from the selected media set, with the selected
     * count passed as an extra. Its result returns under PHOTO_WALL_DELETE_REQUEST.
     */
    public void onDeleteAction() {
		final CloudGatewayMediaSet mediaSet = getSelectedMediaSet();

		final Intent modalDeleteActivityIntent = 
				CloudGatewayFileDeleteUtils.getInstance(getActivity()).createModalDeleteActivityIntent(mediaSet);

  		modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
  		modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.slinkcloud.RECYCLE_BIN_EXTRA_KEY", false);
  		modalDeleteActivityIntent.putExtra("com.samsung.android.slinkcloud.DELETE_NUM", selectedItemList.size());
  		getActivity().startActivityForResult(modalDeleteActivityIntent, PHOTO_WALL_DELETE_REQUEST);
	}

	/**
	 * Sharing returns no result here, so the toolbar and the action mode are closed right after
	 * the share screen starts; the method always returns true.
	 */
	public boolean onShareAction() {
		final CloudGatewayMediaSet mediaSet = getSelectedMediaSet();

		final Intent shareViaIntent = new Intent(getActivity().getApplicationContext(), ShareViaActivity.class);
		mediaSet.writeToIntent(shareViaIntent);
		getActivity().startActivity(shareViaIntent);
		removeEditToolbar();
		
		if (mActionMode != null) {
			mActionMode.finish();
		}
		return true;
	}
	
	/**
	 * Chooses singular or plural copy or move text by count; a count of zero shows no toast.
	 */
	private void makeToastForTransfer(boolean isMove, int count) {
		String transferText = "";

		if (count == 1) {
			if (isMove) {
				transferText = getString(R.string.move_file_toast_msg);
			} else {
				transferText = getString(R.string.copy_file_toast_msg);
			}
		} else if (count > 1) {
			if (isMove) {
				transferText = String.format(getString(R.string.move_files_toast_msg), count);
			} else {
				transferText = String.format(getString(R.string.copy_files_toast_msg), count);
			}
		}

		if (count > 0) {
			Toast.makeText(getActivity().getApplicationContext(), transferText, Toast.LENGTH_SHORT).show();
		}
	}	
	
    /**
     * Edit mode lives in this callback. Creating it resets the selection and size and repaints
     * every cell, and destroying it undoes all of that.
     */
    private ActionMode.Callback mActionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        	View customActionBarView = mActivity.getLayoutInflater().inflate(R.layout.actionmode_custom_actionbar, null);
			actionMode.setCustomView(customActionBarView);

			mActionMode = actionMode;			
			selectedItemList.clear();
			mTotalSize = 0;
			isEditMode = true;
			
			// Returning false while the detail adapter is not built aborts the action mode before
			// it shows.
			boolean result = false;
			if (mPhotoWallDetailAdapter != null) {
				mPhotoWallDetailAdapter.notifyDataSetChanged();
				result = true;
			}
			
			return result;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Removes the toolbar whichever way the action mode ended: back key, share or an
        	// activity result.
        	removeEditToolbar();
        	mActionMode = null;     	
        	mTotalSize = 0;
        	isEditMode = false;
        	// The list is cleared before notifyDataSetChanged, so every cell rebinds without a
        	// selection mark.
        	selectedItemList.clear();
        	mPhotoWallDetailAdapter.notifyDataSetChanged();
        }
    };    
    
    /**
     * Converts density-independent pixels with the display density; at density 2.0, 102 dp gives
     * 204 px.
     */
    private int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }
          
    /**
     * Holds the adapter position, which counts the header, so the content row is position minus
     * one; the first thumbnail at position 1 reads row 0.
     */
    private class SelectItemOnClickListener implements View.OnClickListener {
        private int position;

        public SelectItemOnClickListener(int position) {
            this.position = position;
        }
        
        @Override
        public void onClick(View v) {
        	int realPosition = position - 1;
        	if (isEditMode == false) {

				onPlay(realPosition);
			} else {
				try {
					// Moving the shared content adapter changes its current row, so the column
					// reads below must follow this call.
					mContentAdapter.moveToPosition(realPosition);
					Integer nId = CursorUtils.getInt(mContentAdapter, MediaStore.Files.FileColumns._ID);

		            int nSize = CursorUtils.getInt(mContentAdapter, MediaStore.MediaColumns.SIZE); 
		            int nDeviceId = CursorUtils.getInt(mContentAdapter, "device_id"); 
		            				
					if (selectedItemList.contains(nId)) {						
						// nId is an Integer, so this removes by value; an int argument would
						// remove by index instead.
						selectedItemList.remove(nId);
						mTotalSize -= nSize;
						// Deselecting implies an earlier add, so the device already has a count
						// here.
						int count = selectedItemInfoMap.get(nDeviceId);
						selectedItemInfoMap.put(nDeviceId, count - 1);

					} else {				
						selectedItemList.add(nId);
						mTotalSize += nSize;
						
						if (selectedItemInfoMap.containsKey(nDeviceId)) {
							int count = selectedItemInfoMap.get(nDeviceId);
							selectedItemInfoMap.put(nDeviceId, count + 1);
						
						} else {
							selectedItemInfoMap.put(nDeviceId, 1);
						}
					}
					
					// Only the tapped cell rebinds; its position still counts the header.
					mPhotoWallDetailAdapter.notifyItemChanged(position);
					updateSelectionCount(selectedItemList.size(), mTotalSize);
					
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
        }        
    }
    
    /**
     * Holds an adapter position like SelectItemOnClickListener, but always plays the item whatever
     * the edit state.
     */
    private class ShowViewOnClickListener implements View.OnClickListener {
        private int position;

        public ShowViewOnClickListener(int position) {
            this.position = position;
        }
        
        @Override
        public void onClick(View v) {
        	int realPosition = position - 1;                          
            onPlay(realPosition);
        }        
    }
       
    /**
     * The item count is the number of content rows plus one header, or zero while there is no
     * content adapter. Bind reads each row by moving the shared content adapter.
     */
    private class PhotoWallDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    	private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
                
        private SingleMediaTypeContentAdapter mContentAdapter;
        private int mOneStorageId;
        
        public PhotoWallDetailAdapter(SingleMediaTypeContentAdapter contentAdapter, int oneStorageId) {      	
            mContentAdapter = contentAdapter;
            mOneStorageId = oneStorageId;
        }
    	
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;			
            // Type 0 is TYPE_HEADER. The header's minimum height depends on orientation: 102dp in
            // portrait and 82dp in landscape.
            if (viewType == 0) {
            	View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_wall_detail_header_view, null);
            	
            	int orientation = parent.getContext().getResources().getConfiguration().orientation;
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		headerView.setMinimumHeight(dpToPx(parent.getContext(), 102));	
            	} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {            	    		
            		headerView.setMinimumHeight(dpToPx(parent.getContext(), 82));
            	}
            	
            	holder = new HeaderHolder(headerView);	
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_wall_detail_item_view, null);
                holder = new ViewHolder(itemView);
            }    
            
            return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Dates come from mPhotoWallGroup, not from the rows. With the same year and same date
			// the header reads "yyyy, MMMM dd". With the same year but different dates it reads
			// "yyyy, MMMM dd ~ MMMM dd". With different years both year and date are printed on
			// each side.
			if (position == 0 && holder.getItemViewType() == 0) {
				HeaderHolder headerHolder = (HeaderHolder) holder;				
						
				String firstYearName, firstDateName, secondYearName, secondDateName;
				
				SimpleDateFormat df0 = new SimpleDateFormat("yyyy", Locale.getDefault());				    		
	    		firstYearName = df0.format(mPhotoWallGroup.mFirstDateTaken);
	    				    		
	    		SimpleDateFormat df1 = new SimpleDateFormat("MMMM dd", Locale.getDefault());
	    		firstDateName = df1.format(mPhotoWallGroup.mFirstDateTaken);
	    		
	    		SimpleDateFormat df2 = new SimpleDateFormat("yyyy", Locale.getDefault());				    		
	    		secondYearName = df2.format(mPhotoWallGroup.mLastDateTaken);
	    				    		
	    		SimpleDateFormat df3 = new SimpleDateFormat("MMMM dd", Locale.getDefault());
	    		secondDateName = df3.format(mPhotoWallGroup.mLastDateTaken);	
	    		
	    		boolean isSameYear = false;
	    		boolean isSameDate = false;
	    					    		
	    		if (StringUtils.equals(firstYearName, secondYearName)) {
	        		isSameYear = true;
	        	} 
	    		
	    		if (StringUtils.equals(firstDateName, secondDateName)) {
	    			isSameDate = true;    				    			
	        	}
	    		
	    		if (isSameYear) {
		    		if (isSameDate) {
		    			headerHolder.dateView.setText( firstYearName + ", " + firstDateName);	    								
			    	} else {
			    		headerHolder.dateView.setText( firstYearName + ", " + firstDateName + " ~ " + secondDateName);	
			    	}
	    		} else {
					headerHolder.dateView.setText( firstYearName + ", " + firstDateName + " ~ " + secondYearName + ", "
							+ secondDateName);
				}
				
				// The count shown is the row count of the content adapter, not including the
				// header.
				String photoCount = Integer.toString(mContentAdapter.getCount());							
				headerHolder.countView.setText(photoCount);
				
				// For any storage id other than -2, one icon for the whole group goes in the
				// header. It is chosen by matching the device alias against three fixed names, and
				// an alias matching none keeps the layout's icon.
				if (mOneStorageId != -2) {
                    String cloudName = DataModel.getInstance().getDeviceById(mPhotoWallGroup.oneStorageId).getAliasName();
					   if (StringUtils.equals(cloudName, "Dropbox")) {
						   headerHolder.iconView.setImageResource(R.drawable.dashboard_interim_icon_thumb_dropbox);    						
					   } 
					   if (StringUtils.equals(cloudName, "Google Drive")) {
						   headerHolder.iconView.setImageResource(R.drawable.dashboard_interim_icon_thumb_gdrive);
					   } 
					   if (StringUtils.equals(cloudName, "OneDrive")) {
						   headerHolder.iconView.setImageResource(R.drawable.dashboard_interim_icon_thumb_onedrive);
					   }   				
				}
			} else {
				try {
					ViewHolder itemHolder = (ViewHolder) holder;
					int realPosition = position - 1;
					mContentAdapter.moveToPosition(realPosition);				
					Integer nId = CursorUtils.getInt(mContentAdapter, MediaStore.Files.FileColumns._ID);
		            
					// The listener is rebuilt on each bind so it carries the position this
					// recycled holder now shows.
					itemHolder.itemView.setOnClickListener(new SelectItemOnClickListener(position));					
					
					// In edit mode a selected cell gets the check mark and a black overlay of
					// alpha 77 of 255, about 30 percent. Otherwise the mark is hidden and the
					// overlay is fully transparent.
					if (selectedItemList.contains(nId) && isEditMode) {
						itemHolder.selectView.setVisibility(View.VISIBLE);
						itemHolder.imgView.setColorFilter(Color.argb(77, 0, 0, 0));

					} else {					
						itemHolder.selectView.setVisibility(View.GONE);
						itemHolder.imgView.setColorFilter(Color.argb(0, 0, 0, 0));
					}						
			
					// The tag carries the content id of the row this cell shows.
					itemHolder.itemView.setTag(nId);
					int deviceId = CursorUtils.getInt(mContentAdapter, "device_id");
										
			        // Loads the thumbnail for the row the content adapter is now on, at a 100dp by
			        // 100dp size, with background and placeholder colours.
			        CloudGatewayImageLoaderSingleton.getInstance(mContext).loadImageFromCursor(
			        		mContentAdapter, 
			        		itemHolder.imgView, 
			        		ContentsActivity.dpToPx(mContext, 100), 
			        		ContentsActivity.dpToPx(mContext, 100),
			        		50, 
			        		R.color.image_background_color,
			        		R.color.noimage_color);
			    			       		
					// With storage id -2, each cell shows its own row's storage icon, matched by
					// device alias, instead of one icon in the header.
					if (mOneStorageId == -2) {
						String cloudName = DataModel.getInstance().getDeviceById(deviceId).getAliasName();
					   if (StringUtils.equals(cloudName, "Dropbox")) {
							itemHolder.storageView.setImageResource(R.drawable.dashboard_interim_icon_thumb_dropbox);    						
					   } 
					   if (StringUtils.equals(cloudName, "Google Drive")) {
						   itemHolder.storageView.setImageResource(R.drawable.dashboard_interim_icon_thumb_gdrive);
					   } 
					   if (StringUtils.equals(cloudName, "OneDrive")) {
						   itemHolder.storageView.setImageResource(R.drawable.dashboard_interim_icon_thumb_onedrive);
					   }               
					} 
				} catch (Exception e) {
					// Any failure on a row is logged and the cell keeps whatever the recycled
					// holder last showed.
					Log.d(TAG, e.getMessage());
				}
			}
		}

		@Override
		public int getItemCount() {
			int count = 0;
			
			if(mContentAdapter != null){
				count = mContentAdapter.getCount() + 1;
			}
						
			return count;
		}
		
		@Override
		public int getItemViewType(int position) {			
			// Only position 0 is the header; every other position is a thumbnail.
			return (position == 0) ? TYPE_HEADER : TYPE_ITEM;
		}
    }
    
    /**
     * Holds the header's date range text, item count text and storage icon.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
    	public TextView dateView;
    	public TextView countView;
    	public ImageView iconView;
    	
        public HeaderHolder(View headerView) {
            super(headerView);
            dateView = (TextView) headerView.findViewById(R.id.contents_date);
            countView = (TextView) headerView.findViewById(R.id.contents_count);
            iconView = (ImageView) headerView.findViewById(R.id.header_storage_icon);
        }   
    }
    
    /**
     * Holds one thumbnail, its per-item storage icon and the check mark that bind shows for
     * selected cells in edit mode.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgView;
        public ImageView storageView;
        public ImageView selectView;
                
        public ViewHolder(View itemView) {
            super(itemView);

            imgView = (ImageView) itemView.findViewById(R.id.photo_wall_detail_item_imgView);
            storageView = (ImageView) itemView.findViewById(R.id.photo_wall_detail_item_storageView);
            selectView = (ImageView) itemView.findViewById(R.id.photo_wall_detail_item_selectView);           
        }   
    }
}
