/*
 * Holds process-wide UI flags and resume state in one lazily created singleton, which callers read
 * and write directly through public fields or through a few accessors. reset restores the declared
 * defaults of the public fields.
 */
package uicommon.com.bridatix.asp.datamodel;

public class UIContext {

    public boolean mRegisteredTvIsOffScreen = false;
    public boolean mfirstUsePopupDismissed = false;
    public boolean mTutorialHomePopupDismissed = false;
    public boolean mTutorialContentsPopupDismissed = false;
    public boolean mSamsungTVNearPopupSeen = false;
    public boolean mDeviceListFullStatus = false;
    public boolean mTimeDiffAlertSeen = false;
    public boolean mDisplayedNotifications = false;
    public boolean mDisplayedUpdateApk = false;
    public boolean mReleaseLockSetting = false;
    public boolean mReopenIntro = false;
    public boolean mPasswordIsLocking = false;
    public boolean mIntentForAvoidLandscapeError = false;
    public boolean mLocaleChanged = false;
    public boolean mIsHomekeyPressed = false;
    public boolean mLaunchingWithLandingPageHome = false;
    /**
     * Holds NO_CONTENT_TO_RESUME (-1) when there is nothing to resume; reset puts that value back.
     */
    public int mLocalContentToResumeId = -1;
    public int mLocalContentToResumePosition = 0;
    public int mLastConfiguration = 0;
    private boolean userInitiatedSignin = false;
    public static final int NO_CONTENT_TO_RESUME = -1;
    public boolean mVideoPlayerMini = false;

    /**
     * With the holder class below, the JVM creates the single instance on the first getInstance
     * call, once and without explicit locking.
     */
    private UIContext() {
    }
    private static class InstanceHolder {
        public static final UIContext sInstance = new UIContext();
    }

    public static UIContext getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Sets every public field back to its declared initial value. userInitiatedSignin is left
     * untouched, so it keeps its value across a reset.
     */
    public void reset() {
        mRegisteredTvIsOffScreen = false;
        mfirstUsePopupDismissed = false;
        mTutorialHomePopupDismissed = false;
        mTutorialContentsPopupDismissed = false;
        mSamsungTVNearPopupSeen = false;
        mDeviceListFullStatus = false;
        mTimeDiffAlertSeen = false;
        mDisplayedNotifications = false;
        mDisplayedUpdateApk = false;
        mReleaseLockSetting = false;
        mReopenIntro = false;
        mPasswordIsLocking = false;
        mLaunchingWithLandingPageHome = false;
        mIntentForAvoidLandscapeError = false;
        mLocaleChanged = false;
        mIsHomekeyPressed = false;
        mLocalContentToResumeId = NO_CONTENT_TO_RESUME;
        mLocalContentToResumePosition = 0;
        mLastConfiguration = 0;
        mVideoPlayerMini  = false;
    }

    /**
     * Private and set only through this method, unlike the public flags.
     */
    public void setUserInitiatedSignIn(boolean isUserInitiatedSignin) {
        this.userInitiatedSignin = isUserInitiatedSignin;
    }

    public boolean isUserInitiatedSignin() {
        return userInitiatedSignin;
    }

    /**
     * A no-argument set and clear pair for a flag that callers can also reach as a public field.
     */
    public void setDeviceListFullStatus() {
        mDeviceListFullStatus = true;
    }

    public void clearDeviceListFullStatus() {
        mDeviceListFullStatus = false;
    }

    public boolean isDeviceListFullStatus() {
        return mDeviceListFullStatus;
    }

    public boolean didShowNotification() {
        return mDisplayedNotifications;
    }

    public void setDisplayedNotification(boolean wasDisplayed) {
        mDisplayedNotifications = wasDisplayed;
    }

    public boolean didShowUpdateApk() {
        return mDisplayedUpdateApk;
    }

    public void setDisplayedUpdateApk(boolean wasDisplayed) {
        mDisplayedUpdateApk = wasDisplayed;
    }

}
