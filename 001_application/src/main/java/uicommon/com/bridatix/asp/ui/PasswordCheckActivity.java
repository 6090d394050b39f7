package uicommon.com.bridatix.asp.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that the app lock guards (settings, storage status, help, the player). The
 * lock asks for the password when the user comes back into the app, unless the screen itself sent
 * the user out with an intent that carries EXTERNAL_INTENT_OUT. The app lock is off in this app
 * (IASPApplication.isLockSettingEnabled), so the screens open as they are.
 */
public class PasswordCheckActivity extends FragmentActivity {
}
