/*
 * Decides on a worker thread which safe-lock screen should handle a request and hands back a ready
 * Intent. startActivityForLock starts a thread that checks account sign-in and auth info, asks
 * SafeLockKeyManager whether a user key exists, and sets the target activity and extras. The
 * intent is delivered through ILockIntentCallback on the thread that called startActivityForLock,
 * and the caller starts the activity itself. The one-shot mIsLoginedInCloudTogether flag, set
 * before a request, switches the no-key case to direct password creation.
 */
package application.com.bridatix.asp.ui.safelock;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;

import platform.com.bridatix.asp.framework.AccessManager;
import platform.com.samsung.android.slinkcloud.safelock.SafeLockKeyManager;
import platform.com.sec.pcw.hybrid.model.AuthInfoSLPF;

import uicommon.com.bridatix.asp.util.Log;

public class SafeLockActivityManager {

    /**
     * Lock states passed on as the lockState extra; InputPasswordTransparentActivity compares
     * against LOCK.
     */
    public static int LOCK = 1;
    public static int UNLOCK = 2;
    public static int CLEAN_THUMB = 3;
    public static int NONE = -1;
    
    /**
     * Logs are tagged with SafeLockKeyManager's simple name, not this class's.
     */
    public static final String TAG = SafeLockKeyManager.class.getSimpleName();
    
    private boolean mIsLoginedInCloudTogether = false;
    private Context mContext = null;
    /**
     * Only the latest thread is kept; starting another does not stop an earlier one.
     */
    private SafeLockActivityManagerThread mThread = null;
    
    public SafeLockActivityManager(Context context) {
        mContext = context;
    }
    
    public void setIsLoginedInCloudTogether(boolean isLogined) {
        mIsLoginedInCloudTogether = isLogined;
    }
    
    public void startActivityForLock(ILockIntentCallback callback, int requestCode, int lockState, Intent intent) {
        // The thread is constructed here, so its Handler binds to the caller's Looper; calling
        // from a thread without a Looper fails when the Handler is created.
        mThread = new SafeLockActivityManagerThread(callback, requestCode, lockState, intent);
        mThread.start();
    }
    
    public class SafeLockActivityManagerThread extends Thread {
        private Handler mHandler = new Handler();
        private ILockIntentCallback mCallback;
        private int mRequestCode;
        private int mLockState;
        private Intent mIntent;
        
        public SafeLockActivityManagerThread(ILockIntentCallback callback, int requestCode, int lockState, Intent intent) {
            this.mCallback = callback;
            this.mRequestCode = requestCode;
            this.mLockState = lockState;
            this.mIntent = intent;
        }
        
        @Override
        public void run() {
            
            // A null intent gets a fresh one so extras can still be added.
            if (mIntent == null) {
                mIntent = new Intent();
            }

            AuthInfoSLPF authInfoSLPF = AccessManager.getInstance(mContext).hasAuthInfo();

            if (authInfoSLPF == null) {
                authInfoSLPF = AccessManager.getInstance(mContext).getAuthInfo();
            }

            // Both a device account and auth info are required; otherwise the request goes to the
            // account sign-in check screen.
            if (CloudGatewaySignInUtils.getInstance(mContext).samsungAccountExists() && authInfoSLPF != null ) {
                int isKeyExist = SafeLockKeyManager.getInstance(mContext).isExistUserKey();
                // 4: key exists, 3: no key yet, 2: error
                if (isKeyExist == 4) { 
                    // An existing key in settings mode opens the full password screen with the
                    // change-password request code; any other request gets the transparent prompt.
                    if (mRequestCode == SafeLockKeyManager.ACTIVITY_SETTING) {
                        Log.d(TAG, "run:  setting - change");
                        mIntent.setClass(mContext, InputPasswordActivity.class);
                        mIntent.putExtra("requestCode", SafeLockKeyManager.ACTIVITY_CHANGE_PASSWORD);
                    } else {
                        Log.d(TAG, "run:  view");
                        mIntent.setClass(mContext, InputPasswordTransparentActivity.class);
                    }
                } else if (isKeyExist == 3) {
                    // The flag is cleared after one use, so only the next request after
                    // setIsLoginedInCloudTogether(true) skips the explanation screen.
                    if (mIsLoginedInCloudTogether) {
                        Log.d(TAG, "run: login in CT");
                        mIntent.setClass(mContext, CreatePasswordActivity.class);
                        setIsLoginedInCloudTogether(false);
                    } else {
                        Log.d(TAG, "run: check explain");
                        mIntent.setClass(mContext, CreatePasswordCheckActivity.class);
                    }

                    if (mRequestCode == SafeLockKeyManager.ACTIVITY_SETTING) {
                        Log.d(TAG, "run: setting - new");
                        mIntent.putExtra("requestCode", mRequestCode);
                    } else {
                        Log.d(TAG, "run: view - new");
                    }
                } else if (isKeyExist == 2) {
                    // On error no class is set, so the intent keeps whatever component the caller
                    // gave it, if any.
                    mIntent.putExtra("error", true);
                }
            } else {
                // The caller's intent is replaced, so its extras are not carried to the sign-in
                // check screen.
                mIntent = new Intent(mContext, SamsungAccountSignInCheckActivity.class);
                
                if (mRequestCode == SafeLockKeyManager.ACTIVITY_SETTING) {
                    Log.d(TAG, "run: setting no account");
                    mIntent.putExtra("requestCode", mRequestCode);
                } else {
                    Log.d(TAG, "run: no account");
                }
            }

            // lockState is added on every path, including the error and sign-in cases.
            mIntent.putExtra("lockState", mLockState);
            
            // Posted through the Handler so the callback runs on the caller's thread rather than
            // this worker.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onReceivedLockIntentCallback(mIntent);
                }
            });
        }
    }
}
