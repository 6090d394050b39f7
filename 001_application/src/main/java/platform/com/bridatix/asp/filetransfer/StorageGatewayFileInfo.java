package platform.com.bridatix.asp.filetransfer;

/**
 * A file of a cloud storage, known by its storage gateway id.
 */
public class StorageGatewayFileInfo {
	private final String id;
	private final String name;
	private final long length;

	/**
	 * All fields are final and set only here.
	 */
	public StorageGatewayFileInfo(String id, String name, long length) {
		this.id = id;
		this.name = name;
		this.length = length;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getLength() {
		return length;
	}
}
