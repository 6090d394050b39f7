/*
 * Holds one storage account's login details as plain mutable fields behind the StorageLoginInfo
 * interface. Callers fill it through setters, and the interface getters return each value
 * unchanged. No value is checked or converted.
 */
package platform.com.bridatix.asp.framework;

import com.bridatix.asp.cloudstorage.api.sync.StorageLoginInfo;

public class StorageLoginInfoImpl implements StorageLoginInfo {
    private String loginPeopleID;
    private String displayName;
    private String loginUserName;
    /**
     * The quota values (total amount, used space and upload limit) are kept as strings and are
     * never parsed here.
     */
    private String totalAmount;
    private String used;
    private String uploadLimit;
    private String OAuthURL;
    /**
     * False until setIsLogged is called.
     */
    private boolean isLoggedIn;
    /**
     * Null until set. It is read back through getLoginFailureReason.
     */
    private LoginFailureType loginFailureType;

    @Override
    public String getLoginPeopleID() {
        return loginPeopleID;
    }

    public void setLoginPeopleID(String loginPeopleID) {
        this.loginPeopleID = loginPeopleID;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    @Override
    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    @Override
    public String getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    @Override
    public String getUploadLimit() {
        return uploadLimit;
    }

    public void setUploadLimit(String uploadLimit) {
        this.uploadLimit = uploadLimit;
    }

    @Override
    public String getOAuthURL() {
        return OAuthURL;
    }

    public void setOAuthURL(String OAuthURL) {
        this.OAuthURL = OAuthURL;
    }

    @Override
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * This setter's name differs from its getter, isLoggedIn, but both use the same field.
     */
    public void setIsLogged(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    @Override
    public LoginFailureType getLoginFailureReason() {
        return loginFailureType;
    }

    public void setLoginFailureType(LoginFailureType loginFailureType) {
        this.loginFailureType = loginFailureType;
    }
}
