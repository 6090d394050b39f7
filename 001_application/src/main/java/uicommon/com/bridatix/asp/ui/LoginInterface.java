/*
 * A marker interface with no members.
 */
package uicommon.com.bridatix.asp.ui;

public interface LoginInterface {
}
