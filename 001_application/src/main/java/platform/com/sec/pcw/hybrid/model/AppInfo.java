/*
 * Holds the application name, id and secret that identify this app to the account service; isValid
 * is true only when all three are non-null. The fields stay mutable through their setters after
 * any check.
 */
package platform.com.sec.pcw.hybrid.model;

public class AppInfo {
	
	public AppInfo(final String appName, final String id, final String secret) {
		mName = appName;
		mId = id;
		mSecret = secret;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String appName) {
		mName = appName;
	}
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getSecret() {
		return mSecret;
	}
	
	public void setSecret(String secret) {
		mSecret = secret;
	}

	public boolean isValid() {
		return (mName != null && mId != null && mSecret != null);
	}
	
	private String mName;
	private String mId;
	private String mSecret;
}
