/*
 * Callback receiving a package name and uid through packageInstalled.
 */
package platform.com.samsung.android.slinkcloud;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int uid);
}
