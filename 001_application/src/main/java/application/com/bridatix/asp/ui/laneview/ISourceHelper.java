package application.com.bridatix.asp.ui.laneview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Supplies lane data and RecyclerView adapter behaviour; each lane is addressed by index and items
 * by position within it.
 */
public interface ISourceHelper {


  /**
   * Get the size of Lane List with index
   *
   * @param index
   * @return
   */
  public int size(int index);

  /**
   * Get SpanSizeLookup for GridLayoutManager.setSpanSizeLookup() method
   *
   * @param index Which lane
   * @return SpanSizeLookup
   */
  public GridLayoutManager.SpanSizeLookup getSpanSizeLookup(int index);

  /**
   * Set How many Columns for LaneView
   *
   * @param nColumnSize
   */
  public void setColumnSize(int nColumnSize);

  /**
   * Setter of Subclass of ISourceGetter
   *
   * @param iSourceGetter
   */
  public void setSourceGetter(ISourceGetter iSourceGetter);

  /**
   * Subclass can user ISourceGetter by itself. This method is for example.
   *
   * @return ISourceGetter
   */
  public ISourceGetter getOurGetter();

  /**
   * Initiates LaneView with multiple Lane List.
   * The decision of how to view should be determined by onBindViewHolder() for view holding performance.
   *
   * @param aPlayerBeamTokenIds
   * @param listener
   */
  void loadDataSource(ArrayList<Integer> aPlayerBeamTokenIds, SourceLoadListener listener);

  /**
   * Query & Reload Lane Data
   *
   * @param index
   */
  void onLaneChanged(int index, int nDeviceId);

  public int getColumnSize();


  public int getRealPosition(Source source);

  /**
   * Get Source from index which means index of Lane and nth position for that Lane.
   *
   * @param index
   * @param position
   * @return
   */
  public Source getSourceOf(int index, int position);

  /**
   * Method of RecyclerView.Adapter
   * @param viewGroup
   * @param i
   * @return ViewHolder
   */
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i);

  /**
   * Method of RecyclerView.Adapter
   *
   * @param position
   * @return
   */
  public int getItemViewType(int position, int index);


  /**
   * Method of RecyclerView.Adapter
   *
   * @param viewHolder
   * @param index
   * @param position
   * @return
   */
  public int onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index, int position);

  /**
   * Specifies the DeviceId for Lane.
   *
   * @param index
   * @return deviceId
   */
  public int getDeviceId(int index);

  /**
   * Get LaneSize which means How many Lanes this view has.
   * Loaded Lane Size. It's not a Lane for *Dummy*
   *
   * @return
   */
  public int getLaneSize();

  /**
   *  Callback Interface for Source Loading : onLoaded, onFail
   */
  public interface SourceLoadListener {
    /**
     * Reports completion with the helper itself, so the caller can read the loaded lanes from it.
     */
    void onLoaded(ISourceHelper helper);
    void onFail();
  }

  /**
   * Time Alignment between Lane
   *
   * @return
   */
  public boolean isSupportingTimeAlignment();

  /**
   * @param headerInfo
   * @return
   */
  public int getPositionOf(long headerInfo);

  public long getNearestTimeOf(long headerInfo);

  /**
   *  ScrubUI HeaderInfo
   */
  public class HeaderInfo{
    public int all_month_count;
    public int month_count;
    public long time;
    public int laneNumber;
  }

}
