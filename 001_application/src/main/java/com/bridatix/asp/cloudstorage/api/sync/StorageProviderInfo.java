package com.bridatix.asp.cloudstorage.api.sync;

/**
 * A class for information for a single Cloud Storage provider.  In particular, which jar we can load for it
 * and the java package of the main provider class.
 * 
 */
public interface StorageProviderInfo
{
	/**
	 * Name of the jar to load for this provider.
	 */
	public String getJarname();
	
	public String getLocation();
	
	/**
	 * The main provider class within that jar.
	 */
	public String getMain();

	public int getId();

	public String getName();
	
	public String getSpName();
	
	public String getSmallIcon();

	public String getMiddleIcon();

	public String getLargeIcon();
	 
	public String getType();
	
	/**
	 * Whether the account is logged in.
	 */
	public boolean isLoginStatus();
	
	public boolean isOAuth();
}
