/*
 * Shows the documents of the current device, or of all devices grouped by duplicate id, as a
 * sortable, searchable list with letter separators, multi-selection and a viewer launch on tap.
 * prepareContentAdapter turns the search text and the DocumentAdapter's sort option into a content
 * URI, selection and sort clause. prepareSectionContentAdapter adds an index_char section query
 * only under name sort, and both report whether anything changed so callers reload only then. The
 * sort option lives in DocumentAdapter; onCreate reads it from the device and onPause writes it
 * back by enum name. getView binds each cursor row, sending taps to selection toggles in edit mode
 * or to onPlayAction otherwise, while offline rows are greyed and only show a connection notice.
 */
package application.com.bridatix.asp.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import application.com.bridatix.asp.ui.hover.BackgroundChangingHoverListener;
import application.com.bridatix.asp.util.ContactUsConnector;
import application.com.bridatix.asp.util.UiUtils;
import application.com.sec.pcw.analytics.AnalyticsLogger;

import com.bridatix.asp.common.content.AspReadLockableSectionContentAdapter;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayViewerUtils;
import com.samsung.android.slinkcloud.R;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uicommon.com.bridatix.asp.SortHelper;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import uicommon.com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import uicommon.com.bridatix.asp.util.LanguageUtil;
import uicommon.com.bridatix.asp.util.SPCUtils;

public class DocumentListFragment extends MediaContentListFragment {
    private static final Logger logger = LoggerFactory.getLogger(DocumentListFragment.class);

    /**
     * Display-name column for media type 15; it is used both for the search filter in
     * prepareContentAdapter and for reading row titles and separator letters, so search and
     * display always refer to the same column.
     */
    private static final String NAME_COLUMN = UiUtils.getDisplayNameColumnForMediaType(15);

    /**
     * Single adapter instance created in onCreate; it also owns the current sort option that the
     * query builders and the section adapter read.
     */
    private DocumentAdapter mDocumentAdapter;

    @Override
    protected ContentListFragment.ContentListAdapter getContentListAdapter() {
        // The list adapter and the cursor-based adapter are the same DocumentAdapter object.
        return getCursorBasedContentAdapter();
    }

    @Override
    protected int getMediaType() {
        return 15;
    }

    @Override
    protected boolean isPossibleToLock() {
        return false;
    }

    @Override
    protected boolean isPossibleToUnlock() {
        return false;
    }

    /**
     * Declaration order matters: the sort dialog position is turned into a constant by ordinal, so
     * position i of R.array.document_sortby_options selects values()[i], and setSortByChoiceList
     * reports the current choice with ordinal().
     */
    private enum SortType {
        DATE_ADDED, FILE_TYPE, SIZE, DISPLAY_NAME;

        /**
         * Cached because values() returns a new array on every call.
         */
        private static SortType[] positionToEnumMap = values();

        /**
         * No bounds check is made, so a position outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static SortType fromPosition(int position) {
            return positionToEnumMap[position];
        }
    }

    @Override
    protected CursorBasedContentAdapter getCursorBasedContentAdapter() {
        return mDocumentAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before the sort option can be restored; the restore passes false
        // so no query is run before views exist, and with no device the default DATE_ADDED stays
        // in effect.
        mDocumentAdapter = new DocumentAdapter(this);

        // Determine current sort type for viewing
        if (getDevice() != null) {
            mDocumentAdapter.setSortOption(getSortTypeForCurrentDevice(), false);
        }
    }

    @Override
    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {
        // In the all-devices view a DevicePriorityListeningContentAdapter is used; otherwise a
        // plain SingleMediaTypeContentAdapter.
        return isAll ? new DevicePriorityListeningContentAdapter() : new SingleMediaTypeContentAdapter();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.document_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the options-menu callbacks such as onOptionsItemSelected are not invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (UiUtils.isMultiSelectionSupported()) {
            final ListView list = getListView();
            if (list != null) {
                // The item count is passed so the multi-selection listener knows how many rows
                // exist; onDataLoaded repeats this because the count changes after each load.
                setDefaultMultiSelectedListener(list, getContentAdapter().getCount());
            } else {
                logger.error("getListView() returns null. failed to set multi selected listener");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persisting here pairs with the restore in onCreate, so a sort chosen in this tab
        // survives leaving and re-entering it for the same device.
        if (mDocumentAdapter != null) {
            // Save sort type for viewing
            setSortTypeForCurrentDevice(mDocumentAdapter.getSortOption());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Logged each time the tab becomes visible, not once per creation.
            logAnalyticsDataForDocTab(AnalyticsLogger.AnalyticsCategory.ENTER_CONTENT_VIEW_PAGES);
        }
    }

    /**
     * Maps a sort option to an SQL ORDER BY clause; every clause ends with tie-breakers so rows
     * with equal primary keys still come back in a stable order.
     */
    private static String getSortOrderField(final SortType sortOption) {
        final String sortField;
        switch (sortOption) {

            case FILE_TYPE:
                sortField = SortHelper.fileTypeSortClause;
                break;
            case DATE_ADDED:
                // XXX Hardcoded ASPMediaStore.Images.Media.DATE_ADDED field
                // TODO change to use SortHelper
                sortField = "date_added DESC, _display_name COLLATE LOCALIZED, _id";
                break;
            case SIZE:
                // TODO change to use SortHelper
                sortField = "_size DESC, _display_name COLLATE LOCALIZED, _id";
                break;
            // default sits above DISPLAY_NAME and falls into it, so any constant not listed here
            // sorts by name.
            default:
            case DISPLAY_NAME:
                // Requires calculating index_char
                sortField = "index_char COLLATE LOCALIZED, _display_name COLLATE LOCALIZED";
                break;
        }
        return sortField;
    }

