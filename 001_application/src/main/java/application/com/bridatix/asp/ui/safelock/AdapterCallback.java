/*
 * Package-private callback interface with a single method that takes no arguments and returns
 * nothing.
 */
package application.com.bridatix.asp.ui.safelock;

interface AdapterCallback {
	void onMethodCallback();
}
