/*
 * Plain holder for a content item's id, thumbnail orientation and size; date and title stay at
 * defaults until assigned.
 */
package application.com.bridatix.asp.util;

public class MemOptContentInfo {
	
	public int id;
	public long date;
	public long size;
	public int thumbOrientation;
	public String title;

	public MemOptContentInfo(int id, int thumbOrientation, long size) {
		this.id = id;
		this.thumbOrientation = thumbOrientation;
		this.size = size;
	}

}
