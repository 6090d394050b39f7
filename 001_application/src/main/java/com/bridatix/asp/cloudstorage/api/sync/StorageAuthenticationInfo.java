package com.bridatix.asp.cloudstorage.api.sync;

import java.util.Date;

/**
 * Interface used to pass authentication token and secret.
 * 
 */
public interface StorageAuthenticationInfo
{
	public String getAccessToken();
	public String getAccessTokenSecret();
	public String getAccountID();
    /**
     * Expiry time of the access token.
     */
    public Date getExpiry();
}
