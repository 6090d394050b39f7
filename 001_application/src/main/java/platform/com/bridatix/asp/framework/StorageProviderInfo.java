/*
 * A plain mutable bean for one provider. Each field is written by its setter and read by a getter,
 * with no checks and no defaults beyond Java's zero, false and null. The getters that the
 * cloudstorage StorageProviderInfo interface asks for are overridden. getJarname, getSmallIcon,
 * getMiddleIcon and getLargeIcon are second names for jarName and three icon urls, so one setter
 * changes what both names return. The static sRecentCheckTime is shared by all instances rather
 * than stored per row.
 */
package platform.com.bridatix.asp.framework;

/**
 * One cloud storage provider: a row of the providers table of sp.db, with the plug-in that serves it
 * (its main class, and the jar it comes in when it is not on the class path).
 */
public class StorageProviderInfo implements com.bridatix.asp.cloudstorage.api.sync.StorageProviderInfo {

	/** When the provider list was last checked (ms); the content screens slow their refresh during a sync after a recent check. */
	public static long sRecentCheckTime;

	private int id;
	private String name;
	private String spName;
	private String type;
	private boolean oAuth;
	private boolean loginStatus;
	private String main;
	private String location;
	private String jarName;
	private String md5sum;
	private long filesize;
	private String smallIconUrl;
	private String medIconUrl;
	private String largeIconUrl;
	private String logoUrl;
	private String smallIconWhiteThemeUrl;
	private String smallIconBlackThemeUrl;
	/**
	 * Versions are kept as a server and a device pair: the plug-in version as strings, the API
	 * version as ints. Nothing in this class compares them.
	 */
	private String versionOnServer;
	private String versionOnDevice;
	private int apiVersionOnServer;
	private int apiVersionOnDevice;
	/**
	 * Read with getSupportSignUp and written with setSupportsSignUp; when changing this field,
	 * search for both names.
	 */
	private boolean supportsSignUp;
	private String country;
	private int sortKey;
	/**
	 * Exposed through getForbidden, not an is-prefixed getter.
	 */
	private boolean forbidden;
	private int maxNumTxConn;
	private String oAuthWebViewJS;

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getSpName() {
		return spName;
	}

	public void setSpName(String spName) {
		this.spName = spName;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean isOAuth() {
		return oAuth;
	}

	public void setOAuth(boolean oAuth) {
		this.oAuth = oAuth;
	}

	@Override
	public boolean isLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(boolean loginStatus) {
		this.loginStatus = loginStatus;
	}

	@Override
	public String getMain() {
		return main;
	}

	public void setMain(String main) {
		this.main = main;
	}

	@Override
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getJarName() {
		return jarName;
	}

	public void setJarName(String jarName) {
		this.jarName = jarName;
	}

	public String getMd5sum() {
		return md5sum;
	}

	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public String getSmallIconUrl() {
		return smallIconUrl;
	}

	public void setSmallIconUrl(String smallIconUrl) {
		this.smallIconUrl = smallIconUrl;
	}

	public String getMedIconUrl() {
		return medIconUrl;
	}

	public void setMedIconUrl(String medIconUrl) {
		this.medIconUrl = medIconUrl;
	}

	public String getLargeIconUrl() {
		return largeIconUrl;
	}

	public void setLargeIconUrl(String largeIconUrl) {
		this.largeIconUrl = largeIconUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getSmallIconWhiteThemeUrl() {
		return smallIconWhiteThemeUrl;
	}

	public void setSmallIconWhiteThemeUrl(String smallIconWhiteThemeUrl) {
		this.smallIconWhiteThemeUrl = smallIconWhiteThemeUrl;
	}

	public String getSmallIconBlackThemeUrl() {
		return smallIconBlackThemeUrl;
	}

	public void setSmallIconBlackThemeUrl(String smallIconBlackThemeUrl) {
		this.smallIconBlackThemeUrl = smallIconBlackThemeUrl;
	}

	public String getVersionOnServer() {
		return versionOnServer;
	}

	public void setVersionOnServer(String versionOnServer) {
		this.versionOnServer = versionOnServer;
	}

	public String getVersionOnDevice() {
		return versionOnDevice;
	}

	public void setVersionOnDevice(String versionOnDevice) {
		this.versionOnDevice = versionOnDevice;
	}

	public int getApiVersionOnServer() {
		return apiVersionOnServer;
	}

	public void setApiVersionOnServer(int apiVersionOnServer) {
		this.apiVersionOnServer = apiVersionOnServer;
	}

	public int getApiVersionOnDevice() {
		return apiVersionOnDevice;
	}

	public void setApiVersionOnDevice(int apiVersionOnDevice) {
		this.apiVersionOnDevice = apiVersionOnDevice;
	}

	public boolean getSupportSignUp() {
		return supportsSignUp;
	}

	public void setSupportsSignUp(boolean supportsSignUp) {
		this.supportsSignUp = supportsSignUp;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public int getSortKey() {
		return sortKey;
	}

	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	public boolean getForbidden() {
		return forbidden;
	}

	public void setForbidden(boolean forbidden) {
		this.forbidden = forbidden;
	}

	public int getMaxNumTxConn() {
		return maxNumTxConn;
	}

	public void setMaxNumTxConn(int maxNumTxConn) {
		this.maxNumTxConn = maxNumTxConn;
	}

	public String getOAuthWebViewJS() {
		return oAuthWebViewJS;
	}

	public void setOAuthWebViewJS(String oAuthWebViewJS) {
		this.oAuthWebViewJS = oAuthWebViewJS;
	}

	/**
	 * Returns the same field as getJarName, under the name the interface uses; setJarName changes
	 * what both return.
	 */
	@Override
	public String getJarname() {
		return jarName;
	}

	/**
	 * Interface name for smallIconUrl. The white-theme and black-theme icon urls have no interface
	 * getter, so code that only sees the interface cannot read them.
	 */
	@Override
	public String getSmallIcon() {
		return smallIconUrl;
	}

	/**
	 * Interface name for medIconUrl, set through setMedIconUrl.
	 */
	@Override
	public String getMiddleIcon() {
		return medIconUrl;
	}

	/**
	 * Interface name for largeIconUrl, set through setLargeIconUrl.
	 */
	@Override
	public String getLargeIcon() {
		return largeIconUrl;
	}
}
