/*
 * Holds the fields of one storage account's token. They are filled through setters and read back
 * through the StorageAuthenticationInfo getters, with no checks.
 */
package platform.com.bridatix.asp.framework;

import com.bridatix.asp.cloudstorage.api.sync.StorageAuthenticationInfo;

import java.util.Date;

/**
 * The token of one storage account as the storage gateway hands it out.
 */
public class StorageAuthenticationInfoImpl implements StorageAuthenticationInfo {
	private String accessToken;
	private String accessTokenSecret;
	private String accountID;
	/**
	 * The Date reference is stored as given, so a caller that later changes that Date also changes
	 * this expiry.
	 */
	private Date expiry;
	/**
	 * Set here but returned by no getter of this class.
	 */
	private String lastLoginTime;

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}

	@Override
	public String getAccountID() {
		return accountID;
	}

	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}

	@Override
	public Date getExpiry() {
		return expiry;
	}

	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
}
