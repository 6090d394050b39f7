/*
 * Carries a slideshow's image list, selected index and remote device id as a Parcelable.
 * writeToParcel emits the index, the image count, the device id, then four fields per image. The
 * private Parcel constructor reads them back in the same order to rebuild the MediaInfo objects,
 * so the two must change together.
 */
package player.bridatix.asp.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SlideshowData implements Parcelable {
	
	private int selectedImageIndex = 0;

	private int imageListSize = 0;
	private String remoteDeviceId = null;
	
	private MediaInfo[] imageList = null;
	
	private SlideshowData(Parcel in) {
        this.selectedImageIndex = in.readInt();     
        this.imageListSize = in.readInt();
        this.remoteDeviceId = in.readString();
        // The array is sized from the count read just before, so a count of 0 gives an empty
        // array.
        imageList = new MediaInfo[imageListSize];
        for (int i = 0; i < imageListSize; i++) {    
    		int imageId = in.readInt();
    		String mimeType = in.readString();
    		String fullPath = in.readString();
    		String displayName = in.readString();
    		
    		MediaInfo imageInfo = new MediaInfo(imageId, mimeType, fullPath, displayName);
    		imageList[i] = imageInfo;
    	}
    }
	
	/**
	 * Parcelable requires this static CREATOR to rebuild instances from a parcel.
	 */
	public static final Parcelable.Creator<SlideshowData> CREATOR = new Parcelable.Creator<SlideshowData>()
	{
		@Override
		public SlideshowData createFromParcel(Parcel in)
		{
			return new SlideshowData(in);
		}

		@Override
		public SlideshowData[] newArray(int size){
			return new SlideshowData[size];
		}
	};
	
	public SlideshowData(MediaInfo [] imageList, int selectedImageIndex, String remoteDeviceId) {
		this.selectedImageIndex = selectedImageIndex;
		setImageList(imageList);
		this.remoteDeviceId = remoteDeviceId;
		this.imageList = imageList;
	}
	
	/**
	 * Parcelable methods
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(selectedImageIndex);
		// The count is taken from the array itself, so it matches the number of entries written
		// below.
		out.writeInt(imageList.length);
		out.writeString(remoteDeviceId);
		for (int i = 0; i < imageList.length; i++) 
		{
			out.writeInt(imageList[i].sourceId);
			out.writeString(imageList[i].mimeType);
			out.writeString(imageList[i].fullPath);
			out.writeString(imageList[i].displayName);
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Returns the selected image index.
	 */
	public int getSelectedImageIndex() {
		return selectedImageIndex;
	}
	
	/**
	 * Set the selected image index
	 */
	public void setSelectedImageIndex(int selectedImageIndex) {
		this.selectedImageIndex = selectedImageIndex;
	}
	
	/**
	 * Returns the image array
	 */
	public MediaInfo [] getImageList() {
		return imageList;
	}
	
	/**
	 * Sets the image list.
	 */
	public void setImageList(MediaInfo [] imageList) {
		// Cloning keeps later changes to the caller's array out of this list, and the size follows
		// the clone; a null list throws NullPointerException.
		this.imageList = imageList.clone();
		imageListSize = this.imageList.length;
	}
	
	/**
	 * Returns the image list size.
	 */
	public int getImageListSize() {
		return imageListSize;
	}

	public String getRemoteDeviceId() {
		return remoteDeviceId;
	}

	public void setRemoteDeviceId(String remoteDeviceId) {
		this.remoteDeviceId = remoteDeviceId;
	}
	
	@Override
	public String toString() {
		return "SlideshowData [selectedImageIndex=" + selectedImageIndex + ", imageListSize=" + imageListSize
				+ ", remoteDeviceId=" + remoteDeviceId + ", imageList=" + Arrays.toString(imageList) + "]";
	}
}
