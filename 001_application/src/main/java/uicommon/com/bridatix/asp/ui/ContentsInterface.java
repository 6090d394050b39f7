/*
 * Declares an interface with no members, usable only as a type marker.
 */
package uicommon.com.bridatix.asp.ui;

public interface ContentsInterface {
}
