/*
 * Receives the absolute index of a tapped tile; MetroView ignores the returned int.
 */
package application.com.bridatix.asp.ui;

interface MetroViewCallBack {
	int mtvp_onClick(int nPos);
}