    @Override
    protected MenuState isMenuVisible(final int id, final boolean edit, final int itemCount, final int editCount, final boolean allDevices) {

        final MenuState state;
        switch (id) {
            case R.id.actionbutton_share:
                // Share is offered in both normal and edit mode unless isBluRay is set.
                state = isBluRay ? MenuState.GONE : MenuState.VISIBLE;
                break;
            case R.id.actionbutton_sendto:
                // Example: in edit mode with no rows checked, the all-devices view shows Send
                // while a single device hides it until editCount reaches 1.
                if (allDevices) {
                    // Show send button throughout the edit mode.
                    state = edit ? MenuState.VISIBLE : MenuState.GONE;
                } else {
                    // Show send button only when an asset is selected on the edit mode.
                    state = (edit && editCount >= 1) ? MenuState.VISIBLE : MenuState.GONE;
                }
                break;
            case R.id.actionbutton_change_display:
            case R.id.actionbutton_play:
                state = MenuState.GONE;
                break;
            case R.id.ab_item_search_id:
            case R.id.option_refresh:
            case R.id.option_file_transfer_manager:
            case R.id.option_settings:
                state = !edit ? MenuState.VISIBLE : MenuState.GONE;
                break;
            case R.id.option_sortby:
                // Sorting is hidden in edit mode and when the list is empty, since there is
                // nothing to reorder.
                state = !edit && (itemCount != 0) ? MenuState.VISIBLE : MenuState.GONE;
                break;
            case R.id.option_contact_us:
                // Contact-us visibility ignores edit mode and depends only on whether the
                // connector reports support.
                state = ContactUsConnector.getInstance(getActivity()).getIsContactUsSupported() ? MenuState.VISIBLE : MenuState.GONE;
                break;
            case R.id.option_faq:
                state = !edit ? MenuState.VISIBLE : MenuState.GONE;
                break;
            default:
                state = super.isMenuVisible(id, edit, itemCount, editCount, allDevices);
                break;
        }
        return state;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        logger.debug("onOptionItemSelected: item id:{}, name: {}", item.getItemId(), item.getTitle());

        boolean handled = false;
        switch (item.getItemId()) {
            // A single device is asked to refresh itself and the list waits with a timeout; the
            // all-devices view has no single device to ask, so it reloads its local query
            // directly.
            case R.id.option_refresh: {
                if (!getDevice().isAllDevicesDevice()) {
                    showLoadingTimeout(1000L);
                    getDevice().broadcastDeviceRefresh(9);
                    handled = true;
                    setScrollTop(1000);
                } else {
                    // set preference menu before refresh(Automotive mode, Normal mode)
                    setDevicePreviousNetworkMode();

                    // Requested before loadData so the scroll happens when the new rows arrive.
                    getCursorBasedContentAdapter().scrollToTopOnDataLoad();
                    showLoading(1);
                    getContentAdapter().loadData();
                }
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getSendToDialogFragValue() {
        return "document";
    }

    @Override
    protected void onPlayAction() {
        // Opens the single selected row in the document viewer, which requires the source device
        // to be present; otherwise a connection dialog is shown.
        final ContentAdapter<?> contentAdapter = getContentAdapter();
        if (contentAdapter != null) {
            if (contentAdapter.isEditing()) {
                // Only single selection is handled here, so being in the adapter's edit state is
                // rejected with an exception.
                throw new IllegalStateException("Only single selection mode is supported at this time");
            } else {
                // Moving the cursor is what makes the _id read below refer to the selected row; on
                // failure only a warning is logged and the read uses wherever the cursor stands.
                if (!contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
                    logger.warn("Failed to move cursor to row {}", contentAdapter.getSingleSelectedRow());
                }
                IDevice sourceDevice = getContextSourceDevice();

                if (sourceDevice != null && sourceDevice.isPresence()) {
                    // While the inherited consecutivelyTouchcheck flag is true the viewer is not
                    // started again; it is set before the launch so a quick second tap does not
                    // open a second viewer.
                    if (true != super.consecutivelyTouchcheck) {
                        super.consecutivelyTouchcheck = true;
                        CloudGatewayViewerUtils cgV = CloudGatewayViewerUtils.getInstance(getActivity());
                        final long id = CursorUtils.getLong(contentAdapter, "_id");
                        Intent intent = cgV.createStartDocumentViewerIntent(id);
                        // Extra read by the viewer to apply the app's theme.
                        intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
                        if (getActivity() != null) {
                            getActivity().startActivity(intent);
                        }

                        logAnalyticsDataForPlaying(AnalyticsLogger.AnalyticsCategory.PLAY_CONTENTS);

                        if (isEditing()) {
                            exitEditMode();
                        }
                    }
                } else {
                    showDialog(R.string.send_connect_detail);
                }
            }
        }
    }

    @Override
    protected void onDeleteAction(final boolean useRecycleBin) {
        super.onDeleteAction(useRecycleBin);
        // Logged after the superclass has carried out the delete.
        logAnalyticsDataForDeleteDocuments(AnalyticsLogger.AnalyticsCategory.DELETE_CONTENTS);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final ContentAdapter<?> contentAdapter = getContentAdapter();
        // The header shows the file name of the single selected row, read from the cursor through
        // ImageInfo; if the cursor cannot move there the menu has no title.
        if (contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
            final ImageInfo imageInfo = ImageInfo.fromCursor(contentAdapter);
            menu.setHeaderTitle(imageInfo.getFileName());
        }
    }

    @Override
    protected String getTwIndexTitleField() {
        // The index title field is only meaningful when rows are ordered by index_char; every
        // other sort returns null.
        return mDocumentAdapter.getSortOption() == SortType.DISPLAY_NAME ? "index_char" : null;
    }

    @Override
    protected void setListviewHoverEnable(boolean isEnable) {
        ListView listview = getListView();
        // Only the row views currently attached to the list are updated; rows created later take
        // their hover state from getView.
        for (int i = 0; i < listview.getChildCount(); i++) {
            View view = listview.getChildAt(i).findViewById(R.id.name);
            if (view != null) {
                UiUtils.setHoverEnabled(view, isEnable);
            }
        }
    }

    /**
     * Caches the child views of one inflated row so getView looks them up once and reuses them
     * through the view's tag.
     */
    static public class ViewHolder {
        private View separator;
        private TextView separatorText;
        private CheckBox checkbox;
        private ImageView innerCheckbox;
        private ImageView imageview;
        private TextView name;
        private TextView subname;
        private View rightPanel;
        private ImageView newIcon;
        private View mainLayout;
        public ImageView listFocus;
    }

    /**
     * Builds the main list query from the search text and current sort and hands it to the media
     * content adapter, then prepares the section adapter; returns true if any query parameter
     * changed, which callers use to decide on a reload.
     */
    @Override
    protected boolean prepareContentAdapter(final String searchQuery) {
        final SingleMediaTypeContentAdapter contentAdapter = getMediaContentAdapter();
        final StringBuilder selection = new StringBuilder();
        final ArrayList<String> selectionArgs = new ArrayList<String>();

        // Set-up the names filter
        final String queryString = UiUtils.createEscapedSelection(NAME_COLUMN, searchQuery);
        // Example: a search for "abc" yields a selection of "(" + escaped clause + ")" with one
        // escaped argument; with no usable query the selection and its args both end up null.
        if (queryString != null) {
            selection.append('(').append(queryString).append(')');
            selectionArgs.add(UiUtils.createEscapedSelectionArg(searchQuery));
        }

        final boolean isAllDevices = getDevice().isAllDevicesDevice();
        final String selectionString;
        final String[] selectionArgsArray;
        if (selection.length() > 0) {
            selectionString = selection.toString();
            if (selectionArgs.size() > 0) {
                selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
            } else {
                selectionArgsArray = null;
            }
        } else {
            selectionString = null;
            selectionArgsArray = null;
        }

        final String sortStr = getSortOrderField(mDocumentAdapter.getSortOption());

        final Uri uri;
        final String[] fieldNames;
        final String[] projection;

        // The all-devices view merges copies of a document across devices by dup_id, and counts
        // the distinct devices per group as num_devices.
        if (isAllDevices) {
            // Get a URI in which all of the content items are grouped together by a common field value
            uri = ASPMediaStore.Documents.Media.getGeneralGroupingUriBestDevice("dup_id");
            // Tell the list view adapter to assume the grouped content model will be used
            fieldNames = new String[]{"dup_id"};
            projection = new String[]{"*", "COUNT(DISTINCT device_id) AS num_devices"};
        } else {
            // A single device queries its own documents with the provider's default columns.
            uri = ASPMediaStore.Documents.Media.getContentUriForDevice(getDevice().getId());
            fieldNames = CursorBasedContentListFragment.FIELD_IDS_NORMAL;
            projection = null;
        }

        boolean changed = false;
        // The non-short-circuit |= runs every setter even after one reports a change, so all
        // parameters are applied before a reload.
        changed |= contentAdapter.setIdFields(fieldNames, CursorBasedContentListFragment.FIELD_TYPES_NORMAL);
        changed |= contentAdapter.setQueryParams(uri, projection, selectionString, selectionArgsArray, sortStr);
        changed |= prepareSectionContentAdapter(selectionString, selectionArgsArray);
        return changed;
    }

    /**
     * Creates, reuses or removes the index_char section adapter; sections exist only under
     * DISPLAY_NAME sort, and for every other sort the section adapter is set to null.
     */
    private boolean prepareSectionContentAdapter(final String selection, final String[] selectionArgs) {
        boolean changed = false;

        AspReadLockableSectionContentAdapter sectionContentAdapter = null;
        String idField = null;
        // Type code passed to the section adapter along with the id field.
        int idFieldType = 3;
        String countField = "_count";

        Uri uri = null;
        String[] projection = null;
        String query = selection;
        String[] queryArgs = selectionArgs;
        String sortBy = null;
        boolean appendDeviceIdSelection = false;

        final IDevice device = getDevice();
        final boolean isAllDevices = device.isAllDevicesDevice();

        // Sections count rows per index letter; the all-devices view uses the cross-device
        // grouping URI, a single device the general grouping URI.
        if (mDocumentAdapter.getSortOption() == SortType.DISPLAY_NAME) {
            idField = "index_char";
            if (isAllDevices) {
                uri = ASPMediaStore.Documents.Media.getCrossDeviceGroupingUri(idField);
            } else {
                uri = ASPMediaStore.Documents.Media.getGeneralGroupingUri(idField);
            }
            projection = new String[]{idField, "COUNT(*) AS " + countField};
            sortBy = "index_char COLLATE LOCALIZED, _display_name COLLATE LOCALIZED";
            // The general grouping URI carries no device, so a device_id filter is added for a
            // single device.
            appendDeviceIdSelection = !isAllDevices;
        }

        if (idField != null) {
            // An existing adapter is reused only when it groups by the same id field, so unchanged
            // parameters do not count as a change.
            if (getContentAdapter().getSectionContentAdapter() instanceof AspReadLockableSectionContentAdapter) {
                sectionContentAdapter = (AspReadLockableSectionContentAdapter) getContentAdapter().getSectionContentAdapter();
                if (!idField.equals(sectionContentAdapter.getIdField())) {
                    // sort order changed so we should create a new ContentAdapter.
                    sectionContentAdapter = null;
                }
            }

            if (sectionContentAdapter == null) {
                sectionContentAdapter = new AspReadLockableSectionContentAdapter(idField, idFieldType);
                sectionContentAdapter.initContext(getActivity());
            }

            if (appendDeviceIdSelection) {
                // concatenateWhere returns just "device_id=?" when query is null, and
                // ArrayUtils.add creates a one-element array when queryArgs is null; for device id
                // 7 the args end in "7".
                query = DatabaseUtils.concatenateWhere(query, "device_id=?");
                queryArgs = ArrayUtils.add(queryArgs, Integer.toString(device.getId()));
            }

            changed |= sectionContentAdapter.setCountFieldName(countField);
            changed |= sectionContentAdapter.setUri(uri);
            changed |= sectionContentAdapter.setProjection(projection);
            changed |= sectionContentAdapter.setSelection(query);
            changed |= sectionContentAdapter.setSelectionArgs(queryArgs);
            changed |= sectionContentAdapter.setSortOrder(sortBy);
        }

        // Reference comparison: swapping in a new adapter, or dropping one by setting null, counts
        // as a change even if no setter reported one.
        changed |= sectionContentAdapter != getContentAdapter().getSectionContentAdapter();
        getContentAdapter().setSectionContentAdapter(sectionContentAdapter);

        return changed;
    }

    @Override
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(final boolean groupByDevice) {
        final SingleMediaTypeContentAdapter result = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(true);
        if (getDevice().isAllDevicesDevice()) {
            if (groupByDevice) {
                // Grouping by device_id lets the delete be applied per device.
                result.setUri(ASPMediaStore.Documents.Media.getGeneralGroupingUri("device_id"));
            } else {
                result.setUri(ASPMediaStore.Documents.Media.CONTENT_URI);
            }
        }
        // A null projection asks the provider for its default columns.
        result.setProjection(null);
        return result;
    }

    private SortType getSortTypeForCurrentDevice() {
        // DATE_ADDED is the fallback when there is no device, no stored value, or a stored value
        // that is not an enum name.
        SortType result = SortType.DATE_ADDED;
        final IDevice device = getDevice();
        if (device != null) {
            final String sortStr = device.getDocumentSortOrder();
            if (StringUtils.isNotEmpty(sortStr)) {
                try {
                    // Stored values are enum names written by setSortTypeForCurrentDevice; "SIZE"
                    // gives SIZE, while "Size" makes valueOf throw and the fallback stays.
                    result = SortType.valueOf(sortStr);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        return result;
    }

    private void setSortTypeForCurrentDevice(SortType sortType) {
        final IDevice device = getDevice();
        if (device != null) {
            final String currSort = device.getDocumentSortOrder();
            final String newSort = sortType.toString();
            // Writes only when the value differs, so pausing without a sort change does not touch
            // the device.
            if (!newSort.equals(currSort)) {
                device.setDocumentSortOrder(newSort);
            }
        }
    }

    @Override
    protected void setSortByChoiceList(ContentListFragment.SortByDialogValues setValues) {
        setValues.sortByChoiceList = R.array.document_sortby_options;
        // The current selection is the ordinal, matching how onSortByChoiceMade turns the position
        // back into a constant.
        setValues.sortByCurrentSelection = mDocumentAdapter.getSortOption().ordinal();
    }

    @Override
    protected void onSortByChoiceMade(int sortByChoiceIdx) {
        // true triggers an immediate reload when the choice differs from the current one.
        mDocumentAdapter.setSortOption(SortType.fromPosition(sortByChoiceIdx), true);
    }

    @Override
    protected SPCUtils.SORT getSPCPlayerSortType() {
        // Always throws; this list never offers the SPC player path.
        throw new IllegalStateException("We don't currently support playing Documents from the SPC to the TV, so this shouldn't have been called");
    }

    @Override
    protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory category, IDevice targetDevice) {
        // No analytics for sending docs
    }

    private class DocumentAdapter extends MediaContentListAdapter {
        /**
         * Starts at DATE_ADDED and is overwritten in onCreate from the device's stored order.
         */
        private SortType sortOption = SortType.DATE_ADDED;

        public DocumentAdapter(MediaContentListFragment fragment) {
            super(fragment);
        }

        public SortType getSortOption() {
            return sortOption;
        }

        /**
         * A choice equal to the current one does nothing; otherwise scroll-to-top is armed first,
         * the option is stored, and when a reload is wanted the query is rebuilt with no search
         * text and data is reloaded only if that query actually changed.
         */
        public void setSortOption(final SortType option, final boolean shouldReload) {
            if (option != sortOption) {
                scrollToTopOnDataLoad();
                sortOption = option;
                if (shouldReload && DocumentListFragment.this.prepareContentAdapter(null)) {
                    DocumentListFragment.this.showLoading(1);
                    getContentAdapter().loadData();
                }
            }
        }

        // Adapter interface

        @Override
        public int getCount() {
            // The content adapter is itself the cursor, so the row count is the cursor's count, or
            // 0 before any cursor exists.
            final Cursor cursor = getContentAdapter();
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public void onDataLoaded(final ContentAdapter<?> contentAdapter) {
            super.onDataLoaded(contentAdapter);

            if (UiUtils.isMultiSelectionSupported()) {
                final ListView list = getListView();
                if (list != null) {
                    // Repeated after each load because the row count given to the listener may
                    // have changed.
                    setDefaultMultiSelectedListener(list, contentAdapter.getCount());
                } else {
                    logger.error("getListView() returns null. failed to set multi selected listener");
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Cursor cursor = getContentAdapter();
            final ViewHolder holder;
            // A new row view is inflated only when no recycled view is offered; recycled views
            // carry their ViewHolder in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.document_list_item, null);
                holder.separator = convertView.findViewById(R.id.separator);
                holder.separatorText = (TextView) convertView.findViewById(R.id.separator_text);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.innerCheckbox = (ImageView) convertView.findViewById(R.id.inner_checkbox);
                holder.imageview = (ImageView) convertView.findViewById(R.id.picture);
                holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.subname = (TextView) convertView.findViewById(R.id.subname);
                holder.rightPanel = convertView.findViewById(R.id.right_panel);
                holder.newIcon = (ImageView) convertView.findViewById(R.id.new_icon);
                holder.mainLayout = convertView.findViewById(R.id.main_layout);
                holder.listFocus = (ImageView) convertView.findViewById(R.id.list_focus);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The separator is set first; it moves the cursor, and setupCell then moves it back to
            // this row.
            setupSeparator(holder, cursor, position);
            setupCell(holder, cursor, position, convertView);

            return convertView;
        }

        /**
         * Sets up the separator
         *
         * @param holder
         * @param cursor
         * @param position
         */
        private void setupSeparator(final ViewHolder holder, final Cursor cursor, final int position) {
            // Shows a letter header above the first row of each index letter, only under
            // DISPLAY_NAME sort.
            if (holder == null || cursor == null) {
                return;
            }
            if (sortOption == SortType.DISPLAY_NAME) {
                char prevLetter = 0;
                char currLetter = 0;
                String prevTitle;
                // Position 0 has no previous row, so prevLetter stays 0 and the first row gets a
                // header whenever its letter is non-zero.
                if ((position > 0) && cursor.moveToPosition(position - 1)) {
                    prevTitle = CursorUtils.getString(cursor, NAME_COLUMN);
                    prevLetter = LanguageUtil.getUnicodeIndexLetter(prevTitle);
                }

                if (cursor.moveToPosition(position)) {
                    String title = CursorUtils.getString(cursor, NAME_COLUMN);
                    currLetter = LanguageUtil.getUnicodeIndexLetter(title);
                }

                // Display the separator only if the caption is a new letter
                if ((currLetter != prevLetter) && (currLetter > 0)) {
                    holder.separator.setVisibility(View.VISIBLE);
                    holder.separatorText.setText(Character.toString(currLetter));
                } else {
                    holder.separator.setVisibility(View.GONE);
                }
            } else {
                holder.separator.setVisibility(View.GONE);
            }

            // The separator consumes its own click events.
            holder.separator.setClickable(true);
        }

        private void setupCell(final ViewHolder holder, final Cursor cursor, final int position, final View convertView) {
            // Nothing is bound if the row cannot be reached, so a recycled view may still show its
            // previous content.
            if ((holder == null) || (cursor == null) || !cursor.moveToPosition(position)) {
                return;
            }

            String title = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));

            // Setup checkbox.
            setupCheckbox(holder, title, position);

            // Set the icon
            final int fileIconResId = UiUtils.getFileTypeResourceId(cursor.getString(cursor.getColumnIndex("_display_name")), false);
            holder.imageview.setImageResource(fileIconResId);
            holder.imageview.setVisibility(View.VISIBLE);

            // Set the name
            holder.name.setText(title);
            holder.mainLayout.setOnHoverListener(new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(holder.name)));

            // Set the subname as date, time and file size.
            final Long fileAddedTime = CursorUtils.getLong(cursor, "date_added") * 1000L;
            final Long fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
            String subNameText = buildSubnameText(new Date(fileAddedTime), fileSize);
            holder.subname.setText(subNameText);
            holder.subname.setVisibility(View.VISIBLE);
            // Set the new icon
            final int visibility;
            // The same visibility drives the new icon and, on phones, the right panel.
            if (CursorUtils.isRecentlyModified(cursor, "date_added")) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            holder.newIcon.setVisibility(visibility);

            if (!isTablet) {
                holder.rightPanel.setVisibility(visibility);
            }

            // Offline rows get a translucent white filter over the icon and light grey text;
            // online rows clear the filter and use darker greys, so recycled views never keep the
            // offline look.
            if (isOfflineContent(cursor, position)) {
                holder.imageview.setColorFilter(0x99FFFFFF);
                // Offline items are shown greyed out
                holder.name.setTextColor(0xFFBEBEBE);
                holder.subname.setTextColor(0xFFBEBEBE);
            } else {
                holder.imageview.setColorFilter(0x00000000);
                holder.name.setTextColor(0xFF474747);
                holder.subname.setTextColor(0xFF808080);
            }

            // Set click listeners
            if (isOfflineContent(cursor, position)) {
                setupCheckboxForOfflineContent(holder, title, position);
                setOnClickListenerForOfflineContent(fragment, convertView, holder.checkbox, holder.innerCheckbox, position, false);
            } else {
                setupCheckbox(holder, title, position);
                setOnClickListener(fragment, convertView, holder.checkbox, holder.innerCheckbox, position, false);
            }
        }

        /**
         * Produces "date   time    size" using the device's date and time formats in the default
         * time zone; a zero timestamp gives only the localized unknown string, with no size.
         */
        private String buildSubnameText(Date dateTime, Long fileSize) {
            String result;

            if (dateTime.getTime() == 0) {
                result = getResources().getString(R.string.setting_unknown);
            } else {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                dateFormat.setTimeZone(TimeZone.getDefault());
                final String date = dateFormat.format(dateTime);
                dateFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
                dateFormat.setTimeZone(TimeZone.getDefault());
                final String time = dateFormat.format(dateTime);

                final String dataAndTimeString = String.format("%s   %s", date, time);
                final String sizeString = UiUtils.formatShortFileSize(getActivity(), fileSize);
                result = dataAndTimeString + "    " + sizeString;
            }

            return result;
        }

        /**
         * Sets up the checkbox
         *
         * @param holder
         * @param tag
         * @param pos
         */
        private void setupCheckbox(final ViewHolder holder, final String tag, final int pos) {
            // The checkbox is shown only in edit mode; the inner checkbox mirrors its checked
            // state.
            holder.checkbox.setVisibility(isEditing() ? View.VISIBLE : View.GONE);

            final ImageView innerCheckBox = holder.innerCheckbox;
            if (isEditing()) {
                if (isTablet) {
                    holder.innerCheckbox.setBackgroundColor(0);
                }

                // The checked state is read from the adapter's multi-selection rather than the
                // view, so a recycled row shows the selection of its new position.
                holder.checkbox.setChecked(getContentAdapter().isRowMultiSelected(pos));
                innerCheckBox.setVisibility(holder.checkbox.isChecked() ? View.VISIBLE : View.GONE);
                holder.checkbox.setEnabled(true);
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Clicking updates the adapter's selection first and then refreshes the
                        // count and select-all state shown by the fragment.
                        if (v instanceof CheckBox) {
                            final CheckBox cb = (CheckBox) v;
                            getContentAdapter().setRowMultiSelected(pos, cb.isChecked());
                            innerCheckBox.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
                            updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                        }
                    }
                });
                holder.checkbox.setTag(tag);
            } else {
                innerCheckBox.setVisibility(View.GONE);
            }
        }

        /**
         * Offline rows never show a selection mark, and in edit mode their checkbox is disabled
         * with its listener removed so they cannot be selected.
         */
        private void setupCheckboxForOfflineContent(final ViewHolder holder, final String tag, final int pos) {
            holder.checkbox.setVisibility(View.GONE);
            holder.innerCheckbox.setVisibility(View.GONE);
            if (isEditing()) {
                holder.checkbox.setEnabled(false);
                holder.checkbox.setOnClickListener(null);
            }
        }

        /**
         * Edit mode makes a row tap toggle its selection; normal mode makes a long press enter
         * edit mode with the row selected, and a tap open the row.
         */
        private void setOnClickListener(final ContentListFragment contentListFragment, final View view, final CheckBox editModeCheckbox, final ImageView innerCheckbox, final int index, final boolean isClickableInNonEditMode) {
            view.setEnabled(true);
            if (isEditing()) {
                view.setClickable(true);
                view.setOnLongClickListener(null);
            } else {
                view.setClickable(isClickableInNonEditMode);
                // A long press switches the activity into edit mode, marks this row selected and
                // refreshes the view state.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        ((ContentsActivity) getActivity()).getActivityEditMode();
                        getContentAdapter().setRowMultiSelected(index, true);
                        setupViewState();
                        return true;
                    }
                });
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Taps are ignored unless this fragment's page is the one currently selected.
                    if (isPageSelected()) {
                        if (isEditing()) {
                            // On a tablet a real press is passed to the checkbox, whose own
                            // listener updates the selection; otherwise the toggle, inner mark,
                            // adapter selection and count are all updated here.
                            if (isTablet && v.isPressed()) {
                                editModeCheckbox.performClick();
                            } else {
                                final boolean isChecked = !editModeCheckbox.isChecked();
                                editModeCheckbox.setChecked(isChecked);
                                innerCheckbox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                getContentAdapter().setRowMultiSelected(index, isChecked);
                                contentListFragment.updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                            }
                        } else {
                            innerCheckbox.setVisibility(View.GONE);
                            // The single selection must be set before onPlayAction, which reads
                            // the row to open from it.
                            getContentAdapter().setSingleSelectedRow(index);
                            onPlayAction();
                        }
                    }
                }
            });
        }

        /**
         * Offline rows lose the long press and are disabled in edit mode; in normal mode a tap
         * only shows a notice to check the connection.
         */
        private void setOnClickListenerForOfflineContent(final ContentListFragment contentListFragment, final View view, final CheckBox editModeCheckbox, final ImageView innerCheckbox, final int index, final boolean isClickableInNonEditMode) {
            view.setClickable(false);
            view.setOnLongClickListener(null);
            if (isEditing()) {
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (isPageSelected()) {
                        if (!isEditing()) {
                            new BasicDialogBuilder()
                                    .setTitle(R.string.common_popup_notification)
                                    .setMessage(R.string.home_noti_check_connection)
                                    .setPositiveButton(R.string.common_popup_confirm)
                                    .showForResult(DocumentListFragment.this, R.string.home_noti_check_connection, String.valueOf(R.string.home_noti_check_connection));
                        }
                    }
                }
            });

        }
    }

    /**
     * Logs up to two entry events: one by transport type, and one by the first matching case among
     * all-devices view, PC, another phone, tablet or SPC.
     */
    void logAnalyticsDataForDocTab(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForDocTab() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());

        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_STORAGE);
                    break;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_NOT_CURRENT_DEVICE);
                    break;
                default:
                    break;
            }
            if (getDevice().isAllDevicesDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_ALL_CONTENT_VIEW);
            } else if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_PC);
            } else if (!getDevice().isLocalDevice() &&
                    (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.DEVICE_PHONE
                            || getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.DEVICE_PHONE_WINDOWS) ){
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_OTHER_SMARTPHONE);
            } else if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.DEVICE_TAB) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_TABLET);
            } else if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.SPC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.ENTER_DOCUMENT_TAB_HOME_SYNC);
            }
        }
    }

    /**
     * A web-storage device logs one event and returns; otherwise the transport event is followed
     * by a PC event, or by a non-local event for any other remote device.
     */
    void logAnalyticsDataForPlaying(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForPlaying() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.OPEN_DOCUMENT_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.OPEN_DOCUMENT_STORAGE);
                    return;
                default:
                    break;
            }
            if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.OPEN_DOCUMENT_PC);
            } else if (!getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.OPEN_DOCUMENT_NOT_CURRENT_NOT_PC);
            }
        }
    }

    /**
     * Uses the same two-step choice as logAnalyticsDataForPlaying, with delete item codes; a local
     * non-PC device logs only the current-device event.
     */
    void logAnalyticsDataForDeleteDocuments(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForDeleteDocuments() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());
        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_DOCUMENT_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_DOCUMENT_STORAGE);
                    return;
                default:
                    break;
            }
            if (getDevice().getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_DOCUMENT_PC);
            } else if (!getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.DELETE_DOCUMENT_NOT_CURRENT_DEVICE_NOT_PC);
            }
        }
    }
}
