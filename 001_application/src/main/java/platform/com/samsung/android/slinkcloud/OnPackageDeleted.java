/*
 * Callback receiving a package name and uid through packageDeleted.
 */
package platform.com.samsung.android.slinkcloud;

public interface OnPackageDeleted {
    void packageDeleted(String packageName, int uid);
}
