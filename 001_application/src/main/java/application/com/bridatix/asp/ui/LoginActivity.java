package application.com.bridatix.asp.ui;

/**
 * The app's sign-in and routing screen under the name its callers use; SamsungAccountSigninActivity
 * does the work.
 */
public class LoginActivity extends SamsungAccountSigninActivity {
}
