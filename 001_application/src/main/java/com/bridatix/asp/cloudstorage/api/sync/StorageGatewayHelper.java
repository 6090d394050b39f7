package com.bridatix.asp.cloudstorage.api.sync;

import java.net.ConnectException;

/**
 * Interface to provide which functionalities are expected to be implemented
 * by a Storage plugin provider.
 *
 */
public interface StorageGatewayHelper {

    /**
     * Key under which a SignupResults value is passed.
     */
    public static final String SIGNUP_RESULT_KEY = "SIGNUP_RESULT_KEY";
    
    /**
     * Sign-in outcomes, including success; compare SignInFailure in CloudStorageSync.
     */
    public static enum SignInResult {
    	SIGNIN_SUCCESS,
    	INVALID_USERNAME_OR_PASSWORD,
    	AUTH_LIMIT,
    	ACCOUNT_NOT_ACTIVATED,
    	OTHER_FAILURE
    }
    
	/**
	 * Covers network errors separately from other failures.
	 */
	public static enum SignupResults {
        RESULT_SUCCESS,
        RESULT_DUPLICATE_ID,
        RESULT_ACCOUNT_NOT_ACTIVATED,
        RESULT_ALREADY_SIGNED_IN,
        RESULT_INVALID_EMAIL,
        RESULT_OTHER_FAILURE,
        RESULT_NETWORK_ERROR
    }
	
	/**
	 * For storages that use OAuth 2.0, don't send username and password.
	 * Instead, fetch the URI that the main application may use to authenticate the user.
	 */
	public StorageLoginInfo getOAuthURL(String appPackageName, String devicePeopleId) throws ConnectException, Exception;
	
	/**
	 * For storages that use OAuth 1.0, retrieve the Access Token and Access Token Secret
	 * that will be used for all communication with the storage provider. 	
	 */

	public StorageAuthenticationInfo getToken(String oAuthResponse) throws ConnectException;
	
	/*
         * Function: login
         *
         * This function validates an email address and a password using the authentication
         * server.
         *
         * Args: <email> : the email that has to be verified
         *       <password> : the password to verify
         */
	public StorageLoginInfo login(String appPackageName, String email, String password) throws ConnectException;
	
	/*
	 * Function: verifyToken
         *
         * This function validates access token using gateway server.
	 *
	 * Args: <userId>: user identifier used with provider. 
	 *		 <token>: access token used with service provider for access the account.
	 *		 
         * return : true when token is validated successfully.
	 *		  false when token is not validated.
	*/  
	public boolean verifyToken(String appPackageName, String userId, String token) throws ConnectException;
	
	/*
	 * Function: logout
         *
         * This function logs user out from per-user storage server.
	 *
	 * Args: <email>: User email used with MediaServer
	 *		
	*/                                                                
 	public String logout(String email) throws ConnectException;
    
	/*
	 * Function: createAccount
         *
         * This function create an email address and a password using the authentication
         * server.
         *
         * Args: <email> : the email to create
         *       <password> : the password to use
         *
         */
	public SignupResults createAccount(String email, String password) throws ConnectException;	
	
	/**
	 * Unchecked, so it can leave methods that declare only ConnectException.
	 */
	public static class EmailNotVerifiedException extends RuntimeException {

	    /**
	     * A fixed ID keeps serialized forms compatible.
	     */
	    private static final long serialVersionUID = 8988594251804997894L;
	    
	}

}
