package platform.com.bridatix.asp.filetransfer;

/**
 * A request to the app to rename a file whose name is taken at the target, and the app's answer:
 * nStatus stays 1 until the answer comes; bApplyAll applies it to the rest of the session.
 */
public class RenameDataItem {
	/**
	 * Plain public fields, set directly by the side that asks and the side that answers; nothing
	 * checks them.
	 */
	public String strRenameToken;
	public String strSessionID;
	public String strOldName;
	public String strNewName;
	public boolean bIsDirectory;
	public boolean bApplyAll;
	public int nStatus;
	public long nCheckTime;
}
