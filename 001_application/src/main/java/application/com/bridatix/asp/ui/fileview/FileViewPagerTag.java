/*
 * Names the two pages a touch can select or resize.
 */
package application.com.bridatix.asp.ui.fileview;

public enum FileViewPagerTag {
	LEFT,
	RIGHT;
}
