/*
 * Callbacks the pager uses to report page selection, live and snapped widths, zoom direction and a
 * fragment switch; ZOOM_TYPE records whether the last pinch widened (OUT) or narrowed (IN).
 */
package application.com.bridatix.asp.ui.fileview;

import application.com.bridatix.asp.ui.FileListFragment;

public interface OnChangingPagerViewListener {
	public void changeViewSize(FileViewPagerTag type,int with);
	public void selectPage(FileViewPagerTag type);
	public void changeFrg(boolean changeView);
	public void changeViewType(ZOOM_TYPE zoomout);
	public void sendTofile();
	public void setDragMode(boolean b);
	public FileListFragment getSelectedPage();
	public void dragFile(float x, float y);
	void getDragFragPositionIn(int x, int y);

	public static enum ZOOM_TYPE{
		OUT, IN;
	}
}
