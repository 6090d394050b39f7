/*
 * Lets a caller fetch a platform Fragment by its tag through an interface.
 */
package uicommon.com.bridatix.asp.ui;

import android.app.Fragment;

public interface ASPFragmentInterface {

    Fragment getFragmentByTag(String tag);

}
