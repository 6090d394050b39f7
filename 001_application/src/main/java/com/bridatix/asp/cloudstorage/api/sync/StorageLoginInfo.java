package com.bridatix.asp.cloudstorage.api.sync;

/**
 * Interface to provide the response Login related parameters.
 *
 */
public interface StorageLoginInfo {
	/**
	 * Returns the Login name which the Storage server uses to identify the logged in user
	 * The Remote Storage in below example is UserId of the Live profile for live.com
	 */

	public String getLoginUserName();
	
	/**
	 * Returns the ID which the Storage server uses to identify the logged in user
	 * The Remote Storage in below example is profile ID of Picasa Web for google.com
	 */

	public String getLoginPeopleID();
	
	/**
	 * Returns the name to display to the end user for identification
	 * The Remote Storage in below example is first name of the Live profile for live.com
	 */

	public String getDisplayName();
	
	/**
	 * Returns the total amount
	 * The Remote Storage in below example is account quota of Live storage for live.com
	 */

	public String getTotalAmount();
	
	/**
	 * Returns the amount of space used
	 * The Remote Storage in below example is used space of Live storage for live.com
	 */

	public String getUsed();
	
	/**
	 * Returns the upload limit of per item.
	 * The Remote Storage in below example is upload limit for the file(folder) for live.com
	 */

	public String getUploadLimit();
	
	/**
	* Returns whether the account associated with this entity is logged-in.
	*/

	public boolean isLoggedIn();
	
	/**
	 * Returns the failure code for the specific login half completed operation.
	 */
	public enum LoginFailureType {
		/**
		 * If the username or password is provided in correct
		 */
		BAD_USERNAME_OR_PASSWORD,
		
		/**
		 * If account is not activated
		 */
		ACCOUNT_NOT_ACTIVATED,
		
		/**
		 * All other type of errors
		 */
		OTHER_ERROR
	}
	
	/**
	 * Reason for a failed login; read it when isLoggedIn() is false.
	 */
	public LoginFailureType getLoginFailureReason();
	
	/**
	 * The URL for OAuth login, separate from the gateway's getOAuthURL, which returns this whole
	 * object.
	 */
	public String getOAuthURL();	
}
