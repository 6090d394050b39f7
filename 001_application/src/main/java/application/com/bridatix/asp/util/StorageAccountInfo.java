/*
 * Holds an account's values as strings, exactly as given; each field starts null and is only set.
 * The class itself does no parsing or checks.
 */
package application.com.bridatix.asp.util;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A storage gateway account as StorageGatewayParser reads it: id, name, space (as the server
 * writes it) and the ids of its media folders.
 */
public class StorageAccountInfo {
	private String id;
	private String displayName;
	private String totalSpace;
	private String usedSpace;
	/**
	 * The five folder fields each hold the folder value for one media kind, as the parser passes
	 * it.
	 */
	private String photoFolderInfo;
	private String musicFolderInfo;
	private String videoFolderInfo;
	private String filesFolderInfo;
	private String documentsFolderInfo;

	public void setId(String id) {
		this.id = id;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setTotalSpace(String totalSpace) {
		this.totalSpace = totalSpace;
	}

	public void setUsedSpace(String usedSpace) {
		this.usedSpace = usedSpace;
	}

	public void setPhotoFolderInfo(String photoFolderInfo) {
		this.photoFolderInfo = photoFolderInfo;
	}

	public void setMusicFolderInfo(String musicFolderInfo) {
		this.musicFolderInfo = musicFolderInfo;
	}

	public void setVideoFolderInfo(String videoFolderInfo) {
		this.videoFolderInfo = videoFolderInfo;
	}

	public void setFilesFolderInfo(String filesFolderInfo) {
		this.filesFolderInfo = filesFolderInfo;
	}

	public void setDocumentsFolderInfo(String documentsFolderInfo) {
		this.documentsFolderInfo = documentsFolderInfo;
	}

	@Override
	public String toString() {
		// Reflection lists each field, including the null ones, as name=value after the class name
		// and identity hash, so new fields appear without changes here.
		return ToStringBuilder.reflectionToString(this);
	}
}
